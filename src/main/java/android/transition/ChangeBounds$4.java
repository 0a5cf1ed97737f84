/*
 * Acts as a Property<View, PointF> whose set moves a view's right and bottom edges to a rounded
 * point and leaves its left and top where they are. The constructor, set, get and per-instance
 * init never run their bodies directly. Each one calls a static site method that, on first use,
 * asks a Robolectric InvokeDynamicSupport bootstrap method for a CallSite and then invokes that
 * site's target exactly. Linked sites, handles and linkage errors sit in the nine static slots of
 * Linkage.cells, which every instance shares, so a failure recorded once is rethrown on every
 * later call.
 */
package android.transition;

import android.graphics.PointF;
import android.util.Property;
import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChangeBounds$4 extends Property<View, PointF> implements ShadowedObject {
/**
 * Per-instance object returned by the init site. $$robo$init fills it only while it is null, and
 * $$robo$getData hands it out; being transient keeps it out of default Java serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * Body offered to the constructor site as its handle. Slot 2 finds it by this exact name through
 * findSpecial, so renaming it makes every two-argument construction throw the stored
 * NoSuchMethodError.
 */
private void $$robo$$android_transition_ChangeBounds_4$__constructor__(java.lang.Class cls, java.lang.String name) {
}
private void __constructor__(final java.lang.Class cls, final java.lang.String name) {
    $$robo$$android_transition_ChangeBounds_4$__constructor__(cls, name);
}
/**
 * Property's super(cls, str) runs first, then $$robo$init so that __robo_data__ exists, and only
 * then the constructor site, which passes the same class and name to its linked target. Swapping
 * the last two calls would let that target run before __robo_data__ is set.
 */
ChangeBounds$4(Class cls, String str) {
    super(cls, str);
    $$robo$init();
    constructorSite(this, cls, str);
}
/**
 * Goes through setSite rather than the body below, so the bounds change is whatever the set site's
 * target does; the handle offered to the bootstrap for that site is the private set body.
 */
@Override
public void set(android.view.View view, android.graphics.PointF pointf) {
    setSite(this, view, pointf);
}
/**
 * Keeps the view's current left and top and takes right and bottom from the point, rounding each
 * float with Math.round, which rounds halves upward. Example: left 10, top 20 and the point (55.5,
 * 80.4) give bounds 10, 20, 56, 80.
 */
private final void $$robo$$android_transition_ChangeBounds_4$set(final android.view.View view, final android.graphics.PointF pointf) {
int left;
int top;
int right;
int bottom;
left = view.getLeft();
top = view.getTop();
right = java.lang.Math.round(pointf.x);
bottom = java.lang.Math.round(pointf.y);
view.setLeftTopRightBottom(left, top, right, bottom);
}
/**
 * Returns the result of the get site's target; the body offered as that target returns null for
 * every view.
 */
@Override
public android.graphics.PointF get(android.view.View view) {
    return getSite(this, view);
}
private final android.graphics.PointF $$robo$$android_transition_ChangeBounds_4$get(final android.view.View view) {
    return null;
}
/**
 * Calls the superclass's no-argument constructor and fills __robo_data__, but unlike the
 * two-argument constructor it never runs the constructor site.
 */
public ChangeBounds$4() {
    super();
    $$robo$init();
}
/**
 * Calls initSite only while __robo_data__ is null, so repeated calls keep the first object. Both
 * constructors depend on it, and because it is protected a subclass can override it.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = initSite(this);
    }
}
public java.lang.Object $$robo$getData() {
    return __robo_data__;
}
/**
 * Uses slot 0. On first use it fetches the shared bootstrap handle from slot 1 and links a site
 * named __constructor__ of constructorType, offering the body handle from slot 2 and the int 0 as
 * extra bootstrap arguments. Any LinkageError, including one raised by those helpers, is stored in
 * slot 0, so each later construction rethrows it without linking again. invokeExact requires the
 * static argument types below to match constructorType exactly.
 */
private static void constructorSite(
    final ChangeBounds$4 $this,
    java.lang.Class cls,
    java.lang.String name) {
    java.lang.invoke.MethodHandle methodHandle;
  Linkage cs;

  cs = Linkage.cells.get(0);
  if (cs == null) {
    try {
      methodHandle = bootstrapHandle();
      cs = Linkage.keep(0, Linkage.site(methodHandle, java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError le) {
      cs = Linkage.keep(0, null, le);
    }
  }
  try {
    ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact($this, cls, name);
  } catch (Throwable thrown) {
    // Rethrows whatever the target threw, checked or not, without wrapping it, so callers see the
    // target's own exception.
    throw Linkage.pass(thrown);
  }
}
/**
 * Slot 1 holds the static bootstrap method on InvokeDynamicSupport, looked up by bootstrapType and
 * shared by the constructor, set and get sites. A reflective failure becomes a LinkageError
 * through Linkage.failure and stays in the slot.
 */
private static MethodHandle bootstrapHandle() {
  Linkage cs;

cs = Linkage.cells.get(1);
  if (cs == null) {
    try {
      cs = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException rev) {
      cs = Linkage.keep(1, null, Linkage.failure(rev));
    } catch (LinkageError le) {
      cs = Linkage.keep(1, null, le);
    }
  }
  return (MethodHandle) cs.get();
}
/**
 * This is (Lookup, String, MethodType, MethodHandle, int) returning CallSite, and it must equal
 * bootstrap's declared signature or slot 1 keeps a NoSuchMethodError. The five parameters match
 * the five values each site passes to Linkage.site after the handle.
 */
private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[5];
    argumentTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
    argumentTypes[1] = java.lang.String.class;
    argumentTypes[2] = java.lang.invoke.MethodType.class;
    argumentTypes[3] = java.lang.invoke.MethodHandle.class;
    argumentTypes[4] = int.class;
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argumentTypes);
}
/**
 * Puts the receiver first, then Class and String, and returns void, because the site's target
 * takes $this explicitly and Linkage.site refuses a target whose type differs.
 */
private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[3];
    argumentTypes[0] = ChangeBounds$4.class;
    argumentTypes[1] = java.lang.Class.class;
    argumentTypes[2] = java.lang.String.class;
    return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}
