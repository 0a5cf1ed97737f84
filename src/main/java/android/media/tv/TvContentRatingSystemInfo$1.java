/*
 * A Parcelable.Creator for TvContentRatingSystemInfo. Its public methods do not run their bodies
 * directly: each lazily links a call site through Robolectric's InvokeDynamicSupport, passing the
 * matching private $$robo$$ method as the default handle, and then invokes the site's target. The
 * constructor first fills __robo_data__ through a separate bootstrapInit call site, and only then
 * dispatches the empty constructor body. Linked sites, method handles and linking errors share one
 * static array, Linkage.cells, with a fixed index per item. Each slot keeps the first result
 * stored, so a failure is rethrown on every later call rather than retried.
 */
package android.media.tv;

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

@DoNotMock(
    "This class is final. Consider either:"
        + "\n1. Using the real class."
        + "\n2. If it's a pure data class, adding a Robolectric Builder for it."
        + "\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TvContentRatingSystemInfo$1
    implements Parcelable.Creator<TvContentRatingSystemInfo>, ShadowedObject {
  /**
   * Empty body that constructorHandle binds as the default handle for the cell 0 call site; code
   * added here runs only if that site's target reaches it.
   */
  private void $$robo$$android_media_tv_TvContentRatingSystemInfo_1$__constructor__() {
  }

  /**
   * Default handle for cell 4; the public createFromParcel reaches it only through the call site
   * in cell 3.
   */
  private final TvContentRatingSystemInfo $$robo$$android_media_tv_TvContentRatingSystemInfo_1$createFromParcel(
      final Parcel parcel) {
    // All reading of the parcel is left to the two-argument TvContentRatingSystemInfo constructor,
    // which receives null as its second argument.
    return new TvContentRatingSystemInfo(parcel, null);
  }

  /**
   * Default handle for cell 6: size 0 yields an empty array, and a negative size throws
   * NegativeArraySizeException, which reaches the caller unwrapped through Linkage.pass.
   */
  private final TvContentRatingSystemInfo[] $$robo$$android_media_tv_TvContentRatingSystemInfo_1$newArray(
      final int size) {
    return new TvContentRatingSystemInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_media_tv_TvContentRatingSystemInfo_1$__constructor__();
  }

  /**
   * $$robo$init must run before invokeConstructor so that __robo_data__ is already set when the
   * constructor call site's target executes.
   */
  TvContentRatingSystemInfo$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Per-instance data from the init call site; being transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Routes through cell 3, so the result comes from whatever target that call site holds rather
   * than straight from the private implementation.
   */
  @Override
  public TvContentRatingSystemInfo createFromParcel(final Parcel source) {
    return invokeCreateFromParcel(this,source);
  }

  @Override
  public TvContentRatingSystemInfo[] newArray(final int size) {
    return invokeNewArray(this,size);
  }

  /**
   * Once __robo_data__ is set, later calls keep it; if invokeInit returns null, the next call runs
   * the init site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * On first use, cell 0 is linked by invoking the cell 1 bootstrap with this class's lookup, the
   * name __constructor__, the type (TvContentRatingSystemInfo$1)void, the cell 2 handle and the
   * int 0.
   */
  private static void invokeConstructor(final TvContentRatingSystemInfo$1 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // Two threads that both see an empty cell may both run the bootstrap, but keep stores only
        // the first result and both go on with it.
        linkage = Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);
      } catch (final LinkageError error) {
        // A LinkageError from site, or one rethrown from cell 1 or 2, is cached so every later
        // construction fails the same way.
        linkage = Linkage.keep(0,null,error);
      }
    }
    // invokeExact needs the exact type (TvContentRatingSystemInfo$1)void, so the static type of
    // self must stay TvContentRatingSystemInfo$1 or WrongMethodTypeException is thrown.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap, which the call sites in cells 0, 3 and 5 share; a
   * lookup failure is turned into a LinkageError by failure and cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1,null,Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linkage = Linkage.keep(1,null,error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class,types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = new Class[]{TvContentRatingSystemInfo$1.class};
    return MethodType.methodType(void.class,types);
  }

  /**
   * findSpecial, with this class as caller, binds the private method without virtual dispatch and
   * prepends the receiver, so noArgsType ()void becomes (TvContentRatingSystemInfo$1)void, which
   * equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,MethodHandles.lookup().findSpecial(TvContentRatingSystemInfo$1.class,"$$robo$$android_media_tv_TvContentRatingSystemInfo_1$__constructor__",noArgsType(),TvContentRatingSystemInfo$1.class),null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2,null,Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linkage = Linkage.keep(2,null,error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] types = new Class[]{};
    return MethodType.methodType(void.class,types);
  }

  /**
   * Cell 3 is linked the same way as cell 0; the result cast is part of the exact signature
   * (TvContentRatingSystemInfo$1, Parcel)TvContentRatingSystemInfo, and dropping it would make
   * invokeExact fail.
   */
  private static TvContentRatingSystemInfo invokeCreateFromParcel(final TvContentRatingSystemInfo$1 self,
      final Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelType(),createFromParcelHandle(),0),null);
      } catch (final LinkageError error) {
        linkage = Linkage.keep(3,null,error);
      }
    }
    try {
      return (TvContentRatingSystemInfo)((CallSite)linkage.get()).getTarget().invokeExact(self,parcel);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] types = new Class[]{TvContentRatingSystemInfo$1.class,Parcel.class};
    return MethodType.methodType(TvContentRatingSystemInfo.class,types);
  }

  /**
   * Cell 4: parcelType (Parcel)TvContentRatingSystemInfo plus the prepended receiver gives
   * (TvContentRatingSystemInfo$1, Parcel)TvContentRatingSystemInfo, matching createFromParcelType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,MethodHandles.lookup().findSpecial(TvContentRatingSystemInfo$1.class,"$$robo$$android_media_tv_TvContentRatingSystemInfo_1$createFromParcel",parcelType(),TvContentRatingSystemInfo$1.class),null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4,null,Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linkage = Linkage.keep(4,null,error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType parcelType() {
    Class<?>[] types = new Class[]{Parcel.class};
    return MethodType.methodType(TvContentRatingSystemInfo.class,types);
  }

  private static TvContentRatingSystemInfo[] invokeNewArray(final TvContentRatingSystemInfo$1 self,
      final int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArrayType(),newArrayHandle(),0),null);
      } catch (final LinkageError error) {
        linkage = Linkage.keep(5,null,error);
      }
    }
    try {
      return (TvContentRatingSystemInfo[])((CallSite)linkage.get()).getTarget().invokeExact(self,size);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] types = new Class[]{TvContentRatingSystemInfo$1.class,int.class};
    return MethodType.methodType(TvContentRatingSystemInfo[].class,types);
  }

  /**
   * Cell 6: intType (int)TvContentRatingSystemInfo[] plus the receiver gives
   * (TvContentRatingSystemInfo$1, int)TvContentRatingSystemInfo[], matching newArrayType.
   */
  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,MethodHandles.lookup().findSpecial(TvContentRatingSystemInfo$1.class,"$$robo$$android_media_tv_TvContentRatingSystemInfo_1$newArray",intType(),TvContentRatingSystemInfo$1.class),null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(6,null,Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linkage = Linkage.keep(6,null,error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType intType() {
    Class<?>[] types = new Class[]{int.class};
    return MethodType.methodType(TvContentRatingSystemInfo[].class,types);
  }

  /**
   * Cell 7 uses the cell 8 bootstrap with only a lookup, the name initializing and the type
   * (TvContentRatingSystemInfo$1)Object; no default handle is passed.
   */
  private static Object invokeInit(final TvContentRatingSystemInfo$1 self) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType()),null);
      } catch (final LinkageError error) {
        linkage = Linkage.keep(7,null,error);
      }
    }
    try {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(8,null,Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linkage = Linkage.keep(8,null,error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class,types);
  }

  private static MethodType initType() {
    Class<?>[] types = new Class[]{TvContentRatingSystemInfo$1.class};
    return MethodType.methodType(Object.class,types);
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Indices 0 to 8 are the slots used above; a new linked item needs its own index and a larger
     * length, or cells.get throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(final Object newValue,final LinkageError newError) {
      value = newValue;
      error = newError;
    }

    /**
     * compareAndSet fills only an empty slot, so reading the slot back returns the first writer's
     * Linkage, which may not be the one just built.
     */
    static Linkage keep(final int index,final Object newValue,final LinkageError newError) {
      cells.compareAndSet(index,null,new Linkage(newValue,newError));
      return cells.get(index);
    }

    /**
     * Throws the cached error on every call, so a slot that failed to link never links again.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments 0 to 2 are the lookup, the name and the call type; the result is accepted only if
     * it is a CallSite whose target type equals that call type, the one invokeExact will use.
     */
    static Object site(final MethodHandle bootstrap,final Object... arguments) {
      try {
        final Object created = bootstrap.invokeWithArguments(arguments);
        if (!(created instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)created).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return created;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
     * converts the produced value to the class in arguments[2]; a value of the wrong type ends up
     * as BootstrapMethodError.
     */
    static Object constant(final MethodHandle bootstrap,final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        final Object created = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(created);
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      // The new error's cause is the exception's own cause when there is one, else the exception
      // itself, so the root failure stays in the trace.
      error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
      return error;
    }

    /**
     * Throws the argument unchanged, checked exceptions included, since the cast to T is erased;
     * the RuntimeException return type only lets callers write throw Linkage.pass(x), and the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
