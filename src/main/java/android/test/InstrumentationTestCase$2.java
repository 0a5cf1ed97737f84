/*
 * Runs one reflected test method on the owning test case as a Runnable, passing along a tolerance
 * count and a repetitive flag, and stores any Throwable in slot 0 of a shared array instead of
 * letting it escape. The five-argument constructor stores its inputs, fills per-object data
 * through the initializing call site, then goes through the constructor call site. run() goes
 * through the run call site, which is bootstrapped with a handle to the private body that calls
 * owner.runMethod. The nested Linkage class links handles and call sites lazily into seven shared
 * slots, each keeping its first outcome, a value or a LinkageError.
 */
package android.test;

public class InstrumentationTestCase$2 implements java.lang.Runnable, org.robolectric.internal.bytecode.ShadowedObject {

    /**
     * Per-object data from the initializing call site, stored by $$robo$init and returned by
     * $$robo$getData; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Test case whose runMethod the run body calls with the three values below.
     */
    InstrumentationTestCase owner;

    java.lang.reflect.Method testMethod;

    /**
     * tolerance and repetitive are passed to runMethod unchanged and are not read anywhere else in
     * this class.
     */
    int tolerance;

    boolean repetitive;

    /**
     * Index 0 receives the Throwable caught in the run body, so the array needs at least one slot;
     * slot 0 is left untouched when runMethod returns normally.
     */
    java.lang.Throwable[] exceptions;

    /**
     * Body that the constructor call site is bootstrapped with through constructorHandle; it has
     * no statements, so the object's state comes from the real constructor.
     */
    private void $$robo$$android_test_InstrumentationTestCase_2$__constructor__(android.test.InstrumentationTestCase itc, java.lang.reflect.Method testMethod, int tolerance, boolean repetitive, java.lang.Throwable[] exceptions) {
                                                                                                                                                                                                                }

    /**
     * Catching Throwable rather than Exception means assertion failures and other Errors from
     * runMethod also end up in exceptions[0].
     */
    private final void $$robo$$android_test_InstrumentationTestCase_2$run() {
                                                                                                                             try {
                                                                                                                                 owner.runMethod(testMethod, tolerance, repetitive);
                                                                                                                             } catch (java.lang.Throwable t) {
                                                                                                                                 // Save any exception we might see in the execution.
                                                                                                                                 exceptions[0] = t;
                                                                                                                             }
                                                                                                                             }

    /**
     * Forwards to the private body; the call sites look that body up by name through findSpecial,
     * not through this method.
     */
    private void __constructor__(android.test.InstrumentationTestCase itc, java.lang.reflect.Method testMethod, int
        tolerance, boolean repetitive, java.lang.Throwable[] exceptions) {
        $$robo$$android_test_InstrumentationTestCase_2$__constructor__(itc,
            testMethod, tolerance, repetitive, exceptions);
    }

    /**
     * Order matters: fields first, then __robo_data__ through $$robo$init, then the constructor
     * hook, which receives the constructor's own arguments rather than the field values.
     */
    InstrumentationTestCase$2(android.test.InstrumentationTestCase itc, java.lang.reflect.Method method, int tol,
        boolean repeat, java.lang.Throwable[] errors) {
        super();
        owner = itc;
        testMethod = method;
        tolerance = tol;
        repetitive = repeat;
        exceptions = errors;
        $$robo$init();
        callConstructor(this, itc, method, tol, repeat, errors);
    }

    /**
     * Goes through callRun instead of calling the private body directly, so the run call site's
     * target decides what executes.
     */
    @Override
    public void run() {
        callRun(this);
    }

    /**
     * Leaves every field at its default (null, 0, false) and skips the constructor call site; only
     * __robo_data__ is set.
     */
    public InstrumentationTestCase$2() {
        super();
        $$robo$init();
    }

