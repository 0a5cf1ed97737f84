/*
 * Implements a Parcelable.Creator for Intent.ShortcutIconResource in which every public method,
 * and the constructor, forwards to a static helper that links a call site through
 * InvokeDynamicSupport and invokes its target. The actual bodies, reading two strings from a
 * Parcel and allocating arrays, live in the private $$robo$$-prefixed methods that are handed to
 * the bootstrap as findSpecial handles. The nested Linkage class keeps nine shared cells holding
 * each resolved call site or handle, or the LinkageError from resolving it, and the first stored
 * entry in a cell is reused by all later calls. Construction fills __robo_data__ through the
 * bootstrapInit site before dispatching the constructor site.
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
 * Instrumented {@link Parcelable.Creator} for {@link Intent.ShortcutIconResource}; every method is
 * routed through Robolectric's invokedynamic support.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Intent$ShortcutIconResource$1 implements Parcelable.Creator<Intent.ShortcutIconResource>, ShadowedObject {
  /** ShadowedObject's data field. Transient so it is left out of Java serialization. */
  public transient Object __robo_data__;


  /**
   * Method in shadowed objects that inherit from ShadowedObject
   * that initializes the Shadow instance.
   */
  protected void $$robo$init() {
    // Fills the data only while it is null, so repeated calls keep the object obtained first from
    // the initializing call site in cell 7.
    if (__robo_data__ == null) __robo_data__ = android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$init$$0(this);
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
    $$robo$$android_content_Intent_ShortcutIconResource_1$__constructor__();
  }

  /**
   * Empty body that the handle in cell 2 points at; the bootstrap receives it as the constructor
   * call site's target handle.
   */
  private void $$robo$$android_content_Intent_ShortcutIconResource_1$__constructor__() {
  }

  Intent$ShortcutIconResource$1() {
    // Order matters: the shadow data must be in place before the constructor call site's target
    // runs.
    $$robo$init();
    android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$__constructor__$0(this);
  }


  /**
   * The static helper takes the instance as an explicit first argument, matching its call site
   * type (Intent$ShortcutIconResource$1,Parcel)Intent.ShortcutIconResource.
   */
  @Override
  public Intent.ShortcutIconResource createFromParcel(Parcel source) {
    return android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$createFromParcel$1(this, source);
  }

  private final Intent.ShortcutIconResource $$robo$$android_content_Intent_ShortcutIconResource_1$createFromParcel(Parcel source) {
    // Starts from an empty resource and fills the public fields straight from the parcel.
    Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
    // Parcel reads are positional, so packageName must be read before resourceName, matching the
    // order in which they were written; a null source throws NullPointerException here.
    icon.packageName = source.readString();
    icon.resourceName = source.readString();
    return icon;
  }

  /**
   * Forwards to the helper for cell 5 in the same way as createFromParcel.
   */
  @Override
  public Intent.ShortcutIconResource[] newArray(int size) {
    return android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$newArray$2(this, size);
  }

  /**
   * Reached through the handle in cell 6; returns an array of nulls, empty for size 0, and a
   * negative size throws NegativeArraySizeException.
   */
  private final Intent.ShortcutIconResource[] $$robo$$android_content_Intent_ShortcutIconResource_1$newArray(int size) {
    return new Intent.ShortcutIconResource[size];
  }

  // Links the call site once, caches it in its cell, then invokes the instrumented constructor.
  private static void android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$__constructor__$0(Intent$ShortcutIconResource$1 instance) {
    // Cell 0 caches the constructor call site. If two threads find it empty at once, both link,
    // but keep hands each the entry that was stored first.
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        // Bootstrap arguments in the order it expects: lookup, name, call site type, target handle
        // from cell 2, and 0. The type (Intent$ShortcutIconResource$1)void must equal the returned
        // target's type.
        Object site = Linkage.site(android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, Intent$ShortcutIconResource$1.class),
          android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$0(), 0);
        cached = Linkage.keep(0, site, null);
      } catch (LinkageError error) {
        // Caching the failure makes every later construction rethrow the same error without
        // another attempt.
        cached = Linkage.keep(0, null, error);
      }
    }
    // A cached error is thrown by get before the call; throwables from the target pass out
    // unchanged through pass.
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  // Handle to InvokeDynamicSupport.bootstrap, resolved once.
  private static MethodHandle android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$bootstrap$0() {
    MethodHandle handle;
    // Cell 1 caches the bootstrap handle, reused by the three site helpers for cells 0, 3 and 5.
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;", null);
        handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", methodType);
        cached = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        // failure turns a missing method or refused access into the matching LinkageError for
        // storage.
        cached = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(1, null, error);
      }
    }
    // A cached error thrown here reaches the calling site helper as a LinkageError, which then
    // caches it in that helper's cell too.
    return (MethodHandle)cached.get();
  }

  private static MethodHandle android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$0() {
    MethodHandle handle;
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("()V", null);
        // findSpecial with this class as the special caller targets exactly this private method
        // and prepends the receiver, giving the type (Intent$ShortcutIconResource$1)void.
        handle = MethodHandles.lookup().findSpecial(Intent$ShortcutIconResource$1.class, "$$robo$$android_content_Intent_ShortcutIconResource_1$__constructor__", methodType, Intent$ShortcutIconResource$1.class);
        cached = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  private static Intent.ShortcutIconResource android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$createFromParcel$1(Intent$ShortcutIconResource$1 instance, Parcel source) {
    Intent.ShortcutIconResource result;
    // Cell 3 caches the createFromParcel call site, built from the bootstrap in cell 1 and the
    // body handle in cell 4.
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        // A target type other than the requested type makes site raise WrongMethodTypeException,
        // which reaches this catch wrapped in BootstrapMethodError and is cached.
        Object site = Linkage.site(android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "createFromParcel", MethodType.methodType(Intent.ShortcutIconResource.class, Intent$ShortcutIconResource$1.class, Parcel.class),
          android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$1(), 0);
        cached = Linkage.keep(3, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(3, null, error);
      }
    }
    // invokeExact needs the call's symbolic type to match the target exactly, which the cast to
    // Intent.ShortcutIconResource provides.
    try {
      result = (Intent.ShortcutIconResource)((CallSite) cached.get()).getTarget().invokeExact(instance, source);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$1() {
    MethodHandle handle;
    // Cell 4 caches the handle to the private createFromParcel body.
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        // The receiver is left out here because findSpecial adds it, so the handle ends up with
        // the site's type.
        methodType = MethodType.methodType(Intent.ShortcutIconResource.class, Parcel.class);
        handle = MethodHandles.lookup().findSpecial(Intent$ShortcutIconResource$1.class, "$$robo$$android_content_Intent_ShortcutIconResource_1$createFromParcel", methodType, Intent$ShortcutIconResource$1.class);
        cached = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException error) {
        cached = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        cached = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)cached.get();
  }

  private static Intent.ShortcutIconResource[] android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$newArray$2(Intent$ShortcutIconResource$1 instance, int size) {
    Intent.ShortcutIconResource[] result;
    // Cell 5 caches the newArray call site, whose target comes from cell 6.
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        Object site = Linkage.site(android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$bootstrap$0(), 
          MethodHandles.lookup(), "newArray", MethodType.methodType(Intent.ShortcutIconResource[].class, Intent$ShortcutIconResource$1.class, int.class),
          android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$2(), 0);
        cached = Linkage.keep(5, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast keeps the exact signature (Intent$ShortcutIconResource$1,int) returning an array.
      result = (Intent.ShortcutIconResource[])((CallSite) cached.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$handle$2() {
    MethodHandle handle;
    // Cell 6 caches the handle to the private newArray body.
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        java.lang.invoke.MethodType methodType;
        methodType = MethodType.methodType(Intent.ShortcutIconResource[].class, int.class);
        handle = MethodHandles.lookup().findSpecial(Intent$ShortcutIconResource$1.class, "$$robo$$android_content_Intent_ShortcutIconResource_1$newArray", methodType, Intent$ShortcutIconResource$1.class);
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
  private static Object android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$init$$0(Intent$ShortcutIconResource$1 instance) {
    Object result;
    // Cell 7 caches the initializing call site; bootstrapInit takes only lookup, name and type, so
    // there is no target handle or flag.
    Linkage cached = Linkage.cells.get(7);
    if (cached == null) {
      try {
        Object site = Linkage.site(android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$init$$bootstrap$0(), 
          MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, Intent$ShortcutIconResource$1.class));
        cached = Linkage.keep(7, site, null);
      } catch (LinkageError error) {
        cached = Linkage.keep(7, null, error);
      }
    }
    // invokeExact needs the cast to Object to match the (Intent$ShortcutIconResource$1)Object
    // target.
    try {
      result = (Object)((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
    return result;
  }

  private static MethodHandle android_content_ShortcutIconResourceCreator_INVOKEDYNAMIC$$init$$bootstrap$0() {
    MethodHandle handle;
    // Cell 8 caches the bootstrapInit handle, used only by the initializing helper.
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
     * Every caller in this class sets exactly one of value or error.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /** Stores an entry in cell {@code index} unless one is already there, and returns the cell's entry. */
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet only succeeds on an empty cell, so the first entry is kept forever; a late
      // thread's entry is discarded and it gets the stored one back.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Get the resolved value, or throw the stored linkage error.
     */
    Object get() {
      // A stored error takes precedence and is rethrown as the same instance every time, carrying
      // the stack trace of the first failure.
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
        // invokeWithArguments spreads the array over the bootstrap's parameters, so it must hold
        // five entries for bootstrap and three for bootstrapInit, in parameter order.
        Object result = bootstrap.invokeWithArguments(arguments);
        // Rejects a null result as well as any non-CallSite.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodHandle target = ((CallSite) result).getTarget();
        // Both argument layouts put the MethodType at index 2, after the lookup and the name.
        MethodType type = (MethodType) arguments[2];
        if ((!target.type().equals(type))) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        // Errors are rethrown as they are; other throwables, including the two exceptions thrown
        // above, are wrapped in BootstrapMethodError, which is a LinkageError, so the calling
        // helper caches it.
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
      // A LinkageError already wrapped as the cause is unwrapped and returned directly.
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      // IncompatibleClassChangeError is the fallback; the type checks below replace it. For
      // example, an IllegalAccessException from findStatic becomes an IllegalAccessError with its
      // message.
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
      // The new error's cause is the exception's own cause when present, otherwise the exception
      // itself.
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /** Pass any throwable {@code T} without declaring. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      // The erased cast lets a checked throwable escape while callers pin T to RuntimeException;
      // it never returns, and the return type lets callers write throw so the compiler treats the
      // catch block as ending.
      throw (T) exception;
    }
  }
}
