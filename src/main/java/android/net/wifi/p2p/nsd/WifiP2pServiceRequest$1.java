/*
 * Rebuilds WifiP2pServiceRequest objects from a parcel and allocates arrays of them, as the
 * Parcelable.Creator for that type. The constructor, createFromParcel and newArray each invoke a
 * lazily linked CallSite, not their bodies. Each site comes from InvokeDynamicSupport.bootstrap,
 * given a findSpecial handle to the private $$robo$$ method holding that body. Sites and handles
 * are kept in nine static atomic cells shared by all instances. A LinkageError hit while linking
 * is stored in its cell and rethrown on later calls without a retry. The constructor fills
 * __robo_data__ through the "initializing" site before it invokes its own site.
 */
package android.net.wifi.p2p.nsd;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiP2pServiceRequest$1 implements Parcelable.Creator<WifiP2pServiceRequest>, ShadowedObject {
  /**
   * Filled once by $$robo$init and read back through $$robo$getData; transient keeps it out of
   * Java serialization.
   */
  public transient Object __robo_data__;




  /**
   * Empty constructor body; the object is only set up through __robo_data__ and linking.
   */
  private void $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$__constructor__() {
  }


  /**
   * Reads three ints and then a string, in this order: service type, length, transaction id,
   * query. The writer must use the same order and types, because a swapped pair would silently
   * shift values rather than fail. null is passed as the fifth constructor argument.
   */
  private final WifiP2pServiceRequest $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$createFromParcel(Parcel in) {
    int servType = in.readInt();
    int length = in.readInt();
    int transId = in.readInt();
    String query = in.readString();
    return new WifiP2pServiceRequest(servType, length, transId, query, null);
  }

  /**
   * Returns size null slots; a negative size throws NegativeArraySizeException.
   */
  private final WifiP2pServiceRequest[] $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$newArray(int size) {
    return new WifiP2pServiceRequest[size];
  }


        /**
         * Runs the empty body directly, bypassing call site 0.
         */
        private void __constructor__() { $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$__constructor__(); }
           /**
            * __robo_data__ is set before the constructor site is linked and invoked, so anything
            * reached from that site can already read it through $$robo$getData.
            */
           WifiP2pServiceRequest$1() { $$robo$init(); linkConstructor(this); }
          /**
           * Invokes call site 3, not the private body, so the parcel goes to whatever target the
           * bootstrap linked.
           */
          @Override
          public WifiP2pServiceRequest createFromParcel(Parcel parcel) { return linkCreateFromParcel(this, parcel); }
          /**
           * Routed through call site 5 in the same way.
           */
          @Override
          public WifiP2pServiceRequest[] newArray(int i) { return linkNewArray(this, i); }


    /**
     * Only a null field is filled, so the first non-null value from linkInit is kept; a null
     * result leaves room for another attempt on the next call.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
      }
    }

    @Override
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * Links cell 0 once, from the bootstrap handle, the lookup, the name "__constructor__", the
     * type (WifiP2pServiceRequest$1)void, the body handle and 0. A BootstrapMethodError from site
     * is a LinkageError, so it is cached like a failed handle lookup, and every later construction
     * throws that same error.
     */
    private static void linkConstructor(WifiP2pServiceRequest$1 creator) {
      Object linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                  constructorBodyHandle(), 0), null);
        } catch (LinkageError e) {
          linked = Linkage.keep(0, null, e);
        }
      }
      // The exact call type (WifiP2pServiceRequest$1)void must equal the target type, which site
      // has already checked against constructorType.
      try {
        ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
        // The target's throwable leaves unchanged, with no wrapping; pass never returns.
        throw Linkage.pass(thrown);
      }
    }
    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, used for cells 0, 3 and 5; a
     * reflective failure is converted by failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
      Object linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    /**
     * Lines up with site's arguments: lookup, name, site type, body handle and the trailing int 0.
     */
    private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class,
          new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }
    /**
     * Includes the receiver as the first parameter; a findSpecial handle for a ()void body becomes
     * (WifiP2pServiceRequest$1)void, so the two match.
     */
    private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class<?>[] {WifiP2pServiceRequest$1.class});
    }
    /**
     * Cell 2 binds the private body without virtual dispatch; this works because
     * MethodHandles.lookup() is called inside this class and so can reach private members.
     */
    private static MethodHandle constructorBodyHandle() {
      Object linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceRequest$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$__constructor__", voidType(), WifiP2pServiceRequest$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(2, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType voidType() {
      return MethodType.methodType(void.class, new Class<?>[] {});
    }
    /**
     * Cell 3 follows the same pattern as cell 0; the WifiP2pServiceRequest cast is part of the
     * exact call type and must match createFromParcelSiteType.
     */
    private static WifiP2pServiceRequest linkCreateFromParcel(WifiP2pServiceRequest$1 creator, Parcel parcel) {
      Object linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                  createFromParcelBodyHandle(), 0), null);
        } catch (LinkageError e) {
          linked = Linkage.keep(3, null, e);
        }
      }
      try {
        return (WifiP2pServiceRequest) ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator, parcel);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    private static MethodType createFromParcelSiteType() {
      return MethodType.methodType(WifiP2pServiceRequest.class, new Class<?>[] {WifiP2pServiceRequest$1.class, Parcel.class});
    }
    /**
     * Cell 4 holds the bound (Parcel)WifiP2pServiceRequest body, or the error from binding it.
     */
    private static MethodHandle createFromParcelBodyHandle() {
      Object linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceRequest$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$createFromParcel", createFromParcelBodyType(), WifiP2pServiceRequest$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType createFromParcelBodyType() {
      return MethodType.methodType(WifiP2pServiceRequest.class, new Class<?>[] {Parcel.class});
    }
    /**
     * Cell 5; the exact call type (WifiP2pServiceRequest$1, int)WifiP2pServiceRequest[] keeps size
     * as a primitive int.
     */
    private static WifiP2pServiceRequest[] linkNewArray(WifiP2pServiceRequest$1 creator, int size) {
      Object linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5,
              Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                  newArrayBodyHandle(), 0), null);
        } catch (LinkageError e) {
          linked = Linkage.keep(5, null, e);
        }
      }
      try {
        return (WifiP2pServiceRequest[]) ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator, size);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    private static MethodType newArraySiteType() {
      return MethodType.methodType(WifiP2pServiceRequest[].class, new Class<?>[] {WifiP2pServiceRequest$1.class, int.class});
    }
    private static MethodHandle newArrayBodyHandle() {
      Object linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceRequest$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceRequest_1$newArray", newArrayBodyType(), WifiP2pServiceRequest$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType newArrayBodyType() {
      return MethodType.methodType(WifiP2pServiceRequest[].class, new Class<?>[] {int.class});
    }
    /**
     * Cell 7 uses bootstrapInit with only lookup, the name "initializing" and the type
     * (WifiP2pServiceRequest$1)Object, with no body handle; the returned object becomes
     * __robo_data__.
     */
    private static Object linkInit(WifiP2pServiceRequest$1 creator) {
      Object linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7,
              Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError e) {
          linked = Linkage.keep(7, null, e);
        }
      }
      try {
        return (Object) ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    /**
     * Cell 8; its three parameters match the three values linkInit passes to site.
     */
    private static MethodHandle initBootstrapHandle() {
      Object linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(8, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(8, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class,
          new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType initSiteType() {
      return MethodType.methodType(Object.class, new Class<?>[] {WifiP2pServiceRequest$1.class});
    }
    /**
     * The cells are indexed 0 to 8, one per linked item. A Linkage instance exists only to carry a
     * cached LinkageError.
     */
    private static final class Linkage {
      static final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(9);
      /**
       * Only a null cell is written, so under a race one entry wins and every caller gets that
       * entry back; this keeps a single call site per cell.
       */
      static Object keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, error == null ? value : new Linkage(value, error));
        return cells.get(cell);
      }
      /**
       * Returns plain entries unchanged and throws a wrapper's stored error, the same object each
       * time.
       */
      static Object get(Object linkage) {
        if (linkage instanceof Linkage) {
          Linkage trampoline = (Linkage) linkage;
          if (trampoline.error != null) {
            throw trampoline.error;
          }
          return trampoline.value;
        }
        return linkage;
      }
      final Object value;
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * The bootstrap result must be a CallSite whose target type equals arguments[2]; otherwise
       * the non-Error exception thrown here is wrapped in BootstrapMethodError by the Throwable
       * catch.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object result = bootstrap.invokeWithArguments(arguments);
          if (!(result instanceof CallSite)) { throw new ClassCastException(); }
          if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error err) {
          throw err;
        } catch (Throwable thr) {
          throw new BootstrapMethodError(thr);
        }
      }
      /**
       * Needs a bootstrap whose first of at least two parameters is Lookup. It converts the
       * bootstrap's result to the Class in arguments[2] through identity, and any failure comes
       * out as BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error err) {
          throw err;
        } catch (Throwable thr) {
          throw new BootstrapMethodError(thr);
        }
      }
      /**
       * Keeps a LinkageError cause as it is. Otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's cause
       * is the original cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
      /**
       * Erasure makes the cast to T a no-op, so checked throwables escape unwrapped; callers write
       * throw pass(t) to end the method.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
        }
