/*
 * Builds MediaRouterClientState objects from a Parcel, and typed arrays of them, but routes every
 * public call through a lazily linked CallSite instead of running the body directly. Each public
 * method hands off to a static call* helper. On first use that helper asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite, passing it a handle to the matching private body
 * method, and then invokes the site's target. Sites, handles and linking failures are cached in
 * the shared Linkage.cells array, one slot each, and only the first result stored in a slot is
 * ever kept. The constructor must set __robo_data__ through callInit before the constructor site
 * runs.
 */
package android.media;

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

@DoNotMock("This class is final. Consider either:\n" +
            "1. Using the real class.\n" +
            "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
            "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings({
  "aliasing",
  "ConstantJavaTimeZone",
  "NewApi",
  "JdkObsolete",
  "JavaUtilDate",
  "UndefinedEquals",
  "NonCanonicalType",
  "MixedMutabilityReturnType",
  "Intrinsic",
  "EqualsIncompatibleType",
  "AndroidJdkLibsChecker"
})
public class MediaRouterClientState$1 implements Parcelable.Creator<MediaRouterClientState>, ShadowedObject {

  // Holds the object returned by the initializing call site; transient keeps it out of Java
  // serialization, and $$robo$getData hands it out.
  public transient java.lang.Object __robo_data__;

  MediaRouterClientState$1() {
    // Runs before callConstructor so __robo_data__ is already set when the constructor site's
    // target receives this instance.
    $$robo$init();
    callConstructor(this);
  }

  // Runs the body method directly, without going through the constructor call site.
  private void __constructor__() {
    $$robo$$android_media_MediaRouterClientState_1$__constructor__();
  }

  // Empty body that constructorHandle binds to; $$robo$init has already filled __robo_data__, so
  // nothing is left to set.
  private void $$robo$$android_media_MediaRouterClientState_1$__constructor__() {
  }

  @Override
  public MediaRouterClientState createFromParcel(Parcel in) {
    // The target held by the createFromParcel call site decides what is returned; this class's own
    // body only calls MediaRouterClientState(Parcel).
    return callCreateFromParcel(this, in);
  }

  private final MediaRouterClientState $$robo$$android_media_MediaRouterClientState_1$createFromParcel(Parcel in) {
    return new MediaRouterClientState(in);
  }

  @Override
  public MediaRouterClientState[] newArray(int size) {
    return callNewArray(this, size);
  }

  // A size of 0 gives an empty array and every slot starts null; a negative size makes the array
  // creation throw NegativeArraySizeException, which callNewArray passes on unchanged.
  private final MediaRouterClientState[] $$robo$$android_media_MediaRouterClientState_1$newArray(int size) {
    return new MediaRouterClientState[size];
  }

