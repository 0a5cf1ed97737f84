/*
 * Builds MediaMetadata objects from a Parcel and MediaMetadata arrays of a given size, sending
 * every call through Robolectric's InvokeDynamicSupport. The constructor, createFromParcel and
 * newArray each call a static site method. That method links a CallSite once through
 * InvokeDynamicSupport.bootstrap, passing a name, the expected type, a direct handle to the
 * matching private $$robo$$ body and the int 0, and then invokes the site's target. The bodies
 * hold the plain behaviour. All call sites and handles, and any linking errors, are cached in nine
 * Linkage cells. The constructor fills __robo_data__ before it runs its own call site.
 */
package android.media;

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

@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaMetadata$1 implements Parcelable.Creator<MediaMetadata>, ShadowedObject {
  public transient java.lang.Object __robo_data__;

  /**
   * Constructor body, which is empty. The handle in cell 2 reaches it, and so does
   * __constructor__.
   */
  private void $$robo$$android_media_MediaMetadata_1$__constructor__ (){
  }

  /**
   * Passes the parcel to MediaMetadata's constructor with null as the second argument. The handle
   * in cell 4 reaches this body.
   */
  private final android.media.MediaMetadata $$robo$$android_media_MediaMetadata_1$createFromParcel (android.os.Parcel  in) {
    return new android.media.MediaMetadata(in, null);
  }

  /**
   * A size of zero gives an empty array, and a negative size throws NegativeArraySizeException.
   */
  private final android.media.MediaMetadata[] $$robo$$android_media_MediaMetadata_1$newArray (int  size) {
    return new MediaMetadata[size];
  }

  /**
   * Calls the constructor body directly, without going through the call site in cell 0.
   */
  private void __constructor__ (){
    this.$$robo$$android_media_MediaMetadata_1$__constructor__();
  }

  MediaMetadata$1 (){
    // The data slot has to be filled first, so it is already set when the target of the
    // constructor call site is invoked with this object.
    this.$$robo$init();
    MediaMetadata$1.constructSite(this);
  }

  @Override
  public android.media.MediaMetadata createFromParcel (android.os.Parcel  in) {
    // Whatever this returns comes from the target that bootstrap linked for cell 3. That target
    // was built from the handle to the private createFromParcel body.
    return MediaMetadata$1.createSite(this, in);
  }

  @Override
  public android.media.MediaMetadata[] newArray (int  size) {
    return MediaMetadata$1.newArraySite(this, size);
  }

  protected void $$robo$init (){
    // Once a value is stored, further calls do nothing. A null result leaves the slot empty, so
    // the next call asks again.
    if (__robo_data__ == null) {
      __robo_data__= initializeSite(this);
    }
  }

  public java.lang.Object $$robo$getData (){
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor site, which is linked with the name __constructor__, the type
   * (MediaMetadata$1)void, the body handle from cell 2, and the int 0.
   */
  static private void constructSite(android.media.MediaMetadata$1 self) {
    Linkage site;
    site = Linkage.cells.get(0);
    if (site == null) {
      try {
        // Argument order matters: Linkage.site reads index 2 of (lookup, name, type, handle, 0) as
        // the type the target must have.
        site = Linkage.keep(0, Linkage.site(MediaMetadata$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MediaMetadata$1.constructType(), MediaMetadata$1.constructHandle(), 0), null);
      } catch (LinkageError linkageError) {
        site = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  static private MethodHandle bootstrapHandle() {
    Linkage site;
    site = Linkage.cells.get(1);
    if (site == null) {
      try {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap. It is shared by the three
        // sites for the constructor, createFromParcel and newArray, while the initializing site
        // uses bootstrapInit from cell 8.
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MediaMetadata$1.bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }
  static private MethodType bootstrapType() {
    // The first three parameters are the lookup, name and type that every site call passes first,
    // followed by the body handle and the int, which makes five arguments in all.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }
  static private MethodType constructType() {
    Class<?>[] parameters = new Class<?>[]{MediaMetadata$1.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }
  static private MethodHandle constructHandle() {
    Linkage site;
    site = Linkage.cells.get(2);
    if (site == null) {
      try {
        // Because findSpecial uses this class as the caller, the handle binds non-virtually to
        // exactly this private method. Its type gains the receiver and becomes
        // (MediaMetadata$1)void, which matches constructType.
        site = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaMetadata$1.class, "$$robo$$android_media_MediaMetadata_1$__constructor__", MediaMetadata$1.noArgsType(), MediaMetadata$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }
  static private MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 3 holds the createFromParcel site, of type (MediaMetadata$1, Parcel)MediaMetadata. The
   * cast after invokeExact is part of the exact type match that invokeExact requires.
   */
  static private android.media.MediaMetadata createSite(android.media.MediaMetadata$1 self, android.os.Parcel parcel) {
    Linkage site;
    site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(MediaMetadata$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", MediaMetadata$1.createType(), MediaMetadata$1.createHandle(), 0), null);
      } catch (LinkageError linkageError) {
        site = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      return (android.media.MediaMetadata) ((CallSite) site.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  static private MethodType createType() {
    Class<?>[] parameters = new Class<?>[]{MediaMetadata$1.class, Parcel.class};
    return MethodType.methodType(MediaMetadata.class, parameters);
  }
  /**
   * Cell 4 holds the handle to the private createFromParcel body. After findSpecial its type is
   * (MediaMetadata$1, Parcel)MediaMetadata, the same as createType.
   */
  static private MethodHandle createHandle() {
    Linkage site;
    site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaMetadata$1.class, "$$robo$$android_media_MediaMetadata_1$createFromParcel", MediaMetadata$1.createHandleType(), MediaMetadata$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }
  static private MethodType createHandleType() {
    Class<?>[] parameters = new Class<?>[]{Parcel.class};
    return MethodType.methodType(MediaMetadata.class, parameters);
  }

  /**
   * Cell 5 holds the newArray site. Because newArrayType declares Integer.TYPE, size has to reach
   * invokeExact as a primitive int and not boxed.
   */
  static private android.media.MediaMetadata[] newArraySite(android.media.MediaMetadata$1 self, int size) {
    Linkage site;
    site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(MediaMetadata$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", MediaMetadata$1.newArrayType(), MediaMetadata$1.newArrayHandle(), 0), null);
      } catch (LinkageError linkageError) {
        site = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      return (android.media.MediaMetadata[]) ((CallSite) site.get()).getTarget().invokeExact(self, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  static private MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[]{MediaMetadata$1.class, Integer.TYPE};
    return MethodType.methodType(MediaMetadata[].class, parameters);
  }
  /**
   * Cell 6 holds the handle to the private newArray body, of type (MediaMetadata$1,
   * int)MediaMetadata[] once the receiver is added.
   */
  static private MethodHandle newArrayHandle() {
    Linkage site;
    site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaMetadata$1.class, "$$robo$$android_media_MediaMetadata_1$newArray", MediaMetadata$1.newArrayHandleType(), MediaMetadata$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }
  static private MethodType newArrayHandleType() {
    Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
    return MethodType.methodType(MediaMetadata[].class, parameters);
  }

  /**
   * Cell 7 holds the initializing site. It is linked with only the lookup, name and type, through
   * the bootstrapInit handle in cell 8.
   */
  static private java.lang.Object initializeSite(android.media.MediaMetadata$1 self) {
    Linkage site;
    site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Linkage.keep(7, Linkage.site(MediaMetadata$1.initHandle(), MethodHandles.lookup(), "initializing", MediaMetadata$1.initializeType()), null);
      } catch (LinkageError linkageError) {
        site = Linkage.keep(7, null, linkageError);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  static private MethodHandle initHandle() {
    Linkage site;
    site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MediaMetadata$1.initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        site = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        site = Linkage.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) site.get();
  }
  static private MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  static private MethodType initializeType() {
    Class<?>[] parameters = new Class<?>[]{MediaMetadata$1.class};
    return MethodType.methodType(Object.class, parameters);
  }
  private static final class Linkage {
    /**
     * There are nine slots: call sites at 0, 3, 5 and 7, and method handles at 1, 2, 4, 6 and 8.
     * Each index is read and written by only one method.
     */
    final static AtomicReferenceArray<android.media.MediaMetadata$1.Linkage> cells = new AtomicReferenceArray<android.media.MediaMetadata$1.Linkage>(9);
    final  java.lang.Object value;
    final LinkageError error;
    Linkage( java.lang.Object value,LinkageError error) {
      this.value=value;
      this.error=error;
    }
    static android.media.MediaMetadata$1.Linkage keep(int n, java.lang.Object value, LinkageError error) {
      // Only a slot that is still null is written, so the first Linkage stored wins any race and
      // every caller gets that same one back.
      cells.compareAndSet(n,null, new Linkage(value, error));
      return cells.get(n);
    }
    java.lang.Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    static java.lang.Object site(MethodHandle methodHandle, java.lang.Object... objectArray) {
      try {
        // Index 2 is the expected type. A result that is not a CallSite, or one with the wrong
        // target type, throws inside the try and is wrapped in BootstrapMethodError, while Errors
        // are rethrown unchanged.
        java.lang.Object result = methodHandle.invokeWithArguments(objectArray);
        if (result instanceof CallSite) {
          if (!((CallSite)result).getTarget().type().equals(objectArray[2])) throw new WrongMethodTypeException();
          return result;
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    static java.lang.Object constant(MethodHandle methodHandle, java.lang.Object... objectArray) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
    /**
     * A LinkageError cause is returned as it is. Otherwise the kind of exception picks
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError
     * as the fallback, and the original cause, or the exception itself, is attached as the cause.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      LinkageError result;
      if (reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)reflectiveOperationException.getCause();
      LinkageError candidate = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        candidate = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        candidate = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        candidate = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      LinkageError chosen = result = candidate;
      Throwable throwable = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
      chosen.initCause(throwable);
      return result;
    }
    // Rethrows any throwable unchanged, bypassing checked-exception rules.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
