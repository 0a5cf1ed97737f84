/*
 * Rebuilds WifiP2pServiceInfo objects from a parcel and allocates arrays of them, as the
 * Parcelable.Creator for that type. The public constructor, createFromParcel and newArray do not
 * run their bodies directly. Each one fetches a CallSite made by passing the matching private
 * $$robo$$ body handle to InvokeDynamicSupport.bootstrap, then invokes that site's target with the
 * receiver and arguments. Call sites and handles are linked lazily on first use. They are cached
 * per class in nine static atomic cells, so every instance reuses them, and a linkage failure is
 * cached and rethrown on every later call. Before its constructor site runs, the constructor fills
 * __robo_data__ through a separate "initializing" site.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiP2pServiceInfo$1 implements Parcelable.Creator<WifiP2pServiceInfo>, ShadowedObject {
  /**
   * Set once by $$robo$init and returned by $$robo$getData; being transient, Java serialization
   * leaves it out.
   */
  public transient Object __robo_data__;




  /**
   * Constructor body; it is empty, so linking and invoking it through cell 0 only has whatever
   * effect the linked target adds.
   */
  private void $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$__constructor__() {
  }


  /**
   * The parcel must hold exactly one string list at this position, written by the matching writer;
   * readStringList fills a fresh ArrayList, which is then passed to the WifiP2pServiceInfo
   * constructor.
   */
  private final WifiP2pServiceInfo $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$createFromParcel(Parcel in) {
    List<String> data = new ArrayList<String>();
    in.readStringList(data);
    return new WifiP2pServiceInfo(data);
  }

  /**
   * Every slot is null; a negative size throws NegativeArraySizeException.
   */
  private final WifiP2pServiceInfo[] $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$newArray(int size) {
    return new WifiP2pServiceInfo[size];
  }


        /**
         * Calls the empty body directly instead of through call site 0.
         */
        private void __constructor__() { $$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$__constructor__(); }
           /**
            * $$robo$init must run first so __robo_data__ is already set when the constructor site
            * is linked and invoked, and $$robo$getData can return it to anything reached from that
            * site.
            */
           WifiP2pServiceInfo$1() { $$robo$init(); linkConstructor(this); }
          /**
           * Goes through call site 3 rather than the private body, so the parcel is handled by
           * whatever target the bootstrap linked.
           */
          @Override
          public WifiP2pServiceInfo createFromParcel(Parcel parcel) { return linkCreateFromParcel(this, parcel); }
          /**
           * Same routing through call site 5.
           */
          @Override
          public WifiP2pServiceInfo[] newArray(int i) { return linkNewArray(this, i); }


    /**
     * The null guard keeps the first value on repeated calls; if linkInit returns null, the next
     * call links and asks again.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
      }
    }

    @Override
    public Object $$robo$getData() { return __robo_data__; }

    /**
     * On first use, bootstrap gets the lookup, the name "__constructor__", the site type
     * (WifiP2pServiceInfo$1)void, the body handle and 0. Any LinkageError on the way is stored in
     * cell 0, including a failed bootstrapHandle lookup or a BootstrapMethodError from site, so
     * later constructions rethrow that same error without retrying.
     */
    private static void linkConstructor(WifiP2pServiceInfo$1 creator) {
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
      // invokeExact needs the call's static type to equal the target type exactly; site has
      // already checked the target against constructorType, so a WifiP2pServiceInfo$1 argument
      // with no result used fits.
      try {
        ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
        // pass always throws the target's throwable unchanged, checked or not; the throw keyword
        // only lets the method end without a return.
        throw Linkage.pass(thrown);
      }
    }
    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the sites in cells 0, 3
     * and 5; failure converts a lookup exception into a LinkageError, which is then cached.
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
     * Must match the five values site passes: lookup, name, site type, body handle and the int 0.
     */
    private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class,
          new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }
    /**
     * The site type includes the receiver, while the body type does not: findSpecial with voidType
     * ()void yields a handle of type (WifiP2pServiceInfo$1)void, which equals this.
     */
    private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class<?>[] {WifiP2pServiceInfo$1.class});
    }
    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch; the lookup is made inside this class, which gives it access to private members.
     */
    private static MethodHandle constructorBodyHandle() {
      Object linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceInfo$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$__constructor__", voidType(), WifiP2pServiceInfo$1.class), null);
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
     * Same scheme as linkConstructor, using cell 3; the cast on invokeExact's result is part of
     * the exact call type and must stay WifiP2pServiceInfo to match createFromParcelSiteType.
     */
    private static WifiP2pServiceInfo linkCreateFromParcel(WifiP2pServiceInfo$1 creator, Parcel parcel) {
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
        return (WifiP2pServiceInfo) ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator, parcel);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    private static MethodType createFromParcelSiteType() {
      return MethodType.methodType(WifiP2pServiceInfo.class, new Class<?>[] {WifiP2pServiceInfo$1.class, Parcel.class});
    }
    /**
     * Cell 4 caches the bound createFromParcel body, or the LinkageError from binding it.
     */
    private static MethodHandle createFromParcelBodyHandle() {
      Object linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceInfo$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$createFromParcel", createFromParcelBodyType(), WifiP2pServiceInfo$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(4, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType createFromParcelBodyType() {
      return MethodType.methodType(WifiP2pServiceInfo.class, new Class<?>[] {Parcel.class});
    }
    /**
     * Cell 5; size stays an unboxed int because the exact call type is (WifiP2pServiceInfo$1,
     * int)WifiP2pServiceInfo[].
     */
    private static WifiP2pServiceInfo[] linkNewArray(WifiP2pServiceInfo$1 creator, int size) {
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
        return (WifiP2pServiceInfo[]) ((CallSite) Linkage.get(linked)).getTarget().invokeExact(creator, size);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    private static MethodType newArraySiteType() {
      return MethodType.methodType(WifiP2pServiceInfo[].class, new Class<?>[] {WifiP2pServiceInfo$1.class, int.class});
    }
    private static MethodHandle newArrayBodyHandle() {
      Object linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6,
              MethodHandles.lookup().findSpecial(
                  WifiP2pServiceInfo$1.class, "$$robo$$android_net_wifi_p2p_nsd_WifiP2pServiceInfo_1$newArray", newArrayBodyType(), WifiP2pServiceInfo$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linked = Linkage.keep(6, null, e);
        }
      }
      return (MethodHandle) Linkage.get(linked);
    }
    private static MethodType newArrayBodyType() {
      return MethodType.methodType(WifiP2pServiceInfo[].class, new Class<?>[] {int.class});
    }
    /**
     * Cell 7 links the "initializing" site through bootstrapInit with only lookup, name and type,
     * with no body handle; the target's result becomes __robo_data__.
     */
    private static Object linkInit(WifiP2pServiceInfo$1 creator) {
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
     * Cell 8; the three-parameter bootstrapInit matches the three values linkInit passes to site.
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
      return MethodType.methodType(Object.class, new Class<?>[] {WifiP2pServiceInfo$1.class});
    }
    /**
     * There are nine cells, one per linked item: cells 0, 3, 5 and 7 hold call sites, 1 and 8
     * bootstrap handles, and 2, 4 and 6 body handles. keep creates a Linkage object only to wrap a
     * failure.
     */
    private static final class Linkage {
      static final AtomicReferenceArray<Object> cells = new AtomicReferenceArray<>(9);
      /**
       * compareAndSet from null means the first stored entry wins; a thread that linked in
       * parallel gets the winner's entry back rather than its own. Errors are wrapped so that get
       * can tell them from values.
       */
      static Object keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, error == null ? value : new Linkage(value, error));
        return cells.get(cell);
      }
      /**
       * Plain values pass through; a wrapper rethrows its stored error, so the same LinkageError
       * object is thrown on every call.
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
       * arguments[2] is the site type. ClassCastException and WrongMethodTypeException are not
       * Errors, so the Throwable catch turns them into BootstrapMethodError. For example, a target
       * typed (Parcel)WifiP2pServiceInfo fails the equals check against (WifiP2pServiceInfo$1,
       * Parcel)WifiP2pServiceInfo. Errors thrown by the bootstrap itself pass through unchanged.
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
       * Rejects a bootstrap with fewer than two parameters or a first parameter that is not
       * Lookup. Otherwise it passes the bootstrap's result through identity for the Class in
       * arguments[2]; invoke converts it to that type, and a mismatch ends up as
       * BootstrapMethodError.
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
       * A cause that is already a LinkageError is returned as it is. Otherwise the default
       * IncompatibleClassChangeError is replaced by type: for example, a NoSuchMethodException
       * with no cause becomes a NoSuchMethodError whose cause is that exception.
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
       * The cast to T is erased, so any throwable, checked or not, leaves without wrapping; the
       * RuntimeException return type lets callers write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
        }
