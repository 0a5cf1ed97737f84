/*
 * Implements Parcelable.Creator for IntentSender, but each public entry point forwards through a
 * lazily linked CallSite instead of running its body directly. The constructor, createFromParcel
 * and newArray each call a static Site helper. On first use, that helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite and passes it a findSpecial handle to the matching
 * private $$robo$$ method. Later calls reuse the CallSite cached in Linkage.cells. $$robo$init
 * fills __robo_data__ once per instance through the bootstrapInit site, and the constructor runs
 * it before constructSite. A link failure is cached in its slot too, so a slot that failed
 * rethrows the same LinkageError on every later call.
 */
package android.content;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class IntentSender$1 implements  Parcelable.Creator<IntentSender>, ShadowedObject {
/**
 * Construction body reached only through constructSite; it is empty, so creating this creator sets
 * up no state of its own beyond __robo_data__.
 */
private void         $$robo$$android_content_IntentSender_1$__constructor__() {

        
    }

/**
 * Reads one strong binder from the parcel; a null binder yields a null IntentSender rather than a
 * wrapper around null, so readers of the result must accept null.
 */
private final IntentSender $$robo$$android_content_IntentSender_1$createFromParcel(Parcel in) {
            IBinder target = in.readStrongBinder();
            return target != null ? new IntentSender(target) : null;
        }

/**
 * Allocates an array of size null slots; a negative size throws NegativeArraySizeException from
 * the array creation itself.
 */
private final IntentSender[] $$robo$$android_content_IntentSender_1$newArray(int size) {
            return new IntentSender[size];
        }
/**
 * __robo_data__ holds the object returned by initSite, set at most once per instance by
 * $$robo$init; being transient keeps it out of Java serialization.
 */
public transient java.lang.Object __robo_data__; private void __constructor__() { $$robo$$android_content_IntentSender_1$__constructor__(); }
/**
 * Runs $$robo$init before constructSite so the per-instance data exists before the construction
 * call site is invoked.
 */
IntentSender$1(){ $$robo$init(); constructSite(this);}
/**
 * Delegates to createFromParcelSite, whose CallSite is linked with a handle to the private
 * createFromParcel body above.
 */
@java.lang.Override()
 public android.content.IntentSender createFromParcel(android.os.Parcel in) { return    createFromParcelSite(this,in);}
/**
 * Delegates to newArraySite, linked with a handle to the private newArray body above.
 */
@java.lang.Override()
 public android.content.IntentSender[] newArray(int size) { return    newArraySite(this,size);}
/**
 * Only a null field triggers initSite; if initSite itself returns null, the next call asks the
 * init site again.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initSite(this); } }
public java.lang.Object $$robo$getData() { return __robo_data__; }

    // Lazily linked call sites and method handles, one cell per slot.
    private static final class Linkage {
        /**
         * Nine slots, one per lazily resolved value: 0 constructor site, 1 bootstrap handle, 2
         * constructor handle, 3 createFromParcel site, 4 its handle, 5 newArray site, 6 its
         * handle, 7 init site, 8 bootstrapInit handle. The array is static, so all instances share
         * them.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * When error is non-null the slot failed to link and value is null; get checks error
         * first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a result for slot idx only if the slot is still empty, then returns whatever the
         * slot holds. If two threads link the same slot at once, both end up using the first
         * result stored, and a later failure cannot overwrite an earlier success.
         */
        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        /**
         * Rethrows the cached LinkageError on every access, so a slot that failed to link is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args in the order lookup, name, expected type, then any extras,
         * so args[2] is the expected MethodType. The CallSite target must have exactly that type,
         * or invokeExact at the caller would fail. Errors pass through unchanged; any other
         * Throwable, including the two thrown here, is wrapped in BootstrapMethodError, so callers
         * only need to catch LinkageError.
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
         * Maps a reflective lookup failure to a LinkageError: NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException
         * becomes IllegalAccessError, and anything else becomes IncompatibleClassChangeError. A
         * LinkageError already present as the cause is returned as is.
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
            // Keeps the underlying exception reachable as the cause, preferring its own cause when
            // it has one.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Rethrows any Throwable, checked or not, without wrapping. The cast to T is erased, so a
         * checked exception escapes as if it were a RuntimeException, and the return type lets
         * callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use with the name __constructor__, expected type (IntentSender$1)void,
     * the constructorHandle target and an extra int 0, then invokes the target with the new
     * instance.
     */
    private static void constructSite(IntentSender$1 instance) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (LinkageError t) {
                // Caching the failure means every later construction rethrows this same error
                // rather than bootstrapping again.
                result = Linkage.keep(0, null, t);
            }
        }
        // invokeExact requires the static argument and return types here to match the site type
        // exactly, which site already verified when linking.
        try {
            ((CallSite) result.get())
                    .getTarget()
                    .invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1; the constructor,
     * createFromParcel and newArray sites all share this handle.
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
                                                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                                        "bootstrap",
                                                        bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                // A ReflectiveOperationException is converted so that the slot always holds a
                // LinkageError, the type the site helpers catch.
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Required signature of bootstrap: lookup, name, site type, target handle and an int,
     * returning CallSite. It matches the five arguments each five-argument site helper passes.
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

    private static MethodType constructorType() {
        Class<?>[] pTypes = {android.content.IntentSender$1.class};
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    /**
     * findSpecial with this class as the special caller binds directly to its private method
     * without virtual dispatch. The handle type is voidType with the IntentSender$1 receiver
     * prepended, which equals constructorType as site requires.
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
                                                android.content.IntentSender$1.class,
                                                "$$robo$$android_content_IntentSender_1$__constructor__",
                                                voidType(),
                                                android.content.IntentSender$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType voidType() {
        Class<?>[] pTypes = {};
        return java.lang.invoke.MethodType.methodType(void.class, pTypes);
    }

    /**
     * Same pattern as constructSite, on slot 3 with site type (IntentSender$1,
     * Parcel)IntentSender. The cast on the result is what makes invokeExact see that exact return
     * type.
     */
    private static android.content.IntentSender createFromParcelSite(
            IntentSender$1 instance, Parcel in) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(3, null, t);
            }
        }
        try {
            return (android.content.IntentSender)
                    ((CallSite) result.get())
                            .getTarget()
                            .invokeExact(instance, in);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Must equal createFromParcelType with the receiver prepended, because site rejects any
     * CallSite whose target type differs.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] pTypes = {android.content.IntentSender$1.class, android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(android.content.IntentSender.class, pTypes);
    }

    /**
     * Slot 4 handle to the private createFromParcel body; a missing or inaccessible method is
     * cached as the matching LinkageError.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                4,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findSpecial(
                                                android.content.IntentSender$1.class,
                                                "$$robo$$android_content_IntentSender_1$createFromParcel",
                                                createFromParcelType(),
                                                android.content.IntentSender$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] pTypes = {android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(android.content.IntentSender.class, pTypes);
    }

    /**
     * Slot 5 site for newArray. The int size stays primitive in the invokeExact call, matching
     * newArraySiteType, so there is no boxing.
     */
    private static android.content.IntentSender[] newArraySite(IntentSender$1 instance, int size) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "newArray",
                                        newArraySiteType(),
                                        newArrayHandle(),
                                        0),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(5, null, t);
            }
        }
        try {
            return (android.content.IntentSender[])
                    ((CallSite) result.get())
                            .getTarget()
                            .invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * (IntentSender$1, int)IntentSender[]: newArrayType plus the receiver, as the site check
     * requires.
     */
    private static MethodType newArraySiteType() {
        Class<?>[] pTypes = {android.content.IntentSender$1.class, int.class};
        return java.lang.invoke.MethodType.methodType(
                android.content.IntentSender[].class, pTypes);
    }

    /**
     * Slot 6 handle to the private newArray body, resolved with findSpecial like the other
     * targets.
     */
    private static MethodHandle newArrayHandle() {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                6,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findSpecial(
                                                android.content.IntentSender$1.class,
                                                "$$robo$$android_content_IntentSender_1$newArray",
                                                newArrayType(),
                                                android.content.IntentSender$1.class),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(6, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] pTypes = {int.class};
        return java.lang.invoke.MethodType.methodType(
                android.content.IntentSender[].class, pTypes);
    }

    /**
     * Slot 7 is linked through bootstrapInit with only lookup, the name initializing and type
     * (IntentSender$1)Object, passing no target handle or int. Its target's result is what
     * $$robo$init stores in __robo_data__.
     */
    private static java.lang.Object initSite(IntentSender$1 instance) {
        Linkage result = Linkage.cells.get(7);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                7,
                                Linkage.site(
                                        bootstrapInitHandle(),
                                        java.lang.invoke.MethodHandles.lookup(),
                                        "initializing",
                                        initSiteType()),
                                null);
            } catch (LinkageError t) {
                result = Linkage.keep(7, null, t);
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
     * Separate bootstrap used only for the init site, cached in slot 8 and typed by
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage result = Linkage.cells.get(8);
        if (result == null) {
            try {
                result =
                        Linkage.keep(
                                8,
                                java.lang.invoke.MethodHandles.lookup()
                                        .findStatic(
                                                org.robolectric.internal.bytecode
                                                        .InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError t) {
                result = Linkage.keep(8, null, t);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Three parameters only, matching the three arguments initSite passes to site.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] pTypes = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pTypes);
    }

    /**
     * The expected init site type, compared against the returned CallSite target inside site.
     */
    private static MethodType initSiteType() {
        Class<?>[] pTypes = {android.content.IntentSender$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, pTypes);
    }
}
