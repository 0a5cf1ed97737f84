/*
 * Supplies the Parcelable.Creator for AdvertiseSettings. Its public newArray and createFromParcel
 * do not run their bodies directly. Instead they go through call sites that Robolectric's
 * InvokeDynamicSupport links at first use, and each site receives a handle to the private $$robo$$
 * method that does the real work. The constructor first runs the init site to fill __robo_data__,
 * then runs the constructor site. Each link step stores its call site, method handle or failure in
 * one slot of the shared static Linkage.cells array, and every later call reuses the first result
 * stored in that slot.
 */
package android.bluetooth.le;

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

@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AdvertiseSettings$1 implements Parcelable.Creator<AdvertiseSettings>, ShadowedObject
{
    /**
     * Per-instance data returned by the init call site. It stays null until $$robo$init runs and
     * is exposed through $$robo$getData; being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Real constructor body, which is empty; it is reached through the constructor call site
     * linked in linkConstructor.
     */
    private void $$robo$$android_bluetooth_le_AdvertiseSettings_1$__constructor__() {}

    /**
     * Real newArray body: a zero size gives an empty array, and a negative size throws
     * NegativeArraySizeException.
     */
    private final AdvertiseSettings[] $$robo$$android_bluetooth_le_AdvertiseSettings_1$newArray(int size) {
        return new AdvertiseSettings[size];
    }

    /**
     * Real createFromParcel body; it reads nothing itself and hands the parcel to the two-argument
     * AdvertiseSettings constructor with null as the second argument.
     */
    private final AdvertiseSettings $$robo$$android_bluetooth_le_AdvertiseSettings_1$createFromParcel(Parcel in) {
        return new AdvertiseSettings(in, null);
    }

      protected void $$robo$init() {
          // The null check keeps the init site from running twice for the same instance, so a
          // value already set is never replaced.
          if (__robo_data__ == null) {
              __robo_data__ = linkInit(this);
          }
      }

      public Object $$robo$getData() {
          return __robo_data__;
      }

      private void __constructor__() {
        $$robo$$android_bluetooth_le_AdvertiseSettings_1$__constructor__();
    }

    /**
     * Order matters: init runs before the constructor site, so __robo_data__ is already set when
     * the constructor site's target runs.
     */
    AdvertiseSettings$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public AdvertiseSettings[] newArray(int size) {
        // Goes through the newArray call site rather than the private body, so the linked target
        // decides what runs.
        return linkNewArray(this, size);
    }

    @Override
    public AdvertiseSettings createFromParcel(Parcel in) {
        return linkCreateFromParcel(this, in);
    }


    
      /**
       * On first use, links the constructor call site in slot 0. It calls the bootstrap with the
       * lookup, the name __constructor__, the type (AdvertiseSettings$1)void, the handle to the
       * private body and the int 0, then invokes the site's current target on self.
       */
      private static void linkConstructor(final AdvertiseSettings$1 self) {
          int $linksite = 0;
          Linkage $site = Linkage.cells.get($linksite);
          if ($site == null) {
              try {
                  Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                  $site = Linkage.keep($linksite, value, null);
              } catch (LinkageError le) {
                  // A failed link is stored too, so every later call rethrows the same error from
                  // get() instead of trying to link again.
                  $site = Linkage.keep($linksite, null, le);
              }
          }
          // Any throwable from the target, checked or not, is rethrown unchanged through pass.
          try {
              ((CallSite) $site.get()).getTarget().invokeExact(self);
          } catch (Throwable t) {
              throw Linkage.pass(t);
          }
      }
    /**
     * Resolves the static InvokeDynamicSupport.bootstrap method once and stores it in slot 1; the
     * constructor, newArray and createFromParcel sites all share it.
     */
    private static MethodHandle bootstrapHandle() {
        int $linksite = 1;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            MethodHandle value;
            try {
                value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                $site = Linkage.keep($linksite, value, null);
            } catch (ReflectiveOperationException re) {
                // Reflective exceptions are turned into the matching LinkageError, so the stored
                // failure can be thrown from get() without a checked exception.
                $site = Linkage.keep($linksite, null, Linkage.failure(re));
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        return (MethodHandle) $site.get();
      }
    private static MethodType bootstrapType() {
        // The parameter list must match the bootstrap's signature exactly: lookup, name, type,
        // target handle and an int.
        Class<?>[] $ptypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, $ptypes);
    }
    private static MethodType constructorType() {
        Class<?>[] $ptypes = new Class[] { AdvertiseSettings$1.class };
        return MethodType.methodType(void.class, $ptypes);
    }
    private static MethodHandle constructorHandle() {
        int $linksite = 2;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            MethodHandle value;
            try {
                // findSpecial with AdvertiseSettings$1 as the caller binds the private body
                // directly, with no virtual dispatch. The handle's type becomes
                // (AdvertiseSettings$1)void, matching constructorType.
                value = MethodHandles.lookup().findSpecial(AdvertiseSettings$1.class, "$$robo$$android_bluetooth_le_AdvertiseSettings_1$__constructor__", voidType(), AdvertiseSettings$1.class);
                $site = Linkage.keep($linksite, value, null);
            } catch (ReflectiveOperationException re) {
                $site = Linkage.keep($linksite, null, Linkage.failure(re));
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        return (MethodHandle) $site.get();
    }
    private static MethodType voidType() {
        Class<?>[] $ptypes = new Class[] {  };
        return MethodType.methodType(void.class, $ptypes);
    }

    /**
     * Same scheme as linkConstructor, using slot 3 for the call site and slot 4 for the handle it
     * wraps.
     */
    private static AdvertiseSettings[] linkNewArray(final AdvertiseSettings$1 self, final int size) {
        int $linksite = 3;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            try {
                Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
                $site = Linkage.keep($linksite, value, null);
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        try {
            // invokeExact needs the call's types to match the target exactly. The cast to
            // AdvertiseSettings[] and the (self, int) arguments form the type
            // (AdvertiseSettings$1,int)AdvertiseSettings[], which site already checked against
            // newArraySiteType.
            return (AdvertiseSettings[]) ((CallSite) $site.get()).getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * The call site type puts the receiver in front of newArrayType's parameters, because the
     * handle from findSpecial takes the receiver as its first argument.
     */
    private static MethodType newArraySiteType() {
        Class<?>[] $ptypes = new Class[] { AdvertiseSettings$1.class, int.class };
        return MethodType.methodType(AdvertiseSettings[].class, $ptypes);
    }
    private static MethodHandle newArrayHandle() {
        int $linksite = 4;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            MethodHandle value;
            try {
                value = MethodHandles.lookup().findSpecial(AdvertiseSettings$1.class, "$$robo$$android_bluetooth_le_AdvertiseSettings_1$newArray", newArrayType(), AdvertiseSettings$1.class);
                $site = Linkage.keep($linksite, value, null);
            } catch (ReflectiveOperationException re) {
                $site = Linkage.keep($linksite, null, Linkage.failure(re));
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        return (MethodHandle) $site.get();
    }
    private static MethodType newArrayType() {
        Class<?>[] $ptypes = new Class[] { int.class };
        return MethodType.methodType(AdvertiseSettings[].class, $ptypes);
    }

    /**
     * Links slot 5 using the handle from slot 6, then invokes the site with self and the parcel;
     * the parcel is passed on as given.
     */
    private static AdvertiseSettings linkCreateFromParcel(final AdvertiseSettings$1 self, final android.os.Parcel in) {
        int $linksite = 5;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            try {
                Object value = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
                $site = Linkage.keep($linksite, value, null);
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        try {
            return (AdvertiseSettings) ((CallSite) $site.get()).getTarget().invokeExact(self, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static MethodType createFromParcelSiteType() {
        Class<?>[] $ptypes = new Class[] { AdvertiseSettings$1.class, android.os.Parcel.class };
        return MethodType.methodType(AdvertiseSettings.class, $ptypes);
    }
    private static MethodHandle createFromParcelHandle() {
        int $linksite = 6;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            MethodHandle value;
            try {
                value = MethodHandles.lookup().findSpecial(AdvertiseSettings$1.class, "$$robo$$android_bluetooth_le_AdvertiseSettings_1$createFromParcel", createFromParcelType(), AdvertiseSettings$1.class);
                $site = Linkage.keep($linksite, value, null);
            } catch (ReflectiveOperationException re) {
                $site = Linkage.keep($linksite, null, Linkage.failure(re));
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        return (MethodHandle) $site.get();
    }
    private static MethodType createFromParcelType() {
        Class<?>[] $ptypes = new Class[] { android.os.Parcel.class };
        return MethodType.methodType(AdvertiseSettings.class, $ptypes);
    }

    /**
     * Links the init site in slot 7 with bootstrapInit and the name initializing. Unlike the other
     * sites, no target handle or int is passed, so the args[2] that site checks is initType.
     */
    private static Object linkInit(final AdvertiseSettings$1 self) {
        int $linksite = 7;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            Object value;
            try {
                MethodHandle handle = bootstrapInitHandle();
                value = Linkage.site(handle, MethodHandles.lookup(), "initializing", initType());
                $site = Linkage.keep($linksite, value, null);
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        try {
            // The target's Object result becomes __robo_data__ in $$robo$init.
            return (Object) ((CallSite) $site.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * Stores the handle to InvokeDynamicSupport.bootstrapInit in slot 8, used only by linkInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        int $linksite = 8;
        Linkage $site = Linkage.cells.get($linksite);
        if ($site == null) {
            MethodHandle value;
            try {
                value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                $site = Linkage.keep($linksite, value, null);
            } catch (ReflectiveOperationException re) {
                $site = Linkage.keep($linksite, null, Linkage.failure(re));
            } catch (LinkageError le) {
                $site = Linkage.keep($linksite, null, le);
            }
        }
        return (MethodHandle) $site.get();
      }
    private static MethodType bootstrapInitType() {
        Class<?>[] $ptypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, $ptypes);
    }
    private static MethodType initType() {
        Class<?>[] $ptypes = new Class[] { AdvertiseSettings$1.class };
        return MethodType.methodType(Object.class, $ptypes);
    }

    // Lazily linked call sites and method handles, one cell per link site; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, each written by exactly one link method in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored for an index. When two threads link
            // the same slot at once, the loser's result is dropped and it reads back the winner's,
            // so all callers share one call site or one failure.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown on every call and is never cleared.
                throw error;
            }
            return value;
        }

        /**
         * args are the bootstrap's own arguments, so args[2] is the requested MethodType. For
         * newArray it is (AdvertiseSettings$1,int)AdvertiseSettings[]; a call site whose target
         * has any other type is rejected with WrongMethodTypeException, which is then wrapped
         * below.
         */
        static Object site(MethodHandle bootstrap_, Object... args) {
            try {
                Object cs = bootstrap_.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite) cs).getTarget().type();
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
    }

        static Object constant(MethodHandle bootstrap_, Object... args) {
            try {
                if (bootstrap_.type().parameterCount() < 2 || bootstrap_.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap_.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is; otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and any other
         * kind becomes IncompatibleClassChangeError, each keeping the message.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            } if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            } if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
        }
            // The new error's cause is the original cause when there is one, else the exception
            // itself; a NoSuchMethodException with no cause becomes the cause of its
            // NoSuchMethodError.
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
    }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // The cast to T is erased, so the throwable leaves unwrapped. The RuntimeException
            // return type only lets callers write throw pass(t); the method never returns
            // normally.
            throw (T) ex;
        }
    }
}
