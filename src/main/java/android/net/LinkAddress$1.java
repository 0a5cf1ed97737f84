/*
 * Supplies the Parcelable.Creator that rebuilds LinkAddress objects from a Parcel and allocates
 * LinkAddress arrays. The constructor and both public methods do not call their private bodies
 * directly; each goes through a java.lang.invoke call site. On first use, that call site is built
 * by invoking InvokeDynamicSupport.bootstrap with a lookup, a name, the site type and a
 * findSpecial handle to the matching private body, and whatever target the returned site holds is
 * what runs. Bootstrap handles, body handles and call sites sit in the nine shared cells of the
 * static Linkage table, where a linking failure is also cached and rethrown on every later call.
 * The constructor fills __robo_data__ through a separate "initializing" site before it dispatches
 * the empty constructor body.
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
        + " for it")
public class LinkAddress$1 implements Parcelable.Creator<LinkAddress>,ShadowedObject {
    /**
     * Holds the per-instance object returned by the "initializing" call site. It is set once by
     * $$robo$init and returned by $$robo$getData, and transient keeps it out of Java
     * serialization.
     */
    public transient Object __robo_data__;
    
    
    /**
     * Body reached through the createFromParcel call site. It reads a byte array and then prefix
     * length, flags and scope as three ints, in that fixed order, so it must match the order the
     * writing side used; one shifted read misaligns every later field.
     */
    private final LinkAddress $$robo$$android_net_LinkAddress_1$createFromParcel(Parcel in) {
        
        InetAddress address = null;
        try {
            // A 4-byte array yields an IPv4 address and a 16-byte array an IPv6 one. Any other
            // length throws UnknownHostException, which is swallowed, so address stays null while
            // the three ints below are still read.
            address = InetAddress.getByAddress(in.createByteArray());
        } catch (UnknownHostException e) {}
        int prefixLength = in.readInt();
        int flags = in.readInt();
        int scope = in.readInt();
        return new LinkAddress(address, prefixLength, flags, scope);
    }
    
    /**
     * Body behind the newArray call site. A size of 0 gives an empty array, and a negative size
     * throws NegativeArraySizeException.
     */
    private final LinkAddress[] $$robo$$android_net_LinkAddress_1$newArray(int size) {
        
        return new LinkAddress[size];
    }
    
    /**
     * Empty constructor body, reached only through the cell 0 call site by way of the findSpecial
     * handle cached in cell 2.
     */
    private void $$robo$$android_net_LinkAddress_1$__constructor__() {}
    
    
    private void __constructor__(){
      $$robo$$android_net_LinkAddress_1$__constructor__();
    }
    
    /**
     * Sets __robo_data__ first, so the per-instance data exists before the constructor call site
     * in cell 0 runs the constructor body.
     */
    LinkAddress$1(){
      $$robo$init();
      linkConstructor(this);
    }

    @Override
    public LinkAddress createFromParcel(Parcel parcel) {
      return linkCreateFromParcel(this, parcel);
    }

    @Override
    public LinkAddress[] newArray(int i) {
      return linkNewArray(this, i);
    }

    /**
     * Assigns only while the field is still null, so a repeated call keeps the first object and
     * does not run the initializing site again.
     */
    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
      }
    }

    
    public Object $$robo$getData() {
      return __robo_data__;
    }
    
    /**
     * Links cell 0 on the first call. site() runs the bootstrap with the lookup, the name
     * "__constructor__", the site type (LinkAddress$1)void, the body handle and a trailing 0. A
     * LinkageError from linking is cached in the cell, so every later construction rethrows that
     * same error instead of retrying.
     */
    private static void linkConstructor(LinkAddress$1 instance) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0,null,error);
        }
      }

      // invokeExact needs the target type to be exactly (LinkAddress$1)void, which site() has
      // already checked. Anything the target throws is rethrown unchanged by pass, including
      // checked exceptions.
      try {
        ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray sites. A reflective lookup failure is converted by failure()
     * and cached like any other LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
        } catch (ReflectiveOperationException thrown) {
          linked = Linkage.keep(1,null,Linkage.failure(thrown));
        } catch (LinkageError error) {
          linked = Linkage.keep(1,null,error);
        }
      }

      return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
      // The five parameters match, in order, the lookup, name, site type, target handle and int
      // that the three site() calls pass.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
      return MethodType.methodType(CallSite.class,parameters);
    }
    
    private static MethodType constructorType() {
      Class[] parameters = new Class[]{LinkAddress$1.class};
      return MethodType.methodType(Void.TYPE,parameters);
    }
    
    /**
     * findSpecial with LinkAddress$1 as the caller binds the private no-arg body without virtual
     * dispatch and adds the receiver as the first parameter. The handle type therefore becomes
     * (LinkAddress$1)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(LinkAddress$1.class,"$$robo$$android_net_LinkAddress_1$__constructor__",emptyVoidType(),LinkAddress$1.class),null);
        } catch (ReflectiveOperationException thrown) {
          linked = Linkage.keep(2,null,Linkage.failure(thrown));
        } catch (LinkageError error) {
          linked = Linkage.keep(2,null,error);
        }
      }

      return (MethodHandle)linked.get();
    }
    
    private static MethodType emptyVoidType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE,parameters);
    }
    
    /**
     * Uses the same lazy pattern on cell 3. The site target must have type (LinkAddress$1,
     * Parcel)LinkAddress, and the cast after invokeExact states exactly that return type, as
     * invokeExact requires.
     */
    private static LinkAddress linkCreateFromParcel(LinkAddress$1 instance, Parcel parcel) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelSiteType(),createFromParcelHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3,null,error);
        }
      }

      try {
        return (LinkAddress)((CallSite)linked.get()).getTarget().invokeExact(instance,parcel);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    private static MethodType createFromParcelSiteType() {
      Class[] parameters = new Class[]{LinkAddress$1.class,Parcel.class};
      return MethodType.methodType(LinkAddress.class,parameters);
    }
    
    private static MethodHandle createFromParcelHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          // parcelType leaves out the receiver. findSpecial prepends LinkAddress$1, which turns
          // (Parcel)LinkAddress into the (LinkAddress$1, Parcel)LinkAddress that
          // createFromParcelSiteType asks for.
          linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(LinkAddress$1.class,"$$robo$$android_net_LinkAddress_1$createFromParcel",parcelType(),LinkAddress$1.class),null);
        } catch (ReflectiveOperationException thrown) {
          linked = Linkage.keep(4,null,Linkage.failure(thrown));
        } catch (LinkageError error) {
          linked = Linkage.keep(4,null,error);
        }
      }

      return (MethodHandle)linked.get();
    }
    
    private static MethodType parcelType() {
      Class[] parameters = new Class[]{Parcel.class};
      return MethodType.methodType(LinkAddress.class,parameters);
    }
    
    /**
     * Cell 5 caches the newArray site. Its target takes the creator and an int size and returns
     * LinkAddress[], and a linking failure is cached in the same way as in the other cells.
     */
    private static LinkAddress[] linkNewArray(LinkAddress$1 instance, int size) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArraySiteType(),newArrayHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5,null,error);
        }
      }

      try {
        return (LinkAddress[])((CallSite)linked.get()).getTarget().invokeExact(instance,size);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    private static MethodType newArraySiteType() {
      Class[] parameters = new Class[]{LinkAddress$1.class,int.class};
      return MethodType.methodType(LinkAddress[].class,parameters);
    }
    
    private static MethodHandle newArrayHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6,MethodHandles.lookup().findSpecial(LinkAddress$1.class,"$$robo$$android_net_LinkAddress_1$newArray",newArrayHandleType(),LinkAddress$1.class),null);
        } catch (ReflectiveOperationException thrown) {
          linked = Linkage.keep(6,null,Linkage.failure(thrown));
        } catch (LinkageError error) {
          linked = Linkage.keep(6,null,error);
        }
      }

      return (MethodHandle)linked.get();
    }
    
    private static MethodType newArrayHandleType() {
      Class[] parameters = new Class[]{int.class};
      return MethodType.methodType(LinkAddress[].class,parameters);
    }
    
    /**
     * Cell 7 links the "initializing" site through bootstrapInit with only three arguments
     * (lookup, name, type) and no target handle. The Object it returns becomes __robo_data__.
     */
    private static Object linkInit(LinkAddress$1 instance) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
        try {
          linked = Linkage.keep(7,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(7,null,error);
        }
      }

      try {
        return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    /**
     * Uses its own cell 8 rather than cell 1 because bootstrapInit has the three-parameter type
     * from initBootstrapType, not the five-parameter bootstrap type.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
        try {
          linked = Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
        } catch (ReflectiveOperationException thrown) {
          linked = Linkage.keep(8,null,Linkage.failure(thrown));
        } catch (LinkageError error) {
          linked = Linkage.keep(8,null,error);
        }
      }

      return (MethodHandle)linked.get();
    }
    
    private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
      return MethodType.methodType(CallSite.class,parameters);
    }
    
    private static MethodType initSiteType() {
      Class[] parameters = new Class[]{LinkAddress$1.class};
      return MethodType.methodType(Object.class,parameters);
    }
    
    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage {
      /**
       * Nine slots, indexes 0 to 8: call sites in 0, 3, 5 and 7, bootstrap handles in 1 and 8, and
       * body handles in 2, 4 and 6. Because the array is static, all instances share one linkage
       * per slot.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * compareAndSet stores only when the slot is still null. If two threads race, the loser's
       * Linkage is dropped and both return whatever was stored first, success or error, and that
       * entry stays for good.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return (Linkage)cells.get(cell);
      }

      /**
       * Rethrows a cached linking error on each call, so a slot that failed fails the same way
       * every time.
       */
      Object get() {
          if (this.error != null) {
              throw this.error;
          } else {
              return this.value;
          }
      }

      /**
       * arguments[2] is the requested site type. A result that is not a CallSite gives
       * ClassCastException, and a target of another type gives WrongMethodTypeException. Errors
       * pass through unchanged, while those exceptions and any other non-Error are wrapped in
       * BootstrapMethodError, a LinkageError, so the callers' catch blocks cache them.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              } else {
                  return made;
              }
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                  Class type = (Class)arguments[2];
                  return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
              } else {
                  throw new BootstrapMethodError();
              }
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      /**
       * Maps a reflective failure to a LinkageError. A cause that already is one is returned as it
       * is. Otherwise the matching error type is chosen and the message kept; for example,
       * NoSuchMethodException("m") with no cause gives NoSuchMethodError("m") whose cause is that
       * exception, and an unmatched type gives IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
          LinkageError error;
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError)thrown.getCause();
          } else {
              error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }

      /**
       * Throws its argument through an unchecked cast to T, which callers infer as
       * RuntimeException, so checked throwables leave without wrapping. It never returns; the
       * return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T)thrown;
      }
  }
}
