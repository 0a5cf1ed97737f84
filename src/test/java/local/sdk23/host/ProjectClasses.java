/*
 * Walks the compiled classes directory and turns each .class file's relative path into a binary
 * name, giving LinkageTest a sorted list to load.
 */
package local.sdk23.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The classes the build compiled from src/main/java and stubs/. */
public final class ProjectClasses {
    private ProjectClasses() {}

    /** Their binary names, sorted. */
    public static List<String> names() throws IOException {
        // The project.classes system property overrides the default directory.
        Path classes = Paths.get(System.getProperty("project.classes", "target/classes"));
        try (Stream<Path> files = Files.walk(classes)) {
            // Example: com/android/ims/ImsCall$Listener.class loses its six-character suffix and
            // becomes com.android.ims.ImsCall$Listener.
            return files.map(classes::relativize).map(Path::toString)
                    .filter(path -> path.endsWith(".class"))
                    .map(path -> path.substring(0, path.length() - 6).replace('/', '.'))
                    .sorted().collect(Collectors.toList());
        }
    }
}
