/*
 * Supplies a Filter.Delayer that asks for a 500 ms posting delay when the query text is shorter
 * than on the previous call, and no delay otherwise. The public constructor and getPostingDelay
 * each hand off to a static invoke helper. On first use, that helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite bound to the matching private $$robo$$ body, then
 * invokes the site's target with invokeExact. Resolved handles, call sites and linkage errors live
 * in the static Linkage.cells array, one slot per index, shared by all instances. Each constructor
 * runs $$robo$init before anything else, so __robo_data__ is filled from bootstrapInit's call site
 * first.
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

/**
 * Implements ShadowedObject by handing out __robo_data__ from $$robo$getData; this$0 holds the
 * enclosing adapter passed to the one-argument constructor.
 */
public class SuggestionsAdapter$1 implements Filter.Delayer, ShadowedObject {
    /**
     * Holds whatever the init call site returns for this instance; being transient, Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Length of the text seen by the last non-null getPostingDelay call; it starts at 0, so a
     * first call can never ask for a delay.
     */
    private int mPreviousLength;
    SuggestionsAdapter this$0;

    /**
     * Constructor body reached only through the call site in cell 0; it zeroes mPreviousLength,
     * and the adapter argument is not used here.
     */
    private void $$robo$$android_widget_SuggestionsAdapter_1$__constructor__(SuggestionsAdapter suggestionsAdapter) {
        this.mPreviousLength = 0;
    }

    /**
     * Worked example: stored length 5, then "abcd" (length 4) gives 500 and stores 4; then "abcde"
     * (length 5) gives 0 because 5 is not below 4. A null argument returns 0 and leaves the stored
     * length untouched, so the next call still compares against the earlier text.
     */
    private final long $$robo$$android_widget_SuggestionsAdapter_1$getPostingDelay(CharSequence charSequence) {
        if (charSequence == null) {
            return 0L;
        }
        // Delay filtering while the user is deleting characters.
        long delay = charSequence.length() < this.mPreviousLength ? 500L : 0L;
        // The length is stored only after the comparison, so each call is measured against the
        // call before it, not against itself.
        this.mPreviousLength = charSequence.length();
        return delay;
    }

    private void __constructor__(SuggestionsAdapter suggestionsAdapter) {
        $$robo$$android_widget_SuggestionsAdapter_1$__constructor__(suggestionsAdapter);
    }

    /**
     * this$0 is assigned first, then init fills __robo_data__, and only then does the constructor
     * body run through its call site.
     */
    SuggestionsAdapter$1(SuggestionsAdapter suggestionsAdapter) {
        this.this$0 = suggestionsAdapter;
        $$robo$init();
        invokeConstructor(this, suggestionsAdapter);
    }

    @Override // android.widget.Filter.Delayer
    public long getPostingDelay(CharSequence charSequence) {
        // Does not call the private body directly; the call goes through the call site cached in
        // cell 3.
        return invokeGetPostingDelay(this, charSequence);
    }

