/*
 * Runs an advertising start-success callback as a Runnable, with construction, initialization and
 * run() each routed through Robolectric call sites. The three-argument constructor stores the
 * advertiser, callback and settings. It then invokes an "initializing" call site, keeping its
 * result in __robo_data__, and then a "__constructor__" call site. run() goes through a "run" call
 * site whose bootstrap receives a handle to the private method that passes the stored settings to
 * onStartSuccess. Each call site and handle is linked on first use and kept in one of seven
 * Linkage.cells slots shared across instances and threads, and a failed link stays cached and is
 * rethrown each time.
 */
package android.bluetooth.le;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Used wherever a Runnable is expected; $$robo$getData meets the ShadowedObject contract by
 * returning the data produced at init.
 */
public class BluetoothLeAdvertiser$2 implements Runnable, ShadowedObject
{
    /**
     * Assigned only by the three-argument constructor; the public no-argument constructor leaves
     * these three at null.
     */
    BluetoothLeAdvertiser advertiser;
    AdvertiseCallback callback;
    /**
     * Settings object handed unchanged to onStartSuccess when the run target executes.
     */
    AdvertiseSettings settings;
    /**
     * Holds whatever the "initializing" call site returned; written once per instance unless that
     * result was null. Being transient, it is not serialized.
     */
    public transient Object __robo_data__;

    /**
     * Passed to the "__constructor__" bootstrap through constructorHandle; its parameter types
     * must equal constructorImplType for the findSpecial lookup to succeed.
     */
    private void $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_2$__constructor__(BluetoothLeAdvertiser advertiser, AdvertiseCallback callback, AdvertiseSettings settings) {
    }

    /**
     * Passed to the "run" bootstrap through runHandle; it dereferences callback, so that field
     * must be set before run() dispatches here.
     */
    private final void $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_2$run() {
        this.callback.onStartSuccess(this.settings);
    }

    private void __constructor__(final BluetoothLeAdvertiser advertiser, final AdvertiseCallback callback, final AdvertiseSettings settings) {
        $$robo$$android_bluetooth_le_BluetoothLeAdvertiser_2$__constructor__(advertiser, callback, settings);
    }

    /**
     * Field assignments come first so the init and constructor call sites observe them; init also
     * precedes the constructor site, so __robo_data__ is in place when that target runs.
     */
    BluetoothLeAdvertiser$2(final BluetoothLeAdvertiser advertiser, final AdvertiseCallback callback, final AdvertiseSettings settings) {
        this.advertiser = advertiser;
        this.callback = callback;
        this.settings = settings;
        $$robo$init();
        invokeConstructor(this, advertiser, callback, settings);
    }

    @Override
    public void run() {
        // Dispatch goes through the linked call site, not straight to the private run method;
        // throwables from the target surface to the caller unwrapped.
        invokeRun(this);
    }

