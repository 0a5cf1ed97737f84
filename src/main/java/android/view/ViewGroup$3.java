/*
 * Runs a Runnable that, for the held ViewGroup, reports the layout animation controller's current
 * animation to its animation listener's onAnimationEnd. Neither run nor the constructor hook
 * executes its private body directly: each dispatches through a CallSite linked by Robolectric's
 * InvokeDynamicSupport. The first call to each dispatcher fills a slot of the nested Linkage
 * cache. Seven slots hold two call sites for run and the constructor, their two body handles, the
 * shared bootstrap handle, the init call site and its bootstrap handle. Construction stores the
 * outer view, obtains per-instance data once, and then dispatches the empty constructor body.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ViewGroup$3 implements Runnable, ShadowedObject {
    /**
     * Filled lazily by $$robo$init and returned by $$robo$getData; it stays null until the
     * initializing call site yields a non-null value.
     */
    public transient Object __robo_data__;
    /**
     * Read each time run executes rather than captured at construction, so changes to the outer
     * view's fields in between are seen.
     */
    ViewGroup viewGroup;

    @Override // java.lang.Runnable
    public void run() {
        // Whatever target the bootstrap placed in slot 3 runs here; the private body is only the
        // handle offered to it.
        linkRun(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    protected void $$robo$init() {
        // The data is obtained only while the field is null, so a second call on the same instance
        // does nothing.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    /**
     * Empty, so dispatching the constructor hook changes no state here; the bootstrap target
     * decides any effect.
     */
    private void $$robo$$android_view_ViewGroup_3$__constructor__(ViewGroup outer) {
    }

    private void __constructor__(ViewGroup outer) {
        $$robo$$android_view_ViewGroup_3$__constructor__(outer);
    }

    ViewGroup$3(ViewGroup outer) {
        // Assigned before $$robo$init so the init hook, which receives this instance, already sees
        // the outer view.
        this.viewGroup = outer;
        $$robo$init();
        linkConstructor(this, outer);
    }

    /**
     * Skips the constructor call site and leaves viewGroup null.
     */
    public ViewGroup$3() {
        $$robo$init();
    }

    private static void linkConstructor(ViewGroup$3 self, ViewGroup outer) {
        // Every instance of this class shares this slot, so the bootstrap runs at most once per
        // slot, not once per object.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The body handle and 0 go to the bootstrap after the lookup, the name
                // "__constructor__" and the (ViewGroup$3, ViewGroup)void type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), roboConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // A cached LinkageError is rethrown here on every construction after a failed link.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup resolves the static bootstrap method against bootstrapType, so a
                // signature mismatch ends as a cached NoSuchMethodError.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class);
    }

    /**
     * Its first parameter is the receiver added by findSpecial, so the type matches
     * roboConstructorHandle's handle.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(
                void.class, ViewGroup$3.class, ViewGroup.class);
    }

    private static MethodHandle roboConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Slot 2 keeps the handle; a failed lookup keeps the converted error instead.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        ViewGroup$3.class,
                                        "$$robo$$android_view_ViewGroup_3$__constructor__", roboConstructorType(),
                                        ViewGroup$3.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        return MethodType.methodType(void.class, ViewGroup.class);
    }

    private static void linkRun(ViewGroup$3 self) {
        // Slot 3 holds the run CallSite, linked with the (ViewGroup$3)void type and the handle
        // from slot 4.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), roboRunHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // invokeExact needs the call's static types to be exactly (ViewGroup$3)void, and site has
        // already checked that the target has that type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, ViewGroup$3.class);
    }

    /**
     * It mirrors roboConstructorHandle, but for the run body with a ()void type, cached in slot 4.
     */
    private static MethodHandle roboRunHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(
                                        ViewGroup$3.class,
                                        "$$robo$$android_view_ViewGroup_3$run", roboRunType(),
                                        ViewGroup$3.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboRunType() {
        return MethodType.methodType(void.class);
    }

    /**
     * It throws NullPointerException if viewGroup, mAnimationListener or
     * mLayoutAnimationController is null when run executes.
     */
    private final void $$robo$$android_view_ViewGroup_3$run() {
        this.viewGroup.mAnimationListener.onAnimationEnd(this.viewGroup.mLayoutAnimationController.getAnimation());
    }

    private static Object linkInit(ViewGroup$3 self) {
        // Slot 5 is filled once for the class, but the target is invoked per instance from
        // $$robo$init.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast keeps the call's return type Object so that it equals initType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ViewGroup$3.class);
    }

    private static final class Linkage {
        /**
         * The size must cover the highest index used, 6; a larger index would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;


        static Linkage keep(int i, Object value, LinkageError error) {
            // Whether this call's Linkage or a concurrent one was stored, the value read back is
            // the one every caller will see from now on.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error takes precedence, and the same error object is thrown on every call, so a
         * failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * It rejects a non-CallSite result with ClassCastException and a target whose type differs
         * from the requested one with WrongMethodTypeException, and wraps both, like any non-Error
         * throwable, in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callerInfo) {
            try {
                Object result = bootstrap.invokeWithArguments(callerInfo);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(callerInfo[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... callerInfo) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) callerInfo[2])
                        .invoke(bootstrap.invokeWithArguments(callerInfo));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Only LinkageError subclasses are returned, so callers can cache the result directly in a
         * Linkage. The new wrapper's cause is the original cause when there is one, otherwise the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError wrapper = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                wrapper = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                wrapper = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                wrapper = new NoSuchFieldError(e.getMessage());
            }
            wrapper.initCause(e.getCause() == null ? e : e.getCause());
            return wrapper;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // Because T erases to Throwable, checked exceptions from a target invoked with
            // invokeExact reach callers unchanged, without being wrapped.
            throw (T) th;
        }
    }
}
