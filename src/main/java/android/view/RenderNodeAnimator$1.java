/*
 * Builds a SparseIntArray that, when given a capacity, fills itself with twelve entries mapping
 * each power of two from 1 to 2048 to its exponent. The capacity constructor first runs
 * $$robo$init, which links a call site through Robolectric's InvokeDynamicSupport.bootstrapInit
 * and stores its result in __robo_data__. It then runs the table-filling body through a call site
 * linked by InvokeDynamicSupport.bootstrap instead of calling it directly. Each call site and
 * method handle is resolved on first use and kept in one slot of Linkage.cells. Later calls reuse
 * that slot, and a stored linking error is rethrown on every later use.
 */
package android.view;

import android.util.SparseIntArray;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RenderNodeAnimator$1 extends SparseIntArray implements ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData, set once by $$robo$init; transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Each key 2^n maps to n, so get(256) yields 8 and get(2048) yields 11; keys such as 3 or 4096
     * are never put.
     */
    private void $$robo$$android_view_RenderNodeAnimator_1$__constructor__(int minimumCapacity) {
        put(1, 0);
        put(2, 1);
        put(4, 2);
        put(8, 3);
        put(16, 4);
        put(32, 5);
        put(64, 6);
        put(128, 7);
        put(256, 8);
        put(512, 9);
        put(1024, 10);
        put(2048, 11);
    }

    private void __constructor__(int minimumCapacity) {
        $$robo$$android_view_RenderNodeAnimator_1$__constructor__(minimumCapacity);
    }

    /**
     * The super call sizes the array before anything else, and $$robo$init runs before
     * invokeConstructor, so __robo_data__ is already set when the table body runs through the call
     * site.
     */
    RenderNodeAnimator$1(int minimumCapacity) {
        super(minimumCapacity);
        $$robo$init();
        invokeConstructor(this, minimumCapacity);
    }

    /**
     * Only sets up the data; the table-filling body is not run, so the array starts empty.
     */
    public RenderNodeAnimator$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps a second call from replacing data already set, whichever
        // constructor reached here first.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializeData(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site. The first call links it by passing the lookup, the
     * name "__constructor__", the (RenderNodeAnimator$1, int)void site type, the body's handle and
     * the flag 0 to the bootstrap. invokeExact then needs the static argument types (self, int)
     * and void return to match that site type exactly.
     */
    private static void invokeConstructor(RenderNodeAnimator$1 self, int minimumCapacity) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorTargetHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The error is stored, so every later construction rethrows it from linkage.get()
                // instead of trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, minimumCapacity);
        } catch (Throwable thrown) {
            // Checked throwables from the call site leave this method unchanged rather than
            // wrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap; a lookup failure is turned into
     * a LinkageError and thrown on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match bootstrap's parameters (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite, or findStatic fails and the call surfaces as NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                (Class<?>[]) new Class[] {
                        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
                });
    }

    /**
     * Puts the receiver first; Linkage.site rejects a call site whose target type differs from
     * this.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(
                void.class,
                (Class<?>[]) new Class[] { RenderNodeAnimator$1.class, int.class });
    }

    /**
     * Cell 2 caches a findSpecial handle to the private body, so it is called without virtual
     * dispatch; the handle's type gains the receiver as its first parameter.
     */
    private static MethodHandle constructorTargetHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        RenderNodeAnimator$1.class,
                                        "$$robo$$android_view_RenderNodeAnimator_1$__constructor__",
                                        constructorTargetType(),
                                        RenderNodeAnimator$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Leaves out the receiver, which findSpecial adds.
     */
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, (Class<?>[]) new Class[] { int.class });
    }

    /**
     * Cell 3 holds the "initializing" call site; its target takes the instance and returns the
     * data object.
     */
    private static Object initializeData(RenderNodeAnimator$1 self) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        3,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 caches the handle to InvokeDynamicSupport.bootstrapInit, whose three parameters match
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                (Class<?>[]) new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[] { RenderNodeAnimator$1.class });
    }

    // Holds each linked call site or method handle once, or the error hit while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 init site, 4
         * init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer to an empty slot wins; a thread that lost the race gets the
            // winner's entry back, so all callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[0] is the lookup and arguments[1] the name, so arguments[2] is the expected
         * MethodType. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Rejects a bootstrap without a leading Lookup parameter, then runs the result through an
         * identity handle of the class in arguments[2], so a value of another type fails the
         * conversion.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError already set as the cause is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException) failure = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) failure = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) failure = new NoSuchFieldError(cause.getMessage());

            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        // Rethrows any throwable without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // T is erased, so the cast is never checked and checked exceptions escape undeclared;
            // the RuntimeException return type lets callers write throw so the branch ends.
            throw (T) cause;
        }
    }
}
