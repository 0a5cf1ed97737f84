/*
 * Builds a TransitionSet that plays a fade-out, then a bounds change, then a fade-in, one after
 * another, with each step dispatched through Robolectric's invoke-dynamic support. Each
 * constructor first calls the superclass, then fills __robo_data__ once through the initializing
 * call site, then runs the constructor body through a call site whose target is the matching
 * private body method. That body calls init, which goes through its own call site to the method
 * that sets sequential ordering and adds the three children. Every call site, bootstrap handle and
 * target handle is looked up once and kept in one of nine static Linkage cells shared by all
 * instances, with lookup failures cached and rethrown on later calls.
 */
package android.transition;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AutoTransition extends TransitionSet implements ShadowedObject {
    public AutoTransition() {
        super();
        // Runs before the constructor body is dispatched, so __robo_data__ is already set when
        // that body and init run.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Body reached only through the call site built from cell 2; it does nothing but run init.
     */
    private void $$robo$$android_transition_AutoTransition$__constructor__() {
        {
            {
                init();
            }
        }
    }

    private void __constructor__() {
        $$robo$$android_transition_AutoTransition$__constructor__();
    }

    public AutoTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        $$robo$init();
        // Same sequence as the no-argument constructor, but the call site passes context and attrs
        // on to the two-argument body.
        invokeConstructorWithContext(this, context, attrs);
    }

    private void $$robo$$android_transition_AutoTransition$__constructor__(Context context, AttributeSet attrs) {
        {
            {
                init();
            }
        }
    }

    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$android_transition_AutoTransition$__constructor__(context, attrs);
    }

    /**
     * Does not run the setup directly; the call site in cell 5 targets the private init body
     * below.
     */
    private void init() { invokeInit(this); }
    private final void $$robo$$android_transition_AutoTransition$init() {
        {
            // Sequential ordering makes each child start only after the previous one ends; with
            // TransitionSet's default together ordering all three would run at once.
            setOrdering(TransitionSet.ORDERING_SEQUENTIAL);

            // addTransition returns the set itself, so the chain adds to this object, and the
            // order of adds is the play order: out, bounds, in.
            addTransition(new Fade(Fade.OUT))
                    .addTransition(new ChangeBounds())
                    .addTransition(new Fade(Fade.IN));
        }
    }
    /**
     * Transient, so Java serialization skips this per-instance data.
     */
    public transient Object __robo_data__;
    protected void $$robo$init() {
        // The null check keeps the first data object if this runs more than once on the same
        // instance.
        if (__robo_data__ == null) __robo_data__ = invokeInitializing(this);
    }
    public Object $$robo$getData() { return __robo_data__; }

    private static void invokeConstructor(AutoTransition self) {
        // Cell 0 holds the linked call site; only the first construction builds it, later ones
        // reuse it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, site$AutoTransition$__constructor__(), null);
            } catch (LinkageError e) {
                // A link failure is cached too, so every later construction rethrows the same
                // error instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
private static Object site$AutoTransition$__constructor__() {
        Linkage linked = Linkage.cells.get(1);
        // Cell 1 holds the bootstrap handle shared by the constructor and init call sites; if it
        // holds a cached error, get throws it here.
        MethodHandle bootstrap = (linked == null) ? boot$AutoTransition$__constructor__() : (MethodHandle) linked.get();
        MethodType type = MethodType.methodType(void.class, AutoTransition.class);
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        // The arguments follow bootType's order: lookup, name, type, target handle, then the int
        // 0.
        return Linkage.site(bootstrap, lookup, "__constructor__", type, target$AutoTransition$__constructor__(), 0);
    }

    private static MethodHandle boot$AutoTransition$__constructor__() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootType$AutoTransition$__constructor__()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so it can be cached
                // and rethrown like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootType$AutoTransition$__constructor__() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodHandle target$AutoTransition$__constructor__() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with AutoTransition as caller binds straight to this class's private
                // body method, with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AutoTransition.class, "$$robo$$android_transition_AutoTransition$__constructor__", MethodType.methodType(void.class), AutoTransition.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }


    private static void invokeConstructorWithContext(AutoTransition self, Context context, AttributeSet attrs) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, site$AutoTransition$$constructorWithContext(), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, attrs);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
