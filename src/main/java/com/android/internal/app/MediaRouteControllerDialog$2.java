/*
 * Handles a click on a MediaRouteControllerDialog control: when the dialog's route is selected it
 * selects the router's default route, then it dismisses the dialog. The constructor and onClick do
 * not run their bodies directly. Each goes through a CallSite made by a bootstrap method of
 * InvokeDynamicSupport, which is handed a handle to the private $$robo$$ body. Call sites,
 * bootstrap handles and body handles are built on first use and kept in static Linkage.cells slots
 * shared by every instance. A linkage failure is kept the same way and rethrown on each later
 * call.
 */
package com.android.internal.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration"})
public class MediaRouteControllerDialog$2 implements View.OnClickListener, ShadowedObject {
    public transient Object __robo_data__;
    // Outer dialog whose mRoute, mRouter and dismiss the onClick body uses. The no-argument
    // constructor leaves it null, so that body needs an instance built with a dialog.
    MediaRouteControllerDialog owner;

    private void __constructor__(final MediaRouteControllerDialog dialog) {
        this.$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__(dialog);
    }

    // The outer dialog is already stored by the real constructor.
    private void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__(final MediaRouteControllerDialog dialog) {
    }

    // Stores the dialog first, then makes sure __robo_data__ is set, then runs the slot 0 call
    // site with this instance and the dialog. The handle given to that site's bootstrap points to
    // the empty $$robo$$ constructor body, so the dialog is not stored a second time there.
    MediaRouteControllerDialog$2(final MediaRouteControllerDialog dialog) {
        this.owner = dialog;
        $$robo$init();
        linkConstructor(this, dialog);
    }

    @Override
    public void onClick(final View view) {
        // Dispatches through the slot 3 call site, whose bootstrap was handed the $$robo$$ onClick
        // body; that body never reads the view.
        linkOnClick(this, view);
    }

    // Only a selected route is replaced by the default route; in either case the body ends by
    // dismissing the dialog.
    private final void $$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onClick(final View view) {
        if (this.owner.mRoute.isSelected()) {
            this.owner.mRouter.getDefaultRoute().select();
        }
        this.owner.dismiss();
    }

    public MediaRouteControllerDialog$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Links slot 0 once by calling the bootstrap handle with the lookup, the name
    // "__constructor__", the call-site type, the body handle and a trailing 0. A LinkageError from
    // that step is stored in the slot, so every later construction throws the same error without
    // retrying.
    private static void linkConstructor(final MediaRouteControllerDialog$2 target, final MediaRouteControllerDialog dialog) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // get() rethrows a stored error. invokeExact needs the static argument types to match
        // (MediaRouteControllerDialog$2, MediaRouteControllerDialog)void exactly, and any
        // Throwable from the target leaves unchanged through pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, dialog);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Looks up the static "bootstrap" method of InvokeDynamicSupport once and keeps it in slot 1,
    // shared by the constructor and onClick sites. A reflective lookup failure is turned into a
    // LinkageError by failure before being stored.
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
        // The receiver is the first parameter here but absent from originalConstructorType,
        // because findSpecial prepends it. Looking up (MediaRouteControllerDialog)void yields a
        // handle of type (MediaRouteControllerDialog$2, MediaRouteControllerDialog)void, which
        // equals this type, as Linkage.site requires.
        return MethodType.methodType(Void.TYPE, new Class[]{MediaRouteControllerDialog$2.class, MediaRouteControllerDialog.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$__constructor__", originalConstructorType(), MediaRouteControllerDialog$2.class), null);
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
        return MethodType.methodType(Void.TYPE, new Class[]{MediaRouteControllerDialog.class});
    }

    private static void linkOnClick(final MediaRouteControllerDialog$2 target, final View view) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, view);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType onClickType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MediaRouteControllerDialog$2.class, View.class});
    }

    private static MethodHandle onClickHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaRouteControllerDialog$2.class, "$$robo$$com_android_internal_app_MediaRouteControllerDialog_2$onClick", originalOnClickType(), MediaRouteControllerDialog$2.class), null);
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

    private static MethodType originalOnClickType() {
        return MethodType.methodType(Void.TYPE, new Class[]{View.class});
    }

    // Uses the separate "bootstrapInit" bootstrap with only lookup, name and type, so no body
    // handle is passed. The resulting target takes the instance and returns the Object kept in
    // __robo_data__.
    private static Object linkInitializing(final MediaRouteControllerDialog$2 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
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
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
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

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{MediaRouteControllerDialog$2.class});
    }

    // Lazily resolved call sites and method handles, one slot each; a failure is cached too.
    private static final class Linkage
    {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * onClick site, 4 onClick body handle, 5 initializing site, 6 bootstrapInit handle. A null
         * slot has not been resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final LinkageError error;
        final Object value;
        
        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            // compareAndSet lets only the first Linkage into an empty slot. A thread that loses
            // the race drops its own object and returns the winner's, so all callers see one value
            // or one error per slot.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. The
         * bootstrap result must be a CallSite whose target type equals args[2]. Otherwise
         * ClassCastException or WrongMethodTypeException is raised and, not being an Error, is
         * wrapped in BootstrapMethodError.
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
         * Maps a reflective exception to a LinkageError. A LinkageError cause is reused as it is.
         * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError. The new error's cause is the exception's
         * cause, or the exception itself when it has none. For example, a missing body method
         * gives a NoSuchMethodException without a cause, which becomes a NoSuchMethodError caused
         * by it.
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
         * Throws t through an unchecked cast, so checked exceptions leave unwrapped. It never
         * returns; the RuntimeException return type only lets callers write throw pass(t) to end
         * the catch block.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
