/*
 * Listens for a SwipeDismissLayout dismissal and responds by calling dispatchOnWindowDismissed on
 * its PhoneWindow; the layout argument is never read. onDismissed and the package-private
 * constructor forward through static link methods. On first use, those methods get a CallSite from
 * Robolectric's InvokeDynamicSupport and invoke its target exactly, with the private $$robo$$
 * methods offered as default targets. Sites, handles and link errors are kept in the shared
 * Linkage.cells slots 0 to 6, each filled once and reused by every instance.
 */
package com.android.internal.policy;

import com.android.internal.widget.SwipeDismissLayout;

import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindow$2 implements SwipeDismissLayout.OnDismissedListener, ShadowedObject {
    /**
     * Target of the dismissal callback; only the package-private constructor assigns it, and the
     * default target dereferences it without a null check.
     */
    PhoneWindow phoneWindow;
    /**
     * Holds what the initializing call site returns for this instance; transient excludes it from
     * Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Runs only the one-time $$robo$init step and leaves phoneWindow null.
     */
    public PhoneWindow$2() {
        $$robo$init();
    }

    private void __constructor__(PhoneWindow phoneWindow) {
        $$robo$$com_android_internal_policy_PhoneWindow_2$__constructor__(phoneWindow);
    }

    /**
     * Empty default target for the constructor site, found by name with the type
     * void(PhoneWindow).
     */
    private void $$robo$$com_android_internal_policy_PhoneWindow_2$__constructor__(PhoneWindow phoneWindow) {
    }

    /**
     * Default target of the onDismissed site: it ignores the layout and forwards straight to the
     * window.
     */
    private final void $$robo$$com_android_internal_policy_PhoneWindow_2$onDismissed(SwipeDismissLayout layout) {
        this.phoneWindow.dispatchOnWindowDismissed();
    }

    @java.lang.Override
    public void onDismissed(SwipeDismissLayout layout) {
    // The bootstrap decides what actually runs; this instance and the layout are passed through as
    // the two arguments.
    $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkOnDismissed(this, layout);
    }

    protected void $$robo$init() {
        // Linking happens only while the field is null, so the second call made from the
        // constructor does nothing once data exists.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkInit(this);
        }
    }

    PhoneWindow$2(PhoneWindow phoneWindow) {
        // The field is assigned before both call sites run, so any target they reach can use the
        // window.
        this.phoneWindow = phoneWindow;
        $$robo$init();
        $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkConstructor(this, phoneWindow);
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0: links once with the name __constructor__, the type void(PhoneWindow$2, PhoneWindow),
     * the private constructor handle and the int 0, then invokes that site on every construction.
     */
    private static void $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkConstructor(PhoneWindow$2 invocationReceiver, PhoneWindow phoneWindow) {
        final int siteId = 0;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        // Concurrent first calls may each build a site; only the one keep stores first is used.
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorType(), $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                // The error is cached, so each later construction rethrows it from cell.get rather
                // than linking again.
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        java.lang.Object site = cell.get();
        // The exact types were verified in Linkage.site; whatever the target throws is rethrown as
        // is through pass.
        try {
            ((java.lang.invoke.CallSite) site).getTarget().invokeExact(invocationReceiver, phoneWindow);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the static bootstrap handle used by slots 0 and 3; if the lookup fails, the
     * mapped LinkageError is stored instead.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$bootstrapHandle() {
        final int siteId = 1;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$bootstrapType() {
        // Parameter order matches what Linkage.site passes: lookup, name, site type, default
        // handle and a primitive int.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, java.lang.Integer.TYPE});
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow$2.class, PhoneWindow.class});
    }

    /**
     * Slot 2. Since findSpecial adds the receiver, the target type void(PhoneWindow) yields a
     * handle of type void(PhoneWindow$2, PhoneWindow), equal to constructorType.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorHandle() {
        final int siteId = 2;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$2.class, "$$robo$$com_android_internal_policy_PhoneWindow_2$__constructor__", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorTargetType(), PhoneWindow$2.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow.class});
    }

    /**
     * Slot 3 mirrors slot 0 with the name onDismissed and the type void(PhoneWindow$2,
     * SwipeDismissLayout).
     */
    private static void $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkOnDismissed(PhoneWindow$2 invocationReceiver, SwipeDismissLayout layout) {
        final int siteId = 3;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onDismissed", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedType(), $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedHandle(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        java.lang.Object site = cell.get();
        try {
            ((java.lang.invoke.CallSite) site).getTarget().invokeExact(invocationReceiver, layout);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{PhoneWindow$2.class, SwipeDismissLayout.class});
    }

    /**
     * Slot 4. void(SwipeDismissLayout) plus the receiver gives void(PhoneWindow$2,
     * SwipeDismissLayout), matching onDismissedType.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedHandle() {
        final int siteId = 4;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$2.class, "$$robo$$com_android_internal_policy_PhoneWindow_2$onDismissed", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedTargetType(), PhoneWindow$2.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$onDismissedTargetType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[]{SwipeDismissLayout.class});
    }

    /**
     * Slot 5 uses bootstrapInit with three arguments and no default handle; the Object the target
     * returns is stored in __robo_data__.
     */
    private static java.lang.Object $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$linkInit(PhoneWindow$2 invocationReceiver) {
        final int siteId = 5;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, Linkage.site($$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initType()), null);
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

    /**
     * Slot 6 caches the bootstrapInit handle, or its lookup error.
     */
    private static java.lang.invoke.MethodHandle $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initBootstrapHandle() {
        final int siteId = 6;
        java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage cell = cells.get(siteId);
        if (cell == null) {
            try {
                cell = Linkage.keep(siteId, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                cell = Linkage.keep(siteId, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(siteId, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodType $$robo$$com_android_internal_policy_PhoneWindow_2$$Shadow$$initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[]{PhoneWindow$2.class});
    }

    // Caches each linked call site or method handle, or the error from linking it, by slot.
    private static final class Linkage {
        /**
         * Sized for siteIds 0 to 6, the only indexes the link methods use.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot survives; a late caller gets back the existing
         * entry, not its own.
         */
        static Linkage keep(final int siteId, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(siteId, null, new Linkage(value, error));
            return cells.get(siteId);
        }

        /**
         * Returning the value is possible only when no error was stored; otherwise that same error
         * is thrown each time.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * With onDismissed the arguments are (lookup, "onDismissed", onDismissedType, handle, 0),
         * so arguments[2] is the type the CallSite target must equal. Any Error propagates as is,
         * and other throwables become BootstrapMethodError.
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
         * The exception type chooses the error: IllegalAccessException becomes IllegalAccessError,
         * NoSuchFieldException becomes NoSuchFieldError, and a cause that is already a
         * LinkageError is returned unwrapped.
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
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws its argument unchanged by an erased cast to T, so link methods can rethrow
         * checked exceptions from invokeExact without declaring them.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
