/*
 * Orders VolumeInfo objects: a left volume whose id is "private" sorts first, a null description
 * sorts after a present one, and otherwise descriptions compare as text. The public constructor
 * and compare never run their bodies directly; each calls a static helper that, on first use, gets
 * a CallSite from Robolectric's InvokeDynamicSupport.bootstrap aimed at the matching private
 * $$robo$$ method, then calls its target. Resolved handles, call sites and resolution errors are
 * cached per class in Linkage slots and shared by all instances. The constructor calls $$robo$init
 * before invokeConstructor, so __robo_data__ is filled before the routed constructor body runs.
 */
package android.os.storage;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Used to sort based on volume description.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VolumeInfo$1 implements Comparator<VolumeInfo>, ShadowedObject {

    /**
     * Empty body that constructorHandle resolves and the slot 0 call site targets.
     */
    private void $$robo$$android_os_storage_VolumeInfo_1$__constructor__() {

    }

    /**
     * Only lhs is checked for the "private" id, so such an lhs yields -1 whatever rhs is. A null
     * lhs description yields 1 even when rhs is also null, because the lhs test runs first.
     * Example: lhs description null and rhs "USB" gives 1; lhs "USB" and rhs null gives -1.
     */
    private final int $$robo$$android_os_storage_VolumeInfo_1$compare(VolumeInfo lhs, VolumeInfo rhs) {
        // Calling equals on the literal means a null id from getId simply fails the test instead
        // of throwing.
        if ("private".equals(lhs.getId())) {
            return -1;
        } else if (lhs.getDescription() == null) {
            return 1;
        } else if (rhs.getDescription() == null) {
            return -1;
        } else {
            // Both descriptions are non-null here, so String.compareTo orders case-sensitively by
            // UTF-16 code units: "Z" sorts before "a", and "SD" before "USB".
            return lhs.getDescription().compareTo(rhs.getDescription());
        }
    }

    private void __constructor__() {
        $$robo$$android_os_storage_VolumeInfo_1$__constructor__();
    }

    /**
     * $$robo$init runs first so the instance data exists before the call site for the constructor
     * is invoked.
     */
    VolumeInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public int compare(VolumeInfo lhs, VolumeInfo rhs) {
        // The result comes from the slot 3 call site's target, which InvokeDynamicSupport chooses
        // when it bootstraps; the private body below is the handle passed to it.
        return invokeCompare(this, lhs, rhs);
    }

    /**
     * Slot 0 holds the call site for "__constructor__" with type (VolumeInfo$1)void. On first use
     * it is built from bootstrapHandle and constructorHandle; a LinkageError is stored in the slot
     * instead, so each later call rethrows that same error rather than retrying.
     */
    private static void invokeConstructor(VolumeInfo$1 self) {
        MethodType type = MethodType.methodType(void.class, constructor0);
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", type, constructorHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact type (VolumeInfo$1)void, which Linkage.site has already
        // checked against the target. Any throwable from the target leaves unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 caches a static handle on InvokeDynamicSupport.bootstrap, typed (Lookup, String,
     * MethodType, MethodHandle, int)CallSite; the constructor and compare call sites share it.
     * Reflective failures become the matching LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, lookup0)),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 2: findSpecial with this class as caller binds directly to the private body without
     * virtual dispatch, and adds the receiver as first parameter, so the handle's type is
     * (VolumeInfo$1)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(VolumeInfo$1.class,
                            "$$robo$$android_os_storage_VolumeInfo_1$__constructor__",
                            MethodType.methodType(void.class, NO_ARGS), VolumeInfo$1.class),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 3 follows the pattern of invokeConstructor for "compare", typed (VolumeInfo$1,
     * VolumeInfo, VolumeInfo)int; the int cast makes invokeExact expect exactly an int return.
     */
    private static int invokeCompare(VolumeInfo$1 self, VolumeInfo lhs, VolumeInfo rhs) {
        MethodType type = MethodType.methodType(int.class, compare0);
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", type, compareHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((int)((CallSite) linked.get()).getTarget().invokeExact(self, lhs, rhs));
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 4: compare1 lists only the two VolumeInfo parameters because findSpecial prepends the
     * receiver, giving a handle that matches the site type built from compare0.
     */
    private static MethodHandle compareHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(VolumeInfo$1.class,
                            "$$robo$$android_os_storage_VolumeInfo_1$compare",
                            MethodType.methodType(int.class, compare1), VolumeInfo$1.class),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Runs the init call site at most once per instance while the field stays null; a later call
     * keeps the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Per-instance data produced by the "initializing" call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {return __robo_data__;}

    /**
     * Slot 5: the "initializing" call site, typed (VolumeInfo$1)Object, is bootstrapped without a
     * target handle or int argument, so it uses initBootstrapHandle rather than bootstrapHandle.
     */
    private static Object invokeInit(VolumeInfo$1 self) {
        MethodType type = MethodType.methodType(Object.class, init1);
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", type),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 6 caches a static handle on InvokeDynamicSupport.bootstrapInit, typed (Lookup, String,
     * MethodType)CallSite.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, initBootstrap0)),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final Class<?>[] NO_ARGS = {
    };

    private static final Class<?>[] constructor0 = {
        VolumeInfo$1.class
    };

    /**
     * Parameter types of InvokeDynamicSupport.bootstrap; the trailing int receives the 0 passed
     * last in each site call.
     */
    private static final Class<?>[] lookup0 = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };

    private static final Class<?>[] compare0 = {
        VolumeInfo$1.class,
        VolumeInfo.class,
        VolumeInfo.class
    };

    private static final Class<?>[] compare1 = {
        VolumeInfo.class,
        VolumeInfo.class
    };

    private static final Class<?>[] init1 = {
        VolumeInfo$1.class
    };

    private static final Class<?>[] initBootstrap0 = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };

    /** Caches each resolved handle or call site, or the error from resolving it, in a fixed slot. */
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one per resolved item; each slot is set at most once and
         * never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win when threads race; the loser's Linkage
         * is dropped and both return the stored one, so every caller sees one result per slot.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns the cached value or throws the cached error, so a failed resolution fails the
         * same way on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are Lookup, name, expected MethodType, then extras. The bootstrap result must
         * be a CallSite whose target type equals arguments[2]; otherwise ClassCastException or
         * WrongMethodTypeException is thrown and wrapped below in BootstrapMethodError. Errors
         * pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, runs it, then
         * passes its result through an identity handle on the class in arguments[2], which casts
         * or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other type to IncompatibleClassChangeError, each keeping the
         * message.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's own cause if present, else the exception
            // itself, so the reflective trace stays reachable.
            linkageError.initCause(error.getCause() != null ? error.getCause() : error);
            return linkageError;
        }

        /** Rethrows any throwable unchanged, checked or not. */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // T is erased, so the cast never checks and checked exceptions escape methods that do
            // not declare them; the RuntimeException return type lets callers write throw
            // pass(...) to end the branch.
            throw (T) throwable;
        }
    }
}
