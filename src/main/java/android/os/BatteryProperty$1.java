/*
 * Creates BatteryProperty objects from a Parcel and BatteryProperty arrays of a requested size,
 * but sends the constructor and both public methods through lazily linked call sites. Each public
 * method forwards to a static ...Site method. On first use, that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite, passing a direct handle to the matching private
 * $$robo$$ body as the fallback. The call site, or the LinkageError raised while getting it, is
 * stored once per slot in the static Linkage.cells array, and later calls on any instance reuse
 * it. The constructor fills __robo_data__ through the bootstrapInit-linked site before it runs the
 * constructor site.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

/**
 * Marks the type so tooling that honours this annotation rejects mocks of it; the message lists
 * what to use instead.
 */
@DoNotMock(
  "This class is final. Consider either:\n"
    + "1. Using the real class."
    + "\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it."
    + "\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
    + " it")
public class BatteryProperty$1 implements android.os.Parcelable.Creator<android.os.BatteryProperty>, org.robolectric.internal.bytecode.ShadowedObject
{

/**
 * Fallback body for the createFromParcel site: it builds a BatteryProperty straight from the
 * parcel and passes null as the constructor's second argument.
 */
private final android.os.BatteryProperty $$robo$$android_os_BatteryProperty_1$createFromParcel(android.os.Parcel parcel) {
return (new android.os.BatteryProperty(parcel, null));
}

/**
 * Fallback body for the newArray site: newArray(3) gives a three-element array of nulls, and a
 * negative size throws NegativeArraySizeException.
 */
private final android.os.BatteryProperty[] $$robo$$android_os_BatteryProperty_1$newArray(int size) {
return (new android.os.BatteryProperty[size]);
}

private void __constructor__(){
    $$robo$$android_os_BatteryProperty_1$__constructor__();
}

/**
 * Empty, so the constructor fallback adds nothing beyond what the Java constructor already did.
 */
private void $$robo$$android_os_BatteryProperty_1$__constructor__() {
}

/**
 * Holds the per-instance object returned by the init site. It stays null until $$robo$init runs,
 * and Java serialization skips it because it is transient.
 */
transient public java.lang.Object __robo_data__;

/**
 * $$robo$init runs first, so __robo_data__ is set before any linked constructor target is invoked.
 */
BatteryProperty$1() {
$$robo$init();
constructorSite(this);
}

/**
 * The public methods only forward to the static site methods, which decide between the linked
 * target and the private body.
 */
@Override
public android.os.BatteryProperty createFromParcel(android.os.Parcel parcel) {return createFromParcelSite(this, parcel);}
@Override
public android.os.BatteryProperty[] newArray(int size) {return newArraySite(this, size);}

/**
 * Calls initSite only while __robo_data__ is null, so repeat calls keep the first value; a site
 * that returns null leaves the field to be filled on a later call.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) {
    __robo_data__ = initSite(this);
    }
}

@Override public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

        // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
        private static final class Linkage {
        /**
         * The nine slots are 0 constructor site, 1 bootstrap handle, 2 constructor target, 3
         * createFromParcel site, 4 its target, 5 newArray site, 6 its target, 7 init site and 8
         * init bootstrap handle. The array is static, so all instances share it.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
         new java.util.concurrent.atomic.AtomicReferenceArray(9);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. If two threads link the same slot at once, the
         * loser's object is dropped and both return the stored winner, so every caller sees one
         * value per slot, including a stored failure.
         */
        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
        }

        /**
         * Rethrows a stored linkage failure on every call, so a slot that failed once keeps
         * failing and never retries the lookup.
         */
        java.lang.Object get() {
        if (error != null) {
        throw error;
        } else {
        return value;
        }
        }

        /**
         * args arrive as lookup, name, site type and then any extras. The result is accepted only
         * if it is a CallSite whose target type equals args[2]; otherwise a
         * WrongMethodTypeException or ClassCastException is raised, and the Throwable branch wraps
         * it in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
        java.lang.Object result = bootstrap.invokeWithArguments(args);
            if (result instanceof java.lang.invoke.CallSite) {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
            if (callSite.getTarget().type().equals(args[2])) {
            return result;
            } else {
            throw new java.lang.invoke.WrongMethodTypeException();
            }
            } else {
            throw new ClassCastException();
            }
            } catch (java.lang.Error e) {
            throw e;
            } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
            }
            }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It casts the
         * bootstrap's result to the class in args[2] through an identity handle, so a result of
         * the wrong type ends as a BootstrapMethodError.
         */
        static java.lang.Object constant(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
            }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
            throw e;
            } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
            }
            }

        /**
         * Maps a failed reflective lookup to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. If the cause
         * already wraps a LinkageError, that error is returned as it is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
        if (cause.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) cause.getCause();
        }
            java.lang.LinkageError correspondingError = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
            correspondingError = new IllegalAccessError(cause.getMessage());
            }
        if (cause instanceof NoSuchMethodException) {
            correspondingError = new NoSuchMethodError(cause.getMessage());
            }
        if (cause instanceof NoSuchFieldException) {
            correspondingError = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            correspondingError.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return correspondingError;
            }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
        // The cast to T is unchecked, so any throwable leaves undeclared. The RuntimeException
        // return type lets callers write throw pass(t), which the compiler treats as ending the
        // path.
        throw (T) t;
        }

        }

/**
 * Links slot 0 on first call. The bootstrap receives the lookup, the name "__constructor__", site
 * type (BatteryProperty$1)void, a handle to the empty constructor body as fallback, and count 0.
 */