    /**
     * Runs only the init step, leaving this$0 null and never reaching the constructor call site,
     * so mPreviousLength keeps its default 0.
     */
    public SuggestionsAdapter$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes init run at most once per instance, even if more than one
        // constructor path reaches it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site. The first caller builds it from the bootstrap
     * handle, a lookup, the name, the (SuggestionsAdapter$1, SuggestionsAdapter)void type, the
     * body handle and 0. A LinkageError raised while building is stored, so every later call
     * rethrows that same error.
     */
    private static void invokeConstructor(SuggestionsAdapter$1 self, SuggestionsAdapter key) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // Linkage.site rejects the site unless its target type equals constructorType,
                // which sits at args[2] after the lookup and the name.
                cached = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(0, null, errorBsm);
            }
        }
        // cached.get() throws the stored LinkageError if linking failed; any throwable from the
        // body escapes unchanged through pass.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 holds the handle for InvokeDynamicSupport.bootstrap, resolved once; reflective lookup
     * failures are turned into LinkageErrors by failure() and cached like any other error.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(1, null, errorBsm);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapMethodType() {
        // These five parameter types match the arguments that site() passes: lookup, name,
        // expected type, implementation handle and an int.
        Class<?>[] argClasses = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType constructorType() {
        // The receiver comes first because the call site target takes the instance as an explicit
        // argument.
        Class<?>[] paramClasses = {SuggestionsAdapter$1.class, SuggestionsAdapter.class};
        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                // findSpecial with this class as caller yields a handle to the private body
                // without virtual dispatch, with the receiver prepended to its type, so it lines
                // up with constructorType.
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(SuggestionsAdapter$1.class,
                        "$$robo$$android_widget_SuggestionsAdapter_1$__constructor__", superConstructorType(),
                        SuggestionsAdapter$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError errorSpecial) {
                cached = Linkage.keep(2, null, errorSpecial);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * This is the body's own type without the receiver; findSpecial adds the receiver.
     */
    private static MethodType superConstructorType() {
        Class<?>[] params = {SuggestionsAdapter.class};
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Same caching pattern as the constructor: cell 3 holds the call site and cell 4 the handle to
     * the private getPostingDelay body.
     */
    private static long invokeGetPostingDelay(SuggestionsAdapter$1 self, CharSequence key) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "getPostingDelay",
                        getPostingDelayType(), getPostingDelayHandle(), 0), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(3, null, errorBsm);
            }
        }
        try {
            // The (long) cast is required so that invokeExact's symbolic type is exactly
            // (SuggestionsAdapter$1, CharSequence)long; any other shape would throw
            // WrongMethodTypeException.
            return (long) ((CallSite) cached.get()).getTarget().invokeExact(self, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType getPostingDelayType() {
        Class<?>[] paramClasses = {SuggestionsAdapter$1.class, CharSequence.class};
        return MethodType.methodType(Long.TYPE, paramClasses);
    }

    private static MethodHandle getPostingDelayHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(SuggestionsAdapter$1.class,
                        "$$robo$$android_widget_SuggestionsAdapter_1$getPostingDelay", getPostingDelayImplType(),
                        SuggestionsAdapter$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError errorSpecial) {
                cached = Linkage.keep(4, null, errorSpecial);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType getPostingDelayImplType() {
        Class<?>[] params = {CharSequence.class};
        return MethodType.methodType(Long.TYPE, params);
    }

    /**
     * Cell 5 caches the init call site. bootstrapInit receives only the lookup, the name
     * "initializing" and the type, with no implementation handle, and the target's result becomes
     * __robo_data__.
     */
    private static Object invokeInit(SuggestionsAdapter$1 self) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5,
                        Linkage.site(initBootstrapMethod(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(5, null, errorBsm);
            }
        }
        try {
            // The (Object) cast keeps the symbolic return type equal to initType's Object, as
            // invokeExact demands.
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 6 holds the bootstrapInit handle, looked up with the three-argument type below.
     */
    private static MethodHandle initBootstrapMethod() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(6, null, errorBsm);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapMethodType() {
        Class<?>[] argClasses = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType initType() {
        Class<?>[] paramClasses = {SuggestionsAdapter$1.class};
        return MethodType.methodType(Object.class, paramClasses);
    }

    // Caches each resolved call site or handle, or its linkage error, by index.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6; each index belongs to exactly one helper in the enclosing
         * class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * A non-null error marks a failed linkage; otherwise value holds the CallSite or
         * MethodHandle.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored entry
         * wins, and reading the slot back hands every caller that same winner.
         */
        static Linkage keep(int which, Object value, LinkageError error) {
            cells.compareAndSet(which, null, new Linkage(value, error));
            Linkage result = cells.get(which);
            return result;
        }

        /**
         * The stored error is thrown on each call, so a failed linkage is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * A non-CallSite result, or a target whose type differs from args[2], raises an exception
         * that the Throwable catch wraps in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                MethodHandle target = site.getTarget();
                MethodType targetType = target.type();
                Object expectedType = args[2];
                if (targetType.equals(expectedType)) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                // Errors, including LinkageErrors from the bootstrap, pass through unwrapped so
                // callers can cache them as they are.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                int params = bsm.type().parameterCount();
                if (params < 2) {
                    throw new BootstrapMethodError();
                }
                Class<?> param0 = bsm.type().parameterType(0);
                if (param0 != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constType = (Class<?>) args[2];
                MethodHandle identityHandle = MethodHandles.identity(constType);
                Object result = bsm.invokeWithArguments(args);
                return identityHandle.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * and its cause is set to that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            Throwable cause2 = e.getCause();
            Throwable initCauseArg = cause2 == null ? e : e.getCause();
            e2.initCause(initCauseArg);
            return e2;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The RuntimeException return type lets callers write throw Linkage.pass(th), which
            // satisfies flow analysis; the method itself never returns.
            throw (T) t;
        }
    }
}
