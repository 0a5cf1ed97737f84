/*
 * Runs an advertising start-failure callback as a Runnable, with construction, initialization and
 * run() each dispatched through Robolectric call sites rather than called directly. The
 * constructor stores the advertiser, callback and error code. It then links and invokes an
 * "initializing" call site, whose result becomes __robo_data__, and then a "__constructor__" call
 * site. run() goes through a "run" call site whose bootstrap is handed a handle to the private
 * method that calls onStartFailure with the stored code. Call sites and method handles are linked
 * lazily on first use and cached in Linkage.cells, seven slots shared by all instances and
 * threads; a failed link is cached too and rethrown on each later use.
 */
package android.bluetooth.le;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Instances are handed out as plain Runnables; ShadowedObject is satisfied by $$robo$getData,
 * which exposes the per-instance data produced at init.
 */
public class BluetoothLeAdvertiser$1 implements Runnable, ShadowedObject
{
    /**
     * Set only by the three-argument constructor; the no-argument constructor leaves all three
     * fields at null or 0.
     */
    BluetoothLeAdvertiser advertiser;
    AdvertiseCallback callback;
    /**
     * Error code passed unchanged to onStartFailure when run() reaches the private run target.
     */
    int error;
    /**
     * Result of the "initializing" call site, filled at most once per instance by $$robo$init;
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Target handed to the "__constructor__" bootstrap through constructorHandle; its parameter
     * list must match constructorImplType or the findSpecial lookup fails with NoSuchMethodError.
     */
    private void $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_1$__constructor__(BluetoothLeAdvertiser advertiser, AdvertiseCallback callback, int error) {
    }

    /**
     * Target handed to the "run" bootstrap through runHandle; it reads callback and error, so both
     * must be set before run() gets here.
     */
    private final void $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_1$run() {
        this.callback.onStartFailure(this.error);
    }

    private void __constructor__(final BluetoothLeAdvertiser advertiser, final AdvertiseCallback callback, final int error) {
        $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_1$__constructor__(advertiser, callback, error);
    }

    /**
     * Fields are assigned first, so both call sites below already see them; init runs before the
     * constructor call site, so __robo_data__ is set by the time that site's target runs.
     */
    BluetoothLeAdvertiser$1(final BluetoothLeAdvertiser advertiser, final AdvertiseCallback callback, final int error) {
        this.advertiser = advertiser;
        this.callback = callback;
        this.error = error;
        $$robo$init();
        invokeConstructor(this, advertiser, callback, error);
    }

    @Override
    public void run() {
        // The private run method is not called directly; the bootstrap-returned target decides
        // what happens, and any throwable it raises reaches the caller unchanged.
        invokeRun(this);
    }

