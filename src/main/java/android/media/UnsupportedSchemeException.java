/*
 * Defines the exception thrown for an unsupported DRM scheme, with Robolectric hooks that route
 * construction and per-instance data setup through method handles. The String constructor calls
 * the superclass, fills __robo_data__ through $$robo$init, then hands the message to a call site
 * built by InvokeDynamicSupport.bootstrap. Each call site or handle is resolved once and cached in
 * a shared five-slot Linkage table, and a failure is cached too, so later calls rethrow the same
 * error.
 */
package android.media;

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
 * <code>UnsupportedSchemeException</code> is thrown when a DRM scheme is not supported.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
            + " for it")
public class UnsupportedSchemeException extends MediaDrmException implements
        ShadowedObject {
    /**
     * Passed as a method handle to the bootstrap in invokeConstructor; constructorHandle looks it
     * up by this exact name and a (String)void type, so renaming it or changing its parameters
     * makes linkage fail.
     */
    private void $$robo$$android_media_UnsupportedSchemeException$__constructor__(String detailMessage) {
    }

    private void __constructor__(String detailMessage) {
        $$robo$$android_media_UnsupportedSchemeException$__constructor__(detailMessage);
    }

/**
 * Holds the value returned by invokeInit and stays null until $$robo$init fills it; transient
 * keeps it out of default Java serialization.
 */
public transient java.lang.Object __robo_data__;
  public UnsupportedSchemeException(String detailMessage) {
    super(detailMessage);
    $$robo$init();
        invokeConstructor(this, detailMessage);
  }
  public UnsupportedSchemeException() {
    $$robo$init();
  }
  @Override
  protected void $$robo$init() {
    // The null check means a second call keeps the first value instead of invoking the init call
    // site again.
    if (__robo_data__ == null) {
        __robo_data__ = invokeInit(this);
    }
  }
  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

/**
 * Builds the slot 0 call site once, passing the name __constructor__, the
 * (UnsupportedSchemeException,String)void type, the private constructor handle and the int 0.
 * invokeExact requires arguments matching that type exactly.
 */
private static void invokeConstructor(UnsupportedSchemeException instance, String detailMessage) {
Linkage linkage = Linkage.cells.get(0);
if (linkage == null) {
try {
  linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
} catch (final LinkageError error) {
  // The cached error makes every later construction rethrow it from Linkage.get instead of
  // retrying.
  linkage = Linkage.keep(0, null, error);
}
}

try {
  ((CallSite)linkage.get()).getTarget().invokeExact(instance, detailMessage);
} catch (final Throwable throwable) {
throw Linkage.pass(throwable);
}
}

/**
 * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap; lookup exceptions become LinkageErrors
 * through failure and are cached the same way.
 */
private static MethodHandle bootstrapHandle() {
Linkage linkage = Linkage.cells.get(1);
if (linkage == null) {
try {
  linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
} catch (final ReflectiveOperationException exception) {
  linkage = Linkage.keep(1, null, Linkage.failure(exception));
} catch (final LinkageError error) {
  linkage = Linkage.keep(1, null, error);
}
}

return (MethodHandle)linkage.get();
}

/**
 * Matches the five arguments given to site in invokeConstructor: Lookup, name, type, handle and
 * int.
 */
private static MethodType bootstrapType() {
final Class<?>[] rtypes = new Class<?>[5];
rtypes[0] = MethodHandles.Lookup.class;
rtypes[1] = String.class;
rtypes[2] = MethodType.class;
rtypes[3] = MethodHandle.class;
rtypes[4] = int.class;
                 return MethodType.methodType(CallSite.class, rtypes);
            }

private static MethodType constructorType() {
final Class<?>[] rtypes = new Class<?>[2];
rtypes[0] = UnsupportedSchemeException.class;
rtypes[1] = String.class;
return  MethodType.methodType(void.class, rtypes);
            }

/**
 * findSpecial with this class as caller binds the private method without virtual dispatch, and the
 * handle takes the receiver first.
 */
private static MethodHandle constructorHandle() {
Linkage linkage = Linkage.cells.get(2);
if (linkage == null) {
try {
  linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(UnsupportedSchemeException.class, "$$robo$$android_media_UnsupportedSchemeException$__constructor__", specialType(), UnsupportedSchemeException.class), null);
} catch (final ReflectiveOperationException exception) {
  linkage = Linkage.keep(2, null, Linkage.failure(exception));
} catch (final LinkageError error) {
  linkage = Linkage.keep(2, null, error);
}
}

return (MethodHandle)linkage.get();
}

