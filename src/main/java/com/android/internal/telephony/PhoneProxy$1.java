/*
 * Routes each PhoneProxy$1 construction, onReceive call and per-instance initialization through
 * call sites built by Robolectric's InvokeDynamicSupport bootstrap methods, rather than running
 * the private bodies directly. Each public entry point calls a static link method. On first use,
 * that method assembles the bootstrap arguments, builds a CallSite and caches it in a slot of
 * Linkage.cells, then invokes the call site's target with invokeExact. The receiver body logs the
 * intent's action and, for a carrier-config-changed broadcast, hands EVENT_CARRIER_CONFIG_CHANGED
 * to the owning PhoneProxy. Linking failures are cached per slot, so a failed link is rethrown on
 * every later call instead of being retried.
 */
package com.android.internal.telephony;

import android.telephony.Rlog;

import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneProxy$1 extends android.content.BroadcastReceiver implements ShadowedObject {
    /**
     * Holds the object returned by linkInitializing and is exposed by $$robo$getData. It is
     * transient, so Java serialization leaves it out.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * The PhoneProxy that onReceive forwards events to. The one-argument constructor sets it
     * before linking runs; the no-argument constructor leaves it null.
     */
    com.android.internal.telephony.PhoneProxy phoneProxy;

    /**
     * Its name matches the "__constructor__" name passed to the bootstrap in linkConstructor; it
     * only forwards to the private body below.
     */
    private void __constructor__(com.android.internal.telephony.PhoneProxy phoneProxy) {
        $$robo$$com_android_internal_telephony_PhoneProxy_1$__constructor__(phoneProxy);
    }

    /**
     * Body that constructorHandle binds to; the outer argument is not read here.
     */
    private void $$robo$$com_android_internal_telephony_PhoneProxy_1$__constructor__(com.android.internal.telephony.PhoneProxy outer) {
    }

    /**
     * phoneProxy is assigned and __robo_data__ is initialized before linkConstructor, so the
     * constructor call site's target runs only after both fields are set.
     */
    PhoneProxy$1(com.android.internal.telephony.PhoneProxy phoneProxy) {
        super();
        this.phoneProxy = phoneProxy;
        $$robo$init();
        linkConstructor(this, phoneProxy);
    }

    /**
     * Delegates to linkOnReceive, whose bootstrap is given a handle to the private onReceive body
     * below; the broadcast runs through whatever target that call site holds.
     */
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        linkOnReceive(this, context, intent);
    }

    /**
     * Logs every received action under the "PhoneProxy" tag, then reacts only to the
     * carrier-config-changed action; any other action is logged and otherwise ignored.
     */
    private final void $$robo$$com_android_internal_telephony_PhoneProxy_1$onReceive(android.content.Context context, android.content.Intent intent) {
        Rlog.d("PhoneProxy", "mPhoneProxyReceiver: action " + intent.getAction());
        // Builds the message with phoneProxy's own obtainMessage and passes it to its sendMessage,
        // so onReceive only forwards the event and does no config handling itself.
        if (intent.getAction().equals("android.telephony.action.CARRIER_CONFIG_CHANGED")) phoneProxy.sendMessage(phoneProxy.obtainMessage(PhoneProxy.EVENT_CARRIER_CONFIG_CHANGED));
    }

    /**
     * Runs initialization only; it skips linkConstructor and leaves phoneProxy null.
     */
    public PhoneProxy$1() { $$robo$init(); }

    /**
     * The null check keeps the data from being replaced if $$robo$init runs more than once on the
     * same instance.
     */
    @Override
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); } }

    @Override
    public java.lang.Object $$robo$getData() { return __robo_data__; }


    /**
     * Links slot 0 once, then invokes it. The target's type must equal (PhoneProxy$1,
     * PhoneProxy)void exactly, matching this invokeExact call, or a WrongMethodTypeException is
     * raised.
     */
    private static void linkConstructor(com.android.internal.telephony.PhoneProxy$1 instance, com.android.internal.telephony.PhoneProxy phoneProxy) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object[] args;
                // The five entries follow bootstrapType's parameters in order: Lookup, method
                // name, call-site type, implementation handle and an int.
                args = new Object[5];
                args[0] = java.lang.invoke.MethodHandles.lookup();
                args[1] = "__constructor__";
                args[2] = constructorType();
                args[3] = constructorHandle();
                args[4] = 0;
                // site checks that the returned call site's target type equals args[2], which is
                // constructorType(). keep stores only the first entry written to the slot, so
                // concurrent callers share one call site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), args), null);
            } catch (java.lang.LinkageError e) {
                // The error is stored rather than thrown here; linked.get() below throws it, both
                // now and on every later call.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, phoneProxy);
        } catch (java.lang.Throwable thrown) {
            // pass never returns; the throw keyword only satisfies the compiler. Any Throwable
            // from the target, checked or not, propagates unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; linkConstructor and
     * linkOnReceive share it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                // failure converts the reflective exception into a LinkageError, so it fits the
                // cached error field and can be rethrown unchecked.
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
     * Call-site type for construction: the receiver first, then the constructor argument,
     * returning void.
     */
    private static java.lang.invoke.MethodType constructorType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.PhoneProxy$1.class,
                (java.lang.Class) com.android.internal.telephony.PhoneProxy.class
            });
    }

    /**
     * findSpecial, with this class as the special caller, binds the private body without virtual
     * dispatch and prepends the receiver. So constructorSuperType's (PhoneProxy)void becomes
     * (PhoneProxy$1, PhoneProxy)void, equal to constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.telephony.PhoneProxy$1.class, "$$robo$$com_android_internal_telephony_PhoneProxy_1$__constructor__", constructorSuperType(), com.android.internal.telephony.PhoneProxy$1.class), null);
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
                (java.lang.Class) com.android.internal.telephony.PhoneProxy.class
            });
    }

    /**
     * Follows the same pattern as linkConstructor, using slot 3 and passing "onReceive",
     * onReceiveType and onReceiveHandle. The exact invocation type is (PhoneProxy$1, Context,
     * Intent)void.
     */
    private static void linkOnReceive(com.android.internal.telephony.PhoneProxy$1 instance, android.content.Context context, android.content.Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object[] args;
                args = new Object[5];
                args[0] = java.lang.invoke.MethodHandles.lookup();
                args[1] = "onReceive";
                args[2] = onReceiveType();
                args[3] = onReceiveHandle();
                args[4] = 0;
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), args), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, context, intent);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType onReceiveType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) com.android.internal.telephony.PhoneProxy$1.class,
                (java.lang.Class) android.content.Context.class,
                (java.lang.Class) android.content.Intent.class
            });
    }

    /**
     * Slot 4 caches the handle to the private onReceive body. With the receiver prepended,
     * onReceiveImplType becomes onReceiveType, as site's type check requires.
     */
    private static java.lang.invoke.MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(com.android.internal.telephony.PhoneProxy$1.class, "$$robo$$com_android_internal_telephony_PhoneProxy_1$onReceive", onReceiveImplType(), com.android.internal.telephony.PhoneProxy$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType onReceiveImplType() {
        return (java.lang.invoke.MethodType)java.lang.invoke.MethodType.methodType(
            java.lang.Void.TYPE,
            new java.lang.Class[] {
                (java.lang.Class) android.content.Context.class,
                (java.lang.Class) android.content.Intent.class
            });
    }

    /**
     * The slot 5 call site comes from bootstrapInit, which receives only the lookup, the name
     * "initializing" and initType. So args[2] inside site is initType, and the target must be
     * (PhoneProxy$1)Object.
     */
    private static java.lang.Object linkInitializing(com.android.internal.telephony.PhoneProxy$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The target's result is returned to $$robo$init, which stores it in __robo_data__.
            return (java.lang.Object)((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in slot 6, found with the three-parameter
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
                (java.lang.Class) com.android.internal.telephony.PhoneProxy$1.class
            });
    }

    // Caches each linked call site or method handle, or the error that linking it raised.
    private static final class Linkage {

        /**
         * Seven slots, indices 0 to 6, one per cached linkage in this class. AtomicReferenceArray
         * supplies the compareAndSet that keep relies on.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;
        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);}

        /**
         * Every keep call here passes either a value with a null error or a null value with an
         * error, so only one of the two is set.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(final java.lang.Object value, final java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still null. A losing racer's
         * entry is dropped, and cells.get returns whichever entry won, so all callers see the same
         * outcome.
         */
        static Linkage keep(final int index, final java.lang.Object value, final java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error each time it is called, so a slot that failed to link never
         * yields a value.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching subtype. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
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
         * Errors from the bootstrap pass through unchanged. Any other throwable is wrapped in
         * BootstrapMethodError, including the ClassCastException and WrongMethodTypeException
         * thrown here.
         */
        static java.lang.Object site(final java.lang.invoke.MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                final java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite)result;
                // args[2] is the requested MethodType; a call site of any other type is rejected
                // so invokeExact cannot fail later with a confusing mismatch.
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
                // args[2] must be a Class here; identity casts the bootstrap result to it.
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
