/*
 * Removes a Spinner's global layout listener when its dropdown popup is dismissed, under
 * Robolectric. The constructor keeps the popup and the listener to remove. The dismiss body looks
 * up the Spinner's ViewTreeObserver through the popup and unregisters that listener, skipping a
 * null observer. The public constructor and onDismiss forward through site$ methods that link a
 * CallSite once via InvokeDynamicSupport and invoke its target with the receiver first. They reach
 * the private $$robo$$ bodies through findSpecial handles, and links and link failures are cached
 * in static Linkage$ cells shared by all instances.
 */
package android.widget;

import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Spinner$DropdownPopup$3 implements PopupWindow.OnDismissListener, ShadowedObject {
    /**
     * Shadow data that site$2 fetches on the first $$robo$init. Java serialization skips it
     * because it is transient, and $$robo$getData returns it.
     */
    public transient Object __robo_data__;
    /**
     * The layout listener that onDismiss unregisters; it stays null after the no-argument
     * constructor.
     */
    ViewTreeObserver.OnGlobalLayoutListener val$layoutListener;
    /**
     * The popup whose Spinner supplies the observer; it stays null after the no-argument
     * constructor.
     */
    Spinner.DropdownPopup this$1;

    /**
     * Empty constructor body; handle$1 binds to it and hands it to the bootstrap with the
     * constructor call site's name and type.
     */
    private void $$robo$$android_widget_Spinner_DropdownPopup_3$__constructor__(Spinner.DropdownPopup popup,
            ViewTreeObserver.OnGlobalLayoutListener listener) {}

    /**
     * Dismiss body reached through the handle from handle$2.
     */
    private final void $$robo$$android_widget_Spinner_DropdownPopup_3$onDismiss() {
        // The observer is fetched at dismiss time rather than stored, so the listener is removed
        // from whichever observer the Spinner has then.
        ViewTreeObserver vto = this$1.this$0.getViewTreeObserver();
        // A null observer means nothing is removed and the body does nothing else.
        if (vto != null) {
            vto.removeOnGlobalLayoutListener(val$layoutListener);
        }
    }

    private void __constructor__(Spinner.DropdownPopup popup, ViewTreeObserver.OnGlobalLayoutListener listener) {
        $$robo$$android_widget_Spinner_DropdownPopup_3$__constructor__(popup, listener);
    }

    /**
     * The fields are set first, then the shadow data is fetched, then the constructor body is
     * dispatched, so that body sees the fields and __robo_data__ already in place.
     */
    Spinner$DropdownPopup$3(Spinner.DropdownPopup popup, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this$1 = popup;
        val$layoutListener = listener;
        $$robo$init();
        site$0(this, popup, listener);
    }

    @Override
    public void onDismiss() {
        // Forwards each dismiss to the call site in cell 3 rather than running the body here.
        site$1(this);
    }

    /**
     * Dispatches no constructor body and leaves both captured fields null; only the shadow data is
     * set up.
     */
    public Spinner$DropdownPopup$3() {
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
    private static void site$0(Spinner$DropdownPopup$3 self, Spinner.DropdownPopup popup,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Cell 0 holds the constructor CallSite or its link error, and is linked by the first
        // caller only.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, type$1, the body handle and 0.
                // site() rejects the result unless its target type equals type$1.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // BootstrapMethodError from site() and the reflective errors from handle$0 or
                // handle$1 are LinkageErrors, so they are cached and every later constructor call
                // rethrows them.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // get() sits inside the try, so a cached error is rethrown through pass. The argument
        // types must match type$1 exactly for invokeExact.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, popup, listener);
        } catch (Throwable thrown) {
            // The target's exceptions, checked or not, propagate unwrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Shared by site$0 and site$1 through cell 1, so the bootstrap is looked up once per class.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective failure is mapped to a LinkageError before caching.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match InvokeDynamicSupport.bootstrap's signature exactly, or cell 1 caches a
     * NoSuchMethodError.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because site$0 passes self first.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {Spinner$DropdownPopup$3.class, Spinner.DropdownPopup.class,
                ViewTreeObserver.OnGlobalLayoutListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and prepends the
                // receiver. type$2, (DropdownPopup, OnGlobalLayoutListener)void, becomes
                // (Spinner$DropdownPopup$3, DropdownPopup, OnGlobalLayoutListener)void, which
                // equals type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Spinner$DropdownPopup$3.class,
                        "$$robo$$android_widget_Spinner_DropdownPopup_3$__constructor__", type$2(),
                        Spinner$DropdownPopup$3.class), null);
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
        Class<?>[] parameters = {Spinner.DropdownPopup.class, ViewTreeObserver.OnGlobalLayoutListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches onDismiss through Robolectric's invokedynamic bootstrap.
    private static void site$1(Spinner$DropdownPopup$3 self) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Linked like the constructor site, but with the name onDismiss, type$3 and
                // handle$2.
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onDismiss", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        // Only self is passed, matching type$3.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {Spinner$DropdownPopup$3.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Spinner$DropdownPopup$3.class,
                        "$$robo$$android_widget_Spinner_DropdownPopup_3$onDismiss", type$4(),
                        Spinner$DropdownPopup$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * An empty parameter list; adding the receiver yields (Spinner$DropdownPopup$3)void, equal to
     * type$3.
     */
    private static MethodType type$4() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    // Obtains the shadow data for a new instance.
    private static Object site$2(Spinner$DropdownPopup$3 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // Uses bootstrapInit, whose three-parameter type$5 takes no body handle and no
                // int.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast keeps the symbolic return type equal to the Object in type$6.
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
        Class<?>[] parameters = {Spinner$DropdownPopup$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, once per cell.
    private static final class Linkage$ {
        /**
         * One cell for each of the seven indices 0 to 6 used by the site$ and handle$ methods.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Because compareAndSet only replaces null, the first stored result wins, and a thread
            // that loses a race returns the winner's entry.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link stays failed; each later get rethrows the same error.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // This exception and WrongMethodTypeException are not Errors, so they end up
                    // wrapped in BootstrapMethodError below.
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType, which follows the lookup and the name.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors from the bootstrap pass through unwrapped.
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
         * Example: IllegalAccessException with no cause becomes an IllegalAccessError caused by
         * that exception. Unlisted reflective types fall back to IncompatibleClassChangeError.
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
            // The cast erases to Throwable, so the original is thrown unchanged and the method
            // never returns; callers write throw pass(...) to end the path.
            throw (T) thrown;
        }
    }
}
