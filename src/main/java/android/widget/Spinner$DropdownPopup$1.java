/*
 * Handles a click on a row of a Spinner's dropdown popup under Robolectric. The click selects that
 * position in the Spinner, reports it to the Spinner's item click listener when one is set, and
 * then dismisses the popup. The public constructor and onItemClick do not run their bodies inline.
 * Each forwards through a site$ method that links a CallSite once via InvokeDynamicSupport, then
 * invokes its target with the receiver as the first argument. The real bodies are the private
 * $$robo$$ methods, reached through findSpecial handles, and every link or link failure is cached
 * in the static Linkage$ cells shared by all instances.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Spinner$DropdownPopup$1 implements AdapterView.OnItemClickListener, ShadowedObject {
    /**
     * Shadow data that site$2 fetches on the first $$robo$init. Java serialization skips it
     * because it is transient, and $$robo$getData returns it.
     */
    public transient Object __robo_data__;
    /**
     * The Spinner passed to the constructor; the click body reaches its Spinner through
     * this$1.this$0 instead.
     */
    Spinner val$this$0;
    /**
     * The popup owning this listener; the click body reads the Spinner, the adapter and dismiss
     * through it. It stays null after the no-argument constructor.
     */
    Spinner.DropdownPopup this$1;

    /**
     * Empty constructor body; handle$1 binds to it and hands it to the bootstrap together with the
     * constructor call site's name and type.
     */
    private void $$robo$$android_widget_Spinner_DropdownPopup_1$__constructor__(Spinner.DropdownPopup popup,
            Spinner spinner) {}

    /**
     * Click body reached through the handle from handle$2: it selects, notifies, then closes. The
     * id argument is never read; the id reported comes from the popup's adapter.
     */
    private final void $$robo$$android_widget_Spinner_DropdownPopup_1$onItemClick(AdapterView parent, View v,
            int position, long id) {
        this$1.this$0.setSelection(position);
        // Only performItemClick depends on a listener being set; selection above and dismiss below
        // happen either way. Example: clicking row 3 with no listener still selects 3 and closes
        // the popup.
        if (this$1.this$0.mOnItemClickListener != null) {
            // For position 3, the id passed on is this$1.mAdapter.getItemId(3), looked up fresh at
            // click time.
            this$1.this$0.performItemClick(v, position, this$1.mAdapter.getItemId(position));
        }
        // Dismissing last means selection and the listener call both happen while the popup is
        // still showing.
        this$1.dismiss();
    }

    private void __constructor__(Spinner.DropdownPopup popup, Spinner spinner) {
        $$robo$$android_widget_Spinner_DropdownPopup_1$__constructor__(popup, spinner);
    }

    /**
     * The fields are set first, then the shadow data is fetched, then the constructor body is
     * dispatched, so the dispatched body runs on an instance whose fields and __robo_data__ are
     * already in place.
     */
    Spinner$DropdownPopup$1(Spinner.DropdownPopup popup, Spinner spinner) {
        this$1 = popup;
        val$this$0 = spinner;
        $$robo$init();
        site$0(this, popup, spinner);
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Forwards each click to the call site in cell 3 rather than running the body here.
        site$1(this, parent, v, position, id);
    }

    /**
     * Leaves this$1 and val$this$0 null and dispatches no constructor body; only the shadow data
     * is set up.
     */
    public Spinner$DropdownPopup$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check fetches shadow data once per instance; only a null result from site$2
        // would let a later call fetch again.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor through Robolectric's invokedynamic bootstrap.
    private static void site$0(Spinner$DropdownPopup$1 self, Spinner.DropdownPopup popup, Spinner spinner) {
        // Cell 0 holds the constructor CallSite or the error from linking it. The first caller
        // links it and later callers reuse the result.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, type$1, the body handle and 0.
                // site() rejects the result unless its target type equals type$1.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // BootstrapMethodError from site() and a NoSuchMethodError or similar from
                // handle$0 or handle$1 are all LinkageErrors, so they are cached here and every
                // later constructor call rethrows the same error.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // get() sits inside the try, so a cached link error is rethrown through pass. invokeExact
        // needs the static argument types to match type$1 exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, popup, spinner);
        } catch (Throwable thrown) {
            // Exceptions from the target, checked or not, propagate unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Shared by site$0 and site$1 through cell 1, so the bootstrap method is looked up once per
     * class.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, so the cell only ever
                // stores a LinkageError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match InvokeDynamicSupport.bootstrap's signature exactly; otherwise findStatic fails
     * and cell 1 caches a NoSuchMethodError.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because site$0 passes self as the first argument.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Spinner$DropdownPopup$1.class, Spinner.DropdownPopup.class, Spinner.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver. type$2, (DropdownPopup, Spinner)void,
                // becomes (Spinner$DropdownPopup$1, DropdownPopup, Spinner)void, which equals
                // type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Spinner$DropdownPopup$1.class,
                        "$$robo$$android_widget_Spinner_DropdownPopup_1$__constructor__", type$2(),
                        Spinner$DropdownPopup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lacks the receiver because findSpecial adds it.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {Spinner.DropdownPopup.class, Spinner.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches onItemClick through Robolectric's invokedynamic bootstrap.
    private static void site$1(Spinner$DropdownPopup$1 self, AdapterView parent, View v, int position, long id) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Linked the same way as the constructor site, but with the name onItemClick,
                // type$3 and handle$2.
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onItemClick", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        // The argument types must match type$3 exactly, including int position and long id, or
        // invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, parent, v, position, id);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Spinner$DropdownPopup$1.class, AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // As in handle$1, adding the receiver to type$4, (AdapterView, View, int,
                // long)void, yields type$3.
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Spinner$DropdownPopup$1.class,
                        "$$robo$$android_widget_Spinner_DropdownPopup_1$onItemClick", type$4(),
                        Spinner$DropdownPopup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {AdapterView.class, View.class, int.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Obtains the shadow data for a new instance.
    private static Object site$2(Spinner$DropdownPopup$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // Uses bootstrapInit, whose three-parameter signature type$5 takes no body handle
                // and no int.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast keeps the call's symbolic return type equal to the Object in
            // type$6.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {Spinner$DropdownPopup$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, once per cell.
    private static final class Linkage$ {
        /**
         * Seven cells cover indices 0 to 6: constructor site, bootstrap handle, constructor body
         * handle, click site, click body handle, init site and bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Because compareAndSet only replaces null, the first stored result wins. A thread
            // that loses a race returns the winner's entry, so every thread uses one CallSite or
            // one error per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link stays failed; each later get rethrows the same cached error.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                    // below wraps them in BootstrapMethodError.
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType, which follows the lookup and the name.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors from the bootstrap, LinkageErrors included, pass through unwrapped.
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
         * Example: if findSpecial cannot find the body, it throws NoSuchMethodException with no
         * cause, which becomes a NoSuchMethodError whose cause is that exception. Any other
         * reflective type falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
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

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast erases to Throwable, so the original is thrown unchanged and the
            // method never returns. The RuntimeException return type lets callers write throw
            // pass(...) so the compiler sees the path end.
            throw (T) thrown;
        }
    }
}
