/*
 * Listens for day selections in a DayPickerView and passes the chosen year, month and day of month
 * to the enclosing delegate's date-change listener, if one is set. The constructor and
 * onDaySelected do not run their bodies directly: each calls a static helper that links a CallSite
 * once through InvokeDynamicSupport.bootstrap and invokes that site's target, which is built from
 * the matching private $$robo$$ method. Initialization goes through a separate call site from
 * bootstrapInit, and its result is stored in __robo_data__ and returned by $$robo$getData. Linked
 * sites, handles and linkage failures are cached in a seven-cell Linkage table shared by every
 * instance, so later calls reuse the first stored result.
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

/**
 * Listener for changes in the day selection.
 */
@SuppressWarnings("all")
public class CalendarViewMaterialDelegate$1 implements DayPickerView.OnDaySelectedListener, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site. It is set only while still null and
     * is transient, so it is left out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Enclosing delegate whose mOnDateChangeListener and mDelegator are read on every selection.
     */
    CalendarViewMaterialDelegate this$0;

    /**
     * Handle target for the constructor call site. Its body is empty because the one field,
     * this$0, is already assigned before the site is invoked.
     */
    private void $$robo$$android_widget_CalendarViewMaterialDelegate_1$__constructor__(final CalendarViewMaterialDelegate delegate) {
    }

    /**
     * Handle target for the onDaySelected call site. Calendar.MONTH is zero-based, so a Calendar
     * set to the third month reports month 2 to the listener. Nothing happens when no listener is
     * registered.
     */
    private final void $$robo$$android_widget_CalendarViewMaterialDelegate_1$onDaySelected(final DayPickerView view, final Calendar day) {
        if (this$0.mOnDateChangeListener != null) {
            final int year = day.get(Calendar.YEAR);
            final int month = day.get(Calendar.MONTH);
            final int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
            this$0.mOnDateChangeListener.onSelectedDayChange(this$0.mDelegator, year, month, dayOfMonth);
        }
    }

    private void __constructor__(final CalendarViewMaterialDelegate delegate) {
        $$robo$$android_widget_CalendarViewMaterialDelegate_1$__constructor__(delegate);
    }

    /**
     * this$0 is assigned before $$robo$init and the constructor call site run, so both can already
     * see the enclosing delegate.
     */
    CalendarViewMaterialDelegate$1(final CalendarViewMaterialDelegate delegate) {
        this$0 = delegate;
        $$robo$init();
        invokeConstructor(this, delegate);
    }

    @Override
    public void onDaySelected(final DayPickerView view, final Calendar day) {
        // The call goes through the linked call site, so its behaviour depends on the target that
        // the bootstrap returned.
        invokeOnDaySelected(this, view, day);
    }

    /**
     * Runs only the initialization step. It neither sets this$0 nor invokes the constructor call
     * site.
     */
    public CalendarViewMaterialDelegate$1() {
        $$robo$init();
    }

    /**
     * The null check keeps the first data object, so repeated calls do not initialize again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) __robo_data__ = invokeInit(this);
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses cell 0. A LinkageError from linking is cached and rethrown on every later call instead
     * of linking being retried.
     */
    private static void invokeConstructor(final CalendarViewMaterialDelegate$1 self, final CalendarViewMaterialDelegate delegate) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The argument order (lookup, name, type, handle, 0) matches the five parameters
                // in bootstrapType. Linkage.site reads the type at position 2.
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, delegate);
        } catch (Throwable throwable) {
            // The throwable is rethrown unchanged, including checked exceptions from the target.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds one bootstrap handle that is shared by the constructor and onDaySelected sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles
                    .lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to a LinkageError so they fit the error slot
                // of the cache.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of InvokeDynamicSupport.bootstrap exactly, because findStatic looks
     * the method up by this type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
            MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * Receiver comes first and then the constructor argument. Linkage.site rejects a site whose
     * target type differs from this.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, CalendarViewMaterialDelegate$1.class,
            CalendarViewMaterialDelegate.class);
    }

    /**
     * findSpecial with this class as the caller binds the private method without virtual dispatch.
     * It prepends the receiver, giving (CalendarViewMaterialDelegate$1,
     * CalendarViewMaterialDelegate)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles
                    .lookup()
                    .findSpecial(CalendarViewMaterialDelegate$1.class, "$$robo$$android_widget_CalendarViewMaterialDelegate_1$__constructor__", delegateType(), CalendarViewMaterialDelegate$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Leaves out the receiver, because findSpecial adds it to the handle's type.
     */
    private static MethodType delegateType() {
        return MethodType.methodType(Void.TYPE, CalendarViewMaterialDelegate.class);
    }

    /**
     * Same pattern as invokeConstructor, using cell 3 for the site. The handle comes from cell 4.
     */
    private static void invokeOnDaySelected(final CalendarViewMaterialDelegate$1 self, final DayPickerView view, final Calendar day) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDaySelected",
                        onDaySelectedType(), onDaySelectedHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view, day);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onDaySelectedType() {
        return MethodType.methodType(Void.TYPE, CalendarViewMaterialDelegate$1.class,
            DayPickerView.class, Calendar.class);
    }

    /**
     * Resolves the private onDaySelected body in the same way as constructorHandle. The resulting
     * handle type equals onDaySelectedType.
     */
    private static MethodHandle onDaySelectedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles
                    .lookup()
                    .findSpecial(CalendarViewMaterialDelegate$1.class, "$$robo$$android_widget_CalendarViewMaterialDelegate_1$onDaySelected", onDaySelectedTargetType(), CalendarViewMaterialDelegate$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onDaySelectedTargetType() {
        return MethodType.methodType(Void.TYPE, DayPickerView.class, Calendar.class);
    }

    /**
     * Uses cell 5. The site is linked with bootstrapInit and passes only lookup, name and type,
     * with no target handle.
     */
    private static java.lang.Object invokeInit(final CalendarViewMaterialDelegate$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                    null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast to Object keeps the invokeExact call type equal to initType; without it
            // invokeExact would throw WrongMethodTypeException.
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6 caches the bootstrapInit handle, which is looked up once like the cell 1 handle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles
                    .lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters, unlike the five in bootstrapType, because the init site takes no handle or
     * int.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
            MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(java.lang.Object.class, CalendarViewMaterialDelegate$1.class);
    }

    /** Lazily linked call sites and method handles, one cell per site. */
    private static final class Linkage {
        /**
         * Cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 onDaySelected
         * site, 4 onDaySelected handle, 5 init site, 6 bootstrapInit handle. The length must cover
         * every index used.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final java.lang.Object value;

        /**
         * Non-null when linking failed; in that case value is null.
         */
        final LinkageError error;

        Linkage(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell. If two threads race, the loser
         * drops its own result and returns the winner's, so every caller sees the same site, and a
         * failure stays cached.
         */
        static Linkage keep(final int cell, final java.lang.Object value,
                            final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same cached error instance each time it is called.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] must be the expected MethodType. Errors pass through unchanged, while other
         * throwables, including the ClassCastException and WrongMethodTypeException raised here,
         * are wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(final MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(final MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, NoSuchMethodException
         * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError, both
         * keeping the message. Any other type becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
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
            // These errors are built with only a message, so their cause is still unset and
            // initCause can attach the underlying exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
