/*
 * Rebuilds UsbInterface objects, endpoints included, from a Parcel and allocates UsbInterface
 * arrays, acting as the Parcelable.Creator for that type under Robolectric's shadowing scheme.
 * createFromParcel and newArray delegate to static helpers that lazily link call sites through
 * InvokeDynamicSupport.bootstrap, passing the private body methods as default targets, and then
 * invoke whatever target each site holds. Construction first obtains __robo_data__ from a
 * bootstrapInit site and then runs the constructor body through its own linked site. Linked
 * handles, call sites and linking errors live in the nested Linkage class's nine shared slots,
 * each filled once and reused by all later calls.
 */
package android.hardware.usb;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

/**
 * The annotation points tests to the real class, a builder or a shadow rather than a mock.
 * ShadowedObject is met by $$robo$getData returning the instance data.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UsbInterface$1 implements android.os.Parcelable.Creator<android.hardware.usb.UsbInterface>,org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Empty constructor body, reached only through the findSpecial handle kept in slot 2.
   */
  private void $$robo$$android_hardware_usb_UsbInterface_1$__constructor__() {
  }
  /**
   * Reads six scalar fields, then the endpoint array, in a fixed order that must match how the
   * parcel was written. For example, ints 0 and 1, a name, then 255, 0 and 0 give id 0, alternate
   * setting 1, interface class 255, subclass 0 and protocol 0. UsbEndpoint's class loader is
   * supplied so the array's elements can be resolved to that class.
   */
  private final android.hardware.usb.UsbInterface $$robo$$android_hardware_usb_UsbInterface_1$createFromParcel(android.os.Parcel in) {
  int id = in.readInt();
      int alternateSetting = in.readInt();
      String name = in.readString();
      int interfaceClass = in.readInt();
      int subClass = in.readInt();
      int protocol = in.readInt();
      Parcelable[] endpoints = in.readParcelableArray(UsbEndpoint.class.getClassLoader());

      UsbInterface intf = new UsbInterface(id, alternateSetting, name, interfaceClass, subClass, protocol);
      // The endpoints are attached after construction because the constructor takes only the six
      // scalar values.
      intf.setEndpoints(endpoints);
      return intf;
}
  /**
   * Returns an array of size null entries. A negative size throws NegativeArraySizeException.
   */
  private final android.hardware.usb.UsbInterface[] $$robo$$android_hardware_usb_UsbInterface_1$newArray(int size) {
  return new UsbInterface[size];
}
  private void __constructor__() {
    $$robo$$android_hardware_usb_UsbInterface_1$__constructor__(); }
  /**
   * Instance data is set before the linked constructor body runs, matching the order that
   * $$robo$init and callConstructor require.
   */
  UsbInterface$1() { $$robo$init(); callConstructor(this); }
@Override
  public android.hardware.usb.UsbInterface createFromParcel(android.os.Parcel source) { return callCreateFromParcel(this, source); }
@Override
  public android.hardware.usb.UsbInterface[] newArray(int size) { return callNewArray(this, size); }
/**
 * Null until $$robo$init stores the init site's result, and transient so Java serialization leaves
 * it out.
 */
public transient Object __robo_data__;
/**
 * The null check makes init idempotent, so only the first call reaches callInit.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = callInit(this); } }
@Override
public Object $$robo$getData() { return __robo_data__; }

/**
 * On first use, links slot 0 by handing the bootstrap this class's lookup, the name
 * __constructor__, the (UsbInterface$1)void site type, the constructor body handle and 0, then
 * invokes the target on the instance. A LinkageError during linking is cached, so every later
 * construction throws it again.
 */
private static void callConstructor(android.hardware.usb.UsbInterface$1 instance) {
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
        // Rethrows any throwable unchanged, checked or not, so no wrapper hides the target's
        // exception.
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
/**
 * Slot 1 caches the static bootstrap handle for the constructor, createFromParcel and newArray
 * sites. A failed lookup becomes a cached LinkageError through failure and is thrown by get from
 * then on.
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
 * Five parameters ending in the default target handle and an int, returning CallSite. This matches
 * the argument list each caller gives to site.
 */
private static java.lang.invoke.MethodType bootstrapType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }
/**
 * One parameter more than constructorType, because the findSpecial handle on an instance method
 * takes the receiver as its first argument.
 */
private static java.lang.invoke.MethodType constructorSiteType() {
      return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.hardware.usb.UsbInterface$1.class});
    }
