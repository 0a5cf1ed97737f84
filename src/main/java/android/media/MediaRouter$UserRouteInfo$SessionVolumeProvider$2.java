/*
 * A Runnable that, when run, hands a stored volume-change direction to the volume callback
 * registered on its provider's route, with each entry point routed through call sites built by
 * Robolectric's InvokeDynamicSupport. The constructor stores the provider and direction, fills the
 * per-instance __robo_data__ through linkInit, then dispatches through linkConstructor. run()
 * dispatches through linkRun, whose call site is built from a handle to the private
 * $$robo$$...$run method. Every linked handle and call site is cached once in Linkage.cells under
 * a fixed index, and a linking failure is cached there too and rethrown on every later use.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouter$UserRouteInfo$SessionVolumeProvider$2 implements Runnable, ShadowedObject {
   /**
    * Passed unchanged to onVolumeUpdateRequest; no range check is made here.
    */
   int direction;
   MediaRouter.UserRouteInfo.SessionVolumeProvider volumeProvider;

   private void $$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_2$__constructor__(MediaRouter.UserRouteInfo.SessionVolumeProvider provider, int direction) {
   }

   private final void $$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_2$run() {
      // With no callback registered on the provider's outer route, running does nothing.
      if (this.volumeProvider.this$0.mVcb != null) {
         // Both the route and the callback come from the same mVcb holder, so the request targets
         // the route that callback was registered for.
         this.volumeProvider.this$0.mVcb.vcb.onVolumeUpdateRequest(this.volumeProvider.this$0.mVcb.route, this.direction);
      }

   }

   private void __constructor__(MediaRouter.UserRouteInfo.SessionVolumeProvider provider, int direction) {
      this.$$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_2$__constructor__(provider, direction);
   }

   /**
    * Fields are assigned before $$robo$init and linkConstructor, so both see volumeProvider and
    * direction already set.
    */
   MediaRouter$UserRouteInfo$SessionVolumeProvider$2(MediaRouter.UserRouteInfo.SessionVolumeProvider provider,int direction) {
      this.volumeProvider = provider;
      this.direction = direction;
      this.$$robo$init();
      // Dispatches through the call site cached in cell 0; a linkage error stored there is
      // rethrown on this and every later construction.
      linkConstructor(this, provider, direction);
   }

   @Override
   public void run() {
      linkRun(this);
   }

   /**
    * Leaves volumeProvider null and direction 0 and never calls linkConstructor; only the shadow
    * data is set up.
    */
   public MediaRouter$UserRouteInfo$SessionVolumeProvider$2() {
      this.$$robo$init();
   }

   /**
    * Transient, so it is not serialized; filled at most once per instance by $$robo$init.
    */
   public transient Object __robo_data__;

   protected void $$robo$init() {
      // The null guard makes repeated init calls keep the data already stored instead of linking
      // again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInit(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static void linkConstructor(MediaRouter$UserRouteInfo$SessionVolumeProvider$2 $this, MediaRouter.UserRouteInfo.SessionVolumeProvider provider, int direction) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The argument order fills cell 1 (bootstrapHandle) and cell 2 (constructorHandle)
            // before cell 0; the trailing 0 fills the int slot that bootstrapType ends with.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            // Caching the failure means later constructions rethrow the same error rather than
            // retrying the bootstrap.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact($this, provider, direction);
      } catch (Throwable thrown) {
         // pass rethrows checked throwables unchanged, so the constructor needs no throws clause.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Resolves a static bootstrap of type (Lookup, String, MethodType, MethodHandle, int)
            // returning CallSite.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures become the matching LinkageError, so each cell only ever holds a
            // LinkageError.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      // Receiver first, then provider and int: the exact type Linkage.site checks the built target
      // against.
      Class[] parameters = new Class[]{MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class, MediaRouter.UserRouteInfo.SessionVolumeProvider.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            // findSpecial with this class as caller reaches the private method without virtual
            // dispatch and prepends the receiver, turning (provider, int)void into
            // constructorType's shape.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class, "$$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_2$__constructor__", constructorTargetType(), MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorTargetType() {
      Class[] parameters = new Class[]{MediaRouter.UserRouteInfo.SessionVolumeProvider.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void linkRun(MediaRouter$UserRouteInfo$SessionVolumeProvider$2 $this) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            // Same pattern as the constructor site, filling cells 1 and 4 before cell 3.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact($this);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType runType() {
      Class[] parameters = new Class[]{MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle runHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            // findSpecial prepends the receiver to the no-arg type, giving (this class)void, which
            // equals runType.
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class, "$$robo$$android_media_MediaRouter_UserRouteInfo_SessionVolumeProvider_2$run", noArgVoidType(), MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgVoidType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static Object linkInit(MediaRouter$UserRouteInfo$SessionVolumeProvider$2 $this) {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Init uses the three-argument bootstrapInit, so no target handle or int is passed.
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         // The cast to Object makes the call's type match initType exactly; invokeExact rejects
         // any other return type.
         return (Object)((CallSite)linked.get()).getTarget().invokeExact($this);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{MediaRouter$UserRouteInfo$SessionVolumeProvider$2.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // One lazily filled cell per linked value: either the value or the error met while linking it.
   private static final class Linkage {
      /**
       * Index map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
       * handle, 5 init site, 6 init bootstrap handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError e) {
         this.value = value;
         this.error = e;
      }

      static Linkage keep(int i, Object value, LinkageError e) {
         // compareAndSet only replaces null, so when two threads link at once the first stored
         // entry wins and both return it.
         cells.compareAndSet(i, (Object)null, new Linkage(value, e));
         return (Linkage)cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors, including LinkageErrors raised by the bootstrap, pass through unwrapped.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError. These exception
       * classes are siblings, so at most one branch applies.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the exception's own cause when present, else the exception itself, so
            // the original trace is kept.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         // T is erased, so the cast is unchecked and the throwable leaves as is; the
         // RuntimeException return type lets callers write throw pass(e).
         throw (T)e;
      }
   }
}
