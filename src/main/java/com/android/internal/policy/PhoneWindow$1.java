/*
 * Acts as a task that flushes pending panel-menu invalidations on a PhoneWindow: for each feature
 * bit set in the window's mInvalidatePanelMenuFeatures mask it calls doInvalidatePanelMenu, then
 * clears the mask and the posted flag. run and the package-private constructor do not hold this
 * logic; each forwards through a static link method. On first use, that method asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite and then calls its target with invokeExact. The
 * private $$robo$$ methods are handed to the bootstrap as default targets through findSpecial
 * handles. Every site, handle or linking error is cached in a shared slot of Linkage.cells, so
 * each slot links once and a failure repeats on every later call.
 */
package com.android.internal.policy;

import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindow$1 implements Runnable, ShadowedObject {
    /**
     * The window whose pending menu state run reads and clears; it must be non-null before run is
     * called, and only the package-private constructor assigns it.
     */
    PhoneWindow phoneWindow;
    /**
     * Per-instance object returned by the initializing call site; transient keeps it out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
    public PhoneWindow$1() {
        $$robo$init();
    }

    /**
     * The body of the method this forwards to is empty, so the PhoneWindow argument has an effect
     * only through the field assignment in the package-private constructor.
     */
    private void __constructor__(PhoneWindow phoneWindow) {
        $$robo$$com_android_internal_policy_PhoneWindow_1$__constructor__(phoneWindow);
    }

    private void $$robo$$com_android_internal_policy_PhoneWindow_1$__constructor__(PhoneWindow phoneWindow) {
    }

    /**
     * Default target of the run call site. Bit n of the mask marks feature n; a mask of 5 (binary
     * 101) makes the loop call doInvalidatePanelMenu(0) and doInvalidatePanelMenu(2) and skip
     * every other feature.
     */
    private final void $$robo$$com_android_internal_policy_PhoneWindow_1$run() {
        PhoneWindow phoneWindow = this.phoneWindow;
        // The bound is inclusive, so FEATURE_MAX itself is checked; Java takes int shift counts
        // modulo 32, so a feature must stay below 32 for 1 << feature to select its own bit.
        for (int feature = 0; feature <= android.view.Window.FEATURE_MAX; feature++) {
            if ((phoneWindow.mInvalidatePanelMenuFeatures & (1 << feature)) != 0) {
                phoneWindow.doInvalidatePanelMenu(feature);
            }
        }
        // Both fields are reset only after the loop has visited every feature, so nothing stays
        // marked pending once this returns.
        phoneWindow.mInvalidatePanelMenuPosted = false;
        phoneWindow.mInvalidatePanelMenuFeatures = 0;
    }

    @java.lang.Override
    public void run() {
    // The call goes through slot 3, whose target the bootstrap chooses; this instance is its only
    // argument.
    $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkRun(this);
    }

    /**
     * The null check means the initializing site runs at most once per instance, as long as it
     * returns non-null.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkInit(this);
        }
    }

    /**
     * The field is set first so that the initializing and constructor call sites already see the
     * window.
     */
    PhoneWindow$1(PhoneWindow phoneWindow) {
        this.phoneWindow = phoneWindow;
        $$robo$init();
        $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkConstructor(this, phoneWindow);
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0. The first call builds a CallSite from the name __constructor__, the exact type
     * void(PhoneWindow$1, PhoneWindow), the private constructor handle and a trailing int 0; later
     * calls reuse the cached cell.
     */
    private static void $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkConstructor(PhoneWindow$1 invocationReceiver, PhoneWindow phoneWindow) {
        final int siteId = 0;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        // Two threads may both see null and both link; keep stores only the first result and
        // returns it, so all callers share one site.
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorType(), $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                // A cached failure makes cell.get rethrow the same error on every later
                // construction instead of retrying.
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        java.lang.Object site = cell.get();
        // Linkage.site has already checked that the target type matches exactly, as invokeExact
        // requires; any throwable from the target, checked or not, leaves through pass unchanged.
        try {
            ((java.lang.invoke.CallSite) site).getTarget().invokeExact(invocationReceiver, phoneWindow);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1, shared by the constructor and run sites; a reflective lookup failure is turned into
     * the matching LinkageError before it is cached.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$bootstrapHandle() {
        final int siteId = 1;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, java.lang.Integer.TYPE});
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow$1.class, PhoneWindow.class});
    }

    /**
     * Slot 2. findSpecial prepends the receiver to void(PhoneWindow), which gives
     * void(PhoneWindow$1, PhoneWindow), equal to constructorType, so the type check in site
     * passes.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorHandle() {
        final int siteId = 2;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_1$__constructor__", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorTargetType(), PhoneWindow$1.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow.class});
    }

    private static void $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkRun(PhoneWindow$1 invocationReceiver) {
        final int siteId = 3;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runType(), $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runHandle(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        java.lang.Object site = cell.get();
        try {
            ((java.lang.invoke.CallSite) site).getTarget().invokeExact(invocationReceiver);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow$1.class});
    }

    /**
     * Slot 4. The target type void() becomes void(PhoneWindow$1) once findSpecial adds the
     * receiver, matching runType.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runHandle() {
        final int siteId = 4;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_1$run", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runTargetType(), PhoneWindow$1.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$runTargetType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{});
    }

    /**
     * Slot 5 uses the separate bootstrapInit with only a lookup, the name initializing and the
     * type Object(PhoneWindow$1); whatever the target returns becomes __robo_data__.
     */
    private static java.lang.Object $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$linkInit(PhoneWindow$1 invocationReceiver) {
        final int siteId = 5;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initType()), null);
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        java.lang.Object site = cell.get();
        try {
            return (Object) ((java.lang.invoke.CallSite) site).getTarget().invokeExact(invocationReceiver);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initBootstrapHandle() {
        final int siteId = 6;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_1$$Shadow$$initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{PhoneWindow$1.class});
    }

    // Caches each linked call site or method handle, or the error from linking it, by slot.
    private static final class Linkage {
        /**
         * Seven slots, one for each siteId from 0 to 6; once a slot is filled it never changes.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot. The returned cell is whatever the slot
         * holds afterwards, which may be another thread's entry rather than the one just built.
         */
        static Linkage keep(final int siteId, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(siteId, null, new Linkage(value, error));
            return cells.get(siteId);
        }

        /**
         * A cell that holds an error throws that same instance on every read.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType (runType in linkRun), and the returned
         * CallSite's target must have exactly that type. Errors pass through unchanged; any other
         * throwable, including the ClassCastException and WrongMethodTypeException thrown here, is
         * wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(result);
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error: a NoSuchMethodException without a cause becomes a NoSuchMethodError
         * whose cause is that exception, and unlisted types fall back to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked ones included, is rethrown without
         * wrapping; the RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
