/*
 * Defines an Exception with a message whose construction Robolectric's InvokeDynamicSupport can
 * step into. The message constructor passes the message to Exception, then creates shadow data
 * through an "initializing" call site, then runs a "__constructor__" call site whose default
 * target is an empty body. Call sites and bootstrap handles are linked on first use and kept in
 * the static Linkage table, which all instances share. A failure to link is stored too, so each
 * later attempt rethrows that same error.
 */
package android.icu.text;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ArabicShapingException extends java.lang.Exception implements ShadowedObject {
	
        static long                 serialVersionUID = 5261531805497260490L;

	/**
	 * super(message) must come first, so Exception already holds the message when the shadow data
	 * and the constructor call site run.
	 */
	public  ArabicShapingException(final  java.lang.String message) {
		super(message);
		$$robo$init();
		callConstructor(this,message);
	}


@SuppressWarnings("unused")
    private void __constructor__(final java.lang.String message) {
// Forwards to the $$robo$$ body that the constructor call site is linked to.
$$robo$$android_icu_text_ArabicShapingException$__constructor__(message);
}

private void $$robo$$android_icu_text_ArabicShapingException$__constructor__(java.lang.String message) {
}

private static void callConstructor(ArabicShapingException self, java.lang.String message) {
Linkage linkage = Linkage.cells.get(0);
if (linkage == null) {
try {
// The bootstrap receives the lookup, the name, the (ArabicShapingException, String)void type, the
// direct handle to the empty body, and 0.
linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
} catch (LinkageError e) {
// The error is stored in slot 0, so later constructions rethrow it at linkage.get().
linkage = Linkage.keep(0, null, e);
}
}
try {
((CallSite) linkage.get()).getTarget().invokeExact(self, message);
} catch (Throwable t) {
throw Linkage.silentlyThrow(t);
}
}

private static MethodHandle bootstrapHandle() {
Linkage linkage = Linkage.cells.get(1);
if (linkage == null) {
try {
linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(1, null,e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType typeBootstrap() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,MethodType.class, MethodHandle.class, int.class);
}

private static MethodType constructorType() {
return MethodType.methodType(void.class, ArabicShapingException.class, String.class);
}

private static MethodHandle constructorHandle() {
Linkage linkage = Linkage.cells.get(2);
if (linkage == null) {
try {
// findSpecial binds this exact private method, so no subclass override can take its place.
linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ArabicShapingException.class, "$$robo$$android_icu_text_ArabicShapingException$__constructor__", roboConstructorType(), ArabicShapingException.class), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(2, null, e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType roboConstructorType() {
return MethodType.methodType(void.class, String.class);
}

protected void $$robo$init() {
// The data is created only once, even when initialization is reached more than once.
if (this.__robo_data__ == null) {
this.__robo_data__ = initData(this);
}
}

public Object $$robo$getData() {
return this.__robo_data__;
}

private static Object initData(ArabicShapingException self) {
Linkage linkage = Linkage.cells.get(3);
if (linkage == null) {
try {
// The init site is built from three bootstrap arguments: lookup, name and the
// (ArabicShapingException)Object type.
linkage = Linkage.keep(3, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (LinkageError e) {
linkage = Linkage.keep(3, null, e);
}
}
try {
return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
} catch (Throwable t) {
throw Linkage.silentlyThrow(t);
}
}

private static MethodHandle initHandle() {
Linkage linkage = Linkage.cells.get(4);
if (linkage == null) {
try {
linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(4, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(4, null, e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType bootstrapInitType() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodType initType() {
return MethodType.methodType(Object.class, ArabicShapingException.class);
}

/**
 * Creates an exception whose message is null and sets only shadow data, without running the
 * constructor call site.
 */
public  ArabicShapingException() {
$$robo$init();
}

/**
 * transient, so serializing the exception leaves this field out.
 */
public transient Object __robo_data__;

// Lazily linked values, one slot per call site; the first stored result wins.
private static final class Linkage {
final Object value;
final LinkageError error;
static final AtomicReferenceArray<Linkage> cells;

static {
// Five slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 init site, 4 init
// handle.
cells = new AtomicReferenceArray<>(5);
}

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(int index, Object next, LinkageError error) {
Linkage created = new Linkage(next, error);
// compareAndSet stores only into an empty slot, and reading back returns whichever value was
// stored first.
Linkage.cells.compareAndSet(index, null, created);
return Linkage.cells.get(index);
}

Object get() {
if (this.error != null) {
// A cached failure is thrown again on every access.
throw this.error;
}
return this.value;
}

static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object site = bootstrap.invokeWithArguments(arguments);
if (!(site instanceof CallSite)) {
throw new ClassCastException();
} else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return site;
} catch (Error fail) {
throw fail;
} catch (Throwable fail2) {
// Checked or runtime failures from the bootstrap become BootstrapMethodError, and Errors are
// rethrown as they are.
throw new BootstrapMethodError(fail2);
}
}

@SuppressWarnings({"unused", "RedundantSuppression"})
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
// The bootstrap must take at least two parameters, the first of which is a Lookup.
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error fail) {
throw fail;
} catch (Throwable fail2) {
throw new BootstrapMethodError(fail2);
}
}

static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) {
// A LinkageError cause is returned as is, and other failures are mapped to the matching
// LinkageError subclass, with IncompatibleClassChangeError as the fallback.
return (LinkageError) e.getCause();
}

LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
failure = new IllegalAccessError(e.getMessage());
}
if (e instanceof NoSuchMethodException) {
failure = new NoSuchMethodError(e.getMessage());
}
if (e instanceof NoSuchFieldException) {
failure = new NoSuchFieldError(e.getMessage());
}
return (LinkageError) failure.initCause(e.getCause() == null ? e : e.getCause());
}

static <T extends Throwable> RuntimeException silentlyThrow(Throwable throwable) throws T{
// Casting to the type variable T hides a checked exception from the compiler, so the caller's
// throw rethrows the original object.
throw (T) throwable;
}
}
}
