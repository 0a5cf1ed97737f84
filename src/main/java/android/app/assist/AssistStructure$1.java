/*
 * Serves as the Parcelable creator for AssistStructure, but its constructor, createFromParcel and
 * newArray do not run their bodies directly. Each one builds a CallSite once, through a bootstrap
 * method looked up in InvokeDynamicSupport and given a handle to the matching private $$robo$$
 * method, then invokes that site's target. Linkage caches every looked-up handle or call site in a
 * fixed slot of one shared array, or caches the LinkageError raised while getting it, so later
 * calls reuse the cached entry and a failure is rethrown on every call. Construction fills
 * __robo_data__ through a separate "initializing" site before the constructor site runs.
 */
package android.app.assist;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AssistStructure$1 implements Parcelable.Creator<AssistStructure>, ShadowedObject{
/**
 * Holds whatever the init site returns; $$robo$init assigns it only while it is still null.
 */
public transient java.lang.Object __robo_data__;
private void $$robo$$android_app_assist_AssistStructure_1$__constructor__() {  }
  /**
   * Reached only through createFromParcelHandle (slot 4); it reads the whole structure from the
   * parcel.
   */
  private final AssistStructure $$robo$$android_app_assist_AssistStructure_1$createFromParcel(Parcel parcel) {
    return new AssistStructure(parcel);
  }
  /**
   * The array's slots are all null; a negative size throws NegativeArraySizeException.
   */
  private final AssistStructure[] $$robo$$android_app_assist_AssistStructure_1$newArray(int size) {
    return new AssistStructure[size];
  }
private void __constructor__() {
  $$robo$$android_app_assist_AssistStructure_1$__constructor__();
}

  /**
   * Data is set first, so the constructor site's target already sees __robo_data__ populated.
   */
  AssistStructure$1(){
    $$robo$init();
    {
      constructorSite(this);
    }
  }

  @java.lang.Override
  public AssistStructure createFromParcel (final Parcel parcel){
    return createFromParcelSite(this, parcel);
  }

  @java.lang.Override
  public AssistStructure[] newArray (final int size){
    return newArraySite(this, size);
  }

  /**
   * The null guard stops a repeated call from replacing data that was already produced.
   */
  protected  void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }
  public  java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
/**
 * Slot 0 holds the call site, built with the name "__constructor__", the type
 * (AssistStructure$1)void, the private constructor handle and 0. A LinkageError is cached in the
 * slot, and any throwable leaves through pass unchecked.
 */
