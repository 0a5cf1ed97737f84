/*
 * Relays a time picker's validation result to the enclosing dialog's positive button, enabling it
 * when the time is valid and disabling it otherwise. Construction and onValidationChanged do not
 * run their bodies directly. Each routes through a static helper that links a CallSite via
 * InvokeDynamicSupport's bootstrap methods, handing over a special handle to the matching $$robo$$
 * method, and then invokes the site's target with exact types. Resolved sites and handles are kept
 * in the shared Linkage cells, so later calls reuse the first stored result, and a stored link
 * failure is rethrown on every later use.
 */
package android.app;

import android.widget.Button;
import android.widget.TimePicker;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerDialog$1 implements TimePicker.ValidationCallback, ShadowedObject {
    /**
     * Per-instance object returned by the init site; once non-null it is kept, and $$robo$getData
     * returns it.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing dialog whose positive button is toggled; the one-argument constructor assigns it
     * before any site runs.
     */
    TimePickerDialog this$0;

    /**
     * Target handed to the constructor call site through constructorHandle; its body is empty.
     */
    private void $$robo$$android_app_TimePickerDialog_1$__constructor__(TimePickerDialog timePickerDialog) {
    }

    private final void $$robo$$android_app_TimePickerDialog_1$onValidationChanged(boolean valid) {
        // A dialog whose positive button has not been created yet returns null, and then nothing
        // is toggled.
        Button button = this.this$0.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(valid);
        }
    }

    private void __constructor__(TimePickerDialog timePickerDialog) {
        $$robo$$android_app_TimePickerDialog_1$__constructor__(timePickerDialog);
    }

    /**
     * Order matters: the outer reference is stored first, then $$robo$init fills __robo_data__,
     * and only then is the constructor site invoked with the same dialog.
     */
    TimePickerDialog$1(TimePickerDialog this$0) {
        this.this$0 = this$0;
        $$robo$init();
        siteConstructor(this, this$0);
    }

    @Override
    public void onValidationChanged(boolean valid) {
        // The handle to the $$robo$$ body is passed to the bootstrap, and whatever target the
        // resulting site holds is invoked with this instance and the flag.
        siteValidationChanged(this, valid);
    }

    /**
     * Runs only the init step; this$0 stays null and the constructor site is not invoked.
     */
    public TimePickerDialog$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the first data object rather than linking or
        // creating another.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void siteConstructor(TimePickerDialog$1 self, TimePickerDialog timePickerDialog) {
        // Slot 0 caches the constructor CallSite, linked on first use with lookup, name, type, the
        // special handle and a trailing 0. A LinkageError is stored in the slot instead, so
        // result.get() rethrows it on this and every later call.
        final Linkage cached = Linkage.cells.get(0);
        Linkage result = cached;
        if (cached == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite executable = (CallSite) result.get();
            // invokeExact requires the static types (TimePickerDialog$1, TimePickerDialog)void to
            // match the site's type exactly, which Linkage.site checked when linking.
            executable.getTarget().invokeExact(self, timePickerDialog);
            return;
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
        // onValidationChanged sites. A failed lookup is turned into a LinkageError by failure and
        // cached.
        final Linkage cached = Linkage.cells.get(1);
        Linkage result = cached;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                result = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException invalid) {
                result = Linkage.keep(1, null, Linkage.failure(invalid));
            } catch (LinkageError error) {
                result = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's (Lookup, String, MethodType, MethodHandle, int)CallSite
        // signature, or findStatic fails and slot 1 keeps the error.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{TimePickerDialog$1.class, TimePickerDialog.class});
    }

    private static MethodHandle constructorHandle() {
        final Linkage cached = Linkage.cells.get(2);
        Linkage result = cached;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // body, with the receiver prepended. Its type becomes (TimePickerDialog$1,
                // TimePickerDialog)void, the same as constructorType.
                result = Linkage.keep(2, lookup.findSpecial(TimePickerDialog$1.class, "$$robo$$android_app_TimePickerDialog_1$__constructor__", constructorImplType(), TimePickerDialog$1.class), null);
            } catch (ReflectiveOperationException invalid) {
                result = Linkage.keep(2, null, Linkage.failure(invalid));
            } catch (LinkageError error) {
                result = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{TimePickerDialog.class});
    }

    private static void siteValidationChanged(TimePickerDialog$1 self, boolean valid) {
        // Same pattern as siteConstructor, using slot 3 and the site type (TimePickerDialog$1,
        // boolean)void.
        final Linkage cached = Linkage.cells.get(3);
        Linkage result = cached;
        if (cached == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onValidationChanged", validationChangedType(), validationChangedHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite executable = (CallSite) result.get();
            executable.getTarget().invokeExact(self, valid);
            return;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType validationChangedType() {
        return MethodType.methodType(Void.TYPE, new Class[]{TimePickerDialog$1.class, Boolean.TYPE});
    }

    private static MethodHandle validationChangedHandle() {
        final Linkage cached = Linkage.cells.get(4);
        Linkage result = cached;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Slot 4: after the receiver is prepended, the handle type is (TimePickerDialog$1,
                // boolean)void, matching validationChangedType.
                result = Linkage.keep(4, lookup.findSpecial(TimePickerDialog$1.class, "$$robo$$android_app_TimePickerDialog_1$onValidationChanged", validationChangedImplType(), TimePickerDialog$1.class), null);
            } catch (ReflectiveOperationException invalid) {
                result = Linkage.keep(4, null, Linkage.failure(invalid));
            } catch (LinkageError error) {
                result = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType validationChangedImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Boolean.TYPE});
    }

    private static Object siteInit(TimePickerDialog$1 self) {
        // Slot 5 links the init site through bootstrapInit with only lookup, the name
        // "initializing" and the type. The object its target returns becomes __robo_data__.
        final Linkage cached = Linkage.cells.get(5);
        Linkage result = cached;
        if (cached == null) {
            try {
                result = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                result = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite executable = (CallSite) result.get();
            return (Object) executable.getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Slot 6 holds the bootstrapInit handle, whose three-parameter type differs from the slot
        // 1 bootstrap.
        final Linkage cached = Linkage.cells.get(6);
        Linkage result = cached;
        if (cached == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                result = Linkage.keep(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException invalid) {
                result = Linkage.keep(6, null, Linkage.failure(invalid));
            } catch (LinkageError error) {
                result = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{TimePickerDialog$1.class});
    }

    // One lazily filled cell per call site or handle; a link failure is stored and rethrown on each use.
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6 by the helpers above. Each starts null and, through keep, is
         * written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet writes only an empty slot, so when two threads link at once the first
            // stored Linkage wins and both return it. The other result is dropped.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // Because the same stored error is thrown on each use, a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle maker, Object... arguments) {
            try {
                Object made = maker.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType, so a site whose target type
                    // differs is rejected. For example, the constructor site must be
                    // (TimePickerDialog$1, TimePickerDialog)void.
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle maker, Object... arguments) {
            try {
                if (maker.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (maker.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(maker.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException invalid) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError, each with the same message.
            if (invalid.getCause() instanceof LinkageError) {
                return (LinkageError) invalid.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(invalid.getMessage());
            if (invalid instanceof IllegalAccessException) {
                e = new IllegalAccessError(invalid.getMessage());
            }
            if (invalid instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(invalid.getMessage());
            }
            if (invalid instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(invalid.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            e.initCause(invalid.getCause() == null ? invalid : invalid.getCause());
            return e;
        }

        // Rethrows any throwable unchecked; never returns normally.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so checked throwables escape without a throws clause. The
            // RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