/**
 * Slot 2. findSpecial with this class as the special caller binds the private body without virtual
 * dispatch and prepends the receiver, which gives (ChangeBounds$4, Class, String)void, the same
 * shape as constructorType.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
    java.lang.invoke.MethodHandles.Lookup lookup;
    java.lang.invoke.MethodType methodType;
  Linkage cs;

cs = Linkage.cells.get(2);
  if (cs == null) {
    try {
      lookup = java.lang.invoke.MethodHandles.lookup();
      methodType = constructorImplType();
      cs = Linkage.keep(2, lookup.findSpecial(ChangeBounds$4.class, "$$robo$$android_transition_ChangeBounds_4$__constructor__", methodType, ChangeBounds$4.class), null);
    } catch (ReflectiveOperationException rev) {
      cs = Linkage.keep(2, null, Linkage.failure(rev));
    } catch (LinkageError le) {
      cs = Linkage.keep(2, null, le);
    }
  }
  return (java.lang.invoke.MethodHandle) cs.get();
}
/**
 * Leaves out the receiver, because findSpecial adds it to the type of the handle it returns.
 */
private static java.lang.invoke.MethodType constructorImplType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[2];
    argumentTypes[0] = java.lang.Class.class;
    argumentTypes[1] = java.lang.String.class;
    return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}
/**
 * Follows the same pattern as constructorSite, with slot 3 for the site named set and slot 4 for
 * the body handle; the point reaches the target as given.
 */
