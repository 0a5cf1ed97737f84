/*
 * Keeps one mutable ARGB color for a text span and writes it into a TextPaint's bgColor when the
 * span is drawn. Every public method and the int constructor forward to a static site method. That
 * method links a CallSite through InvokeDynamicSupport and invokes its target; by default the
 * target is a direct handle to the matching private $$robo$$-prefixed body. The nested Linkage
 * table caches each linked item, or its link failure, in a fixed cell index and keeps one result
 * per cell. $$robo$init has to run before any site call so the per-instance __robo_data__ is set.
 */
package android.media;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MutableBackgroundColorSpan extends CharacterStyle implements UpdateAppearance, ShadowedObject {
  /**
   * $$robo$init runs before the constructor site, so __robo_data__ is already filled when the
   * site's target receives the call.
   */
  public MutableBackgroundColorSpan(int color) {
    $$robo$init();
    siteConstructor(this, color);
  }

  /**
   * The draw body reads mColor each time, so unless the site target is replaced, the new color
   * shows on the next updateDrawState that reaches this span.
   */
  public void setBackgroundColor(int argb) {
    siteSetBackgroundColor(this, argb);
  }

  public int getBackgroundColor() {
    return siteGetBackgroundColor(this);
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    siteUpdateDrawState(this, ds);
  }

  /**
   * Packed ARGB color, written by the constructor and setter bodies and read by the getter and
   * draw bodies.
   */
  private int mColor;
 private final void $$robo$$android_media_MutableBackgroundColorSpan$setBackgroundColor(int argb) {
    mColor = argb;
  }
 private final int $$robo$$android_media_MutableBackgroundColorSpan$getBackgroundColor() {
    return mColor;
  }

  /**
   * Body reached through cell 2's handle; it stores the argument as given, so 0x80FF0000 passed in
   * comes back as 0x80FF0000 from getBackgroundColor.
   */
  private void $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(int color) {
    this.mColor = color;
  }

  private void __constructor__(int color) {
    $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(color);
  }
 /**
  * Copies the stored color into the paint's background field; a null TextPaint here throws
  * NullPointerException.
  */
 private final void $$robo$$android_media_MutableBackgroundColorSpan$updateDrawState(TextPaint ds) {
    ds.bgColor = mColor;
  }

  /**
   * Per-instance data from the initializing site; it stays null until $$robo$init runs, and being
   * transient, Java serialization skips it.
   */
  public  transient Object __robo_data__;
    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls keep the first value, so the initializing site is
        // entered once per instance.
        if (__robo_data__ == null) {
            this.__robo_data__ = siteInitializing(this);
        }
    }

  /**
   * Only sets up __robo_data__; no constructor site is invoked, so mColor keeps its default of 0.
   */
  public MutableBackgroundColorSpan() {
    $$robo$init();
  }
  @Override
  public Object $$robo$getData() {
    return __robo_data__; 
  }

  // Each site links once through Robolectric's bootstrap, so a shadow can take over the call.
  private static void siteConstructor(MutableBackgroundColorSpan instance, int color) {
    // Cell 0 holds either the linked CallSite or the LinkageError from a failed link; the first
    // caller links, and later callers only read the cell. The trailing 0 fills the bootstrap's int
    // parameter.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructor(), handleConstructor(), 0), null);
      } catch (LinkageError nonResolution) {
        // A failed link is cached too, so each later constructor call throws the same error
        // instead of linking again.
        linked = Linkage.keep(0, null, nonResolution);
      }
    }
    // invokeExact needs the call shape (MutableBackgroundColorSpan, int) void to equal the target
    // type, which Linkage.site has already checked; Linkage.pass rethrows whatever the target
    // throws without wrapping it.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, color);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap into cell 1, which all four instance sites share; a
   * lookup failure is turned into a LinkageError by Linkage.failure, so a missing method gives
   * NoSuchMethodError.
   */
  private static MethodHandle handleBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(1, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(1, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeBootstrap() {
    // Must equal the bootstrap's declared signature (lookup, name, site type, target handle and an
    // int, returning CallSite), or findStatic fails.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType typeConstructor() {
    // The receiver comes first because the findSpecial handle takes it as a leading argument.
    Class<?>[] parameters = {MutableBackgroundColorSpan.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handleConstructor() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds straight to the private body without virtual
        // dispatch, giving a handle of type (MutableBackgroundColorSpan, int) void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$__constructor__", typeVoidInt(), MutableBackgroundColorSpan.class), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(2, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(2, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeVoidInt() {
    // Describes the body without its receiver; findSpecial puts the receiver type in front.
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void siteSetBackgroundColor(MutableBackgroundColorSpan instance, int argb) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // typeConstructor fits here as well, since the setter's site type is also
        // (MutableBackgroundColorSpan, int) void.
        linked = Linkage.keep(3, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "setBackgroundColor", typeConstructor(), handleSetBackgroundColor(), 0), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(3, null, nonResolution);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, argb);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodHandle handleSetBackgroundColor() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$setBackgroundColor", typeVoidInt(), MutableBackgroundColorSpan.class), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(4, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(4, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static int siteGetBackgroundColor(MutableBackgroundColorSpan instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "getBackgroundColor", typeGetBackgroundColor(), handleGetBackgroundColor(), 0), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(5, null, nonResolution);
      }
    }
    try {
      // The (int) cast is part of the exact call shape, so the expected type is
      // (MutableBackgroundColorSpan) int, matching typeGetBackgroundColor.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodType typeGetBackgroundColor() {
    Class<?>[] parameters = {MutableBackgroundColorSpan.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle handleGetBackgroundColor() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$getBackgroundColor", typeNoArgsInt(), MutableBackgroundColorSpan.class), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(6, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(6, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeNoArgsInt() {
    Class<?>[] parameters = {};
    return MethodType.methodType(int.class, parameters);
  }

  private static void siteUpdateDrawState(MutableBackgroundColorSpan instance, TextPaint ds) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "updateDrawState", typeUpdateDrawState(), handleUpdateDrawState(), 0), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(7, null, nonResolution);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, ds);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodType typeUpdateDrawState() {
    Class<?>[] parameters = {MutableBackgroundColorSpan.class, TextPaint.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handleUpdateDrawState() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$updateDrawState", typeTextPaintVoid(), MutableBackgroundColorSpan.class), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(8, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(8, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeTextPaintVoid() {
    Class<?>[] parameters = {TextPaint.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object siteInitializing(MutableBackgroundColorSpan instance) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        // bootstrapInit receives only the lookup, name and type, with no target handle; the site
        // it returns maps an instance to its data object.
        linked = Linkage.keep(9, Linkage.site(handleBootstrapInit(), MethodHandles.lookup(), "initializing", typeInitializing()), null);
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(9, null, nonResolution);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable __thrown) {
      throw Linkage.pass(__thrown);
    }
  }

  private static MethodHandle handleBootstrapInit() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()), null);
      } catch (ReflectiveOperationException nonResolution) {
        linked = Linkage.keep(10, null, Linkage.failure(nonResolution));
      } catch (LinkageError nonResolution) {
        linked = Linkage.keep(10, null, nonResolution);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType typeBootstrapInit() {
    // Three-argument bootstrap shape, without the handle and int that the other bootstrap takes.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType typeInitializing() {
    Class<?>[] parameters = {MutableBackgroundColorSpan.class};
    return MethodType.methodType(Object.class, parameters);
  }
  /**
   * Mimics the JVM's linkage resolution.
   *
   * <p>For bootstraps there are two outcomes: the {@link CallSite} or the {@link
   * BootstrapMethodError}. For many constants and fields there's only one outcome: the value.
   *
   * <p>A thread entering a site concurrently is either first and rules the world, or is second and
   * watches the world get ruled.
   */
  private static final class Linkage {
    /**
     * One slot per linked item, indices 0 to 10; a slot goes from null to a Linkage once and does
     * not change after that.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so when two threads race, the second thread's
      // Linkage is dropped and both get back what the first stored.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on every call, so one failed link fails each later use in the
      // same way.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the site MethodType; the made site must have a target of exactly that
        // type, or the callers' invokeExact would fail later.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        // Errors pass through unchanged; any other Throwable, including the ClassCastException and
        // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      // Check the parameter types of the bootstrap method.
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException nonLinked) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception type
      // picks the error: an IllegalAccessException with no cause becomes an IllegalAccessError
      // whose cause is the exception itself, and other types fall back to
      // IncompatibleClassChangeError.
      if (nonLinked.getCause() instanceof LinkageError) {
        return (LinkageError) nonLinked.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(nonLinked.getMessage());
      if (nonLinked instanceof IllegalAccessException) {
        error = new IllegalAccessError(nonLinked.getMessage());
      }
      if (nonLinked instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(nonLinked.getMessage());
      }
      if (nonLinked instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(nonLinked.getMessage());
      }
      error.initCause(nonLinked.getCause() == null ? nonLinked : nonLinked.getCause());
      return error;
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T extends Throwable> RuntimeException pass(Throwable toPass) throws T {
      throw (T) toPass;
    }
  }
}
