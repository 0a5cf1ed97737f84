/*
 * Builds RemoteDisplayState objects from a Parcel and allocates arrays of them for
 * Parcelable.Creator, but each public entry point runs through a cached CallSite rather than
 * calling its body directly. The constructor, createFromParcel and newArray each pass this to a
 * static call* helper. On first use that helper asks the InvokeDynamicSupport bootstrap for a
 * CallSite that targets the matching private $$robo$$ method. The result goes into one of nine
 * static Linkage cells shared by all instances. The constructor runs $$robo$init before
 * callConstructor, so __robo_data__ is filled before the constructor site runs. A failed link is
 * cached as well and is rethrown on every later call through that cell.
 */
package android.media;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * DoNotMock makes Error Prone reject mocks of this creator, and its message lists the alternatives
 * to mocking.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RemoteDisplayState$1 implements android.os.Parcelable.Creator<android.media.RemoteDisplayState>, ShadowedObject {

    /**
     * Empty body that constructorHandle looks up and hands to the bootstrap as the target for the
     * constructor site.
     */
    private void $$robo$$android_media_RemoteDisplayState_1$__constructor__() {
    }

    /**
     * Target of the createFromParcel site, found through cell 4; all reading is left to the
     * RemoteDisplayState(Parcel) constructor.
     */
    private final android.media.RemoteDisplayState $$robo$$android_media_RemoteDisplayState_1$createFromParcel(android.os.Parcel in) {
        return new RemoteDisplayState(in);
    }

    /**
     * Returns size null slots; a negative size throws NegativeArraySizeException.
     */
    private final android.media.RemoteDisplayState[] $$robo$$android_media_RemoteDisplayState_1$newArray(int size) {
        return new RemoteDisplayState[size];
    }

    private void __constructor__() {
        $$robo$$android_media_RemoteDisplayState_1$__constructor__();
    }

    /**
     * Order matters: __robo_data__ is set by $$robo$init before the constructor site is invoked
     * with this.
     */
    RemoteDisplayState$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Runs through the site cached in cell 3, not through the private body directly.
     */
    public android.media.RemoteDisplayState createFromParcel(android.os.Parcel parcel) {
        return callCreateFromParcel(this, parcel);
    }

    public android.media.RemoteDisplayState[] newArray(int i) {
        return callNewArray(this, i);
    }

    /**
     * Per-instance result of the initializing site. It stays null until $$robo$init runs, and
     * transient keeps it out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    protected void $$robo$init() {
        // Makes repeat calls cheap; if callInitializing returns null, the next call runs the site
        // again.
        if (__robo_data__ != null) return;

        __robo_data__ = callInitializing(this);
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * A fixed cell holds exactly one link result: either a value or the LinkageError thrown while
     * building it, never both.
     */
    private static final class Linkage {
        /**
         * Cell map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 and 4
         * createFromParcel site and target, 5 and 6 newArray site and target, 7 initializing site,
         * 8 bootstrapInit handle.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first store wins. compareAndSet only fills a null cell, and the method returns
         * whatever the cell holds, so racing threads all use one result even if each built its
         * own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each use, so a link that failed once is never
            // retried.
            if (error != null) throw error;
            return value;
        }
        /**
         * The arguments are laid out as lookup, name, site type, then extras. The result must be a
         * CallSite whose target type equals arguments[2], so a mismatch fails here rather than at
         * invokeExact.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a lookup exception into the matching LinkageError so it can be cached. A cause
         * that is already a LinkageError is returned unchanged, and any unmatched type becomes
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unwrapped: the cast to T is unchecked, so checked exceptions
         * escape. The return type only lets callers write throw, because the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links cell 0 from bootstrap, lookup, "__constructor__", (RemoteDisplayState$1)void, the
     * target handle and 0, then invokes its target with the instance.
     */
    private static void callConstructor(android.media.RemoteDisplayState$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 is shared by the constructor, createFromParcel and newArray sites, so one failed
     * lookup fails all three.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, which matches the argument order
     * each call* helper passes to site.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$1.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller reaches the private body without virtual dispatch. Its
     * type gains the receiver, ()void becoming (RemoteDisplayState$1)void, which equals
     * constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$1.class, "$$robo$$android_media_RemoteDisplayState_1$__constructor__", noArgsType(), android.media.RemoteDisplayState$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType noArgsType() {
        java.lang.Class<?>[] parameters = {
    
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same lazy pattern with cells 3 and 4. invokeExact needs the call's types to match
     * the site exactly, hence the cast to RemoteDisplayState.
     */
    private static android.media.RemoteDisplayState callCreateFromParcel(android.media.RemoteDisplayState$1 instance, android.os.Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (android.media.RemoteDisplayState) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$1.class,
            android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$1.class, "$$robo$$android_media_RemoteDisplayState_1$createFromParcel", createFromParcelType(), android.media.RemoteDisplayState$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        java.lang.Class<?>[] parameters = {
            android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.class, parameters);
    }

    /**
     * size goes in as a primitive int because invokeExact does no boxing against
     * (RemoteDisplayState$1,int)RemoteDisplayState[].
     */
    private static android.media.RemoteDisplayState[] callNewArray(android.media.RemoteDisplayState$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (android.media.RemoteDisplayState[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$1.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState[].class, parameters);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$1.class, "$$robo$$android_media_RemoteDisplayState_1$newArray", newArrayType(), android.media.RemoteDisplayState$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        java.lang.Class<?>[] parameters = {
            int.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState[].class, parameters);
    }

    /**
     * Uses bootstrapInit with only lookup, "initializing" and (RemoteDisplayState$1)Object; no
     * target handle or trailing int is passed.
     */
    private static java.lang.Object callInitializing(android.media.RemoteDisplayState$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class<?>[] parameters = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$1.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
}
