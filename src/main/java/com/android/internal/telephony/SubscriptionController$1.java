/*
 * Compares SubscriptionInfo records by SIM slot index and then by subscription id, with each
 * public entry point routed through Robolectric's InvokeDynamicSupport call sites instead of
 * running its body directly. compare and the one-argument constructor hand off to bindCompare and
 * bindConstructor, which link a CallSite on first use from a bootstrap handle and a findSpecial
 * handle to the private body, then invoke the site's target. Linked sites, handles and link
 * failures are shared by all instances through the static Linkage.cells array, one fixed cell per
 * item. Construction runs $$robo$init before bindConstructor, so the per-instance data is bound
 * before the constructor site runs.
 */
package com.android.internal.telephony;

import android.telephony.SubscriptionInfo;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SubscriptionController$1 implements Comparator<SubscriptionInfo>, ShadowedObject {
    /**
     * Per-instance value returned by the init call site, set once by $$robo$init and exposed
     * through $$robo$getData; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Outer controller; stays null when the no-argument constructor is used.
     */
    SubscriptionController subscriptionController;
    
    private void
    $$robo$$com_android_internal_telephony_SubscriptionController_1$__constructor__(
        SubscriptionController subscriptionController) {
    }
    
    // Orders by SIM slot index, then by subscription id.
    private final int
    $$robo$$com_android_internal_telephony_SubscriptionController_1$compare(
        SubscriptionInfo lhs, SubscriptionInfo rhs) {
        // Example: slots 0 and 1 give -1, so the slot-0 record sorts first whatever the ids.
        int diff = lhs.getSimSlotIndex() - rhs.getSimSlotIndex();
        if (diff == 0) {
            // Same slot: ids 3 and 5 give -2, so id 3 sorts first; equal slot and id give 0.
            return lhs.getSubscriptionId() - rhs.getSubscriptionId();
        } else {
            return diff;
        }
    }
    
    private void __constructor__(SubscriptionController subscriptionController) {
        $$robo$$com_android_internal_telephony_SubscriptionController_1$__constructor__(subscriptionController);
    }
    
    /**
     * The field is assigned before init and before the constructor site runs, so whatever the site
     * dispatches to can already read it.
     */
    SubscriptionController$1(SubscriptionController subscriptionController) {
        this.subscriptionController = subscriptionController;
        $$robo$init();
        bindConstructor(this, subscriptionController);
    }
    
    @Override
    public int compare(SubscriptionInfo lhs, SubscriptionInfo rhs) {
        return bindCompare(this, lhs, rhs);
    }
    
    /**
     * Binds only the init data; no constructor site is run and subscriptionController stays null.
     */
    public SubscriptionController$1() {
        $$robo$init();
    }
    
    protected void
    $$robo$init() {
        // Both constructors call this, and the null check makes only the first call bind data for
        // an instance.
        if (__robo_data__ == null) {
            __robo_data__ = bindInit(this);
        }
    }
    
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Links cell 0 on first use, then invokes the site target with (instance, controller),
     * matching constructorType.
     */
    private static void bindConstructor(SubscriptionController$1 instance, SubscriptionController subscriptionController) {
        MethodHandle target;
        Linkage site;
        Linkage site$1 = Linkage.cells.get(0);
        if (site$1 == null) {
            try {
                site$1 = Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0),
                    null);
            } catch (LinkageError error) {
                // A failed link is cached, so every later call rethrows the same error instead of
                // retrying.
                site$1 = Linkage.keep(0, null, error);
            }
        }
        site = site$1;
        try {
            // site.get() sits inside the try, so a cached LinkageError is caught below and
            // rethrown unchanged by pass.
            target = ((CallSite) site.get()).getTarget();
            target.invokeExact(instance, subscriptionController);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }
    
    /**
     * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, shared by the constructor and
     * compare sites.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle method;
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(
                    1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException ex) {
                site = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        method = (MethodHandle) site.get();
        return method;
    }
    
    /**
     * Parameter order matches the arguments Linkage.site passes: lookup, name, site type, target
     * handle and an int.
     */
    private static MethodType bootstrapType() {
        MethodType type =
            MethodType.methodType(
                CallSite.class,
                new Class[]
                    {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class
                    });
        return type;
    }
    
    private static MethodType constructorType() {
        MethodType type =
            MethodType.methodType(
                void.class,
                new Class[] {SubscriptionController$1.class, SubscriptionController.class});
        return type;
    }
    
    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * prepends the receiver, giving (SubscriptionController$1, SubscriptionController)void, the
     * same as constructorType.
     */
    private static MethodHandle constructorHandle() {
        MethodHandle method;
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(
                    2,
                    MethodHandles.lookup()
                        .findSpecial(
                            SubscriptionController$1.class,
                            "$$robo$$com_android_internal_telephony_SubscriptionController_1$__constructor__",
                            constructorHandleType(),
                            SubscriptionController$1.class),
                    null);
            } catch (ReflectiveOperationException ex) {
                site = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                site = Linkage.keep(2, null, error);
            }
        }
        method = (MethodHandle) site.get();
        return method;
    }
    
    private static MethodType constructorHandleType() {
        MethodType type =
            MethodType.methodType(void.class, new Class[] {SubscriptionController.class});
        return type;
    }
    
    /**
     * Same pattern as bindConstructor, using cell 3 for the site and cell 4 for the handle to the
     * private compare body.
     */
    private static int bindCompare(
            SubscriptionController$1 instance, SubscriptionInfo lhs, SubscriptionInfo rhs) {
        CallSite site;
        Linkage site$1 = Linkage.cells.get(3);
        if (site$1 == null) {
            try {
                site$1 = Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "compare",
                        compareSiteType(),
                        compareHandle(),
                        0),
                    null);
            } catch (LinkageError error) {
                site$1 = Linkage.keep(3, null, error);
            }
        }
        site = (CallSite) site$1.get();
        try {
            // invokeExact requires the (int) cast and argument types to match compareSiteType
            // exactly, or it throws WrongMethodTypeException.
            return (int) site.getTarget().invokeExact(instance, lhs, rhs);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }
    
    private static MethodType compareSiteType() {
        MethodType type =
            MethodType.methodType(
                int.class,
                new Class[]
                    {SubscriptionController$1.class, SubscriptionInfo.class, SubscriptionInfo.class
                    });
        return type;
    }
    
    private static MethodHandle compareHandle() {
        MethodHandle method;
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
            try {
                site = Linkage.keep(
                    4,
                    MethodHandles.lookup()
                        .findSpecial(
                            SubscriptionController$1.class,
                            "$$robo$$com_android_internal_telephony_SubscriptionController_1$compare",
                            compareType(),
                            SubscriptionController$1.class),
                    null);
            } catch (ReflectiveOperationException ex) {
                site = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                site = Linkage.keep(4, null, error);
            }
        }
        method = (MethodHandle) site.get();
        return method;
    }
    
    private static MethodType compareType() {
        MethodType type =
            MethodType.methodType(
                int.class, new Class[] {SubscriptionInfo.class, SubscriptionInfo.class});
        return type;
    }
    
    /**
     * Links cell 5 through bootstrapInit with only a lookup, name and type, and returns the object
     * that becomes __robo_data__.
     */
    private static java.lang.Object bindInit(SubscriptionController$1 instance) {
        CallSite site;
        Linkage site$1 = Linkage.cells.get(5);
        if (site$1 == null) {
            try {
                site$1 = Linkage.keep(
                    5,
                    Linkage.site(
                        initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                    null);
            } catch (LinkageError error) {
                site$1 = Linkage.keep(5, null, error);
            }
        }
        site = (CallSite) site$1.get();
        try {
            return (java.lang.Object) site.getTarget().invokeExact(instance);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }
    
    private static MethodHandle initBootstrapHandle() {
        MethodHandle method;
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(
                    6,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                    null);
            } catch (ReflectiveOperationException ex) {
                site = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        method = (MethodHandle) site.get();
        return method;
    }
    
    /**
     * Three parameters only, since the init site passes no target handle or int.
     */
    private static MethodType initBootstrapType() {
        MethodType type =
            MethodType.methodType(
                CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
        return type;
    }
    
    private static MethodType initSiteType() {
        MethodType type =
            MethodType.methodType(
                java.lang.Object.class, new Class[] {SubscriptionController$1.class});
        return type;
    }
    
    // Lazily linked call sites and handles, cached once per cell index.
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare
         * site, 4 compare handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final java.lang.Object value;
        
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
        
        Linkage(java.lang.Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int index, java.lang.Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage, and reading the cell back makes racing
            // threads all use that winner rather than their own result.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        
        /**
         * Throws the cached error on every call, so a failed cell never yields a value.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        
        /**
         * Runs the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2], the requested site type.
         */
        static java.lang.Object site(MethodHandle bootFactory, java.lang.Object... args) {
            try {
                java.lang.Object result = bootFactory.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // Example: for compare, args[2] is (SubscriptionController$1,
                    // SubscriptionInfo, SubscriptionInfo)int, and a target of any other type is
                    // refused.
                    if (((CallSite) result).getTarget().type().equals(args[2])) {
                        return result;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error ex) {
                // Errors pass through as-is; the WrongMethodTypeException and ClassCastException
                // above are not Errors, so they land in the next catch and get wrapped in
                // BootstrapMethodError.
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, then
         * passes its result through an identity handle typed by args[2] as a Class, which casts it
         * to that class.
         */
        static java.lang.Object constant(MethodHandle bootFactory, java.lang.Object... args) {
            try {
                if (bootFactory.type().parameterCount() >= 2
                    && bootFactory.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootFactory.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        
        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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
                // Chains the original cause, or the exception itself when it has none, so the
                // reflective detail is kept.
                error.initCause((e.getCause() != null) ? e.getCause() : e);
                return error;
            }
        }
        
        /**
         * The unchecked cast to T is erased, so any Throwable, checked ones included, is rethrown
         * unwrapped; the RuntimeException return type only lets callers write throw, and it never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
