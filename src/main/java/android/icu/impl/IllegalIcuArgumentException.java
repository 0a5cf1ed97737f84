/*
 * An IllegalArgumentException subtype whose three argument constructors and initCause are routed
 * through call sites built by Robolectric's InvokeDynamicSupport. Each of these public
 * constructors runs the superclass constructor, then $$robo$init to fill __robo_data__, then a
 * link method. That method bootstraps a call site from the name, the site type, a handle to the
 * matching private $$robo$$ method and the int 0, then invokes its target with the same arguments.
 * initCause goes through linkInitCause the same way. Every CallSite and MethodHandle is cached in
 * one of the 11 slots of Linkage.cells, and each slot is written at most once, with the value or
 * with the LinkageError met while creating it.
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

public class IllegalIcuArgumentException extends IllegalArgumentException implements ShadowedObject {
    private static long serialVersionUID = 3789261542830211225L;

    /**
     * Empty body: the message has already been handed to the superclass constructor, so this
     * method, reached through the call site from linkStringConstructor, has nothing left to set.
     */
    private void $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(String message) {
    }

    private void $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(Throwable rootCause) {
    }

    private void $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(String message, Throwable rootCause) {
    }

    /**
     * The one place that calls Throwable.initCause. That call throws IllegalStateException if a
     * cause is already set, for example by a constructor given rootCause, and
     * IllegalArgumentException if cause is this. The cast holds because Throwable.initCause
     * returns this.
     */
    private final synchronized IllegalIcuArgumentException $$robo$$android_icu_impl_IllegalIcuArgumentException$initCause(Throwable cause) {
        return (IllegalIcuArgumentException) super.initCause(cause);
    }


    private void __constructor__(String message) {
        $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(message);
    }

    public IllegalIcuArgumentException(String message) {
        // The superclass sets the message first, then $$robo$init fills __robo_data__, and only
        // then does the linked call site run with this instance.
        super(message);
        $$robo$init();
        linkStringConstructor(this, message);
    }


    private void __constructor__(Throwable rootCause) {
        $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(rootCause);
    }

    public IllegalIcuArgumentException(Throwable rootCause) {
        // super(rootCause) already sets the cause, so a later initCause call on this object
        // reaches Throwable.initCause with a cause in place and throws IllegalStateException.
        super(rootCause);
        $$robo$init();
        linkThrowableConstructor(this, rootCause);
    }


    private void __constructor__(String message, Throwable rootCause) {
        $$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__(message, rootCause);
    }

    public IllegalIcuArgumentException(String message, Throwable rootCause) {
        super(message, rootCause);
        $$robo$init();
        linkMessageCauseConstructor(this, message, rootCause);
    }


    @Override
    public synchronized IllegalIcuArgumentException initCause(Throwable cause) {
        return linkInitCause(this, cause);
    }

    /**
     * Runs the implicit superclass constructor, leaving message and cause null, and fills
     * __robo_data__ but links no constructor call site.
     */
    public IllegalIcuArgumentException() {
        $$robo$init();
    }


    /**
     * Per-instance value from the "initializing" call site; transient keeps it out of Java
     * serialization.
     */
    public transient Object __robo_data__;


    protected void $$robo$init() {
        // Once __robo_data__ is set, repeated calls keep that value and link nothing new.
        if (__robo_data__ == null) {
            __robo_data__ = initializeSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }



    private static void linkStringConstructor(IllegalIcuArgumentException instance, String message) {
        // Slot 0 caches this constructor's CallSite. The bootstrap arguments after the lookup are
        // the name "__constructor__", the site type (IllegalIcuArgumentException, String)void, the
        // handle from slot 2, and 0.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "__constructor__", stringConstructorType(), stringConstructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                // A LinkageError is cached too, so each later construction with a message rethrows
                // it rather than bootstrapping again.
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            // invokeExact needs the static types to match the target exactly: the instance, then
            // the String, with no result. site has already checked that target type.
            target.invokeExact(instance, message);
        } catch (Throwable e) {
            // pass rethrows checked and unchecked throwables unchanged; the throw keyword only
            // ends the block, since pass never returns.
            throw Linkage.pass(e);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the four call sites in slots 0, 3, 5 and 7. Its
     * type adds MethodHandle and int to the usual Lookup, String and MethodType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup()
        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), /* error */ null);
            } catch (ReflectiveOperationException e) {
                // failure maps the reflective exception to a LinkageError such as
                // NoSuchMethodError, so callers of get see one error type whatever went wrong.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class,
                                 MethodHandle.class, int.class });
    }

    private static MethodType stringConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                IllegalIcuArgumentException.class, String.class });
    }

    private static MethodHandle stringConstructorImplHandle() {
        // Slot 2 caches the handle. findSpecial with this class as the caller binds the private
        // method with no virtual dispatch, and puts the receiver before the String, giving
        // (IllegalIcuArgumentException, String)void.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup()
                        .findSpecial(IllegalIcuArgumentException.class, "$$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__",
                                stringConstructorImplType(), IllegalIcuArgumentException.class), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType stringConstructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                String.class });
    }

    private static void linkThrowableConstructor(IllegalIcuArgumentException instance, Throwable rootCause) {
        // The same lazy pattern as linkStringConstructor, using slot 3 for the CallSite and slot 4
        // for the handle to the Throwable implementation method.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "__constructor__", throwableConstructorType(), throwableConstructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            target.invokeExact(instance, rootCause);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType throwableConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                IllegalIcuArgumentException.class, Throwable.class });
    }

    private static MethodHandle throwableConstructorImplHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(IllegalIcuArgumentException.class, "$$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__",
                                throwableConstructorImplType(), IllegalIcuArgumentException.class), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType throwableConstructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                Throwable.class });
    }

    private static void linkMessageCauseConstructor(IllegalIcuArgumentException instance, String message, Throwable rootCause) {
        // The same lazy pattern for the two-argument constructor, with slot 5 for the CallSite and
        // slot 6 for its implementation handle; the site type is (IllegalIcuArgumentException,
        // String, Throwable)void.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "__constructor__", messageCauseConstructorType(), messageCauseConstructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            target.invokeExact(instance, message, rootCause);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType messageCauseConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                IllegalIcuArgumentException.class, String.class, Throwable.class });
    }

    private static MethodHandle messageCauseConstructorImplHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup()
                        .findSpecial(IllegalIcuArgumentException.class, "$$robo$$android_icu_impl_IllegalIcuArgumentException$__constructor__",
                                messageCauseConstructorImplType(), IllegalIcuArgumentException.class), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType messageCauseConstructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                String.class, Throwable.class });
    }

    private static IllegalIcuArgumentException linkInitCause(IllegalIcuArgumentException instance, Throwable cause) {
        // Slot 7 caches the initCause CallSite. Its target returns an IllegalIcuArgumentException,
        // unlike the void constructor sites, so the result can be handed back to initCause's
        // caller.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initCause",
                        initCauseType(), initCauseImplHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }

        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            // The cast is needed because invokeExact's static return type must match the site
            // type's IllegalIcuArgumentException result.
            return (IllegalIcuArgumentException) target.invokeExact(instance, cause);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType initCauseType() {
        return MethodType.methodType(IllegalIcuArgumentException.class, new Class<?>[] {
                IllegalIcuArgumentException.class, Throwable.class });
    }

    private static MethodHandle initCauseImplHandle() {
        // Slot 8 caches a findSpecial handle to the private initCause method, of type
        // (IllegalIcuArgumentException, Throwable)IllegalIcuArgumentException once the receiver is
        // added.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup()
                        .findSpecial(IllegalIcuArgumentException.class, "$$robo$$android_icu_impl_IllegalIcuArgumentException$initCause",
                                initCauseImplType(), IllegalIcuArgumentException.class), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initCauseImplType() {
        return MethodType.methodType(IllegalIcuArgumentException.class, new Class<?>[] {
                Throwable.class });
    }

    private static Object initializeSite(IllegalIcuArgumentException shadowedInstance) {
        // Slot 9 caches the "initializing" CallSite of type (IllegalIcuArgumentException)Object.
        // It is built from the three-argument bootstrapInit handle in slot 10, not the shared
        // five-argument bootstrap.
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), /* error */ null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(shadowedInstance);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                IllegalIcuArgumentException.class });
    }


    private static final class Linkage {
        /**
         * Slot layout: 0, 3 and 5 are constructor CallSites and 2, 4 and 6 their implementation
         * handles; 7 and 8 serve initCause; 1 is the shared bootstrap; 9 and 10 serve per-instance
         * data.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, final Object value, final LinkageError error) {
            // Only a null slot is replaced, so the first stored result wins; reading the slot back
            // returns that winner to every racing caller.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on each get, so one failed link keeps failing every
            // use of that slot.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                // Any Error from the bootstrap passes through unchanged; other throwables are
                // wrapped in BootstrapMethodError by the catch clauses below.
                final Object object = bootstrapMethod.invokeWithArguments(args);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the site MethodType passed by the callers; a CallSite whose target
                // type differs raises WrongMethodTypeException.
                if (!((CallSite) object).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                final Class<?> valueType = (Class<?>) args[2];
                return MethodHandles.identity(valueType).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself, so its stack trace is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}
