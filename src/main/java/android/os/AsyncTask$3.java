/*
 * Runs an AsyncTask's background callable as a FutureTask and, once the future completes, sends
 * the outcome back to the owning task through postResultIfNotInvoked. The constructor, the done()
 * callback and per-instance data setup each go through a call site obtained from
 * InvokeDynamicSupport, and the real constructor and done bodies sit in private methods reached by
 * findSpecial handles. Every handle, call site and linking error is cached in the static
 * seven-slot Linkage table shared by all instances, so later calls reuse the first stored entry.
 * The task field is set before the constructor call site runs.
 */
package android.os;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Future that hands the background result back to its AsyncTask once done.
 */
public class AsyncTask$3 extends FutureTask implements ShadowedObject {
    /**
     * Filled by $$robo$init from the init call site and left alone once non-null; transient, so
     * Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Owning task that receives the outcome in the done body; assigned right after super(callable)
     * and before the constructor call site runs.
     */
    AsyncTask task;

    private void $$robo$$android_os_AsyncTask_3$__constructor__(final AsyncTask task,
            java.util.concurrent.Callable callable) {}
    /**
     * Body reached through doneSite. done() fires only after the future has completed, so get()
     * returns at once with the callable's value, which goes to postResultIfNotInvoked; the catch
     * clauses decide what, if anything, is posted on the other outcomes.
     */
    private final void $$robo$$android_os_AsyncTask_3$done() {
      try {
          task.postResultIfNotInvoked(get());
      } catch (InterruptedException e) {
          // An interrupt is only logged, so nothing is posted on this path.
          Log.w("AsyncTask", e);
      } catch (ExecutionException e) {
          // A failure thrown by the callable is rethrown unchecked with its original cause rather
          // than posted.
          throw new RuntimeException("An error occurred while executing doInBackground()",
                  e.getCause());
      } catch (CancellationException e) {
          // A cancelled future has no value, so null is posted in its place.
          task.postResultIfNotInvoked(null);
      }
    }
    /**
     * Delegates to the same private body that constructorHandle binds for the constructor call
     * site.
     */
    private void __constructor__(final AsyncTask task,
            java.util.concurrent.Callable callable) {
        $$robo$$android_os_AsyncTask_3$__constructor__(task, callable);
    }
    /**
     * Order matters: FutureTask setup and the task field come first, then instance data, and last
     * the constructor call site receives (this, task, callable), so whatever it targets sees the
     * task already set.
     */
    AsyncTask$3(final AsyncTask task,
            java.util.concurrent.Callable callable) {
        super(callable);
        this.task = task;
                $$robo$init();
                
    constructorSite(this, task, callable);
    }

    @Override
    protected void done() {
        
    // FutureTask calls done() once it completes normally, exceptionally or by cancellation; the
    // work is routed through doneSite instead of running inline.
    doneSite(this);
    }

    /**
     * Builds a future with no owning task: task stays null and no constructor call site runs, only
     * instance data setup.
     */
    public AsyncTask$3() {
                // FutureTask needs a callable: one that gives null.
                super(() -> null);
                $$robo$init();
                
    }

