/*
 * Treats a setting value as valid unless ComponentName.unflattenFromString throws
 * NullPointerException on it, and reaches that check only through a validate call site.
 * Construction first stores the init call site's result in __robo_data__ and then runs a
 * constructor call site. The constructor and validate sites are bootstrapped by
 * InvokeDynamicSupport.bootstrap with a handle to the matching private body, and the target of the
 * returned site decides whether that body runs. Bootstrap handles, body handles and sites are each
 * resolved once into the static Linkage.cells and reused by every instance, failures included.
 */
package android.provider;

import android.content.ComponentName;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings("NewApi")
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding"
        + " or enhancing a Robolectric Shadow for it")
public class Settings$System$6 implements Settings.System.Validator, ShadowedObject {
/**
 * Filled once from initSite by $$robo$init and returned by $$robo$getData; transient, so Java
 * serialization leaves it out.
 */
@SuppressWarnings("all")
public transient java.lang.Object __robo_data__;

/**
 * constructorHandle looks this body up by exact name and no-argument void type, so a rename or
 * signature change breaks every construction with a cached NoSuchMethodError.
 */
private void $$robo$$android_provider_Settings_System_6$__constructor__() {}

/**
 * Body reached through validateHandle. The returned ComponentName is discarded, so only a
 * NullPointerException from unflattenFromString yields false; every call that returns, whatever it
 * returns, yields true, and any other exception propagates to the caller.
 */
private final boolean $$robo$$android_provider_Settings_System_6$validate(java.lang.String value)
{
try {
ComponentName.unflattenFromString(value);
return true;
} catch (NullPointerException e) {
return false;
}
}

private void __constructor__() {
$$robo$$android_provider_Settings_System_6$__constructor__();
}

/**
 * Order matters: $$robo$init stores __robo_data__ before constructorSite hands this instance to
 * the constructor call site's target.
 */
Settings$System$6() {
$$robo$init();
constructorSite(this);
}

/**
 * The answer is whatever the validate call site's target returns for this instance and value.
 */
@Override
public boolean validate(java.lang.String value) {
return validateSite(this, value);
}

@SuppressWarnings("all")
protected void $$robo$init() {
    if (__robo_data__ == null) __robo_data__ = initSite(this);
}

@SuppressWarnings("all")
public java.lang.Object $$robo$getData() {
return __robo_data__;
}

private static void constructorSite(final android.provider.Settings$System$6 self) {
  Linkage linkage = Linkage.cells.get(0);
  for (; ; ) {
    if (linkage != null) {
      try {
        ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
        return;
      } catch (Throwable t) {
        throw Linkage.rethrow(t);
      }
    }

    try {
      linkage =  Linkage.keep(0, Linkage.bootstrapCallSite( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(0, null, e );
      continue;
    }
  }
}

/**
 * Shared by both bootstrapped sites: resolves InvokeDynamicSupport.bootstrap into slot 1 once.
 * Lookup failures go through toLinkageError and are cached; the reflective catch needs no continue
 * because the loop reaches the filled slot anyway, where get throws.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  for (; ; ) {
    if (linkage != null) {
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    try {
      linkage =  Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,  "bootstrap", bootstrapType()), null );
    } catch (NoSuchMethodException | IllegalAccessException e) {
      linkage =  Linkage.keep(1, null, Linkage.toLinkageError(e) );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(1, null, e );
      continue;
    }
  }
}

/**
 * Must match the parameters of InvokeDynamicSupport.bootstrap exactly; the same order is used for
 * the arguments passed after the handle in bootstrapCallSite calls, ending with an int.
 */
private static java.lang.invoke.MethodType bootstrapType() {
  return java.lang.invoke.MethodType.methodType( java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {   java.lang.invoke.MethodHandles.Lookup.class,
  java.lang.String.class,
  java.lang.invoke.MethodType.class,
  java.lang.invoke.MethodHandle.class,
  Integer.TYPE
});
}

/**
 * The receiver is an explicit first parameter, matching the handle findSpecial builds from
 * noArgType.
 */
private static java.lang.invoke.MethodType constructorType() {
  return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { android.provider.Settings$System$6.class });
}

private static java.lang.invoke.MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  for (; ; ) {
    if (linkage != null) {
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    try {
      linkage =  Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.provider.Settings$System$6.class,  "$$robo$$android_provider_Settings_System_6$__constructor__", noArgType(), android.provider.Settings$System$6.class), null );
    } catch (NoSuchMethodException | IllegalAccessException e) {
      linkage =  Linkage.keep(2, null, Linkage.toLinkageError(e) );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(2, null, e );
      continue;
    }
  }
}

private static java.lang.invoke.MethodType noArgType() {
  return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {  });
}

/**
 * Slot 3. The (boolean) cast fixes invokeExact's shape at (Settings$System$6,String)boolean; it
 * must equal validateType, or the call throws WrongMethodTypeException, which rethrow passes on
 * unchanged.
 */
private static boolean validateSite(final android.provider.Settings$System$6 self, final java.lang.String value) {
  Linkage linkage = Linkage.cells.get(3);
  for (; ; ) {
    if (linkage != null) {
      try {
        return ((boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self, value));
      } catch (Throwable t) {
        throw Linkage.rethrow(t);
      }
    }

    try {
      linkage =  Linkage.keep(3, Linkage.bootstrapCallSite( bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "validate", validateType(), validateHandle(), 0), null );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(3, null, e );
      continue;
    }
  }
}

