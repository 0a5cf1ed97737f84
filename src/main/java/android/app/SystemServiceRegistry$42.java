/*
 * Supplies a cached service fetcher whose createService builds a WifiManager from the binder
 * registered under "wifi", using the caller context's outer context. The constructor,
 * createService and the per-object data setup don't run their bodies directly: each goes through a
 * CallSite that is built on first use by a bootstrap method in InvokeDynamicSupport. These sites
 * and their handles are stored in the seven slots of Linkage.cells, which every instance shares.
 * The constructor fills __robo_data__ through $$robo$init first and only then dispatches to the
 * empty constructor body. A failure to resolve a handle or site is cached as a LinkageError and
 * rethrown on every later call.
 */
package android.app;

import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$42
extends SystemServiceRegistry.CachedServiceFetcher<WifiManager>
implements ShadowedObject {
    /**
     * Per-object data produced by the init call site; it is set in $$robo$init while null and read
     * back through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Empty body; constructorHandle resolves it as the direct target handed to the bootstrap for
     * the constructor site.
     */
    private void $$robo$$android_app_SystemServiceRegistry_42$__constructor__() {
    }

    /**
     * Turns the "wifi" binder into an IWifiManager with Stub.asInterface and wraps it with the
     * outer context. It is reached through the createService call site, whose target handle in
     * cell 4 points here.
     */
    private final WifiManager $$robo$$android_app_SystemServiceRegistry_42$createService(ContextImpl contextImpl) {
        IBinder iBinder = ServiceManager.getService("wifi");
        IWifiManager service = IWifiManager.Stub.asInterface(iBinder);
        return new WifiManager(contextImpl.getOuterContext(), service);
    }

    private void __constructor__() {
        this.$$robo$$android_app_SystemServiceRegistry_42$__constructor__();
    }

    /**
     * $$robo$init runs before the constructor site is linked and invoked, so per-object data
     * already exists when the constructor body is dispatched.
     */
    SystemServiceRegistry$42() {
        this.$$robo$init();
        SystemServiceRegistry$42.linkConstructor((SystemServiceRegistry$42)this);
    }

    /**
     * Cell 0 caches the call site. On first use the bootstrap gets the constants lookup,
     * "__constructor__", type (SystemServiceRegistry$42)void, the body handle and 0. If two
     * threads race, keep leaves only the first stored Linkage, and both use that one.
     */
    private static void linkConstructor(SystemServiceRegistry$42 self) {
        Linkage cachedLinkage = Linkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(0, Linkage.site(SystemServiceRegistry$42.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$42.constructorType(), SystemServiceRegistry$42.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                // The failure is cached in cell 0, so each later construction rethrows the same
                // error instead of linking again.
                cachedLinkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs exactly (SystemServiceRegistry$42)void, which site has already checked
        // against constructorType; anything the target throws leaves unchanged through pass.
        try {
            ((CallSite)cachedLinkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A ReflectiveOperationException
     * becomes a LinkageError through failure, so a NoSuchMethodException, for example, is cached
     * as a NoSuchMethodError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cachedLinkage = Linkage.cells.get(1);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$42.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    /**
     * Five parameters in the order site passes its constants: lookup, name, site type, target
     * handle, and an int (0 at both call sites here).
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[5];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        classArray[3] = MethodHandle.class;
        classArray[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$42.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial with this class as the caller gives a non-virtual handle to the private body and
     * puts the receiver in front, so its type becomes (SystemServiceRegistry$42)void, the same as
     * constructorType. The handle is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cachedLinkage = Linkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$42.class, "$$robo$$android_app_SystemServiceRegistry_42$__constructor__", SystemServiceRegistry$42.noArgsType(), SystemServiceRegistry$42.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType noArgsType() {
        Class[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * The fetcher's public entry point does no lookup itself; it forwards this and the context to
     * the call site held in cell 3.
     */
    public WifiManager createService(ContextImpl contextImpl) {
        return SystemServiceRegistry$42.linkCreateService((SystemServiceRegistry$42)this, contextImpl);
    }

    /**
     * Same lazy pattern as linkConstructor, on cell 3: name "createService", site type
     * (SystemServiceRegistry$42, ContextImpl)WifiManager, and the target from createServiceHandle.
     */
    private static WifiManager linkCreateService(SystemServiceRegistry$42 self, ContextImpl contextImpl) {
        Linkage cachedLinkage = Linkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(3, Linkage.site(SystemServiceRegistry$42.bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$42.createServiceSiteType(), SystemServiceRegistry$42.createServiceHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The cast fixes the symbolic return type at WifiManager, so the invokeExact signature
            // matches the site type; any mismatch would raise WrongMethodTypeException.
            return (WifiManager)((CallSite)cachedLinkage.get()).getTarget().invokeExact(self, contextImpl);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createServiceSiteType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$42.class, ContextImpl.class};
        return MethodType.methodType(WifiManager.class, classArray);
    }

    /**
     * Cell 4 holds a special handle to the private service-building method. The receiver is put in
     * front of its (ContextImpl)WifiManager type, which makes it match createServiceSiteType.
     */
    private static MethodHandle createServiceHandle() {
        Linkage cachedLinkage = Linkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$42.class, "$$robo$$android_app_SystemServiceRegistry_42$createService", SystemServiceRegistry$42.createServiceType(), SystemServiceRegistry$42.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType createServiceType() {
        Class[] classArray = new Class[]{ContextImpl.class};
        return MethodType.methodType(WifiManager.class, classArray);
    }

    /**
     * The init site runs only while the field is null. A non-null result therefore sticks, and a
     * null result lets a later call run the site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = SystemServiceRegistry$42.linkInit((SystemServiceRegistry$42)this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 5 holds a site named "initializing" with type (SystemServiceRegistry$42)Object. It is
     * built by bootstrapInit from three constants, with no target handle and no int.
     */
    private static Object linkInit(SystemServiceRegistry$42 self) {
        Linkage cachedLinkage = Linkage.cells.get(5);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(5, Linkage.site(SystemServiceRegistry$42.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$42.initSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)cachedLinkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 6, converting reflective failures the
     * same way bootstrapHandle does.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cachedLinkage = Linkage.cells.get(6);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$42.bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initSiteType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$42.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Pairs a resolved value with a LinkageError, at most one of them set in the Linkage objects
     * built here. Slots are static, so every instance links once and reuses the result.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createService site, 4 createService body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty slot, and the re-read returns whichever Linkage
         * won. A thread that lost the race drops its own result, error or not, and uses the first
         * one stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The constants become the bootstrap's arguments, so constants[2] is the expected site
         * type. Errors pass through unchanged. Any other throwable is wrapped in
         * BootstrapMethodError, and that includes the ClassCastException and
         * WrongMethodTypeException thrown here for a non-CallSite result or a wrong target type.
         */
        static Object site(MethodHandle bootstrap, Object... constants) {
            try {
                Object callSite = bootstrap.invokeWithArguments(constants);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(constants[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup. It invokes
         * that bootstrap and passes the result through identity on the class in constants[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... constants) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)constants[2]).invoke(bootstrap.invokeWithArguments(constants));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps the exception type:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the inner cause, or the exception
         * itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // It never returns normally; the RuntimeException return type lets callers write throw
            // pass(t).
            throw (T)exception;
        }
    }
}
