/*
 * Defines a RuntimeException whose two constructors, once the Throwable message is set, go through
 * call sites from Robolectric's InvokeDynamicSupport. Each constructor first makes sure the
 * per-instance data is present, then runs a call site built for its own argument shape. Call sites
 * and bootstrap handles are resolved lazily on first use and cached in the nested Linkage's seven
 * shared slots, so later constructions reuse them. A linking failure is cached the same way and
 * rethrown on every later construction. Order matters: $$robo$init runs before linkConstructor,
 * and the bootstrap handle is resolved before the site that needs it.
 */
package android.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData.
 */
public class StaleDataException extends RuntimeException implements ShadowedObject {

    /**
     * Filled by $$robo$init with whatever the init call site returns. It is transient, so Java
     * serialization skips it and a deserialized copy holds null.
     */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_database_StaleDataException$__constructor__();
    }

    /**
     * Empty body. constructorHandle binds this method with findSpecial and passes it to the
     * bootstrap as the target handle for the no-argument site.
     */
    private void $$robo$$android_database_StaleDataException$__constructor__() {
    }

    private void __constructor__(String detailMessage) {
        $$robo$$android_database_StaleDataException$__constructor__(detailMessage);
    }

    /**
     * Empty body, bound by stringConstructorHandle as the target handle for the String site.
     */
    private void $$robo$$android_database_StaleDataException$__constructor__(String detailMessage) {
    }

    /**
     * The null check means only the first call per instance reaches linkInit, and a non-null
     * result is then kept. If linkInit returns null, the next call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Runs the no-argument constructor site for self. The first caller builds the site into slot
     * 0. bootstrapHandle and constructorHandle are evaluated before Linkage.site, in argument
     * order. A LinkageError from either is therefore caught here and stored in slot 0 too, and
     * every later construction fails with that same error.
     */
    private static void linkConstructor(StaleDataException self) {
        Object site;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, name, type, target handle and 0. Linkage.site
                // reads the type at index 2, here (StaleDataException)void, and rejects a site
                // whose target type differs.
                site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // get rethrows a cached LinkageError instead of returning a site.
        CallSite callSite = (CallSite) linked.get();
        try {
            MethodHandle exact = callSite.getTarget();
            // invokeExact needs the call's static type to match exactly. A statement call with one
            // StaleDataException argument is (StaleDataException)void, which site has already
            // confirmed.
            exact.invokeExact(self);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, unchanged. The throw null
            // after it is never reached; it only lets Java see that the block cannot complete
            // normally.
            Linkage.pass(thrown);
            throw null;
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1. A ReflectiveOperationException is
     * turned into the matching LinkageError by failure and cached, so for example a missing method
     * shows up as NoSuchMethodError on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType, MethodHandle, int)CallSite, which matches the five
     * arguments that linkConstructor hands to the bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        MethodType methodType = MethodType.methodType(CallSite.class, parameters);
        return methodType;
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = StaleDataException.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * findSpecial binds the private method directly, without virtual lookup. The resulting handle
     * takes the receiver first, turning the empty noArgVoidType into (StaleDataException)void. The
     * handle is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Object handle;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                handle = lookup.findSpecial(StaleDataException.class, "$$robo$$android_database_StaleDataException$__constructor__", noArgVoidType(), StaleDataException.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = new Class<?>[0];
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * Same flow as the no-argument linkConstructor, but using slots 3 and 4. The expected site
     * type is (StaleDataException, String)void, and the message is forwarded to the target
     * unchanged.
     */
    private static void linkConstructor(StaleDataException self, String detailMessage) {
        Object site;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithStringType(), stringConstructorHandle(), 0);
                linked = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        CallSite callSite = (CallSite) linked.get();
        try {
            MethodHandle exact = callSite.getTarget();
            exact.invokeExact(self, detailMessage);
        } catch (Throwable thrown) {
            Linkage.pass(thrown);
            throw null;
        }
    }

    private static MethodType constructorWithStringType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = StaleDataException.class;
        parameters[1] = String.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * Target handle for the String overload, cached in slot 4. stringVoidType gives the method's
     * own (String)void, and the added receiver makes it (StaleDataException, String)void to match
     * constructorWithStringType.
     */
    private static MethodHandle stringConstructorHandle() {
        Object handle;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                handle = lookup.findSpecial(StaleDataException.class, "$$robo$$android_database_StaleDataException$__constructor__", stringVoidType(), StaleDataException.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringVoidType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = String.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * Builds the init site into slot 5 through bootstrapInit, which takes only lookup, name and
     * type, then returns whatever the target yields for self. Assigning the result gives
     * invokeExact the type (StaleDataException)Object, equal to initType.
     */
    private static Object linkInit(StaleDataException self) {
        Object result;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                result = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
                linked = Linkage.keep(5, result, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        CallSite callSite = (CallSite) linked.get();
        try {
            MethodHandle exact = callSite.getTarget();
            result = exact.invokeExact(self);
        } catch (Throwable thrown) {
            Linkage.pass(thrown);
            throw null;
        }
        return result;
    }

    /**
     * Slot 6, with the same caching and error mapping as bootstrapHandle, for the three-argument
     * bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        MethodType methodType = MethodType.methodType(CallSite.class, parameters);
        return methodType;
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = StaleDataException.class;
        MethodType methodType = MethodType.methodType(Object.class, parameters);
        return methodType;
    }

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the
     * constructor site is invoked.
     */
    public StaleDataException() {
        $$robo$init();
        linkConstructor(this);
    }

    public StaleDataException(String detailMessage) {
        // Java requires super first, so the message is in place before either helper runs.
        super(detailMessage);
        $$robo$init();
        linkConstructor(this, detailMessage);
    }

    /**
     * Holds one cached linking outcome per slot, either an object or an error. The static cells
     * array is shared by every instance and thread of the enclosing class.
     */
    private static final class Linkage {
        /**
         * Seven slots: 0 and 3 hold constructor sites, 1 and 6 bootstrap handles, 2 and 4 target
         * handles, and 5 the init site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object object;
        final LinkageError problem;

        Linkage(Object object, LinkageError problem) {
            this.object = object;
            this.problem = problem;
        }

        /**
         * compareAndSet only installs into an empty slot. When threads race, the first result wins
         * and every caller gets back that stored Linkage, not necessarily its own.
         */
        static Linkage keep(int cell, Object object, LinkageError problem) {
            cells.compareAndSet(cell, null, new Linkage(object, problem));
            return cells.get(cell);
        }

        /**
         * A slot holding a problem never yields its object; callers see the cached error each
         * time.
         */
        Object get() {
            if (this.problem != null) {
                throw this.problem;
            } else {
                return object;
            }
        }

        /**
         * A non-CallSite result throws ClassCastException, and a target type other than args[2]
         * throws WrongMethodTypeException. Both are RuntimeExceptions, so the catch wraps them in
         * BootstrapMethodError, while Errors thrown by the bootstrap pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args)  {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof  CallSite)) {
                    throw new ClassCastException();
                }
                Object expectType = args[2];
                if (!((CallSite) result).getTarget().type().equals(expectType)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expectType = (Class<?>) args[2];
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(expectType).invoke(result);
            } catch(Error error) {
                throw error;
            } catch(Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Convert ReflectiveOperationException to corresponding LinkageError.
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced according to the exception's type. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if(cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if(cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the wrapped cause when one exists, and otherwise the
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Write "throws throwable" without "throws".
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked and erased, so the throwable leaves as is and callers
            // need not declare checked exceptions.
            throw (T) throwable;
        }
    }
}