private static final void constructorSite(BatteryProperty$1 object) {
Linkage linked = Linkage.cells.get(0);
    // The null check is not locked, so two threads may both run the bootstrap, but keep makes them
    // agree on one stored result.
    if (linked == null) {
try {java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "__constructor__";
        java.lang.invoke.MethodType constructorSiteType = constructorSiteType();
        java.lang.invoke.MethodHandle fallback = constructorTarget();
        int count = 0;

        Object result =  Linkage.site(bootstrap, lookup, name, constructorSiteType, fallback, count);

        // A LinkageError from any lookup or from site is stored rather than thrown here, so the
        // get() below rethrows it now and on later calls.
        linked = Linkage.keep(0, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(0, null, error);
        }
        }
        // invokeExact needs exactly (BatteryProperty$1)void, which site already checked against
        // the target. Anything the target throws, checked or not, leaves unchanged through pass.
        try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (java.lang.Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
        }
        }

        /**
         * Slot 1 holds a handle to the static InvokeDynamicSupport.bootstrap with the type from
         * bootstrapType. A failed lookup is converted by failure and stored, so it recurs on every
         * later call.
         */
        private static final java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
        try {
        linked = Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(
         org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
         "bootstrap",
         bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(1, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(1, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        /**
         * The five parameters match, in order, what each ...Site method passes: lookup, name, site
         * type, fallback handle and count.
         */
        private static final java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] pts = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pts);
        }

        /**
         * The receiver is the only parameter because the site is invoked with the instance as its
         * sole argument.
         */
        private static final java.lang.invoke.MethodType constructorSiteType() {
        Class parameterTypes[] = {BatteryProperty$1.class};
        return java.lang.invoke.MethodType.methodType(
        void.class,parameterTypes);
        }

        /**
         * findSpecial with this class as caller binds the private body without virtual dispatch.
         * The returned handle takes the receiver first, so its type (BatteryProperty$1)void lines
         * up with constructorSiteType.
         */
        private static final java.lang.invoke.MethodHandle constructorTarget() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
        try {
        linked = Linkage.keep(2,
        java.lang.invoke.MethodHandles.lookup().findSpecial(
        BatteryProperty$1.class,
        "$$robo$$android_os_BatteryProperty_1$__constructor__",
        constructorTargetType(),
        BatteryProperty$1.class), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(2, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(2, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType constructorTargetType() {
        java.lang.Class<?>[] pts = {
         };
        return java.lang.invoke.MethodType.methodType(void.class, pts);
        }

/**
 * Follows the same steps as constructorSite, using slots 3 and 4, the name "createFromParcel" and
 * site type (BatteryProperty$1, Parcel)BatteryProperty.
 */
private static final BatteryProperty createFromParcelSite(BatteryProperty$1 object, android.os.Parcel parcel) { 
Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
try {java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "createFromParcel";
        java.lang.invoke.MethodType createFromParcelSiteType = createFromParcelSiteType();
        java.lang.invoke.MethodHandle fallback = createFromParcelTarget();
        int count = 0;

        Object result =  Linkage.site(bootstrap, lookup, name, createFromParcelSiteType, fallback, count);

        linked = Linkage.keep(3, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
        }
        }
        try {
        // The cast is required because invokeExact's call type must end in BatteryProperty to
        // match the site type exactly.
        return (BatteryProperty) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(object,
         parcel);
        } catch (java.lang.Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodType createFromParcelSiteType() {
        Class parameterTypes[] = {BatteryProperty$1.class,
        android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(
        android.os.BatteryProperty.class,parameterTypes);
        }

        /**
         * Adding the receiver to the (Parcel)BatteryProperty type below gives (BatteryProperty$1,
         * Parcel)BatteryProperty, the createFromParcel site type.
         */
        private static final java.lang.invoke.MethodHandle createFromParcelTarget() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
        try {
        linked = Linkage.keep(4,
        java.lang.invoke.MethodHandles.lookup().findSpecial(
        BatteryProperty$1.class,
        "$$robo$$android_os_BatteryProperty_1$createFromParcel",
        createFromParcelTargetType(),
        BatteryProperty$1.class), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(4, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(4, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType createFromParcelTargetType() {
        java.lang.Class<?>[] pts = {
        android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(android.os.BatteryProperty.class, pts);
        }

/**
 * Uses slots 5 and 6 for "newArray". size passes through unchanged to the linked target, and the
 * cast to BatteryProperty[] keeps invokeExact's type exact.
 */
private static final android.os.BatteryProperty[] newArraySite(BatteryProperty$1 object, int size) { 
Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
try {java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "newArray";
        java.lang.invoke.MethodType newArraySiteType = newArraySiteType();
        java.lang.invoke.MethodHandle fallback = newArrayTarget();
        int count = 0;

        Object result =  Linkage.site(bootstrap, lookup, name, newArraySiteType, fallback, count);

        linked = Linkage.keep(5, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
        }
        }
        try {
        return (BatteryProperty[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(object,
         size);
        } catch (java.lang.Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodType newArraySiteType() {
        Class parameterTypes[] = {BatteryProperty$1.class,
        int.class
        };
        return java.lang.invoke.MethodType.methodType(
        android.os.BatteryProperty[].class,parameterTypes);
        }

        private static final java.lang.invoke.MethodHandle newArrayTarget() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
        try {
        linked = Linkage.keep(6,
        java.lang.invoke.MethodHandles.lookup().findSpecial(
        BatteryProperty$1.class,
        "$$robo$$android_os_BatteryProperty_1$newArray",
        newArrayTargetType(),
        BatteryProperty$1.class), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(6, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(6, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType newArrayTargetType() {
        java.lang.Class<?>[] pts = {
        int.class
        };
        return java.lang.invoke.MethodType.methodType(android.os.BatteryProperty[].class, pts);
        }

        /**
         * Uses the three-argument bootstrapInit from slot 8 with no fallback or count. The
         * (BatteryProperty$1)Object site returns the object that $$robo$init stores in
         * __robo_data__.
         */
        private static final java.lang.Object initSite(final BatteryProperty$1 receiver) {
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
            try {java.lang.invoke.MethodHandle bootstrap = initBootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "initializing";

        Object result =  Linkage.site(bootstrap, lookup, name, initSiteType());

        linked = Linkage.keep(7, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(7, null, error);
        }
        }
        try {
        return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (java.lang.Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
        try {
        linked = Linkage.keep(8,java.lang.invoke.MethodHandles.lookup().findStatic(
         org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
         "bootstrapInit",
         initBootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(8, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(8, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        /**
         * Only lookup, name and type: init sites pass no fallback handle or count, unlike
         * bootstrapType.
         */
        private static final java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] pts = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pts);
        }

        private static final java.lang.invoke.MethodType initSiteType() {
        Class parameterTypes[] = {BatteryProperty$1.class};
        return java.lang.invoke.MethodType.methodType(
        java.lang.Object.class,parameterTypes);
        }

}
