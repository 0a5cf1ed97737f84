/*
 * Defines the Android base runtime exception so that each of its four constructors runs the
 * superclass constructor, attaches per-instance data, and then routes the constructor call through
 * a dynamically linked call site. The data comes from a call site bootstrapped by
 * InvokeDynamicSupport.bootstrapInit under the name "initializing". Each constructor site is
 * bootstrapped by InvokeDynamicSupport.bootstrap under the name "__constructor__", with a handle
 * to an empty private method of matching parameters as its target argument. Every call site and
 * method handle is resolved lazily on first use and cached in one of eleven slots of
 * Linkage.cells, shared by all instances and threads. A linking failure is cached too, so each
 * later use of that slot rethrows the same error.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The {@link android.util.AndroidRuntimeException} class is the base class of all
 * runtime exceptions within the Android system.
 */
public class AndroidRuntimeException extends RuntimeException implements ShadowedObject
{// INSTRUMENTED

/**************************************************
* Injected for indy instrumentation
*/
public transient Object __robo_data__;

/**
 * Fills __robo_data__ from callInitializing. The null check runs the initializing call site once
 * per instance, or again if it returned null. The field is transient, so Java serialization of the
 * exception leaves it out.
 */
protected void $$robo$init() {
if (__robo_data__ == null) {
__robo_data__ = callInitializing(this);
}
}

/*****************************************************/

    /**
     * Creates a new {@link android.util.AndroidRuntimeException} with no detail message.
     */
public AndroidRuntimeException ()
{
super();
// Runs before the constructor call site so the site receives an instance whose data is already
// set.
$$robo$init();
// Dispatches through the call site cached in slot 0, whose bootstrap was given a handle to the
// empty no-argument method below.
callNoArgConstructor(this);
}

private void $$robo$$android_util_AndroidRuntimeException$__constructor__ ()
{
}

private void __constructor__() { $$robo$$android_util_AndroidRuntimeException$__constructor__(); }
private void __constructor__(String name) { $$robo$$android_util_AndroidRuntimeException$__constructor__(name); }
private void __constructor__(String name, Throwable cause) { $$robo$$android_util_AndroidRuntimeException$__constructor__(name, cause); }
private void __constructor__(Exception cause) { $$robo$$android_util_AndroidRuntimeException$__constructor__(cause); }

    /**
     * Construct a {@link android.util.AndroidRuntimeException} instance with a
     * detail message
     * @param name detail message
     */
public AndroidRuntimeException (String name)
{
super(name);
$$robo$init();
callStringConstructor(this, name);
}

private void $$robo$$android_util_AndroidRuntimeException$__constructor__ (String name)
{
}

    /**
     * Construct a {@link android.util.AndroidRuntimeException} instance with a
     * detail message
     * @param name detail message
     * @param cause original exception cause
     */
public AndroidRuntimeException (String name, Throwable cause)
{
super(name, cause);
$$robo$init();
callStringThrowableConstructor(this, name, cause);
}

private void $$robo$$android_util_AndroidRuntimeException$__constructor__ (String name, Throwable cause)
{
}

