/*
 * Supplies a Parcelable.Creator for SoundTrigger.KeyphraseRecognitionEvent, where the public
 * constructor, createFromParcel and newArray never run their bodies directly: each calls a static
 * site method that links a CallSite once through Robolectric's InvokeDynamicSupport, then invokes
 * its target, which ends in a private $$robo$$ method holding the real body. The nested Linkage
 * class caches every bootstrap handle, target handle and CallSite, or the LinkageError raised
 * while making it, in one shared nine-slot atomic array, so each slot is linked at most once per
 * class. The constructor must fill __robo_data__ through initSite before it runs its own
 * constructor site.
 */
package android.hardware.soundtrigger;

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
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$KeyphraseRecognitionEvent$1
    implements Parcelable.Creator<SoundTrigger.KeyphraseRecognitionEvent>, ShadowedObject {
  /**
   * Real constructor body, reached through the handle in slot 2; it is empty, so construction does
   * no work beyond $$robo$init.
   */
  private void $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$__constructor__() {
    
  }

  /**
   * Real body behind createFromParcel; all reading of the parcel is left to
   * KeyphraseRecognitionEvent.fromParcel.
   */
  private final SoundTrigger.KeyphraseRecognitionEvent $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$createFromParcel(Parcel in) {
    return SoundTrigger.KeyphraseRecognitionEvent.fromParcel(in);
  }

  /**
   * Real body behind newArray; a size of 0 gives an empty array, and a negative size throws
   * NegativeArraySizeException, which reaches the caller unchanged through Linkage.pass.
   */
  private final SoundTrigger.KeyphraseRecognitionEvent[] $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$newArray(int size) {
    return new SoundTrigger.KeyphraseRecognitionEvent[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$__constructor__();
  }

  SoundTrigger$KeyphraseRecognitionEvent$1() {
    // Init runs first so that __robo_data__ is set before the constructor call site is linked and
    // invoked.
    $$robo$init();
    constructSite(this);
  }

  public SoundTrigger.KeyphraseRecognitionEvent createFromParcel(Parcel in) {
    return createSite(this, in);
  }

  public SoundTrigger.KeyphraseRecognitionEvent[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Per-instance data returned by the init call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check makes init run at most once per instance, even if $$robo$init is called
    // again.
    if (__robo_data__ == null) {
       __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructSite(SoundTrigger$KeyphraseRecognitionEvent$1 receiver) {
    // Slot 0 holds the constructor's CallSite; slots 1 and 2 hold the bootstrap handle and target
    // handle it is built from.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructType(), constructHandle(), 0), null);
      } catch (LinkageError ex) {
        // A failed link is stored rather than rethrown here, so linked.get() below throws the same
        // error now and on every later call instead of retrying.
        linked = Linkage.keep(0, null, ex);
      }
    try {
      CallSite site = (CallSite) linked.get();
      site.getTarget().invokeExact(receiver);
    } catch (Throwable ex) {
      // pass rethrows whatever the target threw, checked or not, without wrapping; the throw
      // keyword only satisfies the compiler, since pass never returns.
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
      try {
        // Looks up the three-argument-plus-handle-plus-int bootstrap that every non-init site in
        // this class shares; the argument order must match bootstrapType exactly or findStatic
        // fails.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        // Reflective failures are turned into matching LinkageErrors so the cached cell always
        // holds an Error type.
        linked = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(1, null, ex);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructType() {
    Class<?>[] parameterTypes = {SoundTrigger$KeyphraseRecognitionEvent$1.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
      try {
        // findSpecial with this class as caller binds the private method non-virtually and adds
        // the receiver as a first parameter, so a ()void lookup yields a (receiver)void handle
        // matching constructType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionEvent$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$__constructor__", noArgsVoidType(), SoundTrigger$KeyphraseRecognitionEvent$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(2, null, ex);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] parameterTypes = {};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static SoundTrigger.KeyphraseRecognitionEvent createSite(SoundTrigger$KeyphraseRecognitionEvent$1 receiver, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createType(), createHandle(), 0), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(3, null, ex);
      }
    try {
      CallSite site = (CallSite) linked.get();
      // invokeExact needs the call's static types to equal the site type exactly, hence the cast
      // to the event type and the (receiver, Parcel) arguments.
      return (SoundTrigger.KeyphraseRecognitionEvent) site.getTarget().invokeExact(receiver, in);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType createType() {
    Class<?>[] parameterTypes = {SoundTrigger$KeyphraseRecognitionEvent$1.class, Parcel.class};
    return MethodType.methodType(SoundTrigger.KeyphraseRecognitionEvent.class, parameterTypes);
  }

  private static MethodHandle createHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
      try {
        // The lookup type from parcelType omits the receiver; findSpecial prepends it, giving
        // (receiver, Parcel) to event, the same as createType.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionEvent$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$createFromParcel", parcelType(), SoundTrigger$KeyphraseRecognitionEvent$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(4, null, ex);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    Class<?>[] parameterTypes = {Parcel.class};
    return MethodType.methodType(SoundTrigger.KeyphraseRecognitionEvent.class, parameterTypes);
  }

  private static SoundTrigger.KeyphraseRecognitionEvent[] newArraySite(SoundTrigger$KeyphraseRecognitionEvent$1 receiver,
      int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(5, null, ex);
      }
    try {
      CallSite site = (CallSite) linked.get();
      // The int size is passed unboxed and the result cast to the array type so the call matches
      // newArrayType exactly.
      return (SoundTrigger.KeyphraseRecognitionEvent[]) site.getTarget().invokeExact(receiver, size);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameterTypes = {SoundTrigger$KeyphraseRecognitionEvent$1.class, int.class};
    return MethodType.methodType(SoundTrigger.KeyphraseRecognitionEvent[].class, parameterTypes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionEvent$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionEvent_1$newArray", sizeType(), SoundTrigger$KeyphraseRecognitionEvent$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType sizeType() {
    Class<?>[] parameterTypes = {int.class};
    return MethodType.methodType(SoundTrigger.KeyphraseRecognitionEvent[].class, parameterTypes);
  }

  private static Object initSite(SoundTrigger$KeyphraseRecognitionEvent$1 receiver) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null)
      try {
        // Init sites use the separate bootstrapInit handle from slot 8, which takes only lookup,
        // name and type, with no target handle or trailing int.
        linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError ex) {
        linked = Linkage.keep(7, null, ex);
      }
    try {
      CallSite site = (CallSite) linked.get();
      return site.getTarget().invokeExact(receiver);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null)
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage.keep(8, null, ex);
      }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initType() {
    Class<?>[] parameterTypes = {SoundTrigger$KeyphraseRecognitionEvent$1.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static final class Linkage {
    /**
     * One cell per slot 0 to 8; a null cell means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError ex) {
      // compareAndSet keeps whichever Linkage was stored first, so when two threads race, both
      // return that same cell and the loser's result is dropped.
      cells.compareAndSet(i, null, new Linkage(value, ex));
      return cells.get(i);
    }

    Object get() {
      // A stored error is thrown on each get, making a failed link fail the same way on every
      // later call.
      if (error != null)
        throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args is lookup, name, type and then extra bootstrap arguments, so args[2] below is the
        // MethodType the caller asked for.
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // The returned site must have exactly the requested type, since callers use invokeExact; a
        // mismatch is reported as WrongMethodTypeException.
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error ex) {
        // Errors such as LinkageError pass through as they are; any other throwable becomes a
        // BootstrapMethodError wrapping it.
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      // A LinkageError already carried as the cause is returned as it is. Otherwise, for example,
      // a NoSuchMethodException becomes a NoSuchMethodError with the same message and the
      // exception as its cause, and any unlisted kind becomes IncompatibleClassChangeError.
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError) ex.getCause();
      LinkageError ret = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        ret = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)
        ret = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)
        ret = new NoSuchFieldError(ex.getMessage());
      ret.initCause(ex.getCause() == null ? ex : ex.getCause());
      return ret;
    }

    /**
     * The unchecked cast to T lets a checked exception escape without a throws clause; the
     * RuntimeException return type lets callers write throw pass(ex).
     */
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }
}
