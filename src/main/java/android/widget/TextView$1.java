/*
 * Defines a Runnable that holds a TextView and an error text, and whose run re-applies that error
 * through setError unless the view's editor reports the error was changed. Neither the constructor
 * body nor run executes directly. Each dispatches through a call site built by Robolectric's
 * InvokeDynamicSupport.bootstrap, which is given a handle to the matching private body method. The
 * nested Linkage class resolves each handle and call site once and keeps it, or the LinkageError
 * hit while resolving it, in seven static cells shared by all instances. Per-object data comes
 * from a separate "initializing" call site, fetched before the constructor call site runs.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextView$1 implements Runnable, ShadowedObject {
    /**
     * Per-object data from the "initializing" call site, exposed by $$robo$getData; null until
     * $$robo$init runs, and transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    CharSequence error;
    TextView textView;

    private static final class Linkage {
        /**
         * One slot per cached item: 0 constructor call site, 1 bootstrap handle, 2 constructor
         * body handle, 3 run call site, 4 run body handle, 5 initializing call site, 6 init
         * bootstrap handle; null means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores into the slot only while it is still empty and returns whatever the slot then
         * holds, so when two threads race both use the first stored Linkage and the loser's result
         * is dropped.
         */
        static Linkage keep(int cellIndex, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cellIndex, null, linkage);
            return cells.get(cellIndex);
        }

        /**
         * A stored failure is rethrown on every access, so a lookup that failed once is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals arguments[2], the requested MethodType. Errors pass through unchanged; any
         * other throwable becomes a BootstrapMethodError, which is a LinkageError, so callers
         * catching LinkageError can cache it.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = handle.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup exception to a LinkageError: a LinkageError cause is returned
         * as is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError, keeping the message and taking the cause, or the
         * exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchanged, checked ones included, through an unchecked cast to T;
         * the RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private void $$robo$$android_widget_TextView_1$__constructor__(TextView textView, CharSequence error) {
    }

    private final void $$robo$$android_widget_TextView_1$run() {
        // setError is skipped only when an editor exists and its mErrorWasChanged flag is true;
        // with no editor the stored error is always applied.
        if (this.textView.mEditor == null || !this.textView.mEditor.mErrorWasChanged) {
            this.textView.setError(this.error);
        }
    }

    private void __constructor__(TextView textView, CharSequence error) {
        $$robo$$android_widget_TextView_1$__constructor__(textView, error);
    }

    /**
     * Fields are assigned first, so they hold values whatever the call site's target does; then
     * $$robo$init fills the per-object data, and only after that is the constructor call site
     * invoked.
     */
    TextView$1(TextView textView, CharSequence error) {
        this.textView = textView;
        this.error = error;
        $$robo$init();
        invokeConstructor(this, textView, error);
    }

    @Override // java.lang.Runnable
    public void run() {
        invokeRun(this);
    }

    public TextView$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is resolved on first use by passing the lookup, "__constructor__", constructorType,
     * the body handle and 0 to the bootstrap; a LinkageError from fetching either handle or from
     * bootstrapping is stored in cell 0 too.
     */
    private static void invokeConstructor(TextView$1 target, TextView textView, CharSequence error) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact demands exact types: constructorType is (TextView$1, TextView,
        // CharSequence)void, the static types of these three arguments; anything the target throws
        // is rethrown through pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, textView, error);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                handle = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = TextView$1.class;
        parameters[1] = TextView.class;
        parameters[2] = CharSequence.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with TextView$1 as special caller binds the private body without virtual
     * dispatch and prepends the receiver, so constructorImplType (TextView, CharSequence)void
     * becomes (TextView$1, TextView, CharSequence)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextView$1.class, "$$robo$$android_widget_TextView_1$__constructor__", constructorImplType(), TextView$1.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                handle = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextView.class;
        parameters[1] = CharSequence.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void invokeRun(TextView$1 target) {
        Linkage handle = Linkage.cells.get(3);
        if (handle == null) {
            try {
                handle = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                handle = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) handle.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextView$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextView$1.class, "$$robo$$android_widget_TextView_1$run", runImplType(), TextView$1.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                handle = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType runImplType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses a different bootstrap, bootstrapInit, which takes only a lookup, the name
     * "initializing" and initType; the target maps this object to the Object stored in
     * __robo_data__.
     */
    private static Object invokeInitializing(TextView$1 target) {
        Linkage handle = Linkage.cells.get(5);
        if (handle == null) {
            try {
                handle = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                handle = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) handle.get()).getTarget().invokeExact(target);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle initHandle() {
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                handle = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextView$1.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
