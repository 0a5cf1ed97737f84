/*
 * Implements the Parcelable creator for WifiPasspointDmTree.PreferredRoamingPartnerList, but the
 * constructor, createFromParcel and newArray do not run their bodies directly: each goes through a
 * CallSite built by Robolectric's InvokeDynamicSupport.bootstrap, which is given a handle to the
 * matching private $$robo$$ method holding the body. Call sites and method handles are resolved on
 * first use and cached in the static nine-slot Linkage.cells array, shared by all instances, and a
 * failed resolution is cached as a LinkageError and rethrown on every later use. Construction
 * fills __robo_data__ through the bootstrapInit call site first, then links and runs the
 * constructor body. The bodies build a list from a Parcel or allocate an array of the requested
 * size.
 */
package android.net.wifi.passpoint;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable creator for PreferredRoamingPartnerList; its calls are routed through Robolectric's
 * invokedynamic bootstrap.
 */
@DoNotMock(
        value =
                "This class is final. Consider either:\n"
                        + "1. Using the real class.\n"
                        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$PreferredRoamingPartnerList$1
        implements Parcelable.Creator<WifiPasspointDmTree.PreferredRoamingPartnerList>, ShadowedObject {
    /**
     * Per-instance value from the bootstrapInit call site; null until $$robo$init runs, set at
     * most once there, and returned as is by $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Constructor body, reached through constructorHandle and the call site in linkConstructor; it
     * is looked up by its exact name, so renaming it fails at run time with NoSuchMethodError, not
     * at compile time.
     */
    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$__constructor__() {}

    /**
     * Body of createFromParcel, looked up by name in createFromParcelHandle; it delegates all
     * reading of the Parcel to the PreferredRoamingPartnerList constructor that takes a Parcel.
     */
    private final android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$createFromParcel(android.os.Parcel in) {
        return new WifiPasspointDmTree.PreferredRoamingPartnerList(in);
    }

    /**
     * Body of newArray: a size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException.
     */
    private final android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$newArray(int size) {
        return new WifiPasspointDmTree.PreferredRoamingPartnerList[size];
    }

    /**
     * Runs the constructor body by a direct private call, without going through any cached call
     * site.
     */
    private void __constructor__() {
        $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$__constructor__();
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, so a failure is
     * remembered and rethrown instead of being retried on each call.
     */
    private static final class Linkage {
        final java.lang.Object value;
        final java.lang.LinkageError error;

        /**
         * Each call after a failed resolution throws the same stored error instance.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when two threads race, both get back
         * whichever Linkage landed first; if thread A stores site X while thread B built Y, B's
         * call returns X and Y is dropped.
         */
        static Linkage keep(int constantPoolIdx, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(constantPoolIdx, null, new Linkage(value, error));
            return cells.get(constantPoolIdx);
        }

        /**
         * args[0..2] are the lookup, name and MethodType that the bootstrap expects. A result that
         * is not a CallSite, or whose target type differs from args[2], raises an exception inside
         * the try that the Throwable branch wraps in BootstrapMethodError; Errors from the
         * bootstrap pass through unchanged.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                java.lang.Object site = handle.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first, else
         * BootstrapMethodError, which as an Error is rethrown unwrapped; the handle's result then
         * goes through identity of the class in args[2], which casts it to that class.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError, reusing the cause if it already
         * is one. Later checks override the IncompatibleClassChangeError default, so a
         * NoSuchMethodException becomes a NoSuchMethodError carrying the same message.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) ex.getCause();
            }
            java.lang.LinkageError der = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) {
                der = new java.lang.IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                der = new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                der = new java.lang.NoSuchFieldError(ex.getMessage());
            }
            // The original exception becomes the cause when it has none of its own, so the stack
            // trace of the lookup failure is kept.
            der.initCause(ex.getCause() == null ? ex : ex.getCause());
            return der;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable, checked or not, is rethrown
         * unwrapped; the RuntimeException return type lets callers write throw Linkage.pass(t),
         * but the method never returns.
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }


        /**
         * Slots: 0, 3 and 5 hold the constructor, createFromParcel and newArray call sites; 2, 4
         * and 6 hold their body handles; 1 and 8 hold the bootstrap and bootstrapInit handles; 7
         * holds the init call site.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    }

    /**
     * $$robo$init runs before linkConstructor so that __robo_data__ is already set when the
     * constructor body runs.
     */
    WifiPasspointDmTree$PreferredRoamingPartnerList$1() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * The null check makes repeat calls keep the first value instead of asking the init call site
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {

        return __robo_data__;
    }

    /**
     * On a miss, slot 0 is filled with a call site bootstrapped from the lookup, the name
     * "__constructor__", the call-site type, the body handle and 0; a LinkageError is cached in
     * the slot instead.
     */
    private static void linkConstructor(WifiPasspointDmTree$PreferredRoamingPartnerList$1 self) {
        Linkage wlsite = Linkage.cells.get(0);
        if (wlsite == null) {
            try {
                wlsite = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0), null);
            } catch (java.lang.LinkageError ex) {
                wlsite = Linkage.keep(0, null, ex);
            }
        }

        java.lang.invoke.CallSite cs;

        try {
            cs = (java.lang.invoke.CallSite) wlsite.get();
            // invokeExact needs the static signature (this class)void to equal the target's type
            // exactly, which site already checked against constructorType.
            cs.getTarget().invokeExact(self);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage mhlink = Linkage.cells.get(1);

        if (mhlink == null) {
            try {
                // Failures are cached in slot 1, so every later bootstrapHandle call throws the
                // same error instead of searching again.
                mhlink = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                mhlink = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                mhlink = Linkage.keep(1, null, ex);
            }
        }

        return (java.lang.invoke.MethodHandle) mhlink.get();
    }

    /**
     * Must list the five parameters in the order that site passes them: lookup, name, call-site
     * type, body handle and int flag.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[5];
        pTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        pTypes[1] = java.lang.String.class;
        pTypes[2] = java.lang.invoke.MethodType.class;
        pTypes[3] = java.lang.invoke.MethodHandle.class;
        pTypes[4] =  int.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pTypes);
    }

    /**
     * The call-site type puts the receiver first, since the link methods are static and pass the
     * instance explicitly.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[1];
        pTypes[0] = WifiPasspointDmTree$PreferredRoamingPartnerList$1.class;
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    /**
     * findSpecial with this class as caller binds the private body directly and prepends the
     * receiver, giving (this class)void, the same as constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage mhlink = Linkage.cells.get(2);

        if (mhlink == null) {
            try {
                mhlink = Linkage.keep(2,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                        WifiPasspointDmTree$PreferredRoamingPartnerList$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$__constructor__",
                                noArgsVoidType(),
                                WifiPasspointDmTree$PreferredRoamingPartnerList$1.class), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                mhlink = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                mhlink = Linkage.keep(2, null, ex);
            }
        }

        return (java.lang.invoke.MethodHandle) mhlink.get();
    }

    /**
     * The body's own type without the receiver; findSpecial adds the receiver when it builds the
     * handle.
     */
    private static java.lang.invoke.MethodType noArgsVoidType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    @Override
    public android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList createFromParcel(android.os.Parcel in) {
        // Delegates so that every parcel read goes through the cached call site in slot 3.
        return linkCreateFromParcel(this, in);
    }

    private static android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList linkCreateFromParcel(WifiPasspointDmTree$PreferredRoamingPartnerList$1 self, android.os.Parcel in) {
        Linkage wlsite = Linkage.cells.get(3);
        if (wlsite == null) {
            try {
                wlsite = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "createFromParcel",
                        createFromParcelType(),
                        createFromParcelHandle(),
                        0), null);
            } catch (java.lang.LinkageError ex) {
                wlsite = Linkage.keep(3, null, ex);
            }
        }

        java.lang.invoke.CallSite cs;

        try {
            cs = (java.lang.invoke.CallSite) wlsite.get();
            // The cast makes the symbolic return type of invokeExact match createFromParcelType;
            // without it the return type would be Object and the call would throw
            // WrongMethodTypeException.
            return (android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList) cs.getTarget().invokeExact(self, in);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[2];
        pTypes[0] = WifiPasspointDmTree$PreferredRoamingPartnerList$1.class;
        pTypes[1] = android.os.Parcel.class;
        return java.lang.invoke.MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList.class, pTypes);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage mhlink = Linkage.cells.get(4);

        if (mhlink == null) {
            try {
                mhlink = Linkage.keep(4,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                        WifiPasspointDmTree$PreferredRoamingPartnerList$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$createFromParcel",
                                parcelType(),
                                WifiPasspointDmTree$PreferredRoamingPartnerList$1.class), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                mhlink = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                mhlink = Linkage.keep(4, null, ex);
            }
        }

        return (java.lang.invoke.MethodHandle) mhlink.get();
    }

    /**
     * Once findSpecial prepends the receiver, this (Parcel)PreferredRoamingPartnerList type equals
     * createFromParcelType, as site requires.
     */
    private static java.lang.invoke.MethodType parcelType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[1];
        pTypes[0] = android.os.Parcel.class;
        return java.lang.invoke.MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList.class, pTypes);
    }

    @Override
    public android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[] newArray(int size) {
        // Delegates to the call site cached in slot 5.
        return linkNewArray(this, size);
    }

    private static android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[] linkNewArray(WifiPasspointDmTree$PreferredRoamingPartnerList$1 self, int size) {
        Linkage wlsite = Linkage.cells.get(5);
        if (wlsite == null) {
            try {
                wlsite = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "newArray",
                        newArrayType(),
                        newArrayHandle(),
                        0), null);
            } catch (java.lang.LinkageError ex) {
                wlsite = Linkage.keep(5, null, ex);
            }
        }

        java.lang.invoke.CallSite cs;

        try {
            cs = (java.lang.invoke.CallSite) wlsite.get();
            // As in linkCreateFromParcel, the array cast keeps the exact return type that
            // invokeExact checks against newArrayType.
            return (android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[]) cs.getTarget().invokeExact(self, size);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArrayType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[2];
        pTypes[0] = WifiPasspointDmTree$PreferredRoamingPartnerList$1.class;
        pTypes[1] =  int.class;
        return java.lang.invoke.MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[].class, pTypes);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage mhlink = Linkage.cells.get(6);

        if (mhlink == null) {
            try {
                mhlink = Linkage.keep(6,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                        WifiPasspointDmTree$PreferredRoamingPartnerList$1.class,
                        "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_PreferredRoamingPartnerList_1$newArray",
                                intType(),
                                WifiPasspointDmTree$PreferredRoamingPartnerList$1.class), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                mhlink = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                mhlink = Linkage.keep(6, null, ex);
            }
        }

        return (java.lang.invoke.MethodHandle) mhlink.get();
    }

    /**
     * With the receiver prepended this becomes (this class, int) returning an array, equal to
     * newArrayType.
     */
    private static java.lang.invoke.MethodType intType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[1];
        pTypes[0] =  int.class;
        return java.lang.invoke.MethodType.methodType(android.net.wifi.passpoint.WifiPasspointDmTree.PreferredRoamingPartnerList[].class, pTypes);
    }

    /**
     * Unlike the other link methods, this passes only three bootstrap arguments, no body handle
     * and no flag, matching bootstrapInitType; site still checks the target against initType in
     * args[2].
     */
    private static java.lang.Object linkInit(WifiPasspointDmTree$PreferredRoamingPartnerList$1 target) {
        Linkage wlsite = Linkage.cells.get(7);
        if (wlsite == null) {
            try {
                wlsite = Linkage.keep(7, Linkage.site(initHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "initializing",
                        initType()),
                        null);
            } catch (java.lang.LinkageError ex) {
                wlsite = Linkage.keep(7, null, ex);
            }
        }

        java.lang.invoke.CallSite cs;

        try {
            cs = (java.lang.invoke.CallSite) wlsite.get();
            // The Object cast keeps the exact return type so invokeExact matches initType.
            return (java.lang.Object) cs.getTarget().invokeExact(target);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage mhlink = Linkage.cells.get(8);

        if (mhlink == null) {
            try {
                mhlink = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                mhlink = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                mhlink = Linkage.keep(8, null, ex);
            }
        }

        return (java.lang.invoke.MethodHandle) mhlink.get();
    }

    /**
     * Must match the three arguments passed to site in linkInit: lookup, the name "initializing",
     * and initType.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[3];
        pTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        pTypes[1] = java.lang.String.class;
        pTypes[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pTypes);
    }

    /**
     * (this class)Object: the init call site takes the instance and returns the value stored in
     * __robo_data__.
     */
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] pTypes = new java.lang.Class<?>[1];
        pTypes[0] = WifiPasspointDmTree$PreferredRoamingPartnerList$1.class;
        return java.lang.invoke.MethodType.methodType(Object.class, pTypes);
    }
}
