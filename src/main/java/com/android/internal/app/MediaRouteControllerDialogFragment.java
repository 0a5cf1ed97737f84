/*
 * Builds the dialog for a media route controller. The constructor body marks the fragment
 * cancelable and applies the device-default dialog theme. onCreateDialog asks
 * onCreateControllerDialog for a dialog using the fragment's activity, and that method creates a
 * MediaRouteControllerDialog with the fragment's theme. Each public entry point runs its private
 * $$robo$$ body only through a CallSite made by an InvokeDynamicSupport bootstrap method. Sites,
 * bootstrap handles and body handles are built on first use and kept in static Linkage.cells slots
 * shared by all instances, together with any linkage error, which is rethrown on every later call.
 */
package com.android.internal.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration"})
public class MediaRouteControllerDialogFragment extends DialogFragment implements ShadowedObject {
    public transient Object __robo_data__;

    private void __constructor__() {
        this.$$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$__constructor__();
    }

    // setStyle must run before getTheme is read in onCreateControllerDialog. With a non-zero theme
    // argument DialogFragment uses that theme, so dialogs built here get
    // Theme_DeviceDefault_Dialog unless setStyle is called again.
    private void $$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$__constructor__() {
        this.setCancelable(true);
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);
    }

    // Fills __robo_data__ first, then runs the slot 0 call site, whose bootstrap was handed the
    // handle to the body above. Construction throws the stored error if that site could not be
    // linked.
    public MediaRouteControllerDialogFragment() {
        $$robo$init();
        linkConstructor(this);
    }

    // Public and overridable, and onCreateDialog reaches it through a normal virtual call, so a
    // subclass override replaces the dialog. This implementation dispatches to the slot 3 call
    // site.
    public MediaRouteControllerDialog onCreateControllerDialog(final Context context, final Bundle savedInstanceState) {
        return linkOnCreateControllerDialog(this, context, savedInstanceState);
    }

    private final MediaRouteControllerDialog $$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$onCreateControllerDialog(final Context context, final Bundle savedInstanceState) {
        // The saved state is not used; the context and the fragment's theme alone decide the
        // dialog.
        return new MediaRouteControllerDialog(context, this.getTheme());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return linkOnCreateDialog(this, savedInstanceState);
    }

    private final Dialog $$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$onCreateDialog(final Bundle savedInstanceState) {
        // getActivity() is null while the fragment is not attached, and that null is passed on as
        // the context. savedInstanceState is forwarded unchanged.
        return this.onCreateControllerDialog(this.getActivity(), savedInstanceState);
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value, so a second call does not run the "initializing"
        // call site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Links slot 0 once by calling the slot 1 bootstrap handle with the lookup, the name
    // "__constructor__", constructorType, the slot 2 body handle and a trailing 0. A LinkageError
    // there is stored, so later constructions throw it without retrying.
    private static void linkConstructor(final MediaRouteControllerDialogFragment target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs exactly the static type (MediaRouteControllerDialogFragment)void.
        // Exceptions from the target leave through pass unwrapped.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        // Includes the receiver, while originalConstructorType has none, because findSpecial
        // prepends it. Looking up ()void yields (MediaRouteControllerDialogFragment)void, which
        // must equal this type for Linkage.site to accept the call site.
        return MethodType.methodType(Void.TYPE, new Class[]{MediaRouteControllerDialogFragment.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller gives direct access to the private
                // body.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouteControllerDialogFragment.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$__constructor__", originalConstructorType(), MediaRouteControllerDialogFragment.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType originalConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static MediaRouteControllerDialog linkOnCreateControllerDialog(final MediaRouteControllerDialogFragment target, final Context context, final Bundle savedInstanceState) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCreateControllerDialog", onCreateControllerDialogType(), onCreateControllerDialogHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast is part of the exact type (MediaRouteControllerDialogFragment, Context,
            // Bundle)MediaRouteControllerDialog. Without it invokeExact would see a different
            // return type and throw WrongMethodTypeException.
            return (MediaRouteControllerDialog)((CallSite)linked.get()).getTarget().invokeExact(target, context, savedInstanceState);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onCreateControllerDialogType() {
        return MethodType.methodType(MediaRouteControllerDialog.class, new Class[]{MediaRouteControllerDialogFragment.class, Context.class, Bundle.class});
    }

    private static MethodHandle onCreateControllerDialogHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouteControllerDialogFragment.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$onCreateControllerDialog", originalOnCreateControllerDialogType(), MediaRouteControllerDialogFragment.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType originalOnCreateControllerDialogType() {
        return MethodType.methodType(MediaRouteControllerDialog.class, new Class[]{Context.class, Bundle.class});
    }

    private static Dialog linkOnCreateDialog(final MediaRouteControllerDialogFragment target, final Bundle savedInstanceState) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCreateDialog", onCreateDialogType(), onCreateDialogHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // Same rule: the Dialog cast fixes the return type to match onCreateDialogType.
            return (Dialog)((CallSite)linked.get()).getTarget().invokeExact(target, savedInstanceState);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onCreateDialogType() {
        return MethodType.methodType(Dialog.class, new Class[]{MediaRouteControllerDialogFragment.class, Bundle.class});
    }

    private static MethodHandle onCreateDialogHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MediaRouteControllerDialogFragment.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialogFragment$onCreateDialog", originalOnCreateDialogType(), MediaRouteControllerDialogFragment.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType originalOnCreateDialogType() {
        return MethodType.methodType(Dialog.class, new Class[]{Bundle.class});
    }

    // Uses bootstrapInit, which takes only lookup, name and type, so no body handle is passed. The
    // target maps the instance to the Object stored in __robo_data__.
    private static Object linkInitializing(final MediaRouteControllerDialogFragment target) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{MediaRouteControllerDialogFragment.class});
    }

    // Lazily resolved call sites and method handles, one slot each; a failure is cached too.
    private static final class Linkage
    {
        /**
         * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3
         * onCreateControllerDialog site, 4 its body, 5 onCreateDialog site, 6 its body, 7
         * initializing site, 8 bootstrapInit. A null slot has not been resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * When error is set, resolution failed and value is null.
         */
        final LinkageError error;
        final Object value;
        
        static {
            cells = new AtomicReferenceArray<Linkage>(9);
        }
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            // Only the first Linkage stored into an empty slot survives. Racing threads all return
            // that one, so a slot never yields two different call sites.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }
        
        /**
         * A stored error is thrown again on each use rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the expected
         * MethodType. A wrong result raises ClassCastException or WrongMethodTypeException, which
         * is wrapped in BootstrapMethodError, while Errors pass through as they are.
         */
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object site = methodHandle.invokeWithArguments(args);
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
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() >= 2) {
                    try {
                        if (methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                            return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
                        }
                    }
                    catch (Error error) {
                        throw error;
                    }
                }
                throw new BootstrapMethodError();
            }
            catch (Error error2) {
                throw error2;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Reuses a LinkageError cause. Otherwise it picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception type, or IncompatibleClassChangeError for any other, and
         * chains the original cause or the exception itself. A body method missing at lookup, for
         * instance, gives NoSuchMethodException and so NoSuchMethodError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) {
                error = (LinkageError)ex.getCause();
            }
            else {
                error = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    error = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(ex.getMessage());
                }
                Throwable cause;
                if (ex.getCause() == null) {
                    cause = ex;
                }
                else {
                    cause = ex.getCause();
                }
                error.initCause(cause);
            }
            return error;
        }
        
        /**
         * Declared to return RuntimeException only so callers can write throw pass(t). It always
         * throws t itself, checked or not, through the unchecked cast.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
