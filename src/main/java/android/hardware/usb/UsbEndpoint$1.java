/*
 * Rebuilds UsbEndpoint objects from a Parcel and allocates UsbEndpoint arrays, acting as the
 * Parcelable.Creator for that type under Robolectric's shadowing scheme. Neither public method
 * runs its body directly. createFromParcel and newArray each call a static helper that, on first
 * use, links a CallSite through InvokeDynamicSupport.bootstrap, handing it the private body method
 * as the default target, and then invokes that site's target. The constructor first fills
 * __robo_data__ through a site from bootstrapInit and then links the constructor body the same
 * way. Each linked handle, call site or linking error is stored in one slot of the class's
 * nine-slot Linkage.cells array, and all later calls reuse what that slot first received.
 */
package android.hardware.usb;

import com.google.errorprone.annotations.DoNotMock;

/**
 * The annotation steers tests toward the real class, a builder or a shadow instead of a mock.
 * ShadowedObject is satisfied by $$robo$getData, which exposes the per-instance data filled in
 * during construction.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UsbEndpoint$1 implements android.os.Parcelable.Creator<android.hardware.usb.UsbEndpoint>,org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Empty constructor body. It is reached through the slot 2 handle, which findSpecial binds to
   * this exact private method with no virtual dispatch.
   */
  private void $$robo$$android_hardware_usb_UsbEndpoint_1$__constructor__() {
  }
  /**
   * Reads four ints in a fixed order, so the parcel must hold address, attributes, max packet size
   * and interval in that same order. For example, a parcel holding 0x81, 2, 512, 0 yields an
   * endpoint with address 0x81, attributes 2, max packet size 512 and interval 0.
   */
  private final android.hardware.usb.UsbEndpoint $$robo$$android_hardware_usb_UsbEndpoint_1$createFromParcel(android.os.Parcel in) {
  int address = in.readInt();
      int attributes = in.readInt();
      int maxPacketSize = in.readInt();
      int interval = in.readInt();

      return new UsbEndpoint(address, attributes, maxPacketSize, interval);
}
  /**
   * Returns size empty (null) slots for the caller to fill. A negative size throws
   * NegativeArraySizeException.
   */
  private final android.hardware.usb.UsbEndpoint[] $$robo$$android_hardware_usb_UsbEndpoint_1$newArray(int size) {
  return new UsbEndpoint[size];
}
  private void __constructor__() {
    $$robo$$android_hardware_usb_UsbEndpoint_1$__constructor__(); }
  /**
   * $$robo$init runs first, so the instance data exists before callConstructor invokes the linked
   * constructor body.
   */
  UsbEndpoint$1() { $$robo$init(); callConstructor(this); }
@Override
  public android.hardware.usb.UsbEndpoint createFromParcel(android.os.Parcel source) { return callCreateFromParcel(this, source); }
@Override
  public android.hardware.usb.UsbEndpoint[] newArray(int size) { return callNewArray(this, size); }
/**
 * Holds whatever the init call site returns. It is null until $$robo$init runs, and transient so
 * Java serialization skips it.
 */
public transient Object __robo_data__;
/**
 * Calls callInit only while the field is still null, so repeated calls keep the first value.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = callInit(this); } }
@Override
public Object $$robo$getData() { return __robo_data__; }

/**
 * On first use, links slot 0 by calling the bootstrap with this class's lookup, the name
 * __constructor__, the site type, the constructor body handle and the int 0, then invokes the
 * target with the instance. A linking error is cached as well, so later constructions rethrow it
 * without retrying.
 */
private static void callConstructor(android.hardware.usb.UsbEndpoint$1 instance) {
      try {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(0, null, error);
          }
        }
        ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
      } catch (java.lang.Throwable throwable) {
        // pass rethrows the throwable unchanged, even a checked one, so callers see the target's
        // own exception rather than a wrapper.
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
/**
 * Resolves the static InvokeDynamicSupport.bootstrap method and caches it in slot 1, which the
 * constructor, createFromParcel and newArray sites share. A lookup failure is mapped by failure
 * and cached, so get throws the same error now and on every later call.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(1, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(1, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
/**
 * Lookup, name, site type, default target handle and int, returning CallSite. This must line up
 * with the five arguments the callers pass to site.
 */
private static java.lang.invoke.MethodType bootstrapType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }
/**
 * The site type carries the instance as an extra first parameter beyond constructorType, because a
 * findSpecial handle on an instance method takes the receiver first.
 */
private static java.lang.invoke.MethodType constructorSiteType() {
      return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.hardware.usb.UsbEndpoint$1.class});
    }
/**
 * Caches in slot 2 a handle to the private constructor body, used as the default target of the
 * slot 0 site.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbEndpoint$1.class, "$$robo$$android_hardware_usb_UsbEndpoint_1$__constructor__", constructorType(), android.hardware.usb.UsbEndpoint$1.class), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(2, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(2, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType constructorType() {
      return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {});
    }
/**
 * Same lazy linking as callConstructor, in slot 3 with the name createFromParcel. invokeExact
 * demands the exact static type (UsbEndpoint$1, Parcel)UsbEndpoint, which the result cast
 * provides, and site has already checked that the target has that type.
 */
private static android.hardware.usb.UsbEndpoint callCreateFromParcel(android.hardware.usb.UsbEndpoint$1 instance, android.os.Parcel source) {
      try {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
          }
        }
        return (android.hardware.usb.UsbEndpoint) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, source);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
