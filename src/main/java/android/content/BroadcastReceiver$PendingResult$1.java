/*
 * A Runnable that holds a BroadcastReceiver.PendingResult and an IActivityManager, and whose run
 * reaches, through a linked call site, a private method that calls sendFinished on the result with
 * the manager. The two-argument constructor stores both fields, sets the per-instance data object,
 * then invokes a linked "__constructor__" site whose handle points at an empty private body. Each
 * site and handle is linked lazily into a seven-slot Linkage array shared by all instances: cells
 * 0 and 2 for the constructor, 3 and 4 for run, 1 for the shared bootstrap handle, and 5 and 6 for
 * the data object. A failed link is stored and rethrown on each later use.
 */
package android.content;

import android.app.IActivityManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BroadcastReceiver$PendingResult$1 implements Runnable, ShadowedObject {

    /**
     * Only the two-argument constructor sets these fields; with the no-argument constructor both
     * stay null.
     */
    BroadcastReceiver.PendingResult pendingResult;
  IActivityManager activityManager;

    /**
     * This forwards to an empty body, so the constructor call site adds no field writes.
     */
    private void __constructor__(BroadcastReceiver.PendingResult pendingResult, IActivityManager activityManager) { $$robo$$android_content_BroadcastReceiver_PendingResult_1$__constructor__(pendingResult, activityManager); }
private void $$robo$$android_content_BroadcastReceiver_PendingResult_1$__constructor__(BroadcastReceiver.PendingResult pendingResult, IActivityManager activityManager) { }
    /**
     * run does not call sendFinished directly; runSite links cell 3 on the first run and invokes
     * the site's target with this instance.
     */
    @Override public void run() { runSite(this); }
/**
 * superRunHandle points at this body. It reads both fields when it is called, not when the site is
 * linked.
 */
private final void $$robo$$android_content_BroadcastReceiver_PendingResult_1$run() { {
        pendingResult.sendFinished(activityManager);
    } }

    /**
     * The fields are assigned before the call site runs, so they are already set for any target it
     * reaches.
     */
    BroadcastReceiver$PendingResult$1(BroadcastReceiver.PendingResult result, IActivityManager activityManager) { pendingResult = result; this.activityManager = activityManager; $$robo$init(); constructorSite(this, result, activityManager); }

    /**
     * This constructor only sets the data object; no constructor call site runs.
     */
    public BroadcastReceiver$PendingResult$1() { $$robo$init(); }

    public transient java.lang.Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
/**
 * The site is linked with type (self, PendingResult, IActivityManager)void, the handle to the
 * empty body, and 0; invokeExact then needs exactly those three argument types.
 */
private static void constructorSite(BroadcastReceiver$PendingResult$1 self, BroadcastReceiver.PendingResult pendingResult, IActivityManager activityManager) { Linkage linkage = Linkage.cells.get(0); if (linkage == null) { try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), superConstructorHandle(), 0), null); } catch (LinkageError e) { linkage = Linkage.keep(0, null, e); } } try { ((CallSite) linkage.get()).getTarget().invokeExact(self, pendingResult, activityManager); } catch (Throwable e) { throw Linkage.pass(e);
}
}

/**
 * constructorSite and runSite share cell 1, so whichever links first resolves
 * InvokeDynamicSupport.bootstrap for both.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(1, null, e);
} }return (java.lang.invoke.MethodHandle) linkage.get(); }

private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, java.lang.invoke.MethodHandle.class, int.class); }
private static java.lang.invoke.MethodType constructorType() { return java.lang.invoke.MethodType.methodType(void.class, BroadcastReceiver$PendingResult$1.class, BroadcastReceiver.PendingResult.class, IActivityManager.class); }
    /**
     * findSpecial prepends the receiver to superConstructorType, which gives the same
     * three-parameter type as constructorType; Linkage.site checks the target against that type
     * for equality.
     */
    private static java.lang.invoke.MethodHandle superConstructorHandle() { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BroadcastReceiver$PendingResult$1.class, "$$robo$$android_content_BroadcastReceiver_PendingResult_1$__constructor__", superConstructorType(), BroadcastReceiver$PendingResult$1.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(2, null, e);
} }return (java.lang.invoke.MethodHandle) linkage.get(); }

private static java.lang.invoke.MethodType superConstructorType() { return java.lang.invoke.MethodType.methodType(void.class, BroadcastReceiver.PendingResult.class, IActivityManager.class); }
/**
 * A LinkageError from linking is cached in cell 3, so every later run rethrows it without trying
 * again. Anything the target throws, checked or not, passes up unchanged through pass.
 */
private static void runSite(BroadcastReceiver$PendingResult$1 self) { Linkage linkage = Linkage.cells.get(3); if (linkage == null) { try { linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), superRunHandle(), 0), null); } catch (LinkageError e) { linkage = Linkage.keep(3, null, e); } } try { ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable e) { throw Linkage.pass(e);
}
}

private static java.lang.invoke.MethodType runType() { return java.lang.invoke.MethodType.methodType(void.class, BroadcastReceiver$PendingResult$1.class); }
    /**
     * noArgsVoidType, which is ()void, plus the receiver becomes
     * (BroadcastReceiver$PendingResult$1)void, equal to runType.
     */
    private static java.lang.invoke.MethodHandle superRunHandle() { Linkage linkage = Linkage.cells.get(4); if (linkage == null) { try { linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BroadcastReceiver$PendingResult$1.class, "$$robo$$android_content_BroadcastReceiver_PendingResult_1$run", noArgsVoidType(), BroadcastReceiver$PendingResult$1.class), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(4, null, e);
} }return (java.lang.invoke.MethodHandle) linkage.get(); }

private static java.lang.invoke.MethodType noArgsVoidType() { return java.lang.invoke.MethodType.methodType(void.class); }
/**
 * Cell 5 holds the data site, whose target takes the instance and returns an Object.
 */
private static java.lang.Object initializingSite(BroadcastReceiver$PendingResult$1 self) { Linkage linkage = Linkage.cells.get(5); if (linkage == null) { try { linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError e) { linkage = Linkage.keep(5, null, e); } } try { return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable e) { throw Linkage.pass(e);
}
}

/**
 * Unlike bootstrapHandle, this resolves bootstrapInit with a type that has no handle or int
 * parameter.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() { Linkage linkage = Linkage.cells.get(6); if (linkage == null) { try { linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(6, null, e);
} }return (java.lang.invoke.MethodHandle) linkage.get(); }

private static java.lang.invoke.MethodType initBootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, MethodType.class); }
private static java.lang.invoke.MethodType initializingType() { return java.lang.invoke.MethodType.methodType(java.lang.Object.class, BroadcastReceiver$PendingResult$1.class); }

    // Lazily links call sites and method handles once per cell, remembering linkage failures.
    private static final class Linkage {
        /**
         * The indexes run from 0 to 6, one for each cell used above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * This returns what the cell holds, not necessarily the Linkage built here, so threads
         * that race all see one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }

        Object get() { if (error != null) { throw error; } return value; }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                // arguments[2] is the requested site type. A mismatch throws
                // WrongMethodTypeException, which is not an Error, so the catch below wraps it in
                // BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must have at least two parameters with a Lookup first; otherwise
                // this throws BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError that
         * carries that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
            if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
            if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so thrown leaves unchanged whether it is checked or not.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
