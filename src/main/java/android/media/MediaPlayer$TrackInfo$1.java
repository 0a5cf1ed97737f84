/*
 * Supplies the Parcelable.Creator for MediaPlayer.TrackInfo under Robolectric, where each public
 * entry point does not run its body directly but dispatches through a call site built by
 * InvokeDynamicSupport. Each link method looks up a numbered slot in Linkage.cells and builds its
 * CallSite only on the first call. The bootstrap is handed a direct handle to the matching private
 * $$robo$$ body. The constructor must fill __robo_data__ through the initializing site before it
 * dispatches the constructor body. Linking failures are cached too, so every later call rethrows
 * the same error.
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

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaPlayer$TrackInfo$1 implements Parcelable.Creator<MediaPlayer.TrackInfo>, ShadowedObject {
  /**
   * Empty constructor body; it is reached only through the call site in linkConstructor, whose
   * bootstrap receives a findSpecial handle to it.
   */
  private void $$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__() {
  }

  /**
   * Body behind createFromParcel: builds the TrackInfo by passing the parcel to TrackInfo's Parcel
   * constructor. It is invoked through slot 3's call site, never directly.
   */
  private final MediaPlayer.TrackInfo $$robo$$android_media_MediaPlayer_TrackInfo_1$createFromParcel(final Parcel in) {
    return new MediaPlayer.TrackInfo(in);
  }

  /**
   * Body behind newArray: returns an array of all-null slots, so a size of 3 gives three nulls,
   * and a negative size throws NegativeArraySizeException.
   */
  private final MediaPlayer.TrackInfo[] $$robo$$android_media_MediaPlayer_TrackInfo_1$newArray(final int size) {
    return new MediaPlayer.TrackInfo[size];
  }

  /**
   * Calls the same body as the call site in linkConstructor, but invokes it directly instead of
   * through slot 0.
   */
  private void __constructor__() {
    $$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__();
  }

  MediaPlayer$TrackInfo$1() {
    // Runs first so that __robo_data__ is set before the constructor body is dispatched through
    // linkConstructor.
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public MediaPlayer.TrackInfo createFromParcel(Parcel parcel) {
    // Dispatches through slot 3; the call site's type (this, Parcel) to TrackInfo must match the
    // invokeExact shape exactly.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public MediaPlayer.TrackInfo[] newArray(int size) {
    // Dispatches through slot 5 with the size unchanged, so negative-size handling is whatever the
    // linked target does.
    return linkNewArray(this, size);
  }

  /**
   * The null check makes this idempotent, so calling it twice never replaces data already set by
   * the initializing site.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Per-instance data returned by the slot 7 initializing site; transient so it is left out of
   * Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Links slot 0 once from the shared bootstrap, the name "__constructor__", the (this) to void
   * type and the private body handle, then invokes it with this instance.
   */
  private static void linkConstructor(MediaPlayer$TrackInfo$1 target) {
    Linkage candidate = Linkage.cells.get(0);
    if(candidate == null) {
      try {
        // The trailing 0 is the fifth bootstrap argument, matching the int in bootstrapType.
        candidate = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError error) {
        // Caches the failure so later constructions rethrow it instead of retrying the link.
        candidate = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) candidate.get()).getTarget().invokeExact(target);
    }
    catch(Throwable throwable) {
      // pass rethrows checked and unchecked throwables unchanged; the throw here only lets the
      // compiler see that the method cannot fall through.
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 1 holds the static bootstrap handle shared by the constructor, createFromParcel and
   * newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage candidate = Linkage.cells.get(1);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(java.lang.ReflectiveOperationException failure) {
        // A missing or inaccessible bootstrap is turned into the matching LinkageError by
        // Linkage.failure and cached like any other error.
        candidate = Linkage.keep(1, null, Linkage.failure(failure));
      } catch(LinkageError error) {
        candidate = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) candidate.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name, type, target handle and int; Linkage.site passes its arguments in this order.
    Class<?> parameters[] = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?> parameters[] = {MediaPlayer$TrackInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private body exactly, without virtual
   * dispatch; the result is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage candidate = Linkage.cells.get(2);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$__constructor__", noArgsVoidType(), MediaPlayer$TrackInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException failure) {
        candidate = Linkage.keep(2, null, Linkage.failure(failure));
      } catch(LinkageError error) {
        candidate = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) candidate.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?> parameters[] = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as linkConstructor, using slots 3 and 4.
   */
  private static MediaPlayer.TrackInfo linkCreateFromParcel(MediaPlayer$TrackInfo$1 target, Parcel parcel) {
    Linkage candidate = Linkage.cells.get(3);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch(LinkageError error) {
        candidate = Linkage.keep(3, null, error);
      }
    }
    try {
      // invokeExact needs the cast to TrackInfo so the call's type matches the site's type
      // exactly; a mismatch throws WrongMethodTypeException.
      return ((MediaPlayer.TrackInfo) ((CallSite) candidate.get()).getTarget().invokeExact(target, parcel));
    }
    catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Site type, with the receiver as the leading parameter; createFromParcelType below is the
   * handle's own type without the receiver, which findSpecial adds.
   */
  private static MethodType createFromParcelSiteType() {
    Class<?> parameters[] = {MediaPlayer$TrackInfo$1.class, Parcel.class};
    return MethodType.methodType(MediaPlayer.TrackInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage candidate = Linkage.cells.get(4);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$createFromParcel", createFromParcelType(), MediaPlayer$TrackInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException failure) {
        candidate = Linkage.keep(4, null, Linkage.failure(failure));
      } catch(LinkageError error) {
        candidate = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) candidate.get();
  }

  private static MethodType createFromParcelType() {
    Class<?> parameters[] = {Parcel.class};
    return MethodType.methodType(MediaPlayer.TrackInfo.class, parameters);
  }

  /**
   * Same pattern as linkCreateFromParcel, using slots 5 and 6.
   */
  private static MediaPlayer.TrackInfo[] linkNewArray(MediaPlayer$TrackInfo$1 target, int size) {
    Linkage candidate = Linkage.cells.get(5);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch(LinkageError error) {
        candidate = Linkage.keep(5, null, error);
      }
    }
    try {
      return ((MediaPlayer.TrackInfo[]) ((CallSite) candidate.get()).getTarget().invokeExact(target, size));
    }
    catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?> parameters[] = {MediaPlayer$TrackInfo$1.class, int.class};
    return MethodType.methodType(MediaPlayer.TrackInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage candidate = Linkage.cells.get(6);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$TrackInfo$1.class, "$$robo$$android_media_MediaPlayer_TrackInfo_1$newArray", newArrayType(), MediaPlayer$TrackInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException failure) {
        candidate = Linkage.keep(6, null, Linkage.failure(failure));
      } catch(LinkageError error) {
        candidate = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) candidate.get();
  }

  private static MethodType newArrayType() {
    Class<?> parameters[] = {int.class};
    return MethodType.methodType(MediaPlayer.TrackInfo[].class, parameters);
  }

  /**
   * Slot 7 is bootstrapped with only lookup, name and type, so no target handle is passed; the
   * site returns the object stored in __robo_data__.
   */
  private static java.lang.Object linkInitializing(MediaPlayer$TrackInfo$1 target) {
    Linkage candidate = Linkage.cells.get(7);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch(LinkageError error) {
        candidate = Linkage.keep(7, null, error);
      }
    }
    try {
      return ((java.lang.Object) ((CallSite) candidate.get()).getTarget().invokeExact(target));
    }
    catch(Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 8 holds the separate three-argument bootstrapInit handle used only by linkInitializing.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage candidate = Linkage.cells.get(8);
    if(candidate == null) {
      try {
        candidate = Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch(java.lang.ReflectiveOperationException failure) {
        candidate = Linkage.keep(8, null, Linkage.failure(failure));
      } catch(LinkageError error) {
        candidate = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) candidate.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?> parameters[] = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?> parameters[] = {MediaPlayer$TrackInfo$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Caches each linked call site or handle, or the error from linking it, in a fixed slot.
  private static final class Linkage {
    /**
     * Nine slots, indices 0 to 8, one for each site or handle above; a null slot means it has not
     * been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps whichever result is stored first, so racing threads that link the same
      // slot all return the one stored Linkage, whether that is a value or an error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the Lookup, [1] the name and [2] the expected MethodType, matching how the
     * link methods call it.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a site whose target type differs from the requested type, so invokeExact at the
        // caller cannot hit a type mismatch from a wrong bootstrap.
        if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch(Error failure) {
        throw failure;
      } catch(Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap taking at least two parameters with a Lookup first, otherwise it
        // throws BootstrapMethodError.
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passes the bootstrap result through an identity handle of the class given as
        // arguments[2], which checks and converts the value to that type.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error failure) {
        throw failure;
      } catch(Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Returns a cause that is already a LinkageError as is; otherwise it maps
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error forms,
     * and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(java.lang.ReflectiveOperationException error) {
      if(error.getCause() instanceof LinkageError) {
        return ((LinkageError) error.getCause());
      }
      LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
      if(error instanceof IllegalAccessException) {
        failure = new IllegalAccessError(error.getMessage());
      }
      if(error instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(error.getMessage());
      }
      if(error instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(error.getMessage());
      }
      // The new error's cause is the original cause when there is one, otherwise the reflective
      // exception itself.
      failure.initCause(error.getCause() == null? error: error.getCause());
      return failure;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The unchecked cast to T is erased at runtime, so the original throwable is thrown as is.
      throw ((T) throwable);
    }
  }
}
