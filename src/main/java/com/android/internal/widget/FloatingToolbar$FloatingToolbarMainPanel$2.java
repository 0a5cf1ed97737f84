/*
 * Click listener that runs the owning panel's overflow-opening action when a view is clicked.
 * Neither the click, the one-argument constructor nor per-instance setup runs its body directly:
 * each takes a CallSite from the static cells$ array and invokes its target. An empty slot is
 * filled on first use by a Robolectric InvokeDynamicSupport bootstrap, which for onClick and the
 * constructor receives a direct handle to the private method holding the body. The first result or
 * linkage error in a slot stays for good, so every instance and thread shares one call site or one
 * failure.
 */
package com.android.internal.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$FloatingToolbarMainPanel$2 implements View.OnClickListener, ShadowedObject {
    /**
     * Object made by the linked initializer for this instance; written once by $$robo$init, read
     * by $$robo$getData and skipped by Java serialization because it is transient.
     */
    public transient Object __robo_data__;
    /**
     * Panel whose mOpenOverflow action a click runs; null when the no-argument constructor was
     * used.
     */
    FloatingToolbar.FloatingToolbarMainPanel panel;

    /**
     * Seven slots shared by all instances, filled lazily and never replaced: 0 constructor call
     * site, 1 bootstrap handle, 2 constructor body handle, 3 onClick call site, 4 click body
     * handle, 5 initializer call site, 6 initializer bootstrap handle.
     */
    private static final AtomicReferenceArray<Linkage> cells$ = new AtomicReferenceArray<>(7);

    /**
     * Holds a resolved call site or method handle, or the linkage error that stopped it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet writes only into an empty slot, and the value read back is returned, so
         * concurrent linkers all end with the first stored Linkage, whether it holds a result or
         * an error.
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
         * A stored error is thrown again on each use, so a slot whose linking failed never
         * retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args become the bootstrap's parameters, making args[2] the expected MethodType; the
         * returned object must be a CallSite whose target type equals it. Errors are rethrown as
         * they are, and every other Throwable, including the two checks' exceptions, becomes a
         * BootstrapMethodError.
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
         * Turns a reflective failure into a LinkageError: a LinkageError cause is reused directly;
         * otherwise access, missing method and missing field failures become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else IncompatibleClassChangeError.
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
            // Keeps the underlying cause when present, else chains the reflective exception
            // itself.
            linkageError.initCause(e.getCause() != null ? e.getCause() : e);
            return linkageError;
        }

        /**
         * Throws t unchanged even when it is checked, because T is inferred as unchecked at the
         * call; declaring RuntimeException lets callers write throw pass(t) so the branch clearly
         * ends there.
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
     * First use fills slot 3 by bootstrapping with the lookup, the name onClick, the (listener,
     * View)void type, the click body handle and the int 0; later calls reuse the cached CallSite.
     */
    private static void linkOnClick(FloatingToolbar$FloatingToolbarMainPanel$2 self, View view) {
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
        // The arguments must match onClickType exactly for invokeExact; any Throwable from the
        // target reaches the caller unwrapped through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Receiver first, then the clicked view, returning void.
     */
    private static MethodType onClickType() {
        Class<?>[] types = new Class[2];
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
        types[1] = View.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private click body
     * with the receiver added first, (listener, View)void; it is cached in slot 4 along with any
     * lookup failure.
     */
    private static MethodHandle onClickHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(4);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(4, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$onClick", onClickImplType(), FloatingToolbar$FloatingToolbarMainPanel$2.class), null);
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
     * Body type without the receiver, which findSpecial adds.
     */
    private static MethodType onClickImplType() {
        Class<?>[] types = new Class[1];
        types[0] = View.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Runs the panel's mOpenOverflow only when it is non-null; the view is never read, so every
     * click, even with a null view, acts the same. panel must be non-null here.
     */
    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$onClick(View view) {
        if (this.panel.mOpenOverflow != null) {
            this.panel.mOpenOverflow.run();
        }
    }

    /**
     * Nothing to do, since the one-argument constructor assigns panel before linking.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
    }

    private void __constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
        $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__(floatingToolbarMainPanel);
    }

    /**
     * Mirrors linkOnClick with slot 0, the name __constructor__ and the panel as argument.
     */
    private static void linkConstructor(FloatingToolbar$FloatingToolbarMainPanel$2 self, FloatingToolbar.FloatingToolbarMainPanel panel) {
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
     * Looks up InvokeDynamicSupport.bootstrap once into slot 1 for both the onClick and
     * constructor call sites.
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
     * Parameter order Lookup, String, MethodType, MethodHandle, int matches the arguments those
     * call sites pass to link.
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
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
        types[1] = FloatingToolbar.FloatingToolbarMainPanel.class;
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Direct handle to the empty constructor body, resolved once into slot 2 and typed (listener,
     * panel)void after findSpecial adds the receiver.
     */
    private static MethodHandle constructorHandle() {
        MethodHandle methodHandle;
        Linkage cached = cells$.get(2);
        Linkage linked;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(2, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarMainPanel$2.class), null);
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
     * panel is set before the data is created and the linked constructor runs, so both see it.
     */
    FloatingToolbar$FloatingToolbarMainPanel$2(FloatingToolbar.FloatingToolbarMainPanel panel) {
        this.panel = panel;
        $$robo$init();
        linkConstructor(this, panel);
    }

    /**
     * Creates only the per-instance data; panel stays null and no linked constructor runs.
     */
    public FloatingToolbar$FloatingToolbarMainPanel$2() {
        $$robo$init();
    }

    /**
     * Links and runs the initializer only while the field is still null, so a second call keeps
     * the first value.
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
     * Uses slot 5, bootstrapped by bootstrapInit with the name initializing and the
     * (listener)Object type; the target's result becomes this instance's data.
     */
    private static Object linkInit(FloatingToolbar$FloatingToolbarMainPanel$2 self) {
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
     * Finds InvokeDynamicSupport.bootstrapInit once and caches it, or its lookup failure as a
     * LinkageError, in slot 6.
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
     * Lookup, name and MethodType only, matching the three arguments linkInit hands to link.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * Takes the instance and returns the object stored in __robo_data__.
     */
    private static MethodType initType() {
        Class<?>[] types = new Class[1];
        types[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
        return MethodType.methodType(Object.class, types);
    }
}
