/*
 * A Runnable that holds a message, a duration in milliseconds and flags, and hands them to its
 * service's grantTrust when run. Both run and the four-argument constructor call static linkers
 * that build a CallSite once through InvokeDynamicSupport's bootstrap, passing a special handle to
 * a private body method, and then invoke the site's target. The per-instance data slot is filled
 * first through a separate init-only site. A static array of seven cells, shared by all instances,
 * caches each linked handle or linking error, and the first result stored in a cell is never
 * replaced.
 */
package android.service.trust;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TrustAgentService$2 implements Runnable, ShadowedObject {
    /**
     * __robo_data__ is written only by $$robo$init and read by $$robo$getData; the private
     * __constructor__ forwards its four arguments to the empty body method that cell 2 resolves.
     */
    public transient java.lang.Object __robo_data__; private void __constructor__( android.service.trust.TrustAgentService service, java.lang.CharSequence message, long durationMs, int flags ){$$robo$$android_service_trust_TrustAgentService_2$__constructor__( service, message, durationMs, flags );}

    @Override
    public void run()
    {
        // run takes no arguments, so only the receiver is passed on; the body reads the three
        // stored fields itself.
        $$robo$linkRun(this);
    }
    
    TrustAgentService$2( TrustAgentService service, CharSequence message, long durationMs, int inFlags) {
        // All four fields are set before the data slot and the constructor site are touched, so
        // anything linked there sees a fully filled object.
        this.service = service;
        this.message = message;
        this.durationMs = durationMs;
        // The parameter inFlags is stored as flags, and that field is what the run body passes to
        // grantTrust.
        this.flags = inFlags;
        $$robo$init();
        $$robo$linkConstructor(this, service, message, durationMs, inFlags);
    }
    

    /**
     * Here service, message, durationMs and flags stay at their defaults, null, null, 0 and 0, and
     * only the data slot is filled.
     */
    public TrustAgentService$2()
    {
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // Calling this again after the slot is set does nothing, so the first data object is kept
        // for the instance's whole life.
        if (__robo_data__ == null) {
            __robo_data__ = $$robo$linkInit(this);
        }
    }

    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    TrustAgentService service;
    CharSequence message;
    long durationMs;
    int flags;

    private static void $$robo$linkConstructor(TrustAgentService$2 caller, TrustAgentService service, CharSequence message, long durationMs, int flags) {
        // Cell 0 is read first, and the bootstrap runs only when the cell is still empty, which
        // happens on the first construction.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is asked for the type (TrustAgentService$2, TrustAgentService,
                // CharSequence, long, int)void; site() rejects a target whose type differs.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // Storing the error means a failed link is never retried; each later construction
                // throws the same LinkageError from get().
                linkage = Linkage.keep(0, null, e);
            }
        }
        // With invokeExact the long and int arguments must keep their exact primitive types, since
        // no widening or boxing is applied.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller, service, message, durationMs, flags);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodType bootstrapType = MethodType.methodType(CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class);
                // The bootstrap is looked up as a public static method of InvokeDynamicSupport
                // with the five-parameter shape; cell 1 is shared by the constructor and run
                // sites.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class,
                TrustAgentService$2.class, TrustAgentService.class, CharSequence.class, long.class, int.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodType declaredType = MethodType.methodType(void.class,
                        TrustAgentService.class, CharSequence.class, long.class, int.class);
                // Because findSpecial prepends the receiver, the private body's declared type
                // (TrustAgentService, CharSequence, long, int)void becomes the constructorType
                // shape that the site must match.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TrustAgentService$2.class, "$$robo$$android_service_trust_TrustAgentService_2$__constructor__", declaredType, TrustAgentService$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body is empty, so the constructor site's target receives all four values but the fields
     * have already been set directly.
     */
    private void $$robo$$android_service_trust_TrustAgentService_2$__constructor__( android.service.trust.TrustAgentService service, java.lang.CharSequence message, long durationMs, int flags )
    {
    }

    private static void $$robo$linkRun(TrustAgentService$2 caller) {
        // Cell 3 caches the run site; each run after the first one skips the bootstrap.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable e) {
            // Any exception from grantTrust reaches run's caller unchanged, since pass neither
            // wraps nor converts it.
            throw Linkage.pass(e);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class,
                TrustAgentService$2.class);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodType declaredType = MethodType.methodType(void.class);
                // The declared type is ()V; with the receiver added the handle becomes
                // (TrustAgentService$2)void, equal to runType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TrustAgentService$2.class, "$$robo$$android_service_trust_TrustAgentService_2$run", declaredType, TrustAgentService$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private final void $$robo$$android_service_trust_TrustAgentService_2$run()
    {
        // The fields are read at run time, so a change made to them after construction but before
        // run takes effect.
        service.grantTrust(message, durationMs, flags);
    }

    private static Object $$robo$linkInit(TrustAgentService$2 caller) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The init site is built from the three-parameter bootstrapInit and needs no body
                // handle; its target must have type (TrustAgentService$2)Object.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The exact cast to Object keeps the invokeExact call type equal to initType's return
            // type, as invokeExact requires.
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
        return MethodType.methodType(Object.class, TrustAgentService$2.class);
    }

    /**
     * Every cell holds one immutable Linkage, carrying either a linked object or the LinkageError
     * raised while linking it, never both set by the code above.
     */
    private static final class Linkage {
        // 0: __constructor__(Landroid/service/trust/TrustAgentService$2;Landroid/service/trust/TrustAgentService;Ljava/lang/CharSequence;JI)V
        // 1: bootstrap(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;
        // 2: $$robo$$android_service_trust_TrustAgentService_2$__constructor__(Landroid/service/trust/TrustAgentService;Ljava/lang/CharSequence;JI)V
        // 3: run(Landroid/service/trust/TrustAgentService$2;)V
        // 4: $$robo$$android_service_trust_TrustAgentService_2$run()V
        // 5: initializing(Landroid/service/trust/TrustAgentService$2;)Ljava/lang/Object;
        // 6: bootstrapInit(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // Between the read and the compareAndSet another thread may already have stored a
            // Linkage; then this new one is discarded and the stored one is returned.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // Throwing the stored error each time makes a failed link fail again in the same way
            // on every later call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // A bootstrap that returns something other than a CallSite is reported as a
                // ClassCastException, which the catch below wraps.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Checked exceptions and runtime exceptions from the bootstrap both become a
                // BootstrapMethodError, while Errors such as WrongMethodTypeException's neighbours
                // in the Error tree pass straight through.
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap taking fewer than two parameters, or not taking a Lookup first, is
                // refused before it is called.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned directly, with no new wrapper.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error;
            if (e instanceof IllegalAccessException) {
                // An IllegalAccessException, for example when a private body cannot be reached,
                // becomes an IllegalAccessError with the same message.
                error = new IllegalAccessError(e.getMessage());
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
            }
            // A NoSuchFieldException with no cause thus becomes a NoSuchFieldError whose cause is
            // the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The generic T is inferred at each call site, which lets callers rethrow a Throwable from
         * invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
