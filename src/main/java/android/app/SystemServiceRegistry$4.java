/*
 * Creates the ActivityManager returned by this cached service fetcher from the context's outer
 * context and its main thread's handler. The constructor and createService both dispatch through
 * lazily linked call sites whose targets are private $$robo$$ methods holding the real bodies. The
 * static Linkage cells cache each call site, method handle or link failure for every instance of
 * this class. $$robo$init must run before the constructor call site so that __robo_data__ is
 * already set.
 */
package android.app;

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
public class SystemServiceRegistry$4 extends SystemServiceRegistry.CachedServiceFetcher<ActivityManager> implements ShadowedObject{
/**
 * Empty constructor body. Its exact name is what constructorHandle resolves.
 */
private void $$robo$$android_app_SystemServiceRegistry_4$__constructor__() {
}

/**
 * Reached through the call site in cell 3. The outer context, not the ContextImpl itself, is what
 * the ActivityManager receives.
 */
private final ActivityManager $$robo$$android_app_SystemServiceRegistry_4$createService(ContextImpl ctx) {
    // The handler comes from the main thread object that this ContextImpl holds in mMainThread.
    return new ActivityManager(ctx.getOuterContext(),
            ctx.mMainThread.getHandler());
  }

    private void __constructor__() {
    this.$$robo$$android_app_SystemServiceRegistry_4$__constructor__();
  }

/**
 * $$robo$init runs first, so __robo_data__ is set before invokeConstructor runs the body through
 * cell 0.
 */
SystemServiceRegistry$4()  {
    $$robo$init();

    invokeConstructor(this);
  }

    /**
     * Delegates to invokeCreateService and does no work here.
     */
    @Override
    public ActivityManager createService(ContextImpl impl) {
    return invokeCreateService(this, impl);
  }

  /**
   * Holds what initializing returned. It stays null until $$robo$init runs and is skipped by Java
   * serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * The null check keeps the first data object even if this is called again.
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
     * Seven cells, one per linked item: call sites at 0, 3 and 5; method handles at 1, 2, 4 and 6.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
    /**
     * Only the first value stored in a slot survives, so concurrent linkers all return the same
     * Linkage, whether it holds a value or an error.
     */
    static Linkage keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new Linkage(value, error));
      return cells.get(n);
    }
    /**
     * A stored error is rethrown each time, so a failed link never retries.
     */
    Object get() { if(error != null) { throw error; } return value; }
    /**
     * A bootstrap result passes only if it is a CallSite whose target type equals info[2]. Any
     * checked throwable is wrapped in BootstrapMethodError.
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
     * For example, an IllegalAccessException without a LinkageError cause becomes an
     * IllegalAccessError whose cause is the exception itself.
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
     * Rethrows any throwable without wrapping. Callers write throw before it only to end the path.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }

  /**
   * The site type (SystemServiceRegistry$4)void must match the body handle from constructorHandle,
   * or Linkage.site throws WrongMethodTypeException, which is then cached in cell 0.
   */
  private static void invokeConstructor(SystemServiceRegistry$4 target) {
    Linkage linked = Linkage.cells.get(0);
    if(linked == null) {
    try {
      linked = Linkage.keep(0, Linkage.site(bootstrapInvokeHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$4.class }), constructorHandle(), 0), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(0, null, error);
    }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Lookup failures are turned into LinkageErrors by Linkage.failure and cached in cell 1 like a
   * value.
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
   * findSpecial binds the private body directly with the receiver as the first parameter, giving
   * the (SystemServiceRegistry$4)void type the call site expects.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
    try {
      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$4.class, "$$robo$$android_app_SystemServiceRegistry_4$__constructor__", MethodType.methodType(void.class), SystemServiceRegistry$4.class), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(2, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(2, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 3 holds the site typed (SystemServiceRegistry$4, ContextImpl)ActivityManager. The cast on
   * the result keeps invokeExact's call type identical to it.
   */
  private static ActivityManager invokeCreateService(SystemServiceRegistry$4 target, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if(linked == null) {
    try {
      linked = Linkage.keep(3, Linkage.site(bootstrapInvokeHandle(), MethodHandles.lookup(), "createService", MethodType.methodType(ActivityManager.class, new Class<?>[] {SystemServiceRegistry$4.class, ContextImpl.class }), createServiceHandle(), 0), null);
    } catch (LinkageError error) {
      linked = Linkage.keep(3, null, error);
    }
    }
    try {
      return (ActivityManager) ((CallSite) linked.get()).getTarget().invokeExact(target, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves the private createService body as a handle taking the instance and a ContextImpl and
   * returning ActivityManager.
   */
  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
    try {
      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$4.class, "$$robo$$android_app_SystemServiceRegistry_4$createService", MethodType.methodType(ActivityManager.class, new Class<?>[] {ContextImpl.class }), SystemServiceRegistry$4.class), null);
    } catch (ReflectiveOperationException error) {
      linked = Linkage.keep(4, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linked = Linkage.keep(4, null, error);
    }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Uses bootstrapInitHandle, with no target handle or int argument. The call site is cached in
   * cell 5 and invoked with the instance.
   */
  private static java.lang.Object initializing(SystemServiceRegistry$4 target) {
    Linkage linked = Linkage.cells.get(5);
    if(linked == null) {
    try {
      linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(java.lang.Object.class, new Class<?>[] {SystemServiceRegistry$4.class})), null);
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

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit with a three-parameter (Lookup, String,
   * MethodType)CallSite type and caches it in cell 6.
   */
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
