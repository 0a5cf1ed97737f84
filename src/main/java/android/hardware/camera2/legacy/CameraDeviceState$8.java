/*
 * Defers a capture-start report: when run, it passes the device's current request and the stored
 * timestamp to onCaptureStarted on the device's current listener. The constructor and run reach
 * their private bodies only through call sites built by Robolectric's InvokeDynamicSupport
 * bootstrap methods. The constructor stores the fields, initializes the per-instance data through
 * the initializing site and then dispatches the constructor site. Each site and handle is linked
 * once, on first use, and kept in seven Linkage cells shared by every instance, so a link failure
 * is remembered and rethrown on later calls.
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

public class CameraDeviceState$8 implements Runnable, ShadowedObject {
/**
 * Set once by $$robo$init from the initializing site and returned unchanged by $$robo$getData.
 */
public transient java.lang.Object __robo_data__;
    /**
     * A long, so the call-site types below use long.class; an int here would break the exact type
     * match.
     */
    long timestamp;
    android.hardware.camera2.legacy.CameraDeviceState device;

    private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_8$__constructor__(android.hardware.camera2.legacy.CameraDeviceState device, long timestamp) {
    }

    /**
     * Listener and request are looked up at execution time, so a request replaced after posting is
     * the one reported with this timestamp.
     */
    private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_8$run() {
      device.mCurrentListener.onCaptureStarted(device.mCurrentRequest, timestamp);
    }

    private void __constructor__(android.hardware.camera2.legacy.CameraDeviceState device, long timestamp) {
        $$robo$$android_hardware_camera2_legacy_CameraDeviceState_8$__constructor__(device, timestamp);
    }

    /**
     * Fields come first so the initializer and the constructor site see them; the constructor site
     * runs last.
     */
    CameraDeviceState$8(CameraDeviceState device, long timestamp) {
        this.device = device;
        this.timestamp = timestamp;
        this.$$robo$init();
        site$0(this, device, timestamp);
    }

    @Override
    public void run() {
        site$1(this);
    }

    /**
     * Only the data is initialized; timestamp stays 0 and device null.
     */
    public CameraDeviceState$8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if ((this.__robo_data__ == null)) {
            this.__robo_data__ = site$2(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * First use links cell 0 through the bootstrap handle with the name __constructor__, type
     * (CameraDeviceState$8, CameraDeviceState, long)void, the private body handle and 0. A
     * LinkageError is stored instead, so each later call rethrows it.
     */
    private static void site$0(android.hardware.camera2.legacy.CameraDeviceState$8 self, android.hardware.camera2.legacy.CameraDeviceState device, long timestamp) {
        Linkage linked = Linkage.cells.get(0);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(0, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            }  catch (LinkageError error) {
                linked = Linkage.keep(0,null,error);
            }
        }
        // Argument order and static types must match type$1 exactly for invokeExact.
        try {
            ((CallSite)(linked.get())).getTarget().invokeExact(self, device, timestamp);
            return;
        }  catch (Throwable t) {
            // pass rethrows whatever the target threw, checked or not, unchanged; the cast never
            // executes.
            throw (RuntimeException)Linkage.pass(t);
        }
    }

    private static MethodHandle handle$0() {
        Linkage linked = Linkage.cells.get(1);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            }  catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted by failure into a LinkageError, so it
                // is cached like any other link error.
                linked = Linkage.keep(1,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(1,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$0() {
        // Matches the bootstrap parameters in the order site passes them: lookup, name, type, body
        // handle, int.
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType type$1() {
        Class<?>[] types = new Class<?>[]{CameraDeviceState$8.class, android.hardware.camera2.legacy.CameraDeviceState.class, long.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$1() {
        Linkage linked = Linkage.cells.get(2);
        if ((linked  == null)) {
            try {
                // A findSpecial lookup inside the class gives access to the private body;
                // prepending the receiver turns type$2 into type$1.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$8.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_8$__constructor__", type$2(), CameraDeviceState$8.class), null);
            }  catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2,null,Linkage.failure(error));
            }  catch (LinkageError error) {
                linked = Linkage.keep(2,null,error);
            }
        }
        return ((MethodHandle)(linked.get()));
    }

    private static MethodType type$2() {
        Class<?>[] types = new Class<?>[]{android.hardware.camera2.legacy.CameraDeviceState.class, long.class};
        return MethodType.methodType(void.class, types);
    }

    private static void site$1(android.hardware.camera2.legacy.CameraDeviceState$8 self) {
        Linkage linked = Linkage.cells.get(3);
        if ((linked  == null)) {
            try {
                // Cell 3 links the run site with the name run and the run body handle, reusing the
                // bootstrap handle from cell 1.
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
        Class<?>[] types = new Class<?>[]{CameraDeviceState$8.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle handle$2() {
        Linkage linked = Linkage.cells.get(4);
        if ((linked  == null)) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$8.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_8$run", type$4(), CameraDeviceState$8.class), null);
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
        // An empty list; with the receiver prepended by findSpecial the handle type is
        // (CameraDeviceState$8)void, matching type$3.
        return MethodType.methodType(void.class, types);
    }

    private static java.lang.Object site$2(android.hardware.camera2.legacy.CameraDeviceState$8 self) {
        Linkage linked = Linkage.cells.get(5);
        if ((linked  == null)) {
            try {
                // bootstrapInit takes only lookup, name and type, so no body handle or int
                // follows.
                linked = Linkage.keep(5, Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            }  catch (LinkageError error) {
                linked = Linkage.keep(5,null,error);
            }
        }
        try {
            // The Object cast forms part of the exact call type that invokeExact checks against
            // the site's Object return.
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
        Class<?>[] types = new Class<?>[]{CameraDeviceState$8.class};
        return MethodType.methodType(java.lang.Object.class, types);
    }

    // Lazily linked call sites and method handles, one cell per index.
    private static  final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7) ;
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, java.lang.Object value, LinkageError error) {
            // When two threads race, the loser's Linkage is discarded and both get the stored one.
            cells.compareAndSet(index,null,new Linkage(value,error));
            return ((Linkage)(cells.get(index)));
        }

        java.lang.Object get() {
            // A cached error is rethrown on every access instead of yielding a null value.
            if ((this.error != null)) {
                throw this.error;
            }
            return this.value;
        }

        static java.lang.Object site(MethodHandle method, java.lang.Object... args) {
            try {
                // args are lookup, name, expected MethodType, then any bootstrap extras, all
                // passed positionally to the bootstrap handle.
                java.lang.Object out = method.invokeWithArguments(args);
                if (!(out  instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
            // A cause that is already a LinkageError is returned as is.
            if ((exception.getCause() instanceof LinkageError)) {
                return ((LinkageError)(exception.getCause()));
            }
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
            // The cause chain keeps the original failure: the exception's own cause if present,
            // otherwise the exception itself.
            error.initCause((exception.getCause() == null)?exception:exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static  <T extends Throwable> java.lang.RuntimeException pass(Throwable t) throws T {
            throw ((T)t);
        }
    }
}
