/*
 * Supplies the Parcelable.Creator that builds WindowContentFrameStats objects from a Parcel and
 * allocates arrays of them, routing each public entry point through a Robolectric call site rather
 * than running its body directly. The constructor first fills the per-instance data slot through
 * an init call site, then dispatches the empty constructor body through its own call site.
 * createFromParcel and newArray hand their arguments to call sites produced by
 * InvokeDynamicSupport.bootstrap from findSpecial handles to the private method bodies. Every
 * bootstrap handle, target handle and linked call site is built on first use and cached in a
 * shared nine-slot atomic array, and any linkage error is cached in the same slot.
 */
package android.view;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Implements ShadowedObject by carrying a per-instance data slot, filled during construction and
 * read back through $$robo$getData.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM,"
            + " adding or enhancing a Robolectric Shadow for it")
public class WindowContentFrameStats$1 implements Parcelable.Creator<WindowContentFrameStats>, ShadowedObject {
    /**
     * Transient, so Java serialization skips it; it is set by $$robo$init from the init call
     * site's result.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_view_WindowContentFrameStats_1$__constructor__() {
    }

    /**
     * Reached only through the findSpecial handle in cell 4, and so only via the call site in cell
     * 3; the second constructor argument is always null.
     */
    private final WindowContentFrameStats $$robo$$android_view_WindowContentFrameStats_1$createFromParcel(Parcel source) {
        return new WindowContentFrameStats(source, null);
    }

    private final WindowContentFrameStats[] $$robo$$android_view_WindowContentFrameStats_1$newArray(int size) {
        // A negative size throws NegativeArraySizeException, zero gives an empty array, and all
        // entries start as null.
        return new WindowContentFrameStats[size];
    }

    private void __constructor__() {
        $$robo$$android_view_WindowContentFrameStats_1$__constructor__();
    }

    WindowContentFrameStats$1() {
        // Runs before constructorSite, so __robo_data__ is already filled when the constructor
        // call site is invoked.
        $$robo$init();
        constructorSite(this);
    }

    @Override
    public WindowContentFrameStats createFromParcel(Parcel source) {
        // The bootstrap-chosen target of the call site in cell 3 decides the result, not this
        // class's private body directly.
        return createFromParcelSite(this, source);
    }

    @Override
    public WindowContentFrameStats[] newArray(int size) {
        return newArraySite(this, size);
    }

    // Each call below goes through a lazily linked Robolectric call site so shadows can intercept it.
    private static WindowContentFrameStats createFromParcelSite(WindowContentFrameStats$1 self, Parcel source) {
        // When cell 3 is empty, the site is bootstrapped with the name, the
        // (WindowContentFrameStats$1, Parcel) type, the target handle and a trailing int 0.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failure is cached too, including errors rethrown by bootstrapHandle or
                // createFromParcelHandle inside this try, so later calls rethrow the same error
                // instead of retrying.
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the call-site type, return cast included, to match
            // (WindowContentFrameStats$1, Parcel)WindowContentFrameStats exactly, which
            // Linkage.site has already checked.
            return (WindowContentFrameStats) ((CallSite) linked.get()).getTarget().invokeExact(self, source);
        } catch (Throwable thrown) {
            // Anything the target throws, checked exceptions included, propagates as is rather
            // than wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static WindowContentFrameStats[] newArraySite(WindowContentFrameStats$1 self, int size) {
        // Follows the same scheme as createFromParcelSite, with cell 5 for the site and cell 6 for
        // its target handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                                newArrayHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (WindowContentFrameStats[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void constructorSite(WindowContentFrameStats$1 self) {
        // Cell 0 holds the constructor site, whose target handle is cached in cell 2.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // No cast is needed, because the statement form of invokeExact has a void return, matching
        // constructorType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static Object initSite(WindowContentFrameStats$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so unlike the other sites no
                // target handle or trailing int is passed.
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The returned object becomes __robo_data__ in $$robo$init.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 is shared by the constructor, createFromParcel and newArray sites, so the
                // bootstrap method is looked up once.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like any other linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Once the lookup has failed, every call throws the cached error here.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments handed to Linkage.site: lookup, name, call-site type, target
        // handle and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {WindowContentFrameStats$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller invokes the private body
                // without virtual dispatch and prepends the receiver to the handle type.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(WindowContentFrameStats$1.class,
                        "$$robo$$android_view_WindowContentFrameStats_1$__constructor__", constructorImplType(),
                        WindowContentFrameStats$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        // Empty, because findSpecial adds the receiver, giving (WindowContentFrameStats$1)void,
        // which equals constructorType.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {WindowContentFrameStats$1.class, Parcel.class};
        return MethodType.methodType(WindowContentFrameStats.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(WindowContentFrameStats$1.class,
                        "$$robo$$android_view_WindowContentFrameStats_1$createFromParcel", createFromParcelImplType(),
                        WindowContentFrameStats$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelImplType() {
        // With the prepended receiver, (Parcel)WindowContentFrameStats becomes
        // (WindowContentFrameStats$1, Parcel)WindowContentFrameStats, which is exactly
        // createFromParcelType.
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(WindowContentFrameStats.class, parameters);
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {WindowContentFrameStats$1.class, int.class};
        return MethodType.methodType(WindowContentFrameStats[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(WindowContentFrameStats$1.class,
                        "$$robo$$android_view_WindowContentFrameStats_1$newArray", newArrayImplType(),
                        WindowContentFrameStats$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayImplType() {
        // With the prepended receiver, (int)WindowContentFrameStats[] becomes
        // (WindowContentFrameStats$1, int)WindowContentFrameStats[], which is exactly
        // newArraySiteType.
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(WindowContentFrameStats[].class, parameters);
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        // The init site takes the instance and returns the data object, so it has no
        // implementation handle.
        Class<?>[] parameters = {WindowContentFrameStats$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    protected void $$robo$init() {
        // Assigns only while the slot is null, so a non-null value is never replaced, and a null
        // result from initSite leaves the slot empty.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        // Returns null until $$robo$init has stored a non-null value.
        return this.__robo_data__;
    }

    // Holds a linked value or the linkage error, one cell per call site or handle.
    private static final class Linkage {
        /**
         * Slot layout: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor
         * target, 3 the createFromParcel site, 4 its target, 5 the newArray site, 6 its target, 7
         * the init site, and 8 the init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result wins; later ones are dropped.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // If two threads link the same cell at once, both may bootstrap, but reading the cell
            // back makes each return the single Linkage that was stored.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure rethrows the same error instance on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type and any extras, so arguments[2] is the requested
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // This check and the type check below throw non-Error exceptions, which the catch
                // wraps in BootstrapMethodError, a LinkageError that callers cache.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including LinkageErrors raised by the bootstrap itself, pass through
                // unwrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception, and any other reflective exception defaults to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error has no cause yet, so initCause succeeds, and it prefers the underlying
            // cause over the reflective wrapper.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown unchanged, and the
            // RuntimeException return type lets callers write throw.
            throw (T) thrown;
        }
    }
}
