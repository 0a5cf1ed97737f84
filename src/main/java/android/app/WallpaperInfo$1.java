/*
 * Supplies the Parcelable.Creator for WallpaperInfo, turning a Parcel into a WallpaperInfo or
 * allocating an empty WallpaperInfo array. The constructor and each public method do not run a
 * body directly: each passes through a static link method that asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite, hands it a MethodHandle to the matching private
 * $$robo$$ method, and then invokes that site's target. Bound call sites, method handles and link
 * failures are cached in the shared nine-slot Linkage.cells array, so each link is resolved once
 * per class. Construction fills __robo_data__ through $$robo$init before the constructor link
 * runs.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Mocking checks that honor this annotation reject mocks of the creator, and the message lists the
 * alternatives to use instead.
 */
@DoNotMock("This class is final. Consider either:\n" + "1. Using the real class.\n" + "2. If it's a pure data class, adding a Robolectric Builder for it.\n" + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WallpaperInfo$1 implements Parcelable.Creator<WallpaperInfo>, ShadowedObject {
  /**
   * Empty body that constructorHandle points at; it runs only if the call site built from that
   * handle invokes it.
   */
  private void $$robo$$android_app_WallpaperInfo_1$__constructor__() {
    ;
  }

  /**
   * Body behind createFromParcel; all reading of source is left to WallpaperInfo's Parcel
   * constructor.
   */
  private final WallpaperInfo $$robo$$android_app_WallpaperInfo_1$createFromParcel(Parcel source) {
    return new WallpaperInfo(source);
  }

  /**
   * Body behind newArray; a size of 3 yields an array of three null slots, and a negative size
   * throws NegativeArraySizeException.
   */
  private final WallpaperInfo[] $$robo$$android_app_WallpaperInfo_1$newArray(int size) {
    return new WallpaperInfo[size];
  }

  /**
   * Per-instance data returned by $$robo$getData; transient keeps it out of Java serialization,
   * and it stays null until $$robo$init fills it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Order matters: $$robo$init fills __robo_data__ before the constructor call site runs, so
   * whatever that site invokes can already see the data.
   */
  WallpaperInfo$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public WallpaperInfo createFromParcel(Parcel parcel) {
    // Routes through the call site in cell 3, whose bootstrap was given a handle to the private
    // createFromParcel body.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public WallpaperInfo[] newArray(int i) {
    return linkNewArray(this, i);
  }

  /**
   * The null check makes a second call harmless, because the data is fetched once and then kept.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(WallpaperInfo$1 self) {
          // Cell 0 holds the bound constructor call site; on a miss it is bound, and a
          // LinkageError from binding is cached as well, so later constructions rethrow that same
          // error instead of binding again.
          Linkage binding = Linkage.cells.get(0);
          if( binding == null ) {
            try {
              binding = Linkage.remember( 0, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0 ), null );
            } catch( LinkageError e ) {
              binding = Linkage.remember( 0, null, e );
            }
          }

          // invokeExact needs the argument and result types to match constructorType exactly, one
          // WallpaperInfo$1 and a void result; anything the target throws, checked or not, leaves
          // unwrapped through rethrow.
          try {
            ((CallSite) binding.resolve()).getTarget().invokeExact(self);
          } catch (Throwable t) {
            throw Linkage.<RuntimeException>rethrow(t);
          }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1; a
   * ReflectiveOperationException is converted to a LinkageError so that the failure is cached and
   * rethrown by resolve like any other.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage target = Linkage.cells.get(1);
        if( target == null ) {
          try {
            target = Linkage.remember( 1, 
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
                  "bootstrap",
                  bootstrapType()),
                null );
          } catch (java.lang.ReflectiveOperationException ex) {
            target =
                Linkage.remember(1, null, Linkage.toLinkageError(ex));
          } catch( java.lang.LinkageError linkageError ) {
            target = Linkage.remember(1, null, linkageError);
          }
        }
        return (java.lang.invoke.MethodHandle) target.resolve();
	}
	/**
	 * Lookup, name, type, direct method handle and an int, matching the five arguments that the
	 * three bootstrap-based link methods pass to bindCallSite.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
      Class<?>[] variables = {java.lang.invoke.MethodHandles.Lookup.class,
                              java.lang.String.class,
                              java.lang.invoke.MethodType.class,
                              java.lang.invoke.MethodHandle.class,
                              int.class};

  		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
      		variables);
	}

  /**
   * The receiver is passed explicitly, which matches the private handle from findSpecial: its
   * declared type ()void gains the receiver and becomes (WallpaperInfo$1)void.
   */
  private static java.lang.invoke.MethodType constructorType() {
      Class<?>[] variables = {android.app.WallpaperInfo$1.class};

  		return java.lang.invoke.MethodType.methodType(void.class,
      		variables);
	}

  /**
   * findSpecial with this class as the special caller binds the private method directly, with no
   * virtual dispatch; the handle is cached in cell 2, and a lookup failure is cached as a
   * LinkageError.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage result = Linkage.cells.get(2);
    if(result == null) {
      try{
        result = Linkage.remember(2, MethodHandles.lookup().findSpecial(
              __constructor__handleClass(),
              __constructor__handleName(),
              __constructor__handleType(), __constructor__handleClass()),
          null);
      } catch (java.lang.ReflectiveOperationException ex) {
        result =
            Linkage.remember(2, null, Linkage.toLinkageError(ex));
      } catch( java.lang.LinkageError e ) {
        result = Linkage.remember(2, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) result.resolve();
  }

  private static java.lang.invoke.MethodType __constructor__handleType() {
    return java.lang.invoke.MethodType.methodType(void.class);
  }

  private static Class<?>  __constructor__handleClass() {
    return android.app.WallpaperInfo$1.class;
  }

	private static String __constructor__handleName() {
    return "$$robo$$android_app_WallpaperInfo_1$__constructor__";
    }

  /**
   * Same pattern as linkConstructor using cell 3; the cast to WallpaperInfo is required because
   * invokeExact checks the return type against createFromParcelType.
   */
  private static WallpaperInfo linkCreateFromParcel(WallpaperInfo$1 self, Parcel parcel) {
          Linkage binding = Linkage.cells.get(3);
          if( binding == null ) {
            try {
              binding = Linkage.remember( 3, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0 ), null );
            } catch( LinkageError e ) {
              binding = Linkage.remember( 3, null, e );
            }
          }

          try {
            return (WallpaperInfo) ((CallSite) binding.resolve()).getTarget().invokeExact(self, parcel);
          } catch (Throwable t) {
            throw Linkage.<RuntimeException>rethrow(t);
          }
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
      Class<?>[] variables = {android.app.WallpaperInfo$1.class,android.os.Parcel.class};

  		return java.lang.invoke.MethodType.methodType(android.app.WallpaperInfo.class,
      		variables);
	}

  /**
   * Cell 4 caches the handle to the private createFromParcel body; findSpecial prepends the
   * receiver, giving (WallpaperInfo$1, Parcel)WallpaperInfo, the same shape as
   * createFromParcelType.
   */
  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage result = Linkage.cells.get(4);
    if(result == null) {
      try{
        result = Linkage.remember(4, MethodHandles.lookup().findSpecial(
              createFromParcelhandleClass(),
              createFromParcelhandleName(),
              createFromParcelhandleType(), createFromParcelhandleClass()),
          null);
      } catch (java.lang.ReflectiveOperationException ex) {
        result =
            Linkage.remember(4, null, Linkage.toLinkageError(ex));
      } catch( java.lang.LinkageError e ) {
        result = Linkage.remember(4, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) result.resolve();
  }

  private static java.lang.invoke.MethodType createFromParcelhandleType() {
    return java.lang.invoke.MethodType.methodType(android.app.WallpaperInfo.class,android.os.Parcel.class);
  }

  private static Class<?>  createFromParcelhandleClass() {
    return android.app.WallpaperInfo$1.class;
  }

	private static String createFromParcelhandleName() {
    return "$$robo$$android_app_WallpaperInfo_1$createFromParcel";
    }

  /**
   * Cells 5 and 6 hold the newArray call site and its handle; the int passes through unchanged,
   * and the cast keeps the invokeExact type at (WallpaperInfo$1, int)WallpaperInfo[].
   */
  private static WallpaperInfo[] linkNewArray(WallpaperInfo$1 self, int i) {
          Linkage binding = Linkage.cells.get(5);
          if( binding == null ) {
            try {
              binding = Linkage.remember( 5, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0 ), null );
            } catch( LinkageError e ) {
              binding = Linkage.remember( 5, null, e );
            }
          }

          try {
            return (WallpaperInfo[]) ((CallSite) binding.resolve()).getTarget().invokeExact(self, i);
          } catch (Throwable t) {
            throw Linkage.<RuntimeException>rethrow(t);
          }
  }

  private static java.lang.invoke.MethodType newArrayType() {
      Class<?>[] variables = {android.app.WallpaperInfo$1.class,int.class};

  		return java.lang.invoke.MethodType.methodType(android.app.WallpaperInfo[].class,
      		variables);
	}

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage result = Linkage.cells.get(6);
    if(result == null) {
      try{
        result = Linkage.remember(6, MethodHandles.lookup().findSpecial(
              newArrayhandleClass(),
              newArrayhandleName(),
              newArrayhandleType(), newArrayhandleClass()),
          null);
      } catch (java.lang.ReflectiveOperationException ex) {
        result =
            Linkage.remember(6, null, Linkage.toLinkageError(ex));
      } catch( java.lang.LinkageError e ) {
        result = Linkage.remember(6, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) result.resolve();
  }

  private static java.lang.invoke.MethodType newArrayhandleType() {
    return java.lang.invoke.MethodType.methodType(android.app.WallpaperInfo[].class,int.class);
  }

  private static Class<?>  newArrayhandleClass() {
    return android.app.WallpaperInfo$1.class;
  }

	private static String newArrayhandleName() {
    return "$$robo$$android_app_WallpaperInfo_1$newArray";
    }

  /**
   * Binds through bootstrapInit, held in cell 8, rather than bootstrap, passing only lookup, name
   * and type, and caches the site in cell 7; what its target returns becomes __robo_data__.
   */
  private static java.lang.Object linkInitializing(WallpaperInfo$1 self) {
          Linkage binding = Linkage.cells.get(7);
          if( binding == null ) {
            try {
              binding = Linkage.remember( 7, Linkage.bindCallSite(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null );
            } catch( LinkageError e ) {
              binding = Linkage.remember( 7, null, e );
            }
          }

          try {
            return (java.lang.Object) ((CallSite) binding.resolve()).getTarget().invokeExact(self);
          } catch (Throwable t) {
            throw Linkage.<RuntimeException>rethrow(t);
          }
  }

  private static java.lang.invoke.MethodHandle initHandle() {
        Linkage target = Linkage.cells.get(8);
        if( target == null ) {
          try {
            target = Linkage.remember( 8, 
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
                  "bootstrapInit",
                  bootstrapInitType()),
                null );
          } catch (java.lang.ReflectiveOperationException ex) {
            target =
                Linkage.remember(8, null, Linkage.toLinkageError(ex));
          } catch( java.lang.LinkageError linkageError ) {
            target = Linkage.remember(8, null, linkageError);
          }
        }
        return (java.lang.invoke.MethodHandle) target.resolve();
	}
	private static java.lang.invoke.MethodType bootstrapInitType() {
      Class<?>[] variables = {java.lang.invoke.MethodHandles.Lookup.class,
                              java.lang.String.class,
                              java.lang.invoke.MethodType.class};

  		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
      		variables);
	}

  private static java.lang.invoke.MethodType initializingType() {
      Class<?>[] variables = {android.app.WallpaperInfo$1.class};

  		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
      		variables);
	}

  /**
   * Per-class cache of link results: each slot holds either a resolved target or the LinkageError
   * that stopped it, and resolve throws the error before it would return a target.
   */
  private static final class Linkage {
    /**
     * Nine slots, indices 0 to 8, one for each call site, handle and bootstrap lookup used above.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>( 9 );

    private final Object target;
    private final java.lang.LinkageError cause;

    private Linkage( Object target, java.lang.LinkageError cause ) {
      this.target = target;
      this.cause = cause;
    }

    /**
     * compareAndSet keeps the first stored Linkage when threads race, and each caller then returns
     * whatever the slot holds, so all share one result even if their own attempts differed.
     */
    static Linkage remember( int i, Object target, java.lang.LinkageError cause ) {
      cells.compareAndSet( i, null, new Linkage(target, cause) );
      return cells.get( i );
    }

    /**
     * A cached failure is thrown again on every call, so a broken link fails each time rather than
     * being retried.
     */
    Object resolve() {
      if( cause != null ) {
        throw cause;
      }

      return target;
    }

    /**
     * args[2] is the expected call-site MethodType; a result that is not a CallSite, or whose
     * target has another type, is wrapped in BootstrapMethodError, while Errors pass through, so
     * the callers' LinkageError catch sees every failure.
     */
    static Object bindCallSite( java.lang.invoke.MethodHandle bsm, Object... args ) {
      try {
        Object site = bsm.invokeWithArguments( args );
        if( !(site instanceof java.lang.invoke.CallSite) ) {
          throw new ClassCastException();
        }

        if( !((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]) ) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return site;
      } catch( java.lang.Error error ) {
        throw error;
      } catch( Throwable ex ) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    static Object bindConstant(java.lang.invoke.MethodHandle bsm, Object... args) {
       try {
         if (bsm.type().parameterCount() < 2 ||
           bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
           throw new java.lang.BootstrapMethodError();
         }

         return java.lang.invoke.MethodHandles
             .identity((Class<?>) args[2])
             .invoke(bsm.invokeWithArguments(args));
       } catch (java.lang.Error error) {
                 throw error;
         } catch (Throwable ex) {
                 throw new java.lang.BootstrapMethodError(ex);
         }
     }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and ex as its cause; if ex wraps a LinkageError, that error is returned as is, and
     * any other exception becomes IncompatibleClassChangeError.
     */
    static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException ex) {
      if(ex.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError)ex.getCause();
      }

      java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof java.lang.IllegalAccessException) {
        result = new java.lang.IllegalAccessError(ex.getMessage());
      }

      if(ex instanceof java.lang.NoSuchMethodException) {
        result = new java.lang.NoSuchMethodError(ex.getMessage());
      }

      if(ex instanceof java.lang.NoSuchFieldException) {
          result = new java.lang.NoSuchFieldError(ex.getMessage());
        }

      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    /**
     * Throws t without declaring it, since the cast to T is unchecked and lets checked throwables
     * through; callers write throw before the call so Java treats the statement as ending the
     * method.
     */
    static<T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
      throw (T)t;
    }
  }
}
