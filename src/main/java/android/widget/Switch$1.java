/*
 * Exposes a Switch's thumb position as a FloatProperty: get reads the switch's mThumbPosition
 * field, and setValue calls its setThumbPosition. The public constructor, get and setValue each
 * forward to a static invoke helper. On first use, that helper links a CallSite through
 * InvokeDynamicSupport.bootstrap to the matching private $$robo$$ body and then calls it with
 * invokeExact. All handles, call sites and linkage errors sit in the static Linkage.cells array,
 * indices 0 to 8, shared by all instances. $$robo$init fills __robo_data__ before the constructor
 * body runs.
 */
package android.widget;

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
 * Error Prone's DoNotMock marks this type as one tests should not mock; the message lists the
 * suggested alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Switch$1 extends FloatProperty<Switch> implements ShadowedObject {
    /**
     * Receives the object returned by the init call site; being transient, Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty body; the name string is already handed to FloatProperty by super(str).
     */
    private void $$robo$$android_widget_Switch_1$__constructor__(String str) {
    }

    /**
     * Reads the field straight off the given switch, so a null switch fails with
     * NullPointerException.
     */
    private final Float $$robo$$android_widget_Switch_1$get(Switch object) {
        return object.mThumbPosition;
    }

    /**
     * Routes the new position through the switch's own setter instead of writing the field.
     */
    private final void $$robo$$android_widget_Switch_1$setValue(Switch object, float f) {
        object.setThumbPosition(f);
    }

    private void __constructor__(String str) {
        $$robo$$android_widget_Switch_1$__constructor__(str);
    }

    /**
     * Java requires super(str) first; after it, init fills __robo_data__, and only then does the
     * empty body run via cell 0.
     */
    Switch$1(String str) {
        super(str);
        $$robo$init();
        invokeConstructor(this, str);
    }

    @Override
    public Float get(Switch object) {
        // Does not call the private getter directly; the call goes through the call site cached in
        // cell 3.
        return invokeGet(this, object);
    }

    @Override
    public void setValue(Switch object, float f) {
        // The primitive float is passed through unboxed, matching the float slot in setValueType.
        invokeSetValue(this, object, f);
    }

    /**
     * Runs only init; the constructor call site is never reached on this path.
     */
    public Switch$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null guard keeps init to once per instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site. A LinkageError raised while building it is stored,
     * so later calls rethrow the same error instead of linking again.
     */
    private static void invokeConstructor(Switch$1 self, String key) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(0, null, errorBsm);
            }
        }
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle; reflective failures are turned into LinkageErrors and
     * cached as well.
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
        // These parameter types mirror the arguments that site() passes: lookup, name, expected
        // type, implementation handle and an int.
        Class<?>[] argClasses = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType constructorType() {
        Class<?>[] paramClasses = {Switch$1.class, String.class};
        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    /**
     * Cell 2 holds a findSpecial handle to the private constructor body; findSpecial prepends the
     * receiver, so the handle's type equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(Switch$1.class,
                        "$$robo$$android_widget_Switch_1$__constructor__", superConstructorType(), Switch$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError errorSpecial) {
                cached = Linkage.keep(2, null, errorSpecial);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType superConstructorType() {
        Class<?>[] params = {String.class};
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 3 caches the get call site, built from the handle in cell 4 and checked against
     * getValueType.
     */
    private static Float invokeGet(Switch$1 self, Switch key) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "get", getValueType(), getHandle(), 0), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(3, null, errorBsm);
            }
        }
        try {
            // The (Float) cast makes invokeExact's symbolic type exactly (Switch$1, Switch)Float;
            // a mismatch would throw WrongMethodTypeException.
            return (Float) ((CallSite) cached.get()).getTarget().invokeExact(self, key);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType getValueType() {
        Class<?>[] paramClasses = {Switch$1.class, Switch.class};
        return MethodType.methodType(Float.class, paramClasses);
    }

    /**
     * Cell 4 holds the findSpecial handle to the private get body.
     */
    private static MethodHandle getHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(Switch$1.class,
                        "$$robo$$android_widget_Switch_1$get", getImplType(), Switch$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError errorSpecial) {
                cached = Linkage.keep(4, null, errorSpecial);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType getImplType() {
        Class<?>[] params = {Switch.class};
        return MethodType.methodType(Float.class, params);
    }

    /**
     * Cell 5 caches the setValue call site, and cell 6 holds its implementation handle.
     */
    private static void invokeSetValue(Switch$1 self, Switch key, float value) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "setValue",
                        setValueType(), setValueHandle(), 0), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(5, null, errorBsm);
            }
        }
        // invokeExact needs the argument types (Switch$1, Switch, float) and a void result;
        // passing a boxed Float here would not match.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(self, key, value);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType setValueType() {
        // Float.TYPE is the primitive float, which matches the float parameter of setValue.
        Class<?>[] paramClasses = {Switch$1.class, Switch.class, Float.TYPE};
        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    private static MethodHandle setValueHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findSpecial(Switch$1.class,
                        "$$robo$$android_widget_Switch_1$setValue", setValueImplType(), Switch$1.class), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError errorSpecial) {
                cached = Linkage.keep(6, null, errorSpecial);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType setValueImplType() {
        Class<?>[] params = {Switch.class, Float.TYPE};
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cell 7 caches the init call site built from bootstrapInit; its result becomes __robo_data__.
     */
    private static Object invokeInit(Switch$1 self) {
        Linkage cached = Linkage.cells.get(7);
        if (cached == null) {
            try {
                cached = Linkage.keep(7,
                        Linkage.site(initBootstrapMethod(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(7, null, errorBsm);
            }
        }
        try {
            return (Object) ((CallSite) cached.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 8 holds the bootstrapInit handle, resolved with the three-argument type below.
     */
    private static MethodHandle initBootstrapMethod() {
        Linkage cached = Linkage.cells.get(8);
        if (cached == null) {
            try {
                cached = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                cached = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError errorBsm) {
                cached = Linkage.keep(8, null, errorBsm);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapMethodType() {
        Class<?>[] argClasses = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argClasses);
    }

    private static MethodType initType() {
        Class<?>[] paramClasses = {Switch$1.class};
        return MethodType.methodType(Object.class, paramClasses);
    }

    // Caches each resolved call site or handle, or its linkage error, by index.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8; each index belongs to exactly one helper in the enclosing
         * class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored in an empty slot wins, and every racing caller reads back that
         * same entry.
         */
        static Linkage keep(int which, Object value, LinkageError error) {
            cells.compareAndSet(which, null, new Linkage(value, error));
            Linkage result = cells.get(which);
            return result;
        }

        /**
         * Throws the stored error on every call, so a failed linkage is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType. A wrong result class or a target type mismatch
         * raises an exception that is wrapped in BootstrapMethodError, while Errors propagate
         * unchanged.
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
         * Returns a cause that is already a LinkageError. Otherwise it maps access, missing-method
         * and missing-field exceptions to their matching Error types, and anything else to
         * IncompatibleClassChangeError, keeping the message. The cause is set to the original
         * cause, or to the exception when it has none.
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
            // The RuntimeException return type lets callers write throw Linkage.pass(th); the
            // method never actually returns.
            throw (T) t;
        }
    }
}
