/*
 * Implements an android.util.Property that reads and writes a float array on a
 * ChangeTransform.PathAnimatorMatrix, with the two-argument constructor, get, set and per-instance
 * init routed through Robolectric's invokedynamic bootstrap instead of calling their bodies
 * directly. Each route looks up a lazily linked CallSite in the nested Linkage cache and invokes
 * its target with exactly matching types. The targets are private methods of this class bound with
 * findSpecial. Linkage results, whether a site, a handle or an error, are kept in nine static
 * cells shared by all instances, and only the first result stored in a cell is ever used.
 */
package android.transition;

import android.util.Property;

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
 * The annotation's message asks test code to use the real class, a Builder or a Shadow rather than
 * mocking it.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChangeTransform$1 extends Property<ChangeTransform.PathAnimatorMatrix, float[]> implements ShadowedObject {
    /**
     * Per-instance data produced by the init call site, set by $$robo$init while null and exposed
     * through $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty body: the constructor call site targets this method through the handle cached in cell
     * 2, so construction does no work beyond super and init.
     */
    private void $$robo$$android_transition_ChangeTransform_1$__constructor__(Class clazz, String name) {}

    /**
     * Target of the get call site; it returns null for any matrix and reads nothing from it.
     */
    private final float[] $$robo$$android_transition_ChangeTransform_1$get(ChangeTransform.PathAnimatorMatrix object) {
        return null;
    }

    /**
     * Target of the set call site; it hands the array unchanged to the matrix's setValues, so a
     * null matrix throws NullPointerException here.
     */
    private final void $$robo$$android_transition_ChangeTransform_1$set(ChangeTransform.PathAnimatorMatrix object,
            float[] value) {
        object.setValues(value);
    }

    private void __constructor__(Class clazz, String name) {
        $$robo$$android_transition_ChangeTransform_1$__constructor__(clazz, name);
    }

    /**
     * Order matters: super runs first, then $$robo$init fills __robo_data__, and only then does
     * the constructor body run through the call site, so the init data is already in place when
     * the body runs.
     */
    ChangeTransform$1(Class clazz, String name) {
        super(clazz, name);
        $$robo$init();
        invokeConstructor(this, clazz, name);
    }

    @Override
    public float[] get(ChangeTransform.PathAnimatorMatrix matrix) {
        return invokeGet(this, matrix);
    }

    @Override
    public void set(ChangeTransform.PathAnimatorMatrix matrix, float[] values) {
        invokeSet(this, matrix, values);
    }

    /**
     * This path only runs the init call site and never goes through the constructor call site.
     */
    public ChangeTransform$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through Robolectric's invokedynamic bootstrap.
    private static void invokeConstructor(ChangeTransform$1 self, Class clazz, String name) {
        // Cell 0 holds the constructor CallSite; an empty cell means no thread has linked it yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, the site type (ChangeTransform$1,
                // Class, String)void, the handle to the empty body and 0, matching the five
                // parameters of bootstrapType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A LinkageError from linking, including one rethrown by bootstrapHandle or
                // constructorHandle reading a failed cell, is cached here, so each later
                // construction throws that same error.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the argument and return types to equal the site type exactly; self,
        // Class and String with no result do, so no conversion takes place.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, clazz, name);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked ones included; the throw
            // keyword is there only because pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the static bootstrap handle from InvokeDynamicSupport; the constructor,
        // get and set sites all share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A missing or inaccessible bootstrap becomes the matching LinkageError through
                // failure, for example NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Describes (Lookup, String, MethodType, MethodHandle, int) returning CallSite; findStatic
     * matches this exact shape or throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type seen by callers: the receiver is an explicit first parameter because the site is
     * invoked from a static method.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ChangeTransform$1.class, Class.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2 caches a findSpecial handle to the private empty body; with this class as the
        // special caller, that exact method is bound without virtual dispatch.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The handle adds the receiver in front, so (Class, String)void from
                // constructorType becomes (ChangeTransform$1, Class, String)void, equal to
                // constructorSiteType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ChangeTransform$1.class,
                        "$$robo$$android_transition_ChangeTransform_1$__constructor__", constructorType(),
                        ChangeTransform$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Class.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static float[] invokeGet(ChangeTransform$1 self, ChangeTransform.PathAnimatorMatrix matrix) {
        // Same link-then-invoke steps as invokeConstructor, with cell 3 for the site and cell 4
        // for its target.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The float[] cast sets the call's expected return type, which invokeExact requires to
            // equal the site's float[] result.
            return (float[]) ((CallSite) linked.get()).getTarget().invokeExact(self, matrix);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Checked in Linkage.site against the type of the target the bootstrap returns.
     */
    private static MethodType getSiteType() {
        Class<?>[] parameters = {ChangeTransform$1.class, ChangeTransform.PathAnimatorMatrix.class};
        return MethodType.methodType(float[].class, parameters);
    }

    private static MethodHandle getHandle() {
        // Cell 4 holds the handle to the private get body, typed (ChangeTransform$1,
        // PathAnimatorMatrix)float[] once the receiver is added.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ChangeTransform$1.class, "$$robo$$android_transition_ChangeTransform_1$get",
                        getValueType(), ChangeTransform$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getValueType() {
        Class<?>[] parameters = {ChangeTransform.PathAnimatorMatrix.class};
        return MethodType.methodType(float[].class, parameters);
    }

    private static void invokeSet(ChangeTransform$1 self, ChangeTransform.PathAnimatorMatrix matrix, float[] values) {
        // Cell 5 holds the set site and cell 6 its target; the void result needs no cast on
        // invokeExact.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "set", setSiteType(), setHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, matrix, values);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setSiteType() {
        Class<?>[] parameters = {ChangeTransform$1.class, ChangeTransform.PathAnimatorMatrix.class, float[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setHandle() {
        // Cell 6 caches the handle to the private set body, which forwards the array to setValues.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ChangeTransform$1.class, "$$robo$$android_transition_ChangeTransform_1$set",
                        setType(), ChangeTransform$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setType() {
        Class<?>[] parameters = {ChangeTransform.PathAnimatorMatrix.class, float[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeInit(ChangeTransform$1 self) {
        // Cell 7 holds the init site, built with the three-argument bootstrapInit and no target
        // handle; its type is (ChangeTransform$1)Object.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The Object cast keeps the call's return type equal to the site's Object result.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 8 caches InvokeDynamicSupport.bootstrapInit, found with the shape from
        // bootstrapInitType.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {ChangeTransform$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * Slots 0 to 8 hold, in order, the constructor site, bootstrap handle, constructor handle,
         * get site, get handle, set site, set handle, init site and init bootstrap; being static,
         * they are shared by every instance of the enclosing class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * keep is only called with a value and null, or null and an error, so a non-null error
         * marks a cached failure.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first stored result win, and reading the cell back
            // returns that winner, so threads racing to link all use the same site or the same
            // error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the cached error on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0] is the lookup, [1] the name and [2] the expected MethodType; the
                // result must be a CallSite whose target type equals [2]. Errors pass through
                // unchanged, and any other throwable, including the two thrown here, is wrapped in
                // BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other type.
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
            // The cause is the exception's own cause when present, else the exception itself; a
            // causeless NoSuchMethodException becomes a NoSuchMethodError caused by it.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred at each caller, which lets a checked throwable leave methods that
            // declare none; the RuntimeException return type lets callers write throw pass(...)
            // although nothing is ever returned.
            throw (T) thrown;
        }
    }
}
