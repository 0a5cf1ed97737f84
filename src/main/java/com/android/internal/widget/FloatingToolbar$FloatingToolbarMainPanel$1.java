/*
 * Click listener that hands the MenuItem stored in a clicked view's tag to the owning panel's menu
 * item listener. onClick, the one-argument constructor and per-instance setup do not run their
 * logic directly: each fetches a CallSite from the shared static cells$ array and invokes its
 * target. On first use, a slot is filled by calling a Robolectric InvokeDynamicSupport bootstrap
 * method, which for onClick and the constructor is passed a direct handle to the private method
 * that holds the real body. Each slot keeps the first result or linkage error for good, so all
 * instances and threads reuse one call site or rethrow one error.
 */
package com.android.internal.widget;

import android.view.MenuItem;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$FloatingToolbarMainPanel$1 implements View.OnClickListener, ShadowedObject {
    /**
     * Per-instance object returned by the linked initializer; $$robo$init sets it once and
     * $$robo$getData returns it. Being transient, it is left out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Owning panel whose listener field the click body reads; the one-argument constructor sets it
     * and the no-argument one leaves it null.
     */
    FloatingToolbar.FloatingToolbarMainPanel panel;

    /**
     * Seven lazily filled slots shared by every instance: 0 constructor call site, 1 bootstrap
     * handle, 2 constructor body handle, 3 onClick call site, 4 click body handle, 5 initializer
     * call site, 6 initializer bootstrap handle.
     */
    private static final AtomicReferenceArray<Linkage> cells$ = new AtomicReferenceArray<>(7);

    /**
     * Holds a resolved call site or method handle, or the linkage error that stopped it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        /**
         * Stores a new Linkage only if slot index is still empty, then returns whatever the slot
         * holds. When two threads link at once, both get the first stored Linkage and the loser's
         * object is dropped, so a filled slot is never replaced.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linked;
            cells$.compareAndSet(index, null, new Linkage(value, error));
            linked = cells$.get(index);
            return linked;
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the linked object or rethrows the stored error, so a failed link fails the same
         * way on every later call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with args as its parameters, so args[2] is the MethodType the caller
         * will invoke with, and the CallSite's target must have exactly that type. Errors pass
         * through unchanged; anything else, including the ClassCastException for a non-CallSite
         * result and the WrongMethodTypeException, is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any other
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError linkageError;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError fallback = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            } else {
                linkageError = fallback;
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the lookup's stack trace is kept.
            linkageError.initCause(e.getCause() != null ? e.getCause() : e);
            return linkageError;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping, since T is inferred as
         * unchecked where it is called. The RuntimeException return type only lets callers write
         * throw pass(t), so the statement visibly ends the method.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    @Override
    public void onClick(View view) {
        linkOnClick(this, view);
    }

    /**
     * Fills slot 3 on first use: the bootstrap gets this class's lookup, the name onClick, the
     * (listener, View)void type, a direct handle to the private click body and the int 0, and the
     * resulting CallSite is shared by all instances.
     */
    private static void linkOnClick(FloatingToolbar$FloatingToolbarMainPanel$1 self, View view) {
        Linkage cached;
        Linkage linked;
        cached = cells$.get(3);
        if (cached == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        } else {
            linked = cached;
        }
        // invokeExact needs the argument types to match onClickType exactly, which link already
        // checked; exceptions from the target are rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Call site type: the listener as receiver, then the clicked view, returning void.
     */
    private static MethodType onClickType() {
        Class<?>[] types = new Class[2];
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        types[1] = View.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Resolves once into slot 4 a non-virtual handle to the private click body; findSpecial with
     * this class as caller adds the receiver as first parameter, giving (listener, View)void to
     * match onClickType.
     */
    private static MethodHandle onClickHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(4);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(4, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$1.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$onClick", onClickImplType(), FloatingToolbar$FloatingToolbarMainPanel$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        } else {
            linked = cached;
        }
        methodHandle = (MethodHandle) linked.get();
        return methodHandle;
    }

    /**
     * Type of the click body without its receiver, which findSpecial prepends.
     */
    private static MethodType onClickImplType() {
        Class<?>[] types = new Class[1];
        types[0] = View.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Forwards only when the tag is a MenuItem and the panel has a listener; a null or
     * non-MenuItem tag does nothing, and the listener's boolean result is ignored. panel must be
     * non-null here.
     */
    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$onClick(View view) {
        if ((view.getTag() instanceof MenuItem) && this.panel.mOnMenuItemClickListener != null) {
            this.panel.mOnMenuItemClickListener.onMenuItemClick((MenuItem) view.getTag());
        }
    }

    /**
     * Empty body, because the one-argument constructor assigns panel itself before linking.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
    }

    private void __constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
        $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__(floatingToolbarMainPanel);
    }

    /**
     * Same linking pattern as linkOnClick, using slot 0, the name __constructor__ and the panel as
     * argument.
     */
    private static void linkConstructor(FloatingToolbar$FloatingToolbarMainPanel$1 self, FloatingToolbar.FloatingToolbarMainPanel panel) {
        Linkage cached;
        Linkage linked;
        cached = cells$.get(0);
        if (cached == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        } else {
            linked = cached;
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, panel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1; the onClick and constructor call
     * sites both link through it.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(1);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        } else {
            linked = cached;
        }
        methodHandle = (MethodHandle) linked.get();
        return methodHandle;
    }

    /**
     * Lookup, name, call site type, implementation handle and int, in the same order linkOnClick
     * and linkConstructor pass them to link.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        types[3] = MethodHandle.class;
        types[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        Class<?>[] types = new Class[2];
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        types[1] = FloatingToolbar.FloatingToolbarMainPanel.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Caches in slot 2 a direct handle to the empty constructor body, typed (listener, panel)void
     * once findSpecial adds the receiver.
     */
    private static MethodHandle constructorHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(2);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(2, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$1.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarMainPanel$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        } else {
            linked = cached;
        }
        methodHandle = (MethodHandle) linked.get();
        return methodHandle;
    }

    private static MethodType constructorImplType() {
        Class<?>[] types = new Class[1];
        types[0] = FloatingToolbar.FloatingToolbarMainPanel.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * panel is assigned first, then __robo_data__ is created, then the linked constructor runs, so
     * both later steps see the panel already set.
     */
    FloatingToolbar$FloatingToolbarMainPanel$1(FloatingToolbar.FloatingToolbarMainPanel panel) {
        this.panel = panel;
        $$robo$init();
        linkConstructor(this, panel);
    }

    /**
     * Leaves panel null and skips the linked constructor; only the per-instance data is created.
     */
    public FloatingToolbar$FloatingToolbarMainPanel$1() {
        $$robo$init();
    }

    /**
     * The null check keeps the first value on repeated calls instead of linking and running the
     * initializer again for this instance.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Fills slot 5 with bootstrapInit, the name initializing and the (listener)Object type, then
     * runs the target on this instance and returns its result as the per-instance data.
     */
    private static Object linkInit(FloatingToolbar$FloatingToolbarMainPanel$1 self) {
        Linkage cached;
        Linkage linked;
        cached = cells$.get(5);
        if (cached == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        } else {
            linked = cached;
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6; lookup failures are cached as
     * LinkageErrors like the other handles.
     */
    private static MethodHandle initBootstrapHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(6);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        } else {
            linked = cached;
        }
        methodHandle = (MethodHandle) linked.get();
        return methodHandle;
    }

    /**
     * Three-parameter bootstrap type, matching the three arguments linkInit passes to link.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Initializer call site type: takes the new instance and returns its data object.
     */
    private static MethodType initType() {
        Class<?>[] types = new Class[1];
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        return MethodType.methodType(Object.class, types);
    }
}