private static java.lang.invoke.MethodType createFromParcelSiteType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbEndpoint.class, new java.lang.Class<?>[] {android.hardware.usb.UsbEndpoint$1.class, android.os.Parcel.class});
    }
/**
 * Caches in slot 4 the handle to the private createFromParcel body. Its (Parcel)UsbEndpoint type
 * gains the receiver to match createFromParcelSiteType.
 */
private static java.lang.invoke.MethodHandle createFromParcelHandle() {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbEndpoint$1.class, "$$robo$$android_hardware_usb_UsbEndpoint_1$createFromParcel", createFromParcelType(), android.hardware.usb.UsbEndpoint$1.class), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(4, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(4, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType createFromParcelType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbEndpoint.class, new java.lang.Class<?>[] {android.os.Parcel.class});
    }
/**
 * Links slot 5 under the name newArray. The int size is passed unboxed so the exact
 * (UsbEndpoint$1, int)UsbEndpoint[] type holds.
 */
private static android.hardware.usb.UsbEndpoint[] callNewArray(android.hardware.usb.UsbEndpoint$1 instance, int size) {
      try {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
          }
        }
        return (android.hardware.usb.UsbEndpoint[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, size);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
private static java.lang.invoke.MethodType newArraySiteType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbEndpoint[].class, new java.lang.Class<?>[] {android.hardware.usb.UsbEndpoint$1.class, int.class});
    }
/**
 * Caches in slot 6 the handle to the private newArray body.
 */
private static java.lang.invoke.MethodHandle newArrayHandle() {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbEndpoint$1.class, "$$robo$$android_hardware_usb_UsbEndpoint_1$newArray", newArrayType(), android.hardware.usb.UsbEndpoint$1.class), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(6, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(6, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType newArrayType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbEndpoint[].class, new java.lang.Class<?>[] {int.class});
    }
/**
 * Links slot 7 through bootstrapInit with only the lookup, the name initializing and the site
 * type, with no default target. The object it returns becomes __robo_data__.
 */
private static java.lang.Object callInit(android.hardware.usb.UsbEndpoint$1 instance) {
      try {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(7, null, error);
          }
        }
        return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
/**
 * Caches the bootstrapInit handle in slot 8. Its three-parameter type differs from bootstrapType,
 * which takes five.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(8, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(8, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType bootstrapInitType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }
private static java.lang.invoke.MethodType initSiteType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {android.hardware.usb.UsbEndpoint$1.class});
    }
// Caches each linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
      /**
       * Slots 0 to 8 in order: constructor site, bootstrap handle, constructor handle,
       * createFromParcel site and handle, newArray site and handle, init site, and bootstrapInit
       * handle.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
      final Object value;
      /**
       * In every keep call in this class, one of value and error is null.
       */
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
/**
 * compareAndSet writes only into an empty slot, and the slot is then reread. When threads race,
 * every caller uses the Linkage stored first, and a stored error is never replaced by a later
 * success.
 */
static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }
/**
 * Throws the cached error on each call, so a failed link fails every use the same way.
 */
Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
/**
 * Invokes the bootstrap, then checks that the result is a CallSite whose target type equals
 * args[2], the requested site type; a mismatch would otherwise surface only at the caller's
 * invokeExact. An Error passes through as is and is cached by the caller, while any other
 * throwable, including these two checks, is wrapped in BootstrapMethodError, which is itself a
 * LinkageError.
 */
static Object site(java.lang.invoke.MethodHandle handle, Object... args) {
        try {
          Object result = handle.invokeWithArguments(args);
          if (!(result instanceof java.lang.invoke.CallSite)) {
            throw new java.lang.ClassCastException();
          }
          if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
            throw new java.lang.invoke.WrongMethodTypeException();
          }
          return result;
        } catch (java.lang.Error e) {
          throw e;
        } catch (java.lang.Throwable e) {
          throw new java.lang.BootstrapMethodError(e);
        }
      }
/**
 * Requires a handle with at least two parameters and a Lookup first. It then passes the bootstrap
 * result through an identity handle of the class in args[2], so a result not convertible to that
 * type ends as BootstrapMethodError.
 */
static Object constant(java.lang.invoke.MethodHandle handle, Object... args) {
        try {
          if (handle.type().parameterCount() < 2
              || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
            throw new java.lang.BootstrapMethodError();
          }
          return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
              .invoke(handle.invokeWithArguments(args));
        } catch (java.lang.Error e) {
          throw e;
        } catch (java.lang.Throwable e) {
          throw new java.lang.BootstrapMethodError(e);
        }
      }
/**
 * Returns a LinkageError cause as is. Otherwise it maps IllegalAccessException,
 * NoSuchMethodException and NoSuchFieldException to their matching errors, and anything else to
 * IncompatibleClassChangeError. The three exception types are unrelated, so at most one branch
 * replaces the default. The cause is set to the original cause if there is one, else the exception
 * itself.
 */
static LinkageError failure(ReflectiveOperationException cause) {
        if (cause.getCause() instanceof LinkageError) {
          return (LinkageError) cause.getCause();
        } else {
          LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
          if (cause instanceof IllegalAccessException) {
            error = new IllegalAccessError(cause.getMessage());
          } if (cause instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(cause.getMessage());
          } if (cause instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(cause.getMessage());
          }
          error.initCause(cause.getCause() == null ? cause : cause.getCause());
          return error;
        }
      }
/**
 * Never returns normally. The cast to T is erased, so t escapes unchecked, and the
 * RuntimeException return type only lets callers write throw.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"}) static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
}
