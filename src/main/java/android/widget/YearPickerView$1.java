/*
 * Handles a click on the year list by reading the clicked position's year from the outer view's
 * adapter, marking that year selected and passing it to the outer view's year listener when one is
 * set. Neither the constructor nor onItemClick runs its body directly. Each calls a static site
 * method that, on first use, asks InvokeDynamicSupport.bootstrap for a CallSite, passing a handle
 * to the private $$robo$$ body, and then invokes whatever target that CallSite holds. The nested
 * Linkage class keeps each handle or call site, or the LinkageError met while building it, in a
 * static slot, so later calls reuse it.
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
 * Item click listener of the year list: selects the clicked year and notifies the listener.
 */
public class YearPickerView$1 implements AdapterView.OnItemClickListener, ShadowedObject {

    /**
     * Empty target that constructorHandle binds for the constructor call site, so the
     * constructor's own work is limited to the field store and init done before the site is
     * reached.
     */
    private void $$robo$$android_widget_YearPickerView_1$__constructor__(android.widget.YearPickerView view) {
    }

    /**
     * Target bound by onItemClickHandle. A null listener only skips the notification; the
     * selection is still changed first.
     */
    private final void $$robo$$android_widget_YearPickerView_1$onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
    {
      int year = this.outer.mAdapter.getYearForPosition(position);
      this.outer.mAdapter.setSelection(year);
      if (this.outer.mOnYearSelectedListener != null) {
        this.outer.mOnYearSelectedListener.onYearChanged(this.outer, year);
      }
    }

    /**
     * Forwards to the $$robo$$ constructor body with the same argument.
     */
    private void __constructor__(android.widget.YearPickerView view) {
        $$robo$$android_widget_YearPickerView_1$__constructor__(view);
    }

    /**
     * outer is stored before $$robo$init and constructorSite, so whatever target the constructor
     * call site reaches already sees the outer view, and __robo_data__ is filled before that site
     * runs.
     */
    YearPickerView$1(YearPickerView view) {
      this.outer = view;
        $$robo$init();
        constructorSite(this, view);
    }

    @Override
    public  void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
        // Goes through cell 3 instead of the private body, so the target chosen by the bootstrap
        // decides what a click does.
        onItemClickSite(this, parent, view, position, id);
    }

    /**
     * Only fills __robo_data__ and leaves outer unset.
     */
    public YearPickerView$1() {
        $$robo$init();
    }

    /**
     * Per-instance object returned by the init call site and exposed through $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;

    protected void $$robo$init() {
        // The null check keeps the first value if init is reached again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }


  /**
   * Outer view whose adapter and listener the click body uses.
   */
  YearPickerView outer;

    /**
     * Links cell 0 on first use; a LinkageError from linking is cached as well, so every later
     * construction rethrows the same error instead of retrying.
     */
    private static void constructorSite(android.widget.YearPickerView$1 self,android.widget.YearPickerView view){
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Arguments reach site in the order lookup, name, type, handle, 0, and site
                // compares the call site's target type with args[2], here constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call to match (YearPickerView$1, YearPickerView)void exactly,
        // which site has already checked; pass rethrows any failure unchanged and unwrapped.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, view);
        } catch (Throwable ex){ throw Linkage.pass(ex); }
    }

    /**
     * Static handle to InvokeDynamicSupport.bootstrap, kept in cell 1 and shared by the
     * constructor and onItemClick sites.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError so the cell and get()
                // deal only in errors.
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

    /**
     * Includes the receiver as first parameter, matching the handle findSpecial returns.
     */
    private static MethodType constructorType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView$1.class, android.widget.YearPickerView.class});
    }

    private static MethodHandle constructorHandle(){
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as special caller gives a non-virtual handle to the
                // private body with the receiver prepended: (YearPickerView$1,
                // YearPickerView)void, equal to constructorType.
                linkage = Linkage.keep(2,MethodHandles.lookup().findSpecial(android.widget.YearPickerView$1.class, "$$robo$$android_widget_YearPickerView_1$__constructor__", constructorTargetType(), android.widget.YearPickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Receiver omitted because findSpecial adds it.
     */
    private static MethodType constructorTargetType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView.class});
    }

    /**
     * parent is the raw AdapterView so the argument types line up with onItemClickType for
     * invokeExact; an int passed for id would not match long.
     */
    private static void onItemClickSite(android.widget.YearPickerView$1 self,android.widget.AdapterView parent,android.view.View view,int position,long id){
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onItemClick", onItemClickType(), onItemClickHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, parent, view, position, id);
        } catch (Throwable ex){ throw Linkage.pass(ex); }
    }

    private static MethodType onItemClickType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.YearPickerView$1.class, android.widget.AdapterView.class, android.view.View.class, int.class, long.class});
    }

    private static MethodHandle onItemClickHandle(){
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,MethodHandles.lookup().findSpecial(android.widget.YearPickerView$1.class, "$$robo$$android_widget_YearPickerView_1$onItemClick", onItemClickTargetType(), android.widget.YearPickerView$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onItemClickTargetType(){
        return MethodType.methodType(void.class, new Class<?>[] {android.widget.AdapterView.class, android.view.View.class, int.class, long.class});
    }

    /**
     * Uses InvokeDynamicSupport.bootstrapInit with only lookup, name and type, so no target handle
     * is supplied here.
     */
    private static java.lang.Object initSite(android.widget.YearPickerView$1 self){
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast makes the call's type (YearPickerView$1)Object, matching initType
            // as invokeExact requires.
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
        return MethodType.methodType(Object.class, new Class<?>[] {android.widget.YearPickerView$1.class});
    }    private static final class Linkage {

        /**
         * Seven static slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * click site, 4 click handle, 5 init site, 6 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; returning the slot's content means racing
         * threads all use that same entry.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached error is rethrown on every call, never cleared.
         */
        Object get() {
            if(error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals args[2]; any
         * non-Error failure is wrapped in BootstrapMethodError, while Errors pass through.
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
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle of the class in args[2], so invoke converts it to that
         * type or throws.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
         * else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // Keeps the underlying cause, or the exception itself when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());

            return error;
        }

        /**
         * The unchecked cast lets a checked Throwable leave a method that declares none; at the
         * call site T is inferred as RuntimeException.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
