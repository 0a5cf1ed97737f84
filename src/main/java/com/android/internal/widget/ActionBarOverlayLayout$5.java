/*
 * Exposes an ActionBarOverlayLayout's action bar hide offset as an integer property: setValue
 * writes it through setActionBarHideOffset, and get boxes getActionBarHideOffset. The constructor
 * and both public methods never run their bodies directly. Each calls a static helper that links a
 * CallSite through Robolectric's InvokeDynamicSupport bootstrap, passing a special handle to the
 * private $$robo$$ method that holds the real body, and then invokes the site's target. Linked
 * sites, handles and failures are cached per slot in the shared Linkage.cells array, so each slot
 * keeps one stored result for all instances. Per-instance state lives in __robo_data__, which
 * $$robo$init fills through the "initializing" site before the constructor site is called.
 */
package com.android.internal.widget;

import android.util.IntProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extending IntProperty makes the int-typed setValue the write path and get return a boxed
 * Integer; ShadowedObject requires $$robo$getData, which hands out __robo_data__.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class ActionBarOverlayLayout$5 extends IntProperty<ActionBarOverlayLayout> implements ShadowedObject {
    /**
     * Per-instance value returned by the init call site; transient keeps it out of Java
     * serialization, and $$robo$init only fills it while it is null.
     */
    public transient Object __robo_data__;

    /**
     * Empty because the name already reached the superclass through super(name) before the
     * constructor site runs this.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__(String name) {
    }

    /**
     * Real body behind the setValue site; the int goes to setActionBarHideOffset unchanged, with
     * no range check here, and a null layout throws NullPointerException.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$setValue(ActionBarOverlayLayout actionBarOverlayLayout, int value) {
        actionBarOverlayLayout.setActionBarHideOffset(value);
    }

    /**
     * Real body behind the get site; Integer.valueOf serves offsets from -128 to 127 out of the
     * Integer cache.
     */
    private final Integer $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$get(ActionBarOverlayLayout actionBarOverlayLayout) {
        return Integer.valueOf(actionBarOverlayLayout.getActionBarHideOffset());
    }

    private void __constructor__(String name) {
        $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__(name);
    }

    /**
     * super(name) must come first, then $$robo$init sets __robo_data__ before callConstructor runs
     * the linked constructor body through slot 0.
     */
    ActionBarOverlayLayout$5(String name) {
        super(name);
        $$robo$init();
        callConstructor(this, name);
    }

    /**
     * Goes through the slot 3 call site rather than the private body, so whatever target the
     * bootstrap installed decides what actually runs.
     */
    @Override
    public void setValue(ActionBarOverlayLayout actionBarOverlayLayout, int value) {
        callSetValue(this, actionBarOverlayLayout, value);
    }

    /**
     * Goes through the slot 5 call site and returns exactly the Integer its target produces.
     */
    @Override
    public Integer get(ActionBarOverlayLayout actionBarOverlayLayout) {
        return callGet(this, actionBarOverlayLayout);
    }

    /**
     * Runs only the init step; no constructor call site is invoked on this path.
     */
    public ActionBarOverlayLayout$5() {
        $$robo$init();
    }

    /**
     * The null check keeps the first value if init runs twice; it is not synchronized.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Bootstrap arguments are the lookup, the name "__constructor__", the site type, the private
     * body's handle and the int 0. A LinkageError thrown while linking is stored in slot 0, so
     * later constructions rethrow it from get() without linking again.
     */
    private static void callConstructor(ActionBarOverlayLayout$5 self, String name) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(0, null, th);
            }
        }
        // invokeExact needs static types that match the site type (ActionBarOverlayLayout$5,
        // String)void exactly; anything thrown, including a stored LinkageError, is rethrown
        // unchanged by pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, name);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap; a reflective failure is turned into its
     * LinkageError by failure and stored, so every later lookup throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shape the bootstrap must have: (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite; the last two match the body handle and the 0 passed by the call helpers.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ActionBarOverlayLayout$5.class, String.class});
    }

    /**
     * findSpecial with this class as special caller binds the private body without virtual
     * dispatch and puts the receiver first, so the handle's type (ActionBarOverlayLayout$5,
     * String)void equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__", constructorTargetType(), ActionBarOverlayLayout$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Declared parameters only, because findSpecial adds the receiver itself.
     */
    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[]{String.class});
    }

    /**
     * Slot 3 holds the site and slot 4 the body handle. If two threads link at once, keep discards
     * this thread's site and both use the first one stored.
     */
    private static void callSetValue(ActionBarOverlayLayout$5 self, ActionBarOverlayLayout actionBarOverlayLayout, int value) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueSiteType(), setValueHandle(), 0), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(3, null, th);
            }
        }
        // The int stays primitive: the site type is (self, layout, int)void, so no boxing happens
        // on this path.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, actionBarOverlayLayout, value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType setValueSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ActionBarOverlayLayout$5.class, ActionBarOverlayLayout.class, Integer.TYPE});
    }

    private static MethodHandle setValueHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$setValue", setValueTargetType(), ActionBarOverlayLayout$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * With the receiver added by findSpecial this becomes (ActionBarOverlayLayout$5,
     * ActionBarOverlayLayout, int)void, matching setValueSiteType.
     */
    private static MethodType setValueTargetType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ActionBarOverlayLayout.class, Integer.TYPE});
    }

    /**
     * Same pattern for get, with the site in slot 5 and the body handle in slot 6.
     */
    private static Integer callGet(ActionBarOverlayLayout$5 self, ActionBarOverlayLayout actionBarOverlayLayout) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(5, null, th);
            }
        }
        try {
            // The (Integer) cast is part of the exact call: invokeExact takes its return type from
            // it, which must match getSiteType.
            return (Integer) ((CallSite) linkage.get()).getTarget().invokeExact(self, actionBarOverlayLayout);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getSiteType() {
        return MethodType.methodType(Integer.class, new Class[]{ActionBarOverlayLayout$5.class, ActionBarOverlayLayout.class});
    }

    private static MethodHandle getHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$get", getTargetType(), ActionBarOverlayLayout$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(6, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getTargetType() {
        return MethodType.methodType(Integer.class, new Class[]{ActionBarOverlayLayout.class});
    }

    /**
     * Slot 7 uses a separate bootstrap from slot 8 and passes only the lookup, the name
     * "initializing" and the type (self)Object, with no body handle; its target's result becomes
     * __robo_data__.
     */
    private static Object callInit(ActionBarOverlayLayout$5 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(7, null, th);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(8, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, matching the lookup, name and type that callInit passes.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[]{ActionBarOverlayLayout$5.class});
    }

    /**
     * One immutable record per slot, holding either a value or an error and never replaced. Slots:
     * 0 constructor site, 1 bootstrap, 2 constructor handle, 3 setValue site, 4 setValue handle, 5
     * get site, 6 get handle, 7 init site, 8 init bootstrap, nine in all to match the array
     * length.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet only succeeds on an empty slot, so under a race the first record wins,
         * both callers get it back, and the loser's value or error is dropped.
         */
        static Linkage keep(int i, Object value, LinkageError linkageError) {
            cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return cells.get(i);
        }

        /**
         * A stored error is thrown on every access, so a slot that failed to link stays failed.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[0] is the Lookup and args[1] the name, then the remaining bootstrap arguments.
         * Errors pass through unchanged, and any other throwable, including the ClassCastException
         * for a non-CallSite result, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object site = methodHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed to the bootstrap method, so the returned call
                // site must have exactly the type that invokeExact later uses; a mismatch is
                // rejected here instead of at the first call.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                // Requires a bootstrap handle whose first parameter is a Lookup and that takes at
                // least two arguments; args[2] must be a Class, and the result is checked
                // against it.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause if present, otherwise the exception itself,
            // so the reflective detail stays in the chain.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The unchecked cast is erased, so the throwable leaves as is; the RuntimeException
            // return type lets callers write throw pass(t) and have Java treat the path as ending.
            throw (T) th;
        }
    }
}
