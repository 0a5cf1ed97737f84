/*
 * Declares an abstract span whose constructor, updateMeasureState and updateDrawState do not run
 * their bodies directly but go through call sites built by Robolectric's InvokeDynamicSupport
 * bootstrap methods. Each public entry calls a site$ method. On first use it asks a bootstrap for
 * a CallSite, passing the name, the exact MethodType and a findSpecial handle to the matching
 * private body, then invokes the site's target with invokeExact. Handles and sites are linked
 * lazily and stored in the nine shared cells of Linkage$, so racing threads end up sharing
 * whichever result was stored first. A linking failure is cached too and rethrown on every later
 * call, while the shadow data object is fetched once through the bootstrapInit site.
 */
package android.text.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class ReplacementSpan extends MetricAffectingSpan implements ShadowedObject {
    /**
     * Holds the object returned by site$3; it is null until $$robo$init runs, and transient keeps
     * it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body that handle$1 binds with findSpecial and hands to the bootstrap as
     * the implementation for the constructor site.
     */
    private void $$robo$$android_text_style_ReplacementSpan$__constructor__() {}

    public abstract int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm);

    public abstract void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint);

    /**
     * Empty body bound by handle$2 for the updateMeasureState site; updateDrawState below follows
     * the same pattern through handle$3.
     */
    private final void $$robo$$android_text_style_ReplacementSpan$updateMeasureState(TextPaint p) {}

    private final void $$robo$$android_text_style_ReplacementSpan$updateDrawState(TextPaint ds) {}

    private void __constructor__() {
        $$robo$$android_text_style_ReplacementSpan$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is already set when site$0 dispatches the
     * constructor call.
     */
    public ReplacementSpan() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Goes through cell 3; this becomes the leading ReplacementSpan slot of the
        // (ReplacementSpan, TextPaint)void site type.
        site$1(this, paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        site$2(this, paint);
    }

    @Override
    protected void $$robo$init() {
        // The null check means a repeated call keeps the first data object instead of asking the
        // init site again.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor through Robolectric's invokedynamic bootstrap.
    private static void site$0(ReplacementSpan self) {
        // Cell 0 holds the constructor site; if it is empty this thread links it, and keep returns
        // the stored entry even when another thread stored first.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // The LinkageError is cached, so later calls rethrow it from get() instead of
                // trying to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type, (ReplacementSpan)void here, to equal the
        // target type, which Linkage$.site already checked against type$1.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass rethrows without wrapping, so both the target's own exceptions and a cached
            // LinkageError reach the caller as thrown.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, shared by site$0, site$1 and site$2 through cell
     * 1, so the reflective lookup is stored once.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception, such as NoSuchMethodException when
                // bootstrap is absent, into the matching LinkageError before it is cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Bootstrap parameters are lookup, name, type, one MethodHandle and an int; every site$
        // call using this bootstrap passes a handle$N and 0 for the last two.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {ReplacementSpan.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with ReplacementSpan as caller binds the private body without
                // virtual dispatch, and the handle gains a leading receiver, so type$2 ()void
                // becomes (ReplacementSpan)void.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ReplacementSpan.class,
                        "$$robo$$android_text_style_ReplacementSpan$__constructor__", type$2(), ReplacementSpan.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(ReplacementSpan self, TextPaint paint) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "updateMeasureState", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, paint);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Shared by both paint sites, since updateMeasureState and updateDrawState have the same
     * shape.
     */
    private static MethodType type$3() {
        Class<?>[] parameters = {ReplacementSpan.class, TextPaint.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ReplacementSpan.class,
                        "$$robo$$android_text_style_ReplacementSpan$updateMeasureState", type$4(),
                        ReplacementSpan.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Receiver-free type for findSpecial; with the receiver prepended it becomes (ReplacementSpan,
     * TextPaint)void, equal to type$3 as Linkage$.site requires.
     */
    private static MethodType type$4() {
        Class<?>[] parameters = {TextPaint.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$2(ReplacementSpan self, TextPaint paint) {
        // Uses cells 5 and 6, separate from the measure site's 3 and 4, while still sharing the
        // bootstrap handle in cell 1.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "updateDrawState", type$3(), handle$3(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, paint);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ReplacementSpan.class,
                        "$$robo$$android_text_style_ReplacementSpan$updateDrawState", type$4(), ReplacementSpan.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Obtains the shadow data object for a freshly created instance.
    private static Object site$3(ReplacementSpan self) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                // This site uses the three-argument bootstrapInit, so no body handle or int
                // follows the type.
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's return type as Object, matching type$6 exactly
            // for invokeExact.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {ReplacementSpan.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Cells 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 body
         * handles; a filled cell is never overwritten or cleared.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when two threads race, the loser's new entry
         * is dropped and both return the winner's.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown as the same object on every call; in that case value is
            // null.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType each caller passes third, after lookup and name, so a
         * site whose target type differs from the requested one is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError already present as the cause is returned as is; otherwise the default
         * IncompatibleClassChangeError is replaced by the match for the exception class, e.g.
         * NoSuchMethodException gives NoSuchMethodError with the same message.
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
            // The cause is the exception's own cause when there is one, else the exception itself,
            // so the reflective detail stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets a checked exception be thrown without declaring it, and
            // the RuntimeException return type lets callers write throw pass(thrown) so their
            // paths end there.
            throw (T) thrown;
        }
    }
}
