/*
 * Holds a quantity as a Number paired with a MeasureUnit, and routes every public operation
 * through an invokedynamic-style dispatch built on Robolectric's bootstrap support. Each public
 * method calls a static invokeX helper. That helper links a CallSite on first use, passing the
 * bootstrap method a handle to the matching private $$robo$$ implementation, then invokes whatever
 * target the site holds. Linked sites, handles and linking errors are cached per slot in the
 * shared Linkage.cells array, so each one is resolved at most once per slot. Every constructor
 * runs $$robo$init before anything else, which fills __robo_data__ through its own call site.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Measure implements ShadowedObject {
    /**
     * Per-instance data produced by the initializing call site. It is transient, so it is left out
     * of Java serialization, and it stays null until $$robo$init runs.
     */
    public transient Object __robo_data__;
    /**
     * Never null after the two-argument constructor, which rejects null; the no-argument
     * constructor leaves it null.
     */
    private MeasureUnit unit;
    private Number number;

    /**
     * Initialises the Robolectric data first, then hands both arguments to the linked constructor
     * site instead of assigning the fields directly.
     */
    public Measure(Number number, MeasureUnit unit) {
        $$robo$init();
        invokeConstructor(this, number, unit);
    }
    private void __constructor__(Number number, MeasureUnit unit) {
        $$robo$$android_icu_util_Measure$__constructor__(number, unit);
    }
    /**
     * The real constructor body, reached through the handle from constructorHandle. It throws
     * NullPointerException when either argument is null, so a Measure built this way always holds
     * both values.
     */
    private void $$robo$$android_icu_util_Measure$__constructor__(Number number, MeasureUnit unit) {
        if (number == null || unit == null) {
            throw new NullPointerException();
        }
        this.number = number;
        this.unit = unit;
    }

    public boolean equals(Object obj) {
        return invokeEquals(this, obj);
    }
    /**
     * Compares the unit with the unit's own equals and the number through numbersEqual, so
     * different Number classes can still match when their values agree.
     */
    private final boolean $$robo$$android_icu_util_Measure$equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Measure)) {
            return false;
        }
        Measure m = (Measure) obj;
        return this.unit.equals(m.unit) && numbersEqual(this.number, m.number);
    }

    private static boolean numbersEqual(Number number, Number number2) {
        return invokeNumbersEqual(number, number2);
    }
    /**
     * Checks Number.equals first and falls back to comparing double values. For example, Integer 1
     * and Double 1.0 fail the first test, because Integer.equals rejects a Double, but pass the
     * second because 1.0 == 1.0. The first test is what makes two Double NaN values equal, since
     * NaN == NaN is false.
     */
    private static final boolean $$robo$$android_icu_util_Measure$numbersEqual(Number number, Number number2) {
        if (number.equals(number2)) {
            return true;
        }
        if (number.doubleValue() == number2.doubleValue()) {
            return true;
        }
        return false;
    }

    public int hashCode() {
        return invokeHashCode(this);
    }
    private final int $$robo$$android_icu_util_Measure$hashCode() {
        // Hashes the number through its double value so that numbers numbersEqual treats as equal
        // hash alike. Integer 1 and Double 1.0 both become Double 1.0 here and give the same hash.
        return this.unit.hashCode() + 31 * Double.valueOf(this.number.doubleValue()).hashCode();
    }

    public String toString() {
        return invokeToString(this);
    }
    private final String $$robo$$android_icu_util_Measure$toString() {
        // The left operand is already a String, so the char is appended as text. A number of 5
        // gives "5 " followed by the unit's string.
        return this.number.toString() + ' ' + this.unit.toString();
    }

    public Number getNumber() {
        return invokeGetNumber(this);
    }
    private final Number $$robo$$android_icu_util_Measure$getNumber() {
        return this.number;
    }

    public MeasureUnit getUnit() {
        return invokeGetUnit(this);
    }
    private final MeasureUnit $$robo$$android_icu_util_Measure$getUnit() {
        return this.unit;
    }

    /**
     * Runs only the Robolectric initialisation; number and unit remain null afterwards.
     */
    public Measure() {
        $$robo$init();
    }

    /**
     * Idempotent: once __robo_data__ is set, later calls do nothing, so running it from several
     * constructors is harmless.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Caches a linked call site or handle per slot, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot for each of the 18 cached items. Indices 0 to 17 are each used by exactly one
         * accessor below, so adding a cached item means enlarging this array and picking an unused
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(18);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Publishes with compareAndSet so the first stored result wins. If two threads link the
         * same slot at once, both then return that one stored Linkage, even if their own attempts
         * differed.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A cached failure is rethrown on every later use, so a slot that failed to link is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Calls the bootstrap method with the lookup, name, expected MethodType and any extra
         * arguments. It then insists on a CallSite whose target type is exactly that MethodType
         * (args[2]), because the callers use invokeExact with that shape.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object link = bootstrap.invokeWithArguments(args);
                if (!(link instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) link).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return link;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle for the class in args[2], which casts it to that type
         * or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Turns a reflective lookup failure into the LinkageError the JVM would raise for an
         * unresolvable call. A NoSuchMethodException becomes NoSuchMethodError and an
         * IllegalAccessException becomes IllegalAccessError; anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Attaches the underlying cause when there is one, otherwise the reflective exception
            // itself, so the stack trace still shows why the lookup failed.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T erases at runtime, so any Throwable escapes without a throws
            // clause. Its RuntimeException return type only lets callers write "throw pass(e)" to
            // end a branch.
            throw (T) t;
        }
    }

    private static void invokeConstructor(Measure receiver, Number number, MeasureUnit unit) {
        // Slot 0 caches the constructor call site. Linking is attempted only while the slot is
        // empty, and a LinkageError from linking is cached in place of the site.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The trailing 0 is passed to the bootstrap method as its int argument, matching
                // the last parameter of bootstrapType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, number, unit);
        } catch (Throwable error) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(error);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks up InvokeDynamicSupport.bootstrap with the signature from bootstrapType,
                // for all instance-method sites here. A missing method or access failure is cached
                // as a LinkageError through Linkage.failure.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        // Lookup, name, call-site type, implementation handle and an int, returning CallSite. The
        // order must match the arguments each invokeX helper passes to Linkage.site.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType constructorSiteType() {
        // The receiver comes first because the site is called statically, with the instance passed
        // explicitly.
        Class[] parameterClasses = {Measure.class, Number.class, MeasureUnit.class};
        return MethodType.methodType(void.class, parameterClasses);
    }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with Measure as the caller binds directly to Measure's private body
                // without virtual dispatch. The resulting handle takes the receiver as an extra
                // first parameter, which gives it the site's (Measure, Number, MeasureUnit) shape.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$__constructor__", innerConstructorType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerConstructorType() {
        Class[] parameterClasses = {Number.class, MeasureUnit.class};
        return MethodType.methodType(void.class, parameterClasses);
    }
    private static boolean invokeEquals(Measure receiver, Object obj) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsSiteType(), equalsHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The (boolean) cast is part of the exact call shape; without it invokeExact would
            // expect an Object return and throw WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, obj);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodType equalsSiteType() {
        Class[] parameterClasses = {Measure.class, Object.class};
        return MethodType.methodType(boolean.class, parameterClasses);
    }
    private static MethodHandle equalsHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$equals", innerEqualsType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerEqualsType() {
        Class[] parameterClasses = {Object.class};
        return MethodType.methodType(boolean.class, parameterClasses);
    }
    private static boolean invokeNumbersEqual(Number number, Number number2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // numbersEqual is static, so it uses a separate bootstrap (slot 6). The site type
                // and the implementation handle share the same (Number, Number) to boolean type,
                // with no receiver.
                linkage = Linkage.keep(5, Linkage.site(numbersEqualBootstrapHandle(), MethodHandles.lookup(), "numbersEqual", numbersEqualType(), numbersEqualHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(number, number2);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodHandle numbersEqualBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Same signature as the instance bootstrap but a different method,
                // bootstrapStatic, for the static numbersEqual site.
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType numbersEqualType() {
        Class[] parameterClasses = {Number.class, Number.class};
        return MethodType.methodType(boolean.class, parameterClasses);
    }
    private static MethodHandle numbersEqualHandle() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // Uses findStatic rather than findSpecial, since the implementation has no
                // receiver and its type equals the site type.
                linkage = Linkage.keep(7, MethodHandles.lookup().findStatic(Measure.class, "$$robo$$android_icu_util_Measure$numbersEqual", numbersEqualType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(7, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static int invokeHashCode(Measure receiver) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeSiteType(), hashCodeHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            // The (int) cast fixes the exact return type that invokeExact checks against
            // hashCodeSiteType.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodType hashCodeSiteType() {
        Class[] parameterClasses = {Measure.class};
        return MethodType.methodType(int.class, parameterClasses);
    }
    private static MethodHandle hashCodeHandle() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$hashCode", innerHashCodeType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(9, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerHashCodeType() {
        // The implementation type leaves out the receiver; findSpecial adds it, giving the site's
        // (Measure) to int type.
        Class[] parameterClasses = {};
        return MethodType.methodType(int.class, parameterClasses);
    }
    private static String invokeToString(Measure receiver) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodType toStringSiteType() {
        Class[] parameterClasses = {Measure.class};
        return MethodType.methodType(String.class, parameterClasses);
    }
    private static MethodHandle toStringHandle() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$toString", innerToStringType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(11, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerToStringType() {
        Class[] parameterClasses = {};
        return MethodType.methodType(String.class, parameterClasses);
    }
    private static Number invokeGetNumber(Measure receiver) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getNumber", getNumberSiteType(), getNumberHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            // The (Number) cast keeps the exact return type equal to getNumberSiteType; any other
            // static type fails invokeExact.
            return (Number) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodType getNumberSiteType() {
        Class[] parameterClasses = {Measure.class};
        return MethodType.methodType(Number.class, parameterClasses);
    }
    private static MethodHandle getNumberHandle() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$getNumber", innerGetNumberType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(13, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerGetNumberType() {
        Class[] parameterClasses = {};
        return MethodType.methodType(Number.class, parameterClasses);
    }
    private static MeasureUnit invokeGetUnit(Measure receiver) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getUnit", getUnitSiteType(), getUnitHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            return (MeasureUnit) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodType getUnitSiteType() {
        Class[] parameterClasses = {Measure.class};
        return MethodType.methodType(MeasureUnit.class, parameterClasses);
    }
    private static MethodHandle getUnitHandle() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, MethodHandles.lookup().findSpecial(Measure.class, "$$robo$$android_icu_util_Measure$getUnit", innerGetUnitType(), Measure.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(15, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType innerGetUnitType() {
        Class[] parameterClasses = {};
        return MethodType.methodType(MeasureUnit.class, parameterClasses);
    }
    private static Object invokeInitializing(Measure receiver) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                // This site gets only the lookup, name and type, matching bootstrapInitType; no
                // implementation handle or int is passed.
                linkage = Linkage.keep(16, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            // The receiver is the object being constructed, and the returned Object becomes its
            // __robo_data__.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                // The initialising bootstrap has its own slot (17) because its signature has three
                // parameters rather than five.
                linkage = Linkage.keep(17, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(17, null, Linkage.failure(cause));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapInitType() {
        Class[] parameterClasses = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterClasses);
    }
    private static MethodType initializingSiteType() {
        // Takes the new instance and returns the per-instance data object stored in __robo_data__.
        Class[] parameterClasses = {Measure.class};
        return MethodType.methodType(Object.class, parameterClasses);
    }
}
