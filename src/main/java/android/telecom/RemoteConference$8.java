/*
 * A Runnable that delivers an extras change: its run ends in callback.onExtrasChanged(conference,
 * extras), using the Bundle given to the constructor. The constructor stores its four arguments,
 * sets up object data through an initializing call site, then enters a constructor call site. run
 * likewise dispatches through a call site built by InvokeDynamicSupport.bootstrap around a handle
 * to the private run body. The handles, call sites and resolution errors sit in one static
 * seven-slot array, filled lazily and never replaced once set.
 */
package android.telecom;

import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$8 implements Runnable, ShadowedObject {
   /**
    * Filled once by $$robo$init from the initializing call site and returned unchanged by
    * $$robo$getData.
    */
   public transient Object __robo_data__;
   RemoteConference.Callback callback;
   RemoteConference conference;
   Bundle extras;
   RemoteConference remoteConference;

   private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, Bundle extras) {
      this.$$robo$$android_telecom_RemoteConference_8$__constructor__(outer, callback, conference, extras);
   }

   /**
    * Does nothing. With slot 2's handle as the call site's target, the constructor call ends here
    * without touching any field.
    */
   private void $$robo$$android_telecom_RemoteConference_8$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, Bundle extras) {
   }

   /**
    * The assignments precede $$robo$init and callConstructor, so the initializing and constructor
    * targets can read callback, conference and extras.
    */
   RemoteConference$8(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, Bundle extras) {
      this.remoteConference = outer;
      this.callback = callback;
      this.conference = conference;
      this.extras = extras;
      this.$$robo$init();
      this.callConstructor(this, outer, callback, conference, extras);
   }

   /**
    * Delegates to the slot 3 call site; what runs is that site's target, which the bootstrap
    * picked.
    */
   public void run() {
      this.callRun(this);
   }

   /**
    * The call passes the stored Bundle itself; callback must be non-null, so an instance made with
    * the no-argument constructor throws NullPointerException here.
    */
   private final void $$robo$$android_telecom_RemoteConference_8$run() {
      this.callback.onExtrasChanged(this.conference, this.extras);
   }

   public RemoteConference$8() {
      this.$$robo$init();
   }

   /**
    * Runs the initializing call site only while __robo_data__ is null; a non-null result is kept
    * for later calls.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = this.callInitializing(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Slot 0 is resolved at most once: a BootstrapMethodError from site, or an error from the
    * bootstrap or constructor handle lookup, is cached and rethrown by linked.get() on each later
    * construction.
    */
   private static void callConstructor(RemoteConference$8 self, RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, Bundle extras) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, null, error);
         }
      }

      // The exact invocation requires these static types to match (RemoteConference$8,
      // RemoteConference, Callback, RemoteConference, Bundle)void.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, conference, extras);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Resolved once into slot 1 and reused by both callConstructor and callRun.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The trailing int parameter receives the 0 passed as the last argument at each
      // bootstrap-based call site.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      // The extra first entry is the receiver, which findSpecial adds to constructorImplType;
      // without it the equality check in site would fail.
      Class[] parameters = new Class[]{RemoteConference$8.class, RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class, Bundle.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if(linked == null) {
         try {
            // Binds the private body directly; the special caller is this class, so no override
            // can be chosen instead.
            linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(RemoteConference$8.class, "$$robo$$android_telecom_RemoteConference_8$__constructor__", constructorImplType(), RemoteConference$8.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(2, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class, Bundle.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Slot 3 follows the same order as slot 0: take the bootstrap from slot 1 and the run handle
    * from slot 4, build the site, then cache it.
    */
   private static void callRun(RemoteConference$8 self) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType runType() {
      Class[] parameters = new Class[]{RemoteConference$8.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle runHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(RemoteConference$8.class, "$$robo$$android_telecom_RemoteConference_8$run", runImplType(), RemoteConference$8.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(4, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Empty; with the receiver prepended by findSpecial the handle type is
    * (RemoteConference$8)void, equal to runType.
    */
   private static MethodType runImplType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * This site's target receives the instance and returns the object kept in __robo_data__;
    * initializingType fixes that shape as (RemoteConference$8)Object.
    */
   private static Object callInitializing(RemoteConference$8 self) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage$.keep(5, Linkage$.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Slot 6 holds bootstrapInit, whose three-parameter signature is given by bootstrapInitType.
    */
   private static MethodHandle initHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(6, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initializingType() {
      Class[] parameters = new Class[]{RemoteConference$8.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /** Caches each resolved call site or handle, or the error from resolving it, in a fixed slot. */
   private static final class Linkage$ {
      /**
       * Seven slots, one per lazily resolved item: 0 and 3 and 5 are call sites, 1 and 6 are
       * bootstrap handles, and 2 and 4 are implementation handles.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first stored entry wins; the reread returns that entry even when this call's own entry
       * was discarded.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      /**
       * Returns the cached value, or throws the cached error whenever one was stored.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Arguments run: lookup, name, MethodType, then any extras. A result that is not a CallSite,
       * or whose target type is not equal to that MethodType, surfaces as BootstrapMethodError
       * through the outer catch.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Errors pass through unchanged; any other throwable from the bootstrap or the cast becomes
       * the cause of a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Reflective failures are mapped by type: IllegalAccessException to IllegalAccessError,
       * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and
       * any other to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the reflective exception's own cause when there is one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      /** Rethrows any throwable without declaring it. */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
