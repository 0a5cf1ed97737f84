/*
 * Reacts to the IMS service coming up or going down for the enclosing PhoneBase. It drops
 * broadcasts meant for another phone id, then, under PhoneProxy's radio-technology lock, sets
 * mImsServiceReady and calls updateImsPhone, and it also refreshes the IMS service config when the
 * service comes up. The constructor and onReceive run their bodies through CallSites linked on
 * first use via the InvokeDynamicSupport bootstrap. Each link result or LinkageError is cached
 * once in seven static atomic cells, and __robo_data__ is filled before the constructor call site
 * runs.
 */
package com.android.internal.telephony;

import static java.lang.invoke.MethodType.methodType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.Rlog;

import com.android.ims.ImsManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneBase$1 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Enclosing phone whose IMS state onReceive updates; the no-argument constructor leaves it
     * null.
     */
    PhoneBase this$0;
    public transient Object __robo_data__;
    private void __constructor__(PhoneBase phone) {
        $$robo$$com_android_internal_telephony_PhoneBase_1$__constructor__(phone);
    }

    private void $$robo$$com_android_internal_telephony_PhoneBase_1$__constructor__(PhoneBase phone) {
    }

    /**
     * The action is logged before any filtering, so ignored broadcasts are logged too.
     */
    private final void $$robo$$com_android_internal_telephony_PhoneBase_1$onReceive(Context context, Intent intent) {
        Rlog.d("PhoneBase", "mImsIntentReceiver: action " + intent.getAction());

        // Only intents that carry the phone id extra are filtered; intents without it reach the
        // action check on every phone.
        if(intent.hasExtra("android:phone_id")) {
            int extraPhoneId;
            extraPhoneId = intent.getIntExtra("android:phone_id", -1);

            Rlog.d("PhoneBase", "mImsIntentReceiver: extraPhoneId = " + extraPhoneId);

            // A missing value defaults to -1 and is dropped. For example, extra 1 received by
            // phone 0 returns here, and extra 0 received by phone 0 continues.
            if(extraPhoneId == -1 || extraPhoneId != this$0.getPhoneId()) return;
        }

        // Holding the static lock serializes these updates with any other code that synchronizes
        // on it.
        synchronized(PhoneProxy.lockForRadioTechnologyChange) {
            // Actions other than the two IMS service actions pass through the lock without any
            // effect.
            if(intent.getAction().equals("com.android.ims.IMS_SERVICE_UP")) {
                // The flag is set before updateImsPhone runs, on both the up and the down path.
                this$0.mImsServiceReady = true;

                this$0.updateImsPhone();

                // Only the up path refreshes the service config, for this phone's context and id.
                ImsManager.updateImsServiceConfig(this$0.mContext, this$0.mPhoneId, false);
            } else if(intent.getAction().equals("com.android.ims.IMS_SERVICE_DOWN")) {
                this$0.mImsServiceReady = false;

                this$0.updateImsPhone();
            }
        }
    }

    /**
     * Order matters: this$0 is set, then $$robo$init fills __robo_data__, then site$0 runs the
     * constructor body.
     */
    PhoneBase$1(PhoneBase phone) {
        super();
        this$0 = phone;
        $$robo$init();
        site$0(this, phone);
    }

    /**
     * Cell 0 links "__constructor__" with type (PhoneBase$1, PhoneBase)void and the private body
     * handle. A linking error is cached and rethrown on every later call, and call failures are
     * rethrown unchanged through pass.
     */
    private static void site$0(PhoneBase$1 self, PhoneBase phone) {
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, phone);
        } catch(Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Cell 1 caches InvokeDynamicSupport.bootstrap with the five-parameter type$0 signature.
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
     * Cell 2. findSpecial adds the receiver, turning type$2 into (PhoneBase$1, PhoneBase)void to
     * match type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(PhoneBase$1.class, "$$robo$$com_android_internal_telephony_PhoneBase_1$__constructor__", type$2(), PhoneBase$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        site$1(this, context, intent);
    }

    /**
     * Cell 3 is linked as in site$0 with the name "onReceive" and type (PhoneBase$1, Context,
     * Intent)void.
     */
    private static void site$1(PhoneBase$1 self, Context context, Intent intent) {
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onReceive", type$3(), handle$2(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, intent);
        } catch(Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Cell 4: the private onReceive body bound without virtual dispatch.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(PhoneBase$1.class, "$$robo$$com_android_internal_telephony_PhoneBase_1$onReceive", type$4(), PhoneBase$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch(LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 5 uses bootstrapInit with only the lookup, "initializing" and type$6, and returns the
     * Object the target yields for this instance.
     */
    private static Object site$2(PhoneBase$1 self) {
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

    /**
     * Cell 6 caches the three-parameter bootstrapInit handle.
     */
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

    private static MethodType type$0() {
        return methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType type$1() {
        return methodType(Void.TYPE, new Class<?>[]{PhoneBase$1.class, PhoneBase.class});
    }

    private static MethodType type$2() {
        return methodType(Void.TYPE, new Class<?>[]{PhoneBase.class});
    }

    private static MethodType type$3() {
        return methodType(Void.TYPE, new Class<?>[]{PhoneBase$1.class, Context.class, Intent.class});
    }

    private static MethodType type$4() {
        return methodType(Void.TYPE, new Class<?>[]{Context.class, Intent.class});
    }

    private static MethodType type$5() {
        return methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType type$6() {
        return methodType(Object.class, new Class<?>[]{PhoneBase$1.class});
    }

    /**
     * Fills __robo_data__ only; neither this$0 nor the constructor call site is touched.
     */
    public PhoneBase$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value across repeated calls.
        if(__robo_data__ == null) __robo_data__ = site$2(this);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * A cell entry holding either a linked value or its LinkageError, immutable once stored.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a cell survives; a racing thread gets the winner back.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) throw error;

            return value;
        }

        /**
         * The returned CallSite's target type must equal args[2] exactly; other Throwables become
         * BootstrapMethodError while Errors pass through.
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
         * Maps each reflective failure to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the fallback, and keeps the underlying cause.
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
         * The erased cast throws e itself, checked or not, without wrapping it.
         */
        static <X extends Throwable> RuntimeException pass(Throwable e) throws X { throw (X) e; }
    }
}
