/*
 * A Thread subclass that, when run, calls dump on a Binder with a file descriptor, a PrintWriter
 * and an argument array, then flushes the writer. The five-argument constructor stores those
 * values, hands the string to Thread as the thread name, fills __robo_data__ through the
 * bootstrapInit-linked site and then runs the linked constructor site. run() goes through runSite,
 * whose fallback is the private dump body. Linked call sites, handles and linkage failures are
 * stored once per slot in the static Linkage.cells array that every instance shares.
 */
package android.os;

import java.lang.invoke.MethodHandles;

public class Binder$1 extends java.lang.Thread implements org.robolectric.internal.bytecode.ShadowedObject
{

/**
 * The finally flushes pw even when dump throws, so anything already written reaches the writer
 * before the exception propagates. With null owner or pw, as after the no-argument constructor,
 * this throws NullPointerException.
 */
private final void $$robo$$android_os_Binder_1$run() {
try {
owner.dump(fd, pw, args);
} finally {
pw.flush();
}
}

private void __constructor__(android.os.Binder binder, java.lang.String string, java.io.FileDescriptor fileDescriptor, java.io.PrintWriter printWriter, java.lang.String[] strings){
    $$robo$$android_os_Binder_1$__constructor__(binder, string, fileDescriptor, printWriter, strings);
}

/**
 * Empty, because the Java constructor has already assigned all four fields before the site runs.
 */
private void $$robo$$android_os_Binder_1$__constructor__(android.os.Binder binder, java.lang.String string, java.io.FileDescriptor fileDescriptor, java.io.PrintWriter printWriter, java.lang.String[] strings) {
}

transient public java.lang.Object __robo_data__;

/**
 * These four fields are set only by the five-argument constructor and are read by the run body.
 */
android.os.Binder owner;
java.io.FileDescriptor fd;
java.io.PrintWriter pw;
java.lang.String[] args;

/**
 * Fields are assigned before $$robo$init and constructorSite, so they already hold the passed
 * values when any linked code runs.
 */
Binder$1(android.os.Binder binder, java.lang.String string, java.io.FileDescriptor fileDescriptor, java.io.PrintWriter printWriter, java.lang.String[] strings) {
// Thread(String) makes string the name of this thread.
super(string);
owner = binder;
fd = fileDescriptor;
pw = printWriter;
args = strings;
$$robo$init();
constructorSite(this, binder, string, fileDescriptor, printWriter, strings);}

/**
 * Calling start() runs this on the new thread, which then goes through runSite.
 */
@Override
public void run() {runSite(this);}

/**
 * Leaves all four fields null, keeps Thread's default name and never calls constructorSite, so
 * only init linking happens here.
 */
public Binder$1() {
$$robo$init();
}

/**
 * Calls initSite only while __robo_data__ is null, so later calls keep the first value.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) {
    __robo_data__ = initSite(this);
    }
}

@Override public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

        // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
        private static final class Linkage {
        /**
         * The seven slots are 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 run
         * site, 4 run target, 5 init site and 6 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
         new java.util.concurrent.atomic.AtomicReferenceArray(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
        }

        /**
         * The first stored value in a slot wins, and a racing thread gets that stored value back
         * instead of its own.
         */
        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every call, so lookups are never retried.
         */
        java.lang.Object get() {
        if (error != null) {
        throw error;
        } else {
        return value;
        }
        }

        /**
         * Accepts only a CallSite whose target type equals the site type in args[2], and wraps any
         * non-Error in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
        java.lang.Object result = bootstrap.invokeWithArguments(args);
            if (result instanceof java.lang.invoke.CallSite) {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
            if (callSite.getTarget().type().equals(args[2])) {
            return result;
            } else {
            throw new java.lang.invoke.WrongMethodTypeException();
            }
            } else {
            throw new ClassCastException();
            }
            } catch (java.lang.Error e) {
            throw e;
            } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
            }
            }

        /**
         * Requires a Lookup-first bootstrap and casts its result to the class in args[2].
         */
        static java.lang.Object constant(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
            }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
            throw e;
            } catch (java.lang.Throwable t) {
            throw new BootstrapMethodError(t);
            }
            }

        /**
         * Turns a reflective lookup failure into the matching LinkageError, or returns a
         * LinkageError cause as it is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
        if (cause.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) cause.getCause();
        }
            java.lang.LinkageError correspondingError = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
            correspondingError = new IllegalAccessError(cause.getMessage());
            }
        if (cause instanceof NoSuchMethodException) {
            correspondingError = new NoSuchMethodError(cause.getMessage());
            }
        if (cause instanceof NoSuchFieldException) {
            correspondingError = new NoSuchFieldError(cause.getMessage());
            }
            correspondingError.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return correspondingError;
            }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
        // Throws t undeclared; the return type lets callers write throw pass(t).
        throw (T) t;
        }

        }

/**
 * Links slot 0 with site type (Binder$1, Binder, String, FileDescriptor, PrintWriter,
 * String[])void and then passes all six arguments to the target.
 */
