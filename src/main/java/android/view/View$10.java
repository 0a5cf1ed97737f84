/*
 * Exposes a View's rotation around the x axis as a FloatProperty: setValue calls setRotationX, and
 * get returns getRotationX boxed as a Float. setValue, get, instance initialization and the
 * name-taking constructor each go through a static call* helper. That helper links a Robolectric
 * call site on first use from InvokeDynamicSupport's bootstrap methods and a findSpecial handle to
 * the matching private implementation, then invokes its current target with exact types.
 * Linkage.cells caches each linked value or link error for the whole class, so all instances share
 * one set of call sites. Each constructor calls $$robo$init before any dispatched call.
 */
package android.view;

import android.util.FloatProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extending FloatProperty<View> lets callers reach setValue and get through the property API; the
 * annotation's message points test code toward the real class instead of a mock.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class View$10 extends FloatProperty<View> implements ShadowedObject {

    /**
     * Dispatches through the Robolectric call site to the original implementation or its shadow.
     */
    @Override
    public void setValue(View target, float value) {
        // The call site picks the private setter implementation or a shadow; when it routes to the
        // implementation, value goes straight to setRotationX.
        callSetValue(this, target, value);
    }

    /**
     * Dispatches through the Robolectric call site to the original implementation or its shadow.
     */
    @Override
    public Float get(View target) {
        // The result arrives already boxed, because getSiteType declares a Float return.
        return callGet(this, target);
    }

    /**
     * Creates the Robolectric data for this instance once.
     */
    @Override
    protected void $$robo$init() {
        // Overrides the superclass hook. The null check lets both constructors call it while
        // creating data only once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns null until $$robo$init has run for this instance.
        return __robo_data__;
    }

    public transient Object __robo_data__;

    /**
     * Constructor used by Robolectric without the original constructor logic.
     */
    public View$10() {
        // Only the Robolectric data is set up here; this constructor passes no name to the
        // superclass.
        $$robo$init();
    }

    /**
     * Original constructor body.
     */
    private void $$robo$$android_view_View_10$__constructor__(String name) {

    }

    private void __constructor__(String name) {
        // Passes the name unchanged to the private constructor body.
        $$robo$$android_view_View_10$__constructor__(name);
    }

    View$10(String name) {
        // The name goes to FloatProperty first, as Java requires, before this instance's
        // Robolectric data exists.
        super(name);
        $$robo$init();
        // The constructor call is dispatched only after initialization, so the target sees this
        // instance with its data present.
        callConstructor(this, name);
    }

    /**
     * Original implementation: sets the view's rotation around the x axis.
     */
    private final void $$robo$$android_view_View_10$setValue(View target, float value) {
        // Example: setValue(view, 30f) calls view.setRotationX(30f); a null view throws
        // NullPointerException.
        target.setRotationX(value);
    }

    /**
     * Original implementation: returns the view's rotation around the x axis.
     */
    private final Float $$robo$$android_view_View_10$get(View target) {
        // The float from getRotationX is autoboxed to Float to fit the declared return type.
        return target.getRotationX();
    }

    /**
     * Resolves the Robolectric bootstrap method for method call sites.
     */
    private static MethodHandle bootstrap() {
        // Cell 1 is shared by the setValue, get and constructor sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.link(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                // The reflective failure is converted and cached, so later calls rethrow the same
                // LinkageError without repeating the lookup.
                linked = Linkage.link(1, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Resolves the Robolectric bootstrap method for the initialization call site.
     */
    private static MethodHandle initBootstrap() {
        // Cell 8 holds the init bootstrap handle, which only callInit uses.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.link(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(8, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(8, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Resolves the handle to the original setValue implementation.
     */
    private static MethodHandle setValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The findSpecial handle takes the receiver first, giving (View$10, View,
                // float)void, which equals setValueSiteType.
                linked = Linkage.link(4,
                        MethodHandles.lookup().findSpecial(View$10.class, "$$robo$$android_view_View_10$setValue",
                                setValueType(), View$10.class),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setValueType() {
        // The receiver is left out here because findSpecial prepends it.
        Class<?>[] parameters = {View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType setValueSiteType() {
        Class<?>[] parameters = {View$10.class, View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Resolves the handle to the original constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Binds the private constructor body as (View$10, String)void, matching
                // constructorSiteType.
                linked = Linkage.link(2,
                        MethodHandles.lookup().findSpecial(View$10.class,
                                "$$robo$$android_view_View_10$__constructor__", constructorType(), View$10.class),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(2, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {View$10.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Resolves the handle to the original get implementation.
     */
    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Binds the private getter as (View$10, View)Float. The boxed Float return, not
                // float, must match getSiteType exactly.
                linked = Linkage.link(6,
                        MethodHandles.lookup().findSpecial(View$10.class, "$$robo$$android_view_View_10$get",
                                getValueType(), View$10.class),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(6, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getValueType() {
        Class<?>[] parameters = {View.class};
        return MethodType.methodType(Float.class, parameters);
    }

    private static MethodType getSiteType() {
        Class<?>[] parameters = {View$10.class, View.class};
        return MethodType.methodType(Float.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {View$10.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object callInit(View$10 target) {
        // Cell 7 holds the init call site once it is linked.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.link(7,
                        Linkage.callSite(initBootstrap(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                // A BootstrapMethodError from callSite is a LinkageError and is cached here; other
                // Errors propagate and leave the cell empty for a retry.
                linked = Linkage.link(7, null, linkageError);
            }
        }
        try {
            // The (Object) cast gives invokeExact the symbolic type (View$10)Object, which matches
            // initSiteType exactly.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static Float callGet(View$10 property, View target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The get site is linked with the shared bootstrap handle, the name "get",
                // getSiteType, the private getter handle and the int 0.
                linked = Linkage.link(5,
                        Linkage.callSite(bootstrap(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linked = Linkage.link(5, null, linkageError);
            }
        }
        try {
            // The (Float) cast makes the symbolic type (View$10, View)Float; casting to float
            // instead would throw WrongMethodTypeException.
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(property, target);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static void callSetValue(View$10 property, View target, float value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The setValue site is linked the same way, using setValueSiteType and the private
                // setter handle.
                linked = Linkage.link(3,
                        Linkage.callSite(bootstrap(), MethodHandles.lookup(), "setValue", setValueSiteType(),
                                setValueHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linked = Linkage.link(3, null, linkageError);
            }
        }
        // No cast is needed here: the call returns void, and the float argument already matches
        // setValueSiteType exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, target, value);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static void callConstructor(View$10 property, String name) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cell 0 holds the constructor site, linked from the shared bootstrap handle and
                // the private constructor-body handle.
                linked = Linkage.link(0,
                        Linkage.callSite(bootstrap(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linked = Linkage.link(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, name);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Lazily linked call sites and method handles, one cell each; a failed link keeps its error.
     */
    private static final class Linkage {

        /**
         * The nine cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * setValue site, 4 setValue handle, 5 get site, 6 get handle, 7 init site, 8 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object method, LinkageError error) {
            this.value = method;
            this.error = error;
        }

        static Linkage link(int index, Object method, LinkageError error) {
            // Only an empty cell is filled, so the first Linkage stored wins and racing threads
            // all return that one.
            cells.compareAndSet(index, null, new Linkage(method, error));
            return cells.get(index);
        }

        Object get() {
            // A failed link throws the same stored error on every call.
            if (error != null)
                throw error;
            return value;
        }

        static Object callSite(MethodHandle handle, Object... objects) {
            try {
                // objects[2] is the requested site type, because the lookup and name come first.
                final Object callsite = handle.invokeWithArguments(objects);
                if (callsite instanceof CallSite) {
                    // Example: the get site must yield a target of type (View$10, View)Float;
                    // anything else is rejected here.
                    if (!((CallSite) callsite).getTarget().type().equals(objects[2]))
                        throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
                return callsite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Non-Error throwables, including the two exceptions thrown above, leave wrapped
                // in a BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2
                        && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error newError) {
                throw newError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // Reuses a LinkageError cause as it is; otherwise the exception type decides the
            // error, with IncompatibleClassChangeError as the fallback.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError newError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                newError = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                newError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                newError = new NoSuchFieldError(exception.getMessage());
            // Keeps the exception's cause when present, otherwise the exception itself, so the
            // stack trace still reaches the reflective failure.
            newError.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return newError;
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            // The unchecked cast lets any throwable, checked or not, leave undeclared; callers
            // write throw in front so the compiler treats the call as ending the method.
            throw (T) throwable;
        }
    }
}
