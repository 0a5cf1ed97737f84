/*
 * Runs a shell command on a background thread and copies the command's standard output into a
 * ParcelFileDescriptor sink, then destroys the process and closes the sink. The constructor stores
 * the command, sink and outer connection before anything else runs. It then sets up per-instance
 * data through an "initializing" call site and routes the constructor body through another call
 * site. run() is routed the same way, to a site built by InvokeDynamicSupport.bootstrap from a
 * handle to the private run body. Linkage caches each call site or handle in one of seven slots,
 * together with any linkage error, so linking is attempted once per slot and a failure is rethrown
 * on later calls.
 */
package android.app;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.io.IoUtils;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UiAutomationConnection$1 extends Thread implements ShadowedObject {
    /**
     * Filled once by $$robo$init from the slot-5 "initializing" call site; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    String command;
    ParcelFileDescriptor sink;
    UiAutomationConnection this$0;

    /**
     * Empty body, but the slot-2 handle binds to this exact name and signature, so renaming or
     * retyping it makes linking fail with NoSuchMethodError.
     */
    private void $$robo$$android_app_UiAutomationConnection_1$__constructor__(UiAutomationConnection connection, String command, ParcelFileDescriptor sink) {
    }

    private final void $$robo$$android_app_UiAutomationConnection_1$run() {
        {
            Process process = null;
            OutputStream output = null;
            InputStream input = null;
            try {
                // Runtime.exec(String) splits the command on whitespace with no shell quoting;
                // only standard output is read below, standard error is not.
                process = Runtime.getRuntime().exec(command);
                input = process.getInputStream();
                output = new FileOutputStream(sink.getFileDescriptor());
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of stream; for 20000
                // bytes of output this writes 8192, 8192, then 3616 bytes.
                while (true) {
                    int count = input.read(buffer);
                    if (count < 0)
                        break;
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // run cannot throw checked exceptions, so I/O failures from exec, read or write
                // are wrapped unchecked.
                throw new RuntimeException("Error running shell command", e);
            } finally {
                // process stays null if exec itself threw, so there is nothing to destroy.
                if (process != null)
                    process.destroy();
                // Quiet closes swallow their own errors, so a failure here does not replace an
                // exception already leaving the try block.
                IoUtils.closeQuietly(output);
                IoUtils.closeQuietly(sink);
            }
        }
    }

    private void __constructor__(UiAutomationConnection connection, String command, ParcelFileDescriptor sink) {
        $$robo$$android_app_UiAutomationConnection_1$__constructor__(connection, command, sink);
    }

    UiAutomationConnection$1(UiAutomationConnection connection, String command, ParcelFileDescriptor sink) {
        super();
        // Fields are assigned before $$robo$init and the dispatched constructor, so whatever those
        // call sites reach already sees them set.
        this$0 = connection;
        this.command = command;
        this.sink = sink;
        $$robo$init();
        callConstructor(this, connection, command, sink);
    }

    @Override
    public void run() {
        // Dispatched through the slot-3 call site rather than calling the private run body
        // directly.
        callRun(this);
    }

    /**
     * Leaves command, sink and the outer reference null; only the per-instance data is set up.
     */
    public UiAutomationConnection$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes setup idempotent: a second call keeps the existing data.
        if (__robo_data__ == null)
            __robo_data__ = initializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(UiAutomationConnection$1 target, UiAutomationConnection connection, String command,
            ParcelFileDescriptor sink) {
        // Two threads may both link here; keep returns whichever result was stored first, so both
        // use the same call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorMethodHandle(), 0),
                        null);
            } catch (LinkageError e) {
                // The error is cached, so every later construction rethrows it without retrying
                // the link.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, connection, command, sink);
        } catch (Throwable thrown) {
            // pass rethrows checked throwables from the target unchanged instead of wrapping them.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor and run sites.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match InvokeDynamicSupport.bootstrap exactly; otherwise findStatic throws
     * NoSuchMethodException, which failure turns into NoSuchMethodError.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Includes the receiver as the first parameter; Linkage.site checks the bootstrapped target
     * against this type.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {UiAutomationConnection$1.class, UiAutomationConnection.class, String.class,
                ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private method without virtual dispatch and
     * prepends the receiver, giving the same type as constructorSiteType.
     */
    private static MethodHandle constructorMethodHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(UiAutomationConnection$1.class,
                        "$$robo$$android_app_UiAutomationConnection_1$__constructor__", constructorMethodType(),
                        UiAutomationConnection$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorMethodType() {
        Class<?>[] parameters = {UiAutomationConnection.class, String.class, ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void callRun(UiAutomationConnection$1 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "run", runSiteType(), invokeSpecialMethodHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {UiAutomationConnection$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle invokeSpecialMethodHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(UiAutomationConnection$1.class, "$$robo$$android_app_UiAutomationConnection_1$run",
                        runMethodType(), UiAutomationConnection$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * No parameters here; findSpecial adds the receiver, yielding (UiAutomationConnection$1)void
     * to match runSiteType.
     */
    private static MethodType runMethodType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses a different bootstrap that takes only lookup, name and type, with no target handle.
     */
    private static Object initializing(UiAutomationConnection$1 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initializingBootstrapMethod(), MethodHandles.lookup(), "initializing", initializingMethodType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The cast to Object is required so invokeExact's call type is
            // (UiAutomationConnection$1)Object, matching initializingMethodType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializingBootstrapMethod() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initializingBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingMethodType() {
        Class<?>[] parameters = {UiAutomationConnection$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run handle,
         * 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored in a slot wins.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot; reading the slot back returns the
            // winner, so a losing thread's result is discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected call-site type; a non-CallSite result or a target of
         * another type is rejected, Errors pass through unchanged and anything else becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap needs at least a Lookup first parameter and one more; the result is
                // passed through an identity handle of the type in arguments[2], which casts it to
                // that class.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is; otherwise the exception type picks the error,
            // e.g. NoSuchMethodException becomes NoSuchMethodError with the same message.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            // The error is freshly created, so initCause cannot fail for having been called
            // before.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
            // RuntimeException return type only lets callers write "throw pass(...)".
            throw (T) thrown;
        }
    }
}
