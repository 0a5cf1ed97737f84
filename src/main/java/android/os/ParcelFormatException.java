/*
 * An unchecked exception whose constructors first run the normal superclass constructor, then fill
 * a per-instance data object, then forward to an empty body method through a call site built by
 * Robolectric's InvokeDynamicSupport bootstrap. Call sites, bootstrap handles and body handles are
 * resolved lazily on first use and cached in seven fixed slots of one shared atomic array, so
 * concurrent first calls settle on a single stored result. A failed lookup is cached as the
 * linkage error it raised, and that error is rethrown on each later use of its slot.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ParcelFormatException extends RuntimeException implements ShadowedObject {
  /**
   * Instantiates a new parcel format exception.
   */
  public ParcelFormatException() {
    // The data object is set before the call site runs. $$robo$init fills it only when it is null,
    // so a repeated call keeps the existing value.
    $$robo$init();
    invokeNoArgConstructor(this);
  }
  /**
   * Instantiates a new parcel format exception.
   *
   * @param reason the reason
   */
  public ParcelFormatException(String reason) {
    // RuntimeException stores the message before any linking happens, so it is in place even if
    // linking throws.
    super(reason);
    $$robo$init();
    invokeStringConstructor(this, reason);
  }
  /**
   * Being transient, this field is skipped by Java serialization, so a deserialized instance holds
   * null here until $$robo$init runs again.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }


  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The target that slot 2's call site is bootstrapped with; findSpecial binds it as a handle
   * typed (ParcelFormatException)void.
   */
  private void $$robo$$android_os_ParcelFormatException$__constructor__() {
  }

  private void $$robo$$android_os_ParcelFormatException$__constructor__(String reason) {
  }

  private void __constructor__() {
    $$robo$$android_os_ParcelFormatException$__constructor__();
  }

  private void __constructor__(String reason) {
    $$robo$$android_os_ParcelFormatException$__constructor__(reason);
  }

  private static void invokeNoArgConstructor(ParcelFormatException self) {
    // Slot 0 holds the call site, bootstrapped with the name "__constructor__", the site type, the
    // body handle and the extra int 0.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), noArgConstructorHandle(), 0), null);
      } catch (LinkageError failure) {
        // Storing the error means every later construction rethrows it without retrying the
        // bootstrap.
        linkage = Linkage.keep(0, null, failure);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable ex) {
      // pass rethrows any throwable unchanged, checked ones included; the leading throw only
      // satisfies the compiler's flow analysis.
      throw Linkage.pass(ex);
    }
  }

  private static void invokeStringConstructor(ParcelFormatException self, String reason) {
    // Slot 3 holds the string constructor's site, typed (ParcelFormatException, String)void to
    // match slot 4's handle.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringSiteType(), stringConstructorHandle(), 0), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(3, null, failure);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self, reason);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static Object initializeData(ParcelFormatException self) {
    // Slot 5 holds a site named "initializing", bootstrapped without a target handle; its Object
    // result becomes __robo_data__.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError failure) {
        linkage = Linkage.keep(5, null, failure);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        // findStatic errors are reflective exceptions, so failure converts them into a
        // LinkageError that can be cached like the others.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        // Slot 6 caches bootstrapInit, which takes only the lookup, name and site type.
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgConstructorType() {
    Class<?>[] parameterTypes = {
    };
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodType stringConstructorType() {
    Class<?>[] parameterTypes = {
      String.class
    };
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  /**
   * The receiver appears as the first parameter because a findSpecial handle takes it that way;
   * Linkage.site requires the target type to equal this exactly.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] parameterTypes = {
      ParcelFormatException.class
    };
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameterTypes = {
      ParcelFormatException.class, String.class
    };
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterTypes = {
      ParcelFormatException.class
    };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static MethodHandle noArgConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // Passing the class itself as the special caller binds the private body directly, with no
        // virtual dispatch.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ParcelFormatException.class, "$$robo$$android_os_ParcelFormatException$__constructor__", noArgConstructorType(), ParcelFormatException.class), null);
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodHandle stringConstructorHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ParcelFormatException.class, "$$robo$$android_os_ParcelFormatException$__constructor__", stringConstructorType(), ParcelFormatException.class), null);
      } catch (ReflectiveOperationException failure) {
        linkage = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linkage = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /** Caches each resolved handle or call site, or the linkage error it failed with, in a fixed slot. */
  private static final class Linkage {
    /**
     * Slots are 0 no-arg site, 1 bootstrap, 2 no-arg body, 3 string site, 4 string body, 5 init
     * site, 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet keeps the first stored entry; a thread that loses the race returns the
      // winner's entry, so all callers share one result.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError cause is reused as is. Otherwise the exception maps to IllegalAccessError,
      // NoSuchMethodError or NoSuchFieldError by type, and any other kind, such as
      // ClassNotFoundException, becomes IncompatibleClassChangeError.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        result = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(ex.getMessage());
      }
      // The new error's cause is the original's cause when present, else the exception itself.
      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }
    static Object site(MethodHandle bootstrapMethod, Object... bootstrapArgs) {
      try {
        // The arguments are lookup, name, site type, then any extras, so index 2 is always the
        // expected site type.
        Object result = bootstrapMethod.invokeWithArguments(bootstrapArgs);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(bootstrapArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        // Errors such as LinkageError pass through unchanged, which the callers catch;
        // ClassCastException, WrongMethodTypeException and other throwables are wrapped in
        // BootstrapMethodError.
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    static Object constant(MethodHandle bootstrapMethod, Object... bootstrapArgs) {
      try {
        // A usable bootstrap needs at least two parameters with a Lookup first.
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the bootstrap result through identity of the class at index 2 converts it to
        // that type, so a mismatch fails and is wrapped below.
        return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrapMethod.invokeWithArguments(bootstrapArgs));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
  }
}
