/*
 * Listens to the dialog's volume SeekBar. A change the user makes goes to the route as a volume
 * request right away, while the dialog's updateVolume runs through a delayed Runnable only after a
 * touch has ended and no new touch has started within VOLUME_UPDATE_DELAY_MILLIS. The constructor
 * and each listener method only call a static link helper; on first use, that helper resolves a
 * CallSite through Robolectric's InvokeDynamicSupport and invokes its target, and the bootstrap is
 * given the matching private $$robo$$ method as a MethodHandle. The resolved sites, handles and
 * resolution errors live in the static Linkage.cells array shared by all instances. The dialog's
 * mVolumeSliderTouched flag is state shared with the Runnable: this listener raises it, and the
 * Runnable clears it.
 */
package com.android.internal.app;

import android.widget.SeekBar;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRouteControllerDialog$1 implements SeekBar.OnSeekBarChangeListener, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * One Runnable is reused for every post, so removeCallbacks in onStartTrackingTouch can find
     * and cancel the pending instance; it is created in the $$robo$$ constructor with this
     * listener as its parent.
     */
    private Runnable mStopTrackingTouch;
    /**
     * Set by the one-argument constructor before linking; every listener body dereferences it, so
     * a listener built without it fails on the first callback.
     */
    MediaRouteControllerDialog dialog;

    /**
     * By the time this runs, the constructor that leads here has already stored dialog, and the
     * new Runnable keeps a reference back to this listener.
     */
    private void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1$__constructor__(MediaRouteControllerDialog dialog) {
        this.mStopTrackingTouch = new MediaRouteControllerDialog$1$1(this);
    }

    /**
     * A true flag means an earlier release posted mStopTrackingTouch and it has not run yet, so
     * the post is cancelled to keep it from firing mid-drag, and the flag stays set. Otherwise
     * this is a fresh touch and the flag is raised. For example: press (false to true), release
     * (runnable posted), press again within the delay (runnable removed, flag still true), release
     * (posted again); the runnable then runs once, clearing the flag and calling updateVolume.
     */
    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onStartTrackingTouch(SeekBar seekBar) {
        if (this.dialog.mVolumeSliderTouched) {
            this.dialog.mVolumeSlider.removeCallbacks(this.mStopTrackingTouch);
        } else {
            this.dialog.mVolumeSliderTouched = true;
        }
    }

    /**
     * The refresh is posted on the slider view rather than run now; the flag stays true until the
     * runnable runs after VOLUME_UPDATE_DELAY_MILLIS or is cancelled by a new touch.
     */
    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onStopTrackingTouch(SeekBar seekBar) {
        this.dialog.mVolumeSlider.postDelayed(this.mStopTrackingTouch, MediaRouteControllerDialog.VOLUME_UPDATE_DELAY_MILLIS);
    }

    /**
     * Only user changes are forwarded, so setting the progress from code does not send a request
     * back to the route; the slider's progress value is passed on unchanged as the requested
     * volume.
     */
    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.dialog.mRoute.requestSetVolume(progress);
        }
    }

    private void __constructor__(MediaRouteControllerDialog dialog) {
        $$robo$$com_android_internal_app_MediaRouteControllerDialog_1$__constructor__(dialog);
    }

    /**
     * dialog is stored and the instance data fetched before linkConstructor invokes the call site,
     * so the constructor target already sees both.
     */
    MediaRouteControllerDialog$1(MediaRouteControllerDialog dialog) {
        this.dialog = dialog;
        $$robo$init();
        MediaRouteControllerDialog$1.linkConstructor(this, dialog);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Goes through the site in slot 3, whose target comes from startTrackingTouchHandle.
        MediaRouteControllerDialog$1.linkStartTrackingTouch(this, seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Goes through the site in slot 5, whose target comes from stopTrackingTouchHandle.
        MediaRouteControllerDialog$1.linkStopTrackingTouch(this, seekBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Goes through the site in slot 7; the primitive progress and fromUser values are passed
        // without boxing, as the exact site type requires.
        MediaRouteControllerDialog$1.linkProgressChanged(this, seekBar, progress, fromUser);
    }

    public MediaRouteControllerDialog$1() {
        $$robo$init();
    }

    /**
     * The null check keeps linkInit from running again once data is stored, even though both
     * constructors call this method.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = MediaRouteControllerDialog$1.linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Resolves slot 0 on first use with the lookup, the name __constructor__, constructorType, the
     * private constructor handle and the int 0. A LinkageError raised while resolving is cached in
     * the slot and rethrown on every later construction, with no second attempt.
     */
    private static void linkConstructor(MediaRouteControllerDialog$1 self, MediaRouteControllerDialog dialog) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(0);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(0, com.android.internal.app.MediaRouteControllerDialog$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(0, null, lethal);
            }
        }
        // invokeExact requires the static types (MediaRouteControllerDialog$1,
        // MediaRouteControllerDialog)void to match the target exactly, which Linkage.site checked;
        // anything thrown escapes unwrapped via Linkage.pass.
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self, dialog);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1.Linkage.pass(e);
        }
    }

    /**
     * Slot 1 holds the bootstrap shared by every site of this class except the init site; all four
     * link helpers except linkInit call this method.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(1);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(1, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * The parameter order mirrors the argument order the link helpers pass to Linkage.site:
     * lookup, name, site type, target handle, then an int.
     */
    private static MethodType bootstrapType() {
        Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1.class, MediaRouteControllerDialog.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * findSpecial calls the private method directly and adds the receiver as the first parameter,
     * turning (MediaRouteControllerDialog)void into (MediaRouteControllerDialog$1,
     * MediaRouteControllerDialog)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(2);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1$__constructor__", constructorSpecialType(), MediaRouteControllerDialog$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(2, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType constructorSpecialType() {
        Class[] params = new Class[] { MediaRouteControllerDialog.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * It has the same structure as linkConstructor, using slot 3; a resolution failure anywhere in
     * bootstrapHandle, startTrackingTouchHandle or the bootstrap itself is cached here as a
     * LinkageError.
     */
    private static void linkStartTrackingTouch(MediaRouteControllerDialog$1 self, SeekBar seekBar) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(3);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage .keep(3, com.android.internal.app.MediaRouteControllerDialog$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "onStartTrackingTouch", seekBarTouchType(), startTrackingTouchHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(3, null, lethal);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self, seekBar);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1.Linkage.pass(e);
        }
    }

    /**
     * Shared by the start and stop sites, because both callbacks have the same signature once the
     * receiver is included.
     */
    private static MethodType seekBarTouchType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1.class, SeekBar.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cached in slot 4; seekBarType is (SeekBar)void and becomes (MediaRouteControllerDialog$1,
     * SeekBar)void after findSpecial adds the receiver, matching seekBarTouchType.
     */
    private static MethodHandle startTrackingTouchHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(4);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onStartTrackingTouch", seekBarType(), MediaRouteControllerDialog$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(4, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * Shared by both touch handles; it omits the receiver, which findSpecial supplies.
     */
    private static MethodType seekBarType() {
        Class[] params = new Class[] { SeekBar.class };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Uses slot 5 for the site and slot 6 for its target handle; only the method name and handle
     * differ from linkStartTrackingTouch.
     */
    private static void linkStopTrackingTouch(MediaRouteControllerDialog$1 self, SeekBar seekBar) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(5);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage .keep(5, com.android.internal.app.MediaRouteControllerDialog$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "onStopTrackingTouch", seekBarTouchType(), stopTrackingTouchHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(5, null, lethal);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self, seekBar);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1.Linkage.pass(e);
        }
    }

    /**
     * Cached in slot 6 and built the same way as startTrackingTouchHandle, but bound to the
     * private onStopTrackingTouch body.
     */
    private static MethodHandle stopTrackingTouchHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(6);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onStopTrackingTouch", seekBarType(), MediaRouteControllerDialog$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(6, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * Uses slot 7 for the site and slot 8 for its handle. invokeExact needs an int and a boolean
     * here, so boxed Integer or Boolean values would not match the site type.
     */
    private static void linkProgressChanged(MediaRouteControllerDialog$1 self, SeekBar seekBar, int progress, boolean fromUser) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(7);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage .keep(7, com.android.internal.app.MediaRouteControllerDialog$1.Linkage .site(bootstrapHandle(), MethodHandles.lookup(), "onProgressChanged", progressChangedType(), progressChangedHandle(), 0x0), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(7, null, lethal);
            }
        }
        try {
            ((CallSite)site.get()).getTarget().invokeExact(self, seekBar, progress, fromUser);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1.Linkage.pass(e);
        }
    }

    /**
     * Integer.TYPE and Boolean.TYPE are the primitive int and boolean classes, matching the
     * callback's parameters exactly.
     */
    private static MethodType progressChangedType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1.class, SeekBar.class, Integer.TYPE, Boolean.TYPE };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Cached in slot 8; progressChangedSpecialType (SeekBar, int, boolean)void gains the receiver
     * from findSpecial and so equals progressChangedType.
     */
    private static MethodHandle progressChangedHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(8);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(8, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$1.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_1$onProgressChanged", progressChangedSpecialType(), MediaRouteControllerDialog$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(8, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    private static MethodType progressChangedSpecialType() {
        Class[] params = new Class[] { SeekBar.class, Integer.TYPE, Boolean.TYPE };
        return MethodType.methodType(Void.TYPE, params);
    }

    /**
     * Uses slot 9 for the site and slot 10 for bootstrapInit, which takes only lookup, name and
     * type. The target maps the instance to an Object that $$robo$init stores.
     */
    private static Object linkInit(MediaRouteControllerDialog$1 self) {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(9);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage .keep(9, com.android.internal.app.MediaRouteControllerDialog$1.Linkage .site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError lethal) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(9, null, lethal);
            }
        }
        try {
            return (Object)((CallSite)site.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e) {
            throw com.android.internal.app.MediaRouteControllerDialog$1.Linkage.pass(e);
        }
    }

    /**
     * Cached in slot 10, apart from slot 1, because the init bootstrap has a shorter signature; a
     * lookup failure is converted by Linkage.failure.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(10);
        if (site == null) {
            try {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException e) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(10, null, com.android.internal.app.MediaRouteControllerDialog$1.Linkage.failure(e));
            }
            catch (LinkageError error) {
                site = com.android.internal.app.MediaRouteControllerDialog$1.Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * Only three parameters, which matches linkInit passing just a lookup, the name and initType
     * to Linkage.site.
     */
    private static MethodType bootstrapInitType() {
        Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        Class[] params = new Class[] { MediaRouteControllerDialog$1.class };
        return MethodType.methodType(Object.class, params);
    }

    // Caches each resolved call site or handle (or the error from resolving it) in its own slot.
    private static final class Linkage {
        /**
         * There are eleven slots, for indexes 0 to 10 used in this class; an added lookup needs a
         * new index and a bigger array, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<com.android.internal.app.MediaRouteControllerDialog$1.Linkage> cells;
        /**
         * A non-null error means resolution failed and value is null; get throws it.
         */
        final LinkageError error;
        final Object value;

        static {
            cells = new AtomicReferenceArray<com.android.internal.app.MediaRouteControllerDialog$1.Linkage>(11);
        }

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the return reads the slot back, so
         * callers racing on the same index all end up using the first stored entry.
         */
        static com.android.internal.app.MediaRouteControllerDialog$1.Linkage keep(int i, Object value, LinkageError error) {
            com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.compareAndSet(i, null, new com.android.internal.app.MediaRouteControllerDialog$1.Linkage(value, error));
            return com.android.internal.app.MediaRouteControllerDialog$1.Linkage.cells.get(i);
        }

        /**
         * Throwing the stored error each time makes a broken link fail the same way on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the site
         * type, so the later invokeExact cannot fail on a type mismatch. Errors are rethrown as
         * they are, and other throwables are wrapped in a BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then casts
         * its result to the class in args[2] through an identity handle; a failed cast is reported
         * as a BootstrapMethodError.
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
         * A cause that is already a LinkageError is returned directly. Otherwise the error
         * defaults to IncompatibleClassChangeError and is narrowed by type: IllegalAccessException
         * gives IllegalAccessError, and NoSuchFieldException gives NoSuchFieldError, each with the
         * same message. The cause is set to the original cause, or to the exception when it has
         * none.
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
            // The generic cast is erased, so t leaves exactly as it came in, checked or not; the
            // method never returns, and the RuntimeException return type only exists so callers
            // can write throw pass(e).
            throw (T)t;
        }
    }
}
