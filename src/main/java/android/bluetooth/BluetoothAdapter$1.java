/*
 * Receives Bluetooth manager service-state callbacks for a BluetoothAdapter and runs each one
 * through a CallSite that is built once and cached, whose target comes from Robolectric's
 * InvokeDynamicSupport bootstraps. Each public callback calls a static link helper. The helper
 * looks up a bootstrap handle and a findSpecial handle for the matching private body, builds the
 * site on first use, and stores the site, or the LinkageError that stopped it, in a slot of the
 * shared Linkage.cells array. The service-up body puts the new service on the outer adapter and
 * forwards it to each proxy callback. The service-down body clears the service and LE state before
 * forwarding. The one-argument constructor assigns outer, runs $$robo$init, then the linked
 * constructor, in that order.
 */
package android.bluetooth;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject, so $$robo$getData hands out whatever the "initializing" call site
 * stored in __robo_data__.
 */
public class BluetoothAdapter$1 extends IBluetoothManagerCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by linkInitializing; transient, so Java serialization skips it,
     * and $$robo$init assigns it only while it is still null.
     */
    public transient Object __robo_data__;
    
    /**
     * Each public callback passes this as the first argument to its static link helper, matching
     * the self-first MethodType the call site was built with.
     */
    @Override
    public void onBluetoothServiceUp(IBluetooth bluetoothService) { linkOnBluetoothServiceUp(this, bluetoothService); }
    @Override
    public void onBluetoothServiceDown() { linkOnBluetoothServiceDown(this); }
    @Override
    public void onBrEdrDown() { linkOnBrEdrDown(this); }
    
    /**
     * Adapter whose service field and callback list the bodies read and write; only the
     * one-argument constructor assigns it, so after the no-argument constructor it stays null.
     */
    BluetoothAdapter outer;
    
    // Original bodies; the linked call sites look these up by name.
    private void $$robo$$android_bluetooth_BluetoothAdapter_1$__constructor__(BluetoothAdapter adapter) {
        }

    /**
     * Takes the mManagerCallback monitor, then the mProxyServiceStateCallbacks monitor inside it;
     * the service-down body uses the same order, so the two never take these locks in opposite
     * order.
     */
    private final void $$robo$$android_bluetooth_BluetoothAdapter_1$onBluetoothServiceUp(IBluetooth bluetoothService) {
            synchronized (outer.mManagerCallback) {
                // The service is published under the manager-callback lock before any proxy
                // callback is told about it.
                outer.mService = bluetoothService;
                synchronized (outer.mProxyServiceStateCallbacks) {
                    for (IBluetoothManagerCallback cb : outer.mProxyServiceStateCallbacks) {
                        // A failure in one callback is logged and the loop moves on, so one bad
                        // listener does not stop the others from hearing about the new service.
                        try {
                            // A null entry in the list is logged at debug level and skipped rather
                            // than causing a NullPointerException.
                            if (cb != null) {
                                cb.onBluetoothServiceUp(bluetoothService);
                            } else {
                                Log.d("BluetoothAdapter", "onBluetoothServiceUp: cb is null!!!");
                            }
                        } catch (Exception e) {
                            Log.e("BluetoothAdapter", "", e);
                        }
                    }
                }
            }
        }

    
    /**
     * Runs under the same two locks in the same order as the service-up body; the service
     * reference is cleared first, then LE state is reset, then listeners are told.
     */
    private final void $$robo$$android_bluetooth_BluetoothAdapter_1$onBluetoothServiceDown() {

            synchronized (outer.mManagerCallback) {
                outer.mService = null;
                // The scan client collection is emptied in place, not replaced, and only if it
                // exists.
                if (outer.mLeScanClients != null) outer.mLeScanClients.clear();
                // The advertiser and scanner are static, so cleanup touches objects shared by
                // every adapter instance; each is cleaned only if it has been created.
                if (BluetoothAdapter.sBluetoothLeAdvertiser != null) {
                    BluetoothAdapter.sBluetoothLeAdvertiser.cleanup();
                }
                if (BluetoothAdapter.sBluetoothLeScanner != null) {
                    BluetoothAdapter.sBluetoothLeScanner.cleanup();
                }

                // Listeners are notified only after all local state is reset, so any listener that
                // runs sees a null service.
                synchronized (outer.mProxyServiceStateCallbacks) {
                    for (IBluetoothManagerCallback cb : outer.mProxyServiceStateCallbacks) {
                        try {
                            if (cb != null) {
                                cb.onBluetoothServiceDown();
                            } else {
                                Log.d("BluetoothAdapter", "onBluetoothServiceDown: cb is null!!!");
                            }
                        } catch (Exception e) {
                            Log.e("BluetoothAdapter", "", e);
                        }
                    }
                }
            }
        }

    
    
    private final void $$robo$$android_bluetooth_BluetoothAdapter_1$onBrEdrDown() {
        }

    
    /**
     * outer is assigned before $$robo$init and linkConstructor, so the linked constructor body can
     * already see the adapter.
     */
    BluetoothAdapter$1(BluetoothAdapter adapter) {
        super();
        this.outer = adapter;
        $$robo$init();
        linkConstructor(this, adapter);
    }
    /**
     * Forwards to the private constructor body with the same adapter argument.
     */
    private void __constructor__(BluetoothAdapter adapter) { $$robo$$android_bluetooth_BluetoothAdapter_1$__constructor__(adapter); }
    



    
    /**
     * Runs only $$robo$init; it neither sets outer nor goes through the linked constructor.
     */
    public BluetoothAdapter$1() {
        super();
        $$robo$init();
    }
    
    @Override
    protected void $$robo$init() {
        // Keeps the first non-null value if $$robo$init runs more than once on the same object.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Slot 0 caches the constructor call site. On first use the site is built from the bootstrap
     * handle, this class's lookup, the name, the expected type, the body handle and the int 0. A
     * LinkageError is stored in place of the site, so every later call rethrows that same error
     * without trying again.
     */
    private static void linkConstructor(BluetoothAdapter$1 self, BluetoothAdapter adapter) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), 
                                MethodHandles.lookup(), 
                                "__constructor__", 
                                constructorType(), 
                                constructorHandle(), 
                                0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types (BluetoothAdapter$1, BluetoothAdapter) to
        // match constructorType exactly, or it throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, adapter);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, checked or not; the throw keyword only tells
            // the compiler that the method ends here.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap; a ReflectiveOperationException
     * from the lookup is turned into a LinkageError by failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                                .findStatic(InvokeDynamicSupport.class, 
                                    "bootstrap", 
                                    bootstrapType()), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the five values Linkage.site passes after the bootstrap handle: lookup, name,
     * MethodType, target handle, int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Has the receiver in front of constructorHandleType's single parameter, because a findSpecial
     * handle takes the receiver first; Linkage.site requires the site's target to have exactly
     * this type.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = BluetoothAdapter$1.class;
        parameters[1] = BluetoothAdapter.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2 caches a findSpecial handle whose special caller is this class, so the private body
     * is called directly with no virtual dispatch; this works because the lookup belongs to this
     * class.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup()
                                .findSpecial(BluetoothAdapter$1.class, 
                                    "$$robo$$android_bluetooth_BluetoothAdapter_1$__constructor__", 
                                    constructorHandleType(), 
                                    BluetoothAdapter$1.class), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = BluetoothAdapter.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same pattern as linkConstructor, using slot 3 for the site and slot 4 for the body handle.
     */
    private static void linkOnBluetoothServiceUp(BluetoothAdapter$1 self, IBluetooth bluetooth) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), 
                                MethodHandles.lookup(), 
                                "onBluetoothServiceUp", 
                                onServiceUpType(), 
                                onServiceUpHandle(), 
                                0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, bluetooth);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Receiver plus the IBluetooth argument, returning void.
     */
    private static MethodType onServiceUpType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = BluetoothAdapter$1.class;
        parameters[1] = IBluetooth.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4 caches the findSpecial handle to the service-up body.
     */
    private static MethodHandle onServiceUpHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup()
                                .findSpecial(BluetoothAdapter$1.class, 
                                    "$$robo$$android_bluetooth_BluetoothAdapter_1$onBluetoothServiceUp", 
                                    onServiceUpHandleType(), 
                                    BluetoothAdapter$1.class), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onServiceUpHandleType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = IBluetooth.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses slot 5 for the site and slot 6 for the handle; the site type is selfVoidType, which
     * onBrEdrDown also uses.
     */
    private static void linkOnBluetoothServiceDown(BluetoothAdapter$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), 
                                MethodHandles.lookup(), 
                                "onBluetoothServiceDown", 
                                selfVoidType(), 
                                onServiceDownHandle(), 
                                0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Type of a void call whose only argument is the receiver, used for both no-argument
     * callbacks.
     */
    private static MethodType selfVoidType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = BluetoothAdapter$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 6 caches the findSpecial handle to the service-down body.
     */
    private static MethodHandle onServiceDownHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup()
                                .findSpecial(BluetoothAdapter$1.class, 
                                    "$$robo$$android_bluetooth_BluetoothAdapter_1$onBluetoothServiceDown", 
                                    noArgVoidType(), 
                                    BluetoothAdapter$1.class), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Body type before findSpecial adds the receiver; a void method that takes no arguments.
     */
    private static MethodType noArgVoidType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses slot 7 for the site and slot 8 for the handle of the onBrEdrDown body.
     */
    private static void linkOnBrEdrDown(BluetoothAdapter$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), 
                                MethodHandles.lookup(), 
                                "onBrEdrDown", 
                                selfVoidType(), 
                                onBrEdrDownHandle(), 
                                0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle onBrEdrDownHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup()
                                .findSpecial(BluetoothAdapter$1.class, 
                                    "$$robo$$android_bluetooth_BluetoothAdapter_1$onBrEdrDown", 
                                    noArgVoidType(), 
                                    BluetoothAdapter$1.class), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 9 caches a site from bootstrapInit. Only lookup, name and type are passed, with no
     * target handle and no int, and the call returns an Object rather than void.
     */
    private static Object linkInitializing(BluetoothAdapter$1 self) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), 
                                MethodHandles.lookup(), 
                                "initializing", 
                                initializingType()), 
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's return type to Object, so it matches
            // initializingType exactly as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 10 caches a handle to InvokeDynamicSupport.bootstrapInit, the three-argument bootstrap.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, 
                                "bootstrapInit", 
                                bootstrapInitType()), 
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the three values passed to bootstrapInit: lookup, name and MethodType.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = BluetoothAdapter$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One cached result of linking, either a value or the LinkageError that stopped it.
     */
    private static final class Linkage {
        /**
         * Eleven slots, indexes 0 to 10. Each index has one use: even indexes 0 to 8 hold sites,
         * odd indexes 1 to 7 hold handles, 9 holds the init site and 10 holds the bootstrapInit
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(11);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the read that follows returns
         * whichever Linkage got there first. For example, if two threads both find slot 3 empty
         * and both build sites, the first one stored wins and both callers go on with it.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
          cells.compareAndSet(index, null, new Linkage(value, error));
          return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() throws LinkageError {
          if (error != null) {
            throw error;
          }
          return value;
        }

        /**
         * arguments[2] is the expected MethodType, because every caller passes lookup, name and
         * type first. Errors pass through unchanged. Other throwables are wrapped in
         * BootstrapMethodError, which is a LinkageError, so the callers' catch blocks store it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
              throw new WrongMethodTypeException();
            }
            return site;
          } catch (Error err) {
            throw err;
          } catch (Throwable err) {
            throw new BootstrapMethodError(err);
          }
        }

        /**
         * Needs a bootstrap with at least two parameters, the first being a Lookup. It runs the
         * bootstrap and passes the result through an identity handle for the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
            if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2])
                .invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error err) {
            throw err;
          } catch (Throwable err) {
            throw new BootstrapMethodError(err);
          }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException err) {
          if (err.getCause() instanceof LinkageError) {
            return (LinkageError) err.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(err.getMessage());
          if (err instanceof IllegalAccessException) {
            error = new IllegalAccessError(err.getMessage());
          }
          if (err instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(err.getMessage());
          }
          if (err instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(err.getMessage());
          }
          error.initCause(err.getCause() != null ? err.getCause() : err);
          return error;
        }

        /**
         * The type parameter is inferred as RuntimeException at each call, so the unchecked cast
         * lets any Throwable escape without being declared; the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <throwable extends Throwable> RuntimeException pass(Throwable err)
            throws throwable {
          throw (throwable) err;
        }
    }
}
