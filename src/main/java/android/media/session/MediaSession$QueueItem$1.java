/*
 * A Parcelable.Creator for MediaSession.QueueItem: createFromParcel builds a QueueItem from a
 * Parcel, passing null as the second constructor argument, and newArray allocates an array of the
 * given size. As with the other callbacks here, the constructor body, both creator methods and
 * per-instance data setup each run through their own call site, built on first use through
 * Robolectric's InvokeDynamicSupport. The constructor runs $$robo$init before callConstructor, so
 * the data object exists before any call site dispatches. Linkage$ keeps nine static cells shared
 * by all instances, each holding a call site, a method handle or the LinkageError from its first
 * link attempt.
 */
package android.media.session;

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

/**
 * Error Prone's DoNotMock flags any attempt to mock this type and shows the listed alternatives as
 * the reason.
 */
@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaSession$QueueItem$1 implements Parcelable.Creator<MediaSession.QueueItem>, ShadowedObject {
    /**
     * Filled once by $$robo$init with the result of initializing; transient, so Java serialization
     * leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Has an empty body and is the target of constructorHandle, so constructing runs no further
     * work through that call site.
     */
    private void $$robo$$android_media_session_MediaSession_QueueItem_1$__constructor__() {
    }
    /**
     * The target of createFromParcelHandle; it reads the item through the QueueItem(Parcel, ...)
     * constructor with null as the second argument.
     */
    private final MediaSession.QueueItem $$robo$$android_media_session_MediaSession_QueueItem_1$createFromParcel(Parcel in) {
        return new MediaSession.QueueItem(in, null);
    }
    /**
     * A negative size throws NegativeArraySizeException, which callNewArray's catch rethrows
     * unchanged through pass. A size of 0 gives an empty array.
     */
    private final MediaSession.QueueItem[] $$robo$$android_media_session_MediaSession_QueueItem_1$newArray(int size) {
        return new MediaSession.QueueItem[size];
    }
/**
 * Forwards to the empty prefixed body; its name matches the "__constructor__" name of the
 * constructor call site.
 */
private void __constructor__() {
    $$robo$$android_media_session_MediaSession_QueueItem_1$__constructor__();
}

    MediaSession$QueueItem$1 () {
        // The order matters: the data is set up by $$robo$init before callConstructor dispatches
        // through cell 0.
        $$robo$init(); callConstructor(this);
    }

    
        /**
         * Dispatches through the call site in cell 3, which uses cell 4's handle to the prefixed
         * implementation.
         */
        @Override
        public MediaSession.QueueItem createFromParcel(Parcel in) {
            return callCreateFromParcel(this, in);
    }
        /**
         * Dispatches through the call site in cell 5, which uses cell 6's handle to the prefixed
         * implementation.
         */
        @Override
        public MediaSession.QueueItem[] newArray(int size) {
            return callNewArray(this, size);
    }
protected void $$robo$init() {
    // Initializes only while the field is null, so a second call keeps the first object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializing(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses cell 0. The first call links a site from the bootstrap handle, the name, the expected
   * type, the implementation handle and 0. A LinkageError from linking is stored, so every later
   * call rethrows it. invokeExact requires the exact (MediaSession$QueueItem$1)void type, which
   * site checks against constructorType.
   */
  private static void callConstructor(MediaSession$QueueItem$1 instance) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) try {
      linkage = Linkage$.keep(0,
                                                  Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(0, null, e);
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 1 for a static handle to InvokeDynamicSupport.bootstrap, shared by all three method
   * sites. A reflective failure is turned into a LinkageError by failure and stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) try {
      linkage = Linkage$.keep(1,
                                                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(1, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(1, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Parameter order for bootstrap is lookup, name, type, implementation handle and int, matching
    // the arguments after the handle in each site call.
    Class<?>[] schema = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                                          int.class};
    return MethodType.methodType(CallSite.class, schema);
  }

  private static MethodType constructorType() {
    // The only parameter is the receiver, because the constructor body takes no arguments.
    Class<?>[] schema = new Class<?>[] {MediaSession$QueueItem$1.class};
    return MethodType.methodType(void.class, schema);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) try {
      // findSpecial with this class as the special caller gives a handle that calls the private
      // method without virtual dispatch. The handle's type puts the receiver first, so it is
      // (MediaSession$QueueItem$1)void, equal to constructorType.
      linkage = Linkage$.keep(2,
                                                  MethodHandles.lookup()
                                                      .findSpecial(MediaSession$QueueItem$1.class, "$$robo$$android_media_session_MediaSession_QueueItem_1$__constructor__", constructorImplType(), MediaSession$QueueItem$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(2, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(2, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorImplType() {
    // The empty parameter list gives ()void; findSpecial adds the receiver.
    Class<?>[] schema = new Class<?>[] {};
    return MethodType.methodType(void.class, schema);
  }

  /**
   * Follows the same link-once pattern as callConstructor, using cell 3. The cast on invokeExact's
   * result is part of the exact type (MediaSession$QueueItem$1, Parcel)QueueItem and must match
   * createFromParcelType.
   */
  private static MediaSession.QueueItem callCreateFromParcel(MediaSession$QueueItem$1 instance, Parcel parcel) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) try {
      linkage = Linkage$.keep(3,
                                                  Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(3, null, e);
    }
    try {
      return (MediaSession.QueueItem) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    // The receiver comes first, then the parcel, and the result is a single QueueItem.
    Class<?>[] schema = new Class<?>[] {MediaSession$QueueItem$1.class, Parcel.class};
    return MethodType.methodType(MediaSession.QueueItem.class, schema);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) try {
      // Uses cell 4. The bound type is (MediaSession$QueueItem$1, Parcel)QueueItem, which site
      // compares with createFromParcelType.
      linkage = Linkage$.keep(4,
                                                  MethodHandles.lookup()
                                                      .findSpecial(MediaSession$QueueItem$1.class, "$$robo$$android_media_session_MediaSession_QueueItem_1$createFromParcel", createFromParcelImplType(), MediaSession$QueueItem$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(4, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(4, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelImplType() {
    // Leaves out the receiver, which findSpecial prepends.
    Class<?>[] schema = new Class<?>[] {Parcel.class};
    return MethodType.methodType(MediaSession.QueueItem.class, schema);
  }

  /**
   * Uses cell 5. The int argument and the QueueItem[] cast must match newArrayType exactly, or
   * invokeExact throws WrongMethodTypeException.
   */
  private static MediaSession.QueueItem[] callNewArray(MediaSession$QueueItem$1 instance, int size) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) try {
      linkage = Linkage$.keep(5,
                                                  Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(5, null, e);
    }
    try {
      return (MediaSession.QueueItem[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] schema = new Class<?>[] {MediaSession$QueueItem$1.class, int.class};
    // The receiver and an int size give a QueueItem array.
    return MethodType.methodType(MediaSession.QueueItem[].class, schema);
  }

  private static MethodHandle newArrayHandle() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) try {
      // Uses cell 6. The bound type is (MediaSession$QueueItem$1, int)QueueItem[], which equals
      // newArrayType.
      linkage = Linkage$.keep(6,
                                                  MethodHandles.lookup()
                                                      .findSpecial(MediaSession$QueueItem$1.class, "$$robo$$android_media_session_MediaSession_QueueItem_1$newArray", newArrayImplType(), MediaSession$QueueItem$1.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(6, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(6, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] schema = new Class<?>[] {int.class};
    return MethodType.methodType(MediaSession.QueueItem[].class, schema);
  }

  /**
   * Uses cell 7 and links with initHandle, passing only lookup, name and type. It returns the
   * Object that $$robo$init stores in __robo_data__.
   */
  private static java.lang.Object initializing(MediaSession$QueueItem$1 instance) {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null) try {
      linkage = Linkage$.keep(7,
                                                  Linkage$.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
    } catch (LinkageError e) {
      linkage = Linkage$.keep(7, null, e);
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException>pass(t);
    }
  }

  /**
   * Uses cell 8 for a static handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter
   * type comes from bootstrapInitType.
   */
  private static MethodHandle initHandle() {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null) try {
      linkage = Linkage$.keep(8,
                                                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage$.keep(8, null, Linkage$.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage$.keep(8, null, e);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] schema = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, schema);
  }

  private static MethodType initializingType() {
    Class<?>[] schema = new Class<?>[] {MediaSession$QueueItem$1.class};
    return MethodType.methodType(java.lang.Object.class, schema);
  }

  // Lazily linked call sites and method handles, one cell per link; a failed link is kept and rethrown.
  private static final class Linkage$ {
    /**
     * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor implementation, 3 and 4
     * createFromParcel site and implementation, 5 and 6 newArray site and implementation, 7 init
     * site, 8 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    /**
     * Set when linking succeeded; keep is called with a null value whenever it gets an error.
     */
    final java.lang.Object value;

    final LinkageError error;

    Linkage$(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, java.lang.Object value, LinkageError error) {
      // Only the first entry stored into an empty cell survives. A thread that loses the race
      // drops what it built and returns the winner's entry, so all threads share one call site per
      // cell.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      // A cell holding an error throws that same error object on each use.
      if (error != null) throw error;
      return value;
    }

    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // args[2] is the expected MethodType. A non-CallSite result, or a target whose type
        // differs from it, is rejected. Errors are rethrown as they are, and any other throwable
        // is wrapped in BootstrapMethodError.
        java.lang.Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof CallSite)) throw new ClassCastException();
        if (!(((MethodHandle) ((CallSite) callsite).getTarget()).type().equals(args[2])))
          throw new WrongMethodTypeException();
        return callsite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // Rejects a bootstrap with fewer than two parameters or without Lookup first. Otherwise it
        // runs the bootstrap and passes its result through an identity handle typed by the class
        // in args[2].
        if ((bootstrap.type().parameterCount() < 2)
                || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        return (java.lang.Object) MethodHandles.identity((Class<?>) args[2])
                                      .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // For example, IllegalAccessException("x") becomes IllegalAccessError("x") with the
      // exception as its cause. A cause that is already a LinkageError is returned directly, and
      // any other reflective failure becomes IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
      failure.initCause((e.getCause() == null) ? e : e.getCause());
      return failure;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so t is thrown as it is, even if it is checked. The
      // RuntimeException return type lets callers write "throw pass(t)".
      throw (T) t;
    }
  }
}
