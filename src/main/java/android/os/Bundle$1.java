/*
 * A Parcelable.Creator for Bundle whose constructor, createFromParcel and newArray each forward to
 * a lazily linked call site instead of running their logic directly. Each site is built by
 * InvokeDynamicSupport.bootstrap from a special handle to the matching private $$robo$$ method
 * plus the int 0. Those private methods hold the actual behaviour: an empty constructor body,
 * Parcel.readBundle and allocating a Bundle array. Linkage's nine static cells pair each call site
 * with its target handle, and also cache the shared bootstrap handle, the initializing site and
 * its bootstrap handle. The constructor fills __robo_data__ through $$robo$init before running its
 * own call site.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Bundle$1 implements Parcelable.Creator<Bundle>, ShadowedObject {
    /**
     * Null until $$robo$init stores the initializing site's result. Being transient, it is left
     * out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body. It is the direct target handed to the constructor site through
     * constructorHandle.
     */
    private void $$robo$$android_os_Bundle_1$__constructor__() {}

    /**
     * Reached through the special handle from createFromParcelHandle. It reads the bundle from the
     * parcel's current position.
     */
    private final Bundle $$robo$$android_os_Bundle_1$createFromParcel(Parcel in) {
        return in.readBundle();
    }

    /**
     * Returns an array of size null entries. A size of 0 gives an empty array, and a negative size
     * throws NegativeArraySizeException.
     */
    private final Bundle[] $$robo$$android_os_Bundle_1$newArray(int size) {
        return new Bundle[size];
    }

    private void __constructor__() {
        $$robo$$android_os_Bundle_1$__constructor__();
    }

    /**
     * Order matters: the data slot is set first, so it is already filled whenever the constructor
     * site's target runs.
     */
    Bundle$1() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public Bundle createFromParcel(Parcel parcel) {
        // The call site decides what runs. Its target was linked around
        // $$robo$$android_os_Bundle_1$createFromParcel.
        return createFromParcelSite(this, parcel);
    }

    @Override
    public Bundle[] newArray(int i) {
        // The int is passed unboxed through the (Bundle$1,int)Bundle[] site, and the site's result
        // is returned as is.
        return newArraySite(this, i);
    }

    protected void $$robo$init() {
        // A second call keeps the stored value and skips the call site.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the site for every instance. It is linked from the shared bootstrap handle,
     * the name "__constructor__", the type (Bundle$1)void, the special handle to the empty method,
     * and 0. A LinkageError raised while linking is cached in cell 0 and rethrown on every later
     * construction.
     */
    private static void constructorSite(Bundle$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact (Bundle$1)void shape, so the call stands as a statement with
        // no cast.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Checked and unchecked throwables from the target reach the constructor unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds one handle shared by the constructor, createFromParcel and newArray sites. A
     * failed lookup is cached as the LinkageError from Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These are lookup, name, site type, the direct target handle and an int. Every site here
        // passes 0 for the int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {Bundle$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with Bundle$1 as caller binds this exact private method without virtual
     * dispatch. It prepends a Bundle$1 receiver, so the handle's type ()void becomes
     * (Bundle$1)void, matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Bundle$1.class, "$$robo$$android_os_Bundle_1$__constructor__", constructorType(),
                        Bundle$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 caches this site and cell 4 caches its target handle. If linking fails, the
     * LinkageError is kept in cell 3, so each later createFromParcel throws it again.
     */
    private static Bundle createFromParcelSite(Bundle$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelSiteType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Bundle cast and the (self, parcel) arguments must match (Bundle$1,Parcel)Bundle
            // exactly, or invokeExact throws WrongMethodTypeException.
            return (Bundle) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {Bundle$1.class, Parcel.class};
        return MethodType.methodType(Bundle.class, parameters);
    }

    /**
     * After findSpecial adds the receiver, (Parcel)Bundle becomes (Bundle$1,Parcel)Bundle, which
     * is the type Linkage.site checks the target against.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Bundle$1.class, "$$robo$$android_os_Bundle_1$createFromParcel",
                        createFromParcelType(), Bundle$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(Bundle.class, parameters);
    }

    /**
     * Cell 5 caches this site and cell 6 caches its target handle. As with the other sites, a
     * linking error is stored and rethrown on every later call.
     */
    private static Bundle[] newArraySite(Bundle$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                                newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // invokeExact takes size as a primitive int and the result as Bundle[], matching
            // newArraySiteType exactly.
            return (Bundle[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {Bundle$1.class, int.class};
        return MethodType.methodType(Bundle[].class, parameters);
    }

    /**
     * The handle types as (Bundle$1,int)Bundle[] once findSpecial adds the receiver.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(Bundle$1.class, "$$robo$$android_os_Bundle_1$newArray", newArrayType(),
                        Bundle$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(Bundle[].class, parameters);
    }

    /**
     * Cell 7 caches the initializing site, linked from bootstrapInitHandle with the type
     * (Bundle$1)Object. It uses the three-argument bootstrapInit, unlike the other sites.
     */
    private static Object initializeData(Bundle$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 is separate from cell 1 because bootstrapInit and bootstrap are distinct methods with
     * different types.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {Bundle$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and method handles, each cached once in its own cell. */
    private static final class Linkage {
        /**
         * Cells 0, 3 and 5 hold call sites; 2, 4 and 6 their target handles; 1 the bootstrap
         * handle; 7 the initializing site; 8 its bootstrap handle. A null entry means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled. When two threads race, both return whichever Linkage
            // was stored first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again each time, always the same instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and any extras, then requires a CallSite
         * whose target type equals arguments[2]. For the newArray site, arguments[2] is
         * (Bundle$1,int)Bundle[], and any other target type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors are rethrown as they are. The ClassCastException and
                // WrongMethodTypeException above are not Errors, so they get wrapped in
                // BootstrapMethodError, which callers cache as a LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Mirrors the error a direct call would raise. A LinkageError cause is returned unchanged;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error forms, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without wrapping it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so a checked exception leaves as is. Callers write throw
            // pass(...) so their method ends in a throw.
            throw (T) thrown;
        }
    }
}
