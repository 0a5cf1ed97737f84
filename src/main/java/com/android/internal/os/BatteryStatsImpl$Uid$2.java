/*
 * Supplies a map of StopwatchTimer objects tied to one BatteryStatsImpl.Uid, whose new entries are
 * SYNC timers on the outer on-battery time base. The constructor's extra step and
 * instantiateObject are not run directly. Each goes through a CallSite built by Robolectric's
 * InvokeDynamicSupport bootstrap methods around a handle to a private method of this class. The
 * nested Linkage class resolves each method handle and call site on first use and caches it in one
 * of seven static cells shared by all instances, so later calls reuse the same link or rethrow the
 * same failure. Per-object data from the "initializing" call site is kept in __robo_data__ and
 * read back through $$robo$getData.
 */
package com.android.internal.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Only timer creation and setup are defined here. Everything else is inherited from
 * OverflowArrayMap, an inner class that needs an enclosing BatteryStatsImpl.
 */
public class BatteryStatsImpl$Uid$2 extends BatteryStatsImpl.OverflowArrayMap<BatteryStatsImpl.StopwatchTimer>  implements ShadowedObject {
    /**
     * $$robo$init fills this from the initializing call site. It is transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * The Uid constructor sets this before the linked constructor step runs, and the no-argument
     * constructor leaves it null. The timer-building body dereferences uid.this$0, so that body
     * needs a non-null uid.
     */
    BatteryStatsImpl.Uid uid;

    /**
     * constructorHandle binds cell 2 to this method, and the call site in cell 0 is built around
     * that handle. Its body is empty.
     */
    private void $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_2$__constructor__(BatteryStatsImpl.Uid uid) {
        
    }

    
    /**
     * Each new timer gets type SYNC, no pool, and the outer object's on-battery time base, so it
     * only advances while that base is running.
     */
    private final BatteryStatsImpl.StopwatchTimer $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_2$instantiateObject() {
        return new BatteryStatsImpl.StopwatchTimer(this.uid, android.os.BatteryStats.SYNC, null, this.uid.this$0.mOnBatteryTimeBase);
    }

    /**
     * Forwards to the method above, passing uid unchanged.
     */
    private void __constructor__(BatteryStatsImpl.Uid uid) {
        $$robo$$com_android_internal_os_BatteryStatsImpl_Uid_2$__constructor__(uid);
    }

    /**
     * $$robo$init runs before linkConstructor, so the object's data exists when the linked step
     * runs. uid is assigned before that step too, so whatever it reaches sees a set uid.
     */
    BatteryStatsImpl$Uid$2(BatteryStatsImpl.Uid uid) {
        // The qualified super call takes the BatteryStatsImpl that owns uid as the enclosing
        // instance the superclass needs.
        uid.this$0.super();
        this.uid = uid;
        $$robo$init();
        linkConstructor(this, uid);
    }
    
    
    /**
     * Goes through the cell 3 call site instead of calling the private body directly, so whatever
     * target the bootstrap chose is what runs.
     */
    @Override
    public BatteryStatsImpl.StopwatchTimer instantiateObject() {
          return linkInstantiateObject(this);
    }
    
    
    /**
     * This constructor leaves uid null. It sets up only the per-object data.
     * The superclass gets a bare outer BatteryStatsImpl.
     */
    public BatteryStatsImpl$Uid$2() { new BatteryStatsImpl().super(); $$robo$init(); }
    
    @Override
    protected void $$robo$init() {
          // Once data is stored, further calls do nothing. A null result leaves the field open to
          // another attempt.
          if (__robo_data__ == null) {
                __robo_data__ = linkInit(this);
          }
    }
    
    @Override
    public Object $$robo$getData() {
          // Null until $$robo$init has stored a non-null result.
          return __robo_data__;
    }