    /**
     * Runs the initializing call site only while __robo_data__ is null, so calling this again
     * after a non-null result changes nothing.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use from the bootstrap handle, the name __constructor__,
     * constructorType, constructorHandle and the int 0; the outcome is cached, so a linking error
     * is rethrown by get() on each later call.
     */
    private static void callConstructor(android.test.InstrumentationTestCase$2 self,
        android.test.InstrumentationTestCase itc, java.lang.reflect.Method method, int tol, boolean repeat,
        java.lang.Throwable[] errors) {
        Linkage site0 = Linkage.cells.get(0);
        if (null == site0) {
            try {
                site0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                    "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site0 = Linkage.keep(0, null, error);
            }
        }
        // The (int) and (boolean) casts matter: invokeExact needs the static type
        // (InstrumentationTestCase$2, InstrumentationTestCase, Method, int, boolean,
        // Throwable[])void exactly, and boxed Integer or Boolean arguments would fail with
        // WrongMethodTypeException.
        try {
            ((java.lang.invoke.CallSite) site0.get()).getTarget().invokeExact(
                (android.test.InstrumentationTestCase$2) self,
                (android.test.InstrumentationTestCase) itc,
                (java.lang.reflect.Method) method,
                (int) tol,
                (boolean) repeat,
                (java.lang.Throwable[]) errors);
        } catch (java.lang.Throwable thrown) {
            // Rethrows without wrapping; pass declares RuntimeException only so this line can be
            // written as a throw statement.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1: InvokeDynamicSupport.bootstrap found with findStatic and bootstrapType;
     * callConstructor and callRun both reuse this cached handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage meth0 = Linkage.cells.get(1);
        if (null == meth0) {
            try {
                meth0 = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
                    org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException roe) {
                // Checked lookup failures become the corresponding LinkageError through failure,
                // so get() has only errors to rethrow.
                meth0 = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (java.lang.LinkageError le) {
                meth0 = Linkage.keep(1, null, le);
            }
        }
        return (java.lang.invoke.MethodHandle) meth0.get();
    }

    /**
     * Five parameters in the order site passes them: lookup, name, MethodType, target handle, int.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] array0 = new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, array0);
    }

    /**
     * Receiver first, then the five declared parameters; site checks the linked call site's target
     * against exactly this type.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] array0 = new java.lang.Class[] {android.test.InstrumentationTestCase$2.class,
        android.test.InstrumentationTestCase.class, java.lang.reflect.Method.class, int.class, boolean.class,
        java.lang.Throwable[].class};
        return java.lang.invoke.MethodType.methodType(void.class, array0);
    }

    /**
     * Slot 2: findSpecial with this class as both lookup class and special caller binds the
     * private constructor body directly, putting the receiver in front of implConstructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage meth1 = Linkage.cells.get(2);
        if (null == meth1) {
            try {
                meth1 = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(
                    android.test.InstrumentationTestCase$2.class,
                    "$$robo$$android_test_InstrumentationTestCase_2$__constructor__",
                    implConstructorType(),
                    android.test.InstrumentationTestCase$2.class), null);
            } catch (java.lang.ReflectiveOperationException roe) {
                meth1 = Linkage.keep(2, null, Linkage.failure(roe));
            } catch (java.lang.LinkageError le) {
                meth1 = Linkage.keep(2, null, le);
            }
        }
        return (java.lang.invoke.MethodHandle) meth1.get();
    }

    /**
     * (InstrumentationTestCase, Method, int, boolean, Throwable[])void; with the receiver added by
     * findSpecial it becomes constructorType.
     */
    private static java.lang.invoke.MethodType implConstructorType() {
        java.lang.Class<?>[] array1 = new java.lang.Class[] {android.test.InstrumentationTestCase.class,
        java.lang.reflect.Method.class, int.class, boolean.class, java.lang.Throwable[].class};
        return java.lang.invoke.MethodType.methodType(void.class, array1);
    }

    /**
     * Slot 3 holds the run call site, linked on first use from the bootstrap with the name run,
     * runType, runHandle and 0; afterwards its current target is invoked with this object.
     */
    private static void callRun(android.test.InstrumentationTestCase$2 self) {
        Linkage site1 = Linkage.cells.get(3);
        if (null == site1) {
            try {
                site1 = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                    "run", runType(), runHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site1 = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) site1.get()).getTarget().invokeExact((android.test.InstrumentationTestCase$2) self);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType runType() {
        java.lang.Class<?>[] array2 = new java.lang.Class[] {android.test.InstrumentationTestCase$2.class};
        return java.lang.invoke.MethodType.methodType(void.class, array2);
    }

    /**
     * Slot 4: implRunType ()void plus the receiver gives (InstrumentationTestCase$2)void, the same
     * as runType.
     */
    private static java.lang.invoke.MethodHandle runHandle() {
        Linkage meth2 = Linkage.cells.get(4);
        if (null == meth2) {
            try {
                meth2 = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(
                    android.test.InstrumentationTestCase$2.class,
                    "$$robo$$android_test_InstrumentationTestCase_2$run",
                    implRunType(),
                    android.test.InstrumentationTestCase$2.class), null);
            } catch (java.lang.ReflectiveOperationException roe) {
                meth2 = Linkage.keep(4, null, Linkage.failure(roe));
            } catch (java.lang.LinkageError le) {
                meth2 = Linkage.keep(4, null, le);
            }
        }
        return (java.lang.invoke.MethodHandle) meth2.get();
    }

    private static java.lang.invoke.MethodType implRunType() {
        java.lang.Class<?>[] array3 = new java.lang.Class[] {};
        return java.lang.invoke.MethodType.methodType(void.class, array3);
    }

    /**
     * Slot 5: the initializing call site from bootstrapInit, linked from lookup, name and initType
     * only; the (Object) cast makes invokeExact's return type match initType.
     */
    private static java.lang.Object callInitializing(android.test.InstrumentationTestCase$2 self) {
        Linkage site2 = Linkage.cells.get(5);
        if (null == site2) {
            try {
                site2 = Linkage.keep(5, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                    "initializing", initType()), null);
            } catch (java.lang.LinkageError error) {
                site2 = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) site2.get()).getTarget().invokeExact((android.test.InstrumentationTestCase$2) self);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6: bootstrapInit located with findStatic and initBootstrapType; only callInitializing
     * uses it.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage meth3 = Linkage.cells.get(6);
        if (null == meth3) {
            try {
                meth3 = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(
                    org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException roe) {
                meth3 = Linkage.keep(6, null, Linkage.failure(roe));
            } catch (java.lang.LinkageError le) {
                meth3 = Linkage.keep(6, null, le);
            }
        }
        return (java.lang.invoke.MethodHandle) meth3.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] array4 = new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, array4);
    }

    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] array5 = new java.lang.Class[] {android.test.InstrumentationTestCase$2.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, array5);
    }

    /**
     * Each instance records one linking result, a value or a LinkageError, and the static cells
     * array shares them across all instances of the outer class.
     */
    private final static class Linkage {

        /**
         * Indices: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
         * 4 run body handle, 5 initializing site, 6 bootstrapInit handle.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final java.lang.Object value;

        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first result permanent; a losing thread gets the
         * stored Linkage back, so all callers act on the same outcome.
         */
        static Linkage keep(int i, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * Turns a cached failure into a throw at each use, so callers never receive a value from a
         * failed link.
         */
        java.lang.Object get() {
            if (null != error) {
                throw error;
            }
            return value;
        }

        /**
         * Example from callRun: info is (lookup, "run", runType, runHandle, 0), and the result is
         * accepted only if it is a CallSite whose target type equals runType; otherwise the thrown
         * exception is wrapped in BootstrapMethodError, while Errors from the bootstrap pass
         * through unwrapped.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... info) {
            try {
                final java.lang.Object value = bootstrap.invokeWithArguments(info);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(info[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Checks the bootstrap takes at least two parameters starting with Lookup, invokes it with
         * info, then converts the result to the Class in info[2] through an identity handle;
         * non-Error failures are wrapped in BootstrapMethodError.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) info[2]).invoke((java.lang.Object) bootstrap.invokeWithArguments(info));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Mapping: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, anything else to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as it
         * is, and otherwise the original cause, or the exception itself if it has none, becomes
         * the new error's cause.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException roe) {
            if (roe.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) roe.getCause();
            }
            java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof java.lang.IllegalAccessException) {
                linkageError = new java.lang.IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof java.lang.NoSuchMethodException) {
                linkageError = new java.lang.NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof java.lang.NoSuchFieldException) {
                linkageError = new java.lang.NoSuchFieldError(roe.getMessage());
            }
            linkageError.initCause(null == roe.getCause() ? roe : roe.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so checked exceptions from invokeExact leave methods that do
         * not declare them.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }
}
