/*
 * Builds PackageInstaller.SessionParams objects and arrays on behalf of Parcelable, routing each
 * entry point through a lazily linked CallSite rather than calling its own bodies.
 * createFromParcel and newArray hand off to static *Site helpers. These link a site once through
 * Robolectric's InvokeDynamicSupport.bootstrap, passing a special handle to the matching private
 * $$robo$$ body, then invoke its target with the receiver first. The constructor first sets
 * __robo_data__ from a site linked by bootstrapInit, then runs the constructor site. Links and
 * link failures live in a static nine-cell Linkage.cells array shared by every instance, where the
 * first stored result for a cell is kept.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports attempts to mock a type marked DoNotMock, and the message lists the
 * alternatives it suggests instead.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PackageInstaller$SessionParams$1 implements Parcelable.Creator<PackageInstaller.SessionParams>, ShadowedObject {

    /**
     * Hands the parcel and this object to the slot 3 site. The result is whatever that site's
     * target returns, which for the plain body is a new SessionParams.
     */
    @Override
    public PackageInstaller.SessionParams createFromParcel(Parcel in) {
        return createFromParcelSite(this, in);
    }
    /**
     * Goes through the slot 5 site; the plain body allocates an array of size elements, all null.
     */
    @Override
    public PackageInstaller.SessionParams[] newArray(int size) {
        return newArraySite(this, size);
    }


    /**
     * Set lazily: $$robo$init calls initSite only while the field is null, so a null result causes
     * another attempt on the next call. transient keeps the value out of Java serialization.
     */
    public transient java.lang.Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } } public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Links slot 0 with the name "__constructor__" and the handle to the empty body. It then
     * invokes the target with the receiver only, and the call returns nothing.
     */
    private static void constructorSite(android.content.pm.PackageInstaller$SessionParams$1 recv) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        // With no cast on a return value, the call type is (PackageInstaller$SessionParams$1)void,
        // matching constructorType as invokeExact requires. Any throwable from the target leaves
        // through pass unwrapped.
        try { ((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionParams$1)recv); }
        catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionParams$1.class,};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Slot 2: findSpecial prepends the receiver, so the ()void type from noArgsType becomes
     * (PackageInstaller$SessionParams$1)void.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, (java.lang.invoke.MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionParams$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionParams_1$__constructor__", noArgsType(), android.content.pm.PackageInstaller$SessionParams$1.class)), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    /**
     * Slot 1 is read by all three sites that take a method handle and an int, so
     * InvokeDynamicSupport.bootstrap is looked up once. A reflective failure is converted by
     * failure and cached just like a success.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, (java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",bootstrapType())),null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    /**
     * The five parameters line up with the arguments given to Linkage.site: the lookup, name,
     * type, body handle and the int 0.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class,};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType noArgsType() {
        Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * The first call from any instance links slot 3. If linking throws a LinkageError, that error
     * is cached and rethrown by linked.get() on this and every later call.
     */
    private static android.content.pm.PackageInstaller.SessionParams createFromParcelSite(android.content.pm.PackageInstaller$SessionParams$1 recv, android.os.Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        // Casting the receiver, the parcel and the result gives the exact call type
        // (PackageInstaller$SessionParams$1, Parcel)SessionParams. A mismatch would make
        // invokeExact throw WrongMethodTypeException.
        try { return (android.content.pm.PackageInstaller.SessionParams)((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionParams$1)recv, (android.os.Parcel)in); }
        catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    private static java.lang.invoke.MethodType createFromParcelType() {
        Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionParams$1.class,android.os.Parcel.class,};
        return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionParams.class, parameters);
    }
    /**
     * Slot 4 caches a handle bound directly, with no virtual dispatch, to the private
     * createFromParcel body.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, (java.lang.invoke.MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionParams$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionParams_1$createFromParcel", parcelType(), android.content.pm.PackageInstaller$SessionParams$1.class)), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    /**
     * Worked through: (Parcel)SessionParams, plus the receiver added by findSpecial, equals
     * createFromParcelType. So the handle has the type the site is checked against.
     */
    private static java.lang.invoke.MethodType parcelType() {
        Class<?>[] parameters = {android.os.Parcel.class,};
        return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionParams.class, parameters);
    }
    /**
     * Slot 5 follows the same link-once steps, and a negative size reaches the target unchanged.
     */
    private static android.content.pm.PackageInstaller.SessionParams[] newArraySite(android.content.pm.PackageInstaller$SessionParams$1 recv, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
        }
        // The (int) cast keeps size primitive, so the call type is exactly
        // (PackageInstaller$SessionParams$1, int)SessionParams[].
        try { return (android.content.pm.PackageInstaller.SessionParams[])((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionParams$1)recv, (int)size); }
        catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    private static java.lang.invoke.MethodType newArrayType() {
        Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionParams$1.class,int.class,};
        return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionParams[].class, parameters);
    }
    /**
     * Slot 6 holds the special handle to the private newArray body.
     */
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try { linked = Linkage.keep(6, (java.lang.invoke.MethodHandles.lookup().findSpecial(android.content.pm.PackageInstaller$SessionParams$1.class, "$$robo$$android_content_pm_PackageInstaller_SessionParams_1$newArray", intArgType(), android.content.pm.PackageInstaller$SessionParams$1.class)), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(6, null, error); }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    private static java.lang.invoke.MethodType intArgType() {
        Class<?>[] parameters = {int.class,};
        return java.lang.invoke.MethodType.methodType(android.content.pm.PackageInstaller.SessionParams[].class, parameters);
    }
    /**
     * Slot 7 is linked with only the lookup, "initializing" and the (receiver)Object type, because
     * bootstrapInit takes no handle or int.
     */
    private static java.lang.Object initSite(android.content.pm.PackageInstaller$SessionParams$1 recv) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try { linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); }
            catch (LinkageError error) { linked = Linkage.keep(7, null, error); }
        }
        // The Object cast makes the return type exactly Object for invokeExact. The value returned
        // becomes __robo_data__.
        try { return (java.lang.Object) ((CallSite)linked.get()).getTarget().invokeExact((android.content.pm.PackageInstaller$SessionParams$1)recv); }
        catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
    }
    /**
     * Slot 8 finds bootstrapInit with findStatic, and both kinds of lookup failure end up cached
     * as a LinkageError.
     */
    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try { linked = Linkage.keep(8, (java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType())), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(8, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(8, null, error); }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    /**
     * Has only the three standard bootstrap parameters, unlike the five in bootstrapType.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType initializingType() {
        Class<?>[] parameters = {android.content.pm.PackageInstaller$SessionParams$1.class,};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Empty constructor body. The constructor site may run it, or any other target of type
     * (receiver)void.
     */
    private void $$robo$$android_content_pm_PackageInstaller_SessionParams_1$__constructor__() {
    }


    private void __constructor__() {
        $$robo$$android_content_pm_PackageInstaller_SessionParams_1$__constructor__();
    }

    /**
     * $$robo$init sets __robo_data__ before the constructor site's target runs, so that target can
     * already read it through $$robo$getData.
     */
    PackageInstaller$SessionParams$1() {
        $$robo$init();
        constructorSite(this);
    }



    /**
     * Reading the parcel is done entirely by the SessionParams(Parcel) constructor.
     */
    private final android.content.pm.PackageInstaller.SessionParams $$robo$$android_content_pm_PackageInstaller_SessionParams_1$createFromParcel(android.os.Parcel in) {
        return new PackageInstaller.SessionParams(in);
    }

    /**
     * A negative size throws NegativeArraySizeException, and every element starts null.
     */
    private final android.content.pm.PackageInstaller.SessionParams[] $$robo$$android_content_pm_PackageInstaller_SessionParams_1$newArray(int size) {
        return new PackageInstaller.SessionParams[size];
    }

    // Holds, per slot, the linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Cells 0 to 8 hold, in order: constructor site, bootstrap handle, constructor body
         * handle, createFromParcel site and body handle, newArray site and body handle, init site,
         * and init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * The entry passed in is stored only if the cell is still empty, and the method returns
         * the cell's content. So a thread that loses a race uses the winner's entry, even when its
         * own attempt succeeded and the winner's failed.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        /**
         * Errors stored at link time are rethrown on every use, so linking is never retried.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Calls the bootstrap with args and requires a CallSite whose target type equals args[2],
         * otherwise it throws. Non-Error throwables, including the exceptions from those two
         * checks, come out as BootstrapMethodError, so callers can cache them as a LinkageError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof java.lang.invoke.CallSite)) { throw new ClassCastException(); } if (!(((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2]))) { throw new java.lang.invoke.WrongMethodTypeException(); } return result; }
            catch (Error e) { throw e; }
            catch (Throwable cause) { throw new BootstrapMethodError(cause); }
        }
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); }
            catch (Error e) { throw e; }
            catch (Throwable cause) { throw new BootstrapMethodError(cause); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // Prefers a LinkageError cause. Otherwise it picks IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError by the exception's kind, defaulting to
            // IncompatibleClassChangeError, and records the original cause, or the exception
            // itself when there is none.
            if (e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); } LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); } if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); } if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
            error.initCause((e.getCause() == null ? e : e.getCause()));
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
