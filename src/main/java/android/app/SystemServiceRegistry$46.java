/*
 * Builds an RttManager for a context by fetching the "rttmanager" binder from ServiceManager,
 * wrapping it as an IRttManager, and pairing it with the context's outer context. The constructor
 * and createService do not run that body themselves. Each one goes through a CallSite that one of
 * InvokeDynamicSupport's bootstrap methods builds once. The CallSite is given a handle to the
 * matching private $$robo$$ method and is cached in a static Linkage slot. The constructor first
 * fills __robo_data__ through the "initializing" call site and only then links the constructor
 * site. A resolution failure is stored in its slot and thrown again on every later use.
 */
package android.app;

import android.net.wifi.IRttManager;
import android.net.wifi.RttManager;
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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings({"UnusedDeclaration"})
public class SystemServiceRegistry$46
    extends SystemServiceRegistry.CachedServiceFetcher<RttManager>
    implements ShadowedObject
{

  // Implementation handle that constructorHandle passes to the constructor call site; it is empty,
  // so construction sets no state other than what $$robo$init assigns.
  private void $$robo$$android_app_SystemServiceRegistry_46$__constructor__() {}

  // Body that linkCreateService reaches through slot 3's call site; createServiceHandle finds it
  // with findSpecial, so the call is not dispatched virtually.
  private final RttManager $$robo$$android_app_SystemServiceRegistry_46$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService("rttmanager");
    IRttManager service = IRttManager.Stub.asInterface(b);
    // The manager gets ctx's outer context rather than ctx itself, paired with the interface that
    // asInterface built from the binder.
    return new RttManager(ctx.getOuterContext(), service);
  }

  private void __constructor__() { $$robo$$android_app_SystemServiceRegistry_46$__constructor__(); }

  // $$robo$init runs before linkConstructor, so __robo_data__ is already set when the constructor
  // call site's target receives this instance.
  SystemServiceRegistry$46() { $$robo$init(); linkConstructor(this); }

  @Override
  public RttManager createService(ContextImpl impl) { return linkCreateService(this, impl); }

  @Override
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInitializing(this); } }

  @Override
  public Object $$robo$getData() { return __robo_data__; }

  // Holds the object returned by the "initializing" call site; transient keeps it out of Java
  // serialization.
  public transient Object __robo_data__;

  // Uses slot 0. When the slot is empty it builds the site from the shared bootstrap handle, the
  // name "__constructor__", type (SystemServiceRegistry$46)void, the private body's handle and 0.
  // A LinkageError raised while building is stored instead, so later calls throw it without trying
  // again.
  private static void linkConstructor(SystemServiceRegistry$46 receiver) {
    Linkage<Object> linkage = (Linkage<Object>) Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.<Object>keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError exception) {
        linkage = Linkage.<Object>keep(0, null, exception);
      }
    }
    try {
      // get throws any stored error. The catch hands every Throwable to pass, which rethrows it as
      // is, so checked throwables from the target escape without being wrapped.
      CallSite site = (CallSite) linkage.get();
      site.getTarget().invokeExact(receiver);
    } catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
  }

  // Finds InvokeDynamicSupport.bootstrap once and stores it in slot 1; both the constructor and
  // createService sites use this handle. Reflective failures go through failure so that only
  // LinkageErrors are stored.
  private static MethodHandle bootstrapHandle() {
    Linkage<MethodHandle> linkage = (Linkage<MethodHandle>) Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.<MethodHandle>keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.<MethodHandle>keep(1, null, Linkage.failure(exception));
      } catch (LinkageError exception) {
        linkage = Linkage.<MethodHandle>keep(1, null, exception);
      }
    }
    return linkage.get();
  }

  // These five parameters line up with what site receives: lookup, name, site type, implementation
  // handle and the trailing int 0.
  private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }); }

  private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, new Class<?>[] { SystemServiceRegistry$46.class }); }

  // Slot 2 holds the private empty body. findSpecial with this class as the caller gives an exact,
  // non-virtual handle of type (SystemServiceRegistry$46)void.
  private static MethodHandle constructorHandle() {
    Linkage<MethodHandle> linkage = (Linkage<MethodHandle>) Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.<MethodHandle>keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$46.class, "$$robo$$android_app_SystemServiceRegistry_46$__constructor__", noArgType(), SystemServiceRegistry$46.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.<MethodHandle>keep(2, null, Linkage.failure(exception));
      } catch (LinkageError exception) {
        linkage = Linkage.<MethodHandle>keep(2, null, exception);
      }
    }
    return linkage.get();
  }

  private static MethodType noArgType() { return MethodType.methodType(Void.TYPE, new Class<?>[] { }); }

  // Uses slot 3, which is built like slot 0 but with the name "createService" and
  // createServiceHandle as the implementation.
  private static RttManager linkCreateService(SystemServiceRegistry$46 receiver, ContextImpl ctx) {
    Linkage<Object> linkage = (Linkage<Object>) Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.<Object>keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", linkCreateServiceType(), createServiceHandle(), 0), null);
      } catch (LinkageError exception) {
        linkage = Linkage.<Object>keep(3, null, exception);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      // invokeExact needs the exact type (SystemServiceRegistry$46, ContextImpl)RttManager; site
      // has already checked the target against that type, and the cast makes the call's return
      // type match it.
      return (RttManager) site.getTarget().invokeExact(receiver, ctx);
    } catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
  }

  private static MethodType linkCreateServiceType() { return MethodType.methodType(RttManager.class, new Class<?>[] { SystemServiceRegistry$46.class, ContextImpl.class }); }

  private static MethodHandle createServiceHandle() {
    Linkage<MethodHandle> linkage = (Linkage<MethodHandle>) Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.<MethodHandle>keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$46.class, "$$robo$$android_app_SystemServiceRegistry_46$createService", createServiceType(), SystemServiceRegistry$46.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.<MethodHandle>keep(4, null, Linkage.failure(exception));
      } catch (LinkageError exception) {
        linkage = Linkage.<MethodHandle>keep(4, null, exception);
      }
    }
    return linkage.get();
  }

  private static MethodType createServiceType() { return MethodType.methodType(RttManager.class, new Class<?>[] { ContextImpl.class }); }

  // Uses slot 5. It is bootstrapped through bootstrapInit with only a lookup, the name
  // "initializing" and type (SystemServiceRegistry$46)Object, with no implementation handle.
  private static Object linkInitializing(SystemServiceRegistry$46 receiver) {
    Linkage<Object> linkage = (Linkage<Object>) Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.<Object>keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError exception) {
        linkage = Linkage.<Object>keep(5, null, exception);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      return (Object) site.getTarget().invokeExact(receiver);
    } catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
  }

  // Slot 6 holds InvokeDynamicSupport.bootstrapInit, which takes three parameters, unlike the five
  // that bootstrap takes.
  private static MethodHandle initBootstrapHandle() {
    Linkage<MethodHandle> linkage = (Linkage<MethodHandle>) Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.<MethodHandle>keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.<MethodHandle>keep(6, null, Linkage.failure(exception));
      } catch (LinkageError exception) {
        linkage = Linkage.<MethodHandle>keep(6, null, exception);
      }
    }
    return linkage.get();
  }

  private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }

  private static MethodType initializingType() { return MethodType.methodType(Object.class, new Class<?>[] { SystemServiceRegistry$46.class }); }

  // Result of one lazy resolution, either a value or an error. The seven cells are slots 0 to 6:
  // constructor site, bootstrap, constructor body, createService site, createService body,
  // initializing site and init bootstrap.
  private static final class Linkage<T> {

    static final AtomicReferenceArray<Linkage<?>> cells = new AtomicReferenceArray<>(7);

    final T value;

    final LinkageError error;

    Linkage(T value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static <T> Linkage<T> keep(int index, T value, LinkageError error) {
      Linkage<T> kept = new Linkage<>(value, error);
      // Installs only into an empty slot and then reads the slot back, so racing threads all use
      // the first Linkage stored, even when a losing thread had resolved successfully and the
      // winner had stored an error.
      cells.compareAndSet(index, null, kept);
      @SuppressWarnings("unchecked")
      Linkage<T> linkage = (Linkage<T>) cells.get(index);
      return linkage;
    }

    T get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with all the arguments, where arguments[2] is the expected MethodType.
     * For example, for createService the arguments are (lookup, "createService", type, handle, 0),
     * and the target's type must equal the type at index 2. Errors pass through unchanged, and any
     * other throwable becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = (Object) bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires the bootstrap to take at least two parameters with a Lookup first. It then runs the
     * bootstrap and passes the result through an identity handle of class arguments[2], which
     * checks and converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke((Object) bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
     * exception maps to IncompatibleClassChangeError. The new error's cause is the original cause,
     * or the exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError mapped =
          new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(exception.getMessage());
      }
      mapped.initCause(exception.getCause() == null ? exception : exception.getCause());
      return mapped;
    }

    @SuppressWarnings({ "unchecked", "ThrowSpecifiesExceptionTypes" })
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
