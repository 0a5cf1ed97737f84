/*
 * A ContextWrapper whose base context can be replaced after construction, with its constructor and
 * setBaseContext routed through lazily linked CallSites. The one-argument constructor calls
 * super(base), fills __robo_data__ through $$robo$init, then runs constructSite with the same
 * base. setBaseContext goes through setBaseContextSite, whose CallSite is built from a findSpecial
 * handle to the private method that assigns mBase. Each site and handle is resolved on first use
 * and cached, success or failure, in one of seven Linkage.cells slots shared by all instances.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MutableContextWrapper extends ContextWrapper implements ShadowedObject {
/**
 * Construction body reached only through constructSite; it does nothing with base.
 */
private void         $$robo$$android_content_MutableContextWrapper$__constructor__( Context base) {
    }

/**
 * Assigns mBase without a null check, so a null base is stored as given.
 */
private final void $$robo$$android_content_MutableContextWrapper$setBaseContext( Context base) {
            mBase = base;
        }
/**
 * __robo_data__ holds the per-instance value from initSite, set at most once by $$robo$init and
 * excluded from Java serialization.
 */
public transient java.lang.Object __robo_data__; private void __constructor__( Context base) { $$robo$$android_content_MutableContextWrapper$__constructor__(base); }
/**
 * Order matters: super(base) first as Java requires, then $$robo$init so __robo_data__ exists,
 * then the construction site with the same base.
 */
public MutableContextWrapper( Context base){super(base); $$robo$init(); constructSite(this,base);}
 /**
  * Delegates to the slot 3 call site, whose target is built from setBaseContextHandle.
  */
 public void setBaseContext( Context base) {    setBaseContextSite(this,base);}
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
public java.lang.Object $$robo$getData() { return __robo_data__; }
/**
 * Runs only $$robo$init; unlike the one-argument constructor, it skips constructSite, and its
 * implicit super() passes no base.
 */
public MutableContextWrapper() { $$robo$init(); }

    // Lazily linked call sites and method handles, one cell per slot.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * setBaseContext site, 4 its handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A compare-and-set from null keeps the first result stored for a slot, so a thread that
         * loses a race adopts the winner's result.
         */
        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        /**
         * A cached failure is rethrown on each access instead of triggering another link attempt.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
         * expected type. Non-Error failures become BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError; the later instanceof checks
         * override the IncompatibleClassChangeError default with a more specific error.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Rethrows any Throwable unwrapped; the erased cast lets checked exceptions leave methods
         * that do not declare them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 with the name __constructor__ and type (MutableContextWrapper, Context)void.
     * wrapperContextType serves both this site and setBaseContext, since both take the instance
     * and a Context and return void.
     */
    private static void constructSite(MutableContextWrapper instance, Context base) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "__constructor__",
                                        wrapperContextType(),
                                        constructorHandle(),
                                        0),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(0, null, t);
            }
        }
        // base is forwarded exactly as received, including null.
        try {
            ((CallSite) result.get())
                    .getTarget()
                    .invokeExact(instance, base);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor and setBaseContext
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                1,
                                java.lang.invoke.MethodHandles.lookup()
                                                .findStatic(
                                                        org.robolectric.internal.bytecode
                                                                .InvokeDynamicSupport.class,
                                                        "bootstrap",
                                                        bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Matches the five arguments lookup, name, type, handle and int that both five-argument sites
     * pass.
     */
    private static MethodType bootstrapType() {
        Class<?>[] pTypes = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pTypes);
    }

    private static MethodType wrapperContextType() {
        Class<?>[] pTypes = {
            android.content.MutableContextWrapper.class, android.content.Context.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    /**
     * findSpecial on this class's private constructor body; its type is contextVoidType with the
     * receiver prepended, which equals wrapperContextType as site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                2,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findSpecial(
                                                android.content.MutableContextWrapper.class,
                                                "$$robo$$android_content_MutableContextWrapper$__constructor__",
                                                contextVoidType(),
                                                android.content.MutableContextWrapper.class),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Parameter list of both private targets without the receiver; findSpecial adds the receiver.
     */
    private static MethodType contextVoidType() {
        Class<?>[] pTypes = {android.content.Context.class};
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    /**
     * Same pattern on slot 3 with the name setBaseContext; once a LinkageError is cached here,
     * every later setBaseContext call throws it.
     */
    private static void setBaseContextSite(MutableContextWrapper instance, Context base) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "setBaseContext",
                                        wrapperContextType(),
                                        setBaseContextHandle(),
                                        0),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(3, null, t);
            }
        }
        try {
            ((CallSite) result.get())
                    .getTarget()
                    .invokeExact(instance, base);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 4 direct handle to the private setBaseContext body, bound without virtual dispatch.
     */
    private static MethodHandle setBaseContextHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                4,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findSpecial(
                                                android.content.MutableContextWrapper.class,
                                                "$$robo$$android_content_MutableContextWrapper$setBaseContext",
                                                contextVoidType(),
                                                android.content.MutableContextWrapper.class),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Slot 5 is linked through the three-argument bootstrapInit with type
     * (MutableContextWrapper)Object; its result becomes __robo_data__.
     */
    private static java.lang.Object initSite(MutableContextWrapper instance) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapInitHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "initializing",
                                        initSiteType()),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(5, null, t);
            }
        }
        try {
            return (java.lang.Object)
                    ((CallSite) result.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 6 handle for bootstrapInit, used only by initSite.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                6,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findStatic(
                                                org.robolectric.internal.bytecode
                                                        .InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(6, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] pTypes = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pTypes);
    }

    /**
     * The expected init site type, checked against the returned CallSite target inside site.
     */
    private static MethodType initSiteType() {
        Class<?>[] pTypes = {android.content.MutableContextWrapper.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, pTypes);
    }
}
