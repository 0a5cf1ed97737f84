/*
 * Acts as the Parcelable.Creator for VerifierInfo, but the constructor, createFromParcel and
 * newArray each reach their private $$robo$$ body only through a CallSite. Each CallSite is built
 * once: site passes a lookup, a name, the site's MethodType, the body's special handle and 0 to
 * InvokeDynamicSupport.bootstrap, and the result is cached in a slot of Linkage.cells. The
 * constructor fills __robo_data__ through a separate "initializing" site before its own
 * constructor site runs. Lookup failures are cached as well, so a broken link throws the same
 * error on every later call.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock annotation; its checker reports this text when code tries to mock the
 * type.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VerifierInfo$1 implements Parcelable.Creator<VerifierInfo>, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site; $$robo$init sets it and
     * $$robo$getData exposes it for ShadowedObject. Because it is transient, Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle resolves into cell 2 and passes to the bootstrap with the
     * constructor site; __constructor__ also calls it directly.
     */
    private void $$robo$$android_content_pm_VerifierInfo_1$__constructor__() {
    }

    /**
     * Body passed to the createFromParcel site; it builds the VerifierInfo from the parcel through
     * a two-argument constructor, passing null as the second argument.
     */
    private final VerifierInfo $$robo$$android_content_pm_VerifierInfo_1$createFromParcel(Parcel source) {
        return new VerifierInfo(source, null);
    }

    /**
     * Body for newArray: every slot of the new array starts as null, and a negative size throws
     * NegativeArraySizeException.
     */
    private final VerifierInfo[] $$robo$$android_content_pm_VerifierInfo_1$newArray(int size) {
        return new VerifierInfo[size];
    }

    /**
     * Runs the empty constructor body directly, with no call site involved.
     */
    private void __constructor__() {
        $$robo$$android_content_pm_VerifierInfo_1$__constructor__();
    }

    /**
     * Order matters: $$robo$init sets __robo_data__ before the constructor site's target is
     * invoked.
     */
    VerifierInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public VerifierInfo createFromParcel(Parcel source) {
        // Hands this to the static dispatcher as the receiver argument that the site type
        // (VerifierInfo$1, Parcel)VerifierInfo requires.
        return invokeCreateFromParcel(this, source);
    }

    @Override
    public VerifierInfo[] newArray(int size) {
        // Routed like createFromParcel, but through the newArray site in cell 5.
        return invokeNewArray(this, size);
    }

    /**
     * The null check means a second call keeps the existing data instead of querying the
     * initializing site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Resolves cell 0 lazily: the first caller builds the site from the bootstrap handle (cell 1)
     * and the constructor body's handle (cell 2), and later callers reuse the cached site.
     */
    private static void invokeConstructor(final VerifierInfo$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                // The trailing 0 fills the bootstrap's int parameter; site then checks that the
                // returned CallSite's target type equals constructorSiteType,
                // (VerifierInfo$1)void.
                linked = Linkage.keep(0, Linkage.site(fallback, lookup, "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // Any LinkageError, including the BootstrapMethodError raised by site, is stored
                // so later calls rethrow it instead of retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact must see exactly (VerifierInfo$1)void, so the call is a plain statement with
        // no cast on its result.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included; the throw keyword only tells
            // the compiler the path ends here.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by the constructor, createFromParcel and newArray
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic succeeds only if InvokeDynamicSupport.bootstrap has exactly the
                // bootstrapType signature.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // failure turns a reflective exception, such as NoSuchMethodException, into the
                // matching LinkageError so it can be cached like any other.
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType, MethodHandle, int)CallSite, the same order in which site
     * passes its arguments for the three method sites.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{VerifierInfo$1.class});
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch and prepends the receiver, so the handle type is (VerifierInfo$1)void, matching
     * constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VerifierInfo$1.class, "$$robo$$android_content_pm_VerifierInfo_1$__constructor__", constructorType(), VerifierInfo$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the body alone; findSpecial adds the receiver parameter.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Follows the same lazy pattern as invokeConstructor, using cell 3 for the site and cell 4 for
     * the body's handle.
     */
    private static VerifierInfo invokeCreateFromParcel(final VerifierInfo$1 instance, Parcel source) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                linked = Linkage.keep(3, Linkage.site(fallback, lookup, "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The VerifierInfo cast and the (instance, source) arguments give invokeExact exactly
            // (VerifierInfo$1, Parcel)VerifierInfo; changing either one raises
            // WrongMethodTypeException.
            return (VerifierInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, source);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Must equal createFromParcelType with the receiver prepended, or site rejects the bootstrap's
     * result.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(VerifierInfo.class, new Class[]{VerifierInfo$1.class, Parcel.class});
    }

    /**
     * Cell 4 caches the special handle to the private createFromParcel body.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VerifierInfo$1.class, "$$robo$$android_content_pm_VerifierInfo_1$createFromParcel", createFromParcelType(), VerifierInfo$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(VerifierInfo.class, new Class[]{Parcel.class});
    }

    /**
     * Cells 5 and 6 play the roles of 3 and 4 for newArray; size stays a primitive int to match
     * the int in newArraySiteType.
     */
    private static VerifierInfo[] invokeNewArray(final VerifierInfo$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                linked = Linkage.keep(5, Linkage.site(fallback, lookup, "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (VerifierInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(VerifierInfo[].class, new Class[]{VerifierInfo$1.class, Integer.TYPE});
    }

    /**
     * Resolves (VerifierInfo$1, int)VerifierInfo[] once findSpecial adds the receiver.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VerifierInfo$1.class, "$$robo$$android_content_pm_VerifierInfo_1$newArray", newArrayType(), VerifierInfo$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(VerifierInfo[].class, new Class[]{Integer.TYPE});
    }

    /**
     * The initializing site uses a different bootstrap (cell 8) that takes only a lookup, a name
     * and a type, so no body handle and no trailing 0 are passed; args[2] is initializingType.
     */
    private static Object invokeInitializing(final VerifierInfo$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            // The site returns Object, so the cast keeps invokeExact's expected return type at
            // Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, which must match bootstrapInitType
     * exactly.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{VerifierInfo$1.class});
    }

    /**
     * Per-class cache of resolved handles and call sites; each cell holds either a value or the
     * LinkageError raised while resolving it.
     */
    private static final class Linkage {
        /**
         * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
         * createFromParcel site and body, 5 and 6 newArray site and body, 7 initializing site, 8
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses a race
         * discards its own Linkage and returns the winner's, so all callers share one value or one
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args follow the bootstrap's parameter order, so args[2] is the expected MethodType; a
         * result that is not a CallSite, or whose target has another type, throws inside the try.
         */
        static Object site(MethodHandle fn, final Object... args) {
            try {
                Object value = fn.invokeWithArguments(args);
                if (value instanceof CallSite) {
                    if (((CallSite) value).getTarget().type().equals(args[2])) {
                        return value;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                // BootstrapMethodError is a LinkageError, so the callers' catch (LinkageError)
                // blocks cache it.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle fn, final Object... args) {
            try {
                if (fn.type().parameterCount() < 2 || fn.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(fn.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                ex = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(failure.getMessage());
            }
            // Example: findSpecial on a renamed body throws NoSuchMethodException with no cause,
            // which becomes a NoSuchMethodError with the same message and that exception as its
            // cause.
            ex.initCause(failure.getCause() == null ? failure : failure.getCause());
            return ex;
        }

        /**
         * The cast to an erased T is not checked at run time, so t is thrown as is; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
