/*
 * Listens for display events on behalf of a RIL: when display 0 changes, it re-reads the default
 * display's state into the RIL and asks the RIL to update its screen state only if that state
 * moved, while additions and removals do nothing. The constructor and each public callback do not
 * run their bodies directly. Each calls a static link method that, on first use, gets a CallSite
 * from Robolectric's InvokeDynamicSupport bootstrap, caches it in a numbered Linkage cell and
 * invokes its target, which is built from a findSpecial handle to the private $$robo$$ body.
 * Linkage cells are static, so every instance shares one linked site per cell.
 */
package com.android.internal.telephony;

import android.hardware.display.DisplayManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RIL$1 implements DisplayManager.DisplayListener, ShadowedObject {
    /**
     * Filled once by $$robo$init with whatever the "initializing" call site returns, and handed
     * out by $$robo$getData; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Target of all state reads and writes in the change handler; set by the one-argument
     * constructor only.
     */
    RIL ril;

    private void $$robo$$com_android_internal_telephony_RIL_1$__constructor__(RIL client) {
    }

    private final void $$robo$$com_android_internal_telephony_RIL_1$onDisplayAdded(int displayId) {
    }

    private final void $$robo$$com_android_internal_telephony_RIL_1$onDisplayRemoved(int displayId) {
    }

    /**
     * Only display id 0 is handled. The state is re-read from ril.mDefaultDisplay and stored, and
     * updateScreenState runs only when it differs from the stored value. Example: stored 1 and
     * getState() returns 2, so the field becomes 2 and the update runs; a later event that again
     * returns 2 changes nothing.
     */
    private final void $$robo$$com_android_internal_telephony_RIL_1$onDisplayChanged(int displayId) {
        if (displayId == 0) {
            // Captured before the field is overwritten, since the comparison needs the previous
            // value.
            int oldState = this.ril.mDefaultDisplayState;
            this.ril.mDefaultDisplayState = this.ril.mDefaultDisplay.getState();
            if (this.ril.mDefaultDisplayState != oldState) {
                this.ril.updateScreenState();
            }
        }
    }

    private void __constructor__(RIL client) {
        $$robo$$com_android_internal_telephony_RIL_1$__constructor__(client);
    }

    /**
     * ril is assigned before init and linking, so it is already set if either of them throws; then
     * __robo_data__ is filled and the constructor body is routed through call-site cell 0.
     */
    RIL$1(RIL client) {
        this.ril = client;
        $$robo$init();
        linkConstructor(this, client);
    }

    /**
     * Runs whatever target the cell-3 call site holds, so behaviour is decided at link time, not
     * by this method.
     */
    public void onDisplayAdded(int displayId) {
        linkOnDisplayAdded(this, displayId);
    }

    public void onDisplayRemoved(int displayId) {
        linkOnDisplayRemoved(this, displayId);
    }

    public void onDisplayChanged(int displayId) {
        linkOnDisplayChanged(this, displayId);
    }

    /**
     * Leaves ril null and skips the constructor call site; only __robo_data__ is initialized.
     */
    public RIL$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeated calls harmless: the init call site runs at most once per
     * instance.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, links cell 0 by calling the bootstrap with the lookup, the name
     * "__constructor__", the call type (RIL$1,RIL)void, the target handle and 0. Later calls reuse
     * the cached site. invokeExact needs the static argument types to match that call type
     * exactly.
     */
    private static void linkConstructor(RIL$1 $this, RIL client) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // The error is cached in the cell, so later calls rethrow it from linked.get()
                // instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, client);
        } catch (Throwable thrown) {
            // Throwables from the target, checked ones included, leave unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. Reflective exceptions are turned
     * into LinkageError by failure, so the cell holds either a handle or a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the argument list given to Linkage.site: lookup, name, call type, target handle
        // and an int, returning a CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        MethodType methodType = MethodType.methodType(Void.TYPE, new Class[]{RIL$1.class, RIL.class});
        return methodType;
    }

    /**
     * findSpecial with RIL$1 as caller binds the private body without virtual dispatch and
     * prepends the receiver. So (RIL)void becomes (RIL$1,RIL)void, the same type as
     * constructorType, which Linkage.site checks against the site's target.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RIL$1.class, "$$robo$$com_android_internal_telephony_RIL_1$__constructor__",
                        superConstructorType(), RIL$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{RIL.class});
    }

    private static void linkOnDisplayAdded(RIL$1 $this, int displayId) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayAdded", displayCallbackType(),
                        onDisplayAddedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, displayId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call type shared by the added, removed and changed call sites in cells 3, 5 and 7.
     */
    private static MethodType displayCallbackType() {
        return MethodType.methodType(Void.TYPE, new Class[]{RIL$1.class, Integer.TYPE});
    }

    private static MethodHandle onDisplayAddedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RIL$1.class, "$$robo$$com_android_internal_telephony_RIL_1$onDisplayAdded",
                        displayIntType(), RIL$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Receiver-less form; findSpecial adds RIL$1 in front, giving displayCallbackType.
     */
    private static MethodType displayIntType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE});
    }

    private static void linkOnDisplayRemoved(RIL$1 $this, int displayId) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayRemoved",
                        displayCallbackType(), onDisplayRemovedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, displayId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle onDisplayRemovedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(RIL$1.class, "$$robo$$com_android_internal_telephony_RIL_1$onDisplayRemoved",
                        displayIntType(), RIL$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static void linkOnDisplayChanged(RIL$1 $this, int displayId) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDisplayChanged",
                        displayCallbackType(), onDisplayChangedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact($this, displayId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle onDisplayChangedHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(RIL$1.class, "$$robo$$com_android_internal_telephony_RIL_1$onDisplayChanged",
                        displayIntType(), RIL$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 9 uses the three-argument bootstrapInit with no target handle; the Object the site
     * returns becomes __robo_data__.
     */
    private static Object linkInitializing(RIL$1 $this) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact($this);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 10, with the same error
     * conversion as bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{RIL$1.class});
    }

    /** Lazily links call sites and method handles, caching either the result or the linkage error per cell. */
    private static final class Linkage {
        /**
         * Eleven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 added, 5
         * and 6 removed, 7 and 8 changed, 9 init site, 10 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first Linkage for a cell. A thread that loses a race drops
         * its own result and returns the stored one. Example: two threads link cell 7 at once and
         * both run the bootstrap, but both then invoke the first stored site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that failed to link throws the same error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * In every caller, arguments[2] is the call type, and a site whose target has another type
         * is rejected. Errors pass through as they are. Other throwables are wrapped in
         * BootstrapMethodError, a LinkageError, so the callers' catch blocks cache them.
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
         * Maps a reflective exception to the matching LinkageError. IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and any other gives IncompatibleClassChangeError. A wrapped
         * LinkageError cause is returned as is. Otherwise the new error's cause is the exception's
         * cause, or the exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
