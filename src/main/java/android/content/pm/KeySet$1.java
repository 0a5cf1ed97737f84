/*
 * Builds KeySet objects and arrays for Parcel unparceling, but each public entry point reaches its
 * real body only through a CallSite produced by InvokeDynamicSupport's bootstrap methods. The
 * constructor first fetches per-instance data from the init call site into __robo_data__, then
 * runs the empty constructor body through its own call site. createFromParcel and newArray each
 * link a call site once, handing the bootstrap a special handle to the matching private $$robo$$
 * body, then invoke the returned target exactly. Linkage keeps nine static cells shared by all
 * instances, each caching either its linked result or the LinkageError from the first attempt.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Satisfies ShadowedObject through $$robo$getData, which returns the data the init call site
 * produced for this instance.
 */
@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class KeySet$1
        implements Parcelable.Creator<android.content.pm.KeySet>, ShadowedObject{
    /**
     * Empty constructor body; it is reached through the special handle in cell 2 and the call site
     * in cell 0.
     */
    private void $$robo$$android_content_pm_KeySet_1$__constructor__() {
    }

    /**
     * Unparceling body, delegating entirely to KeySet.readFromParcel; it is looked up by name only
     * in createFromParcelHandle.
     */
    private final android.content.pm.KeySet $$robo$$android_content_pm_KeySet_1$createFromParcel(Parcel source) {
        return   android.content.pm.KeySet.readFromParcel(source);
    }

    /**
     * Allocates an array of null entries; a negative size throws NegativeArraySizeException.
     */
    private final android.content.pm.KeySet[] $$robo$$android_content_pm_KeySet_1$newArray(int size) {
        return new   KeySet[size];
    }

    /**
     * Calls the empty body directly, bypassing every call site.
     */
    private void __constructor__() {
    $$robo$$android_content_pm_KeySet_1$__constructor__();}

    /**
     * Order matters: __robo_data__ is filled before the constructor call site runs, so the
     * constructor target runs on an instance whose data is already set.
     */
    KeySet$1() {
        $$robo$init();
    callConstructor(this);
    }

    @Override
    public  android.content.pm.KeySet createFromParcel(Parcel source) {
    // Goes through call site cell 3 instead of the private body; any throwable from the target
    // propagates unchanged, checked or not.
    return callCreateFromParcel(this, source);}

    @Override
    public  android.content.pm.KeySet[] newArray(int size) {
    // Goes through call site cell 5; the target decides what array is returned.
    return callNewArray(this, size);}

    protected void $$robo$init() {
    // The null check means data is fetched at most once per instance, unless the init target
    // itself returns null.
    if (this.__robo_data__ == null) {
    this.__robo_data__ = callInit(this);}}

    /**
     * Transient, so Java serialization skips it and a deserialized instance holds null here.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
    return  this.__robo_data__;}

    /**
     * Cell 0 caches the constructor CallSite, bootstrapped with the name __constructor__, the
     * (KeySet$1)void type, the body handle and a trailing 0. A LinkageError is cached instead, so
     * every later construction rethrows that same error without retrying.
     */
    private static void callConstructor(KeySet$1 instance) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);}
            catch (LinkageError error) {linkage = Linkage.keep(0, null, error);}}
        // invokeExact needs the target type to be exactly (KeySet$1)void, which Linkage.site
        // checked when linking.
        try {((CallSite) linkage.get()).getTarget().invokeExact(instance);}
        catch (Throwable cause) {throw Linkage.<RuntimeException> pass(cause);}}

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; reflective failures become the
     * matching LinkageError via Linkage.failure and are cached like any other result.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);}
            catch (ReflectiveOperationException cause) {linkage = Linkage.keep(1, null, Linkage.failure(cause));}
            catch (LinkageError error) {linkage = Linkage.keep(1, null, error);}}
        return (MethodHandle) linkage.get();}

    private static MethodType bootstrapType() {
        // Parameter order mirrors the arguments passed to Linkage.site after the bootstrap:
        // lookup, name, site type, target handle, int.
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});}

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {KeySet$1.class});}

    /**
     * findSpecial with KeySet$1 as caller binds the private body without virtual dispatch; the
     * receiver becomes the first parameter, so the handle's type equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeySet$1.class, "$$robo$$android_content_pm_KeySet_1$__constructor__", noArgVoidType(), KeySet$1.class), null);}
            catch (ReflectiveOperationException cause) {linkage = Linkage.keep(2, null, Linkage.failure(cause));}
            catch (LinkageError error) {linkage = Linkage.keep(2, null, error);}}
        return (MethodHandle) linkage.get();}

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] {});}

    /**
     * Cell 3 holds the call site for createFromParcel, built from the body handle in cell 4; its
     * type (KeySet$1, Parcel)KeySet must match the invokeExact below exactly.
     */
    private static  android.content.pm.KeySet callCreateFromParcel(KeySet$1 instance, Parcel source) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(3)) == null) {
            try {linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);}
            catch (LinkageError error) {linkage = Linkage.keep(3, null, error);}}
        try {return ( android.content.pm.KeySet) ((CallSite) linkage.get()).getTarget().invokeExact(instance, source);}
        catch (Throwable cause) {throw Linkage.<RuntimeException> pass(cause);}}

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType( android.content.pm.KeySet.class, new Class<?>[] {KeySet$1.class, Parcel.class});}

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(4)) == null) {
            try {linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeySet$1.class, "$$robo$$android_content_pm_KeySet_1$createFromParcel", createFromParcelType(), KeySet$1.class), null);}
            catch (ReflectiveOperationException cause) {linkage = Linkage.keep(4, null, Linkage.failure(cause));}
            catch (LinkageError error) {linkage = Linkage.keep(4, null, error);}}
        return (MethodHandle) linkage.get();}

    private static MethodType createFromParcelType() {
        return MethodType.methodType( android.content.pm.KeySet.class, new Class<?>[] {Parcel.class});}

    /**
     * Cell 5 holds the call site for newArray, built from the body handle in cell 6, with site
     * type (KeySet$1, int)KeySet[].
     */
    private static  android.content.pm.KeySet[] callNewArray(KeySet$1 instance, int size) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(5)) == null) {
            try {linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);}
            catch (LinkageError error) {linkage = Linkage.keep(5, null, error);}}
        try {return ( android.content.pm.KeySet[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);}
        catch (Throwable cause) {throw Linkage.<RuntimeException> pass(cause);}}

    private static MethodType newArraySiteType() {
        return MethodType.methodType( android.content.pm.KeySet[].class, new Class<?>[] {KeySet$1.class, int.class});}

    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(6)) == null) {
            try {linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeySet$1.class, "$$robo$$android_content_pm_KeySet_1$newArray", newArrayType(), KeySet$1.class), null);}
            catch (ReflectiveOperationException cause) {linkage = Linkage.keep(6, null, Linkage.failure(cause));}
            catch (LinkageError error) {linkage = Linkage.keep(6, null, error);}}
        return (MethodHandle) linkage.get();}

    private static MethodType newArrayType() {
        return MethodType.methodType( android.content.pm.KeySet[].class, new Class<?>[] {int.class});}

    /**
     * Cell 7 holds the init call site; unlike the others its bootstrap gets only lookup, the name
     * initializing and the site type, with no target handle.
     */
    private static Object callInit(KeySet$1 instance) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(7)) == null) {
            try {linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);}
            catch (LinkageError error) {linkage = Linkage.keep(7, null, error);}}
        try {return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);}
        catch (Throwable cause) {throw Linkage.<RuntimeException> pass(cause);}}

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type is given by
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(8)) == null) {
            try {linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);}
            catch (ReflectiveOperationException cause) {linkage = Linkage.keep(8, null, Linkage.failure(cause));}
            catch (LinkageError error) {linkage = Linkage.keep(8, null, error);}}
        return (MethodHandle) linkage.get();}

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});}

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[] {KeySet$1.class});}

    // Caches each linked handle or call site, or the error from linking it, once per cell.
    private static final class Linkage {
        /**
         * Indices 0 to 8: call sites in 0, 3, 5 and 7; bootstrap handles in 1 and 8; body handles
         * in 2, 4 and 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {this.value = value;
        this.error = error;}

        static Linkage keep(int index, Object value, LinkageError error) {
            // The first writer wins; under a race both threads may link, but the loser's result is
            // discarded and every caller gets the stored one.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);}

        Object get() {
            // A cached failure is rethrown as the same error object on every call.
            if (error != null) {throw error;}
            return value;}

        /**
         * arguments[2] must be the requested MethodType; a returned CallSite whose target type
         * differs throws WrongMethodTypeException. Errors pass through, other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {throw new ClassCastException();}
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {throw new WrongMethodTypeException();}
                return callSite;}
            catch (Error cause) {throw cause;}
            catch (Throwable cause) {throw new BootstrapMethodError(cause);}}

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
         * result to the Class in arguments[2] via an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}
            catch (Error cause) {throw cause;}
            catch (Throwable cause) {throw new BootstrapMethodError(cause);}}

        /**
         * A wrapped LinkageError is returned as is. Otherwise, for example, a
         * NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same message
         * and that exception as cause; unmatched kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {return (LinkageError) cause.getCause();}
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {error = new IllegalAccessError(cause.getMessage());}
            if (cause instanceof NoSuchMethodException) {error = new NoSuchMethodError(cause.getMessage());}
            if (cause instanceof NoSuchFieldException) {error = new NoSuchFieldError(cause.getMessage());}
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;}

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {throw (T) cause;}}
}
