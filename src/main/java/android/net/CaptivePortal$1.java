/*
 * Supplies the Parcelable.Creator that rebuilds CaptivePortal objects from a Parcel. Its
 * constructor and both creator methods are not run directly but through java.lang.invoke call
 * sites. Each public entry point forwards to a static invoke helper. On first use, that helper
 * links a call site by passing Robolectric's InvokeDynamicSupport bootstrap a handle to the
 * matching private $$robo$$ body, then calls whatever target the call site holds. Linked call
 * sites, handles and linking errors are cached per slot in Linkage.cs, which all instances share.
 * The constructor runs $$robo$init before invokeConstructor, so __robo_data__ is set before any
 * routed call.
 */
package android.net;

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
 * Creates {@link CaptivePortal} instances from parcels.
 */
@DoNotMock("This class is final. "
    + "Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CaptivePortal$1 implements Parcelable.Creator<CaptivePortal>,ShadowedObject{

  /**
   * Per-instance data returned by the init call site; transient so Java serialization skips it,
   * and assigned only while still null.
   */
  public transient java.lang.Object __robo_data__;

          /**
           * Constructor body reached through the slot-0 call site; it does nothing, so the creator
           * holds no state of its own besides __robo_data__.
           */
          private void $$robo$$android_net_CaptivePortal_1$__constructor__() {
          }

          /**
           * Reads one strong binder from the parcel's current read position and wraps it, so the
           * writer must have put that binder at exactly this position.
           */
          private final CaptivePortal $$robo$$android_net_CaptivePortal_1$createFromParcel(Parcel in) {
              return new CaptivePortal(in.readStrongBinder());
          }

          /**
           * Returns an array of size null entries; a negative size throws
           * NegativeArraySizeException.
           */
          private final CaptivePortal[] $$robo$$android_net_CaptivePortal_1$newArray(int size) {
              return new CaptivePortal[size];
          }

      /**
       * Plain forwarder to the constructor body; invokeConstructor does not pass through it,
       * because its handle binds the $$robo$$ method by name.
       */
      private void __constructor__() {
  $$robo$$android_net_CaptivePortal_1$__constructor__();
}
/**
 * Sets the data field first, then runs the constructor body through slot 0, so the data exists
 * before any routed call runs.
 */
CaptivePortal$1() { $$robo$init();
  invokeConstructor(this);
}
@Override
public CaptivePortal createFromParcel(Parcel in) {
  // The bootstrap receives a handle to the private createFromParcel body and returns the call site
  // whose target runs here.
  return invokeCreateFromParcel(this,in);
}
@Override
public CaptivePortal[] newArray(int size) {
  return invokeNewArray(this,size);
}

/**
 * Repeat calls keep the first value, since the init call site runs only while the field is null.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
  }
}

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}


/**
 * Pattern shared by every invoke helper: read the slot, link on a miss, cache the result or the
 * LinkageError through keep, then call the cached call site's current target.
 */
private static void invokeConstructor(CaptivePortal$1 self) {
  Linkage linked = Linkage.cs.get(0);
  if (linked == null) {
    try {
      // Bootstrap arguments are lookup, name, type, handle and 0; linkCallSite checks the returned
      // target's type against the type at index 2, here (CaptivePortal$1)void.
      linked = Linkage.keep(0,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "__constructor__", bootstrap$type(), bootstrap$handle(), 0),
          null);
    } catch (LinkageError error) {
      // A failed link is cached as well, so every later construction rethrows this same error
      // instead of linking again.
      linked = Linkage.keep(0, null, error);
    }
  }
  // getTarget is read on every call, so if the call site's target changes, the next invocation
  // uses the new one.
  try {
    ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    // pass rethrows whatever the target threw, checked or not, without wrapping it.
    throw Linkage.pass(thrown);
  }
}

/**
 * Resolves InvokeDynamicSupport.bootstrap(Lookup, String, MethodType, MethodHandle, int) once into
 * slot 1; the constructor, createFromParcel and newArray call sites are all linked through it.
 */
