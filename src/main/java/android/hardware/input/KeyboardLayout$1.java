/*
 * Supplies the Parcelable.Creator for KeyboardLayout, which rebuilds a layout from a Parcel or
 * allocates an array of layouts. Each public operation, and the constructor, is not run directly
 * but routed through a CallSite obtained from Robolectric's InvokeDynamicSupport. The private
 * $$robo$$ methods hold the plain behaviour and are handed to the bootstrap as method handles.
 * Every bootstrap handle, private-method handle and call site is resolved lazily on first use and
 * cached in one slot of the shared static Linkage.cells array, so later calls reuse it.
 * Construction runs $$robo$init before the constructor call site.
 */
package android.hardware.input;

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
 * ShadowedObject is satisfied by exposing __robo_data__ through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class KeyboardLayout$1
        implements Parcelable.Creator<KeyboardLayout>, ShadowedObject {

    /**
     * Holds the result of invokeInit for this instance; $$robo$init fills it at most once, and
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

  @Override
  public KeyboardLayout createFromParcel(Parcel source) {
        // Goes through the call site cached in slot 3, which was bootstrapped with a handle to the
        // private createFromParcel body below.
        return invokeCreateFromParcel(this, source);
    }

  @Override
  public KeyboardLayout[] newArray(int size) {
        return invokeNewArray(this, size);
    }
  private void $$robo$$android_hardware_input_KeyboardLayout_1$__constructor__() {}

  private final KeyboardLayout $$robo$$android_hardware_input_KeyboardLayout_1$createFromParcel(Parcel source) {
        return new KeyboardLayout(source, null);
    }

  private final KeyboardLayout[] $$robo$$android_hardware_input_KeyboardLayout_1$newArray(int size) {
        // A negative size throws NegativeArraySizeException here, and size 0 yields an empty
        // array.
        return new KeyboardLayout[size];
    }

  private void __constructor__() {
        $$robo$$android_hardware_input_KeyboardLayout_1$__constructor__();
    }
    /**
     * $$robo$init must run first so that __robo_data__ is already set when the constructor call
     * site's target executes.
     */
    KeyboardLayout$1() { $$robo$init(); invokeConstructor(this);  }

  /**
   * The null check keeps the first init result even if this is called again.
   */
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInit(this); } }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Slot 0 caches the constructor call site. A LinkageError raised while bootstrapping is cached
   * as well, so every later construction rethrows that same error instead of retrying. Anything
   * the target throws, checked or not, escapes unchanged through pass.
   */
  private static void invokeConstructor(KeyboardLayout$1 self) { Linkage cell = Linkage.cells.get(0); if (cell == null) try { cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError error) { cell = Linkage.keep(0, null, error); } try { ((CallSite) cell.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); } }

  /**
   * Slot 1 holds the shared bootstrap handle used by the constructor, createFromParcel and
   * newArray sites; reflective lookup failures are turned into a LinkageError by failure and
   * cached.
   */
  private static MethodHandle bootstrapHandle() { Linkage cell = Linkage.cells.get(1); if (cell == null) try { cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { cell = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { cell = Linkage.keep(1, null, error); } return (MethodHandle) cell.get(); }

  private static MethodType bootstrapType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}; return MethodType.methodType(CallSite.class, types); }

  private static MethodType constructorType() { Class<?>[] types = {KeyboardLayout$1.class}; return MethodType.methodType(void.class, types); }

  /**
   * findSpecial with this class as caller gives a non-virtual handle to the private method, and
   * the handle's type gains the receiver as first parameter, so ()void becomes
   * (KeyboardLayout$1)void, matching constructorType.
   */
  private static MethodHandle constructorHandle() { Linkage cell = Linkage.cells.get(2); if (cell == null) try { cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeyboardLayout$1.class, "$$robo$$android_hardware_input_KeyboardLayout_1$__constructor__", noArgsVoidType(), KeyboardLayout$1.class), null); } catch (ReflectiveOperationException error) { cell = Linkage.keep(2, null, Linkage.failure(error)); } catch (LinkageError error) { cell = Linkage.keep(2, null, error); } return (MethodHandle) cell.get(); }

  private static MethodType noArgsVoidType() { Class<?>[] types = {}; return MethodType.methodType(void.class, types); }

  /**
   * invokeExact requires the exact type (KeyboardLayout$1, Parcel)KeyboardLayout. That is why the
   * result is cast to KeyboardLayout at the call and why Linkage.site rejects a target of any
   * other type.
   */
  private static KeyboardLayout invokeCreateFromParcel(KeyboardLayout$1 self, Parcel source) { Linkage cell = Linkage.cells.get(3); if (cell == null) try { cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null); } catch (LinkageError error) { cell = Linkage.keep(3, null, error); } try { return (KeyboardLayout) ((CallSite) cell.get()).getTarget().invokeExact(self, source); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); } }

  private static MethodType createFromParcelSiteType() { Class<?>[] types = {KeyboardLayout$1.class, Parcel.class}; return MethodType.methodType(KeyboardLayout.class, types); }

  private static MethodHandle createFromParcelHandle() { Linkage cell = Linkage.cells.get(4); if (cell == null) try { cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeyboardLayout$1.class, "$$robo$$android_hardware_input_KeyboardLayout_1$createFromParcel", createFromParcelType(), KeyboardLayout$1.class), null); } catch (ReflectiveOperationException error) { cell = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { cell = Linkage.keep(4, null, error); } return (MethodHandle) cell.get(); }

  private static MethodType createFromParcelType() { Class<?>[] types = {Parcel.class}; return MethodType.methodType(KeyboardLayout.class, types); }

  /**
   * Slots 5 and 6 hold the newArray site and handle; size stays a primitive int so the call
   * matches the int.class parameter exactly.
   */
  private static KeyboardLayout[] invokeNewArray(KeyboardLayout$1 self, int size) { Linkage cell = Linkage.cells.get(5); if (cell == null) try { cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null); } catch (LinkageError error) { cell = Linkage.keep(5, null, error); } try { return (KeyboardLayout[]) ((CallSite) cell.get()).getTarget().invokeExact(self, size); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); } }

  private static MethodType newArraySiteType() { Class<?>[] types = {KeyboardLayout$1.class, int.class}; return MethodType.methodType(KeyboardLayout[].class, types); }

  private static MethodHandle newArrayHandle() { Linkage cell = Linkage.cells.get(6); if (cell == null) try { cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeyboardLayout$1.class, "$$robo$$android_hardware_input_KeyboardLayout_1$newArray", newArrayType(), KeyboardLayout$1.class), null); } catch (ReflectiveOperationException error) { cell = Linkage.keep(6, null, Linkage.failure(error)); } catch (LinkageError error) { cell = Linkage.keep(6, null, error); } return (MethodHandle) cell.get(); }

  private static MethodType newArrayType() { Class<?>[] types = {int.class}; return MethodType.methodType(KeyboardLayout[].class, types); }

  /**
   * Unlike the other sites, this one uses bootstrapInit with only lookup, name and type, so no
   * private-method handle is passed; its site lives in slot 7 and its bootstrap handle in slot 8.
   */
  private static Object invokeInit(KeyboardLayout$1 self) { Linkage cell = Linkage.cells.get(7); if (cell == null) try { cell = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { cell = Linkage.keep(7, null, error); } try { return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); } }

  private static MethodHandle bootstrapInitHandle() { Linkage cell = Linkage.cells.get(8); if (cell == null) try { cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException error) { cell = Linkage.keep(8, null, Linkage.failure(error)); } catch (LinkageError error) { cell = Linkage.keep(8, null, error); } return (MethodHandle) cell.get(); }

  private static MethodType bootstrapInitType() { Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(CallSite.class, types); }

  private static MethodType initSiteType() { Class<?>[] types = {KeyboardLayout$1.class}; return MethodType.methodType(Object.class, types); }

  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 createFromParcel
     * site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init bootstrap. A null
     * slot means not yet resolved.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet writes only into an empty slot. If two threads resolve the same slot at once,
     * the first stored Linkage wins and both callers return it, so every caller sees one shared
     * result.
     */
    static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
    /**
     * Either returns the cached value or rethrows the cached error each time it is asked.
     */
    Object get() { if (error != null) throw error; return value; }
    /**
     * arguments[0], [1] and [2] are the lookup, name and type. The bootstrap result must be a
     * CallSite whose target type equals arguments[2]. Errors propagate as they are, and any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, java.lang.Object... arguments) { try { java.lang.Object result = bootstrap.invokeWithArguments(arguments); if (!(result instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return result; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
    static Object constant(MethodHandle bootstrap, java.lang.Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } }
    /**
     * Maps reflective failures onto linkage errors with the same message. For example,
     * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
     * IllegalAccessError, and any other kind becomes IncompatibleClassChangeError. A cause that is
     * already a LinkageError is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage()); error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
    /**
     * T is inferred as RuntimeException at each call, so checked throwables are rethrown without
     * being declared. Callers write throw pass(...) because the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
  }
}
