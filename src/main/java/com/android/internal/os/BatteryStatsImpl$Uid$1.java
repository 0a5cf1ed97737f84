/*
 * Creates Wakelock entries for one Uid's OverflowArrayMap; instantiateObject and the constructor
 * body go through call sites bootstrapped by InvokeDynamicSupport, whose default targets are
 * private $$robo$$ methods. The Uid passed in is kept in a field and used as the enclosing
 * instance of each new Wakelock. Sites and handles are linked on first use and cached in seven
 * Linkage cells, where linking failures are also cached and rethrown on each use. $$robo$init
 * fills __robo_data__ before the constructor site runs.
 */
package com.android.internal.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BatteryStatsImpl$Uid$1 extends BatteryStatsImpl.OverflowArrayMap<BatteryStatsImpl.Uid.Wakelock> implements ShadowedObject {
private void $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_1$__constructor__(BatteryStatsImpl.Uid uid) {}

/**
 * Default target of instantiateObject: each call builds a fresh Wakelock whose enclosing instance
 * is the stored uid, so a null uid makes this throw NullPointerException.
 */
private final BatteryStatsImpl.Uid.Wakelock $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_1$instantiateObject() { return uid.new Wakelock(); }

private void __constructor__(BatteryStatsImpl.Uid uid) {
$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_1$__constructor__(uid);
  }

  
/**
 * Assigned right after the superclass constructor and before $$robo$init and the constructor site
 * run.
 */
BatteryStatsImpl.Uid uid;
BatteryStatsImpl$Uid$1(BatteryStatsImpl.Uid uid) {
// The superclass is an inner class of BatteryStatsImpl and needs an enclosing instance; the uid's
// this$0 supplies the BatteryStatsImpl that owns that uid. A null uid throws NullPointerException
// here.
uid.this$0.super();
this.uid = uid;
// uid is passed again to the constructor site, whose type (BatteryStatsImpl$Uid$1, Uid)void must
// match constructorType exactly.
$$robo$init(); callConstructor(this, uid); }

  @Override
  public BatteryStatsImpl.Uid.Wakelock instantiateObject() {
    return invokeInstantiateObject(this);
}
  public transient java.lang.Object __robo_data__;

/**
 * This constructor gives the superclass a bare outer BatteryStatsImpl and leaves uid null, so
 * instantiateObject would throw here unless a handler replaces the body.
 */
public BatteryStatsImpl$Uid$1() { new BatteryStatsImpl().super(); $$robo$init(); }

  @Override
protected void $$robo$init() {
// Runs the initializing site only while the field is null, so a repeated call keeps the first
// value.
if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); };
}
/**
  * Returns the shadow's data field.  This is used by the Robolectric framework to implement
  * shadow support.
  *
  * @return Object the shadow's data field
  */
@Override
public java.lang.Object $$robo$getData() { return __robo_data__; }

/**
 * Cell 0 caches the linked constructor site; if two threads link at once, keep stores only the
 * first result and both invoke it.
 */
