/*
 * Orders Integer ranges by position and rejects any two that overlap. The constructor and compare
 * do not run their logic directly. Each fetches a CallSite from Robolectric's InvokeDynamicSupport
 * bootstrap, passing a handle to the matching private $$robo$$ method, and invokes that site's
 * target. The nested Linkage class caches handles, sites and link errors in static slots shared by
 * all instances, so linking happens on first use only. Construction runs $$robo$init before the
 * constructor site.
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
public class Utils$1 implements Comparator<Range<Integer>>, ShadowedObject {
    /**
     * Set at most once by $$robo$init from the init call site and returned by $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_media_Utils_1$__constructor__();
    }

    private void $$robo$$android_media_Utils_1$__constructor__() {
    }

    Utils$1() {
        $$robo$init();linkConstructor(this); }
    /**
     * The result, and any exception such as the overlap error below, comes from whatever target
     * the bootstrap bound to the compare site.
     */
    public int compare(Range<Integer> lhs, Range<Integer> rhs) { return linkCompare(this, lhs, rhs); }

    /**
     * Ranges are ordered only when one lies wholly before the other. Example: [8000,11025] vs
     * [16000,48000] gives 11025 < 16000, so -1; swapped, 16000 > 11025, so 1. Shared endpoints
     * count as overlap: [8000,16000] vs [16000,48000] fails both tests and throws.
     */
    private final int $$robo$$android_media_Utils_1$compare(final Range<Integer> lhs, final Range<Integer> rhs) {
            if (lhs.getUpper().compareTo(rhs.getLower()) < 0) {
                return -1;
            } else if (lhs.getLower().compareTo(rhs.getUpper()) > 0) {
                return 1;
            } else {
                // Overlapping ranges have no order here, so this throws instead of returning 0.
                throw new IllegalArgumentException("sample rate ranges must be distinct ("
                        + lhs + " and " + rhs + ")");
            }
        }
    
    protected void $$robo$init() {
        // The null check keeps the first value if this runs again.
        if (__robo_data__ == null) { __robo_data__ = linkInit(this); }
    }


    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the constructor site, bootstrapped with the lookup, the name, type
     * (Utils$1)void, the constructor-body handle and the int 0. A LinkageError while linking is
     * cached in the slot, so each later construction rethrows that same error.
     */
    private static void linkConstructor(Utils$1 _instance_) {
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
            _callsite_.invokeExact(_instance_);
        } catch (Throwable _thrown_) { throw Linkage.pass(_thrown_);}
    }
    /**
     * Slot 1 is shared by the constructor and compare sites. A lookup failure is turned into a
     * LinkageError by failure and cached just like a success.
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
     * Must match the five arguments that linkConstructor and linkCompare pass to Linkage.site:
     * lookup, name, type, handle and int, returning a CallSite.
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
        return MethodType.methodType(void.class, Utils$1.class);
    }

    /**
     * findSpecial with Utils$1 as the caller binds the private body without virtual dispatch.
     * noArgsType plus the prepended receiver gives (Utils$1)void, equal to constructorType, as
     * site() requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage _handle_ = Linkage.cells.get(2);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(
                            Utils$1.class,
                            "$$robo$$android_media_Utils_1$__constructor__",
                            noArgsType(),
                            Utils$1.class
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

    /**
     * Follows the same pattern as linkConstructor, using slot 3. The type of compareHandle must
     * equal compareSiteType, or site() throws.
     */
    private static int linkCompare(
        Utils$1 _instance_,
        Range<Integer> lhs,
        Range<Integer> rhs
    ) {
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
            // The (int) cast makes the return type of invokeExact int. Without it the call would
            // expect Object and fail with WrongMethodTypeException against the int-typed site.
            return ((int) _callsite_.invokeExact(_instance_, (Range) lhs, (Range) rhs));
        } catch (Throwable _thrown_) { throw Linkage.pass(_thrown_);}
    }

    private static MethodType compareSiteType() {
        return MethodType.methodType(int.class, Utils$1.class, Range.class, Range.class);
    }

    private static MethodHandle compareHandle() {
        Linkage _handle_ = Linkage.cells.get(4);
        if (_handle_ == null) {
            try {
                _handle_ =
                    Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(
                            Utils$1.class,
                            "$$robo$$android_media_Utils_1$compare",
                            rangeCompareType(),
                            Utils$1.class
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
     * Slot 5 is bootstrapped through bootstrapInit with only a lookup, the name "initializing" and
     * the type (Utils$1)Object. The result becomes __robo_data__.
     */
    private static java.lang.Object linkInit(Utils$1 _instance_) {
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
        return MethodType.methodType(java.lang.Object.class, Utils$1.class);
    }

    // Caches each linked call site or handle, or the error from linking it, once per slot.
    private static final class Linkage {
        /**
         * The slots are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare
         * site, 4 compare handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet only fills an empty slot, and the slot's current content is returned. When
         * two threads link at once, both end up using the first entry stored.
         */
        static Linkage keep(int number, Object value, LinkageError error) {
            cells.compareAndSet(number, null, new Linkage(value, error));
            return cells.get(number);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link is never retried.
            if (error != null) { throw error; } else { return value; }
        }

        /**
         * arguments[2] is the expected MethodType, coming after the lookup and the name. The
         * result must be a CallSite whose target has exactly that type. Errors pass through
         * unchanged. Any other throwable, including the two checks here, is wrapped in
         * BootstrapMethodError.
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
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
         * passes the bootstrap's result through an identity handle for the class in arguments[2],
         * which checks the result against that type.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Returning RuntimeException lets callers write throw Linkage.pass(e), which ends the
            // path for the compiler. T is inferred as an unchecked type, so no throws clause is
            // needed.
            throw (T) throwable;
        }
    }
}
