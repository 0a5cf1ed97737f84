/*
 * Runs a delayed volume refresh for the dialog that owns the volume slider: when run, it acts only
 * while the dialog's mVolumeSliderTouched flag is set, clearing the flag and then calling
 * updateVolume. The constructor and run hold no logic themselves; each goes through a static link
 * helper that, on first use, asks Robolectric's InvokeDynamicSupport for a CallSite and then
 * invokes that site's target, handing the bootstrap the private $$robo$$ method as a MethodHandle.
 * Resolved sites, handles and any resolution errors are kept in the static Linkage.cells array,
 * which all instances share, so each one is looked up at most once per successful store.
 */
package com.android.internal.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouteControllerDialog$1$1 implements Runnable, ShadowedObject {
    /**
     * Holds whatever linkInit returned for this instance; it stays null until $$robo$init runs,
     * and being transient it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The enclosing listener; run reaches the dialog only through it, so it must be set before run
     * is invoked, and only the one-argument constructor sets it.
     */
    MediaRouteControllerDialog$1 parent;

    private void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1_1$__constructor__(MediaRouteControllerDialog$1 parent) {
    }

    /**
     * Clearing the flag before updateVolume means a second run with no new touch in between does
     * nothing. It is reached through the handle built in runHandle.
     */
    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1_1$run() {
        if (this.parent.dialog.mVolumeSliderTouched) {
            this.parent.dialog.mVolumeSliderTouched = false;
            this.parent.dialog.updateVolume();
        }
    }

    private void __constructor__(MediaRouteControllerDialog$1 parent) {
        $$robo$$com_android_internal_app_MediaRouteControllerDialog_1_1$__constructor__(parent);
    }

    /**
     * The order matters: parent is stored and the instance data fetched before linkConstructor
     * invokes the call site, so the target already sees both.
     */
    MediaRouteControllerDialog$1$1(MediaRouteControllerDialog$1 parent) {
        this.parent = parent;
        $$robo$init();
        MediaRouteControllerDialog$1$1.linkConstructor(this, parent);
    }

    @Override
    public void run() {
        // Dispatches through the call site kept in slot 3, whose target was built from the handle
        // in runHandle.
        MediaRouteControllerDialog$1$1.linkRun(this);
    }

    public MediaRouteControllerDialog$1$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeated calls, from either constructor or a subclass, reuse the first
     * non-null result instead of linking again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = MediaRouteControllerDialog$1$1.linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use it resolves slot 0 by passing the lookup, the name __constructor__,
     * constructorType, the private constructor handle and the int 0 to the bootstrap. A
     * LinkageError raised while resolving, including one from bootstrapHandle or
     * constructorHandle, is cached in the slot, so every later construction rethrows that same
     * error instead of retrying.
     */
    private static void linkConstructor(MediaRouteControllerDialog$1$1 self, MediaRouteControllerDialog$1 parent) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(0);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(0, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(0, null, lethal);
            }
        }
        // invokeExact needs the static argument types to equal the target type
        // (MediaRouteControllerDialog$1$1, MediaRouteControllerDialog$1)void, which Linkage.site
        // has already checked; any throwable from the call leaves unchanged through Linkage.pass.
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self, parent);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.pass(e);
        }
    }

    /**
     * Finds the static InvokeDynamicSupport.bootstrap once and caches it in slot 1; a
     * ReflectiveOperationException is turned into a LinkageError by Linkage.failure, so the slot
     * ends up holding either a handle or an error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(1);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(1, null, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapType() {
        // The order must match what the link helpers pass to Linkage.site: lookup, name, type,
        // target handle, then an int.
        Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1$1.class, MediaRouteControllerDialog$1.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * findSpecial binds to this class's private method without virtual dispatch and prepends the
     * receiver, so (MediaRouteControllerDialog$1)void from constructorSpecialType becomes
     * (MediaRouteControllerDialog$1$1, MediaRouteControllerDialog$1)void, the same as
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(2);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1_1$__constructor__", constructorSpecialType(), MediaRouteControllerDialog$1$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(2, null, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType constructorSpecialType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * It follows the same pattern as linkConstructor, using slot 3, with runType as the site type
     * and the handle from runHandle as the target.
     */
    private static void linkRun(MediaRouteControllerDialog$1$1 self) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(3);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(3, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(3, null, lethal);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.pass(e);
        }
    }

    private static MethodType runType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1$1.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cached in slot 4; runSpecialType is ()void and becomes (MediaRouteControllerDialog$1$1)void
     * once findSpecial adds the receiver, matching runType.
     */
    private static MethodHandle runHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(4);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1_1$run", runSpecialType(), MediaRouteControllerDialog$1$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(4, null, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType runSpecialType() {
        Class[] params = new Class[0];
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Uses slot 5 and the bootstrapInit handle, which is called with only lookup, name and type,
     * with no target handle and no int. The target takes the instance and returns an Object, which
     * $$robo$init stores as the instance data.
     */
    private static Object linkInit(MediaRouteControllerDialog$1$1 self) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(5);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage .keep(5, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage .site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(5, null, lethal);
            }
        }
        try {
            return (Object)((CallSite)site.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.pass(e);
        }
    }

    /**
     * Cached in slot 6, separately from the bootstrap in slot 1, because its signature is shorter;
     * see bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(6);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(6, null, com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1$1.class };
        return MethodType.methodType(Object.class, params);
    }

    // Caches each resolved call site or handle (or the error from resolving it) in its own slot.
    private static final class Linkage {
        /**
         * There are seven slots, for indexes 0 to 6 used above; a new lookup needs its own index
         * and a larger array, or get and compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage> cells;
        /**
         * A non-null error marks a resolution that failed; value is then null.
         */
        final LinkageError error;
        final Object value;

        static {
            cells = new AtomicReferenceArray<com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage>(7);
        }

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the slot is still empty, then returns whatever the slot holds. Two
         * threads resolving at once may both do the work, but the first store wins and both
         * callers use that one entry.
         */
        static com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage keep(int i, Object value, LinkageError error) {
            com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.compareAndSet(i, null, new com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage(value, error));
            return com.android.internal.app.MediaRouteControllerDialog$1$1.Linkage.cells.get(i);
        }

        /**
         * Rethrows the cached error on every call, so a failed lookup fails the same way each time
         * rather than being tried again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the MethodType, given the order the callers use (lookup, name, type, ...).
         * The result is rejected unless it is a CallSite whose target has exactly that type, which
         * is what lets the callers' invokeExact succeed. Errors pass through as they are, and any
         * other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts a bootstrap only if it has at least two parameters and the first is a Lookup;
         * its result goes through an identity handle of the class in args[2], whose invoke casts
         * it, and a failed cast surfaces as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns the cause as it is when it is already a LinkageError. Otherwise it starts from
         * IncompatibleClassChangeError and narrows by exception type: NoSuchMethodException with
         * message m becomes NoSuchMethodError(m), and IllegalAccessException becomes
         * IllegalAccessError. The new error's cause is the original cause if there is one, else
         * the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() != null) ? e.getCause() : e);
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t is thrown as it is, checked or not; the
            // RuntimeException return type only lets callers write throw pass(e), and no value
            // ever comes back.
            throw (T)t;
        }
    }
}