private static void callConstructor(BatteryStatsImpl$Uid$1 instance, BatteryStatsImpl.Uid uid) {
try {
  Linkage linked = Linkage.cells.get(0);
  if (linked == null) { try {
    // The trailing 0 fills the int parameter declared last in bootstrapType.
    linked = Linkage.keep(0, Linkage.site(BatteryStatsImpl$Uid$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
  } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }; }
  ((CallSite) linked.get()).getTarget().invokeExact(instance, uid);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodHandle bootstrapHandle() {
  // Resolves InvokeDynamicSupport.bootstrap once into cell 1; a reflective failure is cached as a
  // LinkageError via failure.
  Linkage linked = Linkage.cells.get(1);
  if (linked == null) { try {
    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
      InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(1, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType bootstrapType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
                            MethodHandle.class, int.class };
  return MethodType.methodType(CallSite.class, parameters);
}private static MethodType constructorType() {
  // The receiver comes first because the findSpecial handle takes it explicitly;
  // constructorArgType below lists only the uid, since findSpecial adds the receiver.
  Class<?>[] parameters = { BatteryStatsImpl$Uid$1.class, BatteryStatsImpl.Uid.class };
  return MethodType.methodType(void.class, parameters);
}private static MethodHandle constructorHandle() {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) { try {
    // findSpecial binds the private method without virtual dispatch, giving type
    // (BatteryStatsImpl$Uid$1, Uid)void.
    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
      BatteryStatsImpl$Uid$1.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_1$__constructor__", constructorArgType(),
      BatteryStatsImpl$Uid$1.class), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(2, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(2, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType constructorArgType() {
  Class<?>[] parameters = { BatteryStatsImpl.Uid.class };
  return MethodType.methodType(void.class, parameters);
}private static BatteryStatsImpl.Uid.Wakelock invokeInstantiateObject(BatteryStatsImpl$Uid$1 instance) {
try {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) { try {
    // Links into cell 3 with cell 4's handle as the default target; later calls go straight to the
    // cached site.
    linked = Linkage.keep(3, Linkage.site(BatteryStatsImpl$Uid$1.bootstrapHandle(), MethodHandles.lookup(), "instantiateObject", instantiateObjectSiteType(), instantiateObjectHandle(), 0), null);
  } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }; }
  // invokeExact relies on the target type (BatteryStatsImpl$Uid$1)Wakelock, which Linkage.site
  // checked when linking.
  return (BatteryStatsImpl.Uid.Wakelock) ((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodType instantiateObjectSiteType() {
  Class<?>[] parameters = { BatteryStatsImpl$Uid$1.class };
  return MethodType.methodType(BatteryStatsImpl.Uid.Wakelock.class, parameters);
}private static MethodHandle instantiateObjectHandle() {
  Linkage linked = Linkage.cells.get(4);
  if (linked == null) { try {
    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
      BatteryStatsImpl$Uid$1.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_1$instantiateObject", instantiateObjectType(),
      BatteryStatsImpl$Uid$1.class), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(4, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(4, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType instantiateObjectType() {
  Class<?>[] parameters = {};
  return MethodType.methodType(BatteryStatsImpl.Uid.Wakelock.class, parameters);
}private static Object invokeInitializing(BatteryStatsImpl$Uid$1 instance) {
try {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) { try {
    // The initializing site takes no target handle, so bootstrapInit gets only lookup, name and
    // type.
    linked = Linkage.keep(5, Linkage.site(BatteryStatsImpl$Uid$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
  } catch (LinkageError error) { linked = Linkage.keep(5, null, error); }; }
  return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodHandle bootstrapInitHandle() {
  Linkage linked = Linkage.cells.get(6);
  if (linked == null) { try {
    linked = Linkage.keep(6, MethodHandles.lookup().findStatic(
      InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(6, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(6, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType bootstrapInitType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, parameters);
}private static MethodType initializingType() {
  Class<?>[] parameters = { BatteryStatsImpl$Uid$1.class };
  return MethodType.methodType(Object.class, parameters);
}
/**
 * Holds one linking outcome, a value or a LinkageError; cells has seven slots, indexed 0 to 6 by
 * the methods above.
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error; }

  static Linkage keep(int cell, Object value, LinkageError error) {
    // Only the first outcome stored from null survives; a losing thread returns the winner read
    // back from the cell.
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (error != null) {
      throw error;
    } else {
      return value;
    } }

  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      // arguments[2] is the MethodType passed after lookup and name, and the new site's target
      // must equal it.
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite)) {
        throw new ClassCastException();
      } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      } else {
        return made;
      }
    } catch (Error error) {
      // Errors pass through unchanged for the callers to cache; any other throwable is wrapped in
      // BootstrapMethodError.
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  @SuppressWarnings("unused")
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      // Rejects a bootstrap without a leading Lookup and a name, then casts its result through
      // identity for the class in arguments[2].
      if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return (Object)MethodHandles.identity((Class<?>)arguments[2]).invoke((Object)bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Returns a LinkageError cause as is; otherwise picks IllegalAccessError, NoSuchMethodError or
   * NoSuchFieldError to match the exception type, defaulting to IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException self) {
    if (self.getCause() instanceof LinkageError) {
      return (LinkageError)self.getCause();
    } else {
      LinkageError error = new IncompatibleClassChangeError(self.getMessage());
      if (self instanceof IllegalAccessException) {
        error = new IllegalAccessError(self.getMessage());
      }

      if (self instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(self.getMessage());
      }

      if (self instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(self.getMessage());
      }

      error.initCause(self.getCause() == null ? self : self.getCause());
      return (LinkageError)error;
    } }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
}
