/*
 * Orders Integer ranges by position and treats any overlapping pair as equal. The public
 * constructor and compare hand off to CallSites built by Robolectric's InvokeDynamicSupport
 * bootstrap. Each call site receives a handle to the matching private $$robo$$ body, and its
 * target decides what actually runs. The static Linkage slots cache every handle, site and link
 * error, so the lookups happen once per class. $$robo$init fills __robo_data__ before the
 * constructor site is invoked.
 */
package android.media;

import android.util.Range;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class." + "\n" + "2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Utils$2 implements Comparator<Range<Integer>>, ShadowedObject {
    /**
     * Holds the object produced by the init site. It is written only while still null and exposed
     * through $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_media_Utils_2$__constructor__();
    }

    private void $$robo$$android_media_Utils_2$__constructor__() {
    }

    Utils$2() {
        $$robo$init();linkConstructor(this); }
    public int compare(Range<Integer> lhs, Range<Integer> rhs) { return linkCompare(this, lhs, rhs); }

    /**
     * Returns -1 only when lhs ends before rhs starts, and 1 only when lhs starts after rhs ends.
     * Example: [1,5] vs [6,9] gives 5 < 6, so -1. [1,5] vs [5,9] fails both tests.
     */
    private final int $$robo$$android_media_Utils_2$compare(final Range<Integer> lhs, final Range<Integer> rhs) {
            if (lhs.getUpper().compareTo(rhs.getLower()) < 0) {
                return -1;
            } else if (lhs.getLower().compareTo(rhs.getUpper()) > 0) {
                return 1;
            } else {
                // Any overlap, shared endpoints included, lands here. So [1,5] and [3,4] compare
                // as 0 even though they differ.
                return 0;
            }
        }
    
    protected void $$robo$init() {
        // Runs only while __robo_data__ is null, so repeated calls keep the first value.
        if (__robo_data__ == null) { __robo_data__ = linkInit(this); }
    }


    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses slot 0. The site gets the lookup, the name "__constructor__", type (Utils$2)void, the
     * constructor-body handle and the int 0. A LinkageError is stored in the slot instead of the
     * site.
     */
    private static void linkConstructor(Utils$2 _instance_) {
        Linkage _site_ = Linkage.cells.get(0);
        if (_site_ == null) {
            try {
                 _site_ =
                     Linkage.keep(0,
                         Linkage.site(
                             bootstrapHandle(),
                             MethodHandles.lookup(),
                             "__constructor__",
                             constructorType(),
                             constructorHandle(),
                             0
                         ),
                         null);
            } catch (LinkageError _thrown_) { _site_ = Linkage.keep(0, null, _thrown_); }
        }
        try {
            MethodHandle _callsite_ = ((CallSite) _site_.get()).getTarget();
            // invokeExact needs the static call type to match the site exactly: one Utils$2
            // argument, void result.
            _callsite_.invokeExact(_instance_);
        } catch (Throwable _thrown_) { throw Linkage.pass(_thrown_);}
    }
    /**
     * Slot 1 is reused by both linkConstructor and linkCompare. A failed findStatic is converted
     * by failure and stored, so get() rethrows it each time.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage _handle_ = Linkage.cells.get(1);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(1,
                            MethodHandles.lookup().findStatic(
                                            InvokeDynamicSupport.class,
                                            "bootstrap",
                                            bootstrapType()),
                           null);
            } catch (ReflectiveOperationException _thrown_) {
                _handle_ = Linkage.keep(1, null, Linkage.failure(_thrown_));
            } catch (LinkageError _thrown_) { _handle_ = Linkage.keep(1, null, _thrown_); }
        }
        return (MethodHandle) _handle_.get();
    }
    /**
     * Lists the parameter types in the order Linkage.site receives its arguments for the
     * constructor and compare sites.
     */
    private static MethodType bootstrapType() {
        return
            MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class
            );
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, Utils$2.class);
    }

    /**
     * Slot 2 holds the handle. Because findSpecial prepends the receiver, the handle type is
     * (Utils$2)void, which must equal constructorType for site() to accept the call site.
     */
    private static MethodHandle constructorHandle() {
        Linkage _handle_ = Linkage.cells.get(2);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(
                            Utils$2.class,
                            "$$robo$$android_media_Utils_2$__constructor__",
                            noArgsType(),
                            Utils$2.class
                        ),
                    null);
            } catch (ReflectiveOperationException _thrown_) {
                _handle_ = Linkage.keep(2, null, Linkage.failure(_thrown_));
            } catch (LinkageError _thrown_) { _handle_ = Linkage.keep(2, null, _thrown_); }
        }
        return (MethodHandle) _handle_.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(void.class);
    }

    private static int linkCompare(
        Utils$2 _instance_,
        Range<Integer> lhs,
        Range<Integer> rhs
    ) {
        // Mirrors linkConstructor on slot 3, naming the site "compare" and typing it
        // (Utils$2,Range,Range)int.
        Linkage _site_ = Linkage.cells.get(3);
        if (_site_ == null) {
            try {
                 _site_ =
                     Linkage.keep(3,
                         Linkage.site(
                             bootstrapHandle(),
                             MethodHandles.lookup(),
                             "compare",
                             compareSiteType(),
                             compareHandle(),
                             0
                         ),
                         null);
            } catch (LinkageError _thrown_) { _site_ = Linkage.keep(3, null, _thrown_); }
        }
        try {
            MethodHandle _callsite_ = ((CallSite) _site_.get()).getTarget();
            // Without the (int) cast, invokeExact would look for an Object-returning target and
            // throw WrongMethodTypeException.
            return ((int) _callsite_.invokeExact(_instance_, (Range) lhs, (Range) rhs));
        } catch (Throwable _thrown_) { throw Linkage.pass(_thrown_);}
    }

    private static MethodType compareSiteType() {
        return MethodType.methodType(int.class, Utils$2.class, Range.class, Range.class);
    }

    /**
     * Slot 4 holds the handle. rangeCompareType (Range,Range)int gains the receiver and becomes
     * (Utils$2,Range,Range)int, matching compareSiteType.
     */
    private static MethodHandle compareHandle() {
        Linkage _handle_ = Linkage.cells.get(4);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(
                            Utils$2.class,
                            "$$robo$$android_media_Utils_2$compare",
                            rangeCompareType(),
                            Utils$2.class
                        ),
                    null);
            } catch (ReflectiveOperationException _thrown_) {
                _handle_ = Linkage.keep(4, null, Linkage.failure(_thrown_));
            } catch (LinkageError _thrown_) { _handle_ = Linkage.keep(4, null, _thrown_); }
        }
        return (MethodHandle) _handle_.get();
    }

    private static MethodType rangeCompareType() {
        return MethodType.methodType(int.class, Range.class, Range.class);
    }

    /**
     * Slot 5 uses bootstrapInit with three arguments and no target handle. The object the call
     * site returns is kept by $$robo$init.
     */
    private static java.lang.Object linkInit(Utils$2 _instance_) {
        Linkage _site_ = Linkage.cells.get(5);
        if (_site_ == null) {
            try {
                 _site_ =
                     Linkage.keep(5,
                         Linkage.site(
                             initBootstrapHandle(),
                             MethodHandles.lookup(),
                             "initializing",
                             initSiteType()
                         ),
                         null);
            } catch (LinkageError _thrown_) { _site_ = Linkage.keep(5, null, _thrown_); }
        }
        try {
            MethodHandle _callsite_ = ((CallSite) _site_.get()).getTarget();
            return ((java.lang.Object) _callsite_.invokeExact(_instance_));
        } catch (Throwable _thrown_) { throw Linkage.pass(_thrown_);}
    }
    /**
     * Slot 6 is filled the same way as slot 1, but for bootstrapInit, whose three-parameter type
     * comes from initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage _handle_ = Linkage.cells.get(6);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(6,
                            MethodHandles.lookup().findStatic(
                                            InvokeDynamicSupport.class,
                                            "bootstrapInit",
                                            initBootstrapType()),
                           null);
            } catch (ReflectiveOperationException _thrown_) {
                _handle_ = Linkage.keep(6, null, Linkage.failure(_thrown_));
            } catch (LinkageError _thrown_) { _handle_ = Linkage.keep(6, null, _thrown_); }
        }
        return (MethodHandle) _handle_.get();
    }
    private static MethodType initBootstrapType() {
        return
            MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            );
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(java.lang.Object.class, Utils$2.class);
    }

    // Caches each linked call site or handle, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * There are seven slots, one per cached handle or site, numbered 0 to 6. Every method that
         * fills a slot uses a fixed index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * The first entry stored wins. A later call sees the slot already taken and returns the
         * entry that is there, not its own.
         */
        static Linkage keep(int number, Object value, LinkageError error) {
            cells.compareAndSet(number, null, new Linkage(value, error));
            return cells.get(number);
        }

        Object get() {
            if (error != null) { throw error; } else { return value; }
        }

        /**
         * The target type must equal arguments[2], the MethodType passed third. A non-CallSite
         * result or a type mismatch ends up wrapped in BootstrapMethodError. An Error is rethrown
         * unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects bootstraps with fewer than two parameters or without a Lookup first. The
         * bootstrap's result is then run through MethodHandles.identity for the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                                    .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The chained cause is the exception's own cause when one exists, otherwise the
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked and erased, so the original throwable propagates
            // unchanged even when it is a checked exception.
            throw (T) throwable;
        }
    }
}
