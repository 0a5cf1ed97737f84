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

/**
 * Click listener for menu item buttons in the main panel; the body of onClick is reached only
 * through a call site that is linked on first use.
 */
public class FloatingToolbar$FloatingToolbarMainPanel$1 implements View.OnClickListener, ShadowedObject {
    public transient Object __robo_data__;
    FloatingToolbar.FloatingToolbarMainPanel panel;

    /**
     * Seven slots, one per lazily linked target: 0 constructor site, 1 bootstrap handle, 2
     * constructor impl handle, 3 onClick site, 4 onClick impl handle, 5 init site, 6 init
     * bootstrap handle.
     */
    private static final AtomicReferenceArray<Linkage> cells$ = new AtomicReferenceArray<>(7);

    /**
     * Holds a resolved call site or method handle, or the linkage error that stopped it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        static Linkage keep(int i0, Object v, LinkageError e) {
            Linkage e0;
            // Only the first stored result wins; a thread that loses the race gets the winner's
            // entry back, so every caller of a slot sees one value.
            cells$.compareAndSet(i0, null, new Linkage(v, e));
            e0 = (Linkage) cells$.get(i0);
            return e0;
        }

        Linkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        Object get() {
            if (this.error != null) {
                // A failed link is cached as its error and rethrown on every later call, so
                // linking is never retried.
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle m0, Object... a1) {
            Object r0;
            try {
                r0 = m0.invokeWithArguments(a1);
                if (!(r0 instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap must return a call site whose target type matches the requested
                // type exactly, because the caller uses invokeExact.
                if (!((CallSite) r0).getTarget().type().equals(a1[2])) {
                    throw new WrongMethodTypeException();
                }
                return r0;
            } catch (Error e) {
                throw e;
            } catch (Throwable t0) {
                throw new BootstrapMethodError(t0);
            }
        }

        static Object constant(MethodHandle m0, Object... a1) {
            Object r0;
            try {
                // The handle must take a Lookup first and at least two parameters, or it is
                // rejected before being invoked.
                if (m0.type().parameterCount() < 2 || m0.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                r0 = m0.invokeWithArguments(a1);
                return MethodHandles.identity((Class<?>) a1[2]).invoke(r0);
            } catch (Error e) {
                throw e;
            } catch (Throwable t0) {
                throw new BootstrapMethodError(t0);
            }
        }

        static LinkageError failure(ReflectiveOperationException e0) {
            LinkageError ie;
            // A cause that is already a LinkageError is returned as is, without building a new
            // error.
            if (e0.getCause() instanceof LinkageError) {
                return (LinkageError) e0.getCause();
            }
            LinkageError ie2 = new IncompatibleClassChangeError(e0.getMessage());
            if (e0 instanceof java.lang.IllegalAccessException) {
                ie = new IllegalAccessError(e0.getMessage());
            } else {
                ie = ie2;
            }
            // Later checks override earlier ones, so NoSuchMethodException and
            // NoSuchFieldException map to their own errors; anything else becomes
            // IncompatibleClassChangeError.
            if (e0 instanceof java.lang.NoSuchMethodException) {
                ie = new NoSuchMethodError(e0.getMessage());
            }
            if (e0 instanceof java.lang.NoSuchFieldException) {
                ie = new NoSuchFieldError(e0.getMessage());
            }
            ie.initCause(e0.getCause() != null ? e0.getCause() : e0);
            return ie;
        }

        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(Throwable t) throws T {
            // Rethrows any throwable, checked ones included, without wrapping; the declared return
            // type only lets callers write throw.
            throw (T) t;
        }
    }

    @Override
    public void onClick(View view) {
        linkOnClick(this, view);
    }

    private static void linkOnClick(FloatingToolbar$FloatingToolbarMainPanel$1 receiver$, View p0) {
        Linkage l;
        Linkage e;
        l = cells$.get(3);
        if (l == null) {
            try {
                // Index 0 is passed as the last bootstrap argument together with the name, exact
                // type and implementation handle.
                e = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError e0) {
                e = Linkage.keep(3, null, e0);
            }
        } else {
            e = l;
        }
        try {
            ((CallSite) e.get()).getTarget().invokeExact(receiver$, p0);
        } catch (Throwable t0) {
            throw Linkage.pass(t0);
        }
    }

    private static MethodType onClickType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        clsArr[1] = View.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onClickHandle() {
        MethodHandle methodHandle;
        Linkage l = cells$.get(4);
        Linkage e;
        if (l == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // findSpecial with this class as caller binds the private body directly, so the
                // call is not virtually dispatched.
                e = Linkage.keep(4, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$1.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$onClick", onClickImplType(), FloatingToolbar$FloatingToolbarMainPanel$1.class), null);
            } catch (ReflectiveOperationException e0) {
                e = Linkage.keep(4, null, Linkage.failure(e0));
            } catch (java.lang.LinkageError e1) {
                e = Linkage.keep(4, null, e1);
            }
        } else {
            e = l;
        }
        methodHandle = (MethodHandle) e.get();
        return methodHandle;
    }

    private static MethodType onClickImplType() {
        Class<?>[] a = new Class[1];
        a[0] = View.class;
        return MethodType.methodType(Void.TYPE, a);
    }

    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$onClick(View view) {
        // Only views tagged with a MenuItem are forwarded, and only when the panel has a listener;
        // other clicks do nothing.
        if ((view.getTag() instanceof MenuItem) && this.panel.mOnMenuItemClickListener != null) {
            this.panel.mOnMenuItemClickListener.onMenuItemClick((MenuItem) view.getTag());
        }
    }

    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
    }

    private void __constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
        $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__(floatingToolbarMainPanel);
    }

    private static void linkConstructor(FloatingToolbar$FloatingToolbarMainPanel$1 receiver$, FloatingToolbar.FloatingToolbarMainPanel p0) {
        Linkage l;
        Linkage e;
        l = cells$.get(0);
        if (l == null) {
            try {
                e = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError e0) {
                e = Linkage.keep(0, null, e0);
            }
        } else {
            e = l;
        }
        try {
            ((CallSite) e.get()).getTarget().invokeExact(receiver$, p0);
        } catch (Throwable t0) {
            throw Linkage.pass(t0);
        }
    }

    private static MethodHandle bootstrapHandle() {
        MethodHandle methodHandle;
        Linkage l = cells$.get(1);
        Linkage e;
        if (l == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                e = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e0) {
                e = Linkage.keep(1, null, Linkage.failure(e0));
            } catch (java.lang.LinkageError e1) {
                e = Linkage.keep(1, null, e1);
            }
        } else {
            e = l;
        }
        methodHandle = (MethodHandle) e.get();
        return methodHandle;
    }

    private static MethodType bootstrapType() {
        Class<?>[] a = new Class[5];
        a[0] = MethodHandles.Lookup.class;
        a[1] = String.class;
        a[2] = MethodType.class;
        a[3] = MethodHandle.class;
        a[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, a);
    }

    private static MethodType constructorType() {
        Class<?>[] a = new Class[2];
        a[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        a[1] = FloatingToolbar.FloatingToolbarMainPanel.class;
        return MethodType.methodType(Void.TYPE, a);
    }

    private static MethodHandle constructorHandle() {
        MethodHandle methodHandle;
        Linkage l = cells$.get(2);
        Linkage e;
        if (l == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                e = Linkage.keep(2, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$1.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_1$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarMainPanel$1.class), null);
            } catch (ReflectiveOperationException e0) {
                e = Linkage.keep(2, null, Linkage.failure(e0));
            } catch (java.lang.LinkageError e1) {
                e = Linkage.keep(2, null, e1);
            }
        } else {
            e = l;
        }
        methodHandle = (MethodHandle) e.get();
        return methodHandle;
    }

    private static MethodType constructorImplType() {
        Class<?>[] a = new Class[1];
        a[0] = FloatingToolbar.FloatingToolbarMainPanel.class;
        return MethodType.methodType(Void.TYPE, a);
    }

    FloatingToolbar$FloatingToolbarMainPanel$1(FloatingToolbar.FloatingToolbarMainPanel p1) {
        this.panel = p1;
        // The per-instance data is set up before the constructor call site runs, and after the
        // panel field is assigned.
        $$robo$init();
        linkConstructor(this, p1);
    }

    public FloatingToolbar$FloatingToolbarMainPanel$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Runs the init call site at most once per instance, since a non-null result skips it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object linkInit(FloatingToolbar$FloatingToolbarMainPanel$1 receiver$) {
        Linkage l;
        Linkage e;
        l = cells$.get(5);
        if (l == null) {
            try {
                // This bootstrap takes no implementation handle and no index, matching the
                // three-parameter init bootstrap type.
                e = Linkage.keep(5, Linkage.link(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e0) {
                e = Linkage.keep(5, null, e0);
            }
        } else {
            e = l;
        }
        try {
            return (Object) ((CallSite) e.get()).getTarget().invokeExact(receiver$);
        } catch (Throwable t0) {
            throw Linkage.pass(t0);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        MethodHandle methodHandle;
        Linkage l = cells$.get(6);
        Linkage e;
        if (l == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                e = Linkage.keep(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e0) {
                e = Linkage.keep(6, null, Linkage.failure(e0));
            } catch (java.lang.LinkageError e1) {
                e = Linkage.keep(6, null, e1);
            }
        } else {
            e = l;
        }
        methodHandle = (MethodHandle) e.get();
        return methodHandle;
    }

    private static MethodType initBootstrapType() {
        Class<?>[] a = new Class[3];
        a[0] = MethodHandles.Lookup.class;
        a[1] = String.class;
        a[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, a);
    }

    private static MethodType initType() {
        Class<?>[] a = new Class[1];
        a[0] = FloatingToolbar$FloatingToolbarMainPanel$1.class;
        return MethodType.methodType(Object.class, a);
    }
}
