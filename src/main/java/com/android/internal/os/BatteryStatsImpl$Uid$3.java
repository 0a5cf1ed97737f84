/*
 * Supplies a map of StopwatchTimer objects tied to one BatteryStatsImpl.Uid, whose new entries are
 * JOB timers on the outer on-battery time base. The constructor's extra step and instantiateObject
 * each run through a CallSite made by Robolectric's InvokeDynamicSupport bootstrap methods around
 * a handle to a private method here. The nested Linkage class fills seven static cells on first
 * use, shared by all instances, and keeps either the resolved handle or call site or the
 * LinkageError that stopped it. The result of the "initializing" call site becomes this object's
 * __robo_data__, returned by $$robo$getData.
 */
package com.android.internal.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only timer creation and setup live here. The rest comes from OverflowArrayMap, which needs an
 * enclosing BatteryStatsImpl.
 */
public class BatteryStatsImpl$Uid$3 extends BatteryStatsImpl.OverflowArrayMap<BatteryStatsImpl.StopwatchTimer>  implements ShadowedObject {
    /**
     * Set once by $$robo$init. Being transient, it is left out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The Uid constructor assigns this before the linked constructor step, while the no-argument
     * constructor leaves it null. The timer-building body reads uid.this$0, so that body needs uid
     * set.
     */
    BatteryStatsImpl.Uid uid;

    /**
     * The call site in cell 0 is built around the cell 2 handle to this method, whose body is
     * empty.
     */
    private void $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_3$__constructor__(BatteryStatsImpl.Uid uid) {
        
    }

    
    /**
     * Each new timer gets type JOB, no pool, and the outer object's on-battery time base.
     */
    private final BatteryStatsImpl.StopwatchTimer $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_3$instantiateObject() {
        return new BatteryStatsImpl.StopwatchTimer(this.uid, android.os.BatteryStats.JOB, null, this.uid.this$0.mOnBatteryTimeBase);
    }

    /**
     * Passes uid straight to the method above.
     */
    private void __constructor__(BatteryStatsImpl.Uid uid) {
        $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_3$__constructor__(uid);
    }

    /**
     * The object's data is set up before linkConstructor runs, and uid is already assigned by
     * then, so the linked step sees both.
     */
    BatteryStatsImpl$Uid$3(BatteryStatsImpl.Uid uid) {
        // Supplies the BatteryStatsImpl that owns uid as the enclosing instance OverflowArrayMap
        // requires.
        uid.this$0.super();
        this.uid = uid;
        $$robo$init();
        linkConstructor(this, uid);
    }
    
    
    /**
     * Calls through the cell 3 call site rather than the private body, so the target the bootstrap
     * picked is what runs.
     */
    @Override
    public BatteryStatsImpl.StopwatchTimer instantiateObject() {
          return linkInstantiateObject(this);
    }
    
    
    /**
     * This constructor leaves uid null. It sets up only the per-object data.
     * The superclass gets a bare outer BatteryStatsImpl.
     */
    public BatteryStatsImpl$Uid$3() { new BatteryStatsImpl().super(); $$robo$init(); }
    
    @Override
    protected void $$robo$init() {
          // After a non-null result is stored, later calls change nothing. A null result lets the
          // next call try again.
          if (__robo_data__ == null) {
                __robo_data__ = linkInit(this);
          }
    }
    
    @Override
    public Object $$robo$getData() {
          // Stays null until $$robo$init stores a non-null result.
          return __robo_data__;
    }