  protected void $$robo$init() {
    // The null check means a later call keeps the object already stored and does not run the
    // initializing site again.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(MediaRouterClientState$1 instance) {
    try {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          // The bootstrap receives the lookup, the site name, the expected
          // (MediaRouterClientState$1)void type, the body handle and 0; site() rejects any result
          // whose target type differs.
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
          // Caches the failure so later constructions rethrow the same error rather than
          // relinking. For example, a NoSuchMethodError from constructorHandle() is stored in slot
          // 2 and then again here in slot 0.
          linked = Linkage.keep(0, null, error);
        }
      }
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Resolves InvokeDynamicSupport.bootstrap into slot 1; the constructor, createFromParcel and
  // newArray sites all share this handle.
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure() converts the reflective exception into a LinkageError so that get() can throw
        // it later.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Must match the bootstrap's declared signature exactly, or findStatic throws
  // NoSuchMethodException: Lookup, String, MethodType, MethodHandle and int, returning CallSite.
  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
    };
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  // The receiver is the first parameter because the target is invoked with the instance passed
  // explicitly.
  private static MethodType constructorSiteType() {
    Class<?>[] paramTypes = {
            MediaRouterClientState$1.class
    };
    return MethodType.methodType(void.class, paramTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Using findSpecial with this class as the caller binds the private body with no virtual
        // dispatch. The handle's type gains the receiver as a leading parameter, so ()void becomes
        // (MediaRouterClientState$1)void, which equals constructorSiteType().
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouterClientState$1.class, "$$robo$$android_media_MediaRouterClientState_1$__constructor__", noArgsVoidType(), MediaRouterClientState$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] paramTypes = {};
    return MethodType.methodType(void.class, paramTypes);
  }

  private static MediaRouterClientState callCreateFromParcel(MediaRouterClientState$1 instance, Parcel in) {
    try {
      MediaRouterClientState $return;
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }

      // The cast sets the return type that invokeExact puts in its descriptor. Without it the call
      // would expect Object, not match the (MediaRouterClientState$1,Parcel)MediaRouterClientState
      // site, and throw WrongMethodTypeException.
      $return = (MediaRouterClientState) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);

      return $return;
    } catch (Throwable t) {
      // Exceptions from the target, such as one raised while reading the parcel, reach the caller
      // unwrapped.
      throw Linkage.pass(t);
    }
  }

  // Linkage.site compares this type with equals against the target's type, so it must stay equal
  // to the receiver plus createFromParcelType().
  private static MethodType createFromParcelSiteType() {
    Class<?>[] paramTypes = {
            MediaRouterClientState$1.class,
            Parcel.class
    };
    return MethodType.methodType(MediaRouterClientState.class, paramTypes);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouterClientState$1.class, "$$robo$$android_media_MediaRouterClientState_1$createFromParcel", createFromParcelType(), MediaRouterClientState$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] paramTypes = {
            Parcel.class
    };
    return MethodType.methodType(MediaRouterClientState.class, paramTypes);
  }

  private static MediaRouterClientState[] callNewArray(MediaRouterClientState$1 instance, int size) {
    try {
      MediaRouterClientState[] $return;
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }

      // The unboxed int and the array cast keep the descriptor at exactly
      // (MediaRouterClientState$1,int)MediaRouterClientState[].
      $return = (MediaRouterClientState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);

      return $return;
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] paramTypes = {
            MediaRouterClientState$1.class,
            int.class
    };
    return MethodType.methodType(MediaRouterClientState[].class, paramTypes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaRouterClientState$1.class, "$$robo$$android_media_MediaRouterClientState_1$newArray", newArrayType(), MediaRouterClientState$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] paramTypes = {
            int.class
    };
    return MethodType.methodType(MediaRouterClientState[].class, paramTypes);
  }

  private static java.lang.Object callInit(MediaRouterClientState$1 instance) {
    try {
      java.lang.Object $return;
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          // bootstrapInit gets only the lookup, name and type, with no body handle, so the site's
          // target alone produces the value stored in __robo_data__.
          linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7, null, error);
        }
      }

      $return = (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);

      return $return;
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Kept in slot 8, apart from slot 1, because bootstrapInit has the three-parameter signature
  // from bootstrapInitType().
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] paramTypes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
    };
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] paramTypes = {
            MediaRouterClientState$1.class,
    };
    return MethodType.methodType(java.lang.Object.class, paramTypes);
  }

  // Each instance is built with either a linked value or the LinkageError that linking raised, and
  // is published through cells.
  @SuppressWarnings({"unchecked", "MutablePublicArray"})
  private static final class Linkage {

    // Nine slots: call sites at 0, 3, 5 and 7, body handles at 2, 4 and 6, and bootstrap handles
    // at 1 and 8. A null slot means not yet linked.
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet lets only the first writer fill a slot. A thread that loses the race drops
      // its own Linkage and returns the winner's, so all callers share one value or one error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        // Throws the same stored error instance on every call, so a failed link is never retried.
        throw this.error;
      }
      return value;
    }

    // args[2] is the expected MethodType, since args runs lookup, name, type and so on. A result
    // that is not a CallSite, or a target of another type, throws inside the try and becomes
    // BootstrapMethodError. Errors from the bootstrap itself pass through unchanged.
    static Object site(MethodHandle boot, Object... args) {
      try {
        Object result = boot.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    @SuppressWarnings({"invocation.type.inference.failure", "TypeParameterUnusedInFormals"})
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if ((boot.type().parameterCount() < 2) || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Returns an existing LinkageError cause as is. Otherwise it picks the matching Error type,
    // defaulting to IncompatibleClassChangeError. For example, a NoSuchMethodException with no
    // cause becomes a NoSuchMethodError with the same message, caused by that exception.
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      @SuppressWarnings("IncompatibleClassChangeError")
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    // The unchecked cast to the erased T lets any Throwable, checked ones included, leave without
    // wrapping. The RuntimeException return type only lets callers write throw Linkage.pass(t);
    // the method never actually returns.
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }

}
