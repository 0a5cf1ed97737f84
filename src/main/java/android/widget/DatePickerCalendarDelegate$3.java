/*
 * Click listener that makes the owning date-picker delegate try to vibrate, then switches it to
 * its year view or its month-and-day view depending on which header view was clicked. The public
 * constructor and onClick do no work directly. Each goes through a Robolectric call site, built on
 * first use by InvokeDynamicSupport.bootstrap from a method handle to the matching private
 * $$robo$$ method that holds the real body. Bootstrap handles, target handles and call sites are
 * resolved lazily and cached per class in Linkage.cells, so each slot links at most once, and a
 * stored linking failure is rethrown on every later call. Each instance gets an init object in
 * __robo_data__ before its constructor call site is dispatched.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

public class DatePickerCalendarDelegate$3 implements View.OnClickListener, ShadowedObject {
    /**
     * Delegate whose vibration and current view are driven by clicks; set by the one-argument
     * constructor and read by the private onClick body.
     */
    DatePickerCalendarDelegate calendarDelegate;

    /**
     * Per-instance object returned by the initializing call site, filled at most once by
     * $$robo$init; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Empty body; the delegate field is assigned in the constructor itself before this is reached
     * through the constructor call site.
     */
    private void $$robo$$android_widget_DatePickerCalendarDelegate_3$__constructor__(DatePickerCalendarDelegate calendarDelegate) {
    }

    /**
     * Real click handling, reached only through the onClick call site; being private lets
     * findSpecial bind it directly with no virtual dispatch.
     */
    private final void $$robo$$android_widget_DatePickerCalendarDelegate_3$onClick(View v) {
        calendarDelegate.tryVibrate();
        // Each of the two clickable ids switches the delegate to a different view.
        int id = v.getId();
        // Any other id still triggers the vibration above but leaves the current view unchanged.
        if (id == com.android.internal.R.id.date_picker_header_year) {
            calendarDelegate.setCurrentView(DatePickerCalendarDelegate.VIEW_YEAR);
        } else if (id == com.android.internal.R.id.date_picker_header_date) {
            calendarDelegate.setCurrentView(DatePickerCalendarDelegate.VIEW_MONTH_DAY);
        }
    }

    /**
     * Forwards to the $$robo$$ constructor body; the call sites in this class bind the $$robo$$
     * method, not this one.
     */
    private void __constructor__(DatePickerCalendarDelegate calendarDelegate) {
        $$robo$$android_widget_DatePickerCalendarDelegate_3$__constructor__(calendarDelegate);
    }


    /**
     * Order matters: the field is set first, then the per-instance init runs, then the constructor
     * call site is invoked, so both later steps already see the delegate that was passed in.
     */
    DatePickerCalendarDelegate$3(DatePickerCalendarDelegate calendarDelegate) {
        this.calendarDelegate = calendarDelegate;
        $$robo$init();
        linkConstructor(this, calendarDelegate); }

    /**
     * Forwards to the onClick call site; the click logic itself lives in the private $$robo$$
     * onClick method.
     */
    @Override
    public void onClick(android.view.View view) {
        linkOnClick(this, view); }

    /**
     * Runs only the per-instance init; calendarDelegate keeps its default value and the
     * constructor call site is not used.
     */
    public DatePickerCalendarDelegate$3() {
        $$robo$init();
    }

    /**
     * The null check links __robo_data__ at most once per instance, even if this is called again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Returns the init object, or null if init has not run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Fills cell 0 on first call: asks the bootstrap method for a call site named __constructor__
     * of type (DatePickerCalendarDelegate$3, DatePickerCalendarDelegate)void, built from the
     * private constructor body's handle with extra argument 0. A LinkageError while linking is
     * cached, so every later construction rethrows it instead of relinking.
     */
    private static void linkConstructor(android.widget.DatePickerCalendarDelegate$3 $this, android.widget.DatePickerCalendarDelegate delegate) {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(0);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(0, android.widget.DatePickerCalendarDelegate$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(0, null, e); }
        }
        // invokeExact needs the static argument types to match the call site type exactly, which
        // site has already checked; pass rethrows any throwable unchanged, checked ones included.
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this, delegate); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$3.Linkage.pass(t); }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1; a reflective failure
     * is turned into the matching LinkageError by failure and cached the same way.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(1);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(1, null, android.widget.DatePickerCalendarDelegate$3.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(1, null, e); }
        }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments site
     * passes: lookup, name, call site type, target handle and 0.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$3.class, android.widget.DatePickerCalendarDelegate.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * findSpecial with this class as caller yields a handle whose type is the private method's
     * type with the receiver prepended, so (DatePickerCalendarDelegate)void becomes
     * (DatePickerCalendarDelegate$3, DatePickerCalendarDelegate)void, equal to constructorType.
     * The lookup must come from inside this class to reach the private method.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(2);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(2, MethodHandles.lookup().findSpecial(android.widget.DatePickerCalendarDelegate$3.class, "$$robo$$android_widget_DatePickerCalendarDelegate_3$__constructor__", robolectricConstructorType(), android.widget.DatePickerCalendarDelegate$3.class), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(2, null, android.widget.DatePickerCalendarDelegate$3.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(2, null, e); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType robolectricConstructorType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate.class};
        return java.lang.invoke.MethodType.methodType(void.class, 
            parameters);
    }
    /**
     * Same pattern as linkConstructor, using cells 3 and 4 and the onClick types; once linked, the
     * same site serves every click.
     */
    private static void linkOnClick(android.widget.DatePickerCalendarDelegate$3 $this, android.view.View view) {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(3);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(3, android.widget.DatePickerCalendarDelegate$3.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(3, null, e); }
        }
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this, view); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$3.Linkage.pass(t); }
    }
    private static java.lang.invoke.MethodType onClickType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$3.class, android.view.View.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Binds the private onClick body; its (View)void type plus the receiver gives
     * (DatePickerCalendarDelegate$3, View)void, equal to onClickType.
     */
    private static java.lang.invoke.MethodHandle onClickHandle() {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(4);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(4, MethodHandles.lookup().findSpecial(android.widget.DatePickerCalendarDelegate$3.class, "$$robo$$android_widget_DatePickerCalendarDelegate_3$onClick", robolectricOnClickType(), android.widget.DatePickerCalendarDelegate$3.class), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(4, null, android.widget.DatePickerCalendarDelegate$3.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(4, null, e); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType robolectricOnClickType() {
        java.lang.Class<?>[] parameters = {android.view.View.class};
        return java.lang.invoke.MethodType.methodType(void.class, 
            parameters);
    }
    /**
     * Links the initializing call site in cell 5 through bootstrapInit, which takes no target
     * handle, so only lookup, name and initType are passed.
     */
    private static java.lang.Object linkInit(android.widget.DatePickerCalendarDelegate$3 $this) {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(5);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(5, android.widget.DatePickerCalendarDelegate$3.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(5, null, e); }
        }
        // The cast to Object makes the invocation type (DatePickerCalendarDelegate$3)Object, which
        // invokeExact requires to equal initType.
        try { return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$3.Linkage.pass(t); }
    }
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        android.widget.DatePickerCalendarDelegate$3.Linkage linked = android.widget.DatePickerCalendarDelegate$3.Linkage.cells.get(6);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(6, null, android.widget.DatePickerCalendarDelegate$3.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$3.Linkage.keep(6, null, e); }
        }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    /**
     * Three parameters, unlike bootstrapType, because no target handle or int argument is
     * supplied.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$3.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Class-wide cache with one cell per lazily resolved item, indices 0 to 6, each holding either
     * the linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first stored result; if two threads link the same
         * cell, both return whichever Linkage won, and the other object is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a cell that failed to link keeps failing the
         * same way.
         */
        Object get() { if (error != null) { throw error; } return value; }

        /**
         * parameters[2] is the requested MethodType (index 0 is the lookup, 1 the name); the
         * target type must equal it exactly or WrongMethodTypeException is thrown. Errors
         * propagate unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                java.lang.Object callSite = bootstrap.invokeWithArguments(parameters);
                if (!(callSite instanceof java.lang.invoke.CallSite)) { throw new java.lang.ClassCastException(); }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(parameters[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error e) { throw e; }
            catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, then runs it
         * and casts the result to the Class in parameters[2] through an identity handle, so a
         * wrong result type fails as a cast.
         */
        static java.lang.Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle cast = java.lang.invoke.MethodHandles.identity(
                    (java.lang.Class<?>) parameters[2]);
                return cast.invoke(bootstrap.invokeWithArguments(parameters));
            } catch (java.lang.Error e) { throw e; }
            catch (java.lang.Throwable t) { throw new java.lang.BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, with the original cause chained, or the exception itself
         * when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
            LinkageError linkageError = new
                java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                linkageError = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                linkageError = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                linkageError = new java.lang.NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Throws t unchecked because the cast to T is erased; the RuntimeException return type
         * only lets callers write throw pass(t) so the compiler sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
    }
}
