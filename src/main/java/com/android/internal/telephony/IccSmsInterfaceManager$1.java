/*
 * Handles the completion messages for SMS operations on the SIM for an enclosing
 * IccSmsInterfaceManager, storing each outcome in that manager's fields and waking any thread
 * waiting on its mLock. The constructor and handleMessage do not run their bodies directly: each
 * goes through a CallSite built on first use by the InvokeDynamicSupport bootstrap, which is
 * handed the matching private $$robo$$ method found with findSpecial. Every link result, or the
 * LinkageError raised while linking, is cached in one of seven static atomic cells, so later calls
 * reuse it and a failed link keeps rethrowing the same error. The two-argument constructor fills
 * __robo_data__ before the constructor call site runs.
 */
package com.android.internal.telephony;

import static java.lang.invoke.MethodType.methodType;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.telephony.Rlog;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IccSmsInterfaceManager$1 extends Handler implements ShadowedObject {
    /**
     * Enclosing manager. Every message branch reads and writes its fields while holding its mLock;
     * the two-argument constructor sets it before any call site runs, and the no-argument
     * constructor leaves it null.
     */
    IccSmsInterfaceManager this$0;
    /**
     * Per-instance value returned by the "initializing" call site; it is filled once by
     * $$robo$init and is skipped by serialization because it is transient.
     */
    public transient Object __robo_data__;
    /**
     * Delegates to the empty private body; "__constructor__" is also the name that site$0 passes
     * to the bootstrap.
     */
    private void __constructor__(IccSmsInterfaceManager manager) {
        $$robo$$com_android_internal_telephony_IccSmsInterfaceManager_1$__constructor__(manager);
    }

    private void $$robo$$com_android_internal_telephony_IccSmsInterfaceManager_1$__constructor__(IccSmsInterfaceManager manager) {
    }

    /**
     * Switches on message.what and casts message.obj to AsyncResult in each known branch, so a
     * known code carrying a different obj type throws ClassCastException; unknown codes fall to
     * default and are ignored.
     */
    private final void $$robo$$com_android_internal_telephony_IccSmsInterfaceManager_1$handleMessage(Message message) {
        switch(message.what) {
            case IccSmsInterfaceManager.EVENT_LOAD_DONE: {
            AsyncResult result = (AsyncResult) message.obj;
            // State changes and notifyAll share one synchronized block, so a waiter woken on mLock
            // sees the finished mSms; notifyAll outside the monitor would throw
            // IllegalMonitorStateException.
            synchronized(this$0.mLock) {
                if(result.exception == null) {
                    // The same raw list is first turned into mSms and then marked as read, in that
                    // order; its element type is not checked here.
                    this$0.mSms = this$0.buildValidRawData((ArrayList) result.result);

                    // Mark SMS as read after importing it from card.
                    this$0.markMessagesAsRead((ArrayList) result.result);
                } else {
                    if(Rlog.isLoggable("SMS", Log.DEBUG)) {
                        this$0.log("Cannot load Sms records");
                    }

                    // On failure the existing list is emptied in place, so a waiter reads no
                    // records rather than stale ones; the null check covers the case where no load
                    // has stored a list yet.
                    if(this$0.mSms != null) {
                        this$0.mSms.clear();
                    }
                }

                // Runs on both the success and the failure path, so an error never leaves a waiter
                // blocked.
                this$0.mLock.notifyAll();
            }
            break;
            }

            case IccSmsInterfaceManager.EVENT_UPDATE_DONE: {
            AsyncResult result = (AsyncResult) message.obj;
            synchronized(this$0.mLock) {
                boolean success;
                // Success depends only on the exception being null; result.result is not read in
                // this branch.
                success = result.exception == null;
                this$0.mSuccess = success;
                this$0.mLock.notifyAll();
            }
            break;
            }

            // Both broadcast codes share this branch and record success exactly as
            // EVENT_UPDATE_DONE does.
            case IccSmsInterfaceManager.EVENT_SET_BROADCAST_ACTIVATION_DONE:
            case IccSmsInterfaceManager.EVENT_SET_BROADCAST_CONFIG_DONE: {
            AsyncResult result = (AsyncResult) message.obj;
            synchronized(this$0.mLock) {
                this$0.mSuccess = result.exception == null;
                this$0.mLock.notifyAll();
            }
            break;
            }

            default:
            break;
        }
    }

    /**
     * Order matters: this$0 is set first, then $$robo$init fills __robo_data__, then site$0 runs
     * the constructor body through its call site.
     */
    IccSmsInterfaceManager$1(IccSmsInterfaceManager manager) {
        super();
        this$0 = manager;
        $$robo$init();
        site$0(this, manager);
    }

    /**
     * Cell 0. The first caller links by invoking the bootstrap with the lookup, the name
     * "__constructor__", the type (IccSmsInterfaceManager$1, IccSmsInterfaceManager)void, the
     * private body handle and 0. A LinkageError from linking is cached, so every later call
     * rethrows it; anything thrown by invokeExact is rethrown unchanged through pass.
     */
    private static void site$0(IccSmsInterfaceManager$1 self, IccSmsInterfaceManager manager) {
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager);
        } catch(Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Cell 1 caches a static handle to InvokeDynamicSupport.bootstrap whose signature is type$0; a
     * reflective failure is converted by failure and cached like a LinkageError.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 2. findSpecial with this class as caller binds the private body without virtual
     * dispatch and adds the receiver, so type$2 (IccSmsInterfaceManager)void becomes
     * (IccSmsInterfaceManager$1, IccSmsInterfaceManager)void, which equals type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(IccSmsInterfaceManager$1.class, "$$robo$$com_android_internal_telephony_IccSmsInterfaceManager_1$__constructor__", type$2(), IccSmsInterfaceManager$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    @Override
    public void handleMessage(Message message) {
        site$1(this, message);
    }

    /**
     * Links and calls cell 3 in the same way as site$0, with the name "handleMessage", type$3 and
     * the handle from handle$2.
     */
    private static void site$1(IccSmsInterfaceManager$1 self, Message message) {
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleMessage", type$3(), handle$2(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch(Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Cell 4: the private handleMessage body bound through findSpecial, with type
     * (IccSmsInterfaceManager$1, Message)void once the receiver is added.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(IccSmsInterfaceManager$1.class, "$$robo$$com_android_internal_telephony_IccSmsInterfaceManager_1$handleMessage", type$4(), IccSmsInterfaceManager$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 5 uses bootstrapInit, which receives only the lookup, the name "initializing" and
     * type$6, with no extra handle or int, and returns whatever Object the linked target yields
     * for this instance.
     */
    private static Object site$2(IccSmsInterfaceManager$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch(Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameters in the order passed by site$0 and site$1: lookup, name, call-site type, target
     * handle and an int.
     */
    private static MethodType type$0() {
        return methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType type$1() {
        return methodType(Void.TYPE, new Class<?>[]{IccSmsInterfaceManager$1.class, IccSmsInterfaceManager.class});
    }

    private static MethodType type$2() {
        return methodType(Void.TYPE, new Class<?>[]{IccSmsInterfaceManager.class});
    }

    private static MethodType type$3() {
        return methodType(Void.TYPE, new Class<?>[]{IccSmsInterfaceManager$1.class, Message.class});
    }

    private static MethodType type$4() {
        return methodType(Void.TYPE, new Class<?>[]{Message.class});
    }

    /**
     * Three-parameter bootstrap form used only by site$2.
     */
    private static MethodType type$5() {
        return methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType type$6() {
        return methodType(Object.class, new Class<?>[]{IccSmsInterfaceManager$1.class});
    }

    /**
     * Only fills __robo_data__; this$0 stays null and the constructor call site is not run.
     */
    public IccSmsInterfaceManager$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value, so a repeated call does not link or call the init
        // site again.
        if(__robo_data__ == null) __robo_data__ = site$2(this);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Holds either a linked value or the LinkageError from linking; both fields are final, so an
     * entry does not change once it is stored in cells.
     */
    private static final class Linkage$ {
        /**
         * Static, shared by all instances. Cells: 0 constructor site, 1 bootstrap, 2 constructor
         * body, 3 handleMessage site, 4 handleMessage body, 5 init site, 6 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores an entry only into an empty cell; if two threads race, the losing
         * entry is dropped and both return the winner, so each cell is set at most once.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call instead of returning null.
         */
        Object get() {
            if(error != null) throw error;

            return value;
        }

        /**
         * args[2] is the requested MethodType. The result must be a CallSite whose target type
         * equals it exactly; for example, handleMessage needs (IccSmsInterfaceManager$1,
         * Message)void, otherwise WrongMethodTypeException. Errors pass through, and other
         * Throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object ret = bootstrap.invokeWithArguments(args);
            if (!(ret instanceof CallSite)) throw new ClassCastException();

            if (!((CallSite) ret).getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();

            return ret;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

        /**
         * Requires an init handle with at least two parameters and Lookup first; it invokes init
         * and passes the result through identity for the class in args[2], which checks or
         * converts it to that type.
         */
        static Object constant(MethodHandle init, Object... args) {
            try {
                if (init.type().parameterCount() < 2 || init.type().parameterType(0) != Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(init.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the cause set
         * to the underlying cause or to e itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to X is erased, so the original Throwable, checked or not, is thrown unwrapped;
         * the return type lets callers write throw pass(e).
         */
        static <X extends Throwable> RuntimeException pass(Throwable e) throws X { throw (X) e; }
    }
}
