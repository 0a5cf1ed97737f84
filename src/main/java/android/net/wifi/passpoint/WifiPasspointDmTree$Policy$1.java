/*
 * Supplies the Parcelable.Creator for WifiPasspointDmTree.Policy, but each public method runs
 * through a Robolectric call site rather than calling its body directly. The constructor,
 * createFromParcel and newArray each hand off to a static link helper. On first use, that helper
 * gets a bootstrap handle from Robolectric's InvokeDynamicSupport and builds a CallSite from it,
 * passing a findSpecial handle to the private $$robo$$ method that holds the real body. Every
 * resolved handle, site or linkage failure is stored once in the shared nine-cell Linkage.cells
 * array, so later calls reuse it. The constructor runs $$robo$init before linkConstructor.
 */
package android.net.wifi.passpoint;

import com.google.errorprone.annotations.DoNotMock;

@DoNotMock(value =
    "This class is final. Consider either:\n"
  + "1. Using the real class.\n"
  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$Policy$1 implements android.os.Parcelable.Creator<WifiPasspointDmTree.Policy>, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Empty constructor body, stored as a handle in cell 2 and handed to the constructor call
     * site's bootstrap.
     */
    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$__constructor__() {
    }

    /**
     * Real createFromParcel body, reached only through the handle in cell 4: it reads a Policy
     * through Policy's own Parcel constructor.
     */
    private final WifiPasspointDmTree.Policy $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$createFromParcel(android.os.Parcel in) {
        return new WifiPasspointDmTree.Policy(in);
    }

    /**
     * Real newArray body: returns an all-null array of the given length, and a negative size
     * throws NegativeArraySizeException.
     */
    private final WifiPasspointDmTree.Policy[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$newArray(int size) {
        return new WifiPasspointDmTree.Policy[size];
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$__constructor__();
    }

    /**
     * The per-instance data slot is transient, so Java serialization skips it. $$robo$init runs
     * before linkConstructor, so the slot is filled before the constructor call site fires.
     */
    public transient java.lang.Object __robo_data__; WifiPasspointDmTree$Policy$1() { $$robo$init(); linkConstructor(this); }

    /**
     * Delegates to linkCreateFromParcel, which dispatches through the call site cached in cell 3.
     */
    @Override
    public WifiPasspointDmTree.Policy createFromParcel(android.os.Parcel in) { return linkCreateFromParcel(this, in); }

    /**
     * Delegates to linkNewArray, which dispatches through the call site cached in cell 5.
     */
    @Override
    public WifiPasspointDmTree.Policy[] newArray(int size) { return linkNewArray(this, size); }

    /**
     * The null check means only the first call asks linkInit for data, and a repeat call keeps the
     * existing value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) __robo_data__ = linkInit(this);
    }
    public java.lang.Object $$robo$getData() { return __robo_data__; }

    // Lazily resolved call sites and method handles, each cached once in its cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Fixed slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 and 4
         * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8
         * bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        /**
         * Exactly one of value and error is set by the callers shown here, because a failure is
         * kept with a null value.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty cell, and the method then returns whatever the
         * cell holds. Threads that race on first use therefore all get the first stored Linkage,
         * even if their own result differed.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown as the same LinkageError instance on every use, and
         * resolution is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * args[2] is the call site's MethodType in both callers, so a CallSite whose target type
         * differs is rejected. Errors pass through unchanged, while checked and runtime exceptions
         * are wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>)args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * Turns a reflective lookup failure into the matching LinkageError. A cause that is
         * already a LinkageError is returned as it is; otherwise the exception type picks the
         * error, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message, and that exception is its cause.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        /**
         * The unchecked cast to T lets any Throwable, checked ones included, leave without a
         * throws clause. Its RuntimeException return type lets callers write throw
         * Linkage.pass(ex) so the branch ends for Java's flow analysis.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * Only LinkageError is caught, which covers BootstrapMethodError from Linkage.site and errors
     * rethrown from cells 1 or 2. A failure in any of these is therefore cached in cell 0 as well.
     */
    private static void linkConstructor(WifiPasspointDmTree$Policy$1 self_) {
        Linkage site;
        if ((site = Linkage.cells.get(0)) == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError ex) {
                site = Linkage.keep(0, null, ex);
            }
        }
        // invokeExact needs the exact symbolic type (Policy$1)void, which Linkage.site already
        // checked against constructorSiteType.
        try {
            ((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(self_);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once, and it is shared by the constructor,
     * createFromParcel and newArray sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage bootstrap;
        if ((bootstrap = Linkage.cells.get(1)) == null) {
            try {
                bootstrap = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                bootstrap = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                bootstrap = Linkage.keep(1, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)bootstrap.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite: matches the five arguments the link
     * helpers pass, which are lookup, name, site type, body handle and 0.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = java.lang.invoke.MethodHandle.class;
        parameters[4] = int.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    /**
     * The receiver is an explicit first parameter because the site target is called statically
     * with self_.
     */
    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = WifiPasspointDmTree$Policy$1.class;
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch. It also adds the receiver as the leading parameter, so ()void becomes
     * (Policy$1)void and matches constructorSiteType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage handle;
        if ((handle = Linkage.cells.get(2)) == null) {
            try {
                handle = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Policy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$__constructor__", robolectricConstructorType(), WifiPasspointDmTree$Policy$1.class), null);
            } catch (ReflectiveOperationException ex) {
                handle = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                handle = Linkage.keep(2, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)handle.get();
    }

    private static java.lang.invoke.MethodType robolectricConstructorType() {
        Class<?>[] parameters = new Class<?>[0];
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Same caching pattern as linkConstructor, using cell 3 for the site and cells 1 and 4 for its
     * inputs.
     */
    private static WifiPasspointDmTree.Policy linkCreateFromParcel(WifiPasspointDmTree$Policy$1 self_, android.os.Parcel in) {
        Linkage site;
        if ((site = Linkage.cells.get(3)) == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError ex) {
                site = Linkage.keep(3, null, ex);
            }
        }
        try {
            // The cast makes invokeExact's symbolic type (Policy$1, Parcel)Policy, which is
            // exactly createFromParcelSiteType; without it the call would fail with
            // WrongMethodTypeException.
            return (WifiPasspointDmTree.Policy)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(self_, in);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = WifiPasspointDmTree$Policy$1.class;
        parameters[1] = android.os.Parcel.class;
        return java.lang.invoke.MethodType.methodType(WifiPasspointDmTree.Policy.class, parameters);
    }

    /**
     * Looks up the body with type (Parcel)Policy, and findSpecial turns it into (Policy$1,
     * Parcel)Policy, matching the site type.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage handle;
        if ((handle = Linkage.cells.get(4)) == null) {
            try {
                handle = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Policy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$createFromParcel", createFromParcelType(), WifiPasspointDmTree$Policy$1.class), null);
            } catch (ReflectiveOperationException ex) {
                handle = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                handle = Linkage.keep(4, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)handle.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = android.os.Parcel.class;
        return java.lang.invoke.MethodType.methodType(WifiPasspointDmTree.Policy.class, parameters);
    }

    /**
     * Same pattern again, with cell 5 for the site and cell 6 for the body handle.
     */
    private static WifiPasspointDmTree.Policy[] linkNewArray(WifiPasspointDmTree$Policy$1 self_, int size) {
        Linkage site;
        if ((site = Linkage.cells.get(5)) == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError ex) {
                site = Linkage.keep(5, null, ex);
            }
        }
        try {
            // The array cast keeps the exact type (Policy$1, int)Policy[] that newArraySiteType
            // declares.
            return (WifiPasspointDmTree.Policy[])((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(self_, size);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = WifiPasspointDmTree$Policy$1.class;
        parameters[1] = int.class;
        return java.lang.invoke.MethodType.methodType(WifiPasspointDmTree.Policy[].class, parameters);
    }

    /**
     * The lookup type (int)Policy[] gains the receiver and becomes (Policy$1, int)Policy[].
     */
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage handle;
        if ((handle = Linkage.cells.get(6)) == null) {
            try {
                handle = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(WifiPasspointDmTree$Policy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_Policy_1$newArray", newArrayType(), WifiPasspointDmTree$Policy$1.class), null);
            } catch (ReflectiveOperationException ex) {
                handle = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                handle = Linkage.keep(6, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)handle.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = int.class;
        return java.lang.invoke.MethodType.methodType(WifiPasspointDmTree.Policy[].class, parameters);
    }

    /**
     * Uses the separate bootstrapInit handle from cell 8 and passes no body handle, only lookup,
     * the name "initializing" and the site type.
     */
    private static java.lang.Object linkInit(WifiPasspointDmTree$Policy$1 self_) {
        Linkage site;
        if ((site = Linkage.cells.get(7)) == null) {
            try {
                site = Linkage.keep(7, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError ex) {
                site = Linkage.keep(7, null, ex);
            }
        }
        try {
            // The Object cast keeps the exact type (Policy$1)Object that initSiteType declares.
            return (java.lang.Object)((java.lang.invoke.CallSite)site.get()).getTarget().invokeExact(self_);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage handle;
        if ((handle = Linkage.cells.get(8)) == null) {
            try {
                handle = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                handle = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                handle = Linkage.keep(8, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle)handle.get();
    }

    /**
     * Three parameters, matching the three arguments linkInit passes; args[2] is still the site
     * type that Linkage.site checks.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = WifiPasspointDmTree$Policy$1.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

}
