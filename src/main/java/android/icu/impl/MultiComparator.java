/*
 * Chains comparators so that a later one is consulted only when every earlier one reports a tie,
 * and encodes which one decided in the sign and size of the result. The public constructor,
 * compare and $$robo$init each hand off to a static site$ helper that links a CallSite on first
 * use through a bootstrap method in InvokeDynamicSupport and then invokes its target. For the
 * constructor and compare, the bootstrap also receives a handle to the private $$robo$$ method
 * that holds the real logic. Linkage$ keeps each linked site, handle or linking error in a
 * seven-slot array shared by all instances, so later calls reuse the first stored value and a
 * failed link throws the same error again.
 */
package android.icu.impl;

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
 * A comparator that is effectively multiple comparator strung together. Comparators are applied in the order that
 * they are passed in. For example:
 *
 * <pre>
 * Comparator&lt;String&gt; b = new MultiComparator&lt;String&gt;(new FunkyStringComparator(), new CollationComparator());
 * </pre>
 *
 * b will first compare strings based on <code>FunkyStringComparator</code>. If that returns 0, then
 * it breaks ties using <code>CollationComparator</code>.
 *
 */
public class MultiComparator<T> implements Comparator<T>, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; $$robo$init fills it only while
     * it is null, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Read in array order by the private compare; only the private constructor body assigns it, so
     * it stays null after the no-argument constructor.
     */
    private Comparator<T>[] comparators;

    private void $$robo$$android_icu_impl_MultiComparator$__constructor__(Comparator<T>... comparatorList) {
        // Stores the varargs array itself rather than a copy, so a caller that passed an explicit
        // array and later edits it changes the comparison order; an empty array makes every pair
        // compare equal.
        this.comparators = comparatorList;
    }

    /**
     * Returns 0 if every comparator finds the elements equal. Otherwise returns the 1-based index of the
     * first comparator that tells them apart, negated if that comparator ordered the first element before
     * the second.
     */
    private final int $$robo$$android_icu_impl_MultiComparator$compare(T first, T second) {
        // Overwritten by each comparator call; with an empty array the loop never runs and the
        // method falls through to return 0.
        int result = 0;

        for (int nextComparator = 0; nextComparator < comparators.length; nextComparator++) {
            Comparator<T> comparator = comparators[nextComparator];

            result = comparator.compare(first, second);
            if (result != 0) {
                // Example: with three comparators where the first returns 0 and the second returns
                // -7, the loop stops at index 1 and returns -(1 + 1) = -2; the magnitude 7 is
                // discarded and the third comparator is never called.
                return result > 0 ? nextComparator + 1 : -(nextComparator + 1);
            }
        }
        // Reached when the array is empty or every comparator returned 0.
        return 0;
    }

    /**
     * Forwards straight to the private body; the call site built in site$0 targets that body
     * through handle$1 rather than this method.
     */
    private void __constructor__(Comparator<T>... comparatorList) {
        $$robo$$android_icu_impl_MultiComparator$__constructor__(comparatorList);
    }

    /**
     * Variable argument of comparators. The comparators will be applied in the order that they
     * are passed in.
     *
     * @param comparatorList Variable list of comparators.
     */
    public MultiComparator(Comparator<T>... comparatorList) {
        // Runs before site$0 so that __robo_data__ is already set when the linked constructor
        // target is invoked.
        $$robo$init();
        // Passes the varargs array to the call site in cell 0; the bootstrap receives handle$1 to
        // the private body and returns the CallSite whose target actually runs.
        site$0(this, comparatorList);
    }

    @Override
    public int compare(T first, T second) {
        // Goes through the call site in cell 3 instead of calling the private compare directly;
        // during linking that site's target type was checked against type$3.
        return site$1(this, first, second);
    }

    public MultiComparator() {
        // Only fills __robo_data__; comparators is left null.
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means the init call site runs only while the field is empty, even though
        // both constructors call this method.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void site$0(MultiComparator instance, Comparator[] comparatorList) {
        // Fast path: a filled cell is reused whether it holds the call site or a cached linking
        // error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap arguments follow type$0: lookup, method name, expected call type,
                // implementation handle and a trailing 0; Linkage$.site rejects a site whose
                // target type differs from type$1.
                linked = Linkage$.keep(0,
                                       Linkage$.site(MultiComparator.handle$0(),
                                                     MethodHandles.lookup(),
                                                     "__constructor__",
                                                     MultiComparator.type$1(),
                                                     MultiComparator.handle$1(),
                                                     0),
                                       null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so a failed link is stored here and get
                // rethrows it on this call and on every later one.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // Only the invocation is in this try, so exceptions from the constructor body reach the
        // caller unchanged through pass; invokeExact needs static argument types MultiComparator
        // and Comparator[] and a void result, exactly type$1.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, comparatorList);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the bootstrap handle shared by site$0 and site$1, so the reflective lookup
        // happens once.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                                       MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MultiComparator.type$0()),
                                       null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup exception is turned into the matching LinkageError, so every
                // cached failure has that one type.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        // Matches the five arguments that site$0 and site$1 pass: Lookup, method name, MethodType,
        // implementation MethodHandle and an int.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // The leading MultiComparator is the receiver, which the call site takes as an explicit
        // first argument.
        Class[] parameters = new Class[]{MultiComparator.class, Comparator[].class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with MultiComparator as special caller binds the private method
                // without virtual dispatch and prepends a MultiComparator receiver, turning type$2
                // into (MultiComparator, Comparator[])void, the same as type$1.
                linked = Linkage$.keep(2,
                                       MethodHandles.lookup()
                                                    .findSpecial(MultiComparator.class,
                                                                 "$$robo$$android_icu_impl_MultiComparator$__constructor__",
                                                                 MultiComparator.type$2(),
                                                                 MultiComparator.class),
                                       null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$2() {
        // No receiver parameter here, because findSpecial adds it.
        Class[] parameters = new Class[]{Comparator[].class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static int site$1(MultiComparator instance, Object first, Object second) {
        // Cell 3 holds compare's call site; it is linked on the first comparison and reused for
        // all later ones.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                                       Linkage$.site(MultiComparator.handle$0(),
                                                     MethodHandles.lookup(),
                                                     "compare",
                                                     MultiComparator.type$3(),
                                                     MultiComparator.handle$2(),
                                                     0),
                                       null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (int) cast gives invokeExact the exact int return type that type$3 declares;
            // without it the call would not match the site's type.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(instance, first, second);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        // T erases to Object, so both operands are typed Object here and in type$4.
        Class[] parameters = new Class[]{MultiComparator.class, Object.class, Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // Cell 4 caches the handle to the private compare; findSpecial turns (Object,
                // Object)int into (MultiComparator, Object, Object)int, matching type$3.
                linked = Linkage$.keep(4,
                                       MethodHandles.lookup()
                                                    .findSpecial(MultiComparator.class,
                                                                 "$$robo$$android_icu_impl_MultiComparator$compare",
                                                                 MultiComparator.type$4(),
                                                                 MultiComparator.class),
                                       null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$4() {
        Class[] parameters = new Class[]{Object.class, Object.class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static Object site$2(MultiComparator instance) {
        // Cell 5 holds the init site; bootstrapInit receives only lookup, name and type, with no
        // implementation handle and no trailing int.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                                       Linkage$.site(MultiComparator.handle$3(),
                                                     MethodHandles.lookup(),
                                                     "initializing",
                                                     MultiComparator.type$6()),
                                       null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        // Cell 6 caches the bootstrapInit handle used only by site$2.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                                       MethodHandles.lookup()
                                                    .findStatic(InvokeDynamicSupport.class,
                                                                "bootstrapInit",
                                                                MultiComparator.type$5()),
                                       null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$5() {
        // Three parameters, matching the three arguments site$2 passes to Linkage$.site.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class[] parameters = new Class[]{MultiComparator.class};
        // Takes the instance and returns the object that $$robo$init stores in __robo_data__.
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches each lazily linked call site or method handle, or the error hit while linking it. */
    private static final class Linkage$ {
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 compare
         * site, 4 compare body handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object obj;
        final LinkageError err;

        Linkage$(Object object, LinkageError error) {
            obj = object;
            err = error;
        }

        static Linkage$ keep(int index, Object object, LinkageError error) {
            // compareAndSet writes only into an empty slot, so if another thread linked first its
            // entry wins and is returned, and every caller sees the same site or error.
            cells.compareAndSet(index, null, new Linkage$(object, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on each call, so a failed link keeps failing in the
            // same way.
            if (err == null) {
                return obj;
            } else {
                throw err;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the MethodType, because the argument list starts with lookup and
                // name.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    // ClassCastException and WrongMethodTypeException are not Errors, so the
                    // Throwable branch below wraps them in BootstrapMethodError, which callers
                    // then cache as a LinkageError.
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors, including LinkageErrors raised by the bootstrap itself, pass through
                // without wrapping.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters, the first being Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // invoke on an identity handle for the class in args[2] converts the
                    // bootstrap's result to that type before returning it.
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError already sitting as the cause is returned as is rather than wrapped
            // again.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    err = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(error.getMessage());
                }

                // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError
                // whose cause is that exception; with a cause, the cause is attached instead.
                err.initCause(error.getCause() == null ? error : error.getCause());
                return err;
            }
        }

        /** Rethrows any throwable without declaring it. */
        static <E extends Throwable> RuntimeException pass(Throwable error) throws E {
            // The cast to E is erased, so any Throwable, checked ones included, escapes unwrapped;
            // callers write throw pass(...) so the compiler treats the catch block as ending
            // there.
            throw (E) error;
        }
    }
}
