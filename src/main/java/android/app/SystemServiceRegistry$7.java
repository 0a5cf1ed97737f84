/*
 * Supplies a MediaRouter built from a ContextImpl, as a cached service fetcher whose constructor
 * body and createService body run only through call sites linked at run time by Robolectric's
 * InvokeDynamicSupport. The constructor fills __robo_data__ through the "initializing" site before
 * it runs the "__constructor__" site. createService dispatches through the "createService" site,
 * whose direct handle is the private method containing new MediaRouter(ctx). Sites and handles sit
 * in the seven slots of Linkage.cells, shared by all instances and linked once, and a failure to
 * link stays in its slot and is rethrown on later use.
 */
package android.app;

import android.media.MediaRouter;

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
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$7
    extends SystemServiceRegistry.CachedServiceFetcher<MediaRouter>
    implements ShadowedObject
{

    
        /**
         * Filled once by $$robo$init with the result of the "initializing" site; transient, so
         * Java serialization skips it.
         */
        public transient Object __robo_data__;
        
            /**
             * Empty real constructor body, offered to the "__constructor__" bootstrap as its
             * direct handle.
             */
            private void $$robo$$android_app_SystemServiceRegistry_7$__constructor__() {
    }
    
        /**
         * Reached only through the handle in cell 4; every call that lands here creates a new
         * MediaRouter on ctx.
         */
        final
        private MediaRouter $$robo$$android_app_SystemServiceRegistry_7$createService(ContextImpl ctx) {
        return new MediaRouter(ctx);
    }
    
        private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_7$__constructor__();
    }
        /**
         * Initialization precedes the constructor site so __robo_data__ is in place when that site
         * receives this object.
         */
        SystemServiceRegistry$7() {
        this.$$robo$init();
        invokeConstructor(this);
    }
    
            /**
             * Routed through the "createService" call site, so the bootstrap chooses the method
             * that runs.
             */
            public MediaRouter createService(ContextImpl ctx) {
        return invokeCreateService(this, ctx);
    }
    
                    /**
                     * Guarded by the null check, a repeated call keeps the first data.
                     */
                    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }
    
                    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
                /**
                 * First use links cell 0 from lookup, "__constructor__", type
                 * (SystemServiceRegistry$7)void, the direct handle and 0; later calls reuse that
                 * CallSite.
                 */
                private static void invokeConstructor(SystemServiceRegistry$7 target) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                // site turns every non-Error bootstrap failure into BootstrapMethodError, a
                // LinkageError, so it is cached here and get rethrows it on each construction.
                linkage = linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact demands the exact site type, already verified by site.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable error) {
            // Propagates the target's exception unchanged, checked or not.
            throw Linkage.<RuntimeException>pass(error);
        }
    }
    
                /**
                 * Cell 1: the InvokeDynamicSupport.bootstrap handle used by both the constructor
                 * and createService sites.
                 */
                private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Converted to the matching LinkageError so it is cached and thrown like the
                // others.
                linkage = linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
                /**
                 * Lines up with the five constants passed to site: lookup, name, site type, direct
                 * handle and 0.
                 */
                private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    
                private static MethodType constructorType() {
        return MethodType.methodType(void.class, SystemServiceRegistry$7.class);
    }
    
                /**
                 * Cell 2; findSpecial with this class as caller binds directly to this private
                 * method, without virtual dispatch.
                 */
                private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        SystemServiceRegistry$7.class,
                        "$$robo$$android_app_SystemServiceRegistry_7$__constructor__",
                        noArgsVoidType(), SystemServiceRegistry$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
                private static MethodType noArgsVoidType() {
        return MethodType.methodType(void.class);
    }
    
                /**
                 * Cells 3 and 4 follow the same pattern for site type (SystemServiceRegistry$7,
                 * ContextImpl)MediaRouter.
                 */
                private static MediaRouter invokeCreateService(SystemServiceRegistry$7 target,
        ContextImpl ctx) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService",
                            createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (MediaRouter) ((CallSite) linkage.get()).getTarget().invokeExact(target, ctx);
        } catch (Throwable error) {
            throw Linkage.<RuntimeException>pass(error);
        }
    }
    
                /**
                 * Carries the receiver as first parameter, since the site is invoked statically
                 * with target and ctx.
                 */
                private static MethodType createServiceSiteType() {
        return MethodType.methodType(MediaRouter.class, SystemServiceRegistry$7.class, ContextImpl.class);
    }
    
                private static MethodHandle createServiceHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        SystemServiceRegistry$7.class,
                        "$$robo$$android_app_SystemServiceRegistry_7$createService",
                        createServiceType(), SystemServiceRegistry$7.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
                private static MethodType createServiceType() {
        return MethodType.methodType(MediaRouter.class, ContextImpl.class);
    }
    
                /**
                 * Cell 5 is linked by bootstrapInit from only lookup, name and type; its result is
                 * stored as __robo_data__.
                 */
                private static Object invokeInitializing(SystemServiceRegistry$7 target) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                            initializingType()), null);
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
        } catch (Throwable error) {
            throw Linkage.<RuntimeException>pass(error);
        }
    }
    
                private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                    linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError linkageError) {
                linkage = linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }
    
                private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
                private static MethodType initializingType() {
        return MethodType.methodType(Object.class, SystemServiceRegistry$7.class);
    }

/**
 * Each Linkage holds either a linked value or the error raised while linking it.
 */
private static final class Linkage {
    /**
     * Slots 0 to 6, one per site or handle used above; a filled slot is never replaced.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot and the re-read returns its content, so racing
     * threads all share the first stored result.
     */
    @SuppressWarnings("unchecked")
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage) cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Index 2 of constants holds the site type, so for "createService" the target must have type
     * (SystemServiceRegistry$7, ContextImpl)MediaRouter exactly. A wrong result type or mismatch
     * is thrown inside the try and leaves as BootstrapMethodError; Errors are rethrown as they
     * are.
     */
    static Object site(MethodHandle bootstrap, Object... constants) {
      try {
        Object site = bootstrap.invokeWithArguments(constants);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(constants[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The bootstrap must start with a Lookup and take at least two parameters; its result goes
     * through identity on the class in constants[2], which casts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... constants) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) constants[2])
            .invoke(bootstrap.invokeWithArguments(constants));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned directly; otherwise IllegalAccessException with no cause,
     * for example, becomes IllegalAccessError with its message and the exception as cause, and
     * unlisted types such as ClassNotFoundException become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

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
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * With T inferred as RuntimeException, t is rethrown unchanged and undeclared; the return type
     * lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
