/*
 * Gives each CursorAdapter$1 object the data slot that Robolectric's ShadowedObject contract reads
 * through $$robo$getData. The constructor calls $$robo$init, which fills __robo_data__ from a call
 * site bootstrapped by InvokeDynamicSupport.bootstrapInit under the name "initializing". The
 * bootstrap handle and the linked call site are looked up on first use and cached in the two slots
 * of Linkage$.cells, slot 1 for the handle and slot 0 for the site, so later instances skip
 * linking. A linking failure is cached in the same slot and rethrown on each later use rather than
 * retried.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CursorAdapter$1 implements org.robolectric.internal.bytecode.ShadowedObject {
    protected void $$robo$init() {
        // The null check makes a repeated call keep the first object rather than asking the call
        // site again.
        if (__robo_data__ == null) __robo_data__ = site$0(this);
    }

    public Object $$robo$getData() {return this.__robo_data__;}

    public transient Object __robo_data__;

    public CursorAdapter$1() {
        $$robo$init();
    }

    /**
     * The bootstrap gets this class's lookup, the name "initializing" and type
     * (CursorAdapter$1)Object; site rejects a call site whose target has any other type, so the
     * exact invocation below matches.
     */
    private static java.lang.Object site$0(android.widget.CursorAdapter$1 instance) {
        java.lang.Object value;
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "initializing", type$1()), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The cast to Object is part of invokeExact's symbolic type and must stay, or the
            // exact call no longer matches (CursorAdapter$1)Object.
            value = (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable throwable) {
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
        return value;
    }

    /**
     * Failures from findStatic become LinkageErrors through failure, so site$0's catch also
     * handles a missing or inaccessible bootstrapInit.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", type$0()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] parameterTypes={java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType type$1() {
        java.lang.Class<?>[] parameterTypes={CursorAdapter$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    // Lazily linked call sites and method handles, one slot per index.
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for a slot wins; concurrent callers all get that one.
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // The losing caller's new entry is dropped; rereading the slot is what hands it the
            // winner's entry.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                // ClassCastException and WrongMethodTypeException are not Errors, so the catch
                // below turns them into BootstrapMethodError.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
         * is that exception; a ClassNotFoundException with no cause falls through to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Declaring a RuntimeException return lets callers write throw pass(t); the erased
            // cast means the throwable leaves unchanged, checked or not.
            throw (T) throwable;
        }
    }
}
