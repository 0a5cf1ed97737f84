/*
 * Exposes a View's alpha as a FloatProperty whose public setValue and get go through call sites
 * linked on first use by Robolectric's InvokeDynamicSupport, with the private $$robo$$ methods
 * passed as default targets. Each invoke helper checks a slot of the static Linkage.cells array.
 * If the slot is empty, it bootstraps the site and stores it, then calls the site's target with
 * invokeExact. Every instance shares the slots and each slot is written once, so the first linking
 * result, site or error, serves all later calls. A constructed instance runs super(name), then
 * $$robo$init, then the constructor site, in that order.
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
 * Error Prone reads this annotation to flag code that mocks the type, and shows the string as its
 * message.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class View$2 extends FloatProperty<android.view.View> implements ShadowedObject {
    /**
     * Stores the result of the initializing call site, assigned by $$robo$init only while still
     * null and returned by $$robo$getData; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Default target of the constructor call site; the body is empty, so a site that keeps this
     * target adds no work beyond super(name).
     */
    private void $$robo$$android_view_View_2$__constructor__(String name) {
    }

    /**
     * Default target for setValue, passing the float unchanged to View.setAlpha with no clamping
     * here.
     */
    private final void $$robo$$android_view_View_2$setValue(android.view.View object, float value) {
        object.setAlpha(value);
    }

    /**
     * Default target for get: the float from getAlpha is boxed to Float, matching the Float return
     * in superGetType and getValueType.
     */
    private final java.lang.Float $$robo$$android_view_View_2$get(android.view.View object) {
        return object.getAlpha();
    }

    private void __constructor__(String name) {
        $$robo$$android_view_View_2$__constructor__(name);
    }

    View$2(String name) {
        super(name);
        // Comes before the constructor site, so __robo_data__ is set by the time that site's
        // target sees this instance.
        $$robo$init();

        // The first construction of any instance links slot 0; later ones reuse the site or
        // rethrow the error cached there.
        invokeConstructor(this, name);
    }

    @Override
	public void setValue(android.view.View object, float value) {
        // Goes through the call site in slot 3 rather than setting alpha directly, so the linked
        // target decides what happens.
        invokeSetValue(this, object, value);
    }

    @Override
	public java.lang.Float get(android.view.View object) {
        // The value comes from the call site in slot 5, whose default target reads getAlpha.
        return invokeGet(this, object);
    }

    public View$2() {
        // Only the init step runs here; this path never calls the constructor call site.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Once data is present the init site is not called again; a null result leaves the field
        // null and the next call retries.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(View$2 instance, String name) {
        // Slots used across the class: 0 constructor site, 1 bootstrap handle, 2 constructor
        // handle, 3 setValue site, 4 setValue handle, 5 get site, 6 get handle, 7 init site, 8
        // init bootstrap handle.
        final Linkage linkage = Linkage.cells.get(0);
        CallSite site;
        if (linkage != null) {
            site = (CallSite) linkage.get();
        } else {
            try {
                // Arguments to the bootstrap are lookup, name, type, default target and 0. A
                // cached error in slot 1 or 2 surfaces here as a LinkageError from get(), which
                // the catch below also caches in slot 0.
                site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                // Reading the slot back makes a thread that lost the store race use the winning
                // site instead of its own.
                site = (CallSite) Linkage.keep(0, site, null).get();
            } catch (LinkageError error) {
                // Stores the error and throws it immediately via get(); later calls see it in slot
                // 0 and fail the same way without a new bootstrap.
                site = (CallSite) Linkage.keep(0, null, error).get();
            }
        }
        try {
            // invokeExact needs the static argument types (View$2, String) to match
            // constructorType() exactly, or it throws WrongMethodTypeException.
            site.getTarget().invokeExact(instance, name);
        } catch (Throwable throwable) {
            // Exceptions from the target, checked ones included, are rethrown as they are, not
            // wrapped.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }
        try {
            // findStatic requires the bootstrap method to have exactly bootstrapType(); any lookup
            // failure is cached in slot 1.
            final MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            return (MethodHandle) Linkage.keep(1, handle, null).get();
        } catch (ReflectiveOperationException error) {
            // The reflective exception is converted first because a Linkage holds errors only as
            // LinkageError.
            return (MethodHandle) Linkage.keep(1, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(1, null, error).get();
        }
    }

    private static MethodType bootstrapType() {
        final Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        final Class<?>[] parameters = new Class<?>[] {View$2.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        final Linkage linkage = Linkage.cells.get(2);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }
        try {
            // findSpecial adds the View$2 receiver in front of superConstructorType(), giving
            // (View$2, String)void, equal to constructorType() as Linkage.site requires.
            final MethodHandle handle = MethodHandles.lookup().findSpecial(View$2.class, "$$robo$$android_view_View_2$__constructor__", superConstructorType(), View$2.class);
            return (MethodHandle) Linkage.keep(2, handle, null).get();
        } catch (ReflectiveOperationException error) {
            return (MethodHandle) Linkage.keep(2, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(2, null, error).get();
        }
    }

    private static MethodType superConstructorType() {
        final Class<?>[] parameters = new Class<?>[] {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeSetValue(View$2 instance, android.view.View object, float value) {
        final Linkage linkage = Linkage.cells.get(3);
        CallSite site;
        if (linkage != null) {
            site = (CallSite) linkage.get();
        } else {
            try {
                // Mirrors the constructor link, with slots 3 and 4 and setValueType().
                site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueHandle(), 0);
                site = (CallSite) Linkage.keep(3, site, null).get();
            } catch (LinkageError error) {
                site = (CallSite) Linkage.keep(3, null, error).get();
            }
        }
        try {
            // The static types must stay (View$2, View, float) with no return value,
            // matching setValueType() exactly.
            site.getTarget().invokeExact(instance, object, value);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType setValueType() {
        final Class<?>[] parameters = new Class<?>[] {View$2.class, android.view.View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setValueHandle() {
        final Linkage linkage = Linkage.cells.get(4);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }
        try {
            // With the receiver added, superSetValueType() becomes (View$2, View, float)void, the
            // same as setValueType().
            final MethodHandle handle = MethodHandles.lookup().findSpecial(View$2.class, "$$robo$$android_view_View_2$setValue", superSetValueType(), View$2.class);
            return (MethodHandle) Linkage.keep(4, handle, null).get();
        } catch (ReflectiveOperationException error) {
            return (MethodHandle) Linkage.keep(4, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(4, null, error).get();
        }
    }

    private static MethodType superSetValueType() {
        final Class<?>[] parameters = new Class<?>[] {android.view.View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static java.lang.Float invokeGet(View$2 instance, android.view.View object) {
        final Linkage linkage = Linkage.cells.get(5);
        CallSite site;
        if (linkage != null) {
            site = (CallSite) linkage.get();
        } else {
            try {
                // Slot 5 is linked with getHandle() as default target; Linkage.site rejects any
                // site whose target is not typed (View$2, View)Float.
                site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getValueType(), getHandle(), 0);
                site = (CallSite) Linkage.keep(5, site, null).get();
            } catch (LinkageError error) {
                site = (CallSite) Linkage.keep(5, null, error).get();
            }
        }
        try {
            // The Float cast is part of the exact type match with getValueType(), not just a
            // conversion.
            return (java.lang.Float) site.getTarget().invokeExact(instance, object);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getValueType() {
        final Class<?>[] parameters = new Class<?>[] {View$2.class, android.view.View.class};
        return MethodType.methodType(java.lang.Float.class, parameters);
    }

    private static MethodHandle getHandle() {
        final Linkage linkage = Linkage.cells.get(6);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }
        try {
            // Adding the receiver turns (View)Float into (View$2, View)Float, matching
            // getValueType().
            final MethodHandle handle = MethodHandles.lookup().findSpecial(View$2.class, "$$robo$$android_view_View_2$get", superGetType(), View$2.class);
            return (MethodHandle) Linkage.keep(6, handle, null).get();
        } catch (ReflectiveOperationException error) {
            return (MethodHandle) Linkage.keep(6, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(6, null, error).get();
        }
    }

    private static MethodType superGetType() {
        final Class<?>[] parameters = new Class<?>[] {android.view.View.class};
        return MethodType.methodType(java.lang.Float.class, parameters);
    }

    private static Object invokeInit(View$2 instance) {
        final Linkage linkage = Linkage.cells.get(7);
        CallSite site;
        if (linkage != null) {
            site = (CallSite) linkage.get();
        } else {
            try {
                // bootstrapInit gets just lookup, name and type, with no default handle and no
                // trailing int; the returned site's target must be (View$2)Object.
                site = (CallSite) Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
                site = (CallSite) Linkage.keep(7, site, null).get();
            } catch (LinkageError error) {
                site = (CallSite) Linkage.keep(7, null, error).get();
            }
        }
        try {
            // The (Object) cast is needed so the static call type equals initType() for
            // invokeExact.
            return (Object) site.getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        final Linkage linkage = Linkage.cells.get(8);
        if (linkage != null) {
            return (MethodHandle) linkage.get();
        }
        try {
            // Kept apart from bootstrapHandle() because bootstrapInit has the three-parameter
            // bootstrapInitType().
            final MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
            return (MethodHandle) Linkage.keep(8, handle, null).get();
        } catch (ReflectiveOperationException error) {
            return (MethodHandle) Linkage.keep(8, null, Linkage.failure(error)).get();
        } catch (LinkageError error) {
            return (MethodHandle) Linkage.keep(8, null, error).get();
        }
    }

    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        final Class<?>[] parameters = new Class<?>[] {View$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches, per slot, either the linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per cached item, nine in all; static, so every instance of this class shares
         * the results.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Stores the result unless another thread got there first; returns whichever is stored.
        static Linkage keep(int index, Object value, LinkageError error) {
            final Linkage linkage = new Linkage(value, error);
            // Nothing ever clears a slot, and the CAS outcome is ignored since the slot is read
            // back anyway. Concurrent first calls may each bootstrap, yet all use the first stored
            // result.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The identical error is rethrown on each call, so linking is not attempted again
                // after a failure.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                // The varargs array is spread into arguments; parameters[2] is the MethodType,
                // after the Lookup and name, and the target type is checked against it below.
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    // Both this and the type mismatch below are RuntimeExceptions that the final
                    // catch wraps; a get target typed (View$2, View)Object, for instance, fails
                    // the equals check.
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // BootstrapMethodError is itself a LinkageError, so each caller's catch caches it
                // in that caller's slot.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // When the cause is already a LinkageError, it is returned directly.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Used for any ReflectiveOperationException other than the three subtypes checked
            // next.
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // For example, an IllegalAccessException without a cause becomes an IllegalAccessError
            // with its message, whose cause is the exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // With nothing fixing T, Java infers RuntimeException, so no throws clause is needed;
            // the RuntimeException return type lets callers write throw Linkage.pass(...) even
            // though the method never returns normally.
            throw (T) throwable;
        }
    }

}
