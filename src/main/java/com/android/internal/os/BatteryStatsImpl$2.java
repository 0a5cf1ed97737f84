/*
 * Charges one uid's reported CPU user time, system time and power to that uid's counters in the
 * owning BatteryStatsImpl. Each call also adds a fixed cluster-by-speed table of values to the
 * uid's per-speed counters. The constructor records the owner, a wakelock count and that table,
 * then reaches the private $$robo$$ constructor body through a Robolectric InvokeDynamicSupport
 * call site. onUidCpuTime reaches the private $$robo$$ onUidCpuTime body the same way. Each call
 * site and method handle is linked on first use and cached in a static Linkage$ cell, so every
 * later call reuses the same link or rethrows the same linkage error.
 */
package com.android.internal.os;

import android.util.Slog;
import android.util.TimeUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BatteryStatsImpl$2 implements KernelUidCpuTimeReader.Callback, ShadowedObject {
   /**
    * Per-instance data returned by the "initializing" call site; transient, so Java serialization
    * skips it.
    */
   public transient Object __robo_data__;
   /**
    * Only compared with zero: any positive count halves the user and system times charged to the
    * uid.
    */
   int numWakelocksF;
   /**
    * Indexed [cluster][speed]; the same table is added to the per-speed counters of each uid
    * reported through this callback, once per call.
    */
   long[][] clusterSpeeds;
   BatteryStatsImpl batteryStats;

   @Override
   public void onUidCpuTime(int uid, long userTimeUs, long systemTimeUs, long powerMaUs) {
      // Runs through call site 3, whose target comes from InvokeDynamicSupport.bootstrap and
      // handle$2, not by calling the body directly.
      site$1(this, uid, userTimeUs, systemTimeUs, powerMaUs);
   }

   private void $$robo$$com_android_internal_os_BatteryStatsImpl_2$__constructor__(BatteryStatsImpl impl, int numWakelocks, long[][] speeds) {
   }

   private final void $$robo$$com_android_internal_os_BatteryStatsImpl_2$onUidCpuTime(int uid, long userTimeUs, long systemTimeUs, long powerMaUs) {
      // The raw uid is first passed through mapUid, and the resulting uid's stats object is what
      // receives all counts below.
      BatteryStatsImpl.Uid u = batteryStats.getUidStatsLocked(batteryStats.mapUid(uid));
      // The running totals take the full, unhalved times, because they are added before the
      // wakelock adjustment; with userTimeUs 3001 and a positive wakelock count, the total grows
      // by 3001 while the uid is charged 1500.
      batteryStats.mTempTotalCpuUserTimeUs += userTimeUs;
      batteryStats.mTempTotalCpuSystemTimeUs += systemTimeUs;
      StringBuilder sb = null;
      // With wakelocks held, only half of the CPU time is charged to the uid directly.
      if(numWakelocksF > 0) {
         // Multiplying before dividing truncates only once: 3001 * 50 = 150050, and 150050 / 100 =
         // 1500.
         userTimeUs = userTimeUs * 50L / 100L;
         systemTimeUs = systemTimeUs * 50L / 100L;
      }

      if(sb != null) {
         sb.append("  adding to uid=").append(u.mUid).append(": u=");
         TimeUtils.formatDuration(userTimeUs / 1000L, sb);
         sb.append(" s=");
         TimeUtils.formatDuration(systemTimeUs / 1000L, sb);
         sb.append(" p=").append(powerMaUs / 1000L).append("mAms");
         Slog.d("BatteryStatsImpl", sb.toString());
      }

      u.mUserCpuTime.addCountLocked(userTimeUs);
      u.mSystemCpuTime.addCountLocked(systemTimeUs);
      // Power is charged at its full value whatever the wakelock count.
      u.mCpuPower.addCountLocked(powerMaUs);
      int numClusters = batteryStats.mPowerProfile.getNumCpuClusters();
      // The per-cluster array is replaced whenever its length differs from the power profile's
      // cluster count, which drops every counter the uid already held.
      if(u.mCpuClusterSpeed == null || u.mCpuClusterSpeed.length != numClusters) {
         u.mCpuClusterSpeed = new BatteryStatsImpl.LongSamplingCounter[numClusters][];
      }

      // The loop follows clusterSpeeds.length, not numClusters, so the table must have no more
      // clusters than the power profile or the index into u.mCpuClusterSpeed fails.
      for(int cluster = 0; cluster < clusterSpeeds.length; ++cluster) {
         int speedsInCluster = batteryStats.mPowerProfile.getNumSpeedStepsInCpuCluster(cluster);
         // A cluster's speed array is rebuilt when its length differs from the profile's step
         // count, discarding that cluster's existing counters; clusterSpeeds[cluster] must not be
         // longer than this step count.
         if(u.mCpuClusterSpeed[cluster] == null || speedsInCluster != u.mCpuClusterSpeed[cluster].length) {
            u.mCpuClusterSpeed[cluster] = new BatteryStatsImpl.LongSamplingCounter[speedsInCluster];
         }

         BatteryStatsImpl.LongSamplingCounter[] cpuSpeeds = u.mCpuClusterSpeed[cluster];

         for(int speed = 0; speed < clusterSpeeds[cluster].length; ++speed) {
            if(cpuSpeeds[speed] == null) {
               // Counters are created lazily, only for speeds the table reaches, and each is tied
               // to mOnBatteryTimeBase.
               cpuSpeeds[speed] = new BatteryStatsImpl.LongSamplingCounter(batteryStats.mOnBatteryTimeBase);
            }

            cpuSpeeds[speed].addCountLocked(clusterSpeeds[cluster][speed]);
         }
      }

   }

   private void __constructor__(BatteryStatsImpl impl, int numWakelocks, long[][] speeds) {
      this.$$robo$$com_android_internal_os_BatteryStatsImpl_2$__constructor__(impl, numWakelocks, speeds);
   }

   BatteryStatsImpl$2(BatteryStatsImpl impl, int numWakelocks, long[][] speeds) {
      // Fields are set before $$robo$init and the constructor call site, so the bootstrapped
      // target already sees them.
      batteryStats = impl;
      numWakelocksF = numWakelocks;
      clusterSpeeds = speeds;
      $$robo$init();
      site$0(this, impl, numWakelocks, speeds);
   }

   /**
    * Leaves batteryStats and clusterSpeeds null and the wakelock count at zero; only __robo_data__
    * is prepared.
    */
   public BatteryStatsImpl$2() {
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

   private static void site$0(BatteryStatsImpl$2 self, BatteryStatsImpl impl, int numWakelocks, long[][] speeds) {
      // Cell 0 caches the constructor call site, typed (self, impl, int, long[][]) returning void,
      // with the direct handle to the $$robo$$ constructor body and a trailing 0 as extra
      // bootstrap arguments.
      Linkage$ linked = Linkage$.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage$.keep(0,
                  Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                  null);
         } catch (LinkageError error) {
            // A linkage failure is cached, so each later construction rethrows that error.
            linked = Linkage$.keep(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self, impl, numWakelocks, speeds);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle handle$0() {
      // Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the constructor
      // and onUidCpuTime sites.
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
      Class<?>[] parameters = {BatteryStatsImpl$2.class, BatteryStatsImpl.class, int.class, long[][].class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle handle$1() {
      // findSpecial makes the private constructor body callable with the receiver first, giving
      // type$2 with BatteryStatsImpl$2 prepended, which equals type$1.
      Linkage$ linked = Linkage$.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage$.keep(2,
                  MethodHandles.lookup()
                  .findSpecial(BatteryStatsImpl$2.class,
                  "$$robo$$com_android_internal_os_BatteryStatsImpl_2$__constructor__", type$2(),
                  BatteryStatsImpl$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(2, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$2() {
      Class<?>[] parameters = {BatteryStatsImpl.class, int.class, long[][].class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void site$1(BatteryStatsImpl$2 self, int uid, long userTimeUs, long systemTimeUs, long powerMaUs) {
      // invokeExact below needs the static argument types to match type$3 exactly,
      // (BatteryStatsImpl$2, int, long, long, long) returning void; widening uid to long would
      // throw WrongMethodTypeException.
      Linkage$ linked = Linkage$.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage$.keep(3,
                  Linkage$.site(handle$0(), MethodHandles.lookup(), "onUidCpuTime", type$3(), handle$2(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self, uid, userTimeUs, systemTimeUs, powerMaUs);
      } catch (Throwable thrown) {
         // pass rethrows whatever the body threw, unwrapped.
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class<?>[] parameters = {BatteryStatsImpl$2.class, int.class, long.class, long.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle handle$2() {
      // Cell 4 caches the handle to the private onUidCpuTime body; type$4 plus the receiver gives
      // type$3.
      Linkage$ linked = Linkage$.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage$.keep(4,
                  MethodHandles.lookup()
                  .findSpecial(BatteryStatsImpl$2.class,
                  "$$robo$$com_android_internal_os_BatteryStatsImpl_2$onUidCpuTime", type$4(),
                  BatteryStatsImpl$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(4, null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType type$4() {
      Class<?>[] parameters = {int.class, long.class, long.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static Object site$2(BatteryStatsImpl$2 self) {
      // Cell 5 caches the "initializing" call site, built by bootstrapInit from cell 6 and typed
      // (BatteryStatsImpl$2)Object.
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
      Class<?>[] parameters = {BatteryStatsImpl$2.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell per linkage point.
   private static final class Linkage$ {
      /**
       * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
       * onUidCpuTime site, 4 body handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // Only the first compareAndSet on a cell succeeds; later or racing callers get the stored
         // entry back, so all threads see one result per cell.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(error != null) {
            // A stored failure is thrown again on each get.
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
            // arguments[2] is the requested MethodType; a CallSite whose target type differs in
            // any parameter fails here rather than at invokeExact.
            if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError; Errors
            // pass through untouched.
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
         // A LinkageError cause is reused directly; otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         // anything else becomes IncompatibleClassChangeError.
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
         // The cause is the exception's own cause when it has one, else the exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The unchecked cast lets checked exceptions escape undeclared; callers write throw
         // pass(...) so the compiler treats the path as ended.
         throw (T) thrown;
      }
   }
}
