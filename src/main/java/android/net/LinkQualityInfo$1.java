/*
 * Supplies the Parcelable.Creator that rebuilds LinkQualityInfo objects from a Parcel, choosing
 * the concrete kind from a leading type tag, and allocates LinkQualityInfo arrays. The
 * constructor, createFromParcel and newArray reach their private bodies only through
 * java.lang.invoke call sites. On first use, each call site is built by passing a lookup, a name,
 * the site type and a findSpecial handle to the body into InvokeDynamicSupport.bootstrap. The
 * static Linkage table keeps nine cells of sites and handles, and a linking failure is stored
 * there too and rethrown on every later call. Construction first fills __robo_data__ from an
 * "initializing" site and then dispatches the empty constructor body.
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

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
        + " for it")
public class LinkQualityInfo$1 implements Parcelable.Creator<LinkQualityInfo>,ShadowedObject {
    /**
     * Holds the object produced by the "initializing" call site for this instance. It is assigned
     * once in $$robo$init and returned by $$robo$getData, and transient excludes it from Java
     * serialization.
     */
    public transient Object __robo_data__;
    
    
    /**
     * Body behind the createFromParcel call site. The first int is a type tag that chooses how the
     * rest is read. The base tag builds a LinkQualityInfo and lets initializeFromParcel read the
     * remaining fields, while the wifi and mobile tags hand the parcel to that subclass's
     * createFromParcelBody.
     */
    private final LinkQualityInfo $$robo$$android_net_LinkQualityInfo_1$createFromParcel(Parcel in) {
        
        LinkQualityInfo li;
        int objectType = in.readInt();
        if (objectType == LinkQualityInfo.OBJECT_TYPE_LINK_QUALITY_INFO) {
            li = new LinkQualityInfo();
            li.initializeFromParcel(in);
        } else if (objectType == LinkQualityInfo.OBJECT_TYPE_WIFI_LINK_QUALITY_INFO) {
            li = WifiLinkQualityInfo.createFromParcelBody(in);
        } else if (objectType == LinkQualityInfo.OBJECT_TYPE_MOBILE_LINK_QUALITY_INFO) {
            li = MobileLinkQualityInfo.createFromParcelBody(in);
        } else {
            // A tag matching none of the three constants returns null, and nothing after the tag
            // is read from the parcel.
            li = null;
        }
        return li;
    }
    
    /**
     * Body behind the newArray call site. A size of 0 returns an empty array, and a negative size
     * throws NegativeArraySizeException.
     */
    private final LinkQualityInfo[] $$robo$$android_net_LinkQualityInfo_1$newArray(int size) {
        
        return new LinkQualityInfo[size];
    }
    
    /**
     * Empty constructor body. It is run only through the cell 0 call site, using the findSpecial
     * handle kept in cell 2.
     */
    private void $$robo$$android_net_LinkQualityInfo_1$__constructor__() {}
    
    
    private void __constructor__(){
      $$robo$$android_net_LinkQualityInfo_1$__constructor__();
    }
    
    /**
     * Sets __robo_data__ before the constructor call site runs, so the instance data is in place
     * when the constructor body is dispatched.
     */
    LinkQualityInfo$1(){
      $$robo$init();
      linkConstructor(this);
    }

    @Override
    public LinkQualityInfo createFromParcel(Parcel parcel) {
      return linkCreateFromParcel(this, parcel);
    }

    @Override
    public LinkQualityInfo[] newArray(int i) {
      return linkNewArray(this, i);
    }

    /**
     * Does nothing once the field is non-null, so calling it again neither replaces the data nor
     * re-invokes the initializing site.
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
     * On first use, builds the cell 0 site from the bootstrap handle, the lookup,
     * "__constructor__", the type (LinkQualityInfo$1)void, the body handle and a trailing 0. If
     * linking throws a LinkageError, that error is cached, and every later construction throws it
     * again without retrying.
     */
    private static void linkConstructor(LinkQualityInfo$1 instance) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0,null,error);
        }
      }

      // invokeExact needs the target to be exactly (LinkQualityInfo$1)void, which site() verified.
      // A throwable from the target is rethrown unchanged by pass, checked ones included.
      try {
        ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    /**
     * Cell 1 caches the InvokeDynamicSupport.bootstrap handle used by the constructor,
     * createFromParcel and newArray sites. A reflective failure becomes a LinkageError through
     * failure() and is cached.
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
      // Lists, in order, the lookup, name, site type, target handle and int that each of the three
      // five-argument site() calls supplies.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
      return MethodType.methodType(CallSite.class,parameters);
    }
    
    private static MethodType constructorType() {
      Class[] parameters = new Class[]{LinkQualityInfo$1.class};
      return MethodType.methodType(Void.TYPE,parameters);
    }
    
    /**
     * findSpecial with LinkQualityInfo$1 as the caller binds the private body without virtual
     * dispatch and prepends the receiver, so the handle has type (LinkQualityInfo$1)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(LinkQualityInfo$1.class,"$$robo$$android_net_LinkQualityInfo_1$__constructor__",emptyVoidType(),LinkQualityInfo$1.class),null);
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
     * Uses the same lazy pattern on cell 3. The target must be (LinkQualityInfo$1,
     * Parcel)LinkQualityInfo, and the cast after invokeExact repeats exactly that return type, as
     * invokeExact demands.
     */
    private static LinkQualityInfo linkCreateFromParcel(LinkQualityInfo$1 instance, Parcel parcel) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelSiteType(),createFromParcelHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3,null,error);
        }
      }

      try {
        return (LinkQualityInfo)((CallSite)linked.get()).getTarget().invokeExact(instance,parcel);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    private static MethodType createFromParcelSiteType() {
      Class[] parameters = new Class[]{LinkQualityInfo$1.class,Parcel.class};
      return MethodType.methodType(LinkQualityInfo.class,parameters);
    }
    
    private static MethodHandle createFromParcelHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          // parcelType describes the body without its receiver. findSpecial adds LinkQualityInfo$1
          // in front, which gives (LinkQualityInfo$1, Parcel)LinkQualityInfo, the type
          // createFromParcelSiteType requests.
          linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(LinkQualityInfo$1.class,"$$robo$$android_net_LinkQualityInfo_1$createFromParcel",parcelType(),LinkQualityInfo$1.class),null);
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
      return MethodType.methodType(LinkQualityInfo.class,parameters);
    }
    
    /**
     * Cell 5 keeps the newArray site. Its target maps the creator and an int size to
     * LinkQualityInfo[], and a linking error here is cached like the rest.
     */
    private static LinkQualityInfo[] linkNewArray(LinkQualityInfo$1 instance, int size) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArraySiteType(),newArrayHandle(),0),null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5,null,error);
        }
      }

      try {
        return (LinkQualityInfo[])((CallSite)linked.get()).getTarget().invokeExact(instance,size);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }
    
    private static MethodType newArraySiteType() {
      Class[] parameters = new Class[]{LinkQualityInfo$1.class,int.class};
      return MethodType.methodType(LinkQualityInfo[].class,parameters);
    }
    
    private static MethodHandle newArrayHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6,MethodHandles.lookup().findSpecial(LinkQualityInfo$1.class,"$$robo$$android_net_LinkQualityInfo_1$newArray",newArrayHandleType(),LinkQualityInfo$1.class),null);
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
      return MethodType.methodType(LinkQualityInfo[].class,parameters);
    }
    
    /**
     * Cell 7 links the "initializing" site via bootstrapInit with three arguments (lookup, name,
     * type) and no body handle. The Object returned becomes __robo_data__.
     */
    private static Object linkInit(LinkQualityInfo$1 instance) {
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
     * Uses cell 8 instead of cell 1 because bootstrapInit has the three-parameter type from
     * initBootstrapType, not the five-parameter bootstrap type.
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
      Class[] parameters = new Class[]{LinkQualityInfo$1.class};
      return MethodType.methodType(Object.class,parameters);
    }
    
    // Lazily linked call sites and method handles, cached once per cell.
    private static final class Linkage {
      /**
       * Slots 0 to 8 are laid out as follows: call sites in 0, 3, 5 and 7, bootstrap handles in 1
       * and 8, and body handles in 2, 4 and 6. The array is static, so every instance uses the
       * same linkage per slot.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * compareAndSet writes only into an empty slot. When two threads race, both get back the
       * first stored Linkage, success or error, and it is never replaced.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return (Linkage)cells.get(cell);
      }

      /**
       * Throws the cached error if linking failed, so the slot fails identically on every call;
       * otherwise returns the stored site or handle.
       */
      Object get() {
          if (this.error != null) {
              throw this.error;
          } else {
              return this.value;
          }
      }

      /**
       * arguments[2] is the requested site type. A non-CallSite result gives ClassCastException,
       * and a mismatched target type gives WrongMethodTypeException. Errors are rethrown as they
       * are, while those exceptions and any other non-Error are wrapped in BootstrapMethodError, a
       * LinkageError that the callers then cache.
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
       * Converts a reflective failure into a LinkageError. A cause that is already one is returned
       * directly. Otherwise the matching error type is chosen and the message kept; for example,
       * IllegalAccessException("x") with no cause yields IllegalAccessError("x") caused by that
       * exception, and an unmatched type yields IncompatibleClassChangeError.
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
       * Throws its argument via an unchecked cast to T, inferred as RuntimeException at each
       * caller, so checked throwables escape unwrapped. It never returns normally; the return type
       * only allows callers to write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T)thrown;
      }
  }
}
