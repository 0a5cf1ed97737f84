/*
 * Routes each constructor, static initializer and glQueryMatrixxOES call through a lazily
 * bootstrapped CallSite built by Robolectric's InvokeDynamicSupport, instead of running the local
 * method bodies directly. Each entry point resolves its call site once, using a bootstrap handle,
 * the call's MethodType and a handle to the matching $$robo$$ body, then invokes the site's
 * current target with exact types. The nested Linkage class keeps every resolved site, handle or
 * linkage failure in one of twelve shared atomic cells, so later calls reuse the first result and
 * a failed link fails the same way each time. Construction sets __robo_data__ through the
 * "initializing" site before the constructor site runs.
 */
package android.opengl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GLES10Ext implements ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site; it is set at most once per
     * object because $$robo$init checks for null first.
     */
    public transient Object __robo_data__;

    static {
        // Runs when the class is first initialized, before any static call here can use the
        // Linkage cells.
        RobolectricInternals.classInitializing(GLES10Ext.class);
    }

    private void $$robo$$android_opengl_GLES10Ext$__constructor__() {
    }

    private static final void $$robo$$android_opengl_GLES10Ext$_nativeClassInit() {
    }

    /**
     * Body that the int-array glQueryMatrixxOES call site is linked to; it reads none of its
     * arguments and returns 0.
     */
    private static final int $$robo$$android_opengl_GLES10Ext$glQueryMatrixxOES(
            int[] mantissa,
            int mantissaOffset,
            int[] exponent,
            int exponentOffset
    ) {
        return 0;
    }

    /**
     * Body that the IntBuffer glQueryMatrixxOES call site is linked to; like the array form it
     * ignores its arguments and returns 0.
     */
    private static final int $$robo$$android_opengl_GLES10Ext$glQueryMatrixxOES(
            IntBuffer mantissa,
            IntBuffer exponent
    ) {
        return 0;
    }

    /**
     * Static entry that reaches the empty $$robo$$ _nativeClassInit body only through the call
     * site held in cell 3.
     */
    static void __staticInitializer__() {
        _nativeClassInit();
    }

    private void __constructor__() {
        $$robo$$android_opengl_GLES10Ext$__constructor__();
    }

    /**
     * Fills __robo_data__ first and then dispatches the constructor, so the constructor target
     * runs on an object whose data is already set.
     */
    public GLES10Ext() {
        this.$$robo$init();
        callConstructor(this);
    }

    private static final native void $$robo$$_nativeClassInit$nativeBinding();

    private static void _nativeClassInit() {
        callNativeClassInit();
    }

    private static final native int $$robo$$glQueryMatrixxOES$nativeBinding(
            int[] mantissa,
            int mantissaOffset,
            int[] exponent,
            int exponentOffset
    );

    /**
     * The result is whatever the bootstrapped target returns for these arguments; the offsets are
     * passed through unchecked.
     */
    public static int glQueryMatrixxOES(
            int[] mantissa,
            int mantissaOffset,
            int[] exponent,
            int exponentOffset
    ) {
        return callQueryMatrixIntArray(mantissa, mantissaOffset, exponent, exponentOffset);
    }

    private static final native int $$robo$$glQueryMatrixxOES$nativeBinding(
            IntBuffer mantissa,
            IntBuffer exponent
    );

    public static int glQueryMatrixxOES(
            IntBuffer mantissa,
            IntBuffer exponent
    ) {
        return callQueryMatrixBuffer(mantissa, exponent);
    }

    /**
     * The null check keeps a second call from replacing data that was already produced for this
     * object.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Resolves cell 0 the first time through, then reuses it; a LinkageError thrown while building
     * the site is cached, so every later construction rethrows that same error from linkage.get().
     */
    private static void callConstructor(final GLES10Ext target) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0
                        ),
                        null
                );
            } catch (LinkageError error) {
                // Keeping the error makes the failure permanent for this cell instead of retrying
                // the bootstrap on each constructor call.
                linkage = Linkage.keep(0, null, error);
            }
        }
        final Object callSite = linkage.get();
        // invokeExact needs the static call type (GLES10Ext)void to match the target exactly;
        // Linkage.site has already checked that the target's type equals constructorType().
        try {
            ((CallSite) callSite).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            // Linkage.pass rethrows checked exceptions unchanged, so the caller sees the
            // constructor target's own exception and not a wrapper.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap method once and keeps it in cell 1; a
     * missing or inaccessible method becomes a cached LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * Shape shared by bootstrap and bootstrapStatic: lookup, name, call type, target handle and a
     * trailing int, in the same order as the arguments passed to Linkage.site.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class
                }
        );
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { GLES10Ext.class });
    }

    /**
     * findSpecial with GLES10Ext as the special caller binds the private instance body without
     * virtual dispatch, and its handle type (GLES10Ext)void includes the receiver so it matches
     * constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        2,
                        MethodHandles.lookup()
                                .findSpecial(
                                        GLES10Ext.class,
                                        "$$robo$$android_opengl_GLES10Ext$__constructor__",
                                        noArgVoidType(),
                                        GLES10Ext.class
                                ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(2, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] {  });
    }

    /**
     * Same pattern as callConstructor but for the no-argument static site in cell 3, bootstrapped
     * through bootstrapStatic with trailing argument 1 rather than 0.
     */
    private static void callNativeClassInit() {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapStaticHandle(),
                                MethodHandles.lookup(),
                                "_nativeClassInit",
                                noArgVoidType(),
                                nativeClassInitHandle(),
                                1
                        ),
                        null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        final Object callSite = linkage.get();
        try {
            ((CallSite) callSite).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Separate cell 4 for InvokeDynamicSupport.bootstrapStatic, shared by all three static call
     * sites so the lookup happens once.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        4,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapStatic",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(4, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * A findStatic handle needs no receiver, so its type is ()void, the same type noArgVoidType()
     * gives the site.
     */
    private static MethodHandle nativeClassInitHandle() {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        5,
                        MethodHandles.lookup()
                                .findStatic(
                                        GLES10Ext.class,
                                        "$$robo$$android_opengl_GLES10Ext$_nativeClassInit",
                                        noArgVoidType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(5, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * Cells 6 and 7 serve only the int[] overload; the IntBuffer overload uses cells 8 and 9, so
     * the two overloads never share a site even though both use the name glQueryMatrixxOES.
     */
    private static int callQueryMatrixIntArray(final int[] mantissa, final int mantissaOffset, final int[] exponent, final int exponentOffset) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        6,
                        Linkage.site(
                                bootstrapStaticHandle(),
                                MethodHandles.lookup(),
                                "glQueryMatrixxOES",
                                intArrayQueryType(),
                                queryMatrixIntArrayHandle(),
                                1
                        ),
                        null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        final Object callSite = linkage.get();
        try {
            // The (int) cast fixes the call's return type so invokeExact matches the target type
            // (int[],int,int[],int)int.
            return ((int) ((CallSite) callSite).getTarget().invokeExact(mantissa, mantissaOffset, exponent, exponentOffset));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType intArrayQueryType() {
        return MethodType.methodType(int.class, new Class<?>[] { int[].class, int.class, int[].class, int.class });
    }

    /**
     * The MethodType chooses the int-array overload among the two private bodies with the same
     * name.
     */
    private static MethodHandle queryMatrixIntArrayHandle() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        7,
                        MethodHandles.lookup()
                                .findStatic(
                                        GLES10Ext.class,
                                        "$$robo$$android_opengl_GLES10Ext$glQueryMatrixxOES",
                                        intArrayQueryType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(7, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * Same flow as callQueryMatrixIntArray with the two-buffer type.
     */
    private static int callQueryMatrixBuffer(final IntBuffer mantissa, final IntBuffer exponent) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        8,
                        Linkage.site(
                                bootstrapStaticHandle(),
                                MethodHandles.lookup(),
                                "glQueryMatrixxOES",
                                bufferQueryType(),
                                queryMatrixBufferHandle(),
                                1
                        ),
                        null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        final Object callSite = linkage.get();
        try {
            return ((int) ((CallSite) callSite).getTarget().invokeExact(mantissa, exponent));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType bufferQueryType() {
        return MethodType.methodType(int.class, new Class<?>[] { IntBuffer.class, IntBuffer.class });
    }

    /**
     * bufferQueryType() chooses the IntBuffer overload of the private body.
     */
    private static MethodHandle queryMatrixBufferHandle() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        9,
                        MethodHandles.lookup()
                                .findStatic(
                                        GLES10Ext.class,
                                        "$$robo$$android_opengl_GLES10Ext$glQueryMatrixxOES",
                                        bufferQueryType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(9, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    /**
     * Unlike the other sites, this one is built from only three bootstrap arguments, lookup, name
     * and type, with no target handle; the type is initType(), so the target takes the object and
     * returns its data.
     */
    private static Object callInit(final GLES10Ext target) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        10,
                        Linkage.site(
                                bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        final Object callSite = linkage.get();
        try {
            // The (Object) cast keeps the call's return type exactly Object, matching initType().
            return ((Object) ((CallSite) callSite).getTarget().invokeExact(target));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * bootstrapInit takes three parameters, so it is looked up with initBootstrapType() and not
     * the five-parameter bootstrapType().
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        11,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapInit",
                                initBootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(11, null, Linkage.failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        return ((MethodHandle) linkage.get());
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                }
        );
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { GLES10Ext.class });
    }

    /**
     * Caches each resolved call site or method handle, or the linkage error it failed with, in a fixed cell.
     */
    private static final class Linkage {
        /**
         * Slots 0 to 11 are each filled at most once; an empty slot means the entry has not been
         * resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(12);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer's result enter the cell; reading the cell back
         * means racing threads all use that one winner, even if their own attempt produced a
         * different value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error throws the same LinkageError instance on each call, so a failed
         * link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is always the MethodType of the call, since callers pass lookup, name, type and
         * then optional extras; checking the target's type against it is what makes the later
         * invokeExact calls valid.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error, with IncompatibleClassChangeError as the default. For example, a
         * NoSuchMethodException with message m and no cause becomes a NoSuchMethodError with
         * message m whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so any throwable, checked ones included,
         * is rethrown unchanged without a throws clause; the declared return type lets callers
         * write "throw Linkage.pass(t)" so the compiler sees that the path ends.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
