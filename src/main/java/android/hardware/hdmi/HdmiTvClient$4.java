/*
 * Wraps an HDMI MHL vendor-command binder callback so that each incoming onReceived call reaches
 * the wrapped HdmiTvClient.HdmiMhlVendorCommandListener through a dynamically linked call site.
 * The two-argument constructor and onReceived call static link methods. On first use these ask
 * InvokeDynamicSupport's bootstrap for a CallSite bound to a private $$robo$$ method, cache it in
 * a slot of Linkage.cells, and then invoke its target. Per-instance data comes the same way,
 * through $$robo$init and InvokeDynamicSupport.bootstrapInit. All instances share slots 0 to 6,
 * and a linkage failure is cached like a success, so later calls rethrow the same error.
 */
package android.hardware.hdmi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class HdmiTvClient$4 extends IHdmiMhlVendorCommandListener.Stub
    implements ShadowedObject {
  /**
   * Holds what linkInit returns; filled once by $$robo$init and handed out by $$robo$getData.
   */
  public transient Object __robo_data__;
  /**
   * Receiver of forwarded vendor commands; the no-argument constructor leaves it null, so
   * forwarding from such an instance throws NullPointerException.
   */
  HdmiTvClient.HdmiMhlVendorCommandListener listener;
  HdmiTvClient client;

  /**
   * Empty body, because the public constructor has already assigned both fields before
   * linkConstructor routes here.
   */
  private void $$robo$$android_hardware_hdmi_HdmiTvClient_4$__constructor__(HdmiTvClient client,
      HdmiTvClient.HdmiMhlVendorCommandListener listener) {}

  /**
   * Target that slot 4's handle binds to; it passes all four arguments to the listener unchanged.
   */
  private final void $$robo$$android_hardware_hdmi_HdmiTvClient_4$onReceived(int portId, int offset,
          int length, byte[] data) {
    listener.onReceived(portId, offset, length, data);
  }

  private void __constructor__(HdmiTvClient client, HdmiTvClient.HdmiMhlVendorCommandListener listener) {
    $$robo$$android_hardware_hdmi_HdmiTvClient_4$__constructor__(client, listener);
  }

  /**
   * Fields are assigned before $$robo$init and the linked call, so anything the constructor call
   * site runs already sees client and listener set.
   */
  HdmiTvClient$4(HdmiTvClient client, HdmiTvClient.HdmiMhlVendorCommandListener listener) {
    super();
    this.client = client;
    this.listener = listener;
    $$robo$init();
    linkConstructor(this, client, listener);
  }

  @Override
  public void onReceived(int portId, int offset, int length, byte data[]) {
    linkOnReceived(this, portId, offset, length, data);
  }

  /**
   * Only the data slot is set up here; client and listener stay null.
   */
  public HdmiTvClient$4() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls harmless, so data is fetched at most once per instance.
    if(__robo_data__ == null) {
      __robo_data__ = HdmiTvClient$4.linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(final HdmiTvClient$4 receiver,
                                      final HdmiTvClient client,
                                      final HdmiTvClient.HdmiMhlVendorCommandListener listener) {
    // Slot 0 holds the constructor's CallSite, built on the first construction of any instance.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // Bootstrap arguments are lookup, name, type, target handle and the int 0, matching the
        // five parameters of bootstrapType.
        linkage = Linkage.keep(0, Linkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "__constructor__", (constructorType())
          , constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // A failed bootstrap is stored in slot 0, so every later construction rethrows that error
        // without retrying.
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    // invokeExact needs the static argument types to equal constructorType exactly, and
    // Linkage.site has already checked that the target has that type.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(receiver, client, listener);
    } catch (Throwable thrown) {
      // pass rethrows the Throwable as is, checked exceptions included, with no wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor site
    // and the onReceived site use.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class,
          "bootstrap", (bootstrapType())), null);
      } catch (ReflectiveOperationException linkageError) {
        // Reflective failures become the matching LinkageError, so a cell only ever stores errors
        // of that type.
        linkage = Linkage.keep(1, null, Linkage.failure(linkageError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(java.lang.invoke.CallSite.class, new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, java.lang.Integer.TYPE});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[]{HdmiTvClient$4.class, HdmiTvClient.class, HdmiTvClient.HdmiMhlVendorCommandListener.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // With this class as caller, findSpecial yields a handle that takes the receiver as an
        // extra first parameter, so the two parameters of constructorHandleType become the three
        // of constructorType.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
          HdmiTvClient$4.class,
          "$$robo$$android_hardware_hdmi_HdmiTvClient_4$__constructor__", (constructorHandleType()),
          HdmiTvClient$4.class), null);
      } catch (ReflectiveOperationException linkageError) {
        linkage = Linkage.keep(2, null, Linkage.failure(linkageError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorHandleType() {
    return MethodType.methodType(Void.TYPE, new Class[]{HdmiTvClient.class, HdmiTvClient.HdmiMhlVendorCommandListener.class});
  }

  private static void linkOnReceived(final HdmiTvClient$4 receiver,
                                     final int portId,
                                     final int offset,
                                     final int length,
                                     final byte[] data) {
    // Slot 3 caches the onReceived call site, built the same way as slot 0.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(
          bootstrapHandle(),
          MethodHandles.lookup(),
          "onReceived", (onReceivedType())
          , onReceivedHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(receiver, portId, offset, length, data);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onReceivedType() {
    // The receiver plus three ints and the array, which is the shape findSpecial produces from
    // onReceivedHandleType.
    return MethodType.methodType(Void.TYPE, new Class[]{HdmiTvClient$4.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, byte[].class});
  }

  private static MethodHandle onReceivedHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
          HdmiTvClient$4.class,
          "$$robo$$android_hardware_hdmi_HdmiTvClient_4$onReceived", (onReceivedHandleType()),
          HdmiTvClient$4.class), null);
      } catch (ReflectiveOperationException linkageError) {
        linkage = Linkage.keep(4, null, Linkage.failure(linkageError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType onReceivedHandleType() {
    return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, byte[].class});
  }

  private static Object linkInit(final HdmiTvClient$4 receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        // This bootstrap gets only lookup, name and type, with no target handle, matching the
        // three parameters of initBootstrapType.
        linkage = Linkage.keep(5, Linkage.site(
          initBootstrapHandle(),
          MethodHandles.lookup(),
          "initializing", (initType())), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      // The cast to Object makes the invokeExact return type match initType exactly.
      return (Object) ((CallSite)linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class,
          "bootstrapInit", (initBootstrapType())), null);
      } catch (ReflectiveOperationException linkageError) {
        linkage = Linkage.keep(6, null, Linkage.failure(linkageError));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(java.lang.invoke.CallSite.class, new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, new Class[]{HdmiTvClient$4.class});
  }

  // Lazily resolved handles and call sites, cached once per slot.
  private static final class Linkage {
    /**
     * Seven slots, indexed 0 to 6 by the link methods above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError throwable) {
      this.value = value;
      this.error = throwable;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps only the first Linkage stored in a slot, and the thread that loses a
      // race returns the winner's entry, so all callers share one CallSite per slot.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      // A stored error is thrown again on every access, and it is the same instance each time.
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args[2] is the caller's MethodType, and the target must match it exactly or the later
     * invokeExact would fail. Errors pass through as they are, and any other Throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrapMethod, Object... args) {
      try {
        Object result = bootstrapMethod.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args) {
      try {
        // The bootstrap must take at least two parameters with Lookup first; the identity handle
        // for the class in args[2] then casts the bootstrap result to that type.
        if (bootstrapMethod.type().parameterCount() < 2 ||
            bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(
            bootstrapMethod.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      LinkageError error = null;

      // A LinkageError cause is reused directly. Otherwise IllegalAccessException becomes
      // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
      // becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError) {
        error = (LinkageError)exception.getCause();
      } else {
        error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(exception.getMessage());
        }
        // The new error's cause is the exception's own cause, or the exception itself when it has
        // none.
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
      }

      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Casting to the type variable lets any Throwable escape without a throws clause, and the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) throwable;
    }
  }
}
