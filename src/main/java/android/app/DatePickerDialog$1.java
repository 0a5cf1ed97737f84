/*
 * Routes a date picker's validation callback to the enclosing DatePickerDialog, enabling its
 * positive button when the date is valid and disabling it otherwise. Both the constructor and
 * onValidationChanged are dispatched through call sites that are bootstrapped lazily. The
 * one-argument constructor stores the dialog, fills __robo_data__ through linkInit, and then runs
 * the constructor call site. onValidationChanged goes through linkValidationChanged to the private
 * method that toggles the button. Each link method reads one slot of Link.cells, builds the call
 * site or method handle on first use, and caches either the result or its LinkageError so later
 * calls reuse it.
 */
package android.app;

import android.widget.Button;
import android.widget.DatePicker;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"unchecked", "deprecation", "all"})
public class DatePickerDialog$1 implements DatePicker.ValidationCallback, ShadowedObject {
    // Holds whatever the init call site returns for this instance; it is transient, so Java
    // serialization skips it.
    public transient Object __robo_data__;
    // Enclosing dialog whose positive button is toggled; the one-argument constructor sets it
    // before any linking, so the callback body can reach it.
    DatePickerDialog this$0;

    // Empty body; constructorHandle binds this method as the handle that is passed to the
    // bootstrap for the constructor call site.
    private void $$robo$$android_app_DatePickerDialog_1$__constructor__(DatePickerDialog dialog) {
    }

