/*
 * Routes each ProxyController$1 construction, handleMessage call and per-instance initialization
 * through call sites built by Robolectric's InvokeDynamicSupport bootstrap methods. The message
 * body hands each radio-capability event code to the matching ProxyController callback. Each
 * public entry point calls a static link method, which on first use builds a CallSite and caches
 * it in a slot of Linkage.cells, then invokes its target with invokeExact. Slots are filled once
 * by compareAndSet and then reused. A linking failure is cached like a success and is rethrown on
 * each later call.
 */
package com.android.internal.telephony;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ProxyController$1 extends android.os.Handler implements ShadowedObject {
    /**
     * Receives linkInitializing's result, written only while still null and read back through
     * $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Receiver of every dispatched callback and of the log call. It is assigned only by the
     * one-argument constructor and stays null after the no-argument one.
     */
    com.android.internal.telephony.ProxyController controller;

    /**
     * Carries the name "__constructor__" that linkConstructor hands to the bootstrap; it only
     * forwards to the body below.
     */
    private void __constructor__(com.android.internal.telephony.ProxyController proxyController) {
        $$robo$$com_android_internal_telephony_ProxyController_1$__constructor__(proxyController);
    }

    /**
     * The method constructorHandle resolves; it has no statements and ignores outer.
     */
    private void $$robo$$com_android_internal_telephony_ProxyController_1$__constructor__(com.android.internal.telephony.ProxyController outer) {
    }

    /**
     * The controller field and __robo_data__ are both set before linkConstructor, so the linked
     * target runs on an instance whose fields are already in place.
     */
    ProxyController$1(com.android.internal.telephony.ProxyController proxyController) {
        super();
        this.controller = proxyController;
        $$robo$init();
        linkConstructor(this, proxyController);
    }

    /**
     * Delegates to linkHandleMessage; the bootstrap for that call site is given a handle to the
     * private body below.
     */
    @Override
    public void handleMessage(android.os.Message message) {
        linkHandleMessage(this, message);
    }

    private final void $$robo$$com_android_internal_telephony_ProxyController_1$handleMessage(android.os.Message message) {
        // Logs the message's what code through the controller before dispatch, including codes
        // that no case handles.
        controller.logd("handleMessage msg.what=" + message.what);
        // Dispatches on message.what to one of five ProxyController callbacks, passing the whole
        // message. Any other value falls out of the switch with only the log line above.
        switch (message.what) {
            case ProxyController.EVENT_NOTIFICATION_RC_CHANGED:
            controller.onNotificationRadioCapabilityChanged(message);
            break;
            case ProxyController.EVENT_START_RC_RESPONSE:
            controller.onStartRadioCapabilityResponse(message);
            break;
            case ProxyController.EVENT_APPLY_RC_RESPONSE:
            controller.onApplyRadioCapabilityResponse(message);
            break;
            case ProxyController.EVENT_FINISH_RC_RESPONSE:
            controller.onFinishRadioCapabilityResponse(message);
            break;
            case ProxyController.EVENT_TIMEOUT:
            controller.onTimeoutRadioCapability(message);
            break;
        }
    }

    /**
     * Only initialization runs; linkConstructor is skipped and controller stays null.
     */
    public ProxyController$1() { $$robo$init(); }

    /**
     * Guarded by the null check, so repeated calls on one instance keep the first result.
     */
    @Override
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); } }

    @Override
    public java.lang.Object $$robo$getData() { return __robo_data__; }


    /**
     * Links slot 0 on first use and invokes it. The static types of the invokeExact call,
     * (ProxyController$1, ProxyController)void, must equal the target's type exactly.
     */
    private static void linkConstructor(com.android.internal.telephony.ProxyController$1 instance, com.android.internal.telephony.ProxyController proxyController) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object[] args;
                // Slot by slot these match bootstrapType: Lookup, method name, expected call-site
                // type, implementation handle, then the int parameter.
                args = new Object[5];
                args[0] = java.lang.invoke.MethodHandles.lookup();
                args[1] = "__constructor__";
                args[2] = constructorType();
                args[3] = constructorHandle();
                args[4] = 0;
                // site rejects a call site whose target type differs from constructorType(). keep
                // then returns whichever entry reached the slot first.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), args), null);
            } catch (java.lang.LinkageError e) {
                // Caching the LinkageError means linked.get() below rethrows it now and on each
                // later construction.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, proxyController);
        } catch (java.lang.Throwable thrown) {
            // Rethrows the target's Throwable unchanged and unwrapped; pass itself never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap, shared by linkConstructor and
     * linkHandleMessage.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // Converts the reflective exception into the matching LinkageError so it can be
                // stored and later thrown unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.invoke.CallSite.class,
            new java.lang.Class[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                (java.lang.Class) java.lang.String.class,
                (java.lang.Class) java.lang.invoke.MethodType.class,
                (java.lang.Class) java.lang.invoke.MethodHandle.class,
                (java.lang.Class) int.class
            });
    }

    /**
     * The receiver leads, followed by the constructor argument, with a void return.
     */
    private static java.lang.invoke.MethodType constructorType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.ProxyController$1.class,
                (java.lang.Class) com.android.internal.telephony.ProxyController.class
            });
    }

    /**
     * findSpecial, with this class as special caller, binds the private body directly and adds the
     * receiver as the first parameter. So (ProxyController)void from constructorSuperType becomes
     * (ProxyController$1, ProxyController)void, equal to constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.telephony.ProxyController$1.class, "$$robo$$com_android_internal_telephony_ProxyController_1$__constructor__", constructorSuperType(), com.android.internal.telephony.ProxyController$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType constructorSuperType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.ProxyController.class
            });
    }

    /**
     * Slot 3 follows linkConstructor's pattern with "handleMessage", handleMessageType and
     * handleMessageHandle. The exact call type is (ProxyController$1, Message)void.
     */
    private static void linkHandleMessage(com.android.internal.telephony.ProxyController$1 instance, android.os.Message message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object[] args;
                args = new Object[5];
                args[0] = java.lang.invoke.MethodHandles.lookup();
                args[1] = "handleMessage";
                args[2] = handleMessageType();
                args[3] = handleMessageHandle();
                args[4] = 0;
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), args), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, message);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType handleMessageType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.ProxyController$1.class,
                (java.lang.Class) android.os.Message.class
            });
    }

    /**
     * Slot 4 holds the handle to the private handleMessage body. The prepended receiver turns
     * handleMessageImplType into handleMessageType, which site's type check needs.
     */
    private static java.lang.invoke.MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.telephony.ProxyController$1.class, "$$robo$$com_android_internal_telephony_ProxyController_1$handleMessage", handleMessageImplType(), com.android.internal.telephony.ProxyController$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType handleMessageImplType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) android.os.Message.class
            });
    }

    /**
     * Slot 5 is built by bootstrapInit from just the lookup, "initializing" and initType. So the
     * target must have type (ProxyController$1)Object, and args[2] in site is initType.
     */
    private static java.lang.Object linkInitializing(com.android.internal.telephony.ProxyController$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The returned object is what $$robo$init places in __robo_data__.
            return (java.lang.Object)((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6 caches InvokeDynamicSupport.bootstrapInit, resolved with the three-parameter
     * initBootstrapType.
     */
    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.invoke.CallSite.class,
            new java.lang.Class[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                (java.lang.Class) java.lang.String.class,
                (java.lang.Class) java.lang.invoke.MethodType.class
            });
    }

    private static java.lang.invoke.MethodType initType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Object.class,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.ProxyController$1.class
            });
    }

    // Caches each linked call site or method handle, or the error that linking it raised.
    private static final class Linkage {

        /**
         * Holds seven slots, 0 through 6, one per cached linkage; its compareAndSet is what makes
         * each slot write-once.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;
        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);}

        /**
         * All keep calls pass a value with a null error, or a null value with an error, never
         * both.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first non-null entry survives, because compareAndSet succeeds just while the
         * slot is null. A thread that loses the race discards its own entry and gets the winner's
         * from cells.get.
         */
        static Linkage keep(final int index, final java.lang.Object value, final java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A failed slot throws the same cached error on every call, so it never yields a value.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the
         * subtype, falling back to IncompatibleClassChangeError. For example, an
         * IllegalAccessException without a cause yields an IllegalAccessError with the same
         * message, whose cause is that exception.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)ex.getCause();
            }
            java.lang.LinkageError linkageError = (java.lang.LinkageError)new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) {
                linkageError = (java.lang.LinkageError)new java.lang.IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchMethodException) {
                linkageError = (java.lang.LinkageError)new java.lang.NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof java.lang.NoSuchFieldException) {
                linkageError = (java.lang.LinkageError)new java.lang.NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Errors raised by the bootstrap propagate as is. Other throwables, including the
         * ClassCastException and WrongMethodTypeException thrown below, are wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                final java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)result;
                // Rejects call sites whose target type differs from the requested type in
                // args[2].
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2) {
                    throw new java.lang.BootstrapMethodError();
                }
                if (handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // Casts the bootstrap result to the Class in args[2] through an identity handle.
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