    /**
     * Only the init call site runs; advertiser, callback and settings stay null.
     */
    public BluetoothLeAdvertiser$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A non-null init result makes later calls skip the link and invoke; a null result would
        // be retried on the next call.
        if (__robo_data__ == null) {__robo_data__ = invokeInit(this);}
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site; bootstrap is called with the lookup,
     * "__constructor__", constructorType, constructorHandle and the int 0, matching the five
     * parameters of bootstrapType.
     */
    private static void invokeConstructor(BluetoothLeAdvertiser$2 self, BluetoothLeAdvertiser advertiser, AdvertiseCallback callback, AdvertiseSettings settings) {
        Linkage linked = Linkage.cells.get(0);
        // If several threads arrive at once, each may link, but keep publishes only one result and
        // every thread uses that one.
        if (linked == null) {
          try {
            linked =
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                             "__constructor__", constructorType(),
                                             constructorHandle(), 0),
                             null);
          } catch (LinkageError lnk) {
            // The failure is stored in cell 0, so later constructions throw the same LinkageError
            // instead of linking again.
            linked = Linkage.keep(0, null, lnk);
          }
        }
        // invokeExact demands that these static argument types equal constructorType exactly:
        // (BluetoothLeAdvertiser$2, BluetoothLeAdvertiser, AdvertiseCallback,
        // AdvertiseSettings)void.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, advertiser, callback, settings);
        } catch (Throwable thrown) {
            // pass throws the caught throwable itself, checked exceptions included; since pass
            // never returns, the throw exists only for flow analysis.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, used by both the constructor and
     * the run call site.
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
            // failure maps the reflective exception to a LinkageError, the only kind Linkage can
            // store and rethrow.
            linked = Linkage.keep(1, null, Linkage.failure(fail));
          } catch (LinkageError lnk) {
            linked = Linkage.keep(1, null, lnk);
          }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    /**
     * Parameter order mirrors the arguments site forwards: Lookup, name, call type, impl handle,
     * int; the result is a CallSite.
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
     * The receiver comes first here, while constructorImplType leaves it out.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class[] args = new Class[4];
        args[0] = BluetoothLeAdvertiser$2.class;
        args[1] = BluetoothLeAdvertiser.class;
        args[2] = AdvertiseCallback.class;
        args[3] = AdvertiseSettings.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * findSpecial binds the private method for this exact class and adds the receiver in front, so
     * (BluetoothLeAdvertiser, AdvertiseCallback, AdvertiseSettings)void becomes
     * (BluetoothLeAdvertiser$2, BluetoothLeAdvertiser, AdvertiseCallback, AdvertiseSettings)void,
     * identical to constructorType as site requires.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(2,
                             MethodHandles
                                                      .lookup().findSpecial(BluetoothLeAdvertiser$2.class,
                                                                            "$$robo$$android_bluetooth_le_BluetoothLeAdvertiser_2$__constructor__", constructorImplType(),
                                                                            BluetoothLeAdvertiser$2.class),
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
        args[2] = AdvertiseSettings.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Follows invokeConstructor's pattern using cell 3 for the site and cell 4 for the impl
     * handle; the call type is (BluetoothLeAdvertiser$2)void.
     */
    private static void invokeRun(BluetoothLeAdvertiser$2 self) {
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
        args[0] = BluetoothLeAdvertiser$2.class;
        return MethodType.methodType(void.class, args);
    }

    /**
     * Example: runImplType is ()void; with the receiver added by findSpecial it becomes
     * (BluetoothLeAdvertiser$2)void, matching runType.
     */
    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
          try {
            linked =
                Linkage.keep(4,
                             MethodHandles
                                                      .lookup().findSpecial(BluetoothLeAdvertiser$2.class,
                                                                            "$$robo$$android_bluetooth_le_BluetoothLeAdvertiser_2$run", runImplType(),
                                                                            BluetoothLeAdvertiser$2.class),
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
     * Links through bootstrapInit rather than bootstrap, passing just the lookup, "initializing"
     * and initType; no impl handle or int is supplied. Cell 5 holds the result.
     */
    private static Object invokeInit(BluetoothLeAdvertiser$2 self) {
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
            // invokeExact succeeds only because the call's symbolic type,
            // (BluetoothLeAdvertiser$2)Object, equals initType.
            return (Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 6 keeps the handle to InvokeDynamicSupport.bootstrapInit, looked up with the
     * three-parameter type from initBootstrapType.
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
     * Returns Object so invokeInit can store the result directly in __robo_data__.
     */
    private static java.lang.invoke.MethodType initType() {
        Class[] args = new Class[1];
        args[0] = BluetoothLeAdvertiser$2.class;
        return MethodType.methodType(Object.class, args);
    }

    // Mediation for the invokedynamic method handle cache.
    private static final class Linkage
    {
        // The cells of the cache, one per linked call site or method handle.
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

        /**
         * Either a CallSite or a MethodHandle, depending on the cell; null whenever error is
         * non-null.
         */
        final Object value;

        /**
         * Set when linking failed; get throws this exact instance each time it is called.
         */
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Stores the result in the cell unless another thread got there first.
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            // The swap succeeds only while the cell is null, so the first entry written, whether
            // value or error, stays for good.
            cells.compareAndSet(index, null, new Linkage(value, error));

            // Re-reading the cell lets a thread that lost the race return the entry that won.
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
                // By the callers' convention, args[0] is the lookup and args[2] is the expected
                // MethodType of the site.
                Object result = mh.invokeWithArguments(args);
                // A target type other than the requested one raises WrongMethodTypeException here,
                // and the catch below turns it into a BootstrapMethodError.
                if (result instanceof java.lang.invoke.CallSite && !((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                if (result instanceof java.lang.invoke.CallSite) return result;
                // Covers a bootstrap that returns null or any non-CallSite object; the catch below
                // wraps this too.
                throw new ClassCastException();
            } catch (final Error e) {
                // Errors are rethrown untouched, letting callers cache a LinkageError as is.
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Links a constant through its bootstrap method.
        static Object constant(final java.lang.invoke.MethodHandle mh, final Object... args) {
            try {
                // A handle with fewer than two parameters, or one not starting with Lookup, is
                // refused before it is invoked.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through the identity handle for the class in
                // args[2], which converts it to that type or fails with ClassCastException, which
                // is then wrapped.
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(mh.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Turns a reflective lookup failure into the matching LinkageError.
        static LinkageError failure(final ReflectiveOperationException roe) {
            // When the cause is already a LinkageError it is returned directly.
            if (roe.getCause() instanceof LinkageError) {
              return (LinkageError)roe.getCause();
            } else {
              // Fallback for reflective failures not matched below. Example:
              // IllegalAccessException with no cause yields IllegalAccessError, whose cause is set
              // to that exception.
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
              // The underlying cause is preferred, else the reflective exception itself, so the
              // failing lookup stays visible in the trace.
              error.initCause(roe.getCause() == null ? roe : roe.getCause());
              return error;
            }
        }

        // Rethrows any Throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            // Because T is erased, the cast does nothing at run time and the original throwable
            // propagates as is; callers instantiate T as RuntimeException.
            throw (T)e;
        }
    }
}
