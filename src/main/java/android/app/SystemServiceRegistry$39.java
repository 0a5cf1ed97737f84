/*
 * Builds the SerialManager returned by this cached service fetcher by fetching the serial service
 * binder from ServiceManager and wrapping it in an ISerialManager proxy. Neither the constructor
 * nor createService runs its body directly. Each forwards through a call site that the nested
 * Linkage class links lazily, via bootstrap methods on InvokeDynamicSupport, to a private $$robo$$
 * method that holds the real body. Before the constructor's call site runs, $$robo$init fills
 * __robo_data__ from its own linked call site. All call sites, handles and link failures live in
 * one static seven-cell array shared by every instance, and the first value stored in a cell is
 * the one every later call uses.
 */
package android.app;

import android.content.Context;
import android.hardware.ISerialManager;
import android.hardware.SerialManager;
import android.os.IBinder;
import android.os.ServiceManager;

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
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class SystemServiceRegistry$39 extends SystemServiceRegistry.CachedServiceFetcher<SerialManager> implements ShadowedObject{
/**
 * Holds the constructor body, which is empty. constructorHandle looks it up by this exact name, so
 * renaming it breaks linking.
 */
private void $$robo$$android_app_SystemServiceRegistry_39$__constructor__() {
}

/**
 * Real createService body, reached through the call site built in invokeCreateService. Its name
 * and its (ContextImpl)SerialManager signature must match the findSpecial lookup in
 * createServiceHandle.
 */
private final SerialManager $$robo$$android_app_SystemServiceRegistry_39$createService(ContextImpl ctx) {
            // The binder is looked up under the name in Context.SERIAL_SERVICE and turned into an
            // ISerialManager proxy before it reaches SerialManager.
            IBinder b = ServiceManager.getService(Context.SERIAL_SERVICE);
       return new SerialManager(ctx, ISerialManager.Stub.asInterface(b));
  }

    private void __constructor__() {
    this.$$robo$$android_app_SystemServiceRegistry_39$__constructor__();
  }

/**
 * Order matters: $$robo$init sets __robo_data__ before invokeConstructor dispatches through cell
 * 0, so the instance data exists before the constructor body runs.
 */
SystemServiceRegistry$39()  {
    $$robo$init();

    invokeConstructor(this);
  }

    /**
     * Forwards to the call site cached in cell 3 rather than running the body itself.
     */
    @Override
    public SerialManager createService(ContextImpl impl) {
    return invokeCreateService(this, impl);
  }

  /**
   * Per-instance data returned by $$robo$getData. It is transient, so Java serialization skips it,
   * and it stays null until $$robo$init assigns it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Assigns only while the field is still null, so repeat calls keep the first object returned by
   * initializing.
   */
  @Override
  protected void $$robo$init() {
    if(__robo_data__ == null) {
      __robo_data__ = initializing(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
    /**
     * Cell indexes: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
     * createService call site, 4 createService body handle, 5 initializing call site, 6 init
     * bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet writes only into an empty cell. If two threads link the same slot, the later
     * result is dropped and both get the winner. A stored failure is kept too, so later calls
     * rethrow it without retrying.
     */
    static Linkage keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new Linkage(value, error));
      return cells.get(n);
    }
    /**
     * A cached link failure is thrown on every use in place of the value.
     */
    Object get() { if(error != null) { throw error; } return value; }
    /**
     * Calls the bootstrap with info, whose third element is the expected MethodType. It rejects a
     * result that is not a CallSite or whose target type differs from that type. Errors pass
     * through unchanged; other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle boot, Object... info) {
      try {
        Object csite = boot.invokeWithArguments(info);
        if (!(csite instanceof CallSite)) { throw new ClassCastException(); }
        if ((!((CallSite) csite).getTarget().type().equals(info[2]))) { throw new WrongMethodTypeException(); }
        return csite;
      } catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    static Object constant(MethodHandle boot, Object... info) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>) info[2]).invoke(boot.invokeWithArguments(info));
      } catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
    /**
     * If the cause is already a LinkageError, it is returned as is. Otherwise the checks run in
     * order and the last match wins: NoSuchMethodException gives NoSuchMethodError, and an
     * unlisted type stays IncompatibleClassChangeError. The new error's cause is e's cause, or e
     * itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) { return (LinkageError)e.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
      if(e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
      if(e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
      error.initCause(( e.getCause() == null ? e : e.getCause() ));
      return error;
    }
    /**
     * Throws t unchanged, checked or not, through an unchecked cast to an inferred type. The
     * RuntimeException return type only lets callers write throw so the path visibly ends.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }

  /**
   * The first call builds the site from the bootstrap handle, this name, a
   * (SystemServiceRegistry$39)void type, the body handle and the int 0. A link error is cached in
   * cell 0 and rethrown on each later call.
   */
  private static void invokeConstructor(SystemServiceRegistry$39 target) {
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(bootstrapInvokeHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$39.class }), constructorHandle(), 0), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
    }
    // Exceptions thrown by the constructor body come back out unwrapped through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap with the five-parameter type from bootstrapInvokeType.
   * Both call sites, in cells 0 and 3, use this handle.
   */
  private static MethodHandle bootstrapInvokeHandle() {
    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
    try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapInvokeType()), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(1, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(1, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInvokeType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch. The
   * resulting handle takes the instance first, type (SystemServiceRegistry$39)void, which equals
   * the site type checked in Linkage.site.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
    try {
      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$39.class, "$$robo$$android_app_SystemServiceRegistry_39$__constructor__", MethodType.methodType(void.class), SystemServiceRegistry$39.class), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(2, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(2, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Links the same way as invokeConstructor but in cell 3. invokeExact needs the exact type
   * (SystemServiceRegistry$39, ContextImpl)SerialManager, which the cast on the result supplies.
   */
  private static SerialManager invokeCreateService(SystemServiceRegistry$39 target, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(bootstrapInvokeHandle(), MethodHandles.lookup(), "createService", MethodType.methodType(SerialManager.class, new Class<?>[] {SystemServiceRegistry$39.class, ContextImpl.class }), createServiceHandle(), 0), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
    }
    try {
      return (SerialManager) ((CallSite) linked.get()).getTarget().invokeExact(target, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
    try {
      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$39.class, "$$robo$$android_app_SystemServiceRegistry_39$createService", MethodType.methodType(SerialManager.class, new Class<?>[] {ContextImpl.class }), SystemServiceRegistry$39.class), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(4, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(4, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Links through bootstrapInit with only a lookup, a name and a type, with no target handle, and
   * caches the result in cell 5. The call's result becomes __robo_data__.
   */
  private static java.lang.Object initializing(SystemServiceRegistry$39 target) {
    Linkage linked = Linkage.cells.get(5);
    if(linked == null) {
    try {
      linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(java.lang.Object.class, new Class<?>[] {SystemServiceRegistry$39.class})), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(5, null, error);
    }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if(linked == null) {
    try {
      linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class})), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(6, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(6, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

}
