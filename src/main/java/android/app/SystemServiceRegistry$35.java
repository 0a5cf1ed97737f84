/*
 * Creates CarrierConfigManager instances for the service registry, but routes both the constructor
 * body and createService through call sites that are linked lazily by hand. Construction first
 * fills the per-instance data field through an initializing call site, then invokes the
 * constructor call site. createService sends each request through a second call site whose target
 * is the private method that builds the manager. Each call site and handle is linked once into a
 * static cell shared by all instances, and a stored linkage failure is rethrown on every later
 * use.
 */
package android.app;

import android.telephony.CarrierConfigManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$35 extends SystemServiceRegistry.CachedServiceFetcher<CarrierConfigManager> implements ShadowedObject{
/**
 * Holds the object returned by the initializing call site. $$robo$init sets it only while it is
 * null, and being transient it is skipped by Java serialization.
 */
public transient java.lang.Object __robo_data__;
private void $$robo$$android_app_SystemServiceRegistry_35$__constructor__() {}
/**
 * Builds a fresh CarrierConfigManager on each call and ignores ctx. createService reaches it
 * through the call site in cell 3, whose target handle in cell 4 binds this method by name.
 */
private final CarrierConfigManager $$robo$$android_app_SystemServiceRegistry_35$createService(ContextImpl ctx) { return new CarrierConfigManager(); }
/**
 * The constructor fills __robo_data__ before invoking the constructor call site, so the data
 * exists whenever the linked target runs. The private __constructor__ calls the empty body
 * directly, without any call site.
 */
private void __constructor__() {$$robo$$android_app_SystemServiceRegistry_35$__constructor__();}SystemServiceRegistry$35() { {
          $$robo$init();
        }
invokeConstructor(this);}
@Override
public CarrierConfigManager createService(ContextImpl ctx) {
return invokeCreateService(this,ctx);
}
@Override
protected void $$robo$init() {
// Only a null field triggers initialization, so a repeated call keeps the existing data object.
if (this.__robo_data__ == null) {
this.__robo_data__ = initializeData(this);
}
}
@Override
public Object $$robo$getData() {
return this.__robo_data__;
}
/**
 * Links the constructor site on first use. A LinkageError is stored in cell 0, while other errors
 * escape uncaught and leave the cell empty, so the next construction retries.
 */
private static final void invokeConstructor(SystemServiceRegistry$35 instance) {
Linkage result = Linkage.cells.get(0);
// The trailing arguments follow bootstrapType in order: lookup, name, site type, target handle,
// then the int 0.
if (result == null) { try {result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);} catch (LinkageError e) {result = Linkage.keep(0, null, e);}
}
try {
((CallSite) result.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {
// pass rethrows the target's Throwable unchanged, checked or not, rather than wrapping it.
throw Linkage.pass(t);
}
}
private static MethodHandle bootstrapHandle() {
Linkage result = Linkage.cells.get(1);
if (result == null) { try {result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);} catch (ReflectiveOperationException e) {result = Linkage.keep(1, null, Linkage.failure(e));} catch (LinkageError e) {result = Linkage.keep(1, null, e);}
}
return (MethodHandle) result.get();
}
/**
 * Describes (Lookup, String, MethodType, MethodHandle, int)CallSite. If this differs from the
 * bootstrap's declared signature, findStatic fails and cell 1 keeps a NoSuchMethodError for good.
 */
private static MethodType bootstrapType() {
Class[] types = new Class[5];
Class type = java.lang.invoke.MethodHandles.Lookup.class;
types[0] = type;
Class type0 = java.lang.String.class;
types[1] = type0;
Class type1 = java.lang.invoke.MethodType.class;
types[2] = type1;
Class type2 = java.lang.invoke.MethodHandle.class;
types[3] = type2;
Class type3 = Integer.TYPE;
types[4] = type3;
Class type4 = java.lang.invoke.CallSite.class;
return java.lang.invoke.MethodType.methodType(type4,types);
}
private static MethodType constructorSiteType() {
Class<?>[] types = new Class[1];
Class type = SystemServiceRegistry$35.class;
types[0] = type;
Class type0 = Void.TYPE;
return java.lang.invoke.MethodType.methodType(type0,types);
}
/**
 * findSpecial, with this class as both owner and special caller, binds the private method without
 * virtual dispatch. It works because MethodHandles.lookup() here has private access.
 */
private static MethodHandle constructorHandle() {
Linkage result = Linkage.cells.get(2);
if (result == null) { try {{
Class caller = SystemServiceRegistry$35.class;
String name = "$$robo$$android_app_SystemServiceRegistry_35$__constructor__";
MethodType constructor = constructorType();
result = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(caller,name,constructor,caller), null);
}} catch (ReflectiveOperationException e) {result = Linkage.keep(2, null, Linkage.failure(e));} catch (LinkageError e) {result = Linkage.keep(2, null, e);}
}
return (MethodHandle) result.get();
}
/**
 * The receiver is left out of this ()void type. findSpecial prepends it, giving
 * (SystemServiceRegistry$35)void, which matches constructorSiteType.
 */