    /**
     * Runs the init call site only while __robo_data__ is null; if its target returns null, the
     * next call runs it again.
     */
    protected void $$robo$init() {
        if (AsyncTask$3.this.__robo_data__ == null) {
            AsyncTask$3.this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Links on first use: the bootstrap gets the lookup, the name __constructor__,
     * constructorType, the handle to the private body and the int 0, and the resulting call site
     * is cached in slot 0. A LinkageError, including the BootstrapMethodError that site() wraps
     * around other failures, is cached as well, so every later call rethrows it without relinking.
     */
    private static void constructorSite(AsyncTask$3 instance, AsyncTask task, Callable callable) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        // invokeExact needs the static types (AsyncTask$3, AsyncTask, Callable) with a void result
        // to equal the target type exactly, which site() already checked against constructorType;
        // any throwable from the target is rethrown unchanged via pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, task, callable);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by the constructor and done
     * sites; a failed lookup is stored as a LinkageError and get() rethrows it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the five values handed to Linkage.site: lookup, name, site type, target handle and
     * an int, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args =
                new Class<?>[] {MethodHandles.Lookup.class, String.class,
                    MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, args);
    }
    /**
     * Puts the receiver first so this type equals the type of the findSpecial handle for the
     * two-argument body.
     */
    private static MethodType constructorType() {
        Class<?>[] args =
                new Class<?>[] {AsyncTask$3.class, AsyncTask.class, Callable.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with AsyncTask$3 as special caller binds the private body without virtual
     * dispatch and prepends the receiver, giving (AsyncTask$3, AsyncTask, Callable)void, the same
     * as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle handle;
                handle =
                        MethodHandles.lookup()
                                .findSpecial(
                                        AsyncTask$3.class,
                                        "$$robo$$android_os_AsyncTask_3$__constructor__",
                                        constructorImplType(),
                                                AsyncTask$3.class);
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameters of the body alone, without the receiver that findSpecial adds.
     */
    private static MethodType constructorImplType() {
        Class<?>[] args =
                new Class<?>[] {AsyncTask.class, Callable.class};
        return MethodType.methodType(void.class, args);
    }


    /**
     * Same link-once pattern as constructorSite, with slot 3 for the site and slot 4 for the
     * handle to the private done body; the only argument is the receiver.
     */
    private static void doneSite(AsyncTask$3 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "done", doneSiteType(), doneHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType doneSiteType() {
        Class<?>[] args =
                new Class<?>[] {AsyncTask$3.class};
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial prepends the receiver to the empty doneImplType, so this handle has type
     * (AsyncTask$3)void, matching doneSiteType.
     */
    private static MethodHandle doneHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle handle;
              handle =
                      MethodHandles.lookup()
                              .findSpecial(
                                      AsyncTask$3.class,
                                      "$$robo$$android_os_AsyncTask_3$done",
                                      doneImplType(),
                                          AsyncTask$3.class);
                linkage = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType doneImplType() {
        Class<?>[] args = new Class<?>[] {};
        return MethodType.methodType(void.class, args);
    }

    /**
     * Links through bootstrapInit with only the lookup, the name "initializing" and the type, with
     * no target handle, and caches the site in slot 5; the target takes the instance and returns
     * what $$robo$init stores.
     */
    private static Object initSite(AsyncTask$3 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle handle = initHandle();
                linkage = Linkage.keep(5, Linkage.site(handle, MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try {
            // The (Object) cast makes the invokeExact descriptor (AsyncTask$3)Object, matching
            // initType exactly.
            return (Object) (((CallSite) linkage.get()).getTarget().invokeExact(instance));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6 holds the bootstrapInit handle, looked up with the three-parameter initBootstrapType.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(6,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args =
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        Class<?>[] args =
                new Class<?>[] {AsyncTask$3.class};
        return MethodType.methodType(Object.class, args);
    }
    /**
     * Holds one resolved value or one LinkageError per slot.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 done site, 4
         * done body handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot wins; a racing caller drops its own entry and
         * gets the winner's. Example: two threads link slot 0 together, one compareAndSet
         * succeeds, and both return that same Linkage.
         */
        static Linkage keep(int number, Object value, LinkageError error) {
            cells.compareAndSet(number, null, new Linkage(value, error));
            return cells.get(number);
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails every later use the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. The result
         * must be a CallSite whose target type equals args[2]; Errors pass through as they are and
         * other throwables become BootstrapMethodError, so callers only need to catch
         * LinkageError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Value-producing variant: the handle must take at least two parameters starting with
         * Lookup, args[2] is read as the Class the result is passed through via an identity
         * handle, and failures are wrapped as in site.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object result = handle.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts and anything else to IncompatibleClassChangeError. The cause
         * becomes the original cause, or the exception itself when it has none, so a bare
         * NoSuchMethodException yields a NoSuchMethodError caused by it.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, is rethrown undeclared; the
         * RuntimeException return type only lets callers write throw pass(t), and the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
