/*
 * Gives BackupAgent$1 objects a per-instance data slot that is filled during construction and
 * exposed through ShadowedObject. The constructor calls $$robo$init, which on first use binds an
 * initializing call site through InvokeDynamicSupport.bootstrapInit and stores what that site's
 * target returns in __robo_data__. The bound site and the bootstrap handle are cached in the two
 * Linkage cells, so the lookups happen once per class, and a failure is remembered and rethrown.
 */
package android.app.backup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackupAgent$1 implements ShadowedObject {
  /**
   * Null only until the constructor's $$robo$init runs; transient keeps it out of Java
   * serialization.
   */
  public transient java.lang.Object __robo_data__;

  public BackupAgent$1() {
    $$robo$init();
  }

  /**
   * Guarded so that a second call keeps the existing data rather than fetching new data.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static java.lang.Object linkInitializing(BackupAgent$1 self) {
          // Cell 0 caches the bound site; a LinkageError raised while binding is stored too, so
          // every later construction rethrows it instead of binding again.
          Linkage binding = Linkage.cells.get(0);
          if( binding == null ) {
            try {
              binding = Linkage.remember( 0, Linkage.bindCallSite(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null );
            } catch( LinkageError e ) {
              binding = Linkage.remember( 0, null, e );
            }
          }

          try {
            // invokeExact demands the exact type (BackupAgent$1)Object, which the Object cast
            // supplies; any Throwable from the target leaves unchanged through rethrow.
            return (java.lang.Object) ((CallSite) binding.resolve()).getTarget().invokeExact(self);
          } catch (Throwable t) {
            throw Linkage.<RuntimeException>rethrow(t);
          }
  }

  /**
   * Cell 1 caches the bootstrapInit handle; reflective failures become LinkageErrors so they are
   * cached and rethrown the same way.
   */
  private static java.lang.invoke.MethodHandle initHandle() {
        Linkage target = Linkage.cells.get(1);
        if( target == null ) {
          try {
            target = Linkage.remember( 1, 
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, 
                  "bootstrapInit",
                  bootstrapInitType()),
                null );
          } catch (java.lang.ReflectiveOperationException ex) {
            target =
                Linkage.remember(1, null, Linkage.toLinkageError(ex));
          } catch( java.lang.LinkageError linkageError ) {
            target = Linkage.remember(1, null, linkageError);
          }
        }
        return (java.lang.invoke.MethodHandle) target.resolve();
	}
	private static java.lang.invoke.MethodType bootstrapInitType() {
      Class<?>[] variables = {java.lang.invoke.MethodHandles.Lookup.class,
                              java.lang.String.class,
                              java.lang.invoke.MethodType.class};

  		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
      		variables);
	}

  private static java.lang.invoke.MethodType initializingType() {
      Class<?>[] variables = {android.app.backup.BackupAgent$1.class};

  		return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
      		variables);
	}

  private static final class Linkage {
    /**
     * Two slots, 0 for the call site and 1 for the bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>( 2 );

    private final Object target;
    private final java.lang.LinkageError cause;

    private Linkage( Object target, java.lang.LinkageError cause ) {
      this.target = target;
      this.cause = cause;
    }

    /**
     * Under concurrent calls the first Linkage stored wins, and every caller gets that winner.
     */
    static Linkage remember( int i, Object target, java.lang.LinkageError cause ) {
      cells.compareAndSet( i, null, new Linkage(target, cause) );
      return cells.get( i );
    }

    Object resolve() {
      if( cause != null ) {
        throw cause;
      }

      return target;
    }

    /**
     * args[2] is initializingType; a non-CallSite result or a site of another type becomes
     * BootstrapMethodError, which callers cache as a LinkageError.
     */
    static Object bindCallSite( java.lang.invoke.MethodHandle bsm, Object... args ) {
      try {
        Object site = bsm.invokeWithArguments( args );
        if( !(site instanceof java.lang.invoke.CallSite) ) {
          throw new ClassCastException();
        }

        if( !((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]) ) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return site;
      } catch( java.lang.Error error ) {
        throw error;
      } catch( Throwable ex ) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    static Object bindConstant(java.lang.invoke.MethodHandle bsm, Object... args) {
       try {
         if (bsm.type().parameterCount() < 2 ||
           bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
           throw new java.lang.BootstrapMethodError();
         }

         return java.lang.invoke.MethodHandles
             .identity((Class<?>) args[2])
             .invoke(bsm.invokeWithArguments(args));
       } catch (java.lang.Error error) {
                 throw error;
         } catch (Throwable ex) {
                 throw new java.lang.BootstrapMethodError(ex);
         }
     }

    /**
     * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError and anything else to IncompatibleClassChangeError, unless the exception
     * already wraps a LinkageError, which is returned directly.
     */
    static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException ex) {
      if(ex.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError)ex.getCause();
      }

      java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof java.lang.IllegalAccessException) {
        result = new java.lang.IllegalAccessError(ex.getMessage());
      }

      if(ex instanceof java.lang.NoSuchMethodException) {
        result = new java.lang.NoSuchMethodError(ex.getMessage());
      }

      if(ex instanceof java.lang.NoSuchFieldException) {
          result = new java.lang.NoSuchFieldError(ex.getMessage());
        }

      result.initCause(ex.getCause() == null ? ex : ex.getCause());
      return result;
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, be thrown without a throws
     * clause.
     */
    static<T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
      throw (T)t;
    }
  }
}
