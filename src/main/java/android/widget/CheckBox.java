/*
 * Builds a checkbox widget whose constructors and getAccessibilityClassName run through call sites
 * that Robolectric's InvokeDynamicSupport links on first use, rather than through direct calls.
 * Each public constructor first chains to a fuller constructor or to CompoundButton. It then makes
 * sure per-instance data exists via $$robo$init and finally invokes its own site, whose default
 * target is a matching private empty method. The sites, the two bootstrap handles and the direct
 * method handles live in thirteen shared Linkage cells, each filled at most once. A linking
 * failure is kept in its cell and rethrown on every later call.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CheckBox extends CompoundButton implements ShadowedObject {
  /**
   * Set by $$robo$init to whatever the init site returns and handed out by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty bodies reached through findSpecial handles; they are the default targets of the
   * constructor sites unless the bootstrap returns a site with another target.
   */
  private void $$robo$$android_widget_CheckBox$__constructor__(Context context) { }

  private void $$robo$$android_widget_CheckBox$__constructor__(Context context, AttributeSet attrs) { }

  private void $$robo$$android_widget_CheckBox$__constructor__(Context context, AttributeSet attrs, int defStyleAttr) { }

  private void $$robo$$android_widget_CheckBox$__constructor__(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { }

  private void __constructor__(Context context) { $$robo$$android_widget_CheckBox$__constructor__(context); }

  /**
   * Chains to the two-argument constructor, so new CheckBox(ctx) runs CompoundButton's constructor
   * and then sites 3, 2, 1 and 0 in that order. Every $$robo$init after the first finds the data
   * set and does nothing.
   */
  public CheckBox(Context context) { this(context, null); $$robo$init(); constructorSite0(this, context); }

  private void __constructor__(Context context, AttributeSet attrs) { $$robo$$android_widget_CheckBox$__constructor__(context, attrs); }

  /**
   * Supplies android.R.attr.checkboxStyle as the default style attribute before dispatching site
   * 1.
   */
  public CheckBox(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.checkboxStyle); $$robo$init(); constructorSite1(this, context, attrs); }

  private void __constructor__(Context context, AttributeSet attrs, int defStyleAttr) { $$robo$$android_widget_CheckBox$__constructor__(context, attrs, defStyleAttr); }

  /**
   * Passes 0 for defStyleRes, the Android convention for no default style resource.
   */
  public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) { this(context, attrs, defStyleAttr, 0); $$robo$init(); constructorSite2(this, context, attrs, defStyleAttr); }

  private void __constructor__(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { $$robo$$android_widget_CheckBox$__constructor__(context, attrs, defStyleAttr, defStyleRes); }

  /**
   * Only public constructor that passes arguments to the superclass, so its site runs first in any
   * chain.
   */
  public CheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); $$robo$init(); constructorSite3(this, context, attrs, defStyleAttr, defStyleRes); }

  /**
   * Default target of site 9; yields "android.widget.CheckBox".
   */
  private final CharSequence $$robo$$android_widget_CheckBox$getAccessibilityClassName() { return CheckBox.class.getName(); }

  @Override
  public CharSequence getAccessibilityClassName() { return accessibilityClassNameSite(this); }

  /**
   * Runs CompoundButton's no-argument constructor implicitly and sets the data, but dispatches no
   * constructor site.
   */
  public CheckBox() { $$robo$init(); }

  @Override
  protected void $$robo$init() {
    // The null check makes repeated calls from the constructor chain harmless; if initSite
    // returned null, the next call would run the init site again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite0(CheckBox instance, Context context) {
    // Cell 0 holds the linked site for the one-argument constructor; null means it has not been
    // linked yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives a lookup, the name, the site type, the direct handle and the int
        // 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType0(), constructorHandle0(), 0),
            null);
      } catch (LinkageError error) {
        // Any LinkageError from fetching the bootstrap, finding the handle or checking the site is
        // cached in cell 0, so later calls throw it again without retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static call type to equal (CheckBox, Context)void exactly; in
    // statement form the return type is void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context);
    } catch (Throwable t) {
      // Rethrows the target's throwable unchanged, checked ones included.
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1 is shared by all five sites that use this bootstrap.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // findStatic succeeds only if bootstrap has exactly the type built by bootstrapType.
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // Converts the reflective exception into a LinkageError so that it can be cached and
        // rethrown like the other linking errors.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Parameter order mirrors the arguments that Linkage.site passes: lookup, name, type, handle,
   * int.
   */
  private static MethodType bootstrapType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}; return MethodType.methodType(CallSite.class, types); }

  private static MethodType constructorSiteType0() { Class<?>[] types = {CheckBox.class, Context.class}; return MethodType.methodType(void.class, types); }

  /**
   * findSpecial with CheckBox as caller binds the private method without virtual dispatch. The
   * receiver becomes the first parameter, giving (CheckBox, Context)void, which matches
   * constructorSiteType0.
   */
  private static MethodHandle constructorHandle0() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(CheckBox.class, "$$robo$$android_widget_CheckBox$__constructor__", constructorType0(), CheckBox.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Excludes the receiver, which findSpecial prepends.
   */
  private static MethodType constructorType0() { Class<?>[] types = {Context.class}; return MethodType.methodType(void.class, types); }

  /**
   * Same scheme for the two-argument constructor, with cells 3 (site) and 4 (handle).
   */
  private static void constructorSite1(CheckBox instance, Context context, AttributeSet attrs) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType1(), constructorHandle1(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType constructorSiteType1() { Class<?>[] types = {CheckBox.class, Context.class, AttributeSet.class}; return MethodType.methodType(void.class, types); }

  private static MethodHandle constructorHandle1() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(CheckBox.class, "$$robo$$android_widget_CheckBox$__constructor__", constructorType1(), CheckBox.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType1() { Class<?>[] types = {Context.class, AttributeSet.class}; return MethodType.methodType(void.class, types); }

  /**
   * Same scheme for the three-argument constructor, with cells 5 and 6.
   */
  private static void constructorSite2(CheckBox instance, Context context, AttributeSet attrs, int defStyleAttr) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType2(), constructorHandle2(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs, defStyleAttr);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType constructorSiteType2() { Class<?>[] types = {CheckBox.class, Context.class, AttributeSet.class, int.class}; return MethodType.methodType(void.class, types); }

  private static MethodHandle constructorHandle2() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(CheckBox.class, "$$robo$$android_widget_CheckBox$__constructor__", constructorType2(), CheckBox.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType2() { Class<?>[] types = {Context.class, AttributeSet.class, int.class}; return MethodType.methodType(void.class, types); }

  /**
   * Same scheme for the four-argument constructor, with cells 7 and 8.
   */
  private static void constructorSite3(CheckBox instance, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType3(), constructorHandle3(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs, defStyleAttr, defStyleRes);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType constructorSiteType3() { Class<?>[] types = {CheckBox.class, Context.class, AttributeSet.class, int.class, int.class}; return MethodType.methodType(void.class, types); }

  private static MethodHandle constructorHandle3() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findSpecial(CheckBox.class, "$$robo$$android_widget_CheckBox$__constructor__", constructorType3(), CheckBox.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType3() { Class<?>[] types = {Context.class, AttributeSet.class, int.class, int.class}; return MethodType.methodType(void.class, types); }

  /**
   * Cell 9 holds the getAccessibilityClassName site and cell 10 holds its direct handle.
   */
  private static CharSequence accessibilityClassNameSite(CheckBox instance) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAccessibilityClassName", accessibilityClassNameSiteType(), accessibilityClassNameHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      // The cast gives the call a CharSequence return type, which invokeExact requires in order to
      // match (CheckBox)CharSequence.
      return (CharSequence) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType accessibilityClassNameSiteType() { Class<?>[] types = {CheckBox.class}; return MethodType.methodType(CharSequence.class, types); }

  private static MethodHandle accessibilityClassNameHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles.lookup().findSpecial(CheckBox.class, "$$robo$$android_widget_CheckBox$getAccessibilityClassName", accessibilityClassNameType(), CheckBox.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType accessibilityClassNameType() { Class<?>[] types = {}; return MethodType.methodType(CharSequence.class, types); }

  /**
   * Cell 11; bootstrapInit receives only a lookup, the name and the type, with no direct handle
   * and no int.
   */
  private static Object initSite(CheckBox instance) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      // The Object cast keeps the call type at (CheckBox)Object, as invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 12 is used only by initSite.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(12, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, types); }

  private static MethodType initSiteType() { Class<?>[] types = {CheckBox.class}; return MethodType.methodType(Object.class, types); }

  // One lazily linked call site or method handle per cell; a linkage failure is kept and rethrown on every use.
  private static final class Linkage {

    /**
     * Thirteen slots, indexed 0 through 12, with each index fixed to one site or handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

    /**
     * On success value holds the result and error is null; on failure value is null and error
     * holds the cause.
     */
    final Object value; final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error; }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer store. A thread that loses a race gets the stored
      // entry, so every caller shares one result even if linking ran more than once.
      cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }

    Object get() {
      // Throws the same cached error object on every call after a failed link.
      if (error != null) throw error; return value; }

    static Object site(
      MethodHandle bootstrap, Object... arguments) {
      try {
        // invokeWithArguments spreads the array, so arguments[0] is the lookup, [1] the name and
        // [2] the requested MethodType.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        // For site 9, the target type must equal (CheckBox)CharSequence or the link fails.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        // Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError,
        // a LinkageError, so callers can cache it.
        return made; } catch (Error error) { throw error;
      } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }

    static Object constant(
      MethodHandle bootstrap, Object...arguments) {
      try { if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError(); }
        return MethodHandles.identity(
          (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) { throw error;
      } catch (Throwable t) { throw new BootstrapMethodError(t); } }

    static LinkageError failure(ReflectiveOperationException failure) {
      // A cause that is already a LinkageError is returned unwrapped.
      if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
        LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
        // Example: a NoSuchMethodException becomes a NoSuchMethodError. The exception types are
        // disjoint, so at most one check replaces the IncompatibleClassChangeError default.
        if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
        if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
        if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
        // The cause is the underlying cause if there is one, otherwise the reflective exception
        // itself.
        error.initCause(failure.getCause() == null ? failure : failure.getCause()); return error; }

    /**
     * The unchecked cast is erased, so the throwable is thrown as it is; the RuntimeException
     * return type lets callers write throw so the compiler sees the method end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; } }
 }
