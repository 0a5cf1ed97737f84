/*
 * A Handler that turns messages into calls on its owning TrustAgentService: handleMessage does not
 * switch on the message itself but hands it to a static linker, which builds a CallSite once and
 * then invokes its target. The bootstrap method from InvokeDynamicSupport receives a special
 * method handle to the private body, and the site it returns decides what actually runs. The
 * constructor follows the same route, after it fills the per-instance data slot through a second,
 * init-only call site. All seven linked pieces are cached in one static array shared by every
 * instance, and for each slot the first stored result, success or failure, is kept.
 */
package android.service.trust;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TrustAgentService$1 extends Handler implements ShadowedObject {
    /**
     * The data slot is filled at most once by $$robo$init and returned by $$robo$getData; the
     * private __constructor__ only forwards to the empty body method, whose handle is what cell 2
     * resolves.
     */
    public transient java.lang.Object __robo_data__; private void __constructor__( android.service.trust.TrustAgentService service ){$$robo$$android_service_trust_TrustAgentService_1$__constructor__( service );}

    @Override
    public void handleMessage(android.os.Message message)
    {
        // The call goes through cell 3, so whatever target the bootstrap installed runs in place
        // of a direct call to the private switch below.
        $$robo$linkHandleMessage(this, message);
    }
    
    TrustAgentService$1( TrustAgentService service ) {
        super();
        // The service is stored and the data slot filled before the constructor call site runs, so
        // any target it links to already sees both set.
        this.service = service;
        $$robo$init();
        $$robo$linkConstructor(this, service);
    }
    


    /**
     * This constructor only fills the data slot; service stays null until something else assigns
     * it.
     */
    public TrustAgentService$1()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // The null check keeps the first value, so a second call, such as one from a superclass
        // constructor and then this one, does not link or replace it again.
        if (__robo_data__ == null) {
            __robo_data__ = $$robo$linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    TrustAgentService service;

    private static void $$robo$linkConstructor(TrustAgentService$1 caller, TrustAgentService service) {
        // Cell 0 caches the constructor site, so the bootstrap runs on the first construction only
        // and later instances reuse the stored result.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives the lookup, the name, the expected type, the body handle
                // and a trailing 0, matching the five-parameter type built in bootstrapHandle.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A linking error is cached like a success, so every later construction rethrows
                // that same error from get() instead of retrying.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to match the site's type exactly, here
        // (TrustAgentService$1, TrustAgentService) returning void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller, service);
        } catch (Throwable e) {
            // pass rethrows any Throwable unchanged, checked ones included, without wrapping.
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The lookup fails unless InvokeDynamicSupport declares a static bootstrap with
                // exactly this shape: Lookup, String, MethodType, MethodHandle, int, returning
                // CallSite.
                MethodType bootstrapType = MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class);
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure such as a missing method is turned into the matching
                // LinkageError, so it is cached and rethrown like any other linking error.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                TrustAgentService$1.class, TrustAgentService.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodType declaredType = MethodType.methodType(void.class,
                        TrustAgentService.class);
                // findSpecial with this class as the caller binds the exact private method with no
                // virtual dispatch, and adds the receiver as a leading parameter, so the handle's
                // type becomes (TrustAgentService$1, TrustAgentService)void, the same as
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TrustAgentService$1.class, "$$robo$$android_service_trust_TrustAgentService_1$__constructor__", declaredType, TrustAgentService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private void $$robo$$android_service_trust_TrustAgentService_1$__constructor__( android.service.trust.TrustAgentService service )
    {
    }

    private static void $$robo$linkHandleMessage(TrustAgentService$1 caller, android.os.Message arg) {
        // Cell 3 holds the handleMessage site; it is built on the first message and then reused
        // for each later one.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), handleMessageHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller, arg);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType handleMessageType() {
        return MethodType.methodType(void.class,
                TrustAgentService$1.class, android.os.Message.class);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodType declaredType = MethodType.methodType(void.class,
                        android.os.Message.class);
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TrustAgentService$1.class, "$$robo$$android_service_trust_TrustAgentService_1$handleMessage", declaredType, TrustAgentService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_service_trust_TrustAgentService_1$handleMessage(android.os.Message message)
    {
        // Any what value outside these five cases falls through and is ignored.
        switch (message.what) {
            case TrustAgentService.MSG_UNLOCK_ATTEMPT:
                // Any nonzero arg1 counts as true: arg1 0 gives false, while 1 or 7 gives true.
                service.onUnlockAttempt(message.arg1 != 0);
                break;
                
            case TrustAgentService.MSG_CONFIGURE:
                // For this case message.obj must be a ConfigurationData; any other object fails
                // the cast with a ClassCastException.
                TrustAgentService.ConfigurationData data = (TrustAgentService.ConfigurationData) message.obj;
                boolean res = service.onConfigure(data.options);
                // With a null token the result of onConfigure is dropped and no completion is
                // sent.
                if (data.token != null) {
                    try {
                        // The callback is reached only while holding the service's mLock, so it
                        // cannot overlap other code that holds the same lock.
                        synchronized (service.mLock) {
                            service.mCallback.onConfigureCompleted(res, data.token);
                        }
                    } catch (RemoteException e) {
                        // A failed remote call is reported through onError and not rethrown, so
                        // the handler goes on to the next message.
                        service.onError("calling onSetTrustAgentFeaturesEnabledCompleted()");
                    }
                }
                break;
                
            case TrustAgentService.MSG_TRUST_TIMEOUT:
                service.onTrustTimeout();
                break;

            case TrustAgentService.MSG_DEVICE_LOCKED:
                service.onDeviceLocked();
                break;
                
            case TrustAgentService.MSG_DEVICE_UNLOCKED:
                service.onDeviceUnlocked();
                break;
        }
    }

    private static Object $$robo$linkInit(TrustAgentService$1 caller) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The init site takes no body handle; its bootstrap has only the three standard
                // parameters, and the site's type is (TrustAgentService$1) returning Object.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The returned object becomes __robo_data__ through $$robo$init.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodType bootstrapType = MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class);
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, TrustAgentService$1.class);
    }

    /**
     * Each Linkage holds either a linked value or the LinkageError met while linking; get() hands
     * back the value or throws the error.
     */
    private static final class Linkage {
        // 0: __constructor__(Landroid/service/trust/TrustAgentService$1;Landroid/service/trust/TrustAgentService;)V
        // 1: bootstrap(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;
        // 2: $$robo$$android_service_trust_TrustAgentService_1$__constructor__(Landroid/service/trust/TrustAgentService;)V
        // 3: handleMessage(Landroid/service/trust/TrustAgentService$1;Landroid/os/Message;)V
        // 4: $$robo$$android_service_trust_TrustAgentService_1$handleMessage(Landroid/os/Message;)V
        // 5: initializing(Landroid/service/trust/TrustAgentService$1;)Ljava/lang/Object;
        // 6: bootstrapInit(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // Only the first writer wins: if two threads both build cell 3, compareAndSet stores
            // one Linkage and both then read and use that same stored one.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType given by the caller, so a site whose target type
                // differs at all, even by one parameter, is rejected before invokeExact could fail
                // on it.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Errors pass through unchanged, while any other Throwable, including the two
                // thrown just above, is wrapped in a BootstrapMethodError.
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle of the class in
                // args[2], which casts it; a wrong type raises a ClassCastException that is then
                // wrapped as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A reflective exception that already wraps a LinkageError yields that error as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error;
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            } else {
                // Any other reflective exception starts as IncompatibleClassChangeError and is
                // narrowed: NoSuchMethodException becomes NoSuchMethodError and
                // NoSuchFieldException becomes NoSuchFieldError.
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
            }
            // The cause is the wrapped cause when present, otherwise the reflective exception
            // itself; a NoSuchMethodException without a cause thus becomes the cause of its own
            // NoSuchMethodError.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast erases T, so a checked Throwable leaves without a throws clause;
            // the RuntimeException return type only lets callers write throw pass(e).
            throw (T) throwable;
        }
    }

}