private static void setSite(
    final ChangeBounds$4 $this,
    android.view.View view,
    android.graphics.PointF point) {
    java.lang.invoke.MethodHandle methodHandle;
  Linkage cs;

  cs = Linkage.cells.get(3);
  if (cs == null) {
    try {
      methodHandle = bootstrapHandle();
      cs = Linkage.keep(3, Linkage.site(methodHandle, java.lang.invoke.MethodHandles.lookup(), "set", setSiteType(), setHandle(), 0), null);
    } catch (LinkageError le) {
      cs = Linkage.keep(3, null, le);
    }
  }
  try {
    ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact($this, view, point);
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}
/**
 * Type the set site's target must have: receiver, View and PointF, returning void.
 */
private static java.lang.invoke.MethodType setSiteType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[3];
    argumentTypes[0] = ChangeBounds$4.class;
    argumentTypes[1] = android.view.View.class;
    argumentTypes[2] = android.graphics.PointF.class;
    return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}
/**
 * Slot 4 holds the private set body, bound through findSpecial like the constructor body. A
 * failure here stays in slot 4 and also ends up stored in slot 3 through setSite.
 */
private static java.lang.invoke.MethodHandle setHandle() {
    java.lang.invoke.MethodHandles.Lookup lookup;
    java.lang.invoke.MethodType methodType;
  Linkage cs;

cs = Linkage.cells.get(4);
  if (cs == null) {
    try {
      lookup = java.lang.invoke.MethodHandles.lookup();
      methodType = setImplType();
      cs = Linkage.keep(4, lookup.findSpecial(ChangeBounds$4.class, "$$robo$$android_transition_ChangeBounds_4$set", methodType, ChangeBounds$4.class), null);
    } catch (ReflectiveOperationException rev) {
      cs = Linkage.keep(4, null, Linkage.failure(rev));
    } catch (LinkageError le) {
      cs = Linkage.keep(4, null, le);
    }
  }
  return (java.lang.invoke.MethodHandle) cs.get();
}
private static java.lang.invoke.MethodType setImplType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[2];
    argumentTypes[0] = android.view.View.class;
    argumentTypes[1] = android.graphics.PointF.class;
    return java.lang.invoke.MethodType.methodType(void.class, argumentTypes);
}
/**
 * The receiver is declared as ChangeBounds$4, so the call's symbolic type matches getSiteType exactly.
 */
private static android.graphics.PointF getSite(
    final ChangeBounds$4 $this,
    android.view.View view) {
    java.lang.invoke.MethodHandle methodHandle;
    java.lang.Object result;
  Linkage cs;

  // Slot 5 holds the get site and slot 6 the body handle; the site's target must return PointF, as
  // getSiteType states.
  cs = Linkage.cells.get(5);
  if (cs == null) {
    try {
      methodHandle = bootstrapHandle();
      cs = Linkage.keep(5, Linkage.site(methodHandle, java.lang.invoke.MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0), null);
    } catch (LinkageError le) {
      cs = Linkage.keep(5, null, le);
    }
  }
  try {
    // The cast fixes the symbolic return type of invokeExact to PointF.
    result = (android.graphics.PointF) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact($this, view);
    return (android.graphics.PointF) result;
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}
private static java.lang.invoke.MethodType getSiteType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[2];
    argumentTypes[0] = ChangeBounds$4.class;
    argumentTypes[1] = android.view.View.class;
    return java.lang.invoke.MethodType.methodType(android.graphics.PointF.class, argumentTypes);
}
private static java.lang.invoke.MethodHandle getHandle() {
    java.lang.invoke.MethodHandles.Lookup lookup;
    java.lang.invoke.MethodType methodType;
  Linkage cs;

cs = Linkage.cells.get(6);
  if (cs == null) {
    try {
      lookup = java.lang.invoke.MethodHandles.lookup();
      methodType = getImplType();
      cs = Linkage.keep(6, lookup.findSpecial(ChangeBounds$4.class, "$$robo$$android_transition_ChangeBounds_4$get", methodType, ChangeBounds$4.class), null);
    } catch (ReflectiveOperationException rev) {
      cs = Linkage.keep(6, null, Linkage.failure(rev));
    } catch (LinkageError le) {
      cs = Linkage.keep(6, null, le);
    }
  }
  return (java.lang.invoke.MethodHandle) cs.get();
}
private static java.lang.invoke.MethodType getImplType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[1];
    argumentTypes[0] = android.view.View.class;
    return java.lang.invoke.MethodType.methodType(android.graphics.PointF.class, argumentTypes);
}
/**
 * Slot 7 links through a different bootstrap, bootstrapInit from slot 8, and passes only the
 * lookup, the name initializing and initSiteType, with no body handle. Its target maps the
 * instance to the Object stored in __robo_data__. A failure stored here makes both constructors
 * throw, because each calls $$robo$init.
 */
