/*
 * A Runnable that reports a conference disconnect: its run ends in
 * callback.onDisconnected(conference, disconnectCause), using the values given to the constructor.
 * Neither construction nor run calls its private body directly. Each goes through a CallSite that
 * InvokeDynamicSupport.bootstrap makes from a handle to that body, so the call site's target
 * decides what executes. Object data comes from a separate initializing call site. Each handle,
 * call site or resolution error is resolved once per slot and kept in the static Linkage$.cells,
 * which all instances share.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConference$7 implements Runnable, ShadowedObject {
   /**
    * Set by $$robo$init to whatever the initializing call site returns; transient, so Java
    * serialization skips it.
    */
   public transient Object __robo_data__;
   RemoteConference.Callback callback;
   RemoteConference conference;
   DisconnectCause disconnectCause;
   /**
    * Holds the enclosing RemoteConference; the run body reads only the other three fields.
    */
   RemoteConference remoteConference;

   private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, DisconnectCause disconnectCause) {
      this.$$robo$$android_telecom_RemoteConference_7$__constructor__(outer, callback, conference, disconnectCause);
   }

   /**
    * Empty body. The handle cached in slot 2 points here, so when the constructor call site
    * targets that handle, construction adds nothing beyond the fields already assigned.
    */
   private void $$robo$$android_telecom_RemoteConference_7$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, DisconnectCause disconnectCause) {
   }

   /**
    * Fields are assigned before $$robo$init and the constructor call site run, so both see a fully
    * populated object.
    */
   RemoteConference$7(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, DisconnectCause disconnectCause) {
      this.remoteConference = outer;
      this.callback = callback;
      this.conference = conference;
      this.disconnectCause = disconnectCause;
      this.$$robo$init();
      this.callConstructor(this, outer, callback, conference, disconnectCause);
   }

   /**
    * Runs through the call site in slot 3, so the bootstrap's chosen target decides what happens,
    * not necessarily the private run body.
    */
   public void run() {
      this.callRun(this);
   }

   /**
    * On an instance from the no-argument constructor, callback is null, so this line throws
    * NullPointerException.
    */
   private final void $$robo$$android_telecom_RemoteConference_7$run() {
      this.callback.onDisconnected(this.conference, this.disconnectCause);
   }

   public RemoteConference$7() {
      this.$$robo$init();
   }

   /**
    * The null check keeps an existing value, so repeat calls do not reinitialize; if the
    * initializing target returned null, the next call tries again.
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
    * Resolves slot 0 on first use. site runs the bootstrap with the constructor handle and rejects
    * a call site whose target type differs from constructorType. A failure is stored as well, so
    * later calls rethrow that error instead of retrying.
    */
   private static void callConstructor(RemoteConference$7 self, RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference, DisconnectCause disconnectCause) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, null, error);
         }
      }

      // invokeExact needs the static argument and result types here to equal constructorType
      // exactly: five arguments and a void result.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, conference, disconnectCause);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Slot 1 holds the bootstrap handle that the constructor and run call sites share, so it is
    * looked up once per class.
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
      // Matches the bootstrap's signature: lookup, name, call type, implementation handle and an
      // int, which the call sites fill with 0.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      // Begins with the receiver type because findSpecial prepends the receiver to
      // constructorImplType; the two must line up for the target-type check in site to pass.
      Class[] parameters = new Class[]{RemoteConference$7.class, RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class, DisconnectCause.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if(linked == null) {
         try {
            // findSpecial, with this class as the special caller, binds the private method without
            // virtual dispatch, giving type (RemoteConference$7, RemoteConference, Callback,
            // RemoteConference, DisconnectCause)void.
            linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(RemoteConference$7.class, "$$robo$$android_telecom_RemoteConference_7$__constructor__", constructorImplType(), RemoteConference$7.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(2, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class, DisconnectCause.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static void callRun(RemoteConference$7 self) {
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
      Class[] parameters = new Class[]{RemoteConference$7.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle runHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(RemoteConference$7.class, "$$robo$$android_telecom_RemoteConference_7$run", runImplType(), RemoteConference$7.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(4, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * No parameters; the receiver that findSpecial adds turns this into (RemoteConference$7)void,
    * which equals runType.
    */
   private static MethodType runImplType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Slot 5 is built from bootstrapInit, which takes only lookup, name and type and no
    * implementation handle; its target returns the object stored as __robo_data__.
    */
   private static Object callInitializing(RemoteConference$7 self) {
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
      Class[] parameters = new Class[]{RemoteConference$7.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /** Caches each resolved call site or handle, or the error from resolving it, in a fixed slot. */
   private static final class Linkage$ {
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
       * handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty slot. A thread that loses the race returns the
       * winner's entry, so all callers agree on one value or one error per slot.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      /**
       * A stored error is thrown on every request, so a failed resolution keeps failing with the
       * same error object.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the expected call type; for run it is (RemoteConference$7)void. The
       * ClassCastException and WrongMethodTypeException thrown here are not Errors, so the catch
       * below wraps them in BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Needs a bootstrap with at least two parameters and Lookup first; identity on the
            // class in arguments[2] casts the produced value to that type.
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
       * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
       * returned as is. Otherwise NoSuchMethodException becomes NoSuchMethodError and
       * IllegalAccessException becomes IllegalAccessError, with IncompatibleClassChangeError as
       * the fallback.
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
