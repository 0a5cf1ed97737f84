/*
 * Parcelable creator that rebuilds DatePickerCalendarDelegate.SavedState objects from a Parcel and
 * allocates arrays of them. Its constructor, createFromParcel and newArray each forward through a
 * Robolectric call site built by InvokeDynamicSupport.bootstrap from a handle to the matching
 * private $$robo$$ method that holds the real body. Handles and call sites are linked lazily into
 * nine Linkage cells shared by every instance, and a failed link is cached and rethrown on each
 * later use. Construction first runs the per-instance init, stored in __robo_data__, and then
 * dispatches the constructor call site.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Marks the type as one not to mock; the message lists the alternatives to use instead.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class DatePickerCalendarDelegate$SavedState$1 implements Parcelable.Creator<DatePickerCalendarDelegate.SavedState>, ShadowedObject {
    /**
     * Per-instance init object from the initializing call site, cached so init runs at most once;
     * transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Empty constructor body; the creator holds no state of its own.
     */
    private void $$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$__constructor__() {
    }

    /**
     * Real createFromParcel body, reached only through cell 3's call site; which fields are read
     * from the parcel, and in what order, is decided by the SavedState constructor, called here
     * with null as its second argument.
     */
    private final DatePickerCalendarDelegate.SavedState $$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$createFromParcel(Parcel in) {
        return new DatePickerCalendarDelegate.SavedState(in, null);
    }

    /**
     * Real newArray body: returns an array of the given length with every element null; a negative
     * size throws NegativeArraySizeException.
     */
    private final DatePickerCalendarDelegate.SavedState[] $$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$newArray(int size) {
        return new DatePickerCalendarDelegate.SavedState[size];
    }

    /**
     * Forwards to the empty $$robo$$ body; the constructor call site binds the $$robo$$ method
     * directly, not this one.
     */
    private void __constructor__() {
        $$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$__constructor__();
    }


    /**
     * Init runs before the constructor call site is invoked, so __robo_data__ is already set when
     * the dispatched body runs.
     */
    DatePickerCalendarDelegate$SavedState$1() {
        $$robo$init();
        linkConstructor(this); }

    /**
     * Forwards to the createFromParcel call site; the result comes from that site's target, which
     * was built from a handle to the private body above.
     */
    @Override
    public DatePickerCalendarDelegate.SavedState createFromParcel(android.os.Parcel parcel) {
        return linkCreateFromParcel(this, parcel); }

    /**
     * Forwards to the newArray call site built from the private newArray body.
     */
    @Override
    public DatePickerCalendarDelegate.SavedState[] newArray(int size) {
        return linkNewArray(this, size); }

    /**
     * The null guard links init at most once per instance, even if this is called again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Returns the init object, or null before init has run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0: a call site named __constructor__ of type
     * (DatePickerCalendarDelegate$SavedState$1)void, built from constructorHandle with extra
     * argument 0. A LinkageError while linking is stored, so each later construction rethrows it.
     */
    private static void linkConstructor(android.widget.DatePickerCalendarDelegate$SavedState$1 $this) {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(0);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(0, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(0, null, e); }
        }
        // invokeExact requires the argument's static type to match the site type exactly; any
        // throwable, checked or not, leaves through pass unchanged.
        try { ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.pass(t); }
    }
    /**
     * Cell 1 caches the InvokeDynamicSupport.bootstrap handle shared by all three dispatch sites;
     * a reflective failure is converted by failure and cached as well.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(1);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(1, null, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(1, null, e); }
        }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    /**
     * Five-parameter bootstrap type, matching what site passes: lookup, method name, call site
     * type, target handle and the int 0.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    /**
     * The call site type has only the receiver, since the constructor takes no arguments.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$SavedState$1.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * findSpecial with this class as caller binds the private no-arg body; its ()void type plus
     * the receiver gives (DatePickerCalendarDelegate$SavedState$1)void, equal to constructorType,
     * which site checks.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(2);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(android.widget.DatePickerCalendarDelegate$SavedState$1.class, "$$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$__constructor__", robolectricConstructorType(), android.widget.DatePickerCalendarDelegate$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(2, null, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(2, null, e); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Empty parameter list: the private constructor body takes nothing besides the receiver, which
     * findSpecial adds.
     */
    private static java.lang.invoke.MethodType robolectricConstructorType() {
        java.lang.Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, 
            parameters);
    }
    /**
     * Uses cells 3 and 4: links once, then every call reuses the same site; a stored link error is
     * rethrown by get on each call.
     */
    private static android.widget.DatePickerCalendarDelegate.SavedState linkCreateFromParcel(android.widget.DatePickerCalendarDelegate$SavedState$1 $this, android.os.Parcel parcel) {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(3);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(3, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(3, null, e); }
        }
        // The cast gives the invocation the return type SavedState, so its symbolic type matches
        // createFromParcelType exactly as invokeExact requires.
        try { return (android.widget.DatePickerCalendarDelegate.SavedState) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this, parcel); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.pass(t); }
    }
    /**
     * Receiver first, then the parcel, returning SavedState; site compares the target's type
     * against exactly this.
     */
    private static java.lang.invoke.MethodType createFromParcelType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$SavedState$1.class, android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(android.widget.DatePickerCalendarDelegate.SavedState.class, parameters);
    }
    /**
     * Binds the private createFromParcel body; its (Parcel)SavedState type plus the receiver
     * equals createFromParcelType.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(4);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(android.widget.DatePickerCalendarDelegate$SavedState$1.class, "$$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$createFromParcel", robolectricCreateFromParcelType(), android.widget.DatePickerCalendarDelegate$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(4, null, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(4, null, e); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    /**
     * Type of the private body alone, without the receiver, which findSpecial prepends.
     */
    private static java.lang.invoke.MethodType robolectricCreateFromParcelType() {
        java.lang.Class<?>[] parameters = {android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(android.widget.DatePickerCalendarDelegate.SavedState.class, 
            parameters);
    }
    /**
     * Uses cells 5 and 6: the same lazy link as createFromParcel, applied to newArray.
     */
    private static android.widget.DatePickerCalendarDelegate.SavedState[] linkNewArray(android.widget.DatePickerCalendarDelegate$SavedState$1 $this, int size) {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(5);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(5, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(5, null, e); }
        }
        // The cast to SavedState[] fixes the symbolic return type to match newArrayType; size
        // reaches the private body unchanged, so a negative value fails there.
        try { return (android.widget.DatePickerCalendarDelegate.SavedState[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this, size); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.pass(t); }
    }
    /**
     * Receiver plus the int length, returning SavedState[]; the length stays a primitive int so
     * the exact type match with the call holds.
     */
    private static java.lang.invoke.MethodType newArrayType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$SavedState$1.class, int.class};
        return java.lang.invoke.MethodType.methodType(android.widget.DatePickerCalendarDelegate.SavedState[].class, parameters);
    }
    /**
     * Binds the private newArray body; its (int)SavedState[] type plus the receiver equals
     * newArrayType.
     */
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(6);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(6, MethodHandles.lookup().findSpecial(android.widget.DatePickerCalendarDelegate$SavedState$1.class, "$$robo$$android_widget_DatePickerCalendarDelegate_SavedState_1$newArray", robolectricNewArrayType(), android.widget.DatePickerCalendarDelegate$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(6, null, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(6, null, e); }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType robolectricNewArrayType() {
        java.lang.Class<?>[] parameters = {int.class};
        return java.lang.invoke.MethodType.methodType(android.widget.DatePickerCalendarDelegate.SavedState[].class, 
            parameters);
    }
    /**
     * Cell 7: the initializing call site, linked through bootstrapInit with only lookup, name and
     * initType, since no target handle is involved.
     */
    private static java.lang.Object linkInit(android.widget.DatePickerCalendarDelegate$SavedState$1 $this) {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(7);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(7, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(7, null, e); }
        }
        // Casting to Object makes the invocation type
        // (DatePickerCalendarDelegate$SavedState$1)Object, exactly initType.
        try { return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact($this); } catch (Throwable t) { throw android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.pass(t); }
    }
    /**
     * Cell 8 caches the InvokeDynamicSupport.bootstrapInit handle; lookup failures are mapped by
     * failure and cached.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.cells.get(8);
        if (linked == null) {
            try { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(8, null, android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.failure(e));
            } catch (LinkageError e) { linked = android.widget.DatePickerCalendarDelegate$SavedState$1.Linkage.keep(8, null, e); }
        }
            return (java.lang.invoke.MethodHandle) linked.get();
        }
    /**
     * Three parameters, unlike bootstrapType: no target handle or int argument.
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = {android.widget.DatePickerCalendarDelegate$SavedState$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Class-wide cache of nine cells, indices 0 to 8, each filled once with either a linked value
     * or the LinkageError raised while linking it.
     */
    private static final class Linkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first result stored wins; a racing thread gets that
         * stored Linkage back, not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error each time, so a failed cell never retries linking.
         */
        Object get() { if (error != null) { throw error; } return value; }

        /**
         * Checks that bootstrap returned a CallSite whose target type equals parameters[2], the
         * requested MethodType (index 0 is the lookup, 1 the name). Errors pass through unchanged;
         * any other throwable becomes a BootstrapMethodError.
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
         * Rejects a bootstrap with fewer than two parameters or a first parameter other than
         * Lookup, then casts its result to the Class in parameters[2] through an identity handle.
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause; a LinkageError cause is returned directly,
         * without wrapping.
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
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Rethrows t without wrapping; the generic cast is erased, so checked exceptions escape
         * undeclared, and the return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
    }
}