private static java.lang.invoke.MethodHandle bootstrap() {
  Linkage linked = Linkage.cs.get(1);
  if (linked == null) {
    try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    MethodType.methodType(
                            CallSite.class,
                            java.lang.invoke.MethodHandles.Lookup.class,
                            java.lang.String.class,
                            java.lang.invoke.MethodType.class,
                            java.lang.invoke.MethodHandle.class,
                            int.class
                    )
            ), null);
    } catch (ReflectiveOperationException e) {
      // failure converts the reflective exception into the matching LinkageError, so a failed
      // lookup is reported in the same form as a failed link.
      linked = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linked.get();
}

/**
 * The receiver is the only parameter and the result is void. This equals the type of the
 * no-argument body's findSpecial handle once the receiver is prepended.
 */
private static java.lang.invoke.MethodType bootstrap$type() {
              return MethodType.methodType(
                      void.class,
                      new Class[] { CaptivePortal$1.class }
              );
          }

/**
 * findSpecial with this class as caller binds the private body directly, without virtual dispatch,
 * and the handle takes the receiver as an extra first parameter.
 */
private static java.lang.invoke.MethodHandle bootstrap$handle() {
  Linkage linked = Linkage.cs.get(2);
  if (linked == null) {
              try {
                  linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                      CaptivePortal$1.class,
                      "$$robo$$android_net_CaptivePortal_1$__constructor__",
                      MethodType.methodType(
                            void.class,
                            new Class[] {}
                      ),
                      CaptivePortal$1.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(2, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(2, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Same steps as invokeConstructor, on slots 3 and 4. The call site type (CaptivePortal$1,
 * Parcel)CaptivePortal must equal the handle's type, or linkCallSite throws
 * WrongMethodTypeException.
 */
private static CaptivePortal invokeCreateFromParcel(CaptivePortal$1 self, Parcel in) {
  Linkage linked = Linkage.cs.get(3);
  if (linked == null) {
    try {
      linked = Linkage.keep(3,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(CaptivePortal.class,new Class[] { CaptivePortal$1.class, Parcel.class }), bootstrap$handle$createFromParcel(), 0),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
  }
  try {
    // The cast makes the invokeExact call type end in CaptivePortal, matching the target exactly;
    // without it the expected return type would be Object and invokeExact would throw
    // WrongMethodTypeException.
    return (CaptivePortal) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle bootstrap$handle$createFromParcel() {
  Linkage linked = Linkage.cs.get(4);
  if (linked == null) {
              try {
                  linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                      CaptivePortal$1.class,
                      "$$robo$$android_net_CaptivePortal_1$createFromParcel",
                      MethodType.methodType(
                            CaptivePortal.class,
                            new Class[] { Parcel.class }
                      ),
                      CaptivePortal$1.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(4, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(4, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Slot 5 holds the newArray call site and slot 6 its body handle; the (CaptivePortal$1,
 * int)CaptivePortal[] type matches that handle once the receiver is prepended.
 */
private static CaptivePortal[] invokeNewArray(CaptivePortal$1 self, int size) {
  Linkage linked = Linkage.cs.get(5);
  if (linked == null) {
    try {
      linked = Linkage.keep(5,
          Linkage.linkCallSite(bootstrap(), MethodHandles.lookup(), "newArray", MethodType.methodType(CaptivePortal[].class,new Class[] { CaptivePortal$1.class, int.class }), bootstrap$handle$newArray(), 0),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(5, null, error);
    }
  }
  try {
    return (CaptivePortal[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

private static java.lang.invoke.MethodHandle bootstrap$handle$newArray() {
  Linkage linked = Linkage.cs.get(6);
  if (linked == null) {
              try {
                  linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                      CaptivePortal$1.class,
                      "$$robo$$android_net_CaptivePortal_1$newArray",
                      MethodType.methodType(
                            CaptivePortal[].class,
                            new Class[] { int.class }
                      ),
                      CaptivePortal$1.class
                  ), null);
                } catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(6, null, Linkage.failure(e));
                } catch (LinkageError e) {
                    linked = Linkage.keep(6, null, e);
                }
  }
  return (MethodHandle) linked.get();
}

/**
 * Links slot 7 through bootstrapInit, whose handle in slot 8 takes only lookup, name and type, so
 * no body handle or trailing 0 is passed.
 */
private static java.lang.Object invokeInitializing(CaptivePortal$1 self) {
  Linkage linked = Linkage.cs.get(7);
  if (linked == null) {
    try {
      linked = Linkage.keep(7,
          Linkage.linkCallSite(bootstrap$init$handle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class,new Class[] { CaptivePortal$1.class })),
          null);
    } catch (LinkageError error) {
      linked = Linkage.keep(7, null, error);
    }
  }
  try {
    return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}

/**
 * Resolves InvokeDynamicSupport.bootstrapInit once; only invokeInitializing uses it.
 */
private static java.lang.invoke.MethodHandle bootstrap$init$handle() {
  Linkage linked = Linkage.cs.get(8);
  if (linked == null) {
    try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        MethodType.methodType(
                                CallSite.class,
                                java.lang.invoke.MethodHandles.Lookup.class,
                                java.lang.String.class,
                                java.lang.invoke.MethodType.class
                        )
                ), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(8, null, e);
    }
  }
  return (MethodHandle) linked.get();
}

/** Lazily links call sites and method handles, caching each result or failure in its own slot. */
private static final class Linkage {

  /**
   * One slot per call site or handle, indices 0 to 8; adding a slot needs this length raised, or
   * get on the new index throws IndexOutOfBoundsException.
   */
  static final AtomicReferenceArray<Linkage>  cs = new AtomicReferenceArray<Linkage>(9);

  /**
   * The linked CallSite or MethodHandle; null when linking failed.
   */
  final java.lang.Object target;

  /**
   * Error from a failed link; when non-null, get throws it instead of returning target.
   */
  final java.lang.LinkageError error;

  Linkage(java.lang.Object site, java.lang.LinkageError error) { this.target = site; this.error = error; }

  /**
   * compareAndSet stores only the first value written to a slot. Threads racing to link the same
   * slot all return that first value, and the results they built themselves are dropped.
   */
  static Linkage keep(int index, java.lang.Object target, java.lang.LinkageError error) {
    cs.compareAndSet(index, null, new Linkage(target, error));
    return cs.get(index);
  }

  /**
   * Throws the same cached error object on every call, so its stack trace always points to the
   * first failed link.
   */
  java.lang.Object get() {
    if (error != null) {
      throw error;
    }
    return target;
  }

  /**
   * arguments[2] is the MethodType given to the bootstrap; a call site of another type is rejected
   * here rather than at invokeExact. Errors propagate unchanged and any other throwable is wrapped
   * in BootstrapMethodError.
   */
  static java.lang.Object linkCallSite(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments) {
    try {
        Object callSite = bsm.invokeWithArguments(arguments);
        if (!(callSite instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
        if (!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return callSite;
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }

  static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... arguments) {
    try {
      if (bsm.type().parameterCount() < 2
          || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new java.lang.BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }

  /**
   * A cause that is already a LinkageError is returned as is. Otherwise, for example, a
   * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message and
   * that exception as its cause. Unmatched types become IncompatibleClassChangeError.
   */
  static java.lang.LinkageError failure(ReflectiveOperationException thrown) {
    if (thrown.getCause() instanceof LinkageError) {
      return (LinkageError) thrown.getCause();
    }
    LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
    if (thrown instanceof IllegalAccessException) {
      error = new IllegalAccessError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(thrown.getMessage());
    }
    if (thrown instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(thrown.getMessage());
    }
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  /**
   * The unchecked cast to T lets a checked throwable leave a method that declares none; the
   * RuntimeException return type only lets callers write throw pass(...) so the branch visibly
   * ends.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
}
