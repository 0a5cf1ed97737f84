/*
 * Declares the abstract view-structure contract (identity, geometry, state flags, text, extras and
 * child nodes) as a Robolectric-shadowed class. Construction first fills __robo_data__ through an
 * "initializing" call site, then runs a "__constructor__" call site whose bootstrap receives a
 * handle to the private empty constructor body. The call sites and the method handles they need
 * are linked lazily through the nested Linkage cache. Each of its five slots holds either a linked
 * object or the LinkageError raised while linking it. A slot is never replaced once set, so later
 * calls reuse the same outcome.
 */
package android.view;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class ViewStructure implements ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    /**
     * Found by this exact name through findSpecial in constructorHandle, so renaming it makes
     * linking fail with NoSuchMethodError.
     */
    private void $$robo$$android_view_ViewStructure$__constructor__() {
    }

    public abstract void setId(int id, String packageName, String typeName, String entryName);

    public abstract void setDimens(int left, int top, int scrollX, int scrollY, int width, int height);

    public abstract void setTransformation(Matrix matrix);

    public abstract void setElevation(float v);

    public abstract void setAlpha(float alpha);

    public abstract void setVisibility(int visibility);

    public abstract void setAssistBlocked(boolean state);

    public abstract void setEnabled(boolean state);

    public abstract void setClickable(boolean state);

    public abstract void setLongClickable(boolean state);

    public abstract void setContextClickable(boolean state);

    public abstract void setFocusable(boolean state);

    public abstract void setFocused(boolean state);

    public abstract void setAccessibilityFocused(boolean state);

    public abstract void setCheckable(boolean state);

    public abstract void setChecked(boolean state);

    public abstract void setSelected(boolean state);

    public abstract void setActivated(boolean state);

    public abstract void setClassName(String className);

    public abstract void setContentDescription(CharSequence contentDescription);

    public abstract void setText(CharSequence text);

    public abstract void setText(CharSequence text, int selectionStart, int selectionEnd);

    public abstract void setTextStyle(float size, int fgColor, int bgColor, int style);

    public abstract void setTextLines(int[] charOffsets, int[] lengths);

    public abstract void setHint(CharSequence hint);

    public abstract CharSequence getText();

    public abstract int getTextSelectionStart();

    public abstract int getTextSelectionEnd();

    public abstract CharSequence getHint();

    public abstract Bundle getExtras();

    public abstract boolean hasExtras();

    public abstract void setChildCount(int num);

    public abstract int addChildCount(int num);

    public abstract int getChildCount();

    public abstract ViewStructure newChild(int index);

    public abstract ViewStructure asyncNewChild(int index);

    public abstract void asyncCommit();

    public abstract Rect getTempRect();

    private void __constructor__() {
        $$robo$$android_view_ViewStructure$__constructor__();
    }

    public ViewStructure() {
        // Data is set before the constructor call site runs, so code reached through that site
        // already sees __robo_data__ (unless initializing returned null).
        $$robo$init();
        callConstructor(this);
    }

    protected void $$robo$init() {
        // The null check makes repeat calls no-ops; if initializing returned null, a later call
        // tries again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Routes the constructor through Robolectric's invokedynamic bootstrap.
    private static void callConstructor(ViewStructure instance) {
        // Slot 0 holds the constructor call site, linked on first construction.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments (lookup, name, call type, constructor handle, 0) line up with the
                // five parameters of bootstrapType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorCallType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A LinkageError, including the BootstrapMethodError from site, is cached, so
                // every later construction rethrows it without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass never returns normally, so this throw only satisfies Java's flow rules while
            // checked throwables escape unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before caching, so
                // the get call below can throw it unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows the cached error on every call, so a failed lookup fails the same way each
        // time.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorCallType() {
        Class<?>[] parameters = {ViewStructure.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with ViewStructure as the caller binds this class's private method
                // directly, with no virtual dispatch.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ViewStructure.class, "$$robo$$android_view_ViewStructure$__constructor__",
                        constructorType(), ViewStructure.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object callInitializing(ViewStructure instance) {
        // Slot 3 holds the initializing call site; it is linked like slot 0 but without the extra
        // handle and int arguments.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object cast makes the call type (ViewStructure)Object, matching initializingType
            // as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {ViewStructure.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * The slots are 0 constructor site, 1 its bootstrap handle, 2 the constructor handle, 3
         * the initializing site and 4 its bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first writer win a race; a losing thread drops its own result
            // and returns the stored one, so all threads share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result raises ClassCastException, which the catch below wraps in
                // BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed after the lookup and the name, so a site
                // whose target has a different type is rejected.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows by exception kind. For example,
            // a missing method's NoSuchMethodException becomes a NoSuchMethodError with the same
            // message.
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
            // Uses the exception's own cause when present, otherwise the exception itself, so the
            // original failure stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at run time, so any throwable, checked ones included, is
            // thrown as is; callers infer T as RuntimeException.
            throw (T) thrown;
        }
    }
}