    /**
     * Cell 0 holds the call site. It is built once from the bootstrap in cell 1 with this lookup,
     * the name "__constructor__", the type (BatteryStatsImpl$Uid$2, Uid)void, the handle from cell
     * 2 and the int 0. A bootstrap failure is stored, so every later construction rethrows it.
     */
    private static void linkConstructor(BatteryStatsImpl$Uid$2 instance, BatteryStatsImpl.Uid uid) {
          Linkage linked = Linkage.cells.get(0);
          if (linked == null) {
                try {
                      linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
                            linkConstructorType(), constructorHandle(), 0), null);
                } catch (LinkageError e) {
                      linked = Linkage.keep(0, null, e);
                }
          }
          // invokeExact needs the call shape to match the target type exactly, and site() has
          // already checked that type. Any Throwable from the target, checked or not, is rethrown
          // unchanged through pass.
          try {
                ((CallSite) linked.get()).getTarget().invokeExact(instance, uid);
          } catch(Throwable t) { 
                throw Linkage.pass(t);
          }
    }
            
    /**
     * Resolves InvokeDynamicSupport.bootstrap once. A missing or inaccessible method is turned
     * into a LinkageError by failure and stored, so get() throws it here and on each later call.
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
          // Matches a bootstrap that takes lookup, name, type, a target handle and an int, in the
          // order linkConstructor and linkInstantiateObject pass them.
          Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
          return MethodType.methodType(CallSite.class, parameters);
    }

	private static MethodType linkConstructorType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$2.class, BatteryStatsImpl.Uid.class};
          return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
          Linkage linked = Linkage.cells.get(2);
          if (linked == null) {
                try {
                      // findSpecial with this class as caller binds the private method without
                      // virtual dispatch and prepends the receiver, so (Uid)void becomes
                      // (BatteryStatsImpl$Uid$2, Uid)void, which equals linkConstructorType.
                      linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BatteryStatsImpl$Uid$2.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_2$__constructor__", constructorImplType(), BatteryStatsImpl$Uid$2.class), null);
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
    
    private static BatteryStatsImpl.StopwatchTimer linkInstantiateObject(BatteryStatsImpl$Uid$2 instance) {
          Linkage linked = Linkage.cells.get(3);
          if (linked == null) {
                try {
                      // Same scheme as linkConstructor, but it uses cells 3 and 4 and the name
                      // "instantiateObject".
                      linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "instantiateObject", 
                            linkInstantiateType(), instantiateHandle(), 0), null);
                } catch (LinkageError e) {
                      linked = Linkage.keep(3, null, e);
                }
          }
          try {
                // The cast makes the exact call shape (BatteryStatsImpl$Uid$2)StopwatchTimer,
                // which invokeExact requires.
                return (BatteryStatsImpl.StopwatchTimer) ((CallSite) linked.get()).getTarget().invokeExact(instance);
          } catch(Throwable t) { 
                throw Linkage.pass(t);
          }
    }
    
    private static MethodType linkInstantiateType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$2.class};
          return MethodType.methodType(BatteryStatsImpl.StopwatchTimer.class, parameters);
    }

    private static MethodHandle instantiateHandle() {
          Linkage linked = Linkage.cells.get(4);
          if (linked == null) {
                try {
                      // The private body takes no arguments, so with the receiver prepended its
                      // handle type is (BatteryStatsImpl$Uid$2)StopwatchTimer, matching
                      // linkInstantiateType.
                      linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BatteryStatsImpl$Uid$2.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_Uid_2$instantiateObject", instantiateImplType(), BatteryStatsImpl$Uid$2.class), null);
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
    
    private static Object linkInit(BatteryStatsImpl$Uid$2 instance) {
          Linkage linked = Linkage.cells.get(5);
          if (linked == null) {
                try {
                      // The init site comes from bootstrapInit with only lookup, the name
                      // "initializing" and the type. No target handle is passed, so the bootstrap
                      // alone decides what runs.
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
    
    /**
     * Cell 6 uses the same resolve-once scheme as bootstrapHandle, and a failure is stored in the
     * same way.
     */
    private static MethodHandle bootstrapInitHandle() {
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
          // Three parameters only, matching the arguments linkInit passes to site.
          Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
          return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType linkInitType() {
          Class<?>[] parameters = {BatteryStatsImpl$Uid$2.class};
          return MethodType.methodType(Object.class, parameters);
    }
    
    // Lazily resolved call sites and method handles, one cell per link, with any link failure kept and rethrown.
    private static final class Linkage {
      /**
       * Indices 0 to 6 are the constructor site, bootstrap, constructor handle, instantiate site,
       * instantiate handle, init site and init bootstrap. Every instance of this class shares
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
          // compareAndSet fills only an empty cell. When two threads race, the first stored
          // Linkage wins and both return it, and the loser's value or error is dropped.
          cells.compareAndSet(i, null, new Linkage(value, error));
          return cells.get(i);
      }
      
      Object get() {
          // Rethrows the same stored LinkageError object on every failed use rather than retrying
          // the link.
          if (error != null) {
              throw error;
          }
          return value;
      }
      
      /**
       * arguments[2] is the expected MethodType. A non-CallSite result raises ClassCastException,
       * and a target of another type raises WrongMethodTypeException. Both are wrapped as
       * BootstrapMethodError, while any Error passes through unwrapped.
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
       * Requires a bootstrap with at least two parameters and a Lookup first, then invokes it. The
       * result passes through an identity handle for the class in arguments[2], which converts it
       * to that type. Errors and other throwables are handled as in site.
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
       * A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError
       * gives way to the matching subtype; for example, a NoSuchMethodException with no cause
       * becomes a NoSuchMethodError whose cause is that exception.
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
       * The cast to T is unchecked and erased, so t is thrown unchanged whether checked or not.
       * The RuntimeException return type lets callers write throw pass(t), and no value is ever
       * returned.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T) t;
      }
}
}
