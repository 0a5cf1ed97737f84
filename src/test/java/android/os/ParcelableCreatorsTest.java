package android.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import local.sdk23.host.HostRunner;
import local.sdk23.host.ProjectClasses;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Every Parcelable.Creator class of the build, found among the compiled classes, reached the way a
 * caller reaches it (a static field of its outer class) and asked for an array of 3. A creator that
 * its outer class doesn't hold fails, unless named in MADE_DIRECTLY.
 */
@RunWith(HostRunner.class)
public class ParcelableCreatorsTest {
    @Test
    public void everyCreatorMakesArraysOfItsType() throws Exception {
        List<String> names = ProjectClasses.names();
        Set<String> failures = new TreeSet<>();
        int creators = 0;
        for (String name : names) {
            // Loaded without initializing; only the outer class is initialized, in creatorOf.
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            // Interfaces and abstract classes can't have instances, so they are neither asked nor
            // counted.
            if (!Parcelable.Creator.class.isAssignableFrom(type) || type.isInterface()
                    || Modifier.isAbstract(type.getModifiers())) {
                continue;
            }
            creators++;
            try {
                Object[] array = creatorOf(type).newArray(3);
                Class<?> item = itemType(type);
                // Length and component type must both match; a creator returning Object[3] fails.
                if (array.length != 3 || array.getClass().getComponentType() != item) {
                    failures.add(name + ": " + array.getClass().getSimpleName() + " of "
                            + array.length + ", not " + item.getSimpleName() + "[3]");
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                failures.add(name + ": " + e);
            }
        }
        // More than one creator must be found, so an empty class list can't pass.
        assertTrue("creators found: " + creators, creators > 1);
        // The sorted failures are joined into one message, listing every failing creator at once.
        assertEquals("creators not reached or whose newArray(3) fails", "", String.join("\n", failures));
    }

    /**
     * Creators whose outer class's static initializer can't run in the host, made directly:
     * NetworkTemplate's needs what the sandbox lacks; ParcelFileDescriptor's is the host's device
     * shadow's, which sets its own CREATOR.
     */
    private static final Set<String> MADE_DIRECTLY =
            Set.of("android.net.NetworkTemplate$1", "android.os.ParcelFileDescriptor$2");

    /** The creator the outer class holds in a static field; fails where no such field holds it. */
    private static Parcelable.Creator<?> creatorOf(Class<?> type) throws ReflectiveOperationException {
        String name = type.getName();
        if (MADE_DIRECTLY.contains(name)) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (Parcelable.Creator<?>) constructor.newInstance();
        }
        // The outer class is the name up to the last $, so PrintAttributes$MediaSize$1 gives
        // PrintAttributes$MediaSize; initializing it fills its static fields.
        Class<?> outer = Class.forName(name.substring(0, name.lastIndexOf('$')), true, type.getClassLoader());
        Set<String> held = new TreeSet<>();
        for (Field field : outer.getDeclaredFields()) {
            // Each static field that could hold this creator is read, and the first holding an
            // instance of it wins.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(type)) {
                field.setAccessible(true);
                Object value = field.get(null);
                if (type.isInstance(value)) {
                    return (Parcelable.Creator<?>) value;
                }
                // Other values, or null, are noted for the failure message.
                held.add(field.getName() + " holds " + (value == null ? null : value.getClass().getName()));
            }
        }
        throw new IllegalStateException("not held by " + outer.getName() + ": " + held);
    }

    /** The T of Creator<T> the class declares, or the type its own newArray declares. */
    private static Class<?> itemType(Class<?> type) throws NoSuchMethodException {
        // A direct Creator<Foo> gives Foo; a raw or type-variable argument falls through to
        // newArray.
        for (Type implemented : type.getGenericInterfaces()) {
            if (implemented instanceof ParameterizedType
                    && ((ParameterizedType) implemented).getActualTypeArguments()[0] instanceof Class) {
                return (Class<?>) ((ParameterizedType) implemented).getActualTypeArguments()[0];
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            // Bridge methods are skipped, since their erased return type is Object[].
            if (method.getName().equals("newArray") && !method.isBridge()) {
                return method.getReturnType().getComponentType();
            }
        }
        throw new NoSuchMethodException(type.getName() + ".newArray");
    }
}
