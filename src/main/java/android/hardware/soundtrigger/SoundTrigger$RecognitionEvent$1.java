/*
 * Supplies the Parcelable.Creator for SoundTrigger.RecognitionEvent, but its constructor,
 * createFromParcel and newArray do not call their private $$robo$$ bodies directly: each goes
 * through a CallSite built by Robolectric's InvokeDynamicSupport bootstrap methods. Each link
 * method reads a fixed slot of Linkage.cells, and on first use builds the bootstrap handle and a
 * findSpecial handle to the private body, asks the bootstrap for a call site, and caches that site
 * or the LinkageError it hit. Later calls reuse the cached entry, so a failed link rethrows the
 * same error on every call. The constructor fills __robo_data__ through the initializing site
 * before it runs the constructor site.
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

/**
 * Creator whose public methods are dispatched through Robolectric call sites, so an interceptor
 * chosen by the bootstrap can run in place of, or around, the private bodies.
 */
@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings("unchecked")
public class SoundTrigger$RecognitionEvent$1
        implements Parcelable.Creator<SoundTrigger.RecognitionEvent>, ShadowedObject {
  /**
   * Per-instance data object from the initializing call site, returned by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  // Original bodies; the public methods reach them through Robolectric's call sites.
  private void $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$__constructor__() {
  }

  private final SoundTrigger.RecognitionEvent
      $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$createFromParcel(Parcel in) {
    // Builds the event by passing the whole parcel to SoundTrigger.RecognitionEvent.access$300 and
    // returns what it produces.
    return SoundTrigger.RecognitionEvent.access$300(in);
  }

  private final SoundTrigger.RecognitionEvent[]
      $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$newArray(int size) {
    // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException.
    return new SoundTrigger.RecognitionEvent[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$__constructor__();
  }

  /**
   * Runs $$robo$init before linkConstructor, so the instance already holds its data object when
   * the constructor call site invokes its target.
   */
  SoundTrigger$RecognitionEvent$1() {
    this.$$robo$init();
    linkConstructor(this);
  }

  @Override
  public SoundTrigger.RecognitionEvent createFromParcel(Parcel in) {
    // Reaches the private createFromParcel body only through the call site cached in slot 3.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public SoundTrigger.RecognitionEvent[] newArray(int size) {
    // Reaches the private newArray body only through the call site cached in slot 5.
    return linkNewArray(this, size);
  }

  /**
   * The null check makes this idempotent; if the initializing site returns null, the next call
   * asks it again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Slots used in Linkage.cells: 0 constructor site, 1 bootstrap handle, 2 constructor body
   * handle, 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7
   * initializing site, 8 bootstrapInit handle.
   */
  private static void linkConstructor(SoundTrigger$RecognitionEvent$1 self) {
    Linkage linked = Linkage.cells.get(0);

    // Two threads may both build a site here; Linkage.keep stores only the first, and both go on
    // with that stored entry.
    if (linked == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = constructorType();
        MethodHandle target = constructorHandle();
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrap, MethodHandles.lookup(), "__constructor__", type, target, 0),
                null);
      } catch (LinkageError e) {
        // Linkage.site wraps any non-Error failure in BootstrapMethodError, a LinkageError, so
        // this catch stores linking failures; other Errors propagate and leave the slot empty.
        linked = Linkage.keep(0, null, e);
      }
    }
    // A cached linking error is thrown by get() inside this try and rethrown unchanged by
    // Linkage.pass, as is any throwable from the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      Linkage.pass(t);
    }
    return;
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and shares it among the constructor,
   * createFromParcel and newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        MethodHandle r;
        MethodHandle raw;
        MethodType methodType;
        Class<InvokeDynamicSupport> caller;

        caller = InvokeDynamicSupport.class;
        methodType = bootstrapType();

        raw = MethodHandles.lookup().findStatic(caller, "bootstrap", methodType);

        r = raw;
        linked = Linkage.keep(1, r, null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures such as NoSuchMethodException are turned into the matching
        // LinkageError, so get() can rethrow them unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    // After a failed lookup this throws the stored error on every call rather than retrying.
    return (MethodHandle) linked.get();
  }

  /**
   * Must match the five arguments Linkage.site passes: lookup, site name, site type, target handle
   * and the int 0.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    MethodType result = MethodType.methodType(CallSite.class, parameters);
    return result;
  }

  /**
   * The receiver is the only parameter because the site is invoked as invokeExact(self).
   */
  private static MethodType constructorType() {
    Class caller = SoundTrigger$RecognitionEvent$1.class;
    Class[] parameters = {caller};
    MethodType result = MethodType.methodType(void.class, parameters);
    return result;
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        MethodHandle raw;
        MethodHandle r;
        Class<SoundTrigger$RecognitionEvent$1> defc;
        defc = SoundTrigger$RecognitionEvent$1.class;
        String name =
            "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$__constructor__";

        // findSpecial with this class as the special caller binds the private body without virtual
        // dispatch and prepends the receiver, giving the handle the type
        // (SoundTrigger$RecognitionEvent$1)void.
        raw =
            MethodHandles.lookup()
                .findSpecial(
                    defc, name, voidNoArgType(), SoundTrigger$RecognitionEvent$1.class);

        r = raw;
        linked = Linkage.keep(2, r, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidNoArgType() {
    Class[] parameters = {};
    MethodType result = MethodType.methodType(void.class, parameters);
    return result;
  }

  private static android.hardware.soundtrigger.SoundTrigger.RecognitionEvent linkCreateFromParcel(
      SoundTrigger$RecognitionEvent$1 self, Parcel in) {
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = createFromParcelSiteType();
        MethodHandle target = createFromParcelHandle();
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrap,
                    MethodHandles.lookup(),
                    "createFromParcel",
                    type,
                    target,
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast gives invokeExact the exact return type RecognitionEvent; together with (self,
      // in) this must equal createFromParcelSiteType or the call throws WrongMethodTypeException.
      return (SoundTrigger.RecognitionEvent) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
    } catch (Throwable t) {
      Linkage.pass(t);
      // Linkage.pass always throws, so this return is never reached; it only satisfies Java's
      // definite-return rule.
      return null;
    }
  }

  /**
   * The site type is the handle type of createFromParcelHandleType with the receiver added first,
   * the same shape findSpecial gives the target.
   */
  private static MethodType createFromParcelSiteType() {
    Class caller = SoundTrigger$RecognitionEvent$1.class;
    Class ret = SoundTrigger.RecognitionEvent.class;
    Class[] parameters = {caller, Parcel.class};
    MethodType result = MethodType.methodType(ret, parameters);
    return result;
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);

    if (linked == null) {
      try {
        MethodHandle raw;
        MethodHandle r;
        Class<SoundTrigger$RecognitionEvent$1> defc;
        defc = SoundTrigger$RecognitionEvent$1.class;
        String name =
            "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$createFromParcel";

        raw =
            MethodHandles.lookup()
                .findSpecial(
                    defc,
                    name,
                    createFromParcelHandleType(),
                    SoundTrigger$RecognitionEvent$1.class);

        r = raw;
        linked = Linkage.keep(4, r, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelHandleType() {
    Class ret = SoundTrigger.RecognitionEvent.class;
    Class[] parameters = {Parcel.class};
    MethodType result = MethodType.methodType(ret, parameters);
    return result;
  }

  private static android.hardware.soundtrigger.SoundTrigger.RecognitionEvent[] linkNewArray(
      SoundTrigger$RecognitionEvent$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);

    if (linked == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodType type = newArraySiteType();
        MethodHandle target = newArrayHandle();
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrap,
                    MethodHandles.lookup(),
                    "newArray",
                    type,
                    target,
                    0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // As with createFromParcel, the array cast and (self, size) must match newArraySiteType
      // exactly for invokeExact to succeed.
      return (SoundTrigger.RecognitionEvent[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      Linkage.pass(t);
      return null;
    }
  }

  private static MethodType newArraySiteType() {
    Class caller = SoundTrigger$RecognitionEvent$1.class;
    Class ret = SoundTrigger.RecognitionEvent[].class;
    Class[] parameters = {caller, int.class};
    MethodType result = MethodType.methodType(ret, parameters);
    return result;
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);

    if (linked == null) {
      try {
        MethodHandle raw;
        MethodHandle r;
        Class<SoundTrigger$RecognitionEvent$1> defc;
        defc = SoundTrigger$RecognitionEvent$1.class;
        String name =
            "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionEvent_1$newArray";

        raw =
            MethodHandles.lookup()
                .findSpecial(
                    defc,
                    name,
                    newArrayHandleType(),
                    SoundTrigger$RecognitionEvent$1.class);

        r = raw;
        linked = Linkage.keep(6, r, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayHandleType() {
    Class ret = SoundTrigger.RecognitionEvent[].class;
    Class[] parameters = {int.class};
    MethodType result = MethodType.methodType(ret, parameters);
    return result;
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit and passes no target handle, only lookup,
   * name and type.
   */
  private static Object linkInitializing(SoundTrigger$RecognitionEvent$1 self) {
    Linkage linked = Linkage.cells.get(7);

    if (linked == null) {
      try {
        MethodHandle bootstrap = initHandle();
        MethodType type = initializingSiteType();
        linked =
            Linkage.keep(
                7,
                Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", type),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      // The result becomes __robo_data__ in $$robo$init.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      Linkage.pass(t);
      return null;
    }
  }

  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);

    if (linked == null) {
      try {
        MethodHandle r;
        MethodHandle raw;
        MethodType methodType;
        Class<InvokeDynamicSupport> caller;

        caller = InvokeDynamicSupport.class;
        methodType = bootstrapInitType();

        raw = MethodHandles.lookup().findStatic(caller, "bootstrapInit", methodType);

        r = raw;
        linked = Linkage.keep(8, r, null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    // Three parameters, matching the lookup, name and type that linkInitializing passes to
    // Linkage.site.
    Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    MethodType result = MethodType.methodType(CallSite.class, parameters);
    return result;
  }

  private static MethodType initializingSiteType() {
    Class caller = SoundTrigger$RecognitionEvent$1.class;
    Class[] parameters = {caller};
    MethodType result = MethodType.methodType(Object.class, parameters);
    return result;
  }

  // Caches each linked call site or handle, or the error met while linking it, once per slot.
  private static final class Linkage {
    /**
     * Nine slots, one per cached site or handle; each slot is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final LinkageError error;

    final Object value;

    /**
     * Holds either a value or an error; get() decides by checking error first.
     */
    Linkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    /**
     * compareAndSet keeps only the first entry, so the returned entry may be another thread's, and
     * this thread's own value or error is then dropped.
     */
    static Linkage keep(int index, Object value, LinkageError e) {
      cells.compareAndSet(index, null, new Linkage(value, e));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * invokeWithArguments spreads args onto the bootstrap, so args[2] is the site's MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);

        if (result instanceof CallSite) {
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
            // This WrongMethodTypeException, like the ClassCastException below, is not an Error,
            // so the catch below wraps it in BootstrapMethodError.
            throw new WrongMethodTypeException();
          }
          return result;
        } else {
          throw new ClassCastException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError link = new IncompatibleClassChangeError(e.getMessage());
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      if (e instanceof IllegalAccessException) {
        link = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        link = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        link = new NoSuchFieldError(e.getMessage());
      }
      link.initCause(e.getCause() == null ? e : e.getCause());
      return link;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so checked exceptions leave the caller unwrapped and undeclared.
      throw (T) t;
    }
  }
}
