/*
 * Runnable that, when run, clears the moving flag on its owner's floating toolbar visibility
 * helper and then has the helper recompute toolbar visibility. Construction and run are not
 * executed directly. Each goes through a java.lang.invoke call site built by a Robolectric
 * InvokeDynamicSupport bootstrap method, which receives a handle to the private $$robo$$ method,
 * so the call site's target decides what actually runs. The static helpers link each call site or
 * handle once. They store either the result or the linking error in a seven-cell Linkage table
 * that later calls reuse. __robo_data__ is filled by the initializing call site before the
 * constructor call site runs.
 */
package com.android.internal.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingActionMode$1 implements Runnable, ShadowedObject {

    /**
     * Assigned before either call site runs so that the run body can reach the helper. It stays
     * null when the object is built through the no-arg constructor, and the $$robo$$ run method
     * would then throw NullPointerException if invoked.
     */
    FloatingActionMode owner;

    /**
     * Holds the per-instance value returned by the initializing call site. It is transient, so
     * Java serialization skips it, and $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    /**
     * Target handed to the constructor call site through constructorHandle. It does nothing
     * because the owner field is already assigned by the time the call site runs.
     */
    private void $$robo$$com_android_internal_view_FloatingActionMode_1$__constructor__(FloatingActionMode owner) {
    }

    /**
     * setMoving(false) comes before updateToolbarVisibility so that the recomputation sees the
     * toolbar as no longer moving.
     */
    private final void $$robo$$com_android_internal_view_FloatingActionMode_1$run() {
        owner.mFloatingToolbarVisibilityHelper.setMoving(false);
        owner.mFloatingToolbarVisibilityHelper.updateToolbarVisibility();
    }

    /**
     * Calls initSite only while __robo_data__ is null, so a repeated call keeps the first value. A
     * null result from the call site leads to another attempt on the next call.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private void __constructor__(FloatingActionMode owner) {
        $$robo$$com_android_internal_view_FloatingActionMode_1$__constructor__(owner);
    }

    /**
     * Assigns owner, then initializes __robo_data__, then dispatches through the constructor call
     * site, so the call site's target sees both already set.
     */
    FloatingActionMode$1(FloatingActionMode owner) {
        this.owner = owner;
        $$robo$init();
        constructorSite(this, owner);
    }

    /**
     * Goes through the run call site rather than calling the $$robo$$ method, so what executes is
     * whatever target the bootstrap chose.
     */
    public void run() {
        runSite(this);
    }

    /**
     * Only initializes __robo_data__. No constructor call site is invoked, and owner stays null.
     */
    public FloatingActionMode$1() {
        $$robo$init();
    }

    /**
     * Cell 0 caches the constructor call site. On first use it bootstraps with the name
     * __constructor__, the type (FloatingActionMode$1, FloatingActionMode)void, constructorHandle
     * and the int 0, then stores either the site or the LinkageError. A stored error is rethrown
     * by linkage.get on every later call.
     */
    private static void constructorSite(FloatingActionMode$1 instance, FloatingActionMode owner) {
        MethodHandle methodHandle;
        CallSite callSite;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                Class[] parameters = {FloatingActionMode$1.class, FloatingActionMode.class};
                // bootstrapHandle and constructorHandle are resolved inside this try, so their own
                // cached failures surface as a LinkageError and are also stored in cell 0.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle, lookup, "__constructor__", MethodType.methodType(Void.TYPE, parameters), constructorHandle(), 0), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(0, null, th);
            }
        }
        try {
            callSite = (CallSite) linkage.get();
            methodHandle = callSite.getTarget();
            // invokeExact needs exactly (FloatingActionMode$1, FloatingActionMode)void, which
            // Linkage.site has already checked against the target's type.
            methodHandle.invokeExact(instance, owner);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to the static InvokeDynamicSupport.bootstrap(Lookup, String,
     * MethodType, MethodHandle, int) that returns a CallSite. Both constructorSite and runSite
     * share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class[] parameters = {Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
                linkage = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, parameters)), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into the matching LinkageError, so every
                // caller sees only errors.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 2 uses findSpecial with this class as the caller to resolve the private $$robo$$
     * constructor method without virtual dispatch. Its handle type, with the receiver prepended,
     * is (FloatingActionMode$1, FloatingActionMode)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class cls = FloatingActionMode$1.class;
                String name = "$$robo$$com_android_internal_view_FloatingActionMode_1$__constructor__";
                linkage = Linkage.keep(2, lookup.findSpecial(cls, name, MethodType.methodType(Void.TYPE, (Class<?>[]) new Class[]{FloatingActionMode.class}), FloatingActionMode$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Follows the same pattern as constructorSite, with cell 3, the name run and the type
     * (FloatingActionMode$1)void, and pairs the site with runHandle.
     */
    private static void runSite(FloatingActionMode$1 instance) {
        MethodHandle methodHandle;
        CallSite callSite;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                Class[] parameters = {FloatingActionMode$1.class};
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle, lookup, "run", MethodType.methodType(Void.TYPE, parameters), runHandle(), 0), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(3, null, th);
            }
        }
        try {
            callSite = (CallSite) linkage.get();
            methodHandle = callSite.getTarget();
            methodHandle.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 holds a special handle to the private $$robo$$ run method. Once the receiver is
     * prepended, its type is (FloatingActionMode$1)void.
     */
    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class cls = FloatingActionMode$1.class;
                String name = "$$robo$$com_android_internal_view_FloatingActionMode_1$run";
                Class[] parameters = new Class[0];
                linkage = Linkage.keep(4, lookup.findSpecial(cls, name, MethodType.methodType(Void.TYPE, parameters), FloatingActionMode$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 5 links through initBootstrapHandle with the name initializing and no handle or int
     * argument. It returns whatever object the site's target produces for this instance.
     */
    private static Object initSite(FloatingActionMode$1 instance) {
        MethodHandle methodHandle;
        CallSite callSite;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrapHandle = initBootstrapHandle();
                Lookup lookup = MethodHandles.lookup();
                Class[] parameters = {FloatingActionMode$1.class};
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle, lookup, "initializing", MethodType.methodType(Object.class, parameters)), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(5, null, th);
            }
        }
        try {
            callSite = (CallSite) linkage.get();
            methodHandle = callSite.getTarget();
            return (Object) methodHandle.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches a handle to the three-argument InvokeDynamicSupport.bootstrapInit(Lookup,
     * String, MethodType), which only initSite uses.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                Class[] parameters = {Lookup.class, String.class, MethodType.class};
                linkage = Linkage.keep(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, parameters)), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(6, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /** Holds each linked call site or handle, or the error that linking it raised. */
    private static final class Linkage {
        /**
         * Has one cell for each index from 0 to 6, one per site or handle above. A null cell means
         * not yet linked, and each cell is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored in a cell wins; later ones are dropped.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // If two threads link the same cell at once, both may build a value. compareAndSet
            // keeps the first, and both threads return that stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (Lookup, name, MethodType, extras...), and arguments[2] is the
         * expected type. A site whose target is, for example, ()void instead of
         * (FloatingActionMode$1)void is rejected. ClassCastException and WrongMethodTypeException
         * are not Errors, so callers receive them wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap whose type has fewer than two parameters or whose first parameter is
         * not Lookup. It then passes the bootstrap's result through an identity handle typed by
         * arguments[2], which casts the value to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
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

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * NoSuchMethodException maps to NoSuchMethodError, IllegalAccessException to
         * IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable propagates unchanged whether it is checked
            // or not. The RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
