/*
 * Defines a Runnable bound to a TextView whose run calls requestLayout on that view. The
 * constructor body and run are both routed through call sites produced by
 * InvokeDynamicSupport.bootstrap, each given a handle to its private body method. A nested Linkage
 * class resolves every handle and call site on first use and keeps it, or the LinkageError from
 * resolving it, in seven static cells shared by all instances. Per-object data comes from a
 * separate "initializing" call site, obtained before the constructor call site runs.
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

public class TextView$2 implements Runnable, ShadowedObject {
    public transient Object __robo_data__;
    TextView textView;

    /**
     * Lazy resolution cache: each slot holds either a resolved value or the error hit while
     * resolving it, and a filled slot is never cleared, so a failed lookup keeps throwing that
     * same error for the life of the class.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cellIndex, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cellIndex, null, linkage);
            return cells.get(cellIndex);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller asked for, for example runType
                // (TextView$2)void; a call site of any other type is rejected here rather than at
                // invokeExact.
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
         * The checks run in order and each match replaces the IncompatibleClassChangeError
         * fallback; the three exception types are unrelated, so at most one of them applies.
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
         * T is inferred as RuntimeException at each call, and the cast is erased at runtime, so
         * checked exceptions from a call site's target escape without being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Empty body reached through cell 2's handle; the field is assigned by the constructor itself
     * before dispatch.
     */
    private void $$robo$$android_widget_TextView_2$__constructor__(TextView textView) {
    }

    private final void $$robo$$android_widget_TextView_2$run() {
        // Run body reached through cell 4's handle; it needs textView to be non-null, which holds
        // for objects built by the one-argument constructor.
        this.textView.requestLayout();
    }

    private void __constructor__(TextView textView) {
        $$robo$$android_widget_TextView_2$__constructor__(textView);
    }

    /**
     * textView is assigned before $$robo$init and before the constructor call site, so it is set
     * even if the call site's target never reaches the body.
     */
    TextView$2(TextView textView) {
        this.textView = textView;
        $$robo$init();
        invokeConstructor(this, textView);
    }

    @Override // java.lang.Runnable
    public void run() {
        invokeRun(this);
    }

    public TextView$2() {
        $$robo$init();
    }

    /**
     * Computes data only while the field is null, so a repeated call keeps the data already
     * stored.
     */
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
     * Cell 0 is filled by calling the bootstrap with the lookup, "__constructor__",
     * constructorType, the body handle and 0. A LinkageError from fetching either handle or from
     * bootstrapping is stored in cell 0 as well, so later constructions rethrow it without another
     * attempt.
     */
    private static void invokeConstructor(TextView$2 target, TextView textView) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The call's static types must match constructorType, (TextView$2, TextView)void, exactly,
        // or invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target, textView);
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

    /**
     * Five parameters (Lookup, String, MethodType, MethodHandle, int) returning CallSite;
     * findStatic throws NoSuchMethodException, which failure turns into NoSuchMethodError, if
     * bootstrap lacks this exact signature.
     */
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
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextView$2.class;
        parameters[1] = TextView.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial adds the receiver, so constructorImplType (TextView)void yields a handle of type
     * (TextView$2, TextView)void, matching constructorType; cell 2 keeps it.
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextView$2.class, "$$robo$$android_widget_TextView_2$__constructor__", constructorImplType(), TextView$2.class), null);
            } catch (ReflectiveOperationException e) {
                handle = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                handle = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextView.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves cell 3 like cell 0, but with the name "run", runType and the run body handle from
     * cell 4.
     */
    private static void invokeRun(TextView$2 target) {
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
        parameters[0] = TextView$2.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextView$2.class, "$$robo$$android_widget_TextView_2$run", runImplType(), TextView$2.class), null);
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
     * Cell 5 call site; bootstrapInit takes only a lookup, a name and a type, so no body handle or
     * flag is passed, and its result becomes __robo_data__.
     */
    private static Object invokeInitializing(TextView$2 target) {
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

    /**
     * (TextView$2)Object; the (Object) cast on invokeExact keeps the call's return type equal to
     * this.
     */
    private static MethodType initType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextView$2.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
