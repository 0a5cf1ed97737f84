package local.sdk23.host;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Joins every class of the build to the host: each loads in the sandbox, and each of its static
 * no-argument lookups (the methods returning the MethodHandle or MethodType its call sites link
 * with) returns without error.
 */
@RunWith(HostRunner.class)
public class LinkageTest {
    @Test
    public void everyClassLoadsAndLinks() throws IOException {
        List<String> names = ProjectClasses.names();
        Set<String> failures = new TreeSet<>();
        for (String name : names) {
            try {
                // Static initializers do not run on loading. They run only when a lookup is
                // invoked. A failing initializer then throws ExceptionInInitializerError, a
                // LinkageError, so the outer catch records it against the class and skips its
                // remaining lookups.
                Class<?> type = Class.forName(name, false, getClass().getClassLoader());
                for (Method method : type.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
                            && (method.getReturnType() == MethodHandle.class
                                    || method.getReturnType() == MethodType.class)) {
                        try {
                            // Lookups may be private.
                            method.setAccessible(true);
                            method.invoke(null);
                        } catch (InvocationTargetException e) {
                            failures.add(name + "." + method.getName() + ": " + e.getCause());
                        }
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                failures.add(name + ": " + e);
            }
        }
        // Against an empty expected string, the message lists every failure, sorted and one per
        // line.
        assertEquals("classes or lookups that fail in the host", "", String.join("\n", failures));
    }
}
