/*
 * Wraps a java.util.UUID as a Parcelable value whose public methods do no work themselves: each
 * passes its arguments to a private static call* helper, which links a CallSite through a
 * bootstrap method of InvokeDynamicSupport and invokes that site's target. The private $$robo$$
 * methods hold the real logic and are handed to the bootstrap as method handles, so the linked
 * site's target decides what actually runs. Handles, call sites and linking failures are cached in
 * the shared Linkage.cells array, one fixed slot per item, and the first stored result per slot is
 * reused. Every constructor runs $$robo$init first, so __robo_data__ is filled before any other
 * call is routed.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelUuid
  implements Parcelable, ShadowedObject
{
  /**
   * Per-instance value returned by the init call site, stored once by $$robo$init and handed out
   * by $$robo$getData; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * The wrapped value; set only by the constructor body and read by every other instance method.
   * The no-argument constructor leaves it null.
   */
  private UUID mUuid;
  /**
   * Assigned in __staticInitializer__ rather than at declaration, so it stays null until that
   * method has run.
   */
  public static Parcelable.Creator<ParcelUuid> CREATOR;

  static {
    // Reports the class to RobolectricInternals while the class is being initialized, before any
    // instance can exist.
    RobolectricInternals.classInitializing(ParcelUuid.class);
  }

  /**
   * Body of the public UUID constructor, reached through callConstructor and the constructor call
   * site.
   */
  private void $$robo$$android_os_ParcelUuid$__constructor__(UUID uuid) {
    mUuid = uuid;
  }

  /**
   * UUID.fromString throws IllegalArgumentException for malformed text; that exception reaches the
   * caller of fromString unchanged through Linkage.pass.
   */
  private static final ParcelUuid $$robo$$android_os_ParcelUuid$fromString(String uuid) {
    return new ParcelUuid(UUID.fromString(uuid));
  }

  private final UUID $$robo$$android_os_ParcelUuid$getUuid() {
    return mUuid;
  }

  /**
   * Uses UUID's canonical string form, so fromString applied to this string yields a ParcelUuid
   * equal to this one.
   */
  private final String $$robo$$android_os_ParcelUuid$toString() {
    return mUuid.toString();
  }

  /**
   * Delegates to the UUID, keeping hashCode consistent with equals, which also compares only
   * mUuid.
   */
  private final int $$robo$$android_os_ParcelUuid$hashCode() {
    return mUuid.hashCode();
  }

  private final boolean $$robo$$android_os_ParcelUuid$equals(Object object) {
    // The null test comes first so a null argument returns false without reaching the instanceof
    // and cast.
    if (object == null) {
      return false;
    }
    // The same reference is equal without comparing UUIDs.
    if (this == object) {
      return true;
    }
    // instanceof also accepts subclasses of ParcelUuid.
    if (!(object instanceof ParcelUuid)) {
      return false;
    }
    ParcelUuid that = (ParcelUuid) object;
    return mUuid.equals(that.mUuid);
  }

  /**
   * 0 means writeToParcel writes no special objects such as file descriptors.
   */
  private final int $$robo$$android_os_ParcelUuid$describeContents() {
    return 0;
  }

  /**
   * Writes two longs, most significant bits first and then least significant, 16 bytes in all;
   * flags is not used. Any reader must take the longs in this order to rebuild the same UUID.
   */
  private final void $$robo$$android_os_ParcelUuid$writeToParcel(Parcel dest, int flags) {
    dest.writeLong(mUuid.getMostSignificantBits());
    dest.writeLong(mUuid.getLeastSignificantBits());
  }

  /**
   * Delegates to the $$robo$$ body; the public constructor does not call this, it routes through
   * callConstructor instead.
   */
  private void __constructor__(UUID uuid) {
    $$robo$$android_os_ParcelUuid$__constructor__(uuid);
  }

  /**
   * $$robo$init runs before routing, so __robo_data__ is in place before the constructor call site
   * runs the body that sets mUuid.
   */
  public
  ParcelUuid(UUID uuid)
  { 
    $$robo$init();
      
    callConstructor(this, uuid);
  }

  public int describeContents()
  { 
    return callDescribeContents(this);
  }

  /**
   * Static, so its call site is linked through staticBootstrapHandle rather than bootstrapHandle
   * and carries no receiver.
   */
  public static
  ParcelUuid fromString(String uuid)
  { 
    return callFromString(uuid);
  }

  public
  boolean equals(Object object)
  { 
    return callEquals(this, object);
  }

  public
  UUID getUuid()
  { 
    return callGetUuid(this);
  }

  public
  int hashCode()
  { 
    return callHashCode(this);
  }

  public
  String toString()
  { 
    return callToString(this);
  }

  /**
   * flags is passed through to the routed method, where it is not used.
   */
  public  void writeToParcel(Parcel dest, int flags)
  { 
    callWriteToParcel(this, dest, flags);
  }


  /**
   * Only initializes __robo_data__; mUuid stays null, so getUuid returns null on such an instance.
   */
  public
  ParcelUuid() {
  $$robo$init();}






  /**
   * The init call site is invoked only while __robo_data__ is still null, so a non-null result is
   * computed once per instance even if this runs more than once.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  /**
   * Accessor required by ShadowedObject; returns whatever $$robo$init stored.
   */
  public Object $$robo$getData() {return __robo_data__;}


  //----------------- wrappers -------------------//

    private static final class Linkage {
        /**
         * Twenty slots, one per cached item: call sites sit in slots 0, 3, 6, 8, 10, 12, 14, 16
         * and 18, the rest hold method handles. A null slot means that item has not been linked
         * yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(20);

        /**
         * Only one of value and error is meaningful: a non-null error means linking failed and
         * value is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) { value = v; error = e; }

        /**
         * compareAndSet stores only into an empty slot, so when two threads link the same slot at
         * once the first entry wins and both get it back from cells.get; the other result is
         * dropped.
         */
        static Linkage keep(int k, Object v, LinkageError e) {
            cells.compareAndSet(k, null, new Linkage(v, e));
            return cells.get(k);
        }

        /**
         * A cached failure is rethrown on every use, so a slot that failed to link never retries.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, handle, int) and checks the result;
         * args[2] is the requested MethodType, and the site's target must have exactly that type.
         * Errors pass through as they are, other throwables become BootstrapMethodError, so
         * callers catching LinkageError see every failure.
         */
        static Object site(MethodHandle boot, Object... args) {
            Object r;
            try {
                r = boot.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                 throw new BootstrapMethodError(t);
            }
            return r;
        }
        static Object constant(MethodHandle boot, Object... args) {
            Object r;
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                r = MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                 throw new BootstrapMethodError(t);
            }
            return r;
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError, e.g.
         * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
         * IllegalAccessError, anything else IncompatibleClassChangeError. A LinkageError cause is
         * returned as it is; otherwise the cause, or x itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) e = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) e = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) e = new NoSuchFieldError(x.getMessage());
            e.initCause(x.getCause() == null ? x : x . getCause ());
            return e;
        }

        /**
         * Rethrows any Throwable unchanged, checked ones included, without wrapping, since T is
         * inferred as an unchecked type at each call. The declared return type lets callers write
         * throw Linkage.pass(t), so the enclosing method needs no return after the catch.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
                throw (T) x;
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap on first use and caches it in slot 1; every instance
     * method's call site is linked through it. A lookup failure is cached and rethrown on each
     * later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, 
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the arguments each site()
     * call passes: lookup, method name, call type, target handle and 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class
        };
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * findSpecial with ParcelUuid as caller binds the private body without virtual dispatch and
     * prepends the receiver, so constructorImplType (UUID)void becomes (ParcelUuid, UUID)void,
     * which equals constructorType. Cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$__constructor__", constructorImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The call-site type: receiver first, then the constructor's argument. site() requires the
     * linked target to have exactly this type.
     */
    private static MethodType constructorType() {
        Class<?>[] args = { ParcelUuid.class,
          UUID.class
        };
        return MethodType.methodType(void.class, args);
      }
      private static MethodType constructorImplType() {
          Class<?>[] args = {
            UUID.class
          };
          return MethodType.methodType(void.class, args);
      }
    /**
     * Links slot 0 on first use, then invokes its target. A linking failure is cached in slot 0
     * and rethrown as the same error on every later construction.
     */
    private static void callConstructor(ParcelUuid self,
      UUID uuid
    ) {
        
          
          
            CallSite site;
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(0, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              // invokeExact needs the call's static types to match the target type exactly, here
              // (ParcelUuid, UUID)void; exceptions from the body pass through unchanged.
              site.getTarget().invokeExact(
                      self,
                    uuid
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Bootstrap for the static fromString site, cached in slot 4; it uses bootstrapStatic because
     * the call has no receiver.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    /**
     * findStatic leaves fromStringType (String)ParcelUuid unchanged, so the same type serves as
     * the site type. Cached in slot 5.
     */
    private static MethodHandle fromStringHandle() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(ParcelUuid.class,
                     "$$robo$$android_os_ParcelUuid$fromString", fromStringType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(5, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(5, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType fromStringType() {
        Class<?>[] args = { String.class
        };
        return MethodType.methodType(ParcelUuid.class, args);
    }
    private static ParcelUuid callFromString(
      String uuid
    ) {
        
          
          
            CallSite site;
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "fromString", fromStringType(), fromStringHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(3, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              // The cast to ParcelUuid makes the call's return type match the target exactly, as
              // invokeExact requires.
              return (ParcelUuid) site.getTarget().invokeExact(
                    uuid
              );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Slot 7. findSpecial turns getUuidImplType ()UUID into (ParcelUuid)UUID, equal to
     * getUuidType.
     */
    private static MethodHandle getUuidHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$getUuid", getUuidImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(7, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(7, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getUuidType() {
        Class<?>[] args = { ParcelUuid.class
        };
        return MethodType.methodType(UUID.class, args);
      }
      private static MethodType getUuidImplType() {
          Class<?>[] args = {
          };
          return MethodType.methodType(UUID.class, args);
      }
    /**
     * Same link-once pattern as callConstructor, on slot 6 with the handle from slot 7.
     */
    private static UUID callGetUuid(ParcelUuid self) {
          
            CallSite site;
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getUuid", getUuidType(), getUuidHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(6, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              return (UUID) site.getTarget().invokeExact(
                      self
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    private static MethodHandle toStringHandle() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$toString", toStringImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(9, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(9, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType toStringType() {
        Class<?>[] args = { ParcelUuid.class
        };
        return MethodType.methodType(String.class, args);
      }
      private static MethodType toStringImplType() {
          Class<?>[] args = {
          };
          return MethodType.methodType(String.class, args);
      }
    /**
     * Same link-once pattern, on slot 8 with the handle from slot 9.
     */
    private static String callToString(ParcelUuid self) {
          
            CallSite site;
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), toStringHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(8, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              return (String) site.getTarget().invokeExact(
                      self
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    private static MethodHandle hashCodeHandle() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$hashCode", hashCodeImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(11, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(11, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType hashCodeType() {
        Class<?>[] args = { ParcelUuid.class
        };
        return MethodType.methodType(int.class, args);
      }
      private static MethodType hashCodeImplType() {
          Class<?>[] args = {
          };
          return MethodType.methodType(int.class, args);
      }
    /**
     * Same link-once pattern, on slot 10 with the handle from slot 11; the (int) cast keeps the
     * return type exact.
     */
    private static int callHashCode(ParcelUuid self) {
          
            CallSite site;
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", hashCodeType(), hashCodeHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(10, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              return (int) site.getTarget().invokeExact(
                      self
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Slot 13. equalsImplType (Object)boolean gains the receiver and becomes (ParcelUuid,
     * Object)boolean, matching equalsType.
     */
    private static MethodHandle equalsHandle() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$equals", equalsImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(13, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(13, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType equalsType() {
        Class<?>[] args = { ParcelUuid.class, Object.class
        };
        return MethodType.methodType(boolean.class, args);
      }
      private static MethodType equalsImplType() {
          Class<?>[] args = { Object.class
          };
          return MethodType.methodType(boolean.class, args);
      }
    private static boolean callEquals(ParcelUuid self, Object object) {
          
            CallSite site;
            Linkage linked = Linkage.cells.get(12);
            if (linked == null) {
                try {
                    linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", equalsType(), equalsHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(12, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              return (boolean) site.getTarget().invokeExact(
                      self, object
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Reuses hashCodeImplType because describeContents has the same ()int shape; the bound handle
     * then has type (ParcelUuid)int. Cached in slot 15.
     */
    private static MethodHandle describeContentsHandle() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$describeContents", hashCodeImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(15, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(15, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Links slot 14 with hashCodeType, (ParcelUuid)int, which is also the describeContents call
     * shape.
     */
    private static int callDescribeContents(ParcelUuid self) {
        
          
          
            CallSite site;
            Linkage linked = Linkage.cells.get(14);
            if (linked == null) {
                try {
                    linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", hashCodeType(), describeContentsHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(14, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              return (int) site.getTarget().invokeExact(
                      self
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Slot 17; the bound type (ParcelUuid, Parcel, int)void matches writeToParcelType.
     */
    private static MethodHandle writeToParcelHandle() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, 
                    MethodHandles.lookup().findSpecial(ParcelUuid.class,
                    "$$robo$$android_os_ParcelUuid$writeToParcel", writeToParcelImplType(), ParcelUuid.class), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(17, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(17, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType writeToParcelType() {
        Class<?>[] args = { ParcelUuid.class, android.os.Parcel.class,
        int.class
        };
        return MethodType.methodType(void.class, args);
      }
      private static MethodType writeToParcelImplType() {
          Class<?>[] args = { android.os.Parcel.class,
          int.class
          };
          return MethodType.methodType(void.class, args);
      }
    private static void callWriteToParcel(ParcelUuid self,
      Parcel dest, int flags
    ) {
        
          
          
            CallSite site;
            Linkage linked = Linkage.cells.get(16);
            if (linked == null) {
                try {
                    linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0), null);
                } catch (LinkageError e) {
                    linked = Linkage.keep(16, null, e);
                }
            }
            site = (CallSite) linked.get();
          
            try {
              site.getTarget().invokeExact(
                      self,
                      dest, flags
                    );
            } catch (Throwable t) {
              throw Linkage.pass(t);
            }
    }
    /**
     * Slot 19: InvokeDynamicSupport.bootstrapInit with the three-argument shape of
     * initBootstrapType; unlike the other bootstraps it takes no target handle or int.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, 
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(19, null, Linkage.failure(x));
            } catch (LinkageError e) {
                 linked = Linkage.keep(19, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, args);
    }
    /**
     * The init site takes the new instance and returns the value stored in __robo_data__.
     */
    private static MethodType initType() {
        Class<?>[] args = { ParcelUuid.class
        };
        return MethodType.methodType(Object.class, args);
      }

    /**
     * Links slot 18 through the init bootstrap; site() still checks args[2], which here is
     * initType.
     */
    private static Object callInitializing(ParcelUuid self) {
        CallSite site;
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(18, null, e);
            }
        }
        site = (CallSite) linked.get();
        try {
            // The cast to Object keeps the return type exact for invokeExact.
            return (Object) site.getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
  //----------------------- robolectric shadow code -------------------------//

  

  static
  void __staticInitializer__() {
    // Fills CREATOR; code that reads CREATOR before this method has run gets null.
    CREATOR = new ParcelUuid$1();


  }

}
