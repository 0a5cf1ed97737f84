/*
 * Reads a ScanSettings from a Parcel as a count followed by that many WifiChannel records, and
 * allocates ScanSettings arrays. The constructor, createFromParcel, newArray and per-instance data
 * setup are not run directly: each goes through a call site that InvokeDynamicSupport bootstraps
 * on first use. Each link method reads its slot in the shared Linkage.cells array and builds the
 * call site if the slot is empty. It then invokes the site's target with exact types. The private
 * $$robo$$ methods hold the real bodies and reach the bootstrap as findSpecial handles. The first
 * result or failure stored in a slot is what every later call in the JVM sees.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each instance carries one opaque data object in __robo_data__, filled by $$robo$init before any
 * linked call runs.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ScanSettings$1
    implements android.os.Parcelable.Creator<ScanSettings>, ShadowedObject {
private void $$robo$$android_net_wifi_ScanSettings_1$__constructor__() {}
/**
 * If the count is zero or negative, no list is assigned and channelSet keeps whatever the
 * ScanSettings constructor left. For example, a count of 2 reads exactly two WifiChannel records
 * in order.
 */
private final android.net.wifi.ScanSettings $$robo$$android_net_wifi_ScanSettings_1$createFromParcel(Parcel in) {
          ScanSettings result = new ScanSettings();
          int n = in.readInt();
          if (n > 0) {
              result.channelSet = new ArrayList<WifiChannel>(n);
              // The post-decrement compares before it subtracts, so the loop runs exactly n times.
              while (n-- > 0) {
                  result.channelSet.add(WifiChannel.CREATOR.createFromParcel(in));
              }
          }
          return result;
        }
/**
 * A negative size throws NegativeArraySizeException.
 */
private final android.net.wifi.ScanSettings[] $$robo$$android_net_wifi_ScanSettings_1$newArray(int size) { return new ScanSettings[size]; }
public transient Object __robo_data__;
private void __constructor__() {  $$robo$$android_net_wifi_ScanSettings_1$__constructor__();}
  /**
   * $$robo$init runs before linkConstructor, so the data object exists before the constructor body
   * is dispatched.
   */
  ScanSettings$1() { $$robo$init(); linkConstructor(this); }
@Override
    public  android.net.wifi.ScanSettings createFromParcel(final Parcel parcel) { return linkCreateFromParcel(this,parcel); }
@Override
    public  android.net.wifi.ScanSettings[] newArray(final int size) { return linkNewArray(this,size); }
/**
 * It only assigns while the field is null, so repeated calls keep the first value.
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
 * Slot 0 caches the constructor call site, built from the name, the type (ScanSettings$1)void, the
 * handle to the private body and a trailing 0.
 */
private static void linkConstructor(final ScanSettings$1 $this) {
  Linkage linked = Linkage.cells.get(0);
  // A LinkageError is stored rather than thrown, so this slot rethrows the same error on every
  // later call through get().
  if (linked == null) try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(0, null, e); }
  // invokeExact needs the target type to match exactly; pass rethrows any Throwable unchanged,
  // including checked ones.
  try { ((CallSite) linked.get()).getTarget().invokeExact($this); } catch (Throwable t) { throw Linkage.pass(t); }
}
private static MethodHandle bootstrapHandle() {
  Linkage linked = Linkage.cells.get(1);
  // Slot 1 holds InvokeDynamicSupport.bootstrap. A reflective failure is converted into the
  // matching LinkageError before it is cached.
  if (linked == null) try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(1, null, e); }
  return (MethodHandle) linked.get();
}
private static MethodType bootstrapType() {
  final Class<?>[] parameters = new Class<?>[5];
  parameters[0] = MethodHandles.Lookup.class; parameters[1] = String.class; parameters[2] = MethodType.class; parameters[3] = MethodHandle.class; parameters[4] = int.class;
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType constructorType() {
  final Class<?>[] parameters = new Class<?>[1];
  parameters[0] = ScanSettings$1.class;
  return MethodType.methodType(void.class, parameters);
}
/**
 * findSpecial adds the receiver type to the lookup type, giving (ScanSettings$1)void. This equals
 * constructorType(), which is what lets Linkage.site's type check pass.
 */
private static MethodHandle constructorHandle() {
  Linkage linked = Linkage.cells.get(2);
    if (linked == null) try {
      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ScanSettings$1.class, "$$robo$$android_net_wifi_ScanSettings_1$__constructor__", constructorSpecialType(), ScanSettings$1.class), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(2, null, e);
    }
    return (MethodHandle) linked.get();
}
private static MethodType constructorSpecialType() {
  final Class<?>[] parameters = new Class<?>[0];
  return MethodType.methodType(void.class, parameters);
}
private static ScanSettings linkCreateFromParcel(final ScanSettings$1 $this, final Parcel parcel) {
  Linkage linked = Linkage.cells.get(3);
  // Slot 3 caches the createFromParcel call site; its implementation handle comes from slot 4.
  if (linked == null) try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(3, null, e); }
  try { return (ScanSettings) ((CallSite) linked.get()).getTarget().invokeExact($this, parcel); } catch (Throwable t) { throw Linkage.pass(t); }
}
private static MethodType createFromParcelType() {
  final Class<?>[] parameters = new Class<?>[2];
  parameters[0] = ScanSettings$1.class; parameters[1] = Parcel.class;
  return MethodType.methodType(ScanSettings.class, parameters);
}
private static MethodHandle createFromParcelHandle() {
  Linkage linked = Linkage.cells.get(4);
    if (linked == null) try {
      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ScanSettings$1.class, "$$robo$$android_net_wifi_ScanSettings_1$createFromParcel", parcelToScanSettingsType(), ScanSettings$1.class), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(4, null, e);
    }
    return (MethodHandle) linked.get();
}
/**
 * The receiver is left out here because findSpecial prepends ScanSettings$1, turning this into
 * createFromParcelType().
 */