/**
 * Slot 2 holds the findSpecial handle to the private constructor body, which becomes the default
 * target of the slot 0 site.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbInterface$1.class, "$$robo$$android_hardware_usb_UsbInterface_1$__constructor__", constructorType(), android.hardware.usb.UsbInterface$1.class), null);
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
 * Lazily links slot 3 under the name createFromParcel. invokeExact needs exactly (UsbInterface$1,
 * Parcel)UsbInterface, which site has verified and the result cast supplies.
 */
private static android.hardware.usb.UsbInterface callCreateFromParcel(android.hardware.usb.UsbInterface$1 instance, android.os.Parcel source) {
      try {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
          }
        }
        return (android.hardware.usb.UsbInterface) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, source);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
private static java.lang.invoke.MethodType createFromParcelSiteType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbInterface.class, new java.lang.Class<?>[] {android.hardware.usb.UsbInterface$1.class, android.os.Parcel.class});
    }
/**
 * Slot 4 holds the handle to the private createFromParcel body, whose (Parcel)UsbInterface type
 * plus the receiver equals createFromParcelSiteType.
 */
private static java.lang.invoke.MethodHandle createFromParcelHandle() {
      Linkage linkage = Linkage.cells.get(4);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbInterface$1.class, "$$robo$$android_hardware_usb_UsbInterface_1$createFromParcel", createFromParcelType(), android.hardware.usb.UsbInterface$1.class), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(4, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(4, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType createFromParcelType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbInterface.class, new java.lang.Class<?>[] {android.os.Parcel.class});
    }
/**
 * Lazily links slot 5 under the name newArray, passing size as a plain int to keep the exact
 * invocation type.
 */
private static android.hardware.usb.UsbInterface[] callNewArray(android.hardware.usb.UsbInterface$1 instance, int size) {
      try {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
          } catch (LinkageError error) {
            linkage = Linkage.keep(5, null, error);
          }
        }
        return (android.hardware.usb.UsbInterface[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, size);
      } catch (java.lang.Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
      }
    }
private static java.lang.invoke.MethodType newArraySiteType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbInterface[].class, new java.lang.Class<?>[] {android.hardware.usb.UsbInterface$1.class, int.class});
    }
/**
 * Slot 6 holds the handle to the private newArray body.
 */
private static java.lang.invoke.MethodHandle newArrayHandle() {
      Linkage linkage = Linkage.cells.get(6);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.hardware.usb.UsbInterface$1.class, "$$robo$$android_hardware_usb_UsbInterface_1$newArray", newArrayType(), android.hardware.usb.UsbInterface$1.class), null);
        } catch (ReflectiveOperationException roe) {
          linkage = Linkage.keep(6, null, Linkage.failure(roe));
        } catch (LinkageError le) {
          linkage = Linkage.keep(6, null, le);
        }
      }
      return ((java.lang.invoke.MethodHandle) linkage.get());
    }
private static java.lang.invoke.MethodType newArrayType() {
      return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbInterface[].class, new java.lang.Class<?>[] {int.class});
    }
/**
 * Links slot 7 through bootstrapInit with just the lookup, the name initializing and the site
 * type, with no default target. Its result becomes the instance data.
 */
private static java.lang.Object callInit(android.hardware.usb.UsbInterface$1 instance) {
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
 * Slot 8 holds the bootstrapInit handle, which takes three parameters rather than the five of
 * bootstrapType.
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
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {android.hardware.usb.UsbInterface$1.class});
    }
// Caches each linked call site or method handle, or the error raised while linking it.
private static final class Linkage {
      /**
       * One slot per linked item, 0 to 8: constructor, createFromParcel and newArray sites and
       * handles, the bootstrap handle, the init site and the bootstrapInit handle.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
      final Object value;
      /**
       * Each keep call here sets exactly one of value and error, leaving the other null.
       */
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
/**
 * Only an empty slot is written. The reread returns the first Linkage stored, so racing threads
 * agree, and a cached error stays even if a later attempt would succeed.
 */
static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }
/**
 * A cached error is thrown on every call, never retried.
 */
Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
/**
 * Calls the bootstrap, requires a CallSite, and requires its target type to equal args[2], the
 * requested site type, so a mismatch fails here and not at invokeExact. Errors propagate as they
 * are, and other throwables, including these checks, become BootstrapMethodError, which callers
 * catch as a LinkageError.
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
 * Checks that the handle has a Lookup first and at least two parameters. It then converts the
 * bootstrap result through an identity handle of the class in args[2], so an incompatible result
 * ends as BootstrapMethodError.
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
 * A LinkageError cause is returned directly. Otherwise the matching error is chosen for illegal
 * access, missing method or missing field, with IncompatibleClassChangeError as the default, and
 * its cause is set to the original cause or the exception itself.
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
 * Throws t through an erased cast, so checked throwables escape undeclared. The return type exists
 * only so callers can write throw before the call.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"}) static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
}