/**
 * bootstrapCallSite rejects a returned site whose target type differs from this one.
 */
private static java.lang.invoke.MethodType validateType() {
  return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] { android.provider.Settings$System$6.class, java.lang.String.class });
}

private static java.lang.invoke.MethodHandle validateHandle() {
  Linkage linkage = Linkage.cells.get(4);
  for (; ; ) {
    if (linkage != null) {
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    try {
      linkage =  Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.provider.Settings$System$6.class,  "$$robo$$android_provider_Settings_System_6$validate", validateImplType(), android.provider.Settings$System$6.class), null );
    } catch (NoSuchMethodException | IllegalAccessException e) {
      linkage =  Linkage.keep(4, null, Linkage.toLinkageError(e) );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(4, null, e );
      continue;
    }
  }
}

/**
 * Omits the receiver because findSpecial prepends it: (String)boolean here becomes
 * (Settings$System$6,String)boolean, the same as validateType.
 */
private static java.lang.invoke.MethodType validateImplType() {
  return java.lang.invoke.MethodType.methodType(   boolean.class, new java.lang.Class<?>[] {   java.lang.String.class});
}

private static java.lang.Object initSite(final android.provider.Settings$System$6 self) {
  Linkage linkage = Linkage.cells.get(5);
  for (; ; ) {
    if (linkage != null) {
      try {
        return ((java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self));
      } catch (Throwable t) {
        throw Linkage.rethrow(t);
      }
    }

    try {
      linkage =  Linkage.keep(5, Linkage.bootstrapCallSite( initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(5, null, e );
      continue;
    }
  }
}

/**
 * Slot 6: resolves InvokeDynamicSupport.bootstrapInit, used only by initSite, whose signature must
 * equal bootstrapInitType.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
  Linkage linkage = Linkage.cells.get(6);
  for (; ; ) {
    if (linkage != null) {
      return (java.lang.invoke.MethodHandle) linkage.get();
    }
    try {
      linkage =  Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,  "bootstrapInit", bootstrapInitType()), null );
    } catch (NoSuchMethodException | IllegalAccessException e) {
      linkage =  Linkage.keep(6, null, Linkage.toLinkageError(e) );
    } catch (LinkageError e) {
      linkage =  Linkage.keep(6, null, e );
      continue;
    }
  }
}

private static java.lang.invoke.MethodType bootstrapInitType() {
  return java.lang.invoke.MethodType.methodType( java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {   java.lang.invoke.MethodHandles.Lookup.class,
  java.lang.String.class,
  java.lang.invoke.MethodType.class
});
}

private static java.lang.invoke.MethodType initType() {
  return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { android.provider.Settings$System$6.class });
}

/**
 * Holds either a resolved value or the LinkageError raised while resolving it. The seven cells
 * slots are 0 constructor site, 1 bootstrap, 2 constructor body, 3 validate site, 4 validate body,
 * 5 init site, 6 init bootstrap.
 */
private static final class Linkage {
  final java.lang.Object value;
  final java.lang.LinkageError error;
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =  new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
  Linkage(java.lang.Object value, java.lang.LinkageError error) {   this.value = value;   this.error = error;
  }
  static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
  cells.compareAndSet(index, null, new Linkage(value, error));
  return cells.get(index);
}
/**
 * Throws the stored error on each call, so a slot that failed once never retries.
 */
java.lang.Object get() {
  if (error != null) {
    throw error;
  } else {
    return value;
  }
}
  static java.lang.Object bootstrapCallSite(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
    try {
      Object result = bootstrap.invokeWithArguments(args);
      if (!(result instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
        throw new java.lang.invoke.WrongMethodTypeException();
      }
      return result;
    } catch (java.lang.Error t) {
      throw t;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  /**
   * Rejects a bootstrap with fewer than two parameters or without a Lookup first, then runs it and
   * passes the result through an identity handle of the class in args[2], converting it to that
   * type.
   */
  static java.lang.Object bootstrapConstant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (java.lang.Error t) {
      throw t;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  static java.lang.LinkageError toLinkageError(ReflectiveOperationException soft) {
    if (soft.getCause() instanceof java.lang.LinkageError) {   return ((java.lang.LinkageError) soft.getCause());
  }
  java.lang.LinkageError link = new java.lang.IncompatibleClassChangeError(soft.getMessage());
  if (soft instanceof java.lang.IllegalAccessException) {   link = new java.lang.IllegalAccessError(soft.getMessage());
}
if (soft instanceof java.lang.NoSuchMethodException) {   link = new java.lang.NoSuchMethodError(soft.getMessage());
}
if (soft instanceof java.lang.NoSuchFieldException) {   link = new java.lang.NoSuchFieldError(soft.getMessage());
}
link.initCause(soft.getCause() == null ? soft : soft.getCause());
return link;
}
/**
 * The cast to T is unchecked and erased, so t is thrown unchanged even when it is a checked
 * exception; the RuntimeException return type lets callers write throw Linkage.rethrow(t) with
 * nothing needed after it.
 */
@SuppressWarnings("unchecked")
  static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
    throw (T) t;
  }
}}
