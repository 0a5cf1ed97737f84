/*
 * Runtime exception whose String constructor, after the AndroidRuntimeException super call, routes
 * its body through a lazily bootstrapped CallSite from Robolectric's InvokeDynamicSupport. Each
 * slot in Linkage.cells holds a resolved handle, a call site or the LinkageError that linking
 * produced, and that entry is reused by every later call. Both constructors fill __robo_data__
 * through $$robo$init, which runs the init site once per instance.
 */
package android.view;

import android.util.AndroidRuntimeException;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WindowLeaked extends AndroidRuntimeException
    implements ShadowedObject {
  /**
   * Empty body for the String constructor's call site; the message has already been handed to
   * super(msg).
   */
  private void $$robo$$android_view_WindowLeaked$__constructor__(String msg) {
  };
  private void __constructor__(String msg) {
    $$robo$$android_view_WindowLeaked$__constructor__(msg);
  };
  /**
   * super(msg) comes first as Java requires. The data is then initialized, and the message is
   * forwarded to the site in cell 0, of type (WindowLeaked, String)void.
   */
  public WindowLeaked(String msg) {
    super(msg);
    $$robo$init();
    linkConstructor(this, msg);
  }
  
  /**
   * Builds an exception with no message; only the init site runs here.
   */
  public WindowLeaked() {
    $$robo$init();
  }
  
  /**
   * Throwable is Serializable, so transient keeps this per-instance data out of serialized
   * exceptions; null means not yet initialized.
   */
  public transient Object __robo_data__;
  
  /**
   * Overrides the superclass hook so this class's own init site in cell 3 supplies the data; the
   * null check keeps any value already present.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Resolves cell 0 at most once, asking the cell 1 bootstrap for a "__constructor__" site of type
   * (WindowLeaked, String)void with the cell 2 impl handle and int 0. A LinkageError is cached, so
   * every later construction rethrows it.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static void linkConstructor(
      WindowLeaked instance, String msg) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(
            WindowLeaked.bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            WindowLeaked.constructorType(),
            WindowLeaked.constructorHandle(),
            0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(0, null, err);
      }
    }
    // msg is passed through as given, null included; any Throwable from the target leaves
    // unchanged via pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, msg);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
  }
  
  /**
   * Cell 1 caches the five-argument InvokeDynamicSupport.bootstrap handle; a lookup failure is
   * converted and cached, so get() throws it on each call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap",
            WindowLeaked.bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }
  
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] { WindowLeaked.class, String.class });
  }
  
  /**
   * Cell 2: findSpecial prepends the WindowLeaked receiver, turning (String)void into
   * (WindowLeaked, String)void to match constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            WindowLeaked.class, "$$robo$$android_view_WindowLeaked$__constructor__",
            WindowLeaked.constructorImplType(), WindowLeaked.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class<?>[] { String.class });
  }
  
  /**
   * Cell 3 links the three-argument bootstrapInit to a site of type (WindowLeaked)Object whose
   * result becomes __robo_data__.
   */
  @SuppressWarnings({"wrongcode", "unchecked"})
  private static Object linkInit(
      WindowLeaked instance) {
    Object ret;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(
            WindowLeaked.bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            WindowLeaked.initType()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(3, null, err);
      }
    }
    try {
      ret = ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable err) {
      throw Linkage.pass(err);
    }
    return (Object) ret;
  }
  
  /**
   * Cell 4 caches the bootstrapInit handle, with the same failure caching as cell 1.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit",
            WindowLeaked.bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError err) {
        linkage = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] { WindowLeaked.class });
  }
  
  /**
   * Five static cells, indexes 0 to 4, shared by all instances. Each holds a handle or call site,
   * or the LinkageError that replaced it.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Only an empty cell is written, and the cell is re-read afterwards, so racing threads all end
     * up using the first stored outcome.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(i, null, linkage);
      return cells.get(i);
    }
    
    Object get() {
      if (error != null) throw error;
      return value;
    }
    
    /**
     * args[2] is the expected MethodType. A non-CallSite result or a mismatched target type is
     * rejected, and every non-Error throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bsm, Object... args) {
      try {
        Object res = bsm.invokeWithArguments(args);
        if (!(res instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) res).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return res;
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    
    static Object constant(MethodHandle bsm, Object... args) {
      try {
        if (bsm.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable err) {
        throw new BootstrapMethodError(err);
      }
    }
    
    /**
     * e.g. IllegalAccessException becomes IllegalAccessError carrying its message; a LinkageError
     * cause is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
      error.initCause(failure.getCause() == null ? failure : failure.getCause());
      return error;
    }
    
    /**
     * Unchecked, erased cast rethrows err unwrapped; the return type only lets callers write
     * throw.
     */
    @SuppressWarnings({"unchecked", "unused"})
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
      throw (T) err;
    }
  }
}
