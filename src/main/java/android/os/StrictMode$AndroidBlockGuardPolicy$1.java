/*
 * Drains a list of StrictMode.ViolationInfo records for an AndroidBlockGuardPolicy. First it tells
 * the window manager, if present, showStrictModeViolation(false), ignoring RemoteException. It
 * then stamps each record with its 1-based position and its elapsed time, hands it to the policy's
 * handleViolation, and finally clears the list. The constructor and run() do not execute their
 * bodies directly: they go through call sites linked via InvokeDynamicSupport, which are cached
 * together with any linking error in the nested Linkage cells. The fields are assigned in the
 * constructor before init and before the constructor call site, so the linked target already sees
 * them set.
 */
package android.os;

import android.view.IWindowManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class StrictMode$AndroidBlockGuardPolicy$1 implements Runnable, ShadowedObject {
    
    /**
     * Per-instance data from the "initializing" call site, filled once by $$robo$init.
     */
    public transient Object __robo_data__;

    /**
     * The null guard keeps repeated init calls from replacing existing data.
     */
    protected void $$robo$init() { if (__robo_data__==null) { __robo_data__ = StrictMode$AndroidBlockGuardPolicy$1.invokeInit(this);} }
    
    
    @Override
    public Object $$robo$getData() { return __robo_data__; }
    
    
    /**
     * May be null, in which case run skips the notification step.
     */
    IWindowManager windowManager;
    /**
     * Raw list whose elements run casts to ViolationInfo. run empties it, which is seen by anyone
     * else holding the same list.
     */
    ArrayList records;
    StrictMode.AndroidBlockGuardPolicy policy;
    
        /**
         * Empty target of the constructor call site. The fields it receives are already stored by
         * the constructor itself.
         */
        private void $$robo$$android_os_StrictMode_AndroidBlockGuardPolicy_1$__constructor__(StrictMode.AndroidBlockGuardPolicy policy, IWindowManager windowManager, ArrayList records) {
            
        }

    private void __constructor__(StrictMode.AndroidBlockGuardPolicy policy, IWindowManager windowManager, ArrayList records) {
        $$robo$$android_os_StrictMode_AndroidBlockGuardPolicy_1$__constructor__(policy, windowManager, records);
    }

    StrictMode$AndroidBlockGuardPolicy$1(StrictMode.AndroidBlockGuardPolicy p, IWindowManager wm, ArrayList records) {
                    // Assigned before init and before the constructor site, so the values hold
                    // even when the linked target does nothing.
                    this.policy = p;
                    this.windowManager = wm;
                    this.records = records;
            this.$$robo$init();
            StrictMode$AndroidBlockGuardPolicy$1.invokeConstructor(this, p, wm, records);
    }
    
        private final void $$robo$$android_os_StrictMode_AndroidBlockGuardPolicy_1$run() {
            // One timestamp is taken for the whole batch, so every duration is measured to the
            // same end point.
            long loopFinishTime = SystemClock.uptimeMillis();

            if (this.windowManager != null) {
                try {
                    windowManager.showStrictModeViolation(false);
                } catch (RemoteException unused) {
                }
            }

            // n + 1 numbers records from 1, so the third record gets violationNumThisLoop 3.
            // Duration is loopFinishTime minus violationUptimeMillis narrowed to int; for example,
            // 1500 - 1200 gives 300.
            for (int n = 0; n < records.size(); ++n) {
                StrictMode.ViolationInfo v = (StrictMode.ViolationInfo)records.get(n);
                v.violationNumThisLoop = n + 1;
                v.durationMillis = (int) (loopFinishTime  - v.violationUptimeMillis);
                policy.handleViolation(v);
            }

            // Clearing after the loop keeps the records from being handled again on a later run.
            // If handleViolation throws, this line is not reached and the records stay in the
            // list.
            records.clear();
        }
    
    
    @Override
    public void run() { StrictMode$AndroidBlockGuardPolicy$1.invokeRun(this); }
    
    /**
     * Only runs init: the three fields stay null, and the constructor call site is never invoked.
     */
    public StrictMode$AndroidBlockGuardPolicy$1() { this.$$robo$init(); }
    
    /**
     * Links cell 0 on first use, with the site type (self, policy, windowManager, records)void. A
     * LinkageError is cached and rethrown on every later construction.
     */
    private static void invokeConstructor(StrictMode$AndroidBlockGuardPolicy$1 self, StrictMode.AndroidBlockGuardPolicy policy, IWindowManager windowManager, ArrayList records) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        
        // Arguments must match the site type exactly for invokeExact. Anything the target throws
        // is rethrown unchanged through pass.
        try {
                ((CallSite)linked.get()).getTarget().invokeExact(self, policy, windowManager, records);
        } catch (Throwable t) {
                throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 1 caches the InvokeDynamicSupport.bootstrap handle used by both the constructor and run
     * sites.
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
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class});
    }
    
    private static MethodType constructorSiteType() {
        // The receiver comes first, followed by the three constructor arguments in the same order
        // as the call.
        return MethodType.methodType(void.class, new Class<?>[] {StrictMode$AndroidBlockGuardPolicy$1.class, StrictMode.AndroidBlockGuardPolicy.class, IWindowManager.class, ArrayList.class});
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver to constructorTargetType's three parameters,
                // giving a handle whose type matches constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$AndroidBlockGuardPolicy$1.class,"$$robo$$android_os_StrictMode_AndroidBlockGuardPolicy_1$__constructor__",constructorTargetType(),StrictMode$AndroidBlockGuardPolicy$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] {StrictMode.AndroidBlockGuardPolicy.class, IWindowManager.class, ArrayList.class});
    }
    
    /**
     * Links cell 3 using the run body handle from cell 4. The site type is (self)void.
     */
    private static void invokeRun(StrictMode$AndroidBlockGuardPolicy$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch(LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        
        try {
                ((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
                throw Linkage.pass(t);
        }
    }
    
    private static MethodType runSiteType() {
        return MethodType.methodType(void.class, new Class<?>[] {StrictMode$AndroidBlockGuardPolicy$1.class});
    }
    
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Binds the private run body without virtual dispatch. A lookup failure is cached
                // as a LinkageError by failure.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$AndroidBlockGuardPolicy$1.class,"$$robo$$android_os_StrictMode_AndroidBlockGuardPolicy_1$run",runTargetType(),StrictMode$AndroidBlockGuardPolicy$1.class), null);
            } catch(ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch(LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType runTargetType() {
        return MethodType.methodType(void.class, new Class<?>[] {});
    }
    
    /**
     * The init site has no target handle; bootstrapInit receives only a lookup, the name
     * "initializing" and the type (self)Object.
     */
    private static Object invokeInit(StrictMode$AndroidBlockGuardPolicy$1 self) {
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
                // Cell 6 caches bootstrapInit, whose signature takes a lookup, a name and a type.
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
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] {StrictMode$AndroidBlockGuardPolicy$1.class});
    }


    // Caches each linked call site or method handle, or the error from linking it, once per cell.
    private static final class Linkage {
        /**
         * Cell layout: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run
         * body, 5 init site, 6 bootstrapInit. The array is shared by every instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only the first result stored in a cell is kept; a later caller gets that stored Linkage,
         * not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            if (error != null) { throw error; }
            return value;
        }
        /**
         * arguments[2] holds the site type. A result that is not a CallSite, or a target of a
         * different type, is rewrapped as BootstrapMethodError, while an Error thrown inside
         * passes through.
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
         * Converts a reflective failure into the LinkageError of the matching kind and keeps the
         * underlying cause attached.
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
         * Uses an erased generic cast to throw any Throwable unchecked, while the return type
         * allows callers to write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
