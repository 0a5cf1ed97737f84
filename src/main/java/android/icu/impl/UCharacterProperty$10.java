/*
 * Defines a binary character property that accepts the letters A–F and a–f in ASCII and fullwidth
 * forms, plus any code point whose general category is `DECIMAL_DIGIT_NUMBER`. The test and the
 * body of the constructor that takes a property are not run directly. Each call lazily links to a
 * `CallSite` from Robolectric's `InvokeDynamicSupport` and invokes its target with exact types.
 * Handles, sites and linkage errors are cached in seven shared `Linkage` cells, so each slot links
 * once and a failure stays sticky. Construction finishes the outer super call, `this$0` and the
 * per-instance data before the routed constructor body runs.
 */
package android.icu.impl;

import android.icu.lang.UCharacter;

/**
 * Hex digits
 */
public class UCharacterProperty$10 extends android.icu.impl.UCharacterProperty.BinaryProperty implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Filled by `$$robo$init` from `linkInit` and read back through `$$robo$getData`. It may still
     * be null on an object whose init has not run.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Outer property passed to the constructor that takes one; the no-argument constructor leaves
     * it null.
     */
    android.icu.impl.UCharacterProperty this$0;

    /**
     * Forwards to the empty prefixed body, so the routed constructor step adds no state of its
     * own.
     */
    private void __constructor__(android.icu.impl.UCharacterProperty property, int source) {
        $$robo$$android_icu_impl_UCharacterProperty_10$__constructor__(property, source);
    }

    private void $$robo$$android_icu_impl_UCharacterProperty_10$__constructor__(android.icu.impl.UCharacterProperty property, int source) {
    }

    @Override
    boolean contains(int c)
    {
        return linkContains(this, c);
    }

    /**
     * Letters are matched by range before any category lookup. 0x41..0x66 minus the gap 0x47..0x60
     * keeps A–F and a–f, and 0xFF21..0xFF46 minus 0xFF27..0xFF40 keeps their fullwidth forms. For
     * c = 0x47 ('G'), the outer bounds hold, but neither 0x47 <= 0x46 nor 0x47 >= 0x61 does, so it
     * falls to `getType` and gives false.
     */
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_10$contains(int c)
    {
        if( (c <= 0x66 && c >= 0x41 && (c <= 0x46 || c >= 0x61)) ||
            (c >= 0xff21 && c <= 0xff46 && (c <= 0xff26 || c >= 0xff41)) ) {
            return true;
        }
        else {
            // Decimal digits in every script count here. For example, 0x30 ('0') is below 0x41,
            // skips both ranges and is accepted by its category.
            return UCharacter.getType(c)==android.icu.lang.UCharacterCategory.DECIMAL_DIGIT_NUMBER;
        }
    }

    /**
     * The qualified `property.super(source)` must run first, since the superclass is an inner
     * class. The routed body comes last, after per-instance data exists.
     */
    UCharacterProperty$10(android.icu.impl.UCharacterProperty property, int source) {
        property.super(source);
        this.this$0 = property;
        this.$$robo$init();

        linkConstructor(this, property, source);

    }

    public UCharacterProperty$10() {
        android.icu.impl.UCharacterProperty.INSTANCE.super(android.icu.impl.UCharacterProperty.SRC_NONE);
        this.$$robo$init();
    }

    /**
     * Idempotent: a repeat call keeps the existing value, and `linkInit` runs only while the field
     * is null.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static final class Linkage {

        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;


        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }


        /**
         * Throws the same stored error object each time, so every caller after a failure sees an
         * identical `LinkageError`.
         */
        java.lang.Object get() {
            if (error != null) throw error;
            return value;
        }

        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        }


        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);

                if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();

                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();

                return java.lang.invoke.MethodHandles.identity(((java.lang.Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * `NoSuchMethodException`, `NoSuchFieldException` and `IllegalAccessException` are
         * distinct types, so at most one override applies to the default error. `initCause`
         * records the original cause or, if there is none, the exception itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException origin) {
            if (origin.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) origin.getCause();

            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(origin.getMessage());

            if (origin instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(origin.getMessage());

            if (origin instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(origin.getMessage());

            if (origin instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(origin.getMessage());

            error.initCause(origin.getCause() == null ? origin : origin.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable origin) throws T {
            throw (T) origin;
        }

    }

    /**
     * A bootstrap failure is stored in cell 0, so later constructions rethrow it without calling
     * the bootstrap again.
     */
    private static void linkConstructor(android.icu.impl.UCharacterProperty$10 instance, android.icu.impl.UCharacterProperty property, int source) {
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null) try {
            // The constructor handle and the trailing 0 fill the last two parameters declared by
            // `bootstrapType`, after lookup, name and type.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(0, null, failure);
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, property, source);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException> pass(throwable);
        }
    }
    /**
     * Resolves `InvokeDynamicSupport.bootstrap` once into cell 1. A reflective failure is
     * converted by `failure` and cached as well.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);

        if (linkage == null) try {
            linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException failure) {
            linkage = Linkage.keep(1, null, Linkage.failure(failure));
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(1, null, failure);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
    }
    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$10.class, android.icu.impl.UCharacterProperty.class, int.class });
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);

        if (linkage == null) try {
            linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.icu.impl.UCharacterProperty$10.class, "$$robo$$android_icu_impl_UCharacterProperty_10$__constructor__", constructorImplType(), android.icu.impl.UCharacterProperty$10.class), null);
        } catch (java.lang.ReflectiveOperationException failure) {
            linkage = Linkage.keep(2, null, Linkage.failure(failure));
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(2, null, failure);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType constructorImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty.class, int.class });
    }


    /**
     * Takes the same route as `linkConstructor`, but for cell 3. The `(boolean)` cast keeps the
     * call's symbolic type equal to `containsType`; without it, `invokeExact` would throw
     * `WrongMethodTypeException`.
     */
    private static boolean linkContains(android.icu.impl.UCharacterProperty$10 instance, int c) {
        Linkage linkage = Linkage.cells.get(3);

        if (linkage == null) try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "contains", containsType(), containsHandle(), 0), null);
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(3, null, failure);
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, c);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException> pass(throwable);
        }
    }
    private static java.lang.invoke.MethodType containsType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$10.class, int.class });
    }
    /**
     * `containsImplType` gives `(int)boolean`, and `findSpecial` adds the receiver, producing
     * `(UCharacterProperty$10, int)boolean` to match `containsType`.
     */
    private static java.lang.invoke.MethodHandle containsHandle() {
        Linkage linkage = Linkage.cells.get(4);

        if (linkage == null) try {
            linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.icu.impl.UCharacterProperty$10.class, "$$robo$$android_icu_impl_UCharacterProperty_10$contains", containsImplType(), android.icu.impl.UCharacterProperty$10.class), null);
        } catch (java.lang.ReflectiveOperationException failure) {
            linkage = Linkage.keep(4, null, Linkage.failure(failure));
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(4, null, failure);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType containsImplType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] { int.class });
    }


    /**
     * Uses cell 5 and the init bootstrap, passing no handle or int, since `initBootstrapType`
     * declares just three parameters.
     */
    private static java.lang.Object linkInit(android.icu.impl.UCharacterProperty$10 instance) {
        Linkage linkage = Linkage.cells.get(5);

        if (linkage == null) try {
            linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(5, null, failure);
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException> pass(throwable);
        }
    }
    /**
     * Kept apart from cell 1 because `bootstrapInit` has a different signature from `bootstrap`,
     * and a lookup by name and type would not match it.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);

        if (linkage == null) try {
            linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException failure) {
            linkage = Linkage.keep(6, null, Linkage.failure(failure));
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(6, null, failure);
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class });
    }
    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$10.class });
    }
}
