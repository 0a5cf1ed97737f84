/*
 * Receives the ready, shutdown, soundModelsChanged and launchVoiceAssistFromKeyguard callbacks. In
 * each real body it posts the matching message to the outer service's mHandler. Each public
 * callback, and the constructor taking the outer service, is routed through a call site made by
 * InvokeDynamicSupport.bootstrap. That bootstrap is handed the call name, the site type and a
 * findSpecial handle to the private $$robo$$ body. Call sites and handles live in thirteen shared
 * Linkage cells, each linked on first use and reused by all instances afterwards, failures
 * included. A per-object data slot is filled once through a separate initializing call site.
 */
package android.service.voice;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionService$1 extends android.service.voice.IVoiceInteractionService.Stub implements ShadowedObject {
    /**
     * Per-object data from the initializing call site; null until $$robo$init runs and kept once
     * set.
     */
    public transient Object __robo_data__;
    @Override
    protected void $$robo$init() {
        // Only fills the slot when empty, so a second call keeps the first result.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * The enclosing service whose mHandler receives every callback message. The no-arg constructor
     * leaves it null.
     */
    android.service.voice.VoiceInteractionService this$0;
    /**
     * Empty real constructor body; constructorHandle in cell 2 points at it.
     */
    private void $$robo$$android_service_voice_VoiceInteractionService_1$__constructor__(android.service.voice.VoiceInteractionService service) {
    }
    private void __constructor__(android.service.voice.VoiceInteractionService service) {
        $$robo$$android_service_voice_VoiceInteractionService_1$__constructor__(service);
    }
    /**
     * Order matters: super() first, then this$0, so the data initializer and the __constructor__
     * call site both run with the outer service already recorded.
     */
    VoiceInteractionService$1(android.service.voice.VoiceInteractionService service) {
        super();
        this$0 = service;
        $$robo$init();
        constructSite(this, service);
    }
    /**
     * Builds an instance with no outer service and never goes through the __constructor__ call
     * site; only the data slot is initialized.
     */
    public VoiceInteractionService$1() {
        $$robo$init();
    }
    /**
     * Links the __constructor__ call site in cell 0. It passes bootstrap the site type (Self,
     * VoiceInteractionService)void, the real-body handle and the int 0, then invokes the target
     * with this object and the service.
     */
    private static void constructSite(VoiceInteractionService$1 self, android.service.voice.VoiceInteractionService service) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The call stands alone as a statement, so invokeExact's return type is void, matching
        // constructorType exactly. A mismatch in any argument or in the result throws
        // WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, service);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * Shared by every call site here except initializing and cached in cell 1. A failed lookup is
     * turned into a LinkageError, stored, and rethrown on each later call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Five parameters, matching the argument list site passes: lookup, name, site type, target
        // handle and an int.
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = { VoiceInteractionService$1.class, android.service.voice.VoiceInteractionService.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * findSpecial with this class as caller returns a handle to the private body with the receiver
     * prepended. So outerConstructorType (VoiceInteractionService)void becomes
     * (VoiceInteractionService$1, VoiceInteractionService)void, the same as constructorType, which
     * site checks against the target.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionService$1.class, "$$robo$$android_service_voice_VoiceInteractionService_1$__constructor__", outerConstructorType(), VoiceInteractionService$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType outerConstructorType() {
        java.lang.Class<?>[] parameters = { android.service.voice.VoiceInteractionService.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Real body of ready: posts MSG_READY to the outer handler, and throws NullPointerException
     * when this$0 is null.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionService_1$ready() {
        this$0.mHandler.sendEmptyMessage(VoiceInteractionService.MSG_READY);
    }
    @Override
    public void ready() {
        readySite(this);
    }
    private static void readySite(VoiceInteractionService$1 self) {
        // Cell 3 caches the ready call site and cell 4 the handle to its real body. site checks
        // that the returned target has type voidSelfType.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ready", voidSelfType(), readyHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * (VoiceInteractionService$1)void, the site type shared by all four callbacks.
     */
    private static java.lang.invoke.MethodType voidSelfType() {
        java.lang.Class<?>[] parameters = { VoiceInteractionService$1.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    private static java.lang.invoke.MethodHandle readyHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionService$1.class, "$$robo$$android_service_voice_VoiceInteractionService_1$ready", voidNoArgType(), VoiceInteractionService$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * No parameters; findSpecial adds the receiver, turning this into voidSelfType for the
     * no-argument bodies.
     */
    private static java.lang.invoke.MethodType voidNoArgType() {
        java.lang.Class<?>[] parameters = {  };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Real body of shutdown, posting MSG_SHUTDOWN; cells 5 and 6 hold its call site and handle.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionService_1$shutdown() {
        this$0.mHandler.sendEmptyMessage(VoiceInteractionService.MSG_SHUTDOWN);
    }
    @Override
    public void shutdown() {
        shutdownSite(this);
    }
    private static void shutdownSite(VoiceInteractionService$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "shutdown", voidSelfType(), shutdownHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle shutdownHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VoiceInteractionService$1.class, "$$robo$$android_service_voice_VoiceInteractionService_1$shutdown", voidNoArgType(), VoiceInteractionService$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Real body of soundModelsChanged, posting MSG_SOUND_MODELS_CHANGED; cells 7 and 8 hold its
     * call site and handle.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionService_1$soundModelsChanged() {
        this$0.mHandler.sendEmptyMessage(VoiceInteractionService.MSG_SOUND_MODELS_CHANGED);
    }
    @Override
    public void soundModelsChanged() {
        soundModelsChangedSite(this);
    }
    private static void soundModelsChangedSite(VoiceInteractionService$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "soundModelsChanged", voidSelfType(), soundModelsChangedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle soundModelsChangedHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(VoiceInteractionService$1.class, "$$robo$$android_service_voice_VoiceInteractionService_1$soundModelsChanged", voidNoArgType(), VoiceInteractionService$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Real body that posts MSG_LAUNCH_VOICE_ASSIST_FROM_KEYGUARD; cells 9 and 10 hold its call
     * site and handle. It declares RemoteException, though sending a Handler message throws no
     * checked exception.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionService_1$launchVoiceAssistFromKeyguard() throws android.os.RemoteException {
        this$0.mHandler.sendEmptyMessage(VoiceInteractionService.MSG_LAUNCH_VOICE_ASSIST_FROM_KEYGUARD);
    }
    @Override
    public void launchVoiceAssistFromKeyguard() throws android.os.RemoteException {
        launchSite(this);
    }
    private static void launchSite(VoiceInteractionService$1 self) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "launchVoiceAssistFromKeyguard", voidSelfType(), launchHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            // A checked RemoteException from the target, or any other throwable, leaves unwrapped
            // through pass.
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle launchHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(VoiceInteractionService$1.class, "$$robo$$android_service_voice_VoiceInteractionService_1$launchVoiceAssistFromKeyguard", voidNoArgType(), VoiceInteractionService$1.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(10, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Thirteen cells: 0, 3, 5, 7, 9 and 11 hold call sites; 1 and 12 the two bootstrap
         * handles; 2, 4, 6, 8 and 10 the real-body handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // Only the first Linkage stored in a cell survives; re-reading gives every racing
            // caller that same winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the stored failure on every call, so a failed link is never retried.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs bootstrap b and checks that it returned a CallSite whose target type equals
         * args[2], the requested site type. Errors propagate unchanged; other throwables are
         * wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle b, java.lang.Object... args) {
            try {
                java.lang.Object site = b.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle b, java.lang.Object... args) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity(((java.lang.Class<?>) args[2])).invoke(b.invokeWithArguments(args));
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }
        /**
         * Maps a reflective failure to its LinkageError counterpart: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, others to IncompatibleClassChangeError. A cause that is already a
         * LinkageError is returned as is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) ex.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        /**
         * T is inferred as RuntimeException at each use, letting checked throwables escape
         * unwrapped and undeclared.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    /**
     * Links the initializing call site in cell 11, with its bootstrapInit handle in cell 12, apart
     * from the callback cells. The target's Object result becomes __robo_data__.
     */
    private static Object initializeData(VoiceInteractionService$1 self) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // invokeExact's cast to Object and its self argument match initializingType exactly,
            // as the call site requires.
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(12, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapInitType() {
        // bootstrapInit takes only lookup, name and type, unlike bootstrap, so it gets its own
        // three-parameter type.
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class<?>[] parameters = { VoiceInteractionService$1.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
}
