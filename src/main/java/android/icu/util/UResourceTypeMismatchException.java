/*
 * Defines the unchecked exception raised when a UResourceBundle resource has a different type than
 * the one requested, for example by the iterator's nextString. The message goes straight to
 * RuntimeException through super(msg). The constructor body, which is empty, then runs through a
 * call site linked by Robolectric's InvokeDynamicSupport.bootstrap. The nested Linkage class
 * caches the two call sites and three method handles in five slots, and stores a link error
 * permanently if one occurs.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * class UResourceTypeMismatchException defines an exception being thrown by 
 * {@link UResourceBundle UResourceBundle} objects.
 */
public class UResourceTypeMismatchException extends RuntimeException implements ShadowedObject {
    /**
     * Constructor
     * @param msg message for this exception
     */
    private void $$robo$$android_icu_util_UResourceTypeMismatchException$__constructor__(String msg) {
    }
    private void __constructor__(String msg) {
        // Forwards to the empty body so the call site can bind it under the name __constructor__.
        $$robo$$android_icu_util_UResourceTypeMismatchException$__constructor__(msg);
    }
    public UResourceTypeMismatchException(String msg) {
        // super(msg) sets the message before anything else, so getMessage returns msg whatever the
        // linked constructor target does.
        super(msg);
        // Init data is set up before the constructor body runs through its call site.
        $$robo$init();
        // The empty body is still reached through the site in cell 0, which is linked on the first
        // construction with a message.
        UResourceTypeMismatchException.invokeConstructor(UResourceTypeMismatchException.this, msg);
    }
    public UResourceTypeMismatchException() {
        super();
        // This constructor skips the constructor call site altogether, and the message stays null.
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check keeps the init site from running twice on one instance.
        if (__robo_data__ == null) {
            __robo_data__ = UResourceTypeMismatchException.invokeInit(UResourceTypeMismatchException.this);
        }
    }
    /**
     * Transient, so the init object is not written when the exception is serialized.
     */
    public transient java.lang.Object __robo_data__;
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    private static void invokeConstructor(UResourceTypeMismatchException self, String msg) {
        // Cell 0 holds the constructor call site, cell 1 the shared bootstrap handle, and cell 2
        // the handle on the private body.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site must have the target type (UResourceTypeMismatchException, String)void,
                // or Linkage.site rejects it.
                linked = Linkage.keep(0, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                // A failure is cached and rethrown on each later construction with a message.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, msg);
        } catch (java.lang.Throwable throwable) {
            // Throwables from the target leave unchanged through pass.
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Uses the same five-parameter bootstrap lookup as the iterator, cached separately
                // in this class's own Linkage.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(1, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = java.lang.invoke.MethodHandle.class;
        parameters[4] = int.class;
        return (java.lang.invoke.MethodType.methodType(CallSite.class, parameters));
    }
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[2];
        parameters[0] = UResourceTypeMismatchException.class;
        parameters[1] = String.class;
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with this class as caller, binds the private body directly and adds
                // the receiver ahead of the String parameter.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    UResourceTypeMismatchException.class,
                    "$$robo$$android_icu_util_UResourceTypeMismatchException$__constructor__",
                    constructorImplType(),
                    UResourceTypeMismatchException.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(2, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType constructorImplType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = String.class;
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static java.lang.Object invokeInit(UResourceTypeMismatchException self) {
        // Cells 3 and 4 hold the init site and the bootstrapInit handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The Object cast makes the invokeExact call type
            // (UResourceTypeMismatchException)Object match the site exactly.
            return ((java.lang.Object)((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    initBootstrapType()
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(4, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return (java.lang.invoke.MethodType.methodType(CallSite.class, parameters));
    }
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceTypeMismatchException.class;
        return (java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters));
    }
    private static final class Linkage {
        /**
         * Five slots, 0 through 4, because only the constructor and init need linking here.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }
        static Linkage keep(int position, Object object, LinkageError linkageError) {
            // The first stored Linkage wins, and racing threads receive the same one.
            cells.compareAndSet(position, null, new Linkage(object, linkageError));
            return cells.get(position);
        }
        Object get() {
            // A cached error makes every later use of that slot fail the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(
            java.lang.invoke.MethodHandle bootstrapHandle,
            java.lang.Object... argumentValues
        ) {
            try {
                Object value = bootstrapHandle.invokeWithArguments(argumentValues);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // argumentValues[2] is the expected MethodType; a site whose target has another
                // type is refused.
                if (!((CallSite) value).getTarget().type().equals(argumentValues[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error rethrow) {
                // Errors stay as they are; other failures are wrapped in BootstrapMethodError.
                throw rethrow;
            } catch (java.lang.Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static Object constant(
            java.lang.invoke.MethodHandle bootstrapHandle,
            java.lang.Object... argumentValues
        ) {
            try {
                if ((bootstrapHandle.type().parameterCount() < 2) || (bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>)argumentValues[2]).invoke(bootstrapHandle.invokeWithArguments(argumentValues));
            } catch (Error rethrow) {
                throw rethrow;
            } catch (java.lang.Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                // A LinkageError cause is reused directly.
                return (LinkageError) thrown.getCause();
            }
            // Picks the LinkageError subclass that matches the reflective exception, defaulting to
            // IncompatibleClassChangeError.
            LinkageError exception = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if ((IllegalAccessException.class.isInstance(thrown))) {
                exception = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if ((NoSuchMethodException.class.isInstance(thrown))) {
                exception = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if ((NoSuchFieldException.class.isInstance(thrown))) {
                exception = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the underlying cause, or the exception itself when it has none.
            exception.initCause(((thrown.getCause() == null) ? thrown : thrown.getCause()));
            return exception;
        }
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            // Erasure makes this cast unchecked, so checked throwables escape without wrapping.
            throw ((T)thrown);
        }
    }
    static long serialVersionUID = 1286569061095434541L;
}
