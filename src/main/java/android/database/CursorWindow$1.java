/*
 * Provides the Parcelable.Creator for CursorWindow. Its public createFromParcel and newArray, like
 * its constructor, do not run their bodies directly; they dispatch through call sites from
 * Robolectric's InvokeDynamicSupport whose targets are the private methods holding the real
 * bodies. Each link method reads its entry from the shared Linkage cells. On first use it builds
 * that entry by looking up the bootstrap handle and the private target with findSpecial, asking
 * the bootstrap for a CallSite and checking the CallSite's type. Construction runs $$robo$init
 * before linkConstructor, so __robo_data__ is set from the "initializing" site first. A linkage
 * failure is cached in its cell and rethrown on every later use.
 */
package android.database;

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
 * Creates CursorWindow instances from parcels; the Creator methods and the constructor hand off to
 * their private counterparts through the call sites linked below, and ShadowedObject exposes the
 * per-instance data through $$robo$getData.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CursorWindow$1 implements Parcelable.Creator<CursorWindow>, ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site; transient, so Java serialization
     * skips it, and assigned only by $$robo$init while still null.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_database_CursorWindow_1$__constructor__() {
    }

    /**
     * Real body of createFromParcel, reached through the call site in linkCreateFromParcel; all
     * reading of the parcel is left to the CursorWindow constructor.
     */
    private final CursorWindow $$robo$$android_database_CursorWindow_1$createFromParcel(Parcel source) {
        return new CursorWindow(source, null);
    }

    /**
     * Real body of newArray: a size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException, which linkNewArray rethrows unchanged.
     */
    private final CursorWindow[] $$robo$$android_database_CursorWindow_1$newArray(int size) {
        return new CursorWindow[size];
    }

    private void __constructor__() {
        $$robo$$android_database_CursorWindow_1$__constructor__();
    }

    /**
     * $$robo$init runs before linkConstructor so __robo_data__ is already in place when the
     * constructor call site is invoked.
     */
    CursorWindow$1() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Goes through linkCreateFromParcel rather than the private body, so whatever target the
     * bootstrap installed in the call site decides what runs.
     */
    @Override
    public CursorWindow createFromParcel(Parcel parcel) {
        return linkCreateFromParcel(this, parcel);
    }

    @Override
    public CursorWindow[] newArray(int i) {
        return linkNewArray(this, i);
    }

    /**
     * Assigns only while the field is null, so later calls keep the first result; a null result
     * from the init site leaves the field null and the next call invokes the site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use from the bootstrap handle (cell 1), a lookup in this class, the
     * site type (CursorWindow$1)void and the private constructor body (cell 2), then invokes the
     * site with this object.
     */
    private static void linkConstructor(CursorWindow$1 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        constructorSiteType(),
                                        constructorHandle(),
                                        0),
                                null);
            } catch (LinkageError failure) {
                // The failure is cached, so every later construction rethrows this same error from
                // get() instead of retrying; Errors that are not LinkageErrors are not caught and
                // leave the cell empty.
                linkage = Linkage.keep(0, null, failure);
            }
        }
        // getTarget is read on every call, so a retargeted call site takes effect; the statement
        // form keeps the exact call type void, and pass rethrows whatever the target throws
        // without wrapping it.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once into cell 1, shared by the three method sites;
     * checked lookup exceptions go through failure so they can be cached as LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] p = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * Type of the call made at the site, with the receiver as the only argument; Linkage.site
     * rejects a CallSite whose target type differs from this.
     */
    private static MethodType constructorSiteType() {
        Class[] p = {CursorWindow$1.class};
        return MethodType.methodType(Void.TYPE, p);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * puts the receiver first, so the no-argument target type becomes (CursorWindow$1)void,
     * matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                CursorWindow$1.class,
                                                "$$robo$$android_database_CursorWindow_1$__constructor__",
                                                constructorTargetType(),
                                                CursorWindow$1.class),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class[] p = new Class[0];
        return MethodType.methodType(Void.TYPE, p);
    }

    /**
     * Same pattern as linkConstructor on cells 3 and 4; the cast to CursorWindow is part of the
     * exact call type, and without it invokeExact would see an Object return and throw
     * WrongMethodTypeException.
     */
    private static CursorWindow linkCreateFromParcel(CursorWindow$1 self, Parcel source) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (CursorWindow) ((CallSite) linkage.get()).getTarget().invokeExact(self, source);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] p = {CursorWindow$1.class, Parcel.class};
        return MethodType.methodType(CursorWindow.class, p);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                CursorWindow$1.class,
                                                "$$robo$$android_database_CursorWindow_1$createFromParcel",
                                                createFromParcelType(),
                                                CursorWindow$1.class),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        Class[] p = {Parcel.class};
        return MethodType.methodType(CursorWindow.class, p);
    }

    /**
     * Links cells 5 and 6 the same way; the int travels unboxed because the site type uses
     * Integer.TYPE, and the array cast keeps the call type exact.
     */
    private static CursorWindow[] linkNewArray(CursorWindow$1 self, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "newArray",
                                        newArraySiteType(),
                                        newArrayHandle(),
                                        0),
                                null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (CursorWindow[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] p = {CursorWindow$1.class, Integer.TYPE};
        return MethodType.methodType(CursorWindow[].class, p);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                6,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                CursorWindow$1.class,
                                                "$$robo$$android_database_CursorWindow_1$newArray",
                                                newArrayType(),
                                                CursorWindow$1.class),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        Class[] p = {Integer.TYPE};
        return MethodType.methodType(CursorWindow[].class, p);
    }

    /**
     * Links cell 7 through bootstrapInit with only a lookup, the name "initializing" and the type
     * (CursorWindow$1)Object; there is no target handle, so the bootstrap alone decides what the
     * site returns.
     */
    private static Object linkInit(CursorWindow$1 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                7,
                                Linkage.site(
                                        bootstrapInitHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initType()),
                                null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(7, null, failure);
            }
        }
        try {
            // Assigning to Object keeps the call's return type equal to initType's, as invokeExact
            // requires.
            Object result = ((CallSite) linkage.get()).getTarget().invokeExact(self);
            return result;
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                8,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(8, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType initType() {
        Class[] p = {CursorWindow$1.class};
        return MethodType.methodType(Object.class, p);
    }

    /** Caches the linked value or linkage failure of each call site, one cell per site. */
    private static final class Linkage {
        /**
         * Nine cells: 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, 2, 4 and 6 target
         * handles; an empty cell means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first stored entry win: if two threads link cell 3 at once, the
         * loser's call site is dropped and both get the winner's Linkage, so all callers share one
         * instance.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed entry throws its stored error on every call; otherwise the value is returned
         * for the caller to cast to CallSite or MethodHandle by cell.
         */
        Object get() {
            LinkageError pending = this.error;
            if (pending != null) {
                throw pending;
            }
            return this.value;
        }

        /**
         * arguments holds the lookup, the name, the site type and then any extra bootstrap
         * arguments; index 2 is compared with the target type so the later invokeExact cannot
         * mismatch.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class) arguments[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError caused by that exception, and a
         * ClassNotFoundException becomes an IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause's own cause is used when present, so the chain points at the underlying
            // problem.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw}. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
