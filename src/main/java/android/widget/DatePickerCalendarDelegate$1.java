/*
 * Listens for a day pick from a DayPickerView, writes the chosen instant into the enclosing
 * DatePickerCalendarDelegate's mCurrentDate, and tells the delegate the date changed. The public
 * onDaySelected and the constructor do no work themselves. Each forwards through a CallSite built
 * once by InvokeDynamicSupport.bootstrap, which receives a handle to the matching private $$robo$$
 * method that holds the real body. Object setup first links an "initializing" call site through
 * bootstrapInit and stores its result in __robo_data__. Every link result, success or
 * LinkageError, is cached in one of seven Linkage cells shared by all instances, so later calls
 * reuse it without another lookup.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DatePickerCalendarDelegate$1 implements DayPickerView.OnDaySelectedListener, ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site. $$robo$init sets it at most
     * once, while it is still null, and $$robo$getData hands it out unchanged.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing delegate whose mCurrentDate and onDateChanged the day handler uses; only the
     * one-argument constructor sets it.
     */
    DatePickerCalendarDelegate this$0;

    private void $$robo$$android_widget_DatePickerCalendarDelegate_1$__constructor__(DatePickerCalendarDelegate delegate) {
    }

    /**
     * Copies only the instant from day, so mCurrentDate keeps its own Calendar object and later
     * edits to day do not reach it. onDateChanged runs after the copy so it sees the new date.
     */
    private final void $$robo$$android_widget_DatePickerCalendarDelegate_1$onDaySelected(DayPickerView view, Calendar day) {
        this.this$0.mCurrentDate.setTimeInMillis(day.getTimeInMillis());
        this.this$0.onDateChanged(true, true);
    }

    private void __constructor__(DatePickerCalendarDelegate delegate) {
        $$robo$$android_widget_DatePickerCalendarDelegate_1$__constructor__(delegate);
    }

    /**
     * this$0 is assigned before $$robo$init and the linked constructor run, so any code they reach
     * already sees the delegate.
     */
    DatePickerCalendarDelegate$1(DatePickerCalendarDelegate delegate) {
        this.this$0 = delegate;
        $$robo$init();
        DatePickerCalendarDelegate$1.linkConstructor(this, delegate);
    }

    @Override
    public void onDaySelected(DayPickerView view, Calendar day) {
        // Goes through cell 3's call site rather than calling the private body directly. If that
        // link failed earlier, the same cached error is thrown again on every call.
        linkOnDaySelected(this, view, day);
    }

    /**
     * Only sets up __robo_data__; this$0 stays null and the linked constructor is not invoked.
     */
    public DatePickerCalendarDelegate$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, builds the call site from five bootstrap arguments matching bootstrapType:
     * lookup, name, constructorType, the private handle and the int 0. A LinkageError, including
     * the BootstrapMethodError that site wraps other failures in, is cached in cell 0. Any other
     * Error escapes uncached, so the next call retries.
     */
    private static void linkConstructor(DatePickerCalendarDelegate$1 instance, DatePickerCalendarDelegate delegate) {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target type to be exactly (DatePickerCalendarDelegate$1,
        // DatePickerCalendarDelegate)void, and site has already checked this against
        // constructorType. pass rethrows whatever the target throws without wrapping it.
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, delegate);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once. A ReflectiveOperationException from findStatic
     * is turned into a LinkageError by failure, so it can be cached like any other link failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSite = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                callSite = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[2];
        // The receiver comes first because a findSpecial handle on an instance method takes the
        // object as its leading argument.
        parameters[0] = DatePickerCalendarDelegate$1.class;
        parameters[1] = DatePickerCalendarDelegate.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage callSite = Linkage.cells.get(2);
        if (callSite == null) {
            try {
                // findSpecial, with this class as the special caller, binds the private method
                // without virtual dispatch; MethodHandles.lookup() here has private access to it.
                callSite = Linkage.keep(2, MethodHandles.lookup().findSpecial(DatePickerCalendarDelegate$1.class, "$$robo$$android_widget_DatePickerCalendarDelegate_1$__constructor__", constructorTargetType(), DatePickerCalendarDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                callSite = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                callSite = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = DatePickerCalendarDelegate.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same caching pattern as linkConstructor, in cells 3 and 4. The call site type must equal
     * onDaySelectedType, (DatePickerCalendarDelegate$1, DayPickerView, Calendar)void.
     */
    private static void linkOnDaySelected(DatePickerCalendarDelegate$1 instance, DayPickerView view, Calendar day) {
        Linkage callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDaySelected", onDaySelectedType(), onDaySelectedHandle(), 0), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, view, day);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onDaySelectedType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = DatePickerCalendarDelegate$1.class;
        parameters[1] = DayPickerView.class;
        parameters[2] = Calendar.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onDaySelectedHandle() {
        Linkage callSite = Linkage.cells.get(4);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(4, MethodHandles.lookup().findSpecial(DatePickerCalendarDelegate$1.class, "$$robo$$android_widget_DatePickerCalendarDelegate_1$onDaySelected", onDaySelectedTargetType(), DatePickerCalendarDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                callSite = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                callSite = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType onDaySelectedTargetType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = DayPickerView.class;
        parameters[1] = Calendar.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses the three-argument bootstrapInit, with no target handle and no int, and expects a
     * target of type (DatePickerCalendarDelegate$1)Object; whatever that target returns becomes
     * __robo_data__.
     */
    private static Object linkInitializing(DatePickerCalendarDelegate$1 instance) {
        Linkage callSite = Linkage.cells.get(5);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) callSite.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage callSite = Linkage.cells.get(6);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                callSite = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                callSite = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = DatePickerCalendarDelegate$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * One slot per link: 0 constructor call site, 1 bootstrap handle, 2 constructor target, 3
         * onDaySelected call site, 4 its target, 5 initializing call site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell. When threads race, the first stored Linkage
            // wins and every caller gets that same one back, value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same error object each time instead of the lookup
         * being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The checks below throw runtime exceptions, which the Throwable catch turns into
                // BootstrapMethodError. For example, a target of type
                // (DatePickerCalendarDelegate$1)void checked against an expected
                // (DatePickerCalendarDelegate$1, DatePickerCalendarDelegate)void raises
                // WrongMethodTypeException, which leaves as BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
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

        /**
         * Maps a reflective failure to a matching LinkageError. A LinkageError cause is returned
         * as is; otherwise IncompatibleClassChangeError is the default, replaced for
         * IllegalAccessException, NoSuchMethodException or NoSuchFieldException. For example, a
         * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked Throwable leave without being declared. The method
            // never returns; its RuntimeException return type lets callers write throw
            // Linkage.pass(thrown) as a statement that ends the branch.
            throw (T) thrown;
        }
    }
}
