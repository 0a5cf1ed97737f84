/*
 * Gives each instance a per-object data slot that is filled from Robolectric's
 * InvokeDynamicSupport when the object is built. The constructor calls $$robo$init, which asks a
 * lazily linked call site for a value only while __robo_data__ is still null. The call site is
 * kept in cell 0 of Linkage and the bootstrap handle that creates it in cell 1, so both are
 * resolved once and then reused. A linking failure is stored in its cell as well, so each later
 * call rethrows that same error instead of trying again.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaCodec$1 implements ShadowedObject {
  /**
   * Holds whatever the initializing call site returned for this object. It is transient, so it is
   * not written out when the object is serialized.
   */
  public transient java.lang.Object __robo_data__;

  public MediaCodec$1() {
    $$robo$init();
  }

  protected void $$robo$init (){
    // Once a value is stored, further calls do nothing. A null result from the call site leaves
    // the slot empty, so the next call asks again.
    if (__robo_data__ == null) {
      __robo_data__= initializeSite(this);
    }
  }

  public java.lang.Object $$robo$getData (){
    return __robo_data__;
  }

  /**
   * Cell 0 caches the CallSite. Its target must have exactly the type (MediaCodec$1)Object,
   * because invokeExact below rejects any other type; Linkage.site checks this before the site is
   * cached.
   */
  static private java.lang.Object initializeSite(android.media.MediaCodec$1 self) {
    Linkage site;
    site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Object)((CallSite)site.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  static private MethodHandle bootstrapHandle() {
    Linkage site;
    site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        site = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)site.get();
  }
  static private MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  static private MethodType initializeType() {
    Class<?>[] parameters = new Class<?>[]{MediaCodec$1.class};
    return MethodType.methodType(Object.class, parameters);
  }
  private static final class Linkage {
    final static AtomicReferenceArray<android.media.MediaCodec$1.Linkage> cells = new AtomicReferenceArray<android.media.MediaCodec$1.Linkage>(2);
    final  java.lang.Object value;
    final LinkageError error;
    Linkage( java.lang.Object value,LinkageError error) {
      this.value=value;
      this.error=error;
    }
    static android.media.MediaCodec$1.Linkage keep(int n, java.lang.Object value, LinkageError error) {
      // compareAndSet only stores into a slot that is still null. If two threads race, the first
      // Linkage stored wins, both callers get it back, and the other value is dropped.
      cells.compareAndSet(n,null, new Linkage(value, error));
      return cells.get(n);
    }
    java.lang.Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    static java.lang.Object site(MethodHandle methodHandle, java.lang.Object... objectArray) {
      try {
        // objectArray is (lookup, name, type), so index 2 is the expected MethodType, for example
        // (MediaCodec$1)Object for initializing. A non-CallSite result or a type mismatch throws a
        // RuntimeException inside the try, which then gets wrapped in BootstrapMethodError; Errors
        // pass through as they are.
        java.lang.Object result = methodHandle.invokeWithArguments(objectArray);
        if (result instanceof CallSite) {
          if (!((CallSite)result).getTarget().type().equals(objectArray[2])) throw new WrongMethodTypeException();
          return result;
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    static java.lang.Object constant(MethodHandle methodHandle, java.lang.Object... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the original
     * cause, or the exception itself, attached.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      LinkageError result;
      if (reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)reflectiveOperationException.getCause();
      LinkageError candidate = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        candidate = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        candidate = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        candidate = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      LinkageError chosen = result = candidate;
      Throwable throwable = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
      chosen.initCause(throwable);
      return result;
    }
    // Rethrows any throwable unchanged, bypassing checked-exception rules.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
