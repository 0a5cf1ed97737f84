/*
 * Defines a GestureDetector.SimpleOnGestureListener whose double-tap handler writes the tap's X
 * and Y into the owning ScaleGestureDetector's anchored-scale start fields, sets its anchored
 * scale mode to 1, and returns true. The outer-detector constructor stores the detector, then runs
 * $$robo$init, which links a call site through InvokeDynamicSupport.bootstrapInit and keeps its
 * result in __robo_data__. It then runs an empty constructor body through a call site. onDoubleTap
 * never runs its body directly: it goes through a call site linked by
 * InvokeDynamicSupport.bootstrap whose target is the private handler. Each call site and handle is
 * linked once into a slot of Linkage.cells and reused, and a linking failure is kept and rethrown
 * on each later call.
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

public class ScaleGestureDetector$1 extends GestureDetector.SimpleOnGestureListener implements ShadowedObject {
    /**
     * Set once by $$robo$init and returned by $$robo$getData; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    /**
     * onDoubleTap writes through this field, so a double tap needs an instance built with the
     * outer detector.
     */
    ScaleGestureDetector detector;

    private void $$robo$$android_view_ScaleGestureDetector_1$__constructor__(ScaleGestureDetector outer) {
    }

    /**
     * A tap at (120.5, 300) sets the start point to 120.5 and 300 and the mode to 1. Returning
     * true tells GestureDetector the event was handled.
     */
    private final boolean $$robo$$android_view_ScaleGestureDetector_1$onDoubleTap(MotionEvent e) {
        this.detector.mAnchoredScaleStartX = e.getX();
        this.detector.mAnchoredScaleStartY = e.getY();
        this.detector.mAnchoredScaleMode = 1;
        return true;
    }

    private void __constructor__(ScaleGestureDetector outer) {
        $$robo$$android_view_ScaleGestureDetector_1$__constructor__(outer);
    }

    /**
     * The detector is assigned before $$robo$init and the body call, so it is set before any code
     * reached through a call site runs.
     */
    ScaleGestureDetector$1(ScaleGestureDetector outer) {
        super();
        this.detector = outer;
        $$robo$init();
        invokeConstructor(this, outer);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Goes through the linked call site, so the private handler runs only if linking succeeds;
        // otherwise the stored LinkageError is thrown here.
        return $$robo$dispatchDoubleTap(this, e);
    }

    /**
     * Leaves detector null and skips the constructor body; only the data is set up.
     */
    public ScaleGestureDetector$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Runs the init call site at most once per instance, even if more than one constructor
        // path reaches here.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializeData(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site, linked on first use with the name "__constructor__",
     * the site type, the body's handle and the flag 0. invokeExact needs the static types (self,
     * outer) with a void return to match the site type exactly.
     */
    private static void invokeConstructor(ScaleGestureDetector$1 self, ScaleGestureDetector outer) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorTargetHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Keeping the error makes every later construction rethrow it from linkage.get()
                // without another linking attempt.
                linkage = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, outer);
        } catch (Throwable thrown) {
            // Checked throwables from the call site propagate unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
     * onDoubleTap sites.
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
     * Must match bootstrap's signature exactly, or findStatic fails and callers see
     * NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                (Class<?>[]) new Class[] {
                        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
                });
    }

    /**
     * The receiver comes first; Linkage.site checks the returned target type against this.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(
                void.class,
                (Class<?>[]) new Class[] { ScaleGestureDetector$1.class, ScaleGestureDetector.class });
    }

    /**
     * Cell 2 caches a findSpecial handle to the private constructor body, typed
     * (ScaleGestureDetector$1, ScaleGestureDetector)void once the receiver is prepended.
     */
    private static MethodHandle constructorTargetHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        ScaleGestureDetector$1.class,
                                        "$$robo$$android_view_ScaleGestureDetector_1$__constructor__",
                                        constructorTargetType(),
                                        ScaleGestureDetector$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(
                void.class,
                (Class<?>[]) new Class[] {ScaleGestureDetector.class});
    }

    /**
     * Cell 3 holds the "onDoubleTap" call site, linked with doubleTapSiteType and the handler's
     * handle. The cast to boolean together with (self, e) must match that site type for
     * invokeExact to succeed.
     */
    private static boolean $$robo$dispatchDoubleTap(ScaleGestureDetector$1 self, MotionEvent e) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDoubleTap", doubleTapSiteType(), doubleTapTargetHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self, e);
        } catch (Throwable thrown) {
            // Throwables thrown by the handler or raised by linking leave unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The receiver comes first, then the event, returning boolean; this must equal the target type
     * of the site the bootstrap returns.
     */
    private static MethodType doubleTapSiteType() {
        return MethodType.methodType(
                boolean.class,
                (Class<?>[]) new Class[] { ScaleGestureDetector$1.class, MotionEvent.class });
    }

    /**
     * Cell 4 caches a findSpecial handle to the private handler, so the call is not dispatched
     * virtually back to onDoubleTap.
     */
    private static MethodHandle doubleTapTargetHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        4,
                        MethodHandles.lookup()
                                .findSpecial(
                                        ScaleGestureDetector$1.class,
                                        "$$robo$$android_view_ScaleGestureDetector_1$onDoubleTap",
                                        doubleTapTargetType(),
                                        ScaleGestureDetector$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lists only the event; findSpecial adds the receiver.
     */
    private static MethodType doubleTapTargetType() {
        return MethodType.methodType(
                boolean.class,
                (Class<?>[]) new Class[] {MotionEvent.class});
    }

    /**
     * Cell 5 holds the "initializing" call site; its target maps the instance to its data object.
     */
    private static Object initializeData(ScaleGestureDetector$1 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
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
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[] { ScaleGestureDetector$1.class });
    }

    // Holds each linked call site or method handle once, or the error hit while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body handle, 3 double-tap site, 4
         * double-tap handler handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first entry stored win; a thread that loses the race reads
            // back and returns the winner's entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A slot holds either a value or an error; the error is rethrown on every call.
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[2] is the expected MethodType, after the lookup and the name. Errors are
         * rethrown as they are, and other throwables are wrapped in BootstrapMethodError.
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
         * Needs a bootstrap whose first parameter is Lookup and that has at least two parameters.
         * The result is converted through an identity handle of the class in arguments[2].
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
         * Returns an underlying LinkageError as it is; otherwise builds the matching error type,
         * defaulting to IncompatibleClassChangeError. The cause is the underlying cause if there
         * is one, else the reflective exception itself.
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
            // The cast to T is erased and never checked, so this throws cause as it is; the
            // declared return type only lets callers write throw.
            throw (T) cause;
        }
    }
}
