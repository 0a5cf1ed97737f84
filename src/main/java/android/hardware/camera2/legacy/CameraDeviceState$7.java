/*
 * Defers a camera error report: when run, it passes the stored error code and the device's current
 * request to onError on the device's current listener. Construction and run do not call their
 * bodies directly. Each goes through a java.lang.invoke call site obtained from Robolectric's
 * InvokeDynamicSupport bootstrap methods, which receive a handle to the matching private body. The
 * constructor first stores the fields, then fills the per-instance data through the initializing
 * site, then dispatches the constructor site. Sites and handles are linked on first use and cached
 * in the seven Linkage cells that all instances share.
 */
package android.hardware.camera2.legacy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceState$7 implements Runnable, ShadowedObject {
/**
 * Holds the per-instance data returned by the initializing call site and exposed through
 * $$robo$getData; being transient, Java serialization skips it.
 */
public transient java.lang.Object __robo_data__;
    /**
     * Both fields are assigned by the two-argument constructor before any call site runs; the
     * no-argument constructor leaves them at 0 and null.
     */
    int error;
    android.hardware.camera2.legacy.CameraDeviceState device;

    private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_7$__constructor__(android.hardware.camera2.legacy.CameraDeviceState device, int error) {
    }

    /**
     * Reads mCurrentListener and mCurrentRequest from the device when the runnable executes, not
     * when it was built, so the listener and request current at run time receive the error.
     */
    private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_7$run() {
      device.mCurrentListener.onError(error, device.mCurrentRequest);
    }

    private void __constructor__(android.hardware.camera2.legacy.CameraDeviceState device, int error) {
        $$robo$$android_hardware_camera2_legacy_CameraDeviceState_7$__constructor__(device, error);
    }

    /**
     * The fields are set first so the data initializer and the constructor call site already see
     * device and error, and the data exists before the constructor site is dispatched.
     */
    CameraDeviceState$7(CameraDeviceState device, int error) {
        this.device = device;
        this.error = error;
        this.$$robo$init();
        site$0(this, device, error);
    }

    @Override
    public void run() {
        site$1(this);
    }

    public CameraDeviceState$7() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null guard keeps the first value, so a repeated $$robo$init does not invoke the
        // initializing site again.
        if ((this.__robo_data__ == null)) {
            this.__robo_data__ = site$2(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor site. On first use the bootstrap handle gets a lookup, the name
     * __constructor__, the type (CameraDeviceState$7, CameraDeviceState, int)void, the private
     * body handle and 0. A LinkageError is cached as well, so later calls rethrow it without
     * relinking. Racing threads may both link, but keep retains only the first result.
     */
    private static void site$0(android.hardware.camera2.legacy.CameraDeviceState$7 self, android.hardware.camera2.legacy.CameraDeviceState device, int errorCode) {
        Linkage linked = Linkage.cells.get(0);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(0, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            }  catch (LinkageError error) {
                linked = Linkage.keep(0,null,error);
            }
        }
        // invokeExact needs the static types to equal the site type exactly (self, device and an
        // int, returning void); passing an Integer would fail with WrongMethodTypeException.
        try {
            ((CallSite)(linked.get())).getTarget().invokeExact(self, device, errorCode);
            return;
        }  catch (Throwable t) {
            throw (RuntimeException)Linkage.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            }  catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(1,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$0() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, types);
    }


    private static MethodType type$1() {
        Class<?>[] types = new Class<?>[]{CameraDeviceState$7.class, android.hardware.camera2.legacy.CameraDeviceState.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$1() {
        Linkage linked = Linkage.cells.get(2);
        if ((linked  == null)) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body with the receiver prepended, so its type is (CameraDeviceState$7,
                // CameraDeviceState, int)void, equal to type$1.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$7.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_7$__constructor__", type$2(), CameraDeviceState$7.class), null);
            }  catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(2,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$2() {
        Class<?>[] types = new Class<?>[]{android.hardware.camera2.legacy.CameraDeviceState.class, int.class};
        return MethodType.methodType(void.class, types);
    }

    private static void site$1(android.hardware.camera2.legacy.CameraDeviceState$7 self) {
        Linkage linked = Linkage.cells.get(3);
        if ((linked  == null)) {
            try {
                // Cell 3 holds the run site, linked like the constructor site but with the name
                // run and the run body handle from cell 4.
                linked = Linkage.keep(3, Linkage.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            }  catch (LinkageError error) {
                linked = Linkage.keep(3,null,error);
            }
        }
        try {
            ((CallSite)(linked.get())).getTarget().invokeExact(self);
            return;
        }  catch (Throwable t) {
            throw (RuntimeException)Linkage.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] types = new Class<?>[]{CameraDeviceState$7.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$2() {
        Linkage linked = Linkage.cells.get(4);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$7.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_7$run", type$4(), CameraDeviceState$7.class), null);
            }  catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(4,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$4() {
        Class<?>[] types = new Class<?>[]{};
        return MethodType.methodType(void.class, types);
    }

    private static java.lang.Object site$2(android.hardware.camera2.legacy.CameraDeviceState$7 self) {
        Linkage linked = Linkage.cells.get(5);
        if ((linked  == null)) {
            try {
                // Cell 5 uses bootstrapInit, which takes only lookup, name and type; its site type
                // (CameraDeviceState$7)Object yields the value stored in __robo_data__.
                linked = Linkage.keep(5, Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            }  catch (LinkageError error) {
                linked = Linkage.keep(5,null,error);
            }
        }
        try {
            return ((java.lang.Object)(((CallSite)(linked.get())).getTarget().invokeExact(self)));
        }  catch (Throwable t) {
            throw (RuntimeException)Linkage.pass(t);
        }
    }

    private static MethodHandle handle$3() {
        Linkage linked = Linkage.cells.get(6);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            }  catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(6,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$5() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType type$6() {
        Class<?>[] types = new Class<?>[]{CameraDeviceState$7.class};
        return MethodType.methodType(java.lang.Object.class, types);
    }

    // Lazily linked call sites and method handles, one cell per index.
    private static  final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run
         * body, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7) ;
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, java.lang.Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so the first stored outcome, value or error,
            // is what every caller reads back.
            cells.compareAndSet(index,null,new Linkage(value,error));
            return ((Linkage)(cells.get(index)));
        }

        java.lang.Object get() {
            if ((this.error != null)) {
                throw this.error;
            }
            return this.value;
        }

        static java.lang.Object site(MethodHandle method, java.lang.Object... args) {
            try {
                java.lang.Object out = method.invokeWithArguments(args);
                if (!(out  instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a call site whose target type differs is
                // rejected here, because invokeExact on it would fail later.
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            }  catch (Error e) {
                throw e;
            }  catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(MethodHandle method, java.lang.Object... args) {
            try {
                // Accepts only handles with at least two parameters whose first is a Lookup. It
                // then passes the bootstrap result through an identity handle for the class in
                // args[2], which converts it to that type.
                if ((method.type().parameterCount() < 2) || 
                 (method.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return (MethodHandles.identity(((Class<?>)(args[2]))).invoke(method.invokeWithArguments(args)));
            }  catch (Error e) {
                throw e;
            }  catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if ((exception.getCause() instanceof LinkageError)) {
                return ((LinkageError)(exception.getCause()));
            }
            // IncompatibleClassChangeError is the default; the later checks replace it. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message, caused by that exception.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if ((exception instanceof IllegalAccessException)) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if ((exception instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if ((exception instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause((exception.getCause() == null)?exception:exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static  <T extends Throwable> java.lang.RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so checked exceptions escape with no throws clause; the
            // RuntimeException return type only lets callers write throw before the call.
            throw ((T)t);
        }
    }
}
