/*
 * Parcelable creator for Spinner.SavedState whose constructor, createFromParcel and newArray never
 * run their bodies directly but go through lazily linked call sites. The constructor first fills
 * __robo_data__ through callInit and then invokes the constructor site. The public methods
 * delegate to callCreateFromParcel and callNewArray. Each call helper builds a CallSite once by
 * passing the lookup, a name, the site type and a findSpecial handle on the matching private
 * $$robo$$ body to InvokeDynamicSupport.bootstrap. The nested Linkage class caches that site, or
 * the error from linking it, in a fixed slot of a shared array, and the target the site holds
 * decides what runs.
 */
package android.widget;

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
 * Error Prone's DoNotMock makes its checker report attempts to mock this type; the string is the
 * message shown with that report.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Spinner$SavedState$1 implements Parcelable.Creator<Spinner.SavedState>, ShadowedObject {

  // Original bodies, reached through the instrumented call sites below.
  private void $$robo$$android_widget_Spinner_SavedState_1$__constructor__() {
  }

  /**
   * Builds a SavedState through its two-argument constructor, passing null as the second argument;
   * it is reached through the handle built in createFromParcelHandle.
   */
  private final Spinner.SavedState $$robo$$android_widget_Spinner_SavedState_1$createFromParcel(Parcel in) {
    return new Spinner.SavedState(in, null);
  }

  /**
   * Returns a new array whose size elements are all null; a negative size throws
   * NegativeArraySizeException.
   */
  private final Spinner.SavedState[] $$robo$$android_widget_Spinner_SavedState_1$newArray(int size) {
    return new Spinner.SavedState[size];
  }

  private void __constructor__() {
    $$robo$$android_widget_Spinner_SavedState_1$__constructor__();
  }

  Spinner$SavedState$1() {
    // $$robo$init runs first, so __robo_data__, which $$robo$getData exposes, is set before
    // callConstructor invokes whatever target the constructor site is bound to.
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public Spinner.SavedState createFromParcel(Parcel parcel) {
    // The target of the createFromParcel site, not this method, decides which code builds the
    // result.
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public Spinner.SavedState[] newArray(int i) {
    return callNewArray(this, i);
  }

  protected void $$robo$init() {
    // The null check makes the init site run once per instance; a second call keeps the existing
    // data.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Per-instance value returned by the bootstrapInit site; transient, so Java serialization skips
   * it.
   */
  public transient Object __robo_data__;


private static void callConstructor(Spinner$SavedState$1 creator) {
Linkage linked;
// A thread that finds slot 0 empty builds the site; racing builders meet in keep, and every thread
// then uses whichever Linkage was stored first.
if ( (linked = Linkage.cells.get(0)) == null) {
try {
// After the bootstrap come lookup, name, site type, target handle and a trailing 0, matching
// bootstrapType's five parameters; a LinkageError from site() or from resolving a handle is cached
// in slot 0, so later calls rethrow it instead of relinking.
linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__", constructorSiteType(),constructorHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(0, null, error);
} 
} 
// invokeExact needs the call's static type to equal the site type (Spinner$SavedState$1)void
// exactly; any Throwable, checked or not, leaves unchanged through pass.
try {
((CallSite)linked.get()).getTarget().invokeExact(creator);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodHandle bootstrapHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(1)) == null) {
try {
// Resolves InvokeDynamicSupport.bootstrap once into slot 1; failure turns reflective exceptions
// into a LinkageError so they are cached like other link errors.
linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(1, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(1, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType bootstrapType() {
Class<?>[] parameters = { 
MethodHandles.Lookup.class, String.class, MethodType.class,  MethodHandle.class, int.class };
return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}
/**
 * Site types list the receiver as their first parameter; the *HandleType methods omit it because
 * findSpecial adds it.
 */
private static MethodType constructorSiteType() {
Class<?>[] parameters = { 
Spinner$SavedState$1.class 
};
return MethodType.methodType(void.class, parameters);
}
private static MethodHandle constructorHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(2)) == null) {
try {
// findSpecial with this class as caller binds the private body without virtual dispatch, giving
// (Spinner$SavedState$1)void, equal to constructorSiteType.
linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Spinner$SavedState$1.class, "$$robo$$android_widget_Spinner_SavedState_1$__constructor__", constructorHandleType(),Spinner$SavedState$1.class),null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(2, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(2, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType constructorHandleType() {
Class<?>[] parameters = { 
};
return MethodType.methodType(void.class, parameters);
}
private static Spinner.SavedState callCreateFromParcel(Spinner$SavedState$1 creator, Parcel parcel) {
Linkage linked;
if ( (linked = Linkage.cells.get(3)) == null) {
try {
linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel", createFromParcelSiteType(),createFromParcelHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(3, null, error);
} 
} 
try {
// The cast to Spinner.SavedState is part of the exact call type; it must match
// createFromParcelSiteType's return type or invokeExact throws WrongMethodTypeException.
return (Spinner.SavedState)((CallSite)linked.get()).getTarget().invokeExact(creator, parcel);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodType createFromParcelSiteType() {
Class<?>[] parameters = { 
Spinner$SavedState$1.class, Parcel.class 
};
return MethodType.methodType(Spinner.SavedState.class, parameters);
}
private static MethodHandle createFromParcelHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(4)) == null) {
try {
linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Spinner$SavedState$1.class, "$$robo$$android_widget_Spinner_SavedState_1$createFromParcel", createFromParcelHandleType(),Spinner$SavedState$1.class),null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(4, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(4, null, error);
} 
} 
return (MethodHandle)linked.get();
}
/**
 * Example: (Parcel)SavedState here becomes (Spinner$SavedState$1, Parcel)SavedState once
 * findSpecial prepends the receiver, which is the type site() checks against
 * createFromParcelSiteType.
 */
private static MethodType createFromParcelHandleType() {
Class<?>[] parameters = { 
Parcel.class 
};
return MethodType.methodType(Spinner.SavedState.class, parameters);
}
private static Spinner.SavedState[] callNewArray(Spinner$SavedState$1 creator, int size) {
Linkage linked;
if ( (linked = Linkage.cells.get(5)) == null) {
try {
linked = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray", newArraySiteType(),newArrayHandle(), 0), null);
} catch (LinkageError error) {
linked = Linkage.keep(5, null, error);
} 
} 
try {
// Same pattern on slot 5; the array cast and the int argument must match newArraySiteType exactly.
return (Spinner.SavedState[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodType newArraySiteType() {
Class<?>[] parameters = { 
Spinner$SavedState$1.class, int.class 
};
return MethodType.methodType(Spinner.SavedState[].class, parameters);
}
private static MethodHandle newArrayHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(6)) == null) {
try {
linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(Spinner$SavedState$1.class, "$$robo$$android_widget_Spinner_SavedState_1$newArray", newArrayHandleType(),Spinner$SavedState$1.class),null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(6, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(6, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType newArrayHandleType() {
Class<?>[] parameters = { 
int.class 
};
return MethodType.methodType(Spinner.SavedState[].class, parameters);
}
private static Object callInit(Spinner$SavedState$1 creator) {
Linkage linked;
if ( (linked = Linkage.cells.get(7)) == null) {
try {
// bootstrapInitType has only three parameters, so this site gets lookup, the name "initializing"
// and its type, with no target handle or trailing int.
linked = Linkage.keep(7, Linkage.site(initHandle(),MethodHandles.lookup(),"initializing", initSiteType()), null);
} catch (LinkageError error) {
linked = Linkage.keep(7, null, error);
} 
} 
try {
return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(creator);
} catch (Throwable thrown) { throw Linkage.pass(thrown);} 
}
private static MethodHandle initHandle() {
Linkage linked;
if ( (linked = Linkage.cells.get(8)) == null) {
try {
linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
} catch (ReflectiveOperationException error) {
linked = Linkage.keep(8, null, Linkage.failure(error));
} catch (LinkageError error) {
linked = Linkage.keep(8, null, error);
} 
} 
return (MethodHandle)linked.get();
}
private static MethodType bootstrapInitType() {
Class<?>[] parameters = { 
MethodHandles.Lookup.class, String.class, MethodType.class 
};
return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}
private static MethodType initSiteType() {
Class<?>[] parameters = { 
Spinner$SavedState$1.class 
};
return MethodType.methodType(java.lang.Object.class, parameters);
}
// Caches linked call sites and handles per slot, remembering a failed link so it is rethrown on every use.
private static final class Linkage {
/**
 * One slot per cached item, indices 0 to 8 as used above; adding a site or handle needs an unused
 * index and a larger array.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value; this.error = error;
}
static Linkage keep(int index, Object value, LinkageError error) {
Linkage linkage = new Linkage(value, error);
// compareAndSet keeps the first stored Linkage and the read-back returns it, so a losing thread
// drops its own result, whether that was a success or a failure.
cells.compareAndSet(index, null, linkage);
return cells.get(index);
}
/**
 * Returns the cached value or rethrows the same cached error on every call, so a failed link is
 * never retried.
 */
Object get() { if (error == null) {
return value;
} else {
throw error;
}
}
/**
 * Runs the bootstrap with the given static arguments; an Error passes through as is, any other
 * Throwable is wrapped in BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap, Object... staticArgs) {
try {
Object site = bootstrap.invokeWithArguments(staticArgs);
if ( ! (site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
// staticArgs[2] is the site type, after lookup and name; a target of any other type would make the
// later invokeExact calls fail, so it is rejected here.
if ( ! ((CallSite) site).getTarget().type().equals(staticArgs[2])) throw new java.lang.invoke.WrongMethodTypeException();
return site;
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}
/**
 * Requires a bootstrap with at least two parameters, the first being Lookup, then runs it and
 * passes the result through identity for the class in staticArgs[2], which converts it to that
 * type or fails.
 */
static Object constant(MethodHandle bootstrap, Object... staticArgs) {
try {
if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bootstrap.invokeWithArguments(staticArgs));
}
catch (Error e) { throw e; }
catch (Throwable t) { throw new BootstrapMethodError(t); }
}
static LinkageError failure(ReflectiveOperationException e) {
// A LinkageError cause is reused as is; otherwise IllegalAccessException maps to
// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
// NoSuchFieldError, and anything else to IncompatibleClassChangeError.
if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
LinkageError it = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) it = new IllegalAccessError(e.getMessage());
if (e instanceof NoSuchMethodException) it = new NoSuchMethodError(e.getMessage());
if (e instanceof NoSuchFieldException) it = new NoSuchFieldError(e.getMessage());
// The cause is the underlying cause when there is one, else the reflective exception itself, so
// the lookup failure's stack is kept.
it.initCause(e.getCause() == null ? e : e.getCause());
return it;
}
@SuppressWarnings({"raw", "unchecked"})
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
throw  (T)t;
}}

}
