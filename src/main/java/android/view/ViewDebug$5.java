/*
 * Runs a ViewOperation on the current thread, timing the thread CPU time of its run phase only,
 * storing the result in a shared array and then releasing a latch. The constructor stores the
 * operation, the output array and the latch. run calls pre, times the operation's run, calls post
 * and counts the latch down. As in ViewDebug$4, the constructor and run reach their bodies only
 * through call sites obtained once from Robolectric's InvokeDynamicSupport bootstrap and kept in
 * the static Linkage cells. Because countDown comes after the write, a thread returning from await
 * on the latch sees the stored duration.
 */
package android.view;

import android.os.Debug;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ViewDebug$5 implements Runnable, ShadowedObject {
	/**
	 * The operation whose three phases run executes in order. It is a raw type, so pre's result is
	 * passed on as an untyped array.
	 */
	ViewDebug.ViewOperation operation;
	/**
	 * Output array shared with the creator. run writes the measured nanoseconds into element 0, so
	 * the array needs length at least one.
	 */
	long[] duration;
	/**
	 * Counted down once per run, whether or not the operation throws.
	 */
	CountDownLatch latch;
	/**
	 * Target of the constructor call site; the public constructor has already set the fields
	 * before it runs.
	 */
	private void $$robo$$android_view_ViewDebug_5$__constructor__(ViewDebug.ViewOperation op, long[] durations, CountDownLatch cLatch) {
    }
    /**
     * pre and post sit outside the timed span, so allocation and cleanup are not counted. Example:
     * a thread CPU time of 1,000,000 ns before run and 1,250,000 ns after gives duration[0] =
     * 250,000. If pre or run throws, the duration is not written and post is skipped, but the
     * finally still counts the latch down.
     */
    private final void $$robo$$android_view_ViewDebug_5$run() {
        try {
            final Object[] data = this.operation.pre();
            final long start = Debug.threadCpuTimeNanos();
            this.operation.run(data);
            this.duration[0] = Debug.threadCpuTimeNanos() - start;
            this.operation.post(data);
        } finally {
            this.latch.countDown();
        }
    }
    private void __constructor__(ViewDebug.ViewOperation operation, long[] duration, CountDownLatch latch) {
        $$robo$$android_view_ViewDebug_5$__constructor__(operation, duration, latch);
    }
    /**
     * Fields are assigned first, then per-instance data is attached, and then the constructor call
     * site in cell 0 runs, so the linked target sees the fields already set.
     */
    ViewDebug$5(final ViewDebug.ViewOperation viewOperation, final long[] duration, final CountDownLatch countDownLatch) {
        this.operation = viewOperation;
        this.duration = duration;
        this.latch = countDownLatch;
        $$robo$init();
        invokeConstructor(this, viewOperation, duration, countDownLatch);
    }
    @Override
    public void run() {
        invokeRun(this);
    }
    /**
     * Per-instance object from the init call site. It is transient, so Java serialization leaves
     * it out.
     */
    public transient Object __robo_data__;
    public ViewDebug$5() {
        $$robo$init();
    }
    /**
     * Fills __robo_data__ only while it is null, so a value already set is never overwritten.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = (java.lang.Object) invokeInit(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    // Caches each linked call site or method handle, or the error raised while linking it, in its own cell.
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor call site, 1 bootstrap handle, 2 constructor target, 3 run
         * call site, 4 run target, 5 init call site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<ViewDebug$5.Linkage> cells = new AtomicReferenceArray<ViewDebug$5.Linkage>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * The first Linkage stored for a cell wins under concurrent linking, and every caller
         * returns that stored entry. Errors are kept too, so a failed link is not retried.
         */
        static ViewDebug$5.Linkage keep(int cellNumber, java.lang.Object value, java.lang.LinkageError error) {
            ViewDebug$5.Linkage.cells.compareAndSet(cellNumber, null, new ViewDebug$5.Linkage(value, error));
            return ViewDebug$5.Linkage.cells.get(cellNumber);
        }
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        /**
         * Index 2 of staticArguments is the call-site type, and the target's type must equal it
         * for invokeExact to work. A non-Error throwable, including the two exceptions thrown
         * here, leaves wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... staticArguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(staticArguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(staticArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... staticArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) staticArguments[2]).invoke(bootstrap.invokeWithArguments(staticArguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective failure onto the nearest LinkageError subtype, keeping its message, or
         * returns the cause directly when that is already a LinkageError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflective.getCause();
            }
            java.lang.LinkageError linkageError = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflective.getMessage());
            }
            linkageError.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkageError;
        }
        // Rethrows any throwable without the caller having to declare it.
        static <X extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws X {
            throw (X) t;
        }
    }
    /**
     * Links cell 0 once, from the shared bootstrap and the prefixed constructor handle, then calls
     * the target exactly with (self, operation, durations, latch). Failures are kept in the cell,
     * and the target's own throwables pass through unchanged.
     */
    private static void invokeConstructor(final ViewDebug$5 self, final ViewDebug.ViewOperation viewOperation, final long[] duration, final CountDownLatch countDownLatch) {
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(0);
        if (current == null) {
            try {
                current = ViewDebug$5.Linkage.keep(0, ViewDebug$5.Linkage.site(ViewDebug$5.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ViewDebug$5.constructorType(), ViewDebug$5.constructorHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(0, null, throwable);
            }
        }
        try {
            ((CallSite) current.get()).getTarget().invokeExact(self, viewOperation, duration, countDownLatch);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$5.Linkage.pass(linkageThrowable);
        }
    }
    /**
     * Shared bootstrap handle, kept in cell 1. A lookup failure is converted by failure and
     * rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        java.lang.Object value = null;
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(1);
        if (current == null) {
            try {
                value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ViewDebug$5.bootstrapType());
                current = ViewDebug$5.Linkage.keep(1, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$5.Linkage.keep(1, value, ViewDebug$5.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(1, value, throwable);
            }
        }
        return (MethodHandle) current.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new java.lang.Class<?>[]{MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class});
    }
    /**
     * Call-site type: the receiver followed by the three constructor parameters.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new java.lang.Class<?>[]{ViewDebug$5.class, ViewDebug.ViewOperation.class, long[].class, CountDownLatch.class});
    }
    /**
     * findSpecial on the private prefixed body gives a handle that takes the receiver first, so
     * its type equals constructorType. It is kept in cell 2.
     */
    private static MethodHandle constructorHandle() {
        java.lang.Object value = null;
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(2);
        if (current == null) {
            try {
                value = MethodHandles.lookup().findSpecial(ViewDebug$5.class, "$$robo$$android_view_ViewDebug_5$__constructor__", ViewDebug$5.constructorTargetType(), ViewDebug$5.class);
                current = ViewDebug$5.Linkage.keep(2, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$5.Linkage.keep(2, value, ViewDebug$5.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(2, value, throwable);
            }
        }
        return (MethodHandle) current.get();
    }
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new java.lang.Class<?>[]{ViewDebug.ViewOperation.class, long[].class, CountDownLatch.class});
    }
    /**
     * Uses cells 3 and 4. The call site takes only self, since Runnable.run has no parameters.
     */
    private static void invokeRun(final ViewDebug$5 self) {
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(3);
        if (current == null) {
            try {
                current = ViewDebug$5.Linkage.keep(3, ViewDebug$5.Linkage.site(ViewDebug$5.bootstrapHandle(), MethodHandles.lookup(), "run", ViewDebug$5.runSiteType(), ViewDebug$5.runHandle(), 0), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(3, null, throwable);
            }
        }
        try {
            ((CallSite) current.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$5.Linkage.pass(linkageThrowable);
        }
    }
    private static MethodType runSiteType() {
        return MethodType.methodType(void.class, new java.lang.Class<?>[]{ViewDebug$5.class});
    }
    private static MethodHandle runHandle() {
        java.lang.Object value = null;
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(4);
        if (current == null) {
            try {
                value = MethodHandles.lookup().findSpecial(ViewDebug$5.class, "$$robo$$android_view_ViewDebug_5$run", ViewDebug$5.runTargetType(), ViewDebug$5.class);
                current = ViewDebug$5.Linkage.keep(4, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$5.Linkage.keep(4, value, ViewDebug$5.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(4, value, throwable);
            }
        }
        return (MethodHandle) current.get();
    }
    /**
     * The prefixed run body takes no arguments, so the handle from findSpecial has type
     * (ViewDebug$5) void, which equals runSiteType.
     */
    private static MethodType runTargetType() {
        return MethodType.methodType(void.class, new java.lang.Class<?>[0]);
    }
    /**
     * Uses cell 5 with the init bootstrap, which receives only lookup, name and type. The target
     * takes self and returns the per-instance data object.
     */
    private static java.lang.Object invokeInit(final ViewDebug$5 self) {
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(5);
        if (current == null) {
            try {
                current = ViewDebug$5.Linkage.keep(5, ViewDebug$5.Linkage.site(ViewDebug$5.initBootstrapHandle(), MethodHandles.lookup(), "initializing", ViewDebug$5.initSiteType()), null);
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(5, null, throwable);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) current.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable linkageThrowable) {
            throw ViewDebug$5.Linkage.pass(linkageThrowable);
        }
    }
    /**
     * Kept in cell 6, apart from cell 1, because the init bootstrap has a three-parameter type.
     */
    private static MethodHandle initBootstrapHandle() {
        java.lang.Object value = null;
        ViewDebug$5.Linkage current = ViewDebug$5.Linkage.cells.get(6);
        if (current == null) {
            try {
                value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ViewDebug$5.initBootstrapType());
                current = ViewDebug$5.Linkage.keep(6, value, null);
            } catch (java.lang.ReflectiveOperationException throwable) {
                current = ViewDebug$5.Linkage.keep(6, value, ViewDebug$5.Linkage.failure(throwable));
            } catch (java.lang.LinkageError throwable) {
                current = ViewDebug$5.Linkage.keep(6, value, throwable);
            }
        }
        return (MethodHandle) current.get();
    }
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new java.lang.Class<?>[]{MethodHandles.Lookup.class, java.lang.String.class, MethodType.class});
    }
    private static MethodType initSiteType() {
        return MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[]{ViewDebug$5.class});
    }
}
