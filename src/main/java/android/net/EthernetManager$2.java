/*
 * Receives Ethernet availability callbacks on an IEthernetServiceListener stub and turns each into
 * a MSG_AVAILABILITY_CHANGED message for the outer manager's mHandler. The constructor,
 * onAvailabilityChanged and per-object data setup forward to static site methods. Each bootstraps
 * a CallSite through InvokeDynamicSupport on first use, caches it in this class's own Linkage
 * cells, and calls its target with invokeExact. The private $$robo$$ methods are the targets
 * passed to the bootstrap, so the message is posted only if the call site runs that target. Cached
 * sites are shared by every instance, and cached failures are rethrown without relinking.
 */
package android.net;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EthernetManager$2 extends IEthernetServiceListener.Stub implements ShadowedObject {
    /**
     * Per-object data from the init site, set at most once and exposed by $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Manager whose mHandler receives the availability messages; the one-argument constructor
     * assigns it before any call site runs.
     */
    EthernetManager outer;

    private void $$robo$$android_net_EthernetManager_2$__constructor__(EthernetManager manager) {
    }

    /**
     * The flag is packed into arg1 as 1 for true and 0 for false, with arg2 0 and no object; the
     * EthernetManager$1 handler reads this back as arg1 == 1. sendToTarget hands the message to
     * mHandler, so listeners are notified later on that handler's thread, not inside this
     * callback.
     */
    private final void $$robo$$android_net_EthernetManager_2$onAvailabilityChanged(boolean isAvailable) {
        this.outer.mHandler.obtainMessage(EthernetManager.MSG_AVAILABILITY_CHANGED, isAvailable ? 1 : 0, 0, null).sendToTarget();
    }

    private void __constructor__(EthernetManager manager) {
        this.$$robo$$android_net_EthernetManager_2$__constructor__(manager);
    }

    /**
     * outer must be set before $$robo$init and the constructor site, since either may reach code
     * that reads it.
     */
    EthernetManager$2(EthernetManager manager) {
        super();
        this.outer = manager;
        this.$$robo$init();
        siteConstructor(this, manager);
    }

    /**
     * Public entry for the listener callback; it goes through cell 3's call site rather than
     * calling the private body.
     */
    @Override
    public void onAvailabilityChanged(boolean isAvailable) {
        siteOnAvailabilityChanged(this, isAvailable);
    }

    public EthernetManager$2() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Runs the init site only while no data is held, so repeated init calls reuse the first
        // result.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The first call links cell 0 with the name "__constructor__" and the type (EthernetManager$2,
     * EthernetManager)void. Later calls reuse the cached CallSite or rethrow the cached error.
     */
    private static void siteConstructor(EthernetManager$2 target, EthernetManager manager) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, manager);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches the five-argument InvokeDynamicSupport.bootstrap in cell 1. The
     * constructor and onAvailabilityChanged sites both use it, so a failure here is cached for
     * both.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {EthernetManager$2.class, EthernetManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // Handle to the empty private constructor body. The receiver becomes the first
                // parameter, which is why constructorType lists EthernetManager$2 before
                // EthernetManager.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EthernetManager$2.class, "$$robo$$android_net_EthernetManager_2$__constructor__", roboConstructorType(), EthernetManager$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] parameters = {EthernetManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Site for cell 3 with the name "onAvailabilityChanged" and the type (EthernetManager$2,
     * boolean)void; its target comes from cell 4.
     */
    private static void siteOnAvailabilityChanged(EthernetManager$2 target, boolean isAvailable) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAvailabilityChanged", onAvailabilityChangedType(), roboOnAvailabilityChangedHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // isAvailable stays a primitive boolean, so the call's static types match the site type
        // exactly.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, isAvailable);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onAvailabilityChangedType() {
        // Boolean.TYPE is the primitive boolean; declaring Boolean.class instead would make the
        // exact call fail with WrongMethodTypeException.
        Class<?>[] parameters = {EthernetManager$2.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle roboOnAvailabilityChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                // findSpecial with this class as caller ties the handle to the private body with
                // no virtual dispatch.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EthernetManager$2.class, "$$robo$$android_net_EthernetManager_2$onAvailabilityChanged", roboOnAvailabilityChangedType(), EthernetManager$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboOnAvailabilityChangedType() {
        Class<?>[] parameters = {Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Init links through bootstrapInit in cell 6 with only a lookup, the name "initializing" and
     * (EthernetManager$2)Object, and returns whatever the target produces.
     */
    private static Object siteInit(EthernetManager$2 target) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {EthernetManager$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or its linkage failure, by cell index.
    private static final class Linkage {
        /**
         * Static, so linking state is per class rather than per object, and separate from the
         * cells of EthernetManager$1.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes at most one entry per cell. A racing thread's entry is discarded, and every
         * caller sees the same stored one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks the bootstrap's result: arguments[2] holds the requested MethodType, and the
         * returned site's target must have exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                // Failures that are not Errors are wrapped so that callers' LinkageError handlers
                // catch and cache them.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
         * same message and the exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Never returns normally; callers write throw pass(...) so the method visibly ends there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