private static java.lang.Object initSite(ChangeBounds$4 $this) {
    java.lang.invoke.MethodHandle methodHandle;
    java.lang.Object result;
  Linkage cs;

  cs = Linkage.cells.get(7);
  if (cs == null) {
    try {
      methodHandle = initBootstrapHandle();
      cs = Linkage.keep(7, Linkage.site(methodHandle, java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
    } catch (LinkageError le) {
      cs = Linkage.keep(7, null, le);
    }
  }
  try {
    result = ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact($this);
    return result;
  } catch (Throwable thrown) {
    throw Linkage.pass(thrown);
  }
}
private static MethodHandle initBootstrapHandle() {
  Linkage cs;

cs = Linkage.cells.get(8);
  if (cs == null) {
    try {
      cs = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException rev) {
      cs = Linkage.keep(8, null, Linkage.failure(rev));
    } catch (LinkageError le) {
      cs = Linkage.keep(8, null, le);
    }
  }
  return (MethodHandle) cs.get();
}
/**
 * (Lookup, String, MethodType) returning CallSite, matching the three values initSite passes after
 * the handle.
 */
private static java.lang.invoke.MethodType initBootstrapType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[3];
    argumentTypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
    argumentTypes[1] = java.lang.String.class;
    argumentTypes[2] = java.lang.invoke.MethodType.class;
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, argumentTypes);
}
private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class[] argumentTypes;

argumentTypes = new java.lang.Class[1];
    argumentTypes[0] = ChangeBounds$4.class;
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, argumentTypes);
}

// Per-slot cache of linked call sites and handles, or the linkage error met while linking them.
private static final class Linkage {
  /**
   * The nine slots are: 0 constructor site, 1 bootstrap, 2 constructor body, 3 set site, 4 set
   * body, 5 get site, 6 get body, 7 init site and 8 init bootstrap. Once a slot is filled, it is
   * never cleared.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  /**
   * compareAndSet from null lets only the first entry land, so when threads race the losing
   * thread's result is dropped. Reading the slot back makes every caller use the entry that won.
   */
  static Linkage keep(int i, Object value, LinkageError error) {
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }
  /**
   * Rethrows the stored error on each call, so a link that failed is never retried.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }
  /**
   * Runs the bootstrapper with args, where args[2] must be the expected MethodType. A result that
   * is not a CallSite, or whose target type differs from args[2], is refused. Those runtime
   * exceptions, like any other non-Error throwable, are wrapped in BootstrapMethodError, a
   * LinkageError that the site methods store; Errors pass through unchanged.
   */
  static Object site(MethodHandle bootstrapper, Object... args) {
    try {
      Object result = bootstrapper.invokeWithArguments(args);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  /**
   * Requires a bootstrapper with at least two parameters, the first of them Lookup. It calls the
   * bootstrapper and passes the result through identity on the class in args[2], which casts or
   * unboxes it to that type; any mismatch surfaces as BootstrapMethodError.
   */
  static Object constant(MethodHandle bootstrapper, Object... args) {
    try {
      if (bootstrapper.type().parameterCount() < 2
          || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class) args[2]).invoke(bootstrapper.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  /**
   * Turns a reflective failure into the matching LinkageError. A LinkageError cause is returned as
   * it is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
   * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
   * IncompatibleClassChangeError with the same message.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {
      return (LinkageError) e.getCause();
    } else{
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // The new error's cause is the original's own cause when there is one, and otherwise the
      // exception itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }
  }
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    // T is inferred as RuntimeException at each call, so a checked throwable escapes with no
    // throws clause. The RuntimeException return type lets callers write throw pass(t) to end the
    // branch.
    throw (T) t;
  }
}
}
