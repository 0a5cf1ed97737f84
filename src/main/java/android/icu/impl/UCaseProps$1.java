/*
 * Gives each instance a data slot that is filled once, at construction, by a method handle
 * obtained through Robolectric's InvokeDynamicSupport.bootstrapInit. The constructor calls
 * $$robo$init, which asks linkInit for the data. linkInit lazily links a CallSite through
 * bootstrapHandle and Linkage.site, caching it in cell 0 of Linkage.cells, and the bootstrap
 * handle in cell 1. Each cell is written at most once with compareAndSet, so concurrent callers
 * share one result, and a linking failure is cached and rethrown on later calls.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCaseProps$1 implements ShadowedObject {
    /**
     * Holds the linked target's result for this instance; transient so serialization skips it, and
     * null until $$robo$init fills it.
     */
    public transient Object __robo_data__;

    public UCaseProps$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Repeat calls do nothing once the slot is set, so the target runs once per instance
        // unless it returns null.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object linkInit(UCaseProps$1 plainInstance) {
        // Cell 0 is shared by all instances and holds the CallSite or the error from linking it,
        // so the bootstrap runs only for the first caller.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The target must have exactly the type (UCaseProps$1)Object from initType, or
                // site rejects it.
                Object linkedSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                Linkage linkage = new Linkage(linkedSite, (LinkageError) null);
                // Only the first stored Linkage is kept; a thread that lost the race rereads the
                // cell and uses the winner's result.
                Linkage.cells.compareAndSet(0, null, linkage);
                linked = Linkage.cells.get(0);
            } catch (LinkageError linkageError) {
                // Storing the failure makes later calls rethrow the same LinkageError instead of
                // retrying.
                Linkage failed = new Linkage((Object) null, linkageError);
                Linkage.cells.compareAndSet(0, null, failed);
                linked = Linkage.cells.get(0);
            }
        }
        try {
            // get throws a cached link error; invokeExact needs the exact type, matched by the
            // (Object) cast and the UCaseProps$1 argument.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(plainInstance);
        } catch (Throwable thrown) {
            // Anything the target throws propagates unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle with the same write-once scheme as cell 0.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType());
                Linkage linkage = new Linkage(findStatic, (LinkageError) null);
                Linkage.cells.compareAndSet(1, null, linkage);
                linked = Linkage.cells.get(1);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective lookup failure becomes the matching LinkageError so get can throw
                // it unchecked.
                Linkage failed = new Linkage((Object) null, Linkage.failure(reflectiveOperationException));
                Linkage.cells.compareAndSet(1, null, failed);
                linked = Linkage.cells.get(1);
            } catch (LinkageError linkageError) {
                Linkage failedLink = new Linkage((Object) null, linkageError);
                Linkage.cells.compareAndSet(1, null, failedLink);
                linked = Linkage.cells.get(1);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{UCaseProps$1.class});
    }

    private static final class Linkage {
        /**
         * Index 0 is the CallSite and index 1 the bootstrap MethodHandle, each set once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A recorded error takes priority and is thrown on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                // The bootstrap result is accepted only as a CallSite whose target type equals
                // args[2].
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first; its result goes
                // through an identity handle of type args[2], which converts it or fails.
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            Throwable nonNullReason;
            // A LinkageError cause is returned directly; otherwise the exception type chooses the
            // error, defaulting to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The inner cause is kept when present, otherwise the reflective exception itself is
            // used.
            if (cause.getCause() == null) {
                nonNullReason = cause;
            } else {
                nonNullReason = cause.getCause();
            }
            error.initCause(nonNullReason);
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // T is erased, so the cast does no runtime check and the original throwable is thrown
            // as it is.
            throw (T) exception;
        }
    }
}
