/*
 * Writes an in-memory byte stream of daily battery items to the owning BatteryStatsImpl's daily
 * file on a Runnable's run(). Robolectric's InvokeDynamicSupport sits between each entry point and
 * its body. The constructor stores the owner and stream, sets up __robo_data__, and then reaches
 * the private $$robo$$ constructor body through a bootstrapped call site. run() reaches the
 * private $$robo$$ run body the same way, and that body does the locked file write. Each call site
 * and method handle is linked on first use and cached in a static Linkage$ cell, so later calls
 * reuse it and a cached linkage failure is rethrown every time.
 */
package com.android.internal.os;

import android.os.FileUtils;
import android.util.Slog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BatteryStatsImpl$1 implements Runnable, ShadowedObject {
   /**
    * Per-instance data returned by the "initializing" call site; transient, so Java serialization
    * skips it.
    */
   public transient Object __robo_data__;
   /**
    * Bytes already gathered by whoever built this Runnable; run() copies the whole buffer into the
    * daily file in one writeTo call.
    */
   ByteArrayOutputStream memStream;
   /**
    * Owner whose mCheckinFile serves as the lock and whose mDailyFile is the write target; run()
    * dereferences it, so the no-arg constructor leaves an instance that cannot write.
    */
   BatteryStatsImpl batteryStats;

   @Override
   public void run() {
      // The target that runs is whatever CallSite InvokeDynamicSupport.bootstrap built from
      // handle$2 for cell 3, not a direct call to the $$robo$$ run body.
      site$1(this);
   }

   private void $$robo$$com_android_internal_os_BatteryStatsImpl_1$__constructor__(BatteryStatsImpl impl, ByteArrayOutputStream stream) {
   }

   // Writes the collected daily items to the daily file, rolling back on failure.
   private final void $$robo$$com_android_internal_os_BatteryStatsImpl_1$run() {
      // Holds the monitor of batteryStats.mCheckinFile across the whole write, so this write is
      // serialized against any other block that synchronizes on that same object.
      Object lock = batteryStats.mCheckinFile;
      synchronized(lock) {
         FileOutputStream out = null;

         try {
            // If startWrite throws, out is still null when the catch passes it to failWrite.
            out = batteryStats.mDailyFile.startWrite();
            memStream.writeTo(out);
            out.flush();
            // flush pushes buffered bytes to the descriptor and sync asks the OS to commit them to
            // storage, both before close and finishWrite finish the write.
            FileUtils.sync(out);
            out.close();
            batteryStats.mDailyFile.finishWrite(out);
         } catch (IOException e) {
            Slog.w("BatteryStats", "Error writing battery daily items", e);
            // Any IOException from writeTo, flush, close or finishWrite lands here; the failure is
            // logged and not rethrown, so run() returns normally.
            batteryStats.mDailyFile.failWrite(out);
         }

      }
   }

   private void __constructor__(BatteryStatsImpl impl, ByteArrayOutputStream stream) {
      this.$$robo$$com_android_internal_os_BatteryStatsImpl_1$__constructor__(impl, stream);
   }

   BatteryStatsImpl$1(BatteryStatsImpl impl, ByteArrayOutputStream stream) {
      // Fields are set before $$robo$init and the constructor call site, so whatever the
      // bootstrapped target runs already sees them.
      batteryStats = impl;
      memStream = stream;
      $$robo$init();
      site$0(this, impl, stream);
   }

   /**
    * Leaves batteryStats and memStream null; only __robo_data__ is prepared.
    */
   public BatteryStatsImpl$1() {
      $$robo$init();
   }

   protected void $$robo$init() {
      // The null check keeps data that already exists from being replaced if $$robo$init runs more
      // than once.
      if(__robo_data__ == null) {
         __robo_data__ = site$2(this);
      }
   }

   public Object $$robo$getData() {
      return __robo_data__;
   }

   private static void site$0(BatteryStatsImpl$1 self, BatteryStatsImpl impl, ByteArrayOutputStream stream) {
      // Cell 0 caches the constructor call site, bootstrapped with the name "__constructor__", the
      // expected type (self, impl, stream) returning void, the direct handle to the $$robo$$
      // constructor body and a trailing 0.
      Linkage$ linked = Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0,
                  Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                  null);
         } catch (LinkageError error) {
            // A linkage failure is cached as well, so every later construction rethrows the same
            // error instead of retrying the bootstrap.
            linked = Linkage$.keep(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self, impl, stream);
      } catch (Throwable thrown) {
         // pass rethrows the target's Throwable unchanged, checked or not, without wrapping it.
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      // Cell 1 caches the handle to the static InvokeDynamicSupport.bootstrap with type$0;
      // reflective lookup failures are turned into the matching LinkageError by failure.
      Linkage$ linked = Linkage$.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage$.keep(1,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType type$1() {
      Class<?>[] parameters = {BatteryStatsImpl$1.class, BatteryStatsImpl.class, ByteArrayOutputStream.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle handle$1() {
      // findSpecial with this class as caller yields a handle that calls the private body without
      // virtual dispatch and takes the receiver first, so its type is type$2 with
      // BatteryStatsImpl$1 prepended, which equals type$1.
      Linkage$ linked = Linkage$.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage$.keep(2,
                  MethodHandles.lookup()
                  .findSpecial(BatteryStatsImpl$1.class,
                  "$$robo$$com_android_internal_os_BatteryStatsImpl_1$__constructor__", type$2(),
                  BatteryStatsImpl$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(2, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$2() {
      Class<?>[] parameters = {BatteryStatsImpl.class, ByteArrayOutputStream.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void site$1(BatteryStatsImpl$1 self) {
      Linkage$ linked = Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3,
                  Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class<?>[] parameters = {BatteryStatsImpl$1.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle handle$2() {
      // Same pattern as handle$1 for the run body: type$4 is ()void, and the receiver makes the
      // handle's type (BatteryStatsImpl$1)void, matching type$3.
      Linkage$ linked = Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4,
                  MethodHandles.lookup()
                  .findSpecial(BatteryStatsImpl$1.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_1$run",
                  type$4(), BatteryStatsImpl$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(4, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$4() {
      Class<?>[] parameters = {};
      return MethodType.methodType(void.class, parameters);
   }

   private static Object site$2(BatteryStatsImpl$1 self) {
      // Cell 5 caches the "initializing" call site, built by bootstrapInit (cell 6) with only
      // lookup, name and type, and typed (BatteryStatsImpl$1)Object.
      Linkage$ linked = Linkage$.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                  null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, null, error);
         }
      }
      try {
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$3() {
      Linkage$ linked = Linkage$.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage$.keep(6,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(6, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$5() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType type$6() {
      Class<?>[] parameters = {BatteryStatsImpl$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell per linkage point.
   private static final class Linkage$ {
      /**
       * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run
       * site, 4 run body handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first writer store a cell; a thread that loses a race drops
         // its own result and returns the stored one, so all threads share one outcome per cell.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(error != null) {
            // A cached failure is thrown again on each get, always as the same error instance.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the MethodType, because the arguments run lookup, name, type and so
            // on; for cell 3 the target must be exactly (BatteryStatsImpl$1)void or linking fails.
            if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error,
         // for example a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
         // same message whose cause is the exception itself.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast is unchecked, so any Throwable escapes even though no checked exception is
         // declared; the RuntimeException return type lets callers write throw pass(...) so the
         // compiler sees the branch end.
         throw (T) thrown;
      }
   }
}