private static Object site$AutoTransition$$constructorWithContext() {
        // Shares the bootstrap in cell 1; only the three-argument type separates this site from
        // the no-argument constructor site, since both use the name __constructor__.
        Linkage linked = Linkage.cells.get(1);
        MethodHandle bootstrap = (linked == null) ? boot$AutoTransition$__constructor__() : (MethodHandle) linked.get();
        MethodType type = MethodType.methodType(void.class, AutoTransition.class, Context.class, AttributeSet.class);
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        return Linkage.site(bootstrap, lookup, "__constructor__", type, target$AutoTransition$$constructorWithContext(), 0);
    }

    private static MethodHandle target$AutoTransition$$constructorWithContext() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Selects the body overload that takes Context and AttributeSet; cell 4 keeps it.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AutoTransition.class, "$$robo$$android_transition_AutoTransition$__constructor__", MethodType.methodType(void.class, new Class<?>[]{Context.class, AttributeSet.class}), AutoTransition.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }


    private static void invokeInit(AutoTransition self) {
        // Cell 5 holds the init call site, built from cell 1's bootstrap and cell 6's target.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, site$AutoTransition$init(), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
private static Object site$AutoTransition$init() {
        Linkage linked = Linkage.cells.get(1);
        MethodHandle bootstrap = (linked == null) ? boot$AutoTransition$__constructor__() : (MethodHandle) linked.get();
        MethodType type = MethodType.methodType(void.class, AutoTransition.class);
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        return Linkage.site(bootstrap, lookup, "init", type, target$AutoTransition$init(), 0);
    }

    private static MethodHandle target$AutoTransition$init() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AutoTransition.class, "$$robo$$android_transition_AutoTransition$init", MethodType.methodType(void.class), AutoTransition.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object invokeInitializing(AutoTransition self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, site$AutoTransition$initializing(), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            // The value produced by the initializing call site becomes __robo_data__ through
            // $$robo$init.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
private static Object site$AutoTransition$initializing() {
        // Uses cell 8, not 1, because this site is bootstrapped by bootstrapInit, which takes no
        // target handle or int.
        Linkage linked = Linkage.cells.get(8);
        MethodHandle bootstrap = (linked == null) ? boot$AutoTransition$initializing() : (MethodHandle) linked.get();
        MethodType type = MethodType.methodType(Object.class, AutoTransition.class);
        MethodHandles.Lookup lookup = MethodHandles.lookup();

        // Only lookup, name and type are passed, matching the three parameters in
        // bootType$AutoTransition$initializing.
        return Linkage.site(bootstrap, lookup, "initializing", type);
    }

    private static MethodHandle boot$AutoTransition$initializing() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootType$AutoTransition$initializing()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootType$AutoTransition$initializing() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

// Per-slot cache of linked handles and call sites; the first stored result wins.
private static final class Linkage {
        /**
         * Slots: 0, 3, 5 and 7 hold call sites; 1 and 8 hold bootstrap handles; 2, 4 and 6 hold
         * target handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // When two threads race, the loser's entry is dropped and both get the stored winner
            // by reading the cell back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // An entry holds either a value or an error; a stored error is thrown on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array over the bootstrap's parameters, so the
                // array must match its arity.
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller; for the init site it is
                // (AutoTransition)void, and a call site of any other type is refused.
                Object expected = arguments[2];
                if (!((CallSite) candidate).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs a bootstrap whose first parameter is a Lookup and that has at least two
                // parameters; arguments[2] is then taken as the Class of the result.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                // Passing the bootstrap's result through the identity handle for that class casts
                // it to the class, failing if it does not fit.
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static LinkageError failure(ReflectiveOperationException source) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, e.g. a NoSuchMethodException becomes a NoSuchMethodError.
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError target = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                target = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                target = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                target = new NoSuchFieldError(source.getMessage());
            }
            // The new error's cause is the source's own cause, or the source itself when it has
            // none.
            target.initCause(source.getCause() == null ? source : source.getCause());
            return target;
        }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Rethrows any throwable, checked or not, without wrapping; it never returns, and its
            // RuntimeException return type only lets callers write throw Linkage.pass(t).
            throw (T) throwable;
        }
    }
}
