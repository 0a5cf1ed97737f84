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

/**
 * Click listener for the overflow button in the main panel; its body is reached through a lazily
 * linked call site, like the menu item listener.
 */
public class FloatingToolbar$FloatingToolbarMainPanel$2 implements View.OnClickListener, ShadowedObject {
    public transient Object __robo_data__;
    FloatingToolbar.FloatingToolbarMainPanel panel;

    /**
     * Slots as in the menu item listener: 0 constructor site, 1 bootstrap, 2 constructor impl, 3
     * onClick site, 4 onClick impl, 5 init site, 6 init bootstrap.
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
            // compareAndSet from null keeps only the first result; racing threads all read back
            // that same entry.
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
                // A cached linkage error is rethrown on every call; a failed slot is never
                // relinked.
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
                // The returned call site's target type must equal the requested type, since it is
                // invoked with invokeExact.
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
            // An existing LinkageError cause is reused directly.
            if (e0.getCause() instanceof LinkageError) {
                return (LinkageError) e0.getCause();
            }
            LinkageError ie2 = new IncompatibleClassChangeError(e0.getMessage());
            if (e0 instanceof java.lang.IllegalAccessException) {
                ie = new IllegalAccessError(e0.getMessage());
            } else {
                ie = ie2;
            }
            // Later checks take priority, so method and field lookup failures get their specific
            // error types.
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
            // Sneaky rethrow: checked throwables escape unwrapped from the call site target.
            throw (T) t;
        }
    }

    @Override
    public void onClick(View view) {
        linkOnClick(this, view);
    }

    private static void linkOnClick(FloatingToolbar$FloatingToolbarMainPanel$2 receiver$, View p0) {
        Linkage l;
        Linkage e;
        l = cells$.get(3);
        if (l == null) {
            try {
                // The bootstrap gets the method name, exact call type, private body handle and
                // index 0.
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
        clsArr[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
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
                // findSpecial binds the private body of this class without virtual dispatch.
                e = Linkage.keep(4, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$onClick", onClickImplType(), FloatingToolbar$FloatingToolbarMainPanel$2.class), null);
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

    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$onClick(View view) {
        // Clicks do nothing when the panel has no overflow action set.
        if (this.panel.mOpenOverflow != null) {
            this.panel.mOpenOverflow.run();
        }
    }

    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
    }

    private void __constructor__(FloatingToolbar.FloatingToolbarMainPanel floatingToolbarMainPanel) {
        $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__(floatingToolbarMainPanel);
    }

    private static void linkConstructor(FloatingToolbar$FloatingToolbarMainPanel$2 receiver$, FloatingToolbar.FloatingToolbarMainPanel p0) {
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
        a[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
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
                e = Linkage.keep(2, lookup.findSpecial(FloatingToolbar$FloatingToolbarMainPanel$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarMainPanel_2$__constructor__", constructorImplType(), FloatingToolbar$FloatingToolbarMainPanel$2.class), null);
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

    FloatingToolbar$FloatingToolbarMainPanel$2(FloatingToolbar.FloatingToolbarMainPanel p1) {
        this.panel = p1;
        // Instance data is initialized before the constructor call site is invoked.
        $$robo$init();
        linkConstructor(this, p1);
    }

    public FloatingToolbar$FloatingToolbarMainPanel$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The init call site runs only while the data is still null, so at most once per instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object linkInit(FloatingToolbar$FloatingToolbarMainPanel$2 receiver$) {
        Linkage l;
        Linkage e;
        l = cells$.get(5);
        if (l == null) {
            try {
                // The init bootstrap is given only lookup, name and type.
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
        a[0] = FloatingToolbar$FloatingToolbarMainPanel$2.class;
        return MethodType.methodType(Object.class, a);
    }
}