private static MethodType specialType() {
final Class<?>[] rtypes = new Class<?>[1];
rtypes[0] = String.class;
return  MethodType.methodType(void.class, rtypes);
            }

/**
 * Same pattern in slot 3, with the name initializing and type (UnsupportedSchemeException)Object;
 * the result becomes __robo_data__.
 */
private static java.lang.Object invokeInit(UnsupportedSchemeException instance) {
Linkage linkage = Linkage.cells.get(3);
if (linkage == null) {
try {
  linkage = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (final LinkageError error) {
  linkage = Linkage.keep(3, null, error);
}
}

try {
  return (java.lang.Object) ((CallSite)linkage.get()).getTarget().invokeExact(instance);
} catch (final Throwable throwable) {
throw Linkage.pass(throwable);
}
}

private static MethodHandle initBootstrapHandle() {
Linkage linkage = Linkage.cells.get(4);
if (linkage == null) {
try {
  linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
} catch (final ReflectiveOperationException exception) {
  linkage = Linkage.keep(4, null, Linkage.failure(exception));
} catch (final LinkageError error) {
  linkage = Linkage.keep(4, null, error);
}
}

return (MethodHandle)linkage.get();
}

private static MethodType initBootstrapType() {
final Class<?>[] rtypes = new Class<?>[3];
rtypes[0] = MethodHandles.Lookup.class;
rtypes[1] = String.class;
rtypes[2] = MethodType.class;
 return MethodType.methodType(CallSite.class, rtypes);
            }

private static MethodType initType() {
final Class<?>[] rtypes = new Class<?>[1];
rtypes[0] = UnsupportedSchemeException.class;
 return MethodType.methodType(Object.class, rtypes);
            }

/**
 * Slots 0 to 4 hold the constructor site, bootstrap handle, constructor handle, init site and init
 * bootstrap handle.
 */
private static final class Linkage {
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

final Object value;
final LinkageError error;

Linkage(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(final int slot, final Object value, final LinkageError error) {
// Only the first thread's compareAndSet wins a race; the loser returns the stored entry, so all
// callers share one value per slot.
cells.compareAndSet(slot, null, new Linkage(value, error));
return cells.get(slot);
}

Object get() {
if (error != null) {
throw error;
}
return value;
}

static Object site(final MethodHandle bootstrap, final Object... values) {
try {
final Object result = bootstrap.invokeWithArguments(values);
if (!(result instanceof CallSite)) {
throw new ClassCastException();
}
// values[2] is the requested MethodType, after the Lookup and the name.
if (!((CallSite)result).getTarget().type().equals(values[2])) {
throw new WrongMethodTypeException();
}
return result;
} catch (final Error exception) {
throw exception;
} catch (final Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}

static Object constant(final MethodHandle bootstrap, final Object... values) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>)values[2]).invoke(bootstrap.invokeWithArguments(values));
} catch (final Error exception) {
throw exception;
} catch (final Throwable throwable) {
throw new BootstrapMethodError(throwable);
}
}

/**
 * A LinkageError cause is returned as is; otherwise each reflective exception maps to its matching
 * error, with IncompatibleClassChangeError for any other.
 */
static LinkageError failure(final ReflectiveOperationException exception) {
if (exception.getCause() instanceof LinkageError) {
return (LinkageError)exception.getCause();
}

LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
if (exception instanceof IllegalAccessException) {
error = new IllegalAccessError(exception.getMessage());
}
if (exception instanceof NoSuchMethodException) {
error = new NoSuchMethodError(exception.getMessage());
}
if (exception instanceof NoSuchFieldException) {
error = new NoSuchFieldError(exception.getMessage());
}
// The chain keeps the reflective detail: the exception's own cause if present, else the exception
// itself.
error.initCause(exception.getCause() == null ? exception : exception.getCause());
return error;
}

/**
 * The cast to X is erased, so even a checked throwable is rethrown unchanged; the RuntimeException
 * return type lets callers write throw pass(...).
 */
static <X extends Throwable> RuntimeException pass(final Throwable throwable) throws X {
throw (X)throwable;
}
}
}
