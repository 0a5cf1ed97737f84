/*
 * Supplies the Parcelable.Creator that rebuilds HorizontalScrollView.SavedState objects from a
 * Parcel and allocates arrays of them, with every body routed through Robolectric call sites. Each
 * public method, and the constructor, hands off to a static invoke helper. On first use, that
 * helper looks up an InvokeDynamicSupport bootstrap method and builds a CallSite whose fallback is
 * a private $$robo$$ method holding the real body. It caches the result in a slot of Linkage.cells
 * and then calls the site's target. The constructor runs $$robo$init before invokeConstructor, so
 * __robo_data__ is filled before any routed body runs.
 */
package android.widget;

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
 * {@link android.os.Parcelable.Creator Parcelable.Creator} for {@link HorizontalScrollView.SavedState}.
 */
@DoNotMock("This class is final. Consider either:\n"
              + "1. Using the real class.\n"
              + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
              + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class HorizontalScrollView$SavedState$1 implements Parcelable.Creator<HorizontalScrollView.SavedState>, ShadowedObject {

    /**
     * Holds the per-instance data returned by the initializing call site. $$robo$init fills it
     * once and $$robo$getData exposes it; being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Does not build the object directly: the call goes through the call site cached in cell 2, so
     * the target chosen by the bootstrap decides what runs and what is returned.
     */
    public HorizontalScrollView.SavedState createFromParcel(Parcel in) {
        return invokeCreateFromParcel(this, in);
    }

    /**
     * Routed through the call site in cell 3, the same way createFromParcel uses cell 2.
     */
    public HorizontalScrollView.SavedState[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Empty body; it is the handle passed as the fallback for the constructor call site in cell 0.
     */
    private void $$robo$$android_widget_HorizontalScrollView_SavedState_1$__constructor__() {
    }

    /**
     * Fallback body for createFromParcel, bound by findSpecial in invokeCreateFromParcel; it reads
     * the state with the SavedState(Parcel) constructor.
     */
    private final HorizontalScrollView.SavedState $$robo$$android_widget_HorizontalScrollView_SavedState_1$createFromParcel(Parcel in) {;
        return new HorizontalScrollView.SavedState(in);
    }

    /**
     * Fallback for newArray: with size 3 it returns an array of three null slots, and a negative
     * size throws NegativeArraySizeException.
     */
    private final HorizontalScrollView.SavedState[] $$robo$$android_widget_HorizontalScrollView_SavedState_1$newArray(int size) {;
        return new HorizontalScrollView.SavedState[size];
    }

    /**
     * Holds the linkage result of one call site, either the CallSite or the LinkageError raised
     * while linking, so later calls reuse it without looking anything up again.
     */
    private static final class Linkage {
        /**
         * One slot per call site, indexed by the number each invoke helper passes: 0 for the
         * constructor, 2 for createFromParcel, 3 for newArray and 4 for initializing. A slot stays
         * null until its first call.
         */
        private static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(9);

        /**
         * compareAndSet lets only the first thread to finish linking store its result; a thread
         * that lost the race gets the stored one back, so all callers share one CallSite or one
         * cached error.
         */
        private static Linkage keep(int i, Object site, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(site, error));
            return cells.get(i);
        }

        /**
         * The args are the lookup, the name, the expected MethodType and then any extra bootstrap
         * arguments. The result must be a CallSite whose target type equals args[2], which lets
         * the helpers call invokeExact with fixed static types; Errors pass through unchanged and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup; the value it
         * returns is passed through an identity handle for the class in args[2], so invoke
         * converts it to that class or fails.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return ((MethodHandle) MethodHandles.identity((Class<?>) args[2]))
                           .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it, because the cast to
         * T is erased. It never returns; the RuntimeException return type only lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as is; otherwise the exception type picks the error. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError with that exception as
         * its cause, and any other type falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the cached error on every call, so a site that failed to link fails the same
         * way each time instead of retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
    }

    /**
     * Calls the $$robo$$ constructor body directly, without going through the call site.
     */
    private void __constructor__() {
        $$robo$$android_widget_HorizontalScrollView_SavedState_1$__constructor__();
    }

    /**
     * Links only while cell 0 is still null. Two threads arriving together may both link; keep
     * then discards the second result.
     */
    private static void invokeConstructor(HorizontalScrollView$SavedState$1 receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    MethodType.methodType(
                        CallSite.class,
                        Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class));
                // The bootstrap args are the caller's lookup, the name __constructor__ and the
                // call type with the receiver as sole parameter. They also include a findSpecial
                // handle to the private body, bound without virtual dispatch, and 0 as the
                // trailing int.
                Object site = Linkage.bootstrapSite(bootstrapMethod, MethodHandles.lookup(), "__constructor__",
                    MethodType.methodType(void.class, HorizontalScrollView$SavedState$1.class),
                    MethodHandles.lookup().findSpecial(HorizontalScrollView$SavedState$1.class,
            "$$robo$$android_widget_HorizontalScrollView_SavedState_1$__constructor__",
              MethodType.methodType(void.class),
              HorizontalScrollView$SavedState$1.class),
                    0
                );
                linkage = Linkage.keep(0, site, null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is stored as a LinkageError, so this and every later call throw
                // it from get().
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            final MethodHandle mh;
            // get() throws a cached link error here; the target's type was checked in
            // bootstrapSite, so invokeExact with (receiver) matches it.
            mh = ((CallSite) linkage.get()).getTarget();
            mh.invokeExact(receiver);
        } catch (Throwable t) {
            // Throwables from the target, checked ones included, propagate unwrapped through pass.
            throw Linkage.pass(t);
        }
    }

    private static HorizontalScrollView.SavedState invokeCreateFromParcel(HorizontalScrollView$SavedState$1 receiver, Parcel in) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    MethodType.methodType(
                        CallSite.class,
                        Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class));
                Object site = Linkage.bootstrapSite(bootstrapMethod, MethodHandles.lookup(), "createFromParcel",
                    MethodType.methodType(HorizontalScrollView.SavedState.class, HorizontalScrollView$SavedState$1.class, Parcel.class),
                    MethodHandles.lookup().findSpecial(HorizontalScrollView$SavedState$1.class,
            "$$robo$$android_widget_HorizontalScrollView_SavedState_1$createFromParcel",
              MethodType.methodType(HorizontalScrollView.SavedState.class, Parcel.class),
              HorizontalScrollView$SavedState$1.class),
                    0
                );
                linkage = Linkage.keep(2, site, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            final MethodHandle mh;
            mh = ((CallSite) linkage.get()).getTarget();
            // The cast is part of invokeExact's call type; without it the call would be typed as
            // returning Object and would not match the target's type.
            return (HorizontalScrollView.SavedState) mh.invokeExact(receiver, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static HorizontalScrollView.SavedState[] invokeNewArray(HorizontalScrollView$SavedState$1 receiver, int size) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    MethodType.methodType(
                        CallSite.class,
                        Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class));
                Object site = Linkage.bootstrapSite(bootstrapMethod, MethodHandles.lookup(), "newArray",
                    MethodType.methodType(HorizontalScrollView.SavedState[].class, HorizontalScrollView$SavedState$1.class, int.class),
                    MethodHandles.lookup().findSpecial(HorizontalScrollView$SavedState$1.class,
            "$$robo$$android_widget_HorizontalScrollView_SavedState_1$newArray",
              MethodType.methodType(HorizontalScrollView.SavedState[].class, int.class),
              HorizontalScrollView$SavedState$1.class),
                    0
                );
                linkage = Linkage.keep(3, site, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(3, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            final MethodHandle mh;
            mh = ((CallSite) linkage.get()).getTarget();
            // Same exact-type rule: the cast supplies the SavedState[] return type that the
            // checked target has.
            return (HorizontalScrollView.SavedState[]) mh.invokeExact(receiver, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Obtains the shadow data for an instance; called from {@link #$$robo$init()}.
     */
    private static Object invokeInitializing(HorizontalScrollView$SavedState$1 receiver) {
        // Cell 4 backs the initializing site, linked through bootstrapInit with only a lookup, a
        // name and a type, with no fallback handle or index.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    MethodType.methodType(
                        CallSite.class,
                        Lookup.class,
                        String.class,
                        MethodType.class));
                Object site =
                    Linkage.bootstrapSite(bootstrapMethod, MethodHandles.lookup(), "initializing",
                        MethodType.methodType(Object.class, HorizontalScrollView$SavedState$1.class));
                linkage = Linkage.keep(4, site, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            final MethodHandle mh;
            mh = ((CallSite) linkage.get()).getTarget();
            return (Object) mh.invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor body is dispatched
     * through cell 0.
     */
    HorizontalScrollView$SavedState$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    protected void $$robo$init() {
        // The null check means repeated calls keep the first data; if the initializing site
        // returns null, the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
}
