/*
 * Builds a jar in which every platform class is passed through Robolectric's ClassInstrumentor,
 * configured like its sandbox, and then has its access flags widened by open. main returns at once
 * when the output jar is newer than both the platform jar and this tool's own code. Otherwise read
 * loads the entries, dropping any class the JDK already supplies. The anonymous ClassNodeProvider
 * lets the instrumentor resolve other classes by name, from those entries first and then from the
 * JDK. Classes are instrumented in parallel into a shared concurrent map, and write stores them
 * sorted, first in a temporary file that is then renamed over the target.
 */
package local.sdk23.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.interceptors.AndroidInterceptors;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.MethodRef;

/**
 * Writes the platform view: every class of the platform jar instrumented as
 * Robolectric's sandbox instruments it at run time, then opened so that this project's
 * nested classes compile against it as if they were its members.
 *
 * <p>Arguments: the platform jar, the view jar to write.
 */
public final class PlatformView {
    /** Serialization hooks stay private: subclasses declare their own private ones. */
    private static final Set<String> PRIVATE_HOOKS =
            Set.of("writeReplace", "readResolve", "readObject", "writeObject", "readObjectNoData");

    /**
     * No instances; everything runs from the static main.
     */
    private PlatformView() {}

    public static void main(String[] args) throws IOException {
        File platform = new File(args[0]);
        File view = new File(args[1]);
        // The tool's own code location takes part in the freshness check, so rebuilding this tool
        // also forces the view to be rewritten.
        File tool = new File(PlatformView.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        // A missing view has lastModified 0, so it is always built; an existing one is kept only
        // when it is strictly newer than both inputs.
        if (view.lastModified() > Math.max(platform.lastModified(), tool.lastModified())) {
            return;
        }
        Map<String, byte[]> entries = read(platform);
        InstrumentationConfiguration config = configuration();
        // The instrumentor asks for other classes by name, for example superclasses. Since read
        // dropped JDK classes from the entries, those are answered by the JDK's platform loader
        // instead.
        ClassNodeProvider classes = new ClassNodeProvider() {
            @Override
            protected byte[] getClassBytes(String name) throws ClassNotFoundException {
                // A dotted class name maps to its jar path, for example "android.app.Activity"
                // becomes "android/app/Activity.class".
                String path = name.replace('.', '/') + ".class";
                byte[] bytes = entries.get(path);
                if (bytes != null) {
                    return bytes;
                }
                try (InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(path)) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    return in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        ClassInstrumentor instrumentor = new ClassInstrumentor();
        // Pins the instrumentor to API level 23, the level of the platform jar it reads.
        instrumentor.setAndroidJarSDKVersion(23);
        // A concurrent map and a synchronized list are used because the parallel stream below
        // writes to both from several threads.
        Map<String, byte[]> out = new ConcurrentHashMap<>();
        List<String> failed = Collections.synchronizedList(new ArrayList<>());
        entries.entrySet().parallelStream().forEach(entry -> {
            String path = entry.getKey();
            // Entries that are not classes, such as resources, are copied unchanged.
            if (!path.endsWith(".class")) {
                out.put(path, entry.getValue());
                return;
            }
            try {
                ClassDetails details = new ClassDetails(entry.getValue());
                // Classes the configuration does not instrument, such as those under android.R,
                // still go through open so they stay reachable from the project's nested classes.
                byte[] bytes = config.shouldInstrument(details)
                        ? instrumentor.instrument(details, config, classes)
                        : entry.getValue();
                out.put(path, open(bytes));
            } catch (RuntimeException | LinkageError e) {
                failed.add(path + ": " + e);
                out.put(path, open(entry.getValue()));
            }
        });
        write(view, out);
        System.out.println("platform view: " + out.size() + " entries, " + failed.size()
                + " classes left uninstrumented " + failed);
    }

    /** The configuration of Robolectric's sandbox for the platform (android-all), with its interceptors. */
    static InstrumentationConfiguration configuration() {
        // Only classes whose names start with one of these prefixes are instrumented, and
        // android.R is excluded from that.
        InstrumentationConfiguration.Builder builder = InstrumentationConfiguration.newBuilder();
        for (String name : new String[] {"android.", "com.android.internal.", "dalvik.", "libcore.",
                "org.apache.http.", "org.ccil.cowan.tagsoup.", "org.kxml2."}) {
            builder.addInstrumentedPackage(name);
        }
        builder.doNotInstrumentPackage("android.R");
        // Every method named by Robolectric's Android interceptors is registered as intercepted,
        // so calls to it are rerouted in the instrumented code.
        for (MethodRef ref : new Interceptors(AndroidInterceptors.all()).getAllMethodRefs()) {
            builder.addInterceptedMethod(ref);
        }
        // Each translation makes instrumented code refer to the second class wherever the platform
        // names the first.
        builder.addClassNameTranslation("java.net.ExtendedResponseCache", "org.robolectric.fakes.RoboExtendedResponseCache")
                .addClassNameTranslation("java.net.ResponseSource", "org.robolectric.fakes.RoboResponseSource")
                .addClassNameTranslation("java.nio.charset.Charsets", "java.nio.charset.StandardCharsets")
                .addClassNameTranslation("java.lang.UnsafeByteSequence", "java.lang.Object")
                .addClassNameTranslation("java.util.jar.StrictJarFile", "java.lang.Object")
                .addClassNameTranslation("sun.misc.Cleaner", "java.lang.ref.Cleaner$Cleanable");
        return builder.build();
    }

    /** Opens what the project's nested classes reach, so they compile as members of the platform classes. */
    static byte[] open(byte[] bytes) {
        // Reading with flags 0 keeps every attribute, including stack map frames and debug
        // information.
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean inner = false;
        // Finds whether this class is itself a non-static member class: it has its own
        // InnerClasses entry with an outer class and without ACC_STATIC.
        for (InnerClassNode entry : node.innerClasses) {
            if (entry.name.equals(node.name) && entry.outerName != null
                    && (entry.access & Opcodes.ACC_STATIC) == 0) {
                inner = true;
            }
        }
        // Entries with no outer name or no simple name, that is local and anonymous classes, are
        // removed, so only member classes remain listed.
        node.innerClasses.removeIf(entry -> entry.outerName == null || entry.innerName == null);
        for (InnerClassNode entry : node.innerClasses) {
            // Member classes lose ACC_PRIVATE in their InnerClasses entries, which makes them
            // package-private.
            entry.access &= ~Opcodes.ACC_PRIVATE;
        }
        // The enclosing-method record is cleared, so a local or anonymous class no longer claims
        // an enclosing method.
        node.outerClass = null;
        node.outerMethod = null;
        node.outerMethodDesc = null;
        for (FieldNode field : node.fields) {
            // Private and protected fields become public, while package-private fields stay as
            // they are. For example, a private static field with access 0x000A becomes 0x0009.
            if ((field.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) != 0) {
                field.access = (field.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
            }
            // Clearing ACC_SYNTHETIC makes compiler-generated fields visible to javac when it
            // compiles against the view.
            field.access &= ~Opcodes.ACC_SYNTHETIC;
            // A static field that carries a constant value is marked final as well.
            if ((field.access & Opcodes.ACC_STATIC) != 0 && field.value != null) {
                field.access |= Opcodes.ACC_FINAL;
            }
        }
        for (MethodNode method : node.methods) {
            // Private methods become package-private, except __constructor__, methods whose names
            // start with $$robo$$, and the serialization hooks in PRIVATE_HOOKS.
            if ((method.access & Opcodes.ACC_PRIVATE) != 0 && !method.name.equals("__constructor__")
                    && !method.name.startsWith("$$robo$$") && !PRIVATE_HOOKS.contains(method.name)) {
                method.access &= ~Opcodes.ACC_PRIVATE;
            }
            // In a non-static inner class, a no-argument constructor keeps its synthetic flag.
            // Bridge methods keep theirs too, and every other method loses it.
            boolean addedInnerConstructor = inner && method.name.equals("<init>") && method.desc.equals("()V");
            if ((method.access & Opcodes.ACC_BRIDGE) == 0 && !addedInnerConstructor) {
                method.access &= ~Opcodes.ACC_SYNTHETIC;
            }
        }
        // Flags 0 recompute neither frames nor max sizes. The frames read in are reused, which
        // works because only flags and attributes changed, never code.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    /** The platform's entries, without the JDK's own classes, which the host never takes from it. */
    private static Map<String, byte[]> read(File platform) throws IOException {
        // A LinkedHashMap keeps jar order, although write sorts the paths anyway.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(platform)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String path = entry.getName();
                // Skips directories, java/ and META-INF/ entries, and any class the JDK's platform
                // loader already provides at the same path.
                if (entry.isDirectory() || path.startsWith("java/") || path.startsWith("META-INF/")
                        || (path.endsWith(".class") && ClassLoader.getPlatformClassLoader().getResource(path) != null)) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    entries.put(path, in.readAllBytes());
                }
            }
        }
        return entries;
    }

    private static void write(File view, Map<String, byte[]> entries) throws IOException {
        view.getParentFile().mkdirs();
        // Writing to a .part file and renaming it afterwards means an interrupted run never leaves
        // a partial jar whose fresh timestamp would pass the check in main.
        File partial = new File(view.getPath() + ".part");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(partial))) {
            // Sorting the paths gives the same entry order on every run, whatever order the
            // parallel stream finished in.
            entries.keySet().stream().sorted().forEach(path -> {
                try {
                    jar.putNextEntry(new JarEntry(path));
                    jar.write(entries.get(path));
                    jar.closeEntry();
                } catch (IOException e) {
                    // The lambda cannot throw a checked IOException, so it is wrapped. It escapes
                    // forEach, and the try-with-resources still closes the jar.
                    throw new UncheckedIOException(e);
                }
            });
        }
        // A failed rename is reported as an IOException naming the view.
        if (!partial.renameTo(view)) {
            throw new IOException("cannot write " + view);
        }
    }
}