private static final void constructorSite(android.os.Binder$1 object, android.os.Binder binder, java.lang.String string, java.io.FileDescriptor fileDescriptor, java.io.PrintWriter printWriter, java.lang.String[] strings) {
Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
try {java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "__constructor__";
        java.lang.invoke.MethodType constructorSiteType = constructorSiteType();
        java.lang.invoke.MethodHandle fallback = constructorTarget();
        int count = 0;
        Object result =  Linkage.site(bootstrap, lookup, name, constructorSiteType, fallback, count);
        linked = Linkage.keep(0, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(0, null, error);
        }
        }
        try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(object, binder, string, fileDescriptor, printWriter, strings);
        } catch (java.lang.Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
        try {
        linked = Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(
         org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
         "bootstrap",
         bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(1, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(1, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] pts = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pts);
        }

        private static final java.lang.invoke.MethodType constructorSiteType() {
        Class parameterTypes[] = {android.os.Binder$1.class, android.os.Binder.class, java.lang.String.class, java.io.FileDescriptor.class, java.io.PrintWriter.class, java.lang.String[].class};
        return java.lang.invoke.MethodType.methodType(
        void.class,parameterTypes);
        }

        /**
         * findSpecial puts the receiver first, so the five types in constructorTargetType must
         * stay in step with the last five in constructorSiteType.
         */
        private static final java.lang.invoke.MethodHandle constructorTarget() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
        try {
        linked = Linkage.keep(2,
        java.lang.invoke.MethodHandles.lookup().findSpecial(
        android.os.Binder$1.class,
        "$$robo$$android_os_Binder_1$__constructor__",
        constructorTargetType(),
        android.os.Binder$1.class), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(2, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(2, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType constructorTargetType() {
        java.lang.Class<?>[] pts = {
        android.os.Binder.class,
        java.lang.String.class,
        java.io.FileDescriptor.class,
        java.io.PrintWriter.class,
        java.lang.String[].class
        };
        return java.lang.invoke.MethodType.methodType(void.class, pts);
        }

/**
 * Uses slots 3 and 4 for "run" with site type (Binder$1)void, and the fallback is the private body
 * that calls dump and then flushes.
 */
private static final void runSite(android.os.Binder$1 object) { 
Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
try {java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "run";
        java.lang.invoke.MethodType runSiteType = runSiteType();
        java.lang.invoke.MethodHandle fallback = runTarget();
        int count = 0;
        Object result =  Linkage.site(bootstrap, lookup, name, runSiteType, fallback, count);
        linked = Linkage.keep(3, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
        }
        }
        try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(object);
        } catch (java.lang.Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodType runSiteType() {
        Class parameterTypes[] = {android.os.Binder$1.class};
        return java.lang.invoke.MethodType.methodType(
        void.class,parameterTypes);
        }

        private static final java.lang.invoke.MethodHandle runTarget() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
        try {
        linked = Linkage.keep(4,
        java.lang.invoke.MethodHandles.lookup().findSpecial(
        android.os.Binder$1.class,
        "$$robo$$android_os_Binder_1$run",
        runTargetType(),
        android.os.Binder$1.class), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(4, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(4, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        private static final java.lang.invoke.MethodType runTargetType() {
        java.lang.Class<?>[] pts = {
         };
        return java.lang.invoke.MethodType.methodType(void.class, pts);
        }

        /**
         * Uses the init site in slot 5 and bootstrapInit in slot 6; the (Binder$1)Object site's
         * result becomes __robo_data__.
         */
        private static final java.lang.Object initSite(final android.os.Binder$1 receiver) {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
            try {java.lang.invoke.MethodHandle bootstrap = initBootstrapHandle();
        java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
        java.lang.String name = "initializing";

        Object result =  Linkage.site(bootstrap, lookup, name, initSiteType());

        linked = Linkage.keep(5, (java.lang.invoke.CallSite) result, null);
        } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
        }
        }
        try {
        return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (java.lang.Throwable t) {
    throw Linkage.<RuntimeException>pass(t);
        }
        }

        private static final java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
        try {
        linked = Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findStatic(
         org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
         "bootstrapInit",
         initBootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException re) {
        linked = Linkage.keep(6, null, Linkage.failure(re));
        } catch (java.lang.LinkageError re) {
        linked = Linkage.keep(6, null, re);
        }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
        }

        /**
         * Three parameters only, because init sites pass no fallback handle or count.
         */
        private static final java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] pts = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pts);
        }

        private static final java.lang.invoke.MethodType initSiteType() {
        Class parameterTypes[] = {android.os.Binder$1.class};
        return java.lang.invoke.MethodType.methodType(
        java.lang.Object.class,parameterTypes);
        }

}
