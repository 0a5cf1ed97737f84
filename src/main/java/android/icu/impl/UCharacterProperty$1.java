/*
 * Defines a binary character property whose `contains` test asks
 * `UBiDiProps.INSTANCE.isBidiControl` about a code point. Neither that test nor the body of the
 * constructor that takes a property runs directly. Each call first links, on first use, to a
 * `CallSite` built by Robolectric's `InvokeDynamicSupport`, and then invokes that site's target.
 * Handles, sites and linkage errors are cached in seven shared `Linkage` cells, so linking happens
 * once per slot. Construction must finish the outer super call and `$$robo$init` before the routed
 * constructor body runs.
 */
package android.icu.impl;

/**
 * BidiControl
 */
public class UCharacterProperty$1 extends android.icu.impl.UCharacterProperty.BinaryProperty implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Per-instance data returned by `linkInit`. It is filled only while still null, and
     * `transient` keeps it out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    android.icu.impl.UCharacterProperty this$0;

    private void __constructor__(android.icu.impl.UCharacterProperty property, int source) {
        $$robo$$android_icu_impl_UCharacterProperty_1$__constructor__(property, source);
    }

    private void $$robo$$android_icu_impl_UCharacterProperty_1$__constructor__(android.icu.impl.UCharacterProperty property, int source) {
    }

    /**
     * Does not test `c` here. The answer comes from whatever target the `CallSite` in cell 3
     * holds, and the private method below is handed to the bootstrap as the implementation handle.
     */
    @Override
    boolean contains(int c)
    {
        return linkContains(this, c);
    }

    /**
     * Looked up by `containsHandle` through `findSpecial`. The result rests wholly on
     * `UBiDiProps.INSTANCE`, and `c` is passed on with no range check.
     */
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_1$contains(int c)
    {
        return UBiDiProps.INSTANCE.isBidiControl(c);
    }

    /**
     * `BinaryProperty` is an inner class of `UCharacterProperty`, so the qualified super call must
     * come first. Next, `this$0` and the per-instance data are set. Only then does
     * `linkConstructor` run the routed body, which therefore sees an object whose `$$robo$init`
     * has already run.
     */
    UCharacterProperty$1(android.icu.impl.UCharacterProperty property, int source) {
        property.super(source);
        this.this$0 = property;
        this.$$robo$init();

        linkConstructor(this, property, source);

    }

    /**
     * Binds to the shared `UCharacterProperty.INSTANCE` with `SRC_NONE`. It never calls
     * `linkConstructor` and leaves `this$0` null.
     */
    public UCharacterProperty$1() {
        android.icu.impl.UCharacterProperty.INSTANCE.super(android.icu.impl.UCharacterProperty.SRC_NONE);
        this.$$robo$init();
    }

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

    /**
     * Holds either a linked value or the `LinkageError` from trying to link it. A failed link is
     * therefore remembered and rethrown on every later use instead of being retried.
     */
    private static final class Linkage {

        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Seven slots, one per lazily linked item: 0 constructor site, 1 bootstrap handle, 2
         * constructor body handle, 3 `contains` site, 4 `contains` body handle, 5 init site, 6
         * init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;


        /**
         * The first writer wins. `compareAndSet` stores only into an empty slot, and reading the
         * slot back makes racing threads all use the same `Linkage`, even one built by another
         * thread.
         */
        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }


        java.lang.Object get() {
            if (error != null) throw error;
            return value;
        }

        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        }


        /**
         * Invokes the bootstrap with `args` ordered as lookup, name, type and extras. It then
         * demands a `CallSite` whose target type equals `args[2]` exactly. `Error`s pass through
         * unchanged and other throwables become `BootstrapMethodError`, so callers only catch
         * `LinkageError`.
         */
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
         * Turns a reflective lookup failure into a `LinkageError`. A `LinkageError` cause is
         * returned as is. Otherwise the exception type picks the matching error, with
         * `IncompatibleClassChangeError` as the default. For example, a `NoSuchMethodException`
         * with no cause becomes a `NoSuchMethodError` whose cause is that exception.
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

    private static void linkConstructor(android.icu.impl.UCharacterProperty$1 instance, android.icu.impl.UCharacterProperty property, int source) {
        Linkage linkage = Linkage.cells.get(0);

        if (linkage == null) try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (java.lang.LinkageError failure) {
            linkage = Linkage.keep(0, null, failure);
        }
        // `invokeExact` needs the call's static types to equal `constructorType`, so the result is
        // discarded as `void`. Throwables from the target escape unwrapped through `pass`.
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, property, source);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException> pass(throwable);
        }
    }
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
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$1.class, android.icu.impl.UCharacterProperty.class, int.class });
    }
    /**
     * `findSpecial` with this class as the caller reaches the private body without virtual
     * dispatch. It also prepends the receiver, so `(UCharacterProperty, int)void` becomes
     * `(UCharacterProperty$1, UCharacterProperty, int)void`, which equals `constructorType` as
     * `site` requires.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);

        if (linkage == null) try {
            linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.icu.impl.UCharacterProperty$1.class, "$$robo$$android_icu_impl_UCharacterProperty_1$__constructor__", constructorImplType(), android.icu.impl.UCharacterProperty$1.class), null);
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
     * The `(boolean)` cast on `invokeExact` is part of the call's type. Without it, the exact-type
     * check would fail against `containsType`.
     */
    private static boolean linkContains(android.icu.impl.UCharacterProperty$1 instance, int c) {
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
        return java.lang.invoke.MethodType.methodType(boolean.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$1.class, int.class });
    }
    private static java.lang.invoke.MethodHandle containsHandle() {
        Linkage linkage = Linkage.cells.get(4);

        if (linkage == null) try {
            linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.icu.impl.UCharacterProperty$1.class, "$$robo$$android_icu_impl_UCharacterProperty_1$contains", containsImplType(), android.icu.impl.UCharacterProperty$1.class), null);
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
     * Links with only lookup, name and type, matching the three parameters of `initBootstrapType`.
     * It then returns whatever the target yields for this instance.
     */
    private static java.lang.Object linkInit(android.icu.impl.UCharacterProperty$1 instance) {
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
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { android.icu.impl.UCharacterProperty$1.class });
    }
}