private static void constructorSite(AssistStructure$1 instance) {
try {Linkage myLinkage = Linkage.cells.get(0);
if (myLinkage == null) {try { myLinkage = Linkage.keep(0,
Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__", constructorType(), constructorHandle(), 0), null);} catch (LinkageError e) {myLinkage = Linkage.keep(0, null, e); } }
((CallSite) myLinkage.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {throw Linkage.pass(t); }}
/**
 * Slot 1 caches the bootstrap handle. A ReflectiveOperationException is turned into a LinkageError
 * by failure and cached, so the lookup is not retried.
 */
private static MethodHandle bootstrapHandle() {
  final Linkage myLinkage = Linkage.cells.get(1);
  if (myLinkage == null) {
    try { return (MethodHandle) Linkage.keep(1 ,
MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(1, null, e).get(); }
  } else {
    return (MethodHandle) myLinkage.get();
}}
/**
 * The last two parameters match the target handle and the int that each site call passes after the
 * name and type.
 */
private static MethodType bootstrapType() {
  return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}
private static MethodType constructorType() {
  java.lang.Class<?>[] types = new java.lang.Class<?>[] { AssistStructure$1.class };
  return MethodType.methodType(void.class, types);
}
/**
 * findSpecial with AssistStructure$1 as the caller calls the private method without virtual
 * dispatch and prepends the receiver, so the handle type becomes (AssistStructure$1)void, the same
 * as constructorType.
 */
private static MethodHandle constructorHandle() {
  final Linkage myLinkage = Linkage.cells.get(2);
  if (myLinkage == null) {
    try { return (MethodHandle) Linkage.keep(2 ,
MethodHandles.lookup().findSpecial(AssistStructure$1.class, "$$robo$$android_app_assist_AssistStructure_1$__constructor__", noArgsType(), AssistStructure$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(2, null, e).get(); }
  } else {
    return (MethodHandle) myLinkage.get();
}}
private static MethodType noArgsType() {
  return MethodType.methodType(void.class);
}
/**
 * Slots 3 and 4 follow the constructor pattern. The cast to AssistStructure keeps the call's type
 * identical to createFromParcelSiteType, which invokeExact requires.
 */
private static AssistStructure createFromParcelSite(AssistStructure$1 instance, final Parcel parcel) {
try {Linkage myLinkage = Linkage.cells.get(3);
if (myLinkage == null) {try { myLinkage = Linkage.keep(3,
Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);} catch (LinkageError e) {myLinkage = Linkage.keep(3, null, e); } }
return (AssistStructure) ((CallSite) myLinkage.get()).getTarget().invokeExact(instance, parcel);
} catch (Throwable t) {throw Linkage.pass(t); }}
private static MethodType createFromParcelSiteType() {
  return MethodType.methodType(AssistStructure.class, AssistStructure$1.class, Parcel.class);
}
/**
 * After findSpecial adds the receiver, this handle's type is
 * (AssistStructure$1,Parcel)AssistStructure, which site checks against the site type.
 */
private static MethodHandle createFromParcelHandle() {
  final Linkage myLinkage = Linkage.cells.get(4);
  if (myLinkage == null) {
    try { return (MethodHandle) Linkage.keep(4 ,
MethodHandles.lookup().findSpecial(AssistStructure$1.class, "$$robo$$android_app_assist_AssistStructure_1$createFromParcel", createFromParcelType(), AssistStructure$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(4, null, e).get(); }
  } else {
    return (MethodHandle) myLinkage.get();
}}
private static MethodType createFromParcelType() {
  java.lang.Class<?>[] types = new java.lang.Class<?>[] { Parcel.class };
  return MethodType.methodType(AssistStructure.class, types);
}
/**
 * Slots 5 and 6. The size stays a primitive int, because boxing it would break the exact type
 * match.
 */
private static AssistStructure[] newArraySite(AssistStructure$1 instance, final int size) {
try {Linkage myLinkage = Linkage.cells.get(5);
if (myLinkage == null) {try { myLinkage = Linkage.keep(5,
Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray", newArraySiteType(), newArrayHandle(), 0), null);} catch (LinkageError e) {myLinkage = Linkage.keep(5, null, e); } }
return (AssistStructure[]) ((CallSite) myLinkage.get()).getTarget().invokeExact(instance, size);
} catch (Throwable t) {throw Linkage.pass(t); }}
private static MethodType newArraySiteType() {
  return MethodType.methodType(AssistStructure[].class, AssistStructure$1.class, int.class);
}
private static MethodHandle newArrayHandle() {
  final Linkage myLinkage = Linkage.cells.get(6);
  if (myLinkage == null) {
    try { return (MethodHandle) Linkage.keep(6 ,
MethodHandles.lookup().findSpecial(AssistStructure$1.class, "$$robo$$android_app_assist_AssistStructure_1$newArray", newArrayType(), AssistStructure$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(6, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(6, null, e).get(); }
  } else {
    return (MethodHandle) myLinkage.get();
}}
private static MethodType newArrayType() {
  java.lang.Class<?>[] types = new java.lang.Class<?>[] { int.class };
  return MethodType.methodType(AssistStructure[].class, types);
}
/**
 * Slot 7 uses bootstrapInit with only a lookup, a name and a type, and passes no target handle.
 */
private static java.lang.Object initSite(AssistStructure$1 instance) {
try {Linkage myLinkage = Linkage.cells.get(7);
if (myLinkage == null) {try { myLinkage = Linkage.keep(7, 
Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);} catch (LinkageError e) {myLinkage = Linkage.keep(7, null, e); } }
return (java.lang.Object) ((CallSite) myLinkage.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {throw Linkage.pass(t); }}
/**
 * Slot 8 caches the bootstrapInit handle, with the same failure caching as bootstrapHandle.
 */
private static MethodHandle bootstrapInitHandle() {
  final Linkage myLinkage = Linkage.cells.get(8);
  if (myLinkage == null) {
    try { return (MethodHandle) Linkage.keep(8 ,
MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(8, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(8, null, e).get(); }
  } else {
    return (MethodHandle) myLinkage.get();
}}
private static MethodType bootstrapInitType() {
  return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}
private static MethodType initSiteType() {
  return MethodType.methodType(java.lang.Object.class, AssistStructure$1.class);
}
/**
 * Each instance is an immutable pair: a resolved value, or the LinkageError that replaced it.
 */
private static final class Linkage {
    /**
     * The nine slots are indexed 0 to 8, one per handle or site. The atomic array publishes a
     * stored entry safely to other threads.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A cached error is thrown again on every lookup instead of returning a null value.
     */
    java.lang.Object get() {
      if (error != null) throw error;
      return value;
    }

    static java.lang.Object constant(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
            java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
        final Class<?> c = (Class<?>) arguments[2];
        final Object wrapped = bootstrap.invokeWithArguments(arguments);
        return java.lang.invoke.MethodHandles.identity(c).invoke(wrapped);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * arguments[2] is the expected MethodType. For example, the constructor site demands a target
     * of type (AssistStructure$1)void, and any other type throws WrongMethodTypeException. Errors
     * pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        final Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * compareAndSet installs an entry only into an empty slot. When two threads race, the first
     * entry stored wins and both callers get it back, and the loser's value is dropped.
     */
    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cause that is already a LinkageError is returned as it is. Otherwise the later checks
     * override the IncompatibleClassChangeError default; for example, NoSuchMethodException
     * becomes NoSuchMethodError. The new error's cause is the original cause, or the exception
     * itself when it has none.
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

    // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(t)".
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
