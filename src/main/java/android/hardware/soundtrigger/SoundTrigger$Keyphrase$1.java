/*
 * Acts as the Parcelable creator for SoundTrigger.Keyphrase under Robolectric. The public methods
 * do not run their own bodies: each calls a call site built by an InvokeDynamicSupport bootstrap
 * method, which is handed the matching $$robo$$-prefixed private method as its default target.
 * Construction first fills the per-instance __robo_data__ through a separate init call site, then
 * calls the constructor site. Each call site and method handle is linked once, on first use, and
 * cached in a numbered slot of Linkage.cells. A linking failure is cached the same way and
 * rethrown on every later use.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$Keyphrase$1 implements Parcelable.Creator<SoundTrigger.Keyphrase>, ShadowedObject {

  /**
   * Holds the constructor body, which is empty; constructorHandle binds to it so the constructor
   * site has a default target.
   */
  private void $$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$__constructor__() {}

  private void __constructor__() { $$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$__constructor__(); }

  /**
   * Init runs first, so __robo_data__ is already set when the constructor call site runs.
   */
  SoundTrigger$Keyphrase$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * The default target of the createFromParcel site; reading the parcel is left entirely to
   * Keyphrase.fromParcel.
   */
  private final SoundTrigger.Keyphrase $$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$createFromParcel(Parcel in) {
    return SoundTrigger.Keyphrase.fromParcel(in);
  }

  @Override
  public SoundTrigger.Keyphrase createFromParcel(Parcel parcel) {
    // Returns whatever the site's current target returns, which may or may not be the private body
    // above.
    return invokeCreateFromParcel(this, parcel);
  }

  private final SoundTrigger.Keyphrase[] $$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$newArray(int size) {
    // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException from the
    // array allocation.
    return new SoundTrigger.Keyphrase[size];
  }

  @Override
  public SoundTrigger.Keyphrase[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * Transient, so Java serialization skips it; it stays null until $$robo$init has run.
   */
  public transient Object __robo_data__;
  protected void $$robo$init() {
    // The null check means a second call keeps the first value; if invokeInit returns null, the
    // next call asks again.
    if(__robo_data__ == null) __robo_data__ = invokeInit(this);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(SoundTrigger$Keyphrase$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
      try {
        // The site asks for constructorType, so the bootstrap's target must have exactly the type
        // (SoundTrigger$Keyphrase$1)void to pass the check in Linkage.callSite.
        linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError e) {
        // Only LinkageError is caught here; Linkage.callSite wraps any other throwable in
        // BootstrapMethodError, itself a LinkageError, so every linking failure ends up cached in
        // slot 0.
        linked = Linkage.keep(0, null, e);
      }
    }
    // linked.get() rethrows a cached error before any call; invokeExact then needs the static call
    // shape to equal the target's type exactly.
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch(Throwable t) {
      // pass rethrows t unchanged, checked exceptions included, and never returns; the throw
      // keyword only satisfies Java's rule that this path must end.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 is shared by the constructor, createFromParcel and newArray sites, so the bootstrap is
   * looked up once for all three.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      }  catch(LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    // The order must match InvokeDynamicSupport.bootstrap's parameters: lookup, site name, site
    // type, default handle, then an int flag that is passed as 0 here.
    Class[] args = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType constructorType() {
    Class[] args = new Class[] {SoundTrigger$Keyphrase$1.class};
    return MethodType.methodType(void.class, args);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        // findSpecial with this class as the special caller binds the private method directly,
        // without virtual dispatch; the receiver is prepended, giving type
        // (SoundTrigger$Keyphrase$1)void, which is the same as constructorType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SoundTrigger$Keyphrase$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$__constructor__", noArgsType(), SoundTrigger$Keyphrase$1.class), null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      }  catch(LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType noArgsType() {
    Class[] args = new Class[] {};
    return MethodType.methodType(void.class, args);
  }

  private static SoundTrigger.Keyphrase invokeCreateFromParcel(SoundTrigger$Keyphrase$1 self, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch(LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast and the argument types (self, parcel) must equal createFromParcelSiteType
      // exactly, or invokeExact throws WrongMethodTypeException.
      return (SoundTrigger.Keyphrase)((CallSite)linked.get()).getTarget().invokeExact(self, parcel);
    } catch(Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class[] args = new Class[] {SoundTrigger$Keyphrase$1.class, Parcel.class};
    return MethodType.methodType(SoundTrigger.Keyphrase.class, args);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
      try {
        // The resulting handle type is (SoundTrigger$Keyphrase$1, Parcel)Keyphrase, because
        // findSpecial adds the receiver in front of createFromParcelType.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SoundTrigger$Keyphrase$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$createFromParcel", createFromParcelType(), SoundTrigger$Keyphrase$1.class), null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      }  catch(LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType createFromParcelType() {
    Class[] args = new Class[] {Parcel.class};
    return MethodType.methodType(SoundTrigger.Keyphrase.class, args);
  }

  private static SoundTrigger.Keyphrase[] invokeNewArray(SoundTrigger$Keyphrase$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if(linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch(LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // size stays a primitive int here; boxing it would change the call shape and break
      // invokeExact.
      return (SoundTrigger.Keyphrase[])((CallSite)linked.get()).getTarget().invokeExact(self, size);
    } catch(Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class[] args = new Class[] {SoundTrigger$Keyphrase$1.class, int.class};
    return MethodType.methodType(SoundTrigger.Keyphrase[].class, args);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if(linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SoundTrigger$Keyphrase$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_Keyphrase_1$newArray", newArrayType(), SoundTrigger$Keyphrase$1.class), null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      }  catch(LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType newArrayType() {
    Class[] args = new Class[] {int.class};
    return MethodType.methodType(SoundTrigger.Keyphrase[].class, args);
  }

  /**
   * Unlike the other sites, this one passes no default handle and no int flag, and it uses its own
   * bootstrap in slot 8.
   */
  private static Object invokeInit(SoundTrigger$Keyphrase$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if(linked == null) {
      try {
        // Here args[2] is initType, so the init target must be exactly
        // (SoundTrigger$Keyphrase$1)Object.
        linked = Linkage.keep(7, Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch(LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch(Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if(linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      }  catch(LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] args = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initType() {
    Class[] args = new Class[] {SoundTrigger$Keyphrase$1.class};
    return MethodType.methodType(Object.class, args);
  }

  // Lazily linked call sites and method handles, one cell per linkage point.
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8, one for each linking point used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final Object value;

    /**
     * When set, get throws it instead of returning value, so a failed link fails the same way on
     * every call.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int site, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot. If two threads link at once, the first Linkage
      // stored wins and both callers get it, so everyone sees one site or one error.
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    Object get() {
      if(error != null) {
        // The same error object is thrown again on each call; it is not re-created.
        throw this.error;
      }
      return value;
    }

    static Object callSite(MethodHandle bootstrap, Object... args) {
      try {
        // invokeWithArguments spreads args as separate arguments, so args[0] must be the Lookup,
        // args[1] the name and args[2] the MethodType.
        Object result = bootstrap.invokeWithArguments(args);
        if(!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType the caller asked for. invokeExact needs the target to match
        // it exactly, so a mismatch is rejected here and never cached as a usable site.
        if(!((CallSite)result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a bootstrap with fewer than two parameters or without a Lookup first. It then
     * converts the bootstrap's result to the class in args[2] through an identity handle, and a
     * failed conversion surfaces as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the later checks
     * override the IncompatibleClassChangeError default; for example, NoSuchMethodException("m")
     * becomes NoSuchMethodError("m").
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if(e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if(e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original cause when there is one, or the reflective exception itself, so
      // the stack trace stays reachable.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * T is inferred as RuntimeException at each call, so the caller needs no throws clause even
     * when t is a checked exception.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