    /**
     * Leaves advertiser, callback and error at their default values; only the init call site runs.
     */
    public BluetoothLeAdvertiser$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Once init has produced a non-null value, a second call does nothing; a null result
        // leaves the field null, so a later call would invoke init again.
        if (__robo_data__ == null) {__robo_data__ = invokeInit(this);}
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the linked call site; the bootstrap receives the lookup, the name
     * "__constructor__", the four-argument type, the impl handle and the int 0, in the order
     * bootstrapType declares.
     */
    private static void invokeConstructor(BluetoothLeAdvertiser$1 self, BluetoothLeAdvertiser advertiser, AdvertiseCallback callback, int error) {
        Linkage linked = Linkage.cells.get(0);
        // Two racing threads may both link; keep stores only the first result and both go on to
        // use it.
        if (linked == null) {
          try {
            linked =
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                             "__constructor__", constructorType(),
                                             constructorHandle(), 0),
                             null);
          } catch (LinkageError lnk) {
            // A link failure is cached as well, so every later construction rethrows this same
            // error without retrying.
            linked = Linkage.keep(0, null, lnk);
          }
        }
        // invokeExact needs the static argument types here to equal constructorType exactly:
        // (BluetoothLeAdvertiser$1, BluetoothLeAdvertiser, AdvertiseCallback, int)void.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, advertiser, callback, error);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable, checked or not, without wrapping; the throw
            // keyword only satisfies flow analysis, since pass never returns.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for InvokeDynamicSupport.bootstrap, shared by the constructor and
     * run call sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(1,
                             MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                                               "bootstrap", bootstrapType()),
                             null);
          } catch (ReflectiveOperationException fail) {
            // A ReflectiveOperationException from findStatic is turned into a LinkageError by
            // failure so it can be cached and thrown from get.
            linked = Linkage.keep(1, null, Linkage.failure(fail));
          } catch (LinkageError lnk) {
            linked = Linkage.keep(1, null, lnk);
          }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    /**
     * Five parameters matching what site passes: Lookup, name, call type, impl handle, int; the
     * return type is CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class[] args = new Class[5];
        args[0] = java.lang.invoke.MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = java.lang.invoke.MethodType.class;
        args[3] = java.lang.invoke.MethodHandle.class;
        args[4] = int.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, args);
    }

    /**
     * Includes the receiver as first parameter, unlike constructorImplType.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class[] args = new Class[4];
        args[0] = BluetoothLeAdvertiser$1.class;
        args[1] = BluetoothLeAdvertiser.class;
        args[2] = AdvertiseCallback.class;
        args[3] = int.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial with this class as special caller binds the private method without virtual
     * dispatch and prepends the receiver, turning (BluetoothLeAdvertiser, AdvertiseCallback,
     * int)void into (BluetoothLeAdvertiser$1, BluetoothLeAdvertiser, AdvertiseCallback, int)void,
     * which equals constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(2,
                             MethodHandles
                                                      .lookup().findSpecial(BluetoothLeAdvertiser$1.class,
                                                                            "$$robo$$android_bluetooth_le_BluetoothLeAdvertiser_1$__constructor__", constructorImplType(),
                                                                            BluetoothLeAdvertiser$1.class),
                             null);
          } catch (ReflectiveOperationException fail) {
            linked = Linkage.keep(2, null, Linkage.failure(fail));
          } catch (LinkageError lnk) {
            linked = Linkage.keep(2, null, lnk);
          }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        Class[] args = new Class[3];
        args[0] = BluetoothLeAdvertiser.class;
        args[1] = AdvertiseCallback.class;
        args[2] = int.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Same pattern as invokeConstructor, with cell 3 for the call site and cell 4 for its impl
     * handle; the call type is (BluetoothLeAdvertiser$1)void.
     */
    private static void invokeRun(BluetoothLeAdvertiser$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                             "run", runType(),
                                             runHandle(), 0),
                             null);
          } catch (LinkageError lnk) {
            linked = Linkage.keep(3, null, lnk);
          }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        Class[] args = new Class[1];
        args[0] = BluetoothLeAdvertiser$1.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Example: runImplType ()void plus the receiver prepended by findSpecial gives
     * (BluetoothLeAdvertiser$1)void, equal to runType.
     */
    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(4,
                             MethodHandles
                                                      .lookup().findSpecial(BluetoothLeAdvertiser$1.class,
                                                                            "$$robo$$android_bluetooth_le_BluetoothLeAdvertiser_1$run", runImplType(),
                                                                            BluetoothLeAdvertiser$1.class),
                             null);
          } catch (ReflectiveOperationException fail) {
            linked = Linkage.keep(4, null, Linkage.failure(fail));
          } catch (LinkageError lnk) {
            linked = Linkage.keep(4, null, lnk);
          }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType runImplType() {
        Class[] args = new Class[0];
        return MethodType.methodType(void.class, args);
    }

    /**
     * Uses a different bootstrap, bootstrapInit, given only the lookup, the name "initializing"
     * and the type, with no impl handle or int; cell 5 caches the site.
     */
    private static Object invokeInit(BluetoothLeAdvertiser$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
                                             "initializing", initType()), null);
          } catch (LinkageError lnk) {
            linked = Linkage.keep(5, null, lnk);
          }
        }
        try {
            // The call's symbolic type, (BluetoothLeAdvertiser$1)Object, must equal initType for
            // invokeExact to succeed.
            return (Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 6 caches the handle for InvokeDynamicSupport.bootstrapInit, whose three-parameter type
     * comes from initBootstrapType.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(6,
                             MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                                               "bootstrapInit", initBootstrapType()),
                             null);
          } catch (ReflectiveOperationException fail) {
            linked = Linkage.keep(6, null, Linkage.failure(fail));
          } catch (LinkageError lnk) {
            linked = Linkage.keep(6, null, lnk);
          }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class[] args = new Class[3];
        args[0] = java.lang.invoke.MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = java.lang.invoke.MethodType.class;
        return MethodType.methodType(java.lang.invoke.CallSite.class, args);
    }

    /**
     * The Object return is what invokeInit hands back to be stored in __robo_data__.
     */
    private static java.lang.invoke.MethodType initType() {
        Class[] args = new Class[1];
        args[0] = BluetoothLeAdvertiser$1.class;
        return MethodType.methodType(Object.class, args);
    }

    // Mediation for the invokedynamic method handle cache.
    private static final class Linkage
    {
        // The cells of the cache, one per linked call site or method handle.
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        /**
         * Non-null when linking failed; get rethrows this same instance on every call.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Stores the result in the cell unless another thread got there first.
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet writes only into an empty cell, so the first stored Linkage, success
            // or failure, wins and is never replaced.
            cells.compareAndSet(index, null, new Linkage(value, error));

            // Reads the cell again so a losing caller returns the winner's entry, not its own.
            return cells.get(index);
        }

        // Get the value or throw the error.
        Object get() {
            if (error != null) { throw error; }
            return value;
        }

        // Links a call site through its bootstrap method and checks its type.
        static Object site(final java.lang.invoke.MethodHandle mh, final Object... args) {
            try {
                // args[0] is the lookup and args[2] the expected call type, as passed by
                // invokeConstructor, invokeRun and invokeInit.
                Object result = mh.invokeWithArguments(args);
                // A site whose target type differs from the requested one fails here with
                // WrongMethodTypeException, which the catch below wraps in BootstrapMethodError.
                if (result instanceof java.lang.invoke.CallSite && !((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                if (result instanceof java.lang.invoke.CallSite) return result;
                // Reached when the bootstrap returns something other than a CallSite, including
                // null; this too is wrapped in BootstrapMethodError.
                throw new ClassCastException();
            } catch (final Error e) {
                // Errors such as LinkageError pass through unwrapped, so the callers' catch blocks
                // can cache them.
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Links a constant through its bootstrap method.
        static Object constant(final java.lang.invoke.MethodHandle mh, final Object... args) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or whose first
                // parameter is not Lookup.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] is taken as the constant's class; the identity handle for that class
                // converts the bootstrap result to it, so a mismatch fails with
                // ClassCastException, wrapped below.
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Turns a reflective lookup failure into the matching LinkageError.
        static LinkageError failure(final ReflectiveOperationException roe) {
            // A cause that is already a LinkageError is returned as is, with no new error created.
            if (roe.getCause() instanceof LinkageError) {
              return (LinkageError)roe.getCause();
            } else {
              // Default for any other reflective failure; the checks below replace it for three
              // specific types. Example: a findSpecial that cannot find the private method throws
              // NoSuchMethodException with no cause, which becomes NoSuchMethodError with that
              // exception as its cause.
              LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
              if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
              }
              if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
              }
              if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
              }
              // Keeps the underlying cause when there is one, else the reflective exception
              // itself, so the trace still shows where the lookup failed.
              error.initCause(roe.getCause() == null ? roe : roe.getCause());
              return error;
            }
        }

        // Rethrows any Throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            // Erasure makes this cast unchecked, so the throwable leaves as is even when it is a
            // checked exception; callers choose RuntimeException for T.
            throw (T)e;
        }
    }
}