    /**
     * Construct a {@link android.util.AndroidRuntimeException} instance with a
     * detail message
     *@param cause original exception cause
     */
public AndroidRuntimeException (Exception cause)
{
super(cause);
$$robo$init();
callExceptionConstructor(this, cause);
}

private void $$robo$$android_util_AndroidRuntimeException$__constructor__ (Exception cause)
{
}

/**
 * Returns the data set by $$robo$init during construction.
 */
public Object $$robo$getData() {
return __robo_data__;
}

/**************************************************
* Injected for indy instrumentation
*/
private static void callNoArgConstructor(AndroidRuntimeException instance) {
// A null slot means the site is not linked yet. Two threads may both link it, but keep stores only
// the first result, so both continue with the same cached Linkage.
Linkage linked = Linkage.cells.get(0);
if (linked == null) {
try {
// InvokeDynamicSupport.bootstrap receives (lookup, name, site type, target handle, 0), matching
// bootstrapType. site checks the returned target's type against the third argument.
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), noArgConstructorHandle(), 0), null);
} catch (LinkageError e) {
// Only LinkageError is caught here. site wraps every non-Error failure in BootstrapMethodError,
// which is a LinkageError, and errors cached in slots 1 or 2 also surface here through get(). So
// all of these are cached in slot 0 and rethrown on each later call.
linked = Linkage.keep(0, null, e);
}
}
// invokeExact needs the exact static type (AndroidRuntimeException)void declared by
// constructorSiteType. Any Throwable from the target, checked or not, is rethrown unchanged by
// pass.
try {
((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable e) {
throw Linkage.pass(e);
}
}

/**
 * Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by all four constructor sites.
 */
private static MethodHandle bootstrapHandle() {
Linkage linked = Linkage.cells.get(1);
if (linked == null) {
try {
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (ReflectiveOperationException e) {
// A reflective failure, such as a missing method, is turned into the matching LinkageError before
// caching.
linked = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(1, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
// The shape (Lookup, String, MethodType, MethodHandle, int) returning CallSite must match the
// static method exactly, or findStatic throws NoSuchMethodException.
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}

private static MethodType constructorSiteType() {
return MethodType.methodType(void.class, AndroidRuntimeException.class);
}

private static MethodHandle noArgConstructorHandle() {
Linkage linked = Linkage.cells.get(2);
if (linked == null) {
try {
// findSpecial with this class as special caller binds the private empty method directly, without
// virtual dispatch. The lookup is created inside this class, which is what grants private access.
// The receiver becomes the first parameter, so the handle's type equals constructorSiteType.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AndroidRuntimeException.class, "$$robo$$android_util_AndroidRuntimeException$__constructor__", noArgConstructorType(), AndroidRuntimeException.class), null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(2, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType noArgConstructorType() {
return MethodType.methodType(void.class);
}

/**
 * Same pattern as callNoArgConstructor, using slot 3 for the site and slot 4 for the target
 * handle.
 */
private static void callStringConstructor(AndroidRuntimeException instance, String name) {
Linkage linked = Linkage.cells.get(3);
if (linked == null) {
try {
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringSiteType(), stringConstructorHandle(), 0), null);
} catch (LinkageError e) {
linked = Linkage.keep(3, null, e);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(instance, name);
} catch (Throwable e) {
throw Linkage.pass(e);
}
}

/**
 * The receiver comes first, then the constructor's parameter. The handle from
 * stringConstructorHandle has exactly this type, which site verifies.
 */
private static MethodType stringSiteType() {
return MethodType.methodType(void.class, AndroidRuntimeException.class, String.class);
}

private static MethodHandle stringConstructorHandle() {
Linkage linked = Linkage.cells.get(4);
if (linked == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AndroidRuntimeException.class, "$$robo$$android_util_AndroidRuntimeException$__constructor__", stringConstructorType(), AndroidRuntimeException.class), null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(4, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(4, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType stringConstructorType() {
return MethodType.methodType(void.class, String.class);
}

/**
 * Same pattern, using slot 5 for the site and slot 6 for the target handle.
 */
private static void callStringThrowableConstructor(AndroidRuntimeException instance, String name, Throwable cause) {
Linkage linked = Linkage.cells.get(5);
if (linked == null) {
try {
linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringThrowableSiteType(), stringThrowableConstructorHandle(), 0), null);
} catch (LinkageError e) {
linked = Linkage.keep(5, null, e);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(instance, name, cause);
} catch (Throwable e) {
throw Linkage.pass(e);
}
}

/**
 * Must equal the type of the findSpecial handle for the (String, Throwable) method with the
 * receiver prepended.
 */
private static MethodType stringThrowableSiteType() {
return MethodType.methodType(void.class, AndroidRuntimeException.class, String.class, Throwable.class);
}

private static MethodHandle stringThrowableConstructorHandle() {
Linkage linked = Linkage.cells.get(6);
if (linked == null) {
try {
linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AndroidRuntimeException.class, "$$robo$$android_util_AndroidRuntimeException$__constructor__", stringThrowableConstructorType(), AndroidRuntimeException.class), null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(6, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(6, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType stringThrowableConstructorType() {
return MethodType.methodType(void.class, String.class, Throwable.class);
}

/**
 * Same pattern, using slot 7 for the site and slot 8 for the target handle. The parameter type
 * stays Exception, not Throwable.
 */
private static void callExceptionConstructor(AndroidRuntimeException instance, Exception cause) {
Linkage linked = Linkage.cells.get(7);
if (linked == null) {
try {
linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", exceptionSiteType(), exceptionConstructorHandle(), 0), null);
} catch (LinkageError e) {
linked = Linkage.keep(7, null, e);
}
}
try {
((CallSite) linked.get()).getTarget().invokeExact(instance, cause);
} catch (Throwable e) {
throw Linkage.pass(e);
}
}

private static MethodType exceptionSiteType() {
return MethodType.methodType(void.class, AndroidRuntimeException.class, Exception.class);
}

private static MethodHandle exceptionConstructorHandle() {
Linkage linked = Linkage.cells.get(8);
if (linked == null) {
try {
linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(AndroidRuntimeException.class, "$$robo$$android_util_AndroidRuntimeException$__constructor__", exceptionConstructorType(), AndroidRuntimeException.class), null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(8, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(8, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType exceptionConstructorType() {
return MethodType.methodType(void.class, Exception.class);
}

/**
 * Unlike the constructor sites, this one is bootstrapped with only (lookup, name, type) and no
 * target handle. The resulting target maps the instance to the value stored in __robo_data__.
 */
private static Object callInitializing(AndroidRuntimeException self) {
Linkage linked = Linkage.cells.get(9);
if (linked == null) {
try {
linked = Linkage.keep(9, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
} catch (LinkageError e) {
linked = Linkage.keep(9, null, e);
}
}
try {
// The (Object) cast makes the call's static return type Object, so invokeExact matches
// initializingSiteType exactly.
return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
} catch (Throwable e) {
throw Linkage.pass(e);
}
}

/**
 * Resolves InvokeDynamicSupport.bootstrapInit once into slot 10. Its type has three parameters,
 * unlike the five of bootstrapType.
 */
private static MethodHandle initializingBootstrapHandle() {
Linkage linked = Linkage.cells.get(10);
if (linked == null) {
try {
linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
} catch (ReflectiveOperationException e) {
linked = Linkage.keep(10, null, Linkage.failure(e));
} catch (LinkageError e) {
linked = Linkage.keep(10, null, e);
}
}
return (MethodHandle) linked.get();
}

private static MethodType initializingBootstrapType() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodType initializingSiteType() {
return MethodType.methodType(Object.class, AndroidRuntimeException.class);
}

/**
 * Holds either a resolved value or the LinkageError that resolving it produced. Slots 0, 3, 5, 7
 * are constructor sites; 2, 4, 6, 8 are their target handles; 1 and 10 are the bootstrap handles;
 * 9 is the initializing site.
 */
private static final class Linkage {

    /**
     * Eleven entries cover indices 0 to 10. The atomic array publishes each stored Linkage safely
     * across threads.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and the exception itself as cause. If the exception's cause is already a
     * LinkageError, that cause is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    /**
     * Never returns normally. The RuntimeException return type only lets callers write "throw
     * Linkage.pass(e)" so the compiler treats the catch block as ending in a throw.
     */
    static RuntimeException pass(Throwable t) {
        throw Linkage.<RuntimeException>raise(t);
    }

    /**
     * T is inferred as RuntimeException from pass. Because the cast is erased, a checked Throwable
     * escapes without a throws clause and no ClassCastException occurs.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T raise(Throwable t) throws T {
        throw (T) t;
    }

    private final Object value;

    private final LinkageError error;

    /**
     * Exactly one of the two is meaningful: get() checks error first and ignores value when error
     * is set.
     */
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * Errors from the bootstrap propagate unchanged. Any other Throwable, including the
     * ClassCastException and WrongMethodTypeException thrown below, is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            // args[2] is the requested site type. For the String constructor, for example, the
            // target must be exactly (AndroidRuntimeException, String)void.
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet from null lets the first stored Linkage win, including a cached error. A
        // later successful attempt for the same slot cannot replace it.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }

    Object get() {
        // A failed slot throws the same LinkageError instance on every call, so the failure lasts
        // as long as the loaded class.
        if (error != null) {
            throw error;
        }
        return value;
    }
}
/*****************************************************/

}