private static MethodType parcelToScanSettingsType() {
  final Class<?>[] parameters = new Class<?>[1];
  parameters[0] = Parcel.class;
  return MethodType.methodType(ScanSettings.class, parameters);
}
private static ScanSettings[] linkNewArray(final ScanSettings$1 $this, final int size) {
  Linkage linked = Linkage.cells.get(5);
  // Slot 5 caches the newArray call site, paired with the handle in slot 6.
  if (linked == null) try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(5, null, e); }
  try { return (ScanSettings[]) ((CallSite) linked.get()).getTarget().invokeExact($this, size); } catch (Throwable t) { throw Linkage.pass(t); }
}
private static MethodType newArrayType() {
  final Class<?>[] parameters = new Class<?>[2];
  parameters[0] = ScanSettings$1.class; parameters[1] = int.class;
  return MethodType.methodType(ScanSettings[].class, parameters);
}
private static MethodHandle newArrayHandle() {
  Linkage linked = Linkage.cells.get(6);
    if (linked == null) try {
      linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ScanSettings$1.class, "$$robo$$android_net_wifi_ScanSettings_1$newArray", intToArrayType(), ScanSettings$1.class), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(6, null, e);
    }
    return (MethodHandle) linked.get();
}
private static MethodType intToArrayType() {
  final Class<?>[] parameters = new Class<?>[1];
  parameters[0] = int.class;
  return MethodType.methodType(ScanSettings[].class, parameters);
}
/**
 * Slot 7 uses bootstrapInit, which takes only lookup, name and type with no implementation handle.
 * The object it returns becomes __robo_data__.
 */
private static Object linkInitializing(final ScanSettings$1 $this) {
  Linkage linked = Linkage.cells.get(7);
  if (linked == null) try { linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError e) { linked = Linkage.keep(7, null, e); }
  try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact($this); } catch (Throwable t) { throw Linkage.pass(t); }
}
private static MethodHandle bootstrapInitHandle() {
  Linkage linked = Linkage.cells.get(8);
  // Slot 8 holds InvokeDynamicSupport.bootstrapInit with the three-parameter type below.
  if (linked == null) try { linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException e) { linked = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { linked = Linkage.keep(8, null, e); }
  return (MethodHandle) linked.get();
}
private static MethodType bootstrapInitType() {
  final Class<?>[] parameters = new Class<?>[3];
  parameters[0] = MethodHandles.Lookup.class; parameters[1] = String.class; parameters[2] = MethodType.class;
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType initializingType() {
  final Class<?>[] parameters = new Class<?>[1];
  parameters[0] = ScanSettings$1.class;
  return MethodType.methodType(Object.class, parameters);
}
// Lazily linked call sites and method handles, cached once per slot together with any linkage failure.
private static final class Linkage {
  /**
   * Nine slots: 0, 3 and 5 are call sites; 2, 4 and 6 are implementation handles; 1 and 8 are
   * bootstrap handles; 7 is the initializing call site.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
  final Object value;
  final LinkageError error;
  Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
  /**
   * compareAndSet fills a slot only while it is empty. Returning cells.get(i) means a thread that
   * loses a race adopts the winner's value or error.
   */
  static Linkage keep(int i, Object value, LinkageError error) { cells.compareAndSet(i, null, new Linkage(value, error)); return cells.get(i); }
  Object get() { if (error != null) { throw error; } return value; }
  /**
   * arguments[2] is the requested MethodType, so the bootstrap must return a CallSite whose target
   * has exactly that type. Errors pass through, and any other Throwable is wrapped in
   * BootstrapMethodError.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try { final Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return made; }
    catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  /**
   * It requires a bootstrap whose first parameter is Lookup and that takes at least two
   * parameters. Its result goes through an identity handle for the class in arguments[2], which
   * casts or unboxes it to that class.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }
    catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
  }
  /**
   * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError and NoSuchFieldException to
   * NoSuchFieldError. Anything else becomes IncompatibleClassChangeError, with the original cause,
   * or the exception itself, attached.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
    LinkageError link = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) link = new IllegalAccessError(e.getMessage());
    if (e instanceof NoSuchMethodException) link = new NoSuchMethodError(e.getMessage());
    if (e instanceof NoSuchFieldException) link = new NoSuchFieldError(e.getMessage());
    link.initCause(e.getCause() == null ? e : e.getCause());
    return link;
  }
  /**
   * T is erased, so the cast never fails and t is thrown as is. The RuntimeException return type
   * only lets callers write throw Linkage.pass(t); it never returns.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
}
}
