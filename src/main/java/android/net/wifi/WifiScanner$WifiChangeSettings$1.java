/*
 * Rebuilds WifiScanner.WifiChangeSettings objects from a Parcel and allocates typed arrays of
 * them, acting as their Parcelable.Creator. Each public method and the constructor hand off to a
 * static invoke helper, which links a CallSite through Robolectric's InvokeDynamicSupport
 * bootstrap and calls its target with the receiver and arguments; the shown targets are the
 * private $$robo$$ methods holding the real bodies. Link results, whether a CallSite, a
 * MethodHandle or a LinkageError, are computed on first use and cached in a shared nine-slot
 * atomic array, so later calls reuse them or rethrow the same error. The constructor fills
 * __robo_data__ before running the constructor body.
 */
package android.net.wifi;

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
public class WifiScanner$WifiChangeSettings$1 implements Parcelable.Creator<WifiScanner.WifiChangeSettings>,
    ShadowedObject
{
  private void __constructor__() {
    $$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$__constructor__();
  }

  private void $$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$__constructor__() {
  }

  @Override
  public WifiScanner.WifiChangeSettings createFromParcel(Parcel in) {
    // Routed through the linked call site so whatever target the bootstrap installs decides the
    // result, not a direct call to the private body.
    return invokeCreateFromParcel(this, in);
  }

  private final WifiScanner.WifiChangeSettings $$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$createFromParcel(Parcel in) {
    // Fields are read in a fixed order: five ints, then an entry count, then per entry one string
    // and three ints. The writer must emit exactly this order, since Parcel reads are positional
    // and any shift misassigns every later field.
    WifiScanner.WifiChangeSettings settings = new WifiScanner.WifiChangeSettings();
    settings.rssiSampleSize = in.readInt();
    settings.lostApSampleSize = in.readInt();
    settings.unchangedSampleSize = in.readInt();
    settings.minApsBreachingThreshold = in.readInt();
    settings.periodInMs = in.readInt();

    // A count of 0 gives an empty array and skips the loop; a negative count makes the array
    // allocation throw NegativeArraySizeException. Example: count 2 consumes two strings and six
    // ints after the header.
    int len = in.readInt();
    settings.bssidInfos = new WifiScanner.BssidInfo[len];
    for (int i = 0; i < len; i++) {
      WifiScanner.BssidInfo info = new WifiScanner.BssidInfo();
      info.bssid = in.readString();
      info.low = in.readInt();
      info.high = in.readInt();
      info.frequencyHint = in.readInt();

      settings.bssidInfos[i] = info;
    }

    return settings;
  }

  @Override
  public WifiScanner.WifiChangeSettings[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * A negative size throws NegativeArraySizeException; elements start as null.
   */
  private final WifiScanner.WifiChangeSettings[] $$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$newArray(int size) {
    return new WifiScanner.WifiChangeSettings[size];
  }

  /**
   * Holds the object returned by the initializing call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * $$robo$init must run first so __robo_data__ is set before the constructor call site executes.
   */
  WifiScanner$WifiChangeSettings$1() {
    $$robo$init();
    invokeConstructor(this);
  }
        protected void $$robo$init() {
    // The null check makes initialization happen at most once per instance even if $$robo$init is
    // called again.
    if(__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
    }
    }
            public Object $$robo$getData() {
    return __robo_data__;
    }

  /**
   * Cell 0 caches the constructor call site. A link failure is stored too, so every later
   * construction rethrows that same LinkageError through get() instead of retrying.
   */
  private static void invokeConstructor(WifiScanner$WifiChangeSettings$1 self) {
  // The arguments after the bootstrap handle line up with bootstrapType: lookup, method name, site
  // type, target handle and an int flag of 0.
  CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(0
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(0, null, error);
  }
   try {
   ((CallSite)linked.get()).getTarget().invokeExact(self);
   }catch(Throwable thrown) {
   // pass rethrows any Throwable, checked or not, unchanged, so the target's own exceptions reach
   // the caller unwrapped.
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }
           /**
            * Cell 1 caches a handle to InvokeDynamicSupport.bootstrap; reflective lookup failures
            * are turned into LinkageErrors by failure before caching.
            */
           private static MethodHandle bootstrapHandle() {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
   if(linked == null) try {
   linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
   }catch(ReflectiveOperationException error) {
   linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
   }catch(LinkageError error) {
   linked = CallSiteLinkage.keep(1, null, error);
   }
   return (MethodHandle) linked.get();
   }

  /**
   * Must match bootstrap's exact signature, or findStatic fails with NoSuchMethodException, which
   * is cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
  final Class<?>[] parameter = {
  /*0*/MethodHandles.Lookup.class,/*1*/String.class,/*2*/MethodType.class,/*3*/MethodHandle.class,/*4*/int.class
  };
   return MethodType.methodType(CallSite.class, parameter);
   }

  /**
   * The receiver is the first parameter, because the findSpecial target of an instance method
   * takes it explicitly; site rejects the link if the target type differs from this.
   */
  private static MethodType constructorSiteType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = WifiScanner$WifiChangeSettings$1.class;
   return MethodType.methodType(void.class, parameter);
   }

  /**
   * findSpecial with this class as caller yields a handle to exactly this private method with no
   * virtual dispatch. Cell 2 caches it.
   */
  private static MethodHandle constructorHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(2
        , MethodHandles.lookup().findSpecial(WifiScanner$WifiChangeSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$__constructor__", noArgsType(), WifiScanner$WifiChangeSettings$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(2, null, error);
  }
  return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
  final Class<?>[] parameter = new Class<?>[0];
   return MethodType.methodType(void.class, parameter);
   }

  /**
   * Cell 3 caches the call site; cell 4 holds its target handle.
   */
  private static WifiScanner.WifiChangeSettings invokeCreateFromParcel(WifiScanner$WifiChangeSettings$1 self, Parcel in) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(3
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(3, null, error);
  }
   try {
   // invokeExact needs the exact static type (WifiScanner$WifiChangeSettings$1,
   // Parcel)WifiChangeSettings, which the cast on the result supplies.
   return (WifiScanner.WifiChangeSettings) ((CallSite)linked.get()).getTarget().invokeExact(self, in);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }

  private static MethodType createFromParcelSiteType() {
  final Class<?>[] parameter = new Class<?>[2];
   parameter[0] = WifiScanner$WifiChangeSettings$1.class;
   parameter[1] = Parcel.class;
   return MethodType.methodType(WifiScanner.WifiChangeSettings.class, parameter);
   }

  private static MethodHandle createFromParcelHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(4
        , MethodHandles.lookup().findSpecial(WifiScanner$WifiChangeSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$createFromParcel", createFromParcelType(), WifiScanner$WifiChangeSettings$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(4, null, error);
  }
  return (MethodHandle) linked.get();
  }

  /**
   * Omits the receiver: findSpecial adds it, producing the two-parameter type that
   * createFromParcelSiteType describes.
   */
  private static MethodType createFromParcelType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = Parcel.class;
   return MethodType.methodType(WifiScanner.WifiChangeSettings.class, parameter);
   }

  /**
   * Same linking scheme as createFromParcel, using cell 5 for the site and cell 6 for the target
   * handle.
   */
  private static WifiScanner.WifiChangeSettings[] invokeNewArray(WifiScanner$WifiChangeSettings$1 self, int size) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(5
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(5, null, error);
  }
   try {
   return (WifiScanner.WifiChangeSettings[]) ((CallSite)linked.get()).getTarget().invokeExact(self, size);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }

  private static MethodType newArraySiteType() {
  final Class<?>[] parameter = new Class<?>[2];
   parameter[0] = WifiScanner$WifiChangeSettings$1.class;
   parameter[1] = int.class;
   return MethodType.methodType(WifiScanner.WifiChangeSettings[].class, parameter);
   }

  private static MethodHandle newArrayHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(6
        , MethodHandles.lookup().findSpecial(WifiScanner$WifiChangeSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_WifiChangeSettings_1$newArray", newArrayType(), WifiScanner$WifiChangeSettings$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(6, null, error);
  }
  return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = int.class;
   return MethodType.methodType(WifiScanner.WifiChangeSettings[].class, parameter);
   }

  /**
   * Cell 7 links through bootstrapInit, which takes only lookup, name and type, so no target
   * handle is passed here.
   */
  private static Object invokeInitializing(WifiScanner$WifiChangeSettings$1 self) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(7, null, error);
  }
   try {
   return (Object) ((CallSite)linked.get()).getTarget().invokeExact(self);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }
           /**
            * Cell 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
            */
           private static MethodHandle initBootstrapHandle() {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
   if(linked == null) try {
   linked = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
   }catch(ReflectiveOperationException error) {
   linked = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
   }catch(LinkageError error) {
   linked = CallSiteLinkage.keep(8, null, error);
   }
   return (MethodHandle) linked.get();
   }

  private static MethodType initBootstrapType() {
  final Class<?>[] parameter = {
  /*0*/MethodHandles.Lookup.class,/*1*/String.class,/*2*/MethodType.class
  };
   return MethodType.methodType(CallSite.class, parameter);
   }

  private static MethodType initSiteType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = WifiScanner$WifiChangeSettings$1.class;
   return MethodType.methodType(Object.class, parameter);
   }

    /**
     * Per-slot link result. Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
     * and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7 initializing
     * site, 8 bootstrapInit handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<CallSiteLinkage>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot; a thread that loses a race
         * gets the winner's entry back, so all threads share one site or one error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every access, so a failed link fails each later call the
         * same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[2] is the expected site type. Non-Error throwables, including the
         * ClassCastException and WrongMethodTypeException raised here, are wrapped in
         * BootstrapMethodError, a LinkageError, which the callers' LinkageError handlers then
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object v = bootstrap.invokeWithArguments(arguments);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) v).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object v = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(v);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, e.g. NoSuchMethodException
         * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError;
         * anything else becomes IncompatibleClassChangeError. A LinkageError cause is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            return (LinkageError) error.initCause(e.getCause() == null ? e : e.getCause());
        }

        /**
         * The cast to T is unchecked and erased, so any Throwable escapes without a throws clause;
         * the RuntimeException return type lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
