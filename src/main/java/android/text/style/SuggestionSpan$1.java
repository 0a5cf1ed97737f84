/*
 * A Parcelable.Creator for SuggestionSpan whose constructor, createFromParcel and newArray do not
 * run their bodies directly but call through call sites made by Robolectric's InvokeDynamicSupport
 * bootstrap methods. Each site is handed a direct handle to a private method that holds the real
 * body. The nested Linkage class keeps every site and handle in one slot of a shared static array.
 * It links each one the first time it is used and stores any linkage failure, so later calls
 * rethrow that same error. Construction sets up __robo_data__ through the "initializing" site
 * before it runs the constructor-body site.
 */
package android.text.style;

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
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data"
        + " class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM,"
        + " adding or enhancing a Robolectric Shadow for it")
public class SuggestionSpan$1 implements Parcelable.Creator<SuggestionSpan>, ShadowedObject {
  /**
   * Empty constructor body, reached through the handle that constructorHandle builds for the
   * constructor call site.
   */
  private void $$robo$$android_text_style_SuggestionSpan_1$__constructor__() {
  }

  /**
   * Real decoding body. The bootstrap receives a handle to it in slot 4, so the call site's target
   * can delegate here.
   */
  private final SuggestionSpan $$robo$$android_text_style_SuggestionSpan_1$createFromParcel(
      final Parcel input) {
    return new SuggestionSpan(input);
  }

  private final SuggestionSpan[] $$robo$$android_text_style_SuggestionSpan_1$newArray(final int size) {
    return new SuggestionSpan[size];
  }

  private void __constructor__() {
    $$robo$$android_text_style_SuggestionSpan_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init fills __robo_data__ before the constructor site's target runs.
   */
  SuggestionSpan$1() {
    $$robo$init();
    siteConstructor(this);
  }

  @Override
  public SuggestionSpan createFromParcel(final Parcel input) {
    // Routed through the call site in slot 3, not straight to the private body.
    return siteCreateFromParcel(this, input);
  }

  @Override
  public SuggestionSpan[] newArray(final int size) {
    return siteNewArray(this, size);
  }

  /**
   * The null check means only the first call sets __robo_data__ from the init site; later calls
   * keep the existing value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  /**
   * Holds the object returned by the "initializing" call site; being transient, Java serialization
   * skips it.
   */
  public transient java.lang.Object __robo_data__;

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use. A LinkageError from linking is stored, so every later construction
   * rethrows it instead of linking again.
   */
  private static void siteConstructor(final SuggestionSpan$1 self) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        // These arguments match bootstrapType: lookup, site name, site type, implementation handle
        // and a trailing int 0.
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (SuggestionSpan$1)void; Linkage.site has
    // already checked it against constructorType.
    try {
      ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (final Throwable throwable) {
      // Rethrows the target's throwable unchanged, checked ones included, without wrapping it.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the five-argument bootstrap shared by the constructor, createFromParcel and
   * newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handle = Linkage.cells.get(1);
    if (handle == null) {
      try {
        handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (final ReflectiveOperationException exception) {
        handle = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        handle = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, SuggestionSpan$1.class);
  }

  /**
   * findSpecial with this class as special caller gives a handle that calls this private method
   * directly, with no virtual dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null) {
      try {
        handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(SuggestionSpan$1.class, "$$robo$$android_text_style_SuggestionSpan_1$__constructor__", noArgsVoidType(), SuggestionSpan$1.class), null);
      } catch (final ReflectiveOperationException exception) {
        handle = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        handle = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Same pattern as siteConstructor, using slot 3 for the site and slot 4 for the implementation
   * handle.
   */
  private static SuggestionSpan siteCreateFromParcel(final SuggestionSpan$1 self, final Parcel input) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast and invokeExact must agree with createFromParcelSiteType: (SuggestionSpan$1,
      // Parcel)SuggestionSpan.
      return (SuggestionSpan) ((CallSite) site.get()).getTarget().invokeExact(self, input);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(SuggestionSpan.class, SuggestionSpan$1.class, Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(SuggestionSpan$1.class, "$$robo$$android_text_style_SuggestionSpan_1$createFromParcel", createFromParcelType(), SuggestionSpan$1.class), null);
      } catch (final ReflectiveOperationException exception) {
        handle = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        handle = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(SuggestionSpan.class, Parcel.class);
  }

  /**
   * Slot 5 holds the site and slot 6 its handle. The size goes to the target unchanged, so a
   * negative value ends in the array allocation's exception, rethrown through pass.
   */
  private static SuggestionSpan[] siteNewArray(final SuggestionSpan$1 self, final int size) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      return (SuggestionSpan[]) ((CallSite) site.get()).getTarget().invokeExact(self, size);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(SuggestionSpan[].class, SuggestionSpan$1.class, int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage handle = Linkage.cells.get(6);
    if (handle == null) {
      try {
        handle = Linkage.keep(6, MethodHandles.lookup().findSpecial(SuggestionSpan$1.class, "$$robo$$android_text_style_SuggestionSpan_1$newArray", newArrayType(), SuggestionSpan$1.class), null);
      } catch (final ReflectiveOperationException exception) {
        handle = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        handle = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(SuggestionSpan[].class, int.class);
  }

  /**
   * The init site uses the three-argument bootstrapInit in slot 8 and gets no implementation
   * handle, unlike the other sites.
   */
  private static java.lang.Object siteInit(final SuggestionSpan$1 self) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(self);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage handle = Linkage.cells.get(8);
    if (handle == null) {
      try {
        handle = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (final ReflectiveOperationException exception) {
        handle = Linkage.keep(8, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        handle = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(java.lang.Object.class, SuggestionSpan$1.class);
  }

  // Caches linked call sites and handles per slot, remembering a linkage failure once it happens.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 createFromParcel site, 4 its
     * handle, 5 newArray site, 6 its handle, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null lets the first writer win. Threads that race may each link, but all
     * of them return the stored cell, so every caller sees one site or one error.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored failure is thrown again on every access, not just the first.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the site's MethodType, since the arguments start with lookup, name and type. A
     * non-Error throwable from the bootstrap becomes a BootstrapMethodError, which the callers'
     * LinkageError catch then records.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first being Lookup. invoke on the
     * identity handle for class args[2] converts the bootstrap's result to that type, for example
     * unboxing an Integer when args[2] is int.class.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective exception to the matching linkage error. For example, a
     * NoSuchMethodException with message "m" and no cause becomes NoSuchMethodError("m") whose
     * cause is the exception itself. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(final ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * Because of erasure the cast to T is never checked, so any throwable, checked or not, leaves
     * here undeclared. The RuntimeException return type only lets callers write "throw pass(...)";
     * the method never returns.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