    // Callback work: fetches the dialog's positive button and sets its enabled state to valid, so
    // false greys the button out and true enables it again; if getButton returns null, nothing is
    // changed.
    private final void $$robo$$android_app_DatePickerDialog_1$onValidationChanged(boolean valid) {
        Button button = this.this$0.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(valid);
        }
    }

    private void __constructor__(DatePickerDialog dialog) {
        $$robo$$android_app_DatePickerDialog_1$__constructor__(dialog);
    }

    // Initializes only the data field; this$0 is left unset here.
    public DatePickerDialog$1() {
        $$robo$init();
    }

    // The null guard keeps an existing data value, so a second call does not run the init call
    // site again.
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and method handles, cached once per slot.
    private static final class Link {
        /**
         * Seven slots, one per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor
         * handle, 3 validation site, 4 validation handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Link> cells = new AtomicReferenceArray(7);
        /**
         * Only one of error and value is meaningful, because keep is called either with a value
         * and null or with null and a failure.
         */
        final LinkageError error;
        final Object value;

        Link(Object value, LinkageError error2) {
            this.value = value;
            this.error = error2;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link at once the first store
         * wins and both get that same Link back. A stored failure is permanent, so a slot that
         * failed once never retries the lookup.
         */
        static Link keep(int cell, Object v, LinkageError e) {
            cells.compareAndSet(cell, null, new Link(v, e));
            return (Link) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args follows the bootstrap's parameter order, so args[2] is the expected MethodType, and
         * the target of the returned CallSite must have exactly that type. Errors pass through
         * unchanged; any other throwable, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object cs = boot.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) cs).getTarget().type().equals(args[2])) {
                    return cs;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. It passes the result through an identity handle for the class in args[2], so
         * a result of another class fails the conversion and ends as BootstrapMethodError.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise each later instanceof check overrides
         * the IncompatibleClassChangeError default: for example, a NoSuchMethodException with
         * message m becomes NoSuchMethodError(m). The new error's cause is the exception's own
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        // Rethrows any throwable unchanged without requiring a checked declaration.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast converts nothing. The RuntimeException return type lets callers
            // write throw Link.pass(th), so the compiler sees the path end.
            throw (T) t;
        }
    }

    // On first use, slot 0 is bootstrapped with the name "__constructor__", constructorType, the
    // handle from constructorHandle and the int 0. A LinkageError from any of these steps,
    // including one rethrown from slot 1 or 2, is cached in slot 0.
    private static void linkConstructor(DatePickerDialog$1 that, DatePickerDialog dialog) {
        Link link = (Link) Link.cells.get(0);
        if (link == null) {
            try {
                link = Link.keep(0, Link.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                link = Link.keep(0, null, e);
            }
        }
        // invokeExact needs the static types to match the call site type (DatePickerDialog$1,
        // DatePickerDialog)void exactly; anything the target throws is rethrown unchanged through
        // Link.pass.
        try {
            ((CallSite) link.get()).getTarget().invokeExact(that, dialog);
        } catch (Throwable th) {
            throw Link.pass(th);
        }
    }

    // InvokeDynamicSupport.bootstrap is looked up only once. A ReflectiveOperationException goes
    // through Link.failure, so a method that cannot be found or accessed is stored and rethrown as
    // the matching LinkageError.
    private static MethodHandle bootstrapMethod() {
        Link link = (Link) Link.cells.get(1);
        if (link == null) {
            try {
                link = Link.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Link.keep(1, null, Link.failure(e));
            } catch (LinkageError e2) {
                link = Link.keep(1, null, e2);
            }
        }
        return (MethodHandle) link.get();
    }

    // Must match the signature of InvokeDynamicSupport.bootstrap for findStatic to succeed;
    // otherwise slot 1 caches a NoSuchMethodError.
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[2];
        parameters[0] = DatePickerDialog$1.class;
        parameters[1] = DatePickerDialog.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // With this class as the special caller, findSpecial returns a handle that takes the receiver
    // first. Its type is therefore (DatePickerDialog$1, DatePickerDialog)void, which equals
    // constructorType, even though robolectricConstructorType lists only the dialog.
    private static MethodHandle constructorHandle() {
        Link link = (Link) Link.cells.get(2);
        if (link == null) {
            try {
                link = Link.keep(2, MethodHandles.lookup().findSpecial(DatePickerDialog$1.class, "$$robo$$android_app_DatePickerDialog_1$__constructor__", robolectricConstructorType(), DatePickerDialog$1.class), null);
            } catch (ReflectiveOperationException e) {
                link = Link.keep(2, null, Link.failure(e));
            } catch (LinkageError e2) {
                link = Link.keep(2, null, e2);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(Void.TYPE, DatePickerDialog.class);
    }

    // Order matters: this$0 is stored first, __robo_data__ next, and only then does the
    // constructor call site run.
    DatePickerDialog$1(DatePickerDialog datePickerDialog) {
        this.this$0 = datePickerDialog;
        $$robo$init();
        linkConstructor(this, datePickerDialog);
    }

    @Override
    public void onValidationChanged(boolean valid) {
        linkValidationChanged(this, valid);
    }

    // Uses the same pattern as linkConstructor, but with slots 3 and 4; the static types
    // (DatePickerDialog$1, boolean) and the void result of invokeExact must equal
    // validationChangedType.
    private static void linkValidationChanged(DatePickerDialog$1 that, boolean valid) {
        Link link = (Link) Link.cells.get(3);
        if (link == null) {
            try {
                link = Link.keep(3, Link.site(bootstrapMethod(), MethodHandles.lookup(), "onValidationChanged", validationChangedType(), validationChangedHandle(), 0), null);
            } catch (LinkageError e) {
                link = Link.keep(3, null, e);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(that, valid);
        } catch (Throwable th) {
            throw Link.pass(th);
        }
    }

    // Receiver-first form of booleanVoidType, matching the handle type that findSpecial produces
    // in validationChangedHandle.
    private static MethodType validationChangedType() {
        Class[] parameters = new Class[2];
        parameters[0] = DatePickerDialog$1.class;
        parameters[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle validationChangedHandle() {
        Link link = (Link) Link.cells.get(4);
        if (link == null) {
            try {
                link = Link.keep(4, MethodHandles.lookup().findSpecial(DatePickerDialog$1.class, "$$robo$$android_app_DatePickerDialog_1$onValidationChanged", booleanVoidType(), DatePickerDialog$1.class), null);
            } catch (ReflectiveOperationException e) {
                link = Link.keep(4, null, Link.failure(e));
            } catch (LinkageError e2) {
                link = Link.keep(4, null, e2);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType booleanVoidType() {
        return MethodType.methodType(Void.TYPE, Boolean.TYPE);
    }

    // Uses a separate bootstrap, bootstrapInit from slot 6, with only the name "initializing" and
    // initType, and no handle or int. It returns whatever the target yields for this instance,
    // which becomes __robo_data__.
    private static Object linkInit(DatePickerDialog$1 that) {
        Link link = (Link) Link.cells.get(5);
        if (link == null) {
            try {
                link = Link.keep(5, Link.site(initBootstrapMethod(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                link = Link.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) link.get()).getTarget().invokeExact(that);
        } catch (Throwable th) {
            throw Link.pass(th);
        }
    }

    private static MethodHandle initBootstrapMethod() {
        Link link = (Link) Link.cells.get(6);
        if (link == null) {
            try {
                link = Link.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Link.keep(6, null, Link.failure(e));
            } catch (LinkageError e2) {
                link = Link.keep(6, null, e2);
            }
        }
        return (MethodHandle) link.get();
    }

    // Three parameters returning CallSite, matching the three arguments that linkInit passes after
    // the bootstrap handle.
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, DatePickerDialog$1.class);
    }
}
