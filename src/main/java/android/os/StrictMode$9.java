/*
 * Lazily supplies the window manager service as a Singleton: create() looks up the binder
 * registered as "window" through ServiceManager and wraps it with IWindowManager.Stub.asInterface.
 * Construction and create() do not run their bodies directly. Each hands the instance to a static
 * invoke method, which links a CallSite through InvokeDynamicSupport's bootstrap, passes it a
 * handle to the private $$robo$$ body, and invokes the site's target. The nested Linkage keeps
 * each linked site, handle or linking error in one of seven static cells. The first stored result
 * wins, and cached failures are rethrown on every later call. $$robo$init runs before
 * invokeConstructor, so __robo_data__ is set by the init site first.
 */
package android.os;

import android.util.Singleton;
import android.view.IWindowManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StrictMode$9 extends Singleton<IWindowManager> implements ShadowedObject {
    
    /**
     * Per-instance data produced by the "initializing" call site. It is set once by $$robo$init
     * while still null and returned by $$robo$getData. Being transient, it is not serialized.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that the constructor call site receives as its target handle. Whether it actually
     * runs depends on the target the bootstrap returns.
     */
    private void $$robo$$android_os_StrictMode_9$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_os_StrictMode_9$__constructor__();
    }

    
    StrictMode$9() {
        // Init must come first so that __robo_data__ exists before the constructor call site is
        // invoked with this instance.
        this.$$robo$init();
        StrictMode$9.invokeConstructor(this);
    }

    /**
     * The actual lookup behind create(): fetch the binder named "window" and convert it to the
     * IWindowManager interface.
     */
    private final IWindowManager $$robo$$android_os_StrictMode_9$create() {
        return IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
    }

    @Override
    protected IWindowManager create() {
        // Singleton calls create() to build its value; here the call is routed through the cell-3
        // call site instead of the body directly.
        return StrictMode$9.invokeCreate(this);
    }

    @Override
    protected void $$robo$init() { if (__robo_data__==null) { __robo_data__ = StrictMode$9.invokeInit(this);} }
    
    
    @Override
    public Object $$robo$getData() { return __robo_data__; }
    
    /**
     * On first use, links cell 0 by giving the bootstrap a lookup, the name "__constructor__", the
     * site type (StrictMode$9)void, the body handle and the int 0. A LinkageError is cached, so
     * every later construction rethrows that same error instead of relinking.
     */
    private static void invokeConstructor(StrictMode$9 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        
        // Linkage.pass rethrows whatever the target throws unchanged, checked exceptions included,
        // without wrapping.
        try {
                ((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
                throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 1 holds the handle to the static InvokeDynamicSupport.bootstrap, shared by the
     * constructor and create sites. A reflective failure is converted to the matching LinkageError
     * by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Lists bootstrap's parameters in order: lookup, name, site type, target handle and int
        // flag. findStatic only succeeds if they match exactly.
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class});
    }
    
    private static MethodType constructorSiteType() {
        // The receiver is an explicit first parameter because the site is invoked statically with
        // self. Linkage.site checks the returned target against this type.
        return MethodType.methodType(void.class, new Class<?>[] {StrictMode$9.class});
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with StrictMode$9 as the special caller binds the private body
                // without virtual dispatch. The handle's type becomes (StrictMode$9)void, with the
                // receiver prepended to the empty target type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$9.class,"$$robo$$android_os_StrictMode_9$__constructor__",constructorTargetType(),StrictMode$9.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] {});
    }
    
    /**
     * Follows the same pattern as invokeConstructor, using cells 3 and 4. The cast to
     * IWindowManager is required so that invokeExact matches the (StrictMode$9)IWindowManager site
     * type exactly.
     */
    private static IWindowManager invokeCreate(StrictMode$9 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "create", createSiteType(), createHandle(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        
        try {
                return (IWindowManager)((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
                throw Linkage.pass(t);
        }
    }
    
    private static MethodType createSiteType() {
        return MethodType.methodType(IWindowManager.class, new Class<?>[] {StrictMode$9.class});
    }
    
    private static MethodHandle createHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$9.class,"$$robo$$android_os_StrictMode_9$create",createTargetType(),StrictMode$9.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType createTargetType() {
        return MethodType.methodType(IWindowManager.class, new Class<?>[] {});
    }
    
    /**
     * The init site is linked through bootstrapInit with only a lookup, the name "initializing"
     * and the site type, with no target handle. Its result becomes __robo_data__.
     */
    private static Object invokeInit(StrictMode$9 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch(LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        
        try {
                return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
                throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapInitType() {
        // Three parameters, matching the signature looked up for bootstrapInit.
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] {StrictMode$9.class});
    }


    // Caches each linked call site or method handle, or the error from linking it, once per cell.
    private static final class Linkage {
        /**
         * Cell layout: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 create site,
         * 4 create body, 5 init site, 6 bootstrapInit handle. The array is static, so every
         * instance shares it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. If two threads link at once, both return
            // whatever was stored first, so a thread that failed may receive the other thread's
            // success, or the reverse.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // Each call either rethrows the cached error or returns the value, so a failed link
            // fails every use.
            if (error != null) { throw error; }
            return value;
        }
        /**
         * arguments[2] is the site type, which follows the lookup and name. A non-CallSite result
         * or a target whose type differs causes an exception that is rewrapped as
         * BootstrapMethodError, while any Error passes through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires the bootstrap to take at least two parameters with Lookup first. It then runs
         * the bootstrap and adapts the result through an identity handle for the class at
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, with the original cause (or the exception itself)
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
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
        /**
         * The cast to T is erased, so any checked Throwable escapes undeclared. The
         * RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
