/*
 * Adapts a boolean filter result to an ICarrierMessagingCallback: the constructor stores the
 * wrapper and callback, and onReceiveResult passes each result to callback.onFilterComplete.
 * Neither the constructor body nor onReceiveResult is run directly. Each goes through a
 * Robolectric call site built by InvokeDynamicSupport.bootstrap from a private handle to the real
 * method body, so the bootstrap decides what finally runs. A static Linkage array of seven slots
 * caches every resolved piece, or the error from resolving it. Slots 0 and 3 hold the constructor
 * and onReceiveResult call sites, 1 and 6 the two bootstrap handles, 2 and 4 the direct method
 * handles, and 5 the call site that yields __robo_data__.
 */
package android.service.carrier;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds the constructor body reached through the constructor's call site; it delegates to the
 * empty method below, so the fields are set by the real constructor itself.
 */
public class CarrierMessagingService$ICarrierMessagingWrapper$1 implements CarrierMessagingService.ResultCallback<Boolean>, ShadowedObject{    private void __constructor__(CarrierMessagingService.ICarrierMessagingWrapper $outer, ICarrierMessagingCallback callback) {
        $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_1$__constructor__($outer, callback);
    }

    private void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_1$__constructor__(CarrierMessagingService.ICarrierMessagingWrapper $outer, ICarrierMessagingCallback callback) {

    }
    private final void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_1$onReceiveResult(Boolean result) throws RemoteException {
        // Reads the callback field stored by the constructor, so an instance made with the
        // no-argument constructor has a null callback here.
        callback.onFilterComplete(result);
    }
    public transient Object __robo_data__;
    /**
     * Receives every filter result; assigned once in the constructor, before any call site runs.
     */
    ICarrierMessagingCallback callback;
    CarrierMessagingService.ICarrierMessagingWrapper wrapper;
    /**
     * The fields are assigned first, then $$robo$init fills __robo_data__, and only then does the
     * constructor call site run, so the bootstrap sees a fully set up object.
     */
    CarrierMessagingService$ICarrierMessagingWrapper$1(CarrierMessagingService.ICarrierMessagingWrapper $outer, ICarrierMessagingCallback callback) {
        this.wrapper = $outer;
        this.callback = callback;
        $$robo$init();
        $$robo$$constructor(this,$outer,callback);

    }
    /**
     * Static, so it can be called from the constructor with the new object passed in explicitly as
     * self.
     */
    private static void $$robo$$constructor(CarrierMessagingService$ICarrierMessagingWrapper$1 self, CarrierMessagingService.ICarrierMessagingWrapper $outer, ICarrierMessagingCallback callback) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "__constructor__",$$robo$CtorType(),$$robo$ctorMH(),0),null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, $outer, callback);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }
    @Override
    public void onReceiveResult(Boolean result) throws RemoteException {
        // The public override only forwards, so onFilterComplete runs only if the call site's
        // target reaches the private method body.
        $$robo$onReceiveResult(result);
    }
    /**
     * RemoteException is not declared here; Linkage.pass still lets it escape unchanged from
     * invokeExact up through onReceiveResult.
     */
    private void $$robo$onReceiveResult(Boolean result) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "onReceiveResult",$$robo$Type(),$$robo$methMH(),0),null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(CarrierMessagingService$ICarrierMessagingWrapper$1.this, result);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }

    }
    /**
     * Gives instances with wrapper and callback left null, and runs only $$robo$init, not the
     * constructor call site.
     */
    public CarrierMessagingService$ICarrierMessagingWrapper$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = $$robo$$initialize();
        }    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static final class Linkage {
        /**
         * Seven slots, one for each cached handle or call site listed in the class summary above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Whichever thread stores a slot first wins, and all racing callers return that same
            // Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checks the target against the requested MethodType so that the invokeExact calls
                // below cannot hit a type mismatch.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Returns only in signature: the method always throws, and the cast lets checked
            // exceptions pass without a throws clause.
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception type chooses the
            // error, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
    }
    private Object $$robo$$initialize() {
        Object data;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site($$robo$$bootstrapInit(),
                        MethodHandles.lookup(), "initializing", $$robo$initlizeType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // Returns the per-instance object kept in __robo_data__; any throwable is rethrown
            // unchanged.
            data = ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return data;
    }

    private static MethodHandle $$robo$$bootstrapInit() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodType type = MethodType.methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class);
                // Looks up bootstrapInit with a (Lookup, String, MethodType) signature, so site
                // passes exactly those three arguments for the initializing call site.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType $$robo$initlizeType() {
        Class<?>[] p = {CarrierMessagingService$ICarrierMessagingWrapper$1.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodHandle  $$robo$bootstrap(){
        Linkage linked = Linkage.cells.get(1);
        if(linked == null){
            try {
                // The extra MethodHandle and int parameters carry the direct handle and the 0 flag
                // that site passes after the MethodType.
                MethodType type = MethodType.methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
                );
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }

        }
        return (MethodHandle) linked.get();
    }
    private static MethodType $$robo$CtorType(){
        // Lists the receiver first because the call site target takes the object explicitly, while
        // ctorMH's lookup type below leaves it out.
        Class<?>[] p = {CarrierMessagingService$ICarrierMessagingWrapper$1.class, CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class};

        return MethodType.methodType(
                void.class,
                p
        );
    }
    private static MethodHandle $$robo$ctorMH(){
        Linkage linked = Linkage.cells.get(2);
        if(linked == null){
            try {
                MethodType type = MethodType.methodType(
                        void.class,
                        CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class
                );
                // findSpecial with this class as caller reaches the private body without virtual
                // dispatch; the returned handle takes the receiver as its first argument.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$1.class, "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_1$__constructor__", type, CarrierMessagingService$ICarrierMessagingWrapper$1.class),null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }

        }
        return (MethodHandle) linked.get();
    }
    private static MethodType $$robo$Type() {
        Class<?>[] p = {CarrierMessagingService$ICarrierMessagingWrapper$1.class, Boolean.class};
        // Describes (instance, Boolean)void, which equals the type of the methMH handle once its
        // receiver is added.
        return MethodType.methodType(void.class, p);
    }
    private static MethodHandle $$robo$methMH(){
        Linkage linked = Linkage.cells.get(4);
        if(linked == null){
            try {
                MethodType type = MethodType.methodType(
                        void.class,
                        Boolean.class
                );
                // Same findSpecial pattern as the constructor handle, so the call site can reach
                // the private onReceiveResult body directly.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$1.class, "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_1$onReceiveResult", type, CarrierMessagingService$ICarrierMessagingWrapper$1.class),null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }

        }
        return (MethodHandle) linked.get();
    }
}
