/*
 * A Handler tied to a ProgressDialog that, on each message, rewrites two texts reached through the
 * dialog, using the progress and maximum read through it. The constructor, handleMessage and the
 * per-instance data each go through a static link method. That method lazily gets a CallSite from
 * InvokeDynamicSupport, caches it or its linking error in Linkage.cells, and invokes its target
 * with the call's exact arguments. The handleMessage body sits in a private $$robo$$ method whose
 * handle is handed to the bootstrap. The dialog is stored in a field before any site runs, so that
 * body can read it.
 */
package android.app;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ProgressDialog$1 extends Handler implements ShadowedObject {
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    ProgressDialog progressDialog;
    public transient Object __robo_data__;

    /**
     * Empty body reached through the constructor call site; the constructor itself has already
     * stored the dialog.
     */
    private void $$robo$$android_app_ProgressDialog_1$__constructor__(ProgressDialog dialog) {
    }

    /**
     * Body of handleMessage. Both texts are rewritten on every message, and each one is set to ""
     * when its format string or formatter is null.
     */
    private final void $$robo$$android_app_ProgressDialog_1$handleMessage(Message msg) {
        super.handleMessage(msg);
        int progress = ProgressDialog.access$000(this.progressDialog).getProgress();
        int max = ProgressDialog.access$000(this.progressDialog).getMax();
        // The format gets progress first and max second. For example, "%1$d/%2$d" with progress 30
        // and max 120 gives "30/120".
        if (ProgressDialog.access$100(this.progressDialog) != null) {
            String format = ProgressDialog.access$100(this.progressDialog);
            ProgressDialog.access$200(this.progressDialog).setText(String.format(format, Integer.valueOf(progress), Integer.valueOf(max)));
        } else {
            ProgressDialog.access$200(this.progressDialog).setText("");
        }
        if (ProgressDialog.access$300(this.progressDialog) != null) {
            // Double division, so progress 30 and max 120 give 0.25. With max 0 the value is
            // Infinity, or NaN when progress is also 0, and no exception is raised.
            double percent = (double) progress / max;
            // The formatted percent is wrapped in a SpannableString so a style span can be
            // attached to it.
            SpannableString tmp = new SpannableString(ProgressDialog.access$300(this.progressDialog).format(percent));
            // Bolds the whole formatted text.
            tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ProgressDialog.access$400(this.progressDialog).setText(tmp);
            // Returning here skips the clearing line below, which runs only when there is no
            // formatter.
            return;
        }
        ProgressDialog.access$400(this.progressDialog).setText("");
    }

    private void __constructor__(ProgressDialog dialog) {
        $$robo$$android_app_ProgressDialog_1$__constructor__(dialog);
    }

    ProgressDialog$1(ProgressDialog dialog) {
        super();
        // The field is assigned before linking, so it is set before any call site runs.
        this.progressDialog = dialog;
        // Data is fetched before the constructor call site runs.
        $$robo$init();
        linkConstructor(this, dialog);
    }

    @Override // android.os.Handler
    public void handleMessage(Message msg) {
        // Message dispatch goes through the call site in cell 3 rather than straight to the
        // private body.
        linkHandleMessage(this, msg);
    }

    /**
     * Only fetches per-instance data. No dialog is stored, so progressDialog stays null and the
     * constructor call site is never run.
     */
    public ProgressDialog$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first data object when $$robo$init runs more than once.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor site, typed (ProgressDialog$1, ProgressDialog)void. The
     * bootstrap gets lookup, name, that type, the body handle and 0. A LinkageError raised while
     * linking is cached and rethrown on every later construction.
     */
    private static void linkConstructor(ProgressDialog$1 self, ProgressDialog dialog) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        // Whatever the target throws is rethrown unchanged through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, dialog);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by the constructor and handleMessage sites. Lookup
     * failures are mapped by Linkage.failure and cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The parameter order must match what Linkage.site passes after the handle: lookup, name, site
     * type, body handle, int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType((Class<?>) CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ProgressDialog$1.class, ProgressDialog.class});
    }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver,
     * turning (ProgressDialog)void into the (ProgressDialog$1, ProgressDialog)void that
     * constructorType requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ProgressDialog$1.class, "$$robo$$android_app_ProgressDialog_1$__constructor__", dialogType(), ProgressDialog$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType dialogType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ProgressDialog.class});
    }

    /**
     * Cell 3 caches the handleMessage site and cell 4 the handle to its private body. Both are
     * linked on the first message and reused afterwards.
     */
    private static void linkHandleMessage(ProgressDialog$1 self, Message msg) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageSiteType(), handleMessageHandle(), 0), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, msg);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodType handleMessageSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ProgressDialog$1.class, Message.class});
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The handle's type gains the receiver, becoming (ProgressDialog$1, Message)void
                // to match handleMessageSiteType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ProgressDialog$1.class, "$$robo$$android_app_ProgressDialog_1$handleMessage", messageType(), ProgressDialog$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType messageType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Message.class});
    }

    /**
     * Cell 5 holds the data site, linked through the bootstrapInit handle in cell 6 with only
     * lookup, name and type.
     */
    private static Object linkInitializing(ProgressDialog$1 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(5, null, err);
            }
        }
        try {
            // The (Object) cast fixes the invokeExact return type to Object, which
            // initializingType requires for an exact match.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType((Class<?>) CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{ProgressDialog$1.class});
    }

    /** Caches a linked call site or method handle per cell, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one per cached site or handle used in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        /**
         * Only the first entry stored in a cell survives. Racing threads all get that entry back,
         * and a cached error is never replaced by a later success.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on each call instead of returning a value, so a failed cell
         * fails the same way every time.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        Linkage(Object value, LinkageError e) {
            this.value = value;
            this.error = e;
        }

        /**
         * The result must be a CallSite whose target type equals the site type in args[2]. Errors
         * are rethrown unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bmh, Object... args) {
            try {
                Object result = bmh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        static Object constant(MethodHandle bmh, Object... args) {
            try {
                if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bmh.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(result);
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
         * illegal access, missing method and missing field each get their own error, and the rest,
         * such as ClassNotFoundException, get IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original's cause if present, else the original exception.
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }

        // Rethrows any throwable without it having to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // Never returns. The RuntimeException return type only lets callers write throw
            // Linkage.pass(err), and T is inferred as unchecked there.
            throw (T) err;
        }
    }
}
