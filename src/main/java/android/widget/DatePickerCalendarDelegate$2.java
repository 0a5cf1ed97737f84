/*
 * Handles a year pick from a YearPickerView by keeping the enclosing delegate's mCurrentDate a
 * valid date in the new year. It then reports the change and switches the delegate back to its
 * month and day view. The constructor and onYearChanged forward through CallSites that
 * InvokeDynamicSupport.bootstrap builds from handles to the private $$robo$$ bodies. $$robo$init
 * links bootstrapInit to obtain the per-instance __robo_data__. The nested Linkage class stores
 * each resolved handle or call site, or the LinkageError from resolving it, in a static seven-cell
 * array, so each link is resolved once per class rather than per instance or per call.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DatePickerCalendarDelegate$2 implements YearPickerView.OnYearSelectedListener, ShadowedObject {
    /**
     * Result of the initializing call site for this instance; written only while still null, and
     * skipped by Java serialization because it is transient.
     */
    public transient Object __robo_data__;
    /**
     * Delegate that owns mCurrentDate; null when the no-argument constructor was used.
     */
    DatePickerCalendarDelegate this$0;

    private void $$robo$$android_widget_DatePickerCalendarDelegate_2$__constructor__(DatePickerCalendarDelegate delegate) {
    }

    private final void $$robo$$android_widget_DatePickerCalendarDelegate_2$onYearChanged(YearPickerView view, int year) {
        // Clamps the day first. With day 31 and a daysInMonth of 30, DAY_OF_MONTH becomes 30,
        // while days that already fit are left alone. month is Calendar's zero-based value,
        // January being 0, and is passed to getDaysInMonth as is.
        int day = this.this$0.mCurrentDate.get(java.util.Calendar.DAY_OF_MONTH);
        int month = this.this$0.mCurrentDate.get(java.util.Calendar.MONTH);
        int daysInMonth = DatePickerCalendarDelegate.getDaysInMonth(month, year);
        if (day > daysInMonth) {
            this.this$0.mCurrentDate.set(java.util.Calendar.DAY_OF_MONTH, daysInMonth);
        }
        // Set after the clamp so the date is valid for the new year.
        this.this$0.mCurrentDate.set(java.util.Calendar.YEAR, year);
        // Runs after both fields are set, so the delegate learns of the final clamped date rather
        // than an intermediate one.
        this.this$0.onDateChanged(true, true);
        // Switches back to the month and day view after the date is updated, so the shown view
        // reflects the new year.
        this.this$0.setCurrentView(DatePickerCalendarDelegate.VIEW_MONTH_DAY);
    }

    private void __constructor__(DatePickerCalendarDelegate delegate) {
        $$robo$$android_widget_DatePickerCalendarDelegate_2$__constructor__(delegate);
    }

    /**
     * Stores the outer delegate before init and linking, so code reached from either already sees
     * it.
     */
    DatePickerCalendarDelegate$2(DatePickerCalendarDelegate delegate) {
        this.this$0 = delegate;
        $$robo$init();
        DatePickerCalendarDelegate$2.linkConstructor(this, delegate);
    }

    @Override
    public void onYearChanged(YearPickerView view, int year) {
        // Dispatch goes through cell 3. year is passed as a primitive int because
        // onYearChangedType declares Integer.TYPE, and invokeExact would reject a boxed Integer.
        linkOnYearChanged(this, view, year);
    }

    /**
     * Leaves this$0 null and skips the linked constructor; only __robo_data__ is set up.
     */
    public DatePickerCalendarDelegate$2() {
        $$robo$init();
    }

    /**
     * The null check makes repeat calls harmless: the first stored data is kept and the
     * initializing call site is not invoked again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The first call resolves the bootstrap handle and the private constructor handle, then asks
     * the bootstrap for a call site whose target type must equal constructorType. LinkageErrors,
     * BootstrapMethodError included, are stored in cell 0 and rethrown by get on later calls. An
     * Error of another kind leaves the cell empty, so the next construction tries again.
     */
    private static void linkConstructor(DatePickerCalendarDelegate$2 instance, DatePickerCalendarDelegate delegate) {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(0, null, error);
            }
        }
        // Exceptions thrown by the linked target reach the caller unchanged through pass.
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, delegate);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                // findStatic needs bootstrap to be static with exactly the five-parameter type
                // from bootstrapType. Otherwise its NoSuchMethodException is mapped by failure and
                // cached in cell 1.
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
        // Lookup, name, call site type, target handle and an int: the same order in which
        // linkConstructor and linkOnYearChanged pass their bootstrap arguments.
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
        parameters[0] = DatePickerCalendarDelegate$2.class;
        parameters[1] = DatePickerCalendarDelegate.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage callSite = Linkage.cells.get(2);
        if (callSite == null) {
            try {
                // A special-caller lookup on this same class reaches the private method directly.
                // The resulting handle gains the receiver as its first parameter, which is why
                // constructorType starts with DatePickerCalendarDelegate$2.
                callSite = Linkage.keep(2, MethodHandles.lookup().findSpecial(DatePickerCalendarDelegate$2.class, "$$robo$$android_widget_DatePickerCalendarDelegate_2$__constructor__", constructorTargetType(), DatePickerCalendarDelegate$2.class), null);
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
     * Mirrors linkConstructor, using cells 3 and 4 with the expected type
     * (DatePickerCalendarDelegate$2, YearPickerView, int)void.
     */
    private static void linkOnYearChanged(DatePickerCalendarDelegate$2 instance, YearPickerView view, int year) {
        Linkage callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onYearChanged", onYearChangedType(), onYearChangedHandle(), 0), null);
            } catch (LinkageError error) {
                callSite = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) callSite.get()).getTarget().invokeExact(instance, view, year);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onYearChangedType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = DatePickerCalendarDelegate$2.class;
        parameters[1] = YearPickerView.class;
        parameters[2] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onYearChangedHandle() {
        Linkage callSite = Linkage.cells.get(4);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(4, MethodHandles.lookup().findSpecial(DatePickerCalendarDelegate$2.class, "$$robo$$android_widget_DatePickerCalendarDelegate_2$onYearChanged", onYearChangedTargetType(), DatePickerCalendarDelegate$2.class), null);
            } catch (ReflectiveOperationException error) {
                callSite = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                callSite = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType onYearChangedTargetType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = YearPickerView.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links the initializing call site in cell 5 from bootstrapInit in cell 6, passing only
     * lookup, name and type. The target takes the instance and returns the Object stored as
     * __robo_data__.
     */
    private static Object linkInitializing(DatePickerCalendarDelegate$2 instance) {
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
        parameters[0] = DatePickerCalendarDelegate$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Index 0 constructor call site, 1 bootstrap, 2 constructor target, 3 onYearChanged call
         * site, 4 its target, 5 initializing call site, 6 bootstrapInit; a null slot means not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // A losing compareAndSet discards the new Linkage. Reading the cell back afterwards
            // hands every racing caller the winner's result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Each Linkage holds a value or an error; a non-null error always takes precedence and is
         * thrown.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Checks that the bootstrap result is a CallSite whose target type equals
                // arguments[2], the expected MethodType. A failed check throws a RuntimeException,
                // which falls to the Throwable catch and leaves as BootstrapMethodError, and
                // callers then cache it.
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
         * Keeps a LinkageError cause as is. Otherwise the later instanceof checks overwrite the
         * IncompatibleClassChangeError default, so an IllegalAccessException becomes
         * IllegalAccessError. The new error's cause is the original cause when there is one, else
         * the exception itself.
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
            // The generic cast is erased at runtime, so any Throwable, checked or not, is thrown
            // as is. The return type exists only so callers can write throw Linkage.pass(...).
            throw (T) thrown;
        }
    }
}
