/*
 * Builds a CameraManager for a given ContextImpl, but never runs that code directly: both the
 * constructor body and createService are reached through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps. Construction first fills __robo_data__ through $$robo$init and
 * then runs the constructor body via invokeConstructor. The public createService hands off to
 * invokeCreateService, whose call site receives, as its default target, the private method that
 * does new CameraManager(ctx). Each call site and handle is linked on first use and kept in one of
 * seven slots of the static Linkage table. Every instance shares that table, and a failed link is
 * rethrown on every later use instead of being retried.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/** Memoized cached service fetcher. */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$51 extends SystemServiceRegistry.CachedServiceFetcher<android.hardware.camera2.CameraManager> implements ShadowedObject {

    /** Original constructor body, invoked through the instrumented constructor. */
    private void $$robo$$android_app_SystemServiceRegistry_51$__constructor__() {
    }

    /**
     * The handle stored in slot 4 points at this body, and it is passed to the bootstrap as the
     * target for createService calls.
     */
    private final android.hardware.camera2.CameraManager $$robo$$android_app_SystemServiceRegistry_51$createService(android.app.ContextImpl ctx) {
        return new android.hardware.camera2.CameraManager(ctx);
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_51$__constructor__();
    }

    /**
     * $$robo$init runs before invokeConstructor so that __robo_data__ is already set on this
     * receiver when the bootstrapped constructor target executes.
     */
    SystemServiceRegistry$51() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public android.hardware.camera2.CameraManager createService(android.app.ContextImpl impl) {
        // Each call goes through the call site in slot 3. It is linked on the first call with the
        // name "createService", the type (SystemServiceRegistry$51, ContextImpl) returning
        // CameraManager, and the handle to the private body.
        return invokeCreateService(this, impl);
    }

    @Override
    protected void $$robo$init() {
        // The null check gives at most one successful initialization per instance; if invokeInit
        // returns null, the next call simply tries again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Holds whatever the init call site returned for this instance; it is null if $$robo$init
        // has not stored a value.
        return __robo_data__;
    }

    /**
     * Transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Slot 0 holds the constructor call site, bootstrapped with "__constructor__", the type
     * (SystemServiceRegistry$51) returning void, the body handle and flag 0. Linkage.keep uses
     * compareAndSet, so when threads race the first stored entry wins and all of them use it. A
     * LinkageError is stored too, and Linkage.get throws it again on each call. invokeExact needs
     * the exact type, which bootstrapSite has already checked. Linkage.rethrow throws any
     * Throwable from the target unchanged.
     */
    private static void invokeConstructor(SystemServiceRegistry$51 receiver) { Linkage linkage = Linkage.cells.get(0); if (linkage == null) { try { linkage = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage.keep(0, null, ex); } } try { ((CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * Slot 1 holds InvokeDynamicSupport.bootstrap, looked up with the five-parameter type below. A
     * reflective failure is turned into a LinkageError by Linkage.failure and cached just like a
     * success.
     */
    private static MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(1, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(1, null, err); } } return (MethodHandle) linkage.get(); }

    /**
     * The bootstrap type (Lookup, String, MethodType, MethodHandle, int) returning CallSite has to
     * match the argument order bootstrapSite passes. constructorHandle (slot 2) uses findSpecial
     * with this class as caller, so the private body is bound without virtual dispatch.
     */
    private static MethodType bootstrapType() { final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, types); } private static MethodType constructorType() { final Class<?>[] types = { SystemServiceRegistry$51.class }; return MethodType.methodType(void.class, types); } private static MethodHandle constructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$51.class, "$$robo$$android_app_SystemServiceRegistry_51$__constructor__", noArgVoidType(), SystemServiceRegistry$51.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(2, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(2, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType noArgVoidType() { final Class<?>[] types = {  }; return MethodType.methodType(void.class, types); }

    /**
     * Same pattern as invokeConstructor, in slot 3. The cast to CameraManager matches the call
     * type's return type, which invokeExact requires.
     */
    private static android.hardware.camera2.CameraManager invokeCreateService(SystemServiceRegistry$51 receiver, android.app.ContextImpl ctx) { Linkage linkage = Linkage.cells.get(3); if (linkage == null) { try { linkage = Linkage.keep(3, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceCallType(), createServiceHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage.keep(3, null, ex); } } try { return (android.hardware.camera2.CameraManager) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, ctx); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * The receiver is the first parameter here, while createServiceType leaves it out because
     * findSpecial adds the receiver itself. Both must describe the same method or bootstrapSite's
     * type check fails.
     */
    private static MethodType createServiceCallType() { final Class<?>[] types = { SystemServiceRegistry$51.class, android.app.ContextImpl.class }; return MethodType.methodType(android.hardware.camera2.CameraManager.class, types); }

    /**
     * Slot 4 binds the private createService body without virtual dispatch, cached the same way as
     * the other handles.
     */
    private static MethodHandle createServiceHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) { try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$51.class, "$$robo$$android_app_SystemServiceRegistry_51$createService", createServiceType(), SystemServiceRegistry$51.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(4, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(4, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType createServiceType() { final Class<?>[] types = { android.app.ContextImpl.class }; return MethodType.methodType(android.hardware.camera2.CameraManager.class, types); }

    /**
     * Slot 5 links through bootstrapInit, with only the name "initializing" and the type
     * (receiver) returning Object and no handle or flag. That is why initBootstrapType has just
     * three parameters.
     */
    private static Object invokeInit(SystemServiceRegistry$51 receiver) { Linkage linkage = Linkage.cells.get(5); if (linkage == null) { try { linkage = Linkage.keep(5, Linkage.bootstrapSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError ex) { linkage = Linkage.keep(5, null, ex); } } try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * Slot 6 caches the bootstrapInit handle or its linkage failure.
     */
    private static MethodHandle initBootstrapHandle() { Linkage linkage = Linkage.cells.get(6); if (linkage == null) { try { linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(6, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(6, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType initBootstrapType() { final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, types); } private static MethodType initType() { final Class<?>[] types = { SystemServiceRegistry$51.class }; return MethodType.methodType(Object.class, types); }

    /** Lazily linked call sites and method handles, one cell per slot, remembering linkage failures. */
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells; private final Object value; private final LinkageError error; private Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; } static Linkage keep(final int idx, final Object value, final LinkageError error) { Linkage.cells.compareAndSet(idx, null, new Linkage(value, error)); return Linkage.cells.get(idx); } Object get() { if (this.error != null) throw this.error; return this.value; } static Object bootstrapSite(final MethodHandle bs, final Object... args) { try { final Object result = bs.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return result; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static Object bootstrapConstant(final MethodHandle bs, final Object... args) { try { if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static LinkageError failure(final ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause(); LinkageError error; error = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage()); error.initCause(ex.getCause() == null ? ex : ex.getCause()); return error; } @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; } static { cells = new AtomicReferenceArray<>(7); } }
}
