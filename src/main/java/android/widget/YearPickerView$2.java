/*
 * Scrolls the outer year list so that the stored year is centred, doing nothing when that year
 * maps to a position outside the list. The year and outer view are fixed when the task is
 * constructed, so run uses the values from that moment. The constructor and run reach their
 * private $$robo$$ bodies only through static site methods. On first use these ask
 * InvokeDynamicSupport.bootstrap for a CallSite and invoke its target. Handles, call sites and any
 * LinkageError met while making them are stored once in the nested Linkage class's static slots
 * and reused afterwards.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Scrolls the year list so that the given year is centered, if it is in range.
 */
public class YearPickerView$2 implements Runnable, ShadowedObject {

    /**
     * Empty target bound by constructorHandle; both fields are already stored by the constructor.
     */
    private void $$robo$$android_widget_YearPickerView_2$__constructor__(android.widget.YearPickerView view, int year) {
    }

    /**
     * Target bound by runHandle.
     */
    private final void $$robo$$android_widget_YearPickerView_2$run()
    {
      int i = this.outer.mAdapter.getPositionForYear(this.year);
      // Positions below 0 or at or beyond getCount() are not in the list, so the method returns
      // without moving the selection.
      if ((i < 0) || (i >= this.outer.getCount())) {
        return;
      }
      this.outer.setSelectionCentered(i);
    }

    /**
     * Forwards to the $$robo$$ constructor body with the same arguments.
     */
    private void __constructor__(android.widget.YearPickerView view, int year) {
        $$robo$$android_widget_YearPickerView_2$__constructor__(view, year);
    }

    YearPickerView$2(YearPickerView view, int year) {
      // Both fields are set before $$robo$init and constructorSite, so the target of the
      // constructor call site sees the outer view and year.
      this.outer = view;this.year = year;
        $$robo$init();
        constructorSite(this, view, year);
    }

    @Override
    public  void run() {
        // Dispatches through cell 3, so the scrolling happens only if the bootstrap's target runs
        // the private body.
        runSite(this);
    }

    /**
     * Fills only __robo_data__; outer and year keep their defaults.
     */
    public YearPickerView$2() {
        $$robo$init();
    }

    /**
     * Per-instance object from the init call site, read back through $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;

    protected void $$robo$init() {
        // Null check keeps the first value when init is reached again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }


  YearPickerView outer;
  /**
   * Year to centre, captured at construction.
   */
  int year;

    /**
     * First use links cell 0; a LinkageError is cached too, so later constructions rethrow it
     * without retrying.
     */
    private static void constructorSite(android.widget.YearPickerView$2 self,android.widget.YearPickerView view,int year){
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // site checks that the returned call site's target type equals args[2], here
                // constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs (YearPickerView$2, YearPickerView, int)void exactly; pass rethrows
        // failures without wrapping.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, view, year);
        } catch (Throwable ex){ throw Linkage.pass(ex); }
    }

    /**
     * Cell 1 holds the static handle to InvokeDynamicSupport.bootstrap, shared by the constructor
     * and run sites.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure converts the reflective exception so the cell stores a LinkageError.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType(){
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView$2.class, android.widget.YearPickerView.class, int.class});
    }

    /**
     * findSpecial with this class as special caller yields a handle to the private body typed
     * (YearPickerView$2, YearPickerView, int)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle(){
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,MethodHandles.lookup().findSpecial(android.widget.YearPickerView$2.class, "$$robo$$android_widget_YearPickerView_2$__constructor__", constructorTargetType(), android.widget.YearPickerView$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Leaves out the receiver, which findSpecial prepends.
     */
    private static MethodType constructorTargetType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView.class, int.class});
    }

    /**
     * Same pattern as constructorSite, using cells 3 and 4 with type (YearPickerView$2)void.
     */
    private static void runSite(android.widget.YearPickerView$2 self){
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable ex){ throw Linkage.pass(ex); }
    }

    private static MethodType runType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView$2.class});
    }

    private static MethodHandle runHandle(){
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,MethodHandles.lookup().findSpecial(android.widget.YearPickerView$2.class, "$$robo$$android_widget_YearPickerView_2$run", runTargetType(), android.widget.YearPickerView$2.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Empty parameter list; the receiver added by findSpecial gives runType.
     */
    private static MethodType runTargetType(){
        return MethodType.methodType(void.class, new Class<?>[] {});
    }

    /**
     * Links through InvokeDynamicSupport.bootstrapInit, which takes only lookup, name and type.
     */
    private static java.lang.Object initSite(android.widget.YearPickerView$2 self){
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast gives the call type (YearPickerView$2)Object so invokeExact matches
            // initType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable ex){ throw Linkage.pass(ex); }
    }

    private static MethodHandle initBootstrapHandle(){
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType(){
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType(){
        return MethodType.methodType(Object.class, new Class<?>[] {android.widget.YearPickerView$2.class});
    }    private static final class Linkage {

        /**
         * Slots 0 to 6 hold, in order, the constructor site, bootstrap handle, constructor handle,
         * run site, run handle, init site and init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first compareAndSet wins; callers get whatever the slot holds, so concurrent first
         * calls share one entry.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows the stored error on every call.
         */
        Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * Errors pass through; a non-CallSite result, or a target type differing from args[2],
         * ends as BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(args[2])) return result;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap without a leading Lookup parameter or with fewer than two
         * parameters, then converts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause directly; otherwise picks the error matching the reflective
         * exception type, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());

            return error;
        }

        /**
         * The unchecked cast rethrows any Throwable, checked or not, unchanged; callers write
         * throw pass(ex) so the compiler sees the statement end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
