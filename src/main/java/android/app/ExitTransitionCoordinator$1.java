/*
 * A Runnable that holds an ExitTransitionCoordinator and a ViewGroup, and on run asks the
 * coordinator to start the shared-element exit for that view. Neither the constructor nor run
 * executes its body directly. Each goes through a static helper that builds a CallSite once, using
 * a bootstrap method from InvokeDynamicSupport and a handle to the private $$robo$$ body. It then
 * invokes that call site's target. The nested Linkage class caches every handle and call site, or
 * the LinkageError raised while building it, in seven fixed slots. The first stored result wins,
 * and a failure is rethrown on every later use.
 */
package android.app;

import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$1 implements Runnable, ShadowedObject {
    /**
     * Per-object data returned by initSite. $$robo$init sets it at most once and $$robo$getData
     * exposes it. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Both fields are set by the constructor before any dispatch and are read only by the run
     * body.
     */
    ExitTransitionCoordinator outer;
    ViewGroup decorView;

    private void $$robo$$android_app_ExitTransitionCoordinator_1$__constructor__(ExitTransitionCoordinator coordinator, ViewGroup group) { }
    /**
     * The real run body, reached only through runSite's call site; it passes the captured view to
     * the coordinator.
     */
    private final void $$robo$$android_app_ExitTransitionCoordinator_1$run() {
        this.outer.startSharedElementExit(this.decorView);
    }
    private void __constructor__(ExitTransitionCoordinator coordinator, ViewGroup group) { $$robo$$android_app_ExitTransitionCoordinator_1$__constructor__(coordinator, group); }

    ExitTransitionCoordinator$1 (
    ExitTransitionCoordinator coordinator,
    ViewGroup group)
    {
    // The fields are assigned before $$robo$init and constructorSite, so both later steps operate
    // on an object whose fields are already set.
    this.outer = coordinator;
    this.decorView = group;
    $$robo$init();
    // The call site here is built from the handle to the empty $$robo$$ constructor body, and the
    // same two arguments are passed on to its target.
    constructorSite(this, coordinator, group);
    }
    /**
     * run does no work itself: runSite links slot 3 on first use, and every call then goes through
     * that call site's target.
     */
    public void run() { runSite(this); }

    /**
     * This constructor leaves outer and decorView null and skips constructorSite; it only sets up
     * the per-object data.
     */
    public ExitTransitionCoordinator$1() {
    $$robo$init();
    }
    protected void $$robo$init() {
    // Because of the null check, a repeated call keeps the data already stored instead of asking
    // initSite again.
    if (__robo_data__ == null) {
    __robo_data__ = initSite(this);
    }
    }
    public Object $$robo$getData() { return __robo_data__; }


    private static void constructorSite(ExitTransitionCoordinator$1 recv, ExitTransitionCoordinator coordinator, ViewGroup group) {
        // Slot 0 is filled on the first call. If linking throws a LinkageError, it is stored, so
        // later calls rethrow the same error rather than retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives (lookup, "__constructor__", (ExitTransitionCoordinator$1,
                // ExitTransitionCoordinator, ViewGroup)void, body handle, 0), which lines up with
                // the five parameters of bootstrapType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        // invokeExact needs the call's static type to equal the target's type exactly. Here recv,
        // coordinator and group with a void result give the same type as constructorType, which
        // site already checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(recv, coordinator, group);
        } catch (Throwable th) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A ReflectiveOperationException from the lookup is turned into a LinkageError by
                // failure, so both kinds of failure are cached and rethrown in the same way.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(1, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorType() {
        Class<?>[] args = { ExitTransitionCoordinator$1.class,  ExitTransitionCoordinator.class,  ViewGroup.class };
        return MethodType.methodType(void.class, args);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller binds the private body with no
                // virtual dispatch. The handle gains the receiver in front, so
                // (ExitTransitionCoordinator, ViewGroup)void becomes (ExitTransitionCoordinator$1,
                // ExitTransitionCoordinator, ViewGroup)void, which equals constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$1.class, "$$robo$$android_app_ExitTransitionCoordinator_1$__constructor__", constructorImplType(), ExitTransitionCoordinator$1.class), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(2, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] args = { ExitTransitionCoordinator.class,  ViewGroup.class };
        return MethodType.methodType(void.class, args);
    }

    private static void runSite(ExitTransitionCoordinator$1 recv) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // For the same reason, runImplType ()void becomes
                // (ExitTransitionCoordinator$1)void once the receiver is added, which matches
                // runType.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(recv);
        } catch (Throwable th) {
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodType runType() {
        Class<?>[] args = { ExitTransitionCoordinator$1.class };
        return MethodType.methodType(void.class, args);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$1.class, "$$robo$$android_app_ExitTransitionCoordinator_1$run", runImplType(), ExitTransitionCoordinator$1.class), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(4, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runImplType() {
        Class<?>[] args = {  };
        return MethodType.methodType(void.class, args);
    }

    private static Object initSite(ExitTransitionCoordinator$1 recv) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init site uses bootstrapInit with only three static arguments (lookup, name,
                // type) and no body handle or int, as bootstrapInitType declares.
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null); 
            } catch (LinkageError err) {
                linked = Linkage.keep(5, null, err);
            }
        }
        try {
            // The cast to Object makes the call type (ExitTransitionCoordinator$1)Object, which
            // must equal initType for invokeExact to succeed.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(recv);
        } catch (Throwable th) {
            throw Linkage.<RuntimeException>pass(th);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException rex) {
                linked = Linkage.keep(6, null, Linkage.failure(rex));
            } catch (LinkageError err) {
                linked = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        Class<?>[] args = { ExitTransitionCoordinator$1.class };
        return MethodType.methodType(Object.class, args);
    }

    private static final class Linkage {
        /**
         * One cell for each slot from 0 to 6, shared by every instance of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<> (7);
        final Object value; final LinkageError error;
        Linkage(Object v, LinkageError e) { value = v; error = e; }

        static Linkage keep(int i, Object v, LinkageError e) {
            // compareAndSet stores a value only into an empty slot. Reading the slot back means
            // two racing threads both get the first stored Linkage, and the losing thread's value
            // or error is dropped.
            cells.compareAndSet(i, null, new Linkage(v, e)); return cells.get(i);
        }

        /**
         * A stored error takes precedence over the value, so a slot that failed to link fails
         * identically every time it is read.
         */
        Object get() { if (error != null) throw error; return value; }

        static Object site(MethodHandle bsm, Object... staticArgs) {
            try {
                Object cs = bsm.invokeWithArguments(staticArgs);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                // staticArgs[2] is always the requested MethodType, so a call site whose target
                // has a different type is rejected here rather than failing later in invokeExact.
                if (!((CallSite) cs).getTarget().type().equals(staticArgs[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bsm, Object... staticArgs) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsm.invokeWithArguments(staticArgs));
            } catch (Error e) { throw e;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException rex) {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception. Anything not matched by the checks becomes an
            // IncompatibleClassChangeError.
            if (rex.getCause() instanceof LinkageError) return (LinkageError) rex.getCause();
            LinkageError e = new IncompatibleClassChangeError(rex.getMessage());
            if (rex instanceof IllegalAccessException) e = new IllegalAccessError(rex.getMessage());
            if (rex instanceof NoSuchMethodException) e = new NoSuchMethodError(rex.getMessage());
            if (rex instanceof NoSuchFieldException) e = new NoSuchFieldError(rex.getMessage());
            e.initCause(rex.getCause() == null ? rex : rex.getCause()); return e;
        }

        /**
         * T is inferred as RuntimeException at each caller, which lets any Throwable escape
         * undeclared. The return type only exists so callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
    }
