/*
 * Provides a boolean gate that threads can wait on: open sets it and wakes waiters, close clears
 * it, and the two block methods wait on this object's monitor until it is open or, for the timed
 * form, until a deadline passes. Both constructors, open, close and both block methods forward to
 * a lazily linked call site. Each site is built by a bootstrap from Robolectric's
 * InvokeDynamicSupport, which receives a method handle for the matching private $$robo$$ body; the
 * site's target is then invoked. Linked sites, handles and link failures are cached by fixed index
 * in the static Linkage.cells, which all instances share.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through $$robo$getData, which exposes the per-instance __robo_data__
 * value.
 */
public class ConditionVariable implements ShadowedObject {
/**
 * The gate state. Writes happen only under this object's monitor, and the wait loops read it while
 * holding that same lock.
 */
private volatile boolean mCondition;
/**
 * Calls $$robo$init before invokeConstructor, so __robo_data__ is already set when the constructor
 * call site runs; the gate starts closed.
 */
public ConditionVariable() { $$robo$init(); invokeConstructor(this); }
private void __constructor__() {
$$robo$$android_os_ConditionVariable$__constructor__();
}
private void $$robo$$android_os_ConditionVariable$__constructor__() {
        mCondition = false;
    }
/**
 * An initial state of true makes block() return at once until close is called.
 */
public ConditionVariable(boolean state) { $$robo$init(); invokeConstructor$1(this, state); }
private void __constructor__(boolean state) {
$$robo$$android_os_ConditionVariable$__constructor__(state);
}
private void $$robo$$android_os_ConditionVariable$__constructor__(boolean state) {
        mCondition = state;
    }
/**
 * Forwards through the call site in cell 8, whose bootstrap receives the handle for the private
 * open body.
 */
public void open() { invokeOpen(this); }
private final void $$robo$$android_os_ConditionVariable$open() {
        synchronized (this) {
            // Keeps the old value so that only a closed-to-open transition wakes waiters. An open
            // on a gate that is already open skips notifyAll, because that earlier transition
            // already notified any waiters.
            boolean old = mCondition;
            mCondition = true;
            if (!old) {
                notifyAll();
            }
        }
    }
public void close() { invokeClose(this); }
/**
 * Only clears the flag and sends no notification. Threads already waiting stay blocked until the
 * next open, and threads that have already returned are unaffected.
 */
private final void $$robo$$android_os_ConditionVariable$close() {
        synchronized(this) {
            mCondition = false;
        }
    }
public void block() { invokeBlock(this); }
private final void $$robo$$android_os_ConditionVariable$block() {
        synchronized (this) {
            // Rechecks the flag after every wake-up. A spurious wake-up, or a close that runs
            // between notifyAll and this thread regaining the monitor, sends the thread back to
            // waiting.
            while (!mCondition) {
                try {
                    // The InterruptedException is caught and discarded, so an interrupt does not
                    // end the wait; the loop simply waits again.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
public boolean block(long timeout) { return invokeBlock(this, timeout); }
/**
 * A timeout of 0 means wait without limit. A negative timeout puts the deadline before the start,
 * so the loop never runs and the method returns the current state at once.
 */
private final boolean $$robo$$android_os_ConditionVariable$block(long timeout) {
        if (timeout != 0) {
            synchronized (this) {
                // Reads the clock through the call site in cell 0 and holds the monitor for the
                // whole timed wait.
                long start = currentTimeMillis();
                // Despite its name, duration holds an absolute deadline. For example, start 1000
                // with timeout 500 gives 1500.
                long duration = start + timeout;
                long now = start;
                // The loop exits as soon as the gate opens or the clock reaches the deadline.
                while (!mCondition && now < duration) {
                    try {
                        // Waits only for the time remaining. Continuing the example, a wake-up at
                        // 1200 with the gate still closed leads to wait(300). Because the loop
                        // condition requires now < duration, the argument is always positive, so
                        // wait(0), which means an unbounded wait, cannot occur here.
                        wait(duration - now);
                    } catch (InterruptedException e) {
                    }
                    // Re-reads the clock through a separate call site in cell 2 after each
                    // wake-up.
                    now = currentTimeMillisAgain();
                }
                // Returns true if the gate opened before the deadline, and false if the deadline
                // passed while it was closed. The value is read while still holding the lock.
                return mCondition;
            }
        } else {
            // The untimed block() returns only once the gate is open, so true is always correct
            // here.
            block();
            return true;
        }
    }
/**
 * Per-instance data from the init call site. Being transient, it is left out of Java
 * serialization.
 */
public transient Object __robo_data__;
/**
 * Sets the data only while it is null, so repeated calls keep the first value.
 */
protected void $$robo$init() {
    if (this.__robo_data__ == null) {
        this.__robo_data__ = initData(this);
    }
}
/**
 * Returns the field as it stands, without initializing it.
 */
public Object $$robo$getData() {
    return this.__robo_data__;
}


  /**
   * Cell 0 holds a site from the intrinsic bootstrap, named currentTimeMillis with owner
   * "java.lang.System" and type ()long. A link failure is stored and rethrown on every call
   * through Linkage.get, and anything thrown by the target is rethrown unchanged through
   * Linkage.pass.
   */
  private static long currentTimeMillis() { Linkage __site = Linkage.cells.get(0); if (__site == null) { try { __site = Linkage.keep(0, Linkage.site(intrinsicBootstrap(), MethodHandles.lookup(), "currentTimeMillis", currentTimeMillisType$long(), "java.lang.System"), null); } catch (LinkageError __e) { __site = Linkage.keep(0, null, __e); } } try { return (long) ((CallSite) __site.get()).getTarget().invokeExact(); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodType currentTimeMillisType$long() { return MethodType.methodType(long.class, new Class<?>[] {}); }
  /**
   * currentTimeMillisAgain links the same intrinsic in its own cell 2. invokeConstructor links
   * cell 3 using bootstrap() from cell 4, the body handle from cell 5 and a trailing int 0, with
   * site type (ConditionVariable)void.
   */
  private static long currentTimeMillisAgain() { Linkage __site = Linkage.cells.get(2); if (__site == null) { try { __site = Linkage.keep(2, Linkage.site(intrinsicBootstrap(), MethodHandles.lookup(), "currentTimeMillis", currentTimeMillisType$long(), "java.lang.System"), null); } catch (LinkageError __e) { __site = Linkage.keep(2, null, __e); } } try { return (long) ((CallSite) __site.get()).getTarget().invokeExact(); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static void invokeConstructor(ConditionVariable __instance) { Linkage __site = Linkage.cells.get(3); if (__site == null) { try { __site = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType$void(), constructor$handle(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(3, null, __e); } } try { ((CallSite) __site.get()).getTarget().invokeExact(__instance); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodType constructorType$void() { return MethodType.methodType(void.class, new Class<?>[] { ConditionVariable.class }); }
  /**
   * findSpecial resolves the private no-argument constructor body on this class. A
   * ReflectiveOperationException is converted to a LinkageError by Linkage.failure before it is
   * stored.
   */
  private static MethodHandle constructor$handle() { Linkage __site = Linkage.cells.get(5); if (__site == null) { try { __site = Linkage.keep(5, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$__constructor__", noArgsType$void(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(5, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(5, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType noArgsType$void() { return MethodType.methodType(void.class, new Class<?>[] {}); }
  /**
   * Links cell 6 for the boolean constructor. The site type (ConditionVariable, boolean)void
   * prepends the instance to the body's parameters.
   */
  private static void invokeConstructor$1(ConditionVariable __instance, boolean state) { Linkage __site = Linkage.cells.get(6); if (__site == null) { try { __site = Linkage.keep(6, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType$void$1(), constructor$handle$1(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(6, null, __e); } } try { ((CallSite) __site.get()).getTarget().invokeExact(__instance, state); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodType constructorType$void$1() { return MethodType.methodType(void.class, new Class<?>[] { ConditionVariable.class, boolean.class }); }
  /**
   * The body handle in cell 7 has type (boolean)void; findSpecial adds the receiver as its first
   * parameter.
   */
  private static MethodHandle constructor$handle$1() { Linkage __site = Linkage.cells.get(7); if (__site == null) { try { __site = Linkage.keep(7, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$__constructor__", noArgsType$void$1(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(7, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(7, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType noArgsType$void$1() { return MethodType.methodType(void.class, new Class<?>[] { boolean.class }); }
  /**
   * open reuses constructorType$void as its site type (ConditionVariable)void, storing the site in
   * cell 8 and its body handle in cell 9.
   */
  private static void invokeOpen(ConditionVariable __instance) { Linkage __site = Linkage.cells.get(8); if (__site == null) { try { __site = Linkage.keep(8, Linkage.site(bootstrap(), MethodHandles.lookup(), "open", constructorType$void(), open$handle(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(8, null, __e); } } try { ((CallSite) __site.get()).getTarget().invokeExact(__instance); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodHandle open$handle() { Linkage __site = Linkage.cells.get(9); if (__site == null) { try { __site = Linkage.keep(9, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$open", noArgsType$void(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(9, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(9, null, __e); } } return (MethodHandle) __site.get(); }
  /**
   * close follows the same pattern as open, using cells 10 and 11.
   */
  private static void invokeClose(ConditionVariable __instance) { Linkage __site = Linkage.cells.get(10); if (__site == null) { try { __site = Linkage.keep(10, Linkage.site(bootstrap(), MethodHandles.lookup(), "close", constructorType$void(), close$handle(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(10, null, __e); } } try { ((CallSite) __site.get()).getTarget().invokeExact(__instance); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodHandle close$handle() { Linkage __site = Linkage.cells.get(11); if (__site == null) { try { __site = Linkage.keep(11, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$close", noArgsType$void(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(11, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(11, null, __e); } } return (MethodHandle) __site.get(); }
  /**
   * The untimed block uses cells 12 and 13 with the same (ConditionVariable)void site type.
   */
  private static void invokeBlock(ConditionVariable __instance) { Linkage __site = Linkage.cells.get(12); if (__site == null) { try { __site = Linkage.keep(12, Linkage.site(bootstrap(), MethodHandles.lookup(), "block", constructorType$void(), block$handle(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(12, null, __e); } } try { ((CallSite) __site.get()).getTarget().invokeExact(__instance); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodHandle block$handle() { Linkage __site = Linkage.cells.get(13); if (__site == null) { try { __site = Linkage.keep(13, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$block", noArgsType$void(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(13, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(13, null, __e); } } return (MethodHandle) __site.get(); }
  /**
   * The timed block uses cell 14 with site type (ConditionVariable, long)boolean and casts the
   * exact boolean result.
   */
  private static boolean invokeBlock(ConditionVariable __instance, long timeout) { Linkage __site = Linkage.cells.get(14); if (__site == null) { try { __site = Linkage.keep(14, Linkage.site(bootstrap(), MethodHandles.lookup(), "block", blockType$boolean(), block$handle$2(), 0), null); } catch (LinkageError __e) { __site = Linkage.keep(14, null, __e); } } try { return (boolean) ((CallSite) __site.get()).getTarget().invokeExact(__instance, timeout); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodType blockType$boolean() { return MethodType.methodType(boolean.class, new Class<?>[] { ConditionVariable.class, long.class }); }
  /**
   * The handle in cell 15 targets the (long)boolean body.
   */
  private static MethodHandle block$handle$2() { Linkage __site = Linkage.cells.get(15); if (__site == null) { try { __site = Linkage.keep(15, MethodHandles.lookup().findSpecial(ConditionVariable.class, "$$robo$$android_os_ConditionVariable$block", noArgsType$boolean(), ConditionVariable.class), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(15, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(15, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType noArgsType$boolean() { return MethodType.methodType(boolean.class, new Class<?>[] { long.class }); }
  /**
   * The init site in cell 16 comes from bootstrapInit in cell 17, takes no extra bootstrap
   * arguments and maps the instance to the object stored in __robo_data__.
   */
  private static Object initData(ConditionVariable __instance) { Linkage __site = Linkage.cells.get(16); if (__site == null) { try { __site = Linkage.keep(16, Linkage.site(init$bootstrap(), MethodHandles.lookup(), "initializing", initData$type$Object()), null); } catch (LinkageError __e) { __site = Linkage.keep(16, null, __e); } } try { return (Object) ((CallSite) __site.get()).getTarget().invokeExact(__instance); } catch (Throwable __error) { throw Linkage.pass(__error); } }  private static MethodHandle init$bootstrap() { Linkage __site = Linkage.cells.get(17); if (__site == null) { try { __site = Linkage.keep(17, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType$Object()), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(17, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(17, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType bootstrapInitType$Object() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
  private static MethodType initData$type$Object() { return MethodType.methodType(Object.class, new Class<?>[] { ConditionVariable.class }); }
  /**
   * The intrinsic bootstrap in cell 1 takes an extra String argument, which receives the owner
   * class name.
   */
  private static MethodHandle intrinsicBootstrap() { Linkage __site = Linkage.cells.get(1); if (__site == null) { try { __site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", bootstrapIntrinsicType()), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(1, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(1, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType bootstrapIntrinsicType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, String.class }); }
  /**
   * The general bootstrap in cell 4 takes the body method handle and an int after the usual
   * lookup, name and type.
   */
  private static MethodHandle bootstrap() { Linkage __site = Linkage.cells.get(4); if (__site == null) { try { __site = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException __e) { __site = Linkage.keep(4, null, Linkage.failure(__e)); } catch (LinkageError __e) { __site = Linkage.keep(4, null, __e); } } return (MethodHandle) __site.get(); }  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }); }
  // Lazily linked call sites and method handles, one cell per site; a failed link is kept and rethrown.
  private static final class Linkage {
    /**
     * Eighteen cells, one for each index 0 to 17 used above. A null cell means the site or handle
     * has not been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
    /**
     * Exactly one of value and error is used: get returns value only when error is null.
     */
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet lets only the first store win. A thread that loses a race gets the winner's
     * entry, so all callers share one site or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
    /**
     * Rethrows the stored link error on each call, so a failed link is never retried.
     */
    Object get() { if (error != null) { throw error; } return value; }
    /**
     * args[2] is the expected MethodType. The bootstrap result must be a CallSite whose target has
     * exactly that type; Errors pass through, and any other Throwable is wrapped in a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return result; } catch (Error __error) { throw __error; } catch (Throwable __error) { throw new BootstrapMethodError(__error); } }
    /**
     * Requires a bootstrap with at least two parameters, the first being MethodHandles.Lookup. The
     * result is passed through an identity handle for the class in args[2], converting it to that
     * type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error __error) { throw __error; } catch (Throwable __error) { throw new BootstrapMethodError(__error); } }
    /**
     * Reuses a LinkageError cause if there is one. Otherwise it maps the exception kind to
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
     * IncompatibleClassChangeError, and keeps the cause chain.
     */
    static LinkageError failure(ReflectiveOperationException exception) { if (exception.getCause() instanceof LinkageError) { return (LinkageError) exception.getCause(); } LinkageError error = new IncompatibleClassChangeError(exception.getMessage()); if (exception instanceof IllegalAccessException) { error = new IllegalAccessError(exception.getMessage()); } if (exception instanceof NoSuchMethodException) { error = new NoSuchMethodError(exception.getMessage()); } if (exception instanceof NoSuchFieldException) { error = new NoSuchFieldError(exception.getMessage()); } error.initCause(exception.getCause() == null ? exception : exception.getCause()); return error; }
    /**
     * Throws any Throwable without a checked declaration, because the cast to T is erased. The
     * RuntimeException return type lets callers write throw Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T { throw (T) error; }
  }

}