    /**
     * Cell 0 is built once by calling the cell 1 bootstrap with lookup, the name
     * "__constructor__", the type (BatteryStatsImpl$Uid$3, Uid)void, the cell 2 handle and the int
     * 0. If linking fails, the error is kept and thrown on every later construction.
     */
    private static void linkConstructor(BatteryStatsImpl$Uid$3 instance, BatteryStatsImpl.Uid uid) {
          Linkage linked = Linkage.cells.get(0);
          if (linked == null) {
                try {
                      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
                            linkConstructorType(), constructorHandle(), 0), null);
                } catch (LinkageError e) {
                      linked = Linkage.keep(0, null, e);
                }
          }
          // site() has checked the target type already, which invokeExact needs. pass rethrows
          // whatever the target throws, without wrapping.
          try {
                ((CallSite) linked.get()).getTarget().invokeExact(instance, uid);
          } catch(Throwable t) { 
                throw Linkage.pass(t);
          }
    }
            
    /**
     * Looks up InvokeDynamicSupport.bootstrap once. On failure the converted LinkageError is
     * stored, and get() throws it now and later.
     */
    private static MethodHandle bootstrapHandle() {
          Linkage linked = Linkage.cells.get(1);
          if (linked == null) {
                try {
                      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", 
                            bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                      linked = Linkage.keep(1, null, Linkage.failure(e));
                } catch (LinkageError e) {
                      linked = Linkage.keep(1, null, e);
                }
          }
          return (java.lang.invoke.MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
          // Lookup, name, type, target handle and int, in the order linkConstructor and
          // linkInstantiateObject pass them.
          Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
          return MethodType.methodType(CallSite.class, parameters);
    }

	private static MethodType linkConstructorType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$3.class, BatteryStatsImpl.Uid.class};
          return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
          Linkage linked = Linkage.cells.get(2);
          if (linked == null) {
                try {
                      // findSpecial with this class as caller binds the private method directly
                      // and prepends the receiver: (Uid)void becomes (BatteryStatsImpl$Uid$3,
                      // Uid)void, equal to linkConstructorType.
                      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BatteryStatsImpl$Uid$3.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_3$__constructor__", constructorImplType(), BatteryStatsImpl$Uid$3.class), null);
                } catch (ReflectiveOperationException e) {
                      linked = Linkage.keep(2, null, Linkage.failure(e));
                } catch (LinkageError e) {
                      linked = Linkage.keep(2, null, e);
                }
          }
          return (java.lang.invoke.MethodHandle) linked.get();
    }
    
    private static MethodType constructorImplType() {
          Class<?>[] parameters = {BatteryStatsImpl.Uid.class};
          return MethodType.methodType(void.class, parameters);
    }
    
    private static BatteryStatsImpl.StopwatchTimer linkInstantiateObject(BatteryStatsImpl$Uid$3 instance) {
          Linkage linked = Linkage.cells.get(3);
          if (linked == null) {
                try {
                      // Mirrors linkConstructor, but it uses cells 3 and 4 and the name
                      // "instantiateObject".
                      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "instantiateObject", 
                            linkInstantiateType(), instantiateHandle(), 0), null);
                } catch (LinkageError e) {
                      linked = Linkage.keep(3, null, e);
                }
          }
          try {
                // The cast fixes the exact call shape (BatteryStatsImpl$Uid$3)StopwatchTimer that
                // invokeExact demands.
                return (BatteryStatsImpl.StopwatchTimer) ((CallSite) linked.get()).getTarget().invokeExact(instance);
          } catch(Throwable t) { 
                throw Linkage.pass(t);
          }
    }
    
    private static MethodType linkInstantiateType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$3.class};
          return MethodType.methodType(BatteryStatsImpl.StopwatchTimer.class, parameters);
    }

    private static MethodHandle instantiateHandle() {
          Linkage linked = Linkage.cells.get(4);
          if (linked == null) {
                try {
                      // With no arguments plus the prepended receiver, the handle type is
                      // (BatteryStatsImpl$Uid$3)StopwatchTimer, the same as linkInstantiateType.
                      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BatteryStatsImpl$Uid$3.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_3$instantiateObject", instantiateImplType(), BatteryStatsImpl$Uid$3.class), null);
                } catch (ReflectiveOperationException e) {
                      linked = Linkage.keep(4, null, Linkage.failure(e));
                } catch (LinkageError e) {
                      linked = Linkage.keep(4, null, e);
                }
          }
          return (java.lang.invoke.MethodHandle) linked.get();
    }
    
    private static MethodType instantiateImplType() {
          Class<?>[] parameters = {};
          return MethodType.methodType(BatteryStatsImpl.StopwatchTimer.class, parameters);
    }
    
    private static Object linkInit(BatteryStatsImpl$Uid$3 instance) {
          Linkage linked = Linkage.cells.get(5);
          if (linked == null) {
                try {
                      // bootstrapInit gets just lookup, the name "initializing" and the type, with
                      // no target handle, so the bootstrap supplies the target.
                      linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", linkInitType()), null);
                } catch (LinkageError e) {
                      linked = Linkage.keep(5, null, e);
                }
          }
          try {
                return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
          } catch(Throwable t) { 
                throw Linkage.pass(t);
          }
    }
    
    private static MethodHandle bootstrapInitHandle() {
          // Cell 6 is resolved and stored the same way as bootstrapHandle, including a stored
          // failure.
          Linkage linked = Linkage.cells.get(6);
          if (linked == null) {
                try {
                      linked = Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", 
                            bootstrapInitType()), null);
                } catch (ReflectiveOperationException e) {
                      linked = Linkage.keep(6, null, Linkage.failure(e));
                } catch (LinkageError e) {
                      linked = Linkage.keep(6, null, e);
                }
          }
          return (java.lang.invoke.MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapInitType() {
          // Three parameters, matching what linkInit passes to site.
          Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
          return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType linkInitType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$3.class};
          return MethodType.methodType(Object.class, parameters);
    }
    
    // Lazily resolved call sites and method handles, one cell per link, with any link failure kept and rethrown.
    private static final class Linkage {
      /**
       * Cells 0 to 6 hold, in order, the constructor site, bootstrap, constructor handle,
       * instantiate site, instantiate handle, init site and init bootstrap. All instances share
       * them.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
      
      final Object value;
      final LinkageError error;
      
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      static Linkage keep(int i, Object value, LinkageError error) {
          // Only an empty cell is filled. Racing threads all get back whichever Linkage was stored
          // first.
          cells.compareAndSet(i, null, new Linkage(value, error));
          return cells.get(i);
      }
      
      Object get() {
          // Throws the same stored error object each time, so a failed link is never retried.
          if (error != null) {
              throw error;
          }
          return value;
      }
      
      /**
       * The bootstrap result must be a CallSite whose target type equals arguments[2]. Otherwise
       * ClassCastException or WrongMethodTypeException is raised and wrapped in
       * BootstrapMethodError, while Errors pass through unwrapped.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
          try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
          } catch(Error e) {
            throw e;
          } catch(Throwable t) {
            throw new BootstrapMethodError(t);
          }
      }
      
      /**
       * The bootstrap must take at least two parameters with a Lookup first, or
       * BootstrapMethodError is thrown. Its result is passed through an identity handle for the
       * class in arguments[2], which converts it to that type.
       */
      static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2 || 
                bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class ) {
                  throw new BootstrapMethodError();
              }
              return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch(Error e) {
              throw e;
          } catch(Throwable t) {
              throw new BootstrapMethodError(t);
          }
      }
      
      /**
       * A cause that is already a LinkageError is returned. Otherwise IncompatibleClassChangeError
       * is the fallback; for example, an IllegalAccessException becomes an IllegalAccessError
       * whose cause is the exception's own cause, or the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException e) {
          LinkageError error;
          if (e.getCause() instanceof LinkageError) {
              return (LinkageError) e.getCause();
          }
          error = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
              error = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
              error = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
              error = new NoSuchFieldError(e.getMessage());
          }
          error.initCause(e.getCause() == null ? e : e.getCause());
          return error;
      }
      
      /**
       * Erasure makes the cast to T unchecked, so t is thrown as is, checked or not. Callers write
       * throw pass(t), and the method never returns normally.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T) t;
      }
}
}
