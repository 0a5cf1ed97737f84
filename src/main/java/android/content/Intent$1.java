/*
 * Implements a Parcelable.Creator for Intent whose public methods never run their bodies directly:
 * each forwards to a static helper that links a call site through InvokeDynamicSupport and invokes
 * that site's target. The real bodies sit in the private $$robo$$-prefixed methods, which the
 * bootstrap receives as findSpecial handles. Resolved call sites and handles, or the LinkageError
 * raised while resolving them, are cached in the nine cells of the nested Linkage class, which all
 * instances share. Construction runs $$robo$init first, filling __robo_data__ through the
 * bootstrapInit call site, and only then dispatches the constructor call site.
 */
package android.content;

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
 * Instrumented {@link Parcelable.Creator} for {@link Intent}; every method is routed through
 * Robolectric's invokedynamic support.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Intent$1 implements Parcelable.Creator<Intent>, ShadowedObject {
  /** ShadowedObject's data field. Transient so it is left out of Java serialization. */
  public transient Object __robo_data__;


  /**
   * Method in shadowed objects that inherit from ShadowedObject
   * that initializes the Shadow instance.
   */
  protected void $$robo$init() {
    // The null check keeps the first data object on repeated calls; the value comes from the call
    // site cached in cell 7.
    if (__robo_data__ == null) __robo_data__ = android_content_IntentCreator_INVOKEDYNAMIC$$init$$0(this);
  }

  
  /**
   * ShadowedObject method to get the associated Shadow instance
   * for this object.
   */
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /** Private shadowed constructor */
  private void __constructor__() {
    $$robo$$android_content_Intent_1$__constructor__();
  }

  /**
   * Target of the handle in cell 2, which is handed to the bootstrap for the constructor call
   * site; its body is empty.
   */
  private void $$robo$$android_content_Intent_1$__constructor__() {
  }

  Intent$1() {
    // Runs before the constructor dispatch so __robo_data__ is already set when the constructor
    // call site's target runs.
    $$robo$init();
    android_content_IntentCreator_INVOKEDYNAMIC$__constructor__$0(this);
  }


  /**
   * Passes this explicitly because the static helper's call site type takes the instance as its
   * first parameter.
   */
  @Override
  public Intent createFromParcel(Parcel source) {
    return android_content_IntentCreator_INVOKEDYNAMIC$createFromParcel$1(this, source);
  }

  /**
   * Reached only through the handle in cell 4; builds the Intent with its Parcel constructor.
   */
  private final Intent $$robo$$android_content_Intent_1$createFromParcel(Parcel source) {
    return new Intent(source);
  }

  @Override
  public Intent[] newArray(int size) {
    return android_content_IntentCreator_INVOKEDYNAMIC$newArray$2(this, size);
  }

  /**
   * Reached only through the handle in cell 6; the array's elements are all null, size 0 gives an
   * empty array, and a negative size throws NegativeArraySizeException.
   */
  private final Intent[] $$robo$$android_content_Intent_1$newArray(int size) {
    return new Intent[size];
  }

  // Links the call site once, caches it in its cell, then invokes the instrumented constructor.
  private static void android_content_IntentCreator_INVOKEDYNAMIC$__constructor__$0(Intent$1 instance) {
    // Cell 0 holds the constructor call site. Two threads that both find it empty may both link,
    // but keep returns whichever entry was stored first, so both invoke the same site.
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        // Arguments follow the bootstrap's parameter order: lookup, name, call site type, target
        // handle, then 0. Linkage.site checks the returned target against the type at index 2,
        // here (Intent$1)void.
        Object site = Linkage.site(android_content_IntentCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, Intent$1.class),
          android_content_IntentCreator_INVOKEDYNAMIC$$handle$0(), 0);
        cached = Linkage.keep(0, site, null);
      } catch (LinkageError error) {
        // A failure is cached as well, so every later construction rethrows the same error instead
        // of linking again.
        cached = Linkage.keep(0, null, error);
      }
    }
    // get throws a cached LinkageError before anything is invoked; any throwable from the target,
    // checked or not, leaves through pass unchanged.
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  // Handle to InvokeDynamicSupport.bootstrap, resolved once.
  private static MethodHandle android_content_IntentCreator_INVOKEDYNAMIC$$bootstrap$0() {
    MethodHandle handle;
    // Cell 1 holds the one bootstrap handle that the site helpers for cells 0, 3 and 5 share.
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;", null);
        handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", methodType);
        cached = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures become the matching LinkageError so they fit the entry's error
        // field.
        cached = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(1, null, error);
      }
    }
    // If cell 1 holds an error, get throws it here; the calling site helper catches it as a
    // LinkageError and caches it in its own cell too.
    return (MethodHandle)cached.get();
  }

  private static MethodHandle android_content_IntentCreator_INVOKEDYNAMIC$$handle$0() {
    MethodHandle handle;
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("()V", null);
        // findSpecial with this class as the special caller binds exactly this private method with
        // no virtual dispatch and adds the receiver, giving the type (Intent$1)void that the
        // constructor site requires.
        handle = MethodHandles.lookup().findSpecial(Intent$1.class, "$$robo$$android_content_Intent_1$__constructor__", methodType, Intent$1.class);
        cached = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  private static Intent android_content_IntentCreator_INVOKEDYNAMIC$createFromParcel$1(Intent$1 instance, Parcel source) {
    Intent result;
    // Cell 3 holds the createFromParcel call site.
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        // The requested type (Intent$1,Parcel)Intent must equal the target type of the returned
        // site, or site raises WrongMethodTypeException wrapped in BootstrapMethodError, which is
        // then cached in cell 3.
        Object site = Linkage.site(android_content_IntentCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "createFromParcel", MethodType.methodType(Intent.class, Intent$1.class, Parcel.class),
          android_content_IntentCreator_INVOKEDYNAMIC$$handle$1(), 0);
        cached = Linkage.keep(3, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast to Intent makes the call's symbolic type (Intent$1,Parcel)Intent, which
      // invokeExact requires to match the target exactly.
      result = (Intent)((CallSite) cached.get()).getTarget().invokeExact(instance, source);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_IntentCreator_INVOKEDYNAMIC$$handle$1() {
    MethodHandle handle;
    // Cell 4 holds the handle to the private createFromParcel body.
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        // The receiver is not in this type; findSpecial adds it, so the handle's type becomes
        // (Intent$1,Parcel)Intent.
        methodType = MethodType.methodType(Intent.class, Parcel.class);
        handle = MethodHandles.lookup().findSpecial(Intent$1.class, "$$robo$$android_content_Intent_1$createFromParcel", methodType, Intent$1.class);
        cached = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  private static Intent[] android_content_IntentCreator_INVOKEDYNAMIC$newArray$2(Intent$1 instance, int size) {
    Intent[] result;
    // Cell 5 holds the newArray call site; the requested type is (Intent$1,int)Intent[] and the
    // target comes from cell 6.
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        Object site = Linkage.site(android_content_IntentCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "newArray", MethodType.methodType(Intent[].class, Intent$1.class, int.class),
          android_content_IntentCreator_INVOKEDYNAMIC$$handle$2(), 0);
        cached = Linkage.keep(5, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast keeps the invokeExact signature at (Intent$1,int)Intent[] so it matches the
      // checked target type.
      result = (Intent[])((CallSite) cached.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_IntentCreator_INVOKEDYNAMIC$$handle$2() {
    MethodHandle handle;
    // Cell 6 holds the handle to the private newArray body; after findSpecial its type is
    // (Intent$1,int)Intent[].
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = MethodType.methodType(Intent[].class, int.class);
        handle = MethodHandles.lookup().findSpecial(Intent$1.class, "$$robo$$android_content_Intent_1$newArray", methodType, Intent$1.class);
        cached = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  // Obtains the instance's shadow data through InvokeDynamicSupport.bootstrapInit.
  private static Object android_content_IntentCreator_INVOKEDYNAMIC$$init$$0(Intent$1 instance) {
    Object result;
    // Cell 7 holds the initializing call site. Unlike the other sites it uses bootstrapInit and
    // passes only lookup, name and type, with no target handle or flag.
    Linkage cached = Linkage.cells.get(7);
    if (cached == null) {
      try {
        Object site = Linkage.site(android_content_IntentCreator_INVOKEDYNAMIC$$init$$bootstrap$0(), 
          MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, Intent$1.class));
        cached = Linkage.keep(7, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(7, null, error);
      }
    }
    try {
      // The cast to Object is needed for invokeExact to match the (Intent$1)Object target
      // type.
      result = (Object)((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_IntentCreator_INVOKEDYNAMIC$$init$$bootstrap$0() {
    MethodHandle handle;
    // Cell 8 holds the bootstrapInit handle, which only the initializing helper uses.
    Linkage cached = Linkage.cells.get(8);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", null);
        handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", methodType);
        cached = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  /**
   * Cached outcome of resolving a call site or method handle: either a value or a linkage error.
   */
  private static final class Linkage {
    /** One cell per call site or method handle of this class. */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    /** Resolved value. */
    final Object value;

    /** Linkage error. */
    final LinkageError error;

    /**
     * Callers here pass either a value with a null error or a null value with an error.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores an entry in cell {@code index} unless one is already there, and returns the cell's entry. */
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet from null means the first stored entry is never replaced; a thread that
      // loses the race drops its own entry and reads back the winner, so each cell has one outcome
      // for the life of the class.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Get the resolved value, or throw the stored linkage error.
     */
    Object get() {
      // The error wins over the value. The same instance is rethrown on every call, so its stack
      // trace is the one from the first failure.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Invokes the bootstrap method and checks that it returned a call site of the requested type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments spreads the array over the bootstrap's parameters, so the count and
        // order must fit its type: five entries for bootstrap, three for bootstrapInit.
        Object result = bootstrap.invokeWithArguments(arguments);
        // A null result also fails this check.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodHandle target = ((CallSite) result).getTarget();
        // Index 2 is the MethodType in both argument layouts used here, after the lookup and the
        // name.
        MethodType type = (MethodType) arguments[2];
        if ((!target.type().equals(type))) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        // Errors, including LinkageErrors from the bootstrap, pass through as they are; every
        // other throwable, including the ClassCastException and WrongMethodTypeException above, is
        // wrapped in BootstrapMethodError, which is a LinkageError and so is cached by the caller.
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Invokes a constant bootstrap method and returns the value as the requested type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /** Create a {@link LinkageError} from a {@link ReflectiveOperationException}. */
    static LinkageError failure(ReflectiveOperationException error) {
      // A LinkageError cause is returned as it is, with no new wrapper.
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      // Starts from the general error; the checks below replace it by exception type. For example,
      // a NoSuchMethodException from findSpecial with no cause becomes a NoSuchMethodError with
      // the same message and that exception as its cause.
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      // Chains the exception's own cause when there is one, otherwise the exception itself.
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /** Pass any throwable {@code T} without declaring. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      // The cast is unchecked and erased, and callers fix T as RuntimeException, so checked
      // throwables leave without a throws clause. It never returns normally; the return type only
      // lets callers write throw so the compiler sees the branch end.
      throw (T) exception;
    }
  }
}
