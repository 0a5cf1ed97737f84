/*
 * Provides an IntProperty over a View's top coordinate: setValue moves the view's top edge and get
 * reads it. The constructor, setValue and get each hand off to a Robolectric call site rather than
 * running their bodies directly. Each public method calls a static helper that, on first use, gets
 * a CallSite from InvokeDynamicSupport's bootstrap method, passing it a handle to the private
 * $$robo$$ body, and then invokes the site's target with invokeExact. The nested Linkage cells
 * cache each link or link error in a fixed slot shared by all instances, and __robo_data__ is
 * filled by the initializing site before the constructor's site runs.
 */
package android.widget;

import android.util.IntProperty;
import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class FastScroller$4 extends IntProperty<View> implements ShadowedObject {
    /**
     * Holds what the initializing call site returned for this instance; it stays null until
     * $$robo$init runs, and Java serialization skips it because it is transient.
     */
    public transient Object __robo_data__;

    /**
     * Constructor body passed as a handle to the bootstrap method; it is empty because super(name)
     * already gave the name to IntProperty.
     */
    private void $$robo$$android_widget_FastScroller_4$__constructor__(String str) {
    }

    /**
     * Body for setValue: when the site's target reaches it, setValue(view, 30) places the view's
     * top edge at 30.
     */
    private final void $$robo$$android_widget_FastScroller_4$setValue(View view, int i) {
        view.setTop(i);
    }

    /**
     * Body for get: boxes the int from getTop to match the Integer return in getSpecialType.
     */
    private final Integer $$robo$$android_widget_FastScroller_4$get(View view) {
        return view.getTop();
    }

    private void __constructor__(String name) {
        $$robo$$android_widget_FastScroller_4$__constructor__(name);
    }

    /**
     * Per-instance data is created right after super(name) and before the constructor call site
     * runs, so the site always sees it.
     */
    FastScroller$4(String name) {
        super(name);
        $$robo$init();
        invokeConstructor(this, name);
    }

    @Override
    public void setValue(View view, int i) {
        // Goes through the call site cached in cell 3 rather than calling setTop directly.
        invokeSetValue(this, view, i);
    }

    @Override
    public Integer get(View view) {
        // Goes through the call site in cell 5 and returns its Integer unchanged.
        return invokeGet(this, view);
    }

    /**
     * This constructor sets up per-instance data only and never calls the constructor site.
     */
    public FastScroller$4() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // If data already exists, this call keeps it rather than asking the initializing site a
        // second time.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0; the later invokeExact must use exactly (FastScroller$4, String)
     * returning void, the same as constructorType.
     */
    private static void invokeConstructor(FastScroller$4 receiver, String name) {
        Linkage linked = Linkage.cells.get(0);
        // Racing threads may each build a site, but keep stores only the first, and all of them
        // continue with it.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // The failure is stored in the cell, so each later construction throws the same
                // error instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, name);
        } catch (Throwable thrown) {
            // Anything the target throws, including checked exceptions, is rethrown as is.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrap in cell 1; bootstrapType has to match its signature
     * for findStatic to succeed.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so that each cell stores a
                // single error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter order, lookup, name, type, handle and int, matches the arguments that site
     * passes on.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType((Class<?>) CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    /**
     * The receiver comes first, as in the invokeExact call inside invokeConstructor.
     */
    private static MethodType constructorType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{FastScroller$4.class, String.class});
    }

    /**
     * findSpecial with FastScroller$4 as the caller gives a handle to the private body with the
     * receiver prepended, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$__constructor__", constructorSpecialType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The receiver is left out because findSpecial prepends it.
     */
    private static MethodType constructorSpecialType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{String.class});
    }

    /**
     * Uses the same lazy link and exact call as invokeConstructor, with cells 3 and 4; i stays a
     * primitive int to match Integer.TYPE.
     */
    private static void invokeSetValue(FastScroller$4 receiver, View view, int i) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, view, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setValueType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{FastScroller$4.class, View.class, Integer.TYPE});
    }

    /**
     * Cell 4 caches the handle to the body that calls setTop.
     */
    private static MethodHandle setValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$setValue", setValueSpecialType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setValueSpecialType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{View.class, Integer.TYPE});
    }

    /**
     * Applies the same pattern with cells 5 and 6.
     */
    private static Integer invokeGet(FastScroller$4 receiver, View view) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getValueType(), getHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Integer is needed because invokeExact takes its return type from the
            // call expression, and that type must equal getValueType exactly.
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(receiver, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Integer rather than int, so the body's boxed value passes through unchanged.
     */
    private static MethodType getValueType() {
        return MethodType.methodType((Class<?>) Integer.class, (Class<?>[]) new Class[]{FastScroller$4.class, View.class});
    }

    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(FastScroller$4.class, "$$robo$$android_widget_FastScroller_4$get", getSpecialType(), FastScroller$4.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getSpecialType() {
        return MethodType.methodType((Class<?>) Integer.class, (Class<?>[]) new Class[]{View.class});
    }

    /**
     * Cell 7 is linked through bootstrapInit with only lookup, name and initType; whatever the
     * target returns becomes this instance's data.
     */
    private static Object invokeInit(FastScroller$4 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // Casting to Object makes invokeExact expect an Object return, as initType declares.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches bootstrapInit, which takes three parameters rather than bootstrap's five.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType((Class<?>) CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType((Class<?>) Object.class, (Class<?>[]) new Class[]{FastScroller$4.class});
    }

    // One lazily filled cell per call site or handle; the first stored result (or error) wins.
    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 bootstrap, 2 constructor body, 3 setValue site, 4
         * setValue body, 5 get site, 6 get body, 7 init site, 8 bootstrapInit. The array is static
         * and shared by all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * In every keep call shown, one of value and error is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first keep on an empty slot stores anything, and every caller gets back the
         * stored Linkage; a second thread's freshly built site is dropped in favour of the first.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown on every call, so a failed slot never returns a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the call type given after lookup and name; the returned target's type
         * must equal it, or the invokeExact calls that follow would fail.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                // These checks throw RuntimeExceptions, so the catch below wraps them in
                // BootstrapMethodError.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                // An Error from the bootstrap method is rethrown unchanged.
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
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a lookup failure to a LinkageError: an existing LinkageError cause is returned
         * directly. IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is set to the exception's own cause when present, or to the exception
            // otherwise, so the original failure stays in the chain.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The inferred T is RuntimeException wherever this is called, so checked exceptions pass
         * through without a throws clause; callers write throw before it only to end the block.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
