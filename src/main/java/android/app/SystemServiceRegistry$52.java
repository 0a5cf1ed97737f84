/*
 * Supplies a LauncherApps for a given ContextImpl. It fetches the binder registered as
 * "launcherapps" from ServiceManager, wraps it as an ILauncherApps and passes it with the context
 * to the LauncherApps constructor. That body and the constructor body are never called directly:
 * the constructor fills __robo_data__ via $$robo$init and then runs its body through
 * invokeConstructor, and createService goes through invokeCreateService. Both use call sites that
 * Robolectric's InvokeDynamicSupport bootstraps on first use. Call sites, bootstrap handles and
 * target handles sit in seven slots of the static Linkage table shared by all instances, and a
 * link failure stays cached and is thrown again on each later call.
 */
package android.app;

import android.content.pm.ILauncherApps;
import android.content.pm.LauncherApps;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$52 extends SystemServiceRegistry.CachedServiceFetcher<android.content.pm.LauncherApps> implements ShadowedObject {

    /** Original constructor body, invoked through the instrumented constructor. */
    private void $$robo$$android_app_SystemServiceRegistry_52$__constructor__() {
    }

    /**
     * This is the target of the slot 4 handle, which is passed to the bootstrap for createService.
     */
    private final android.content.pm.LauncherApps $$robo$$android_app_SystemServiceRegistry_52$createService(android.app.ContextImpl ctx) {
        // The name lookup runs on each call of this body, and the ILauncherApps proxy is built
        // from whatever binder it returns.
        IBinder b = ServiceManager.getService("launcherapps");
        ILauncherApps service = ILauncherApps.Stub.asInterface(b);
        return new LauncherApps(ctx, service);
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_52$__constructor__();
    }

    /**
     * $$robo$init has to come first so that __robo_data__ holds the init result before the
     * constructor call site runs against this receiver.
     */
    SystemServiceRegistry$52() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public android.content.pm.LauncherApps createService(android.app.ContextImpl impl) {
        // Routed through the slot 3 call site. It is linked once with the name "createService",
        // the type (SystemServiceRegistry$52, ContextImpl) returning LauncherApps, and the private
        // body's handle.
        return invokeCreateService(this, impl);
    }

    @Override
    protected void $$robo$init() {
        // The check keeps an already stored value; only a null result from invokeInit lets a later
        // call run initialization again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns the per-instance value stored by $$robo$init, or null before it has been set.
        return __robo_data__;
    }

    /**
     * Marked transient, so it is not part of the serialized form.
     */
    public transient Object __robo_data__;

    /**
     * Slot 0 holds the constructor call site, linked with "__constructor__", the type
     * (SystemServiceRegistry$52) returning void, the body handle and flag 0. Linkage.keep stores
     * with compareAndSet, so the first entry written wins any race and is the one returned. A
     * LinkageError from linking is kept in the slot and thrown by Linkage.get on every call.
     * Linkage.rethrow throws any Throwable from the target as is.
     */
    private static void invokeConstructor(SystemServiceRegistry$52 receiver) { Linkage linkage = Linkage.cells.get(0); if (linkage == null) { try { linkage = Linkage.keep(0, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage.keep(0, null, ex); } } try { ((CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap. Reflective lookup failures are
     * mapped by Linkage.failure to a matching LinkageError, for example NoSuchMethodException to
     * NoSuchMethodError.
     */
    private static MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(1, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(1, null, err); } } return (MethodHandle) linkage.get(); }

    /**
     * The bootstrap parameters (Lookup, String, MethodType, MethodHandle, int) follow the order of
     * the arguments given to bootstrapSite. constructorHandle (slot 2) uses findSpecial so the
     * private body is called without virtual dispatch.
     */
    private static MethodType bootstrapType() { final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, types); } private static MethodType constructorType() { final Class<?>[] types = { SystemServiceRegistry$52.class }; return MethodType.methodType(void.class, types); } private static MethodHandle constructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$52.class, "$$robo$$android_app_SystemServiceRegistry_52$__constructor__", noArgVoidType(), SystemServiceRegistry$52.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(2, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(2, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType noArgVoidType() { final Class<?>[] types = {  }; return MethodType.methodType(void.class, types); }

    /**
     * Uses the same lazy link as invokeConstructor, in slot 3. The cast to LauncherApps keeps the
     * return type equal to the call type that invokeExact checks.
     */
    private static android.content.pm.LauncherApps invokeCreateService(SystemServiceRegistry$52 receiver, android.app.ContextImpl ctx) { Linkage linkage = Linkage.cells.get(3); if (linkage == null) { try { linkage = Linkage.keep(3, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceCallType(), createServiceHandle(), 0), null); } catch (LinkageError ex) { linkage = Linkage.keep(3, null, ex); } } try { return (android.content.pm.LauncherApps) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, ctx); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * Carries the receiver as its first parameter. The handle type below does not, since
     * findSpecial prepends it, and bootstrapSite rejects the site if the two disagree.
     */
    private static MethodType createServiceCallType() { final Class<?>[] types = { SystemServiceRegistry$52.class, android.app.ContextImpl.class }; return MethodType.methodType(android.content.pm.LauncherApps.class, types); }

    /**
     * Slot 4 caches the special handle to the private createService body, or the failure from
     * looking it up.
     */
    private static MethodHandle createServiceHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) { try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$52.class, "$$robo$$android_app_SystemServiceRegistry_52$createService", createServiceType(), SystemServiceRegistry$52.class), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(4, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(4, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType createServiceType() { final Class<?>[] types = { android.app.ContextImpl.class }; return MethodType.methodType(android.content.pm.LauncherApps.class, types); }

    /**
     * Slot 5 is linked through bootstrapInit with the name "initializing" and the type (receiver)
     * returning Object. No target handle or flag is passed here.
     */
    private static Object invokeInit(SystemServiceRegistry$52 receiver) { Linkage linkage = Linkage.cells.get(5); if (linkage == null) { try { linkage = Linkage.keep(5, Linkage.bootstrapSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch (LinkageError ex) { linkage = Linkage.keep(5, null, ex); } } try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver); } catch (Throwable t) { throw Linkage.rethrow(t); } }

    /**
     * Slot 6 caches the bootstrapInit handle, looked up with the three-parameter type on the next
     * line.
     */
    private static MethodHandle initBootstrapHandle() { Linkage linkage = Linkage.cells.get(6); if (linkage == null) { try { linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException ex) { linkage = Linkage.keep(6, null, Linkage.failure(ex)); } catch (LinkageError err) { linkage = Linkage.keep(6, null, err); } } return (MethodHandle) linkage.get(); }

    private static MethodType initBootstrapType() { final Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, types); } private static MethodType initType() { final Class<?>[] types = { SystemServiceRegistry$52.class }; return MethodType.methodType(Object.class, types); }

    /** Lazily linked call sites and method handles, one cell per slot, remembering linkage failures. */
    private static final class Linkage { static final AtomicReferenceArray<Linkage> cells; private final Object value; private final LinkageError error; private Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; } static Linkage keep(final int idx, final Object value, final LinkageError error) { Linkage.cells.compareAndSet(idx, null, new Linkage(value, error)); return Linkage.cells.get(idx); } Object get() { if (this.error != null) throw this.error; return this.value; } static Object bootstrapSite(final MethodHandle bs, final Object... args) { try { final Object result = bs.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return result; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static Object bootstrapConstant(final MethodHandle bs, final Object... args) { try { if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } } static LinkageError failure(final ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause(); LinkageError error; error = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage()); error.initCause(ex.getCause() == null ? ex : ex.getCause()); return error; } @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; } static { cells = new AtomicReferenceArray<>(7); } }
}