private static MethodType constructorType() {
Class<?>[] types = new Class[0];
Class type = Void.TYPE;
return java.lang.invoke.MethodType.methodType(type,types);
}
private static CarrierConfigManager invokeCreateService(SystemServiceRegistry$35 instance,ContextImpl ctx) {
Linkage result = Linkage.cells.get(3);
if (result == null) { try {result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);} catch (LinkageError e) {result = Linkage.keep(3, null, e);}
}
try {
// The cast fixes the symbolic return type so that invokeExact matches (SystemServiceRegistry$35,
// ContextImpl)CarrierConfigManager exactly.
return (CarrierConfigManager) ((CallSite) result.get()).getTarget().invokeExact(instance,ctx);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}
private static MethodType createServiceSiteType() {
Class[] types = new Class[2];
Class type = SystemServiceRegistry$35.class;
types[0] = type;
Class type0 = ContextImpl.class;
types[1] = type0;
Class type1 = CarrierConfigManager.class;
return java.lang.invoke.MethodType.methodType(type1,types);
}
private static MethodHandle createServiceHandle() {
Linkage result = Linkage.cells.get(4);
if (result == null) { try {{
Class caller = SystemServiceRegistry$35.class;
String name = "$$robo$$android_app_SystemServiceRegistry_35$createService";
MethodType constructor = createServiceType();
result = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(caller,name,constructor,caller), null);
}} catch (ReflectiveOperationException e) {result = Linkage.keep(4, null, Linkage.failure(e));} catch (LinkageError e) {result = Linkage.keep(4, null, e);}
}
return (MethodHandle) result.get();
}
private static MethodType createServiceType() {
Class<?>[] types = new Class[1];
Class type = ContextImpl.class;
types[0] = type;
Class type0 = CarrierConfigManager.class;
return java.lang.invoke.MethodType.methodType(type0,types);
}
/**
 * The initializing site is bootstrapped through bootstrapInit with only a lookup, a name and a
 * type, so no target handle from this class is supplied.
 */
private static java.lang.Object initializeData(SystemServiceRegistry$35 instance) {
Linkage result = Linkage.cells.get(5);
if (result == null) { try {result = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);} catch (LinkageError e) {result = Linkage.keep(5, null, e);}
}
try {
return (java.lang.Object) ((CallSite) result.get()).getTarget().invokeExact(instance);
} catch (Throwable t) {
throw Linkage.pass(t);
}
}
private static MethodHandle bootstrapInitHandle() {
Linkage result = Linkage.cells.get(6);
if (result == null) { try {result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);} catch (ReflectiveOperationException e) {result = Linkage.keep(6, null, Linkage.failure(e));} catch (LinkageError e) {result = Linkage.keep(6, null, e);}
}
return (MethodHandle) result.get();
}
private static MethodType bootstrapInitType() {
Class[] types = new Class[3];
Class type = java.lang.invoke.MethodHandles.Lookup.class;
types[0] = type;
Class type0 = java.lang.String.class;
types[1] = type0;
Class type1 = java.lang.invoke.MethodType.class;
types[2] = type1;
Class type2 = java.lang.invoke.CallSite.class;
return java.lang.invoke.MethodType.methodType(type2,types);
}
private static MethodType initializingType() {
Class<?>[] types = new Class[1];
Class type = SystemServiceRegistry$35.class;
types[0] = type;
Class type0 = java.lang.Object.class;
return java.lang.invoke.MethodType.methodType(type0,types);
}

  // Lazily linked call sites and method handles, one per cell; a linkage failure is kept and rethrown.
  private static final class Linkage {

    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 createService site, 4
     * createService target, 5 initializing site, 6 bootstrapInit. Being static, they are shared by
     * every instance.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

    final Object value;
    final java.lang.LinkageError error;

    Linkage(Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a slot. Returning the slot's content makes
     * racing threads use that winner, and a stored failure is never replaced.
     */
    static Linkage keep(int slot, Object value, java.lang.LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and rejects a result that is not a CallSite, or one whose target type
     * differs from args[2], the requested site type.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (java.lang.Error ex) {
        throw ex;
      } catch (java.lang.Throwable ex) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error ex) {
        throw ex;
      } catch (java.lang.Throwable ex) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    /**
     * Maps a reflective failure to the matching error, for example NoSuchMethodException to
     * NoSuchMethodError, falling back to IncompatibleClassChangeError. A cause that is already a
     * LinkageError is returned as is.
     */
    static java.lang.LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) ex.getCause();
      }
      java.lang.LinkageError err = new java.lang.IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof java.lang.IllegalAccessException) {
        err = new java.lang.IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof java.lang.NoSuchMethodException) {
        err = new java.lang.NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof java.lang.NoSuchFieldException) {
        err = new java.lang.NoSuchFieldError(ex.getMessage());
      }
      err.initCause(ex.getCause() == null ? ex : ex.getCause());
      return err;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
