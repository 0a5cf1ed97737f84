/*
 * Accepts a settings value only when it parses as a non-negative decimal int, but construction and
 * validate do not call their private bodies directly. Each public entry point instead looks up a
 * slot in the static Linkage.cells array, builds a CallSite there once through a bootstrap method
 * from Robolectric's InvokeDynamicSupport, caches it, and invokes its target. Slots 0 and 3 hold
 * the constructor and validate call sites, 1 and 6 the two bootstrap handles, 2 and 4 the direct
 * handles to the private bodies, and 5 the call site that yields __robo_data__. The constructor
 * fills __robo_data__ through $$robo$init before routing its own body.
 */
package android.provider;

import com.google.errorprone.annotations.DoNotMock;

@DoNotMock("This class is final. Consider either:\n" +
            "1. Using the real class.\n" +
            "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
            "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Settings$System$1 implements Settings.System.Validator, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Real validation body. For example, "42" and "0" give true and "-1" fails the comparison.
     * "abc", "", null, or a value past int range such as "2147483648" make parseInt throw
     * NumberFormatException, which also yields false.
     */
    private final boolean $$robo$$android_provider_Settings_System_1$validate(String value) {
        try {
            return Integer.parseInt(value) >= 0;
        } catch (NumberFormatException nfe) {
        return false;
        }
    }

    /**
     * Empty body, looked up by name in constructorHandle, so renaming it makes that lookup fail
     * with NoSuchMethodError on the first construction.
     */
    private void $$robo$$android_provider_Settings_System_1$__constructor__() {
    }

    /**
     * Forwards to the private body; its name matches the "__constructor__" name handed to the
     * bootstrap in callConstructor.
     */
    private void __constructor__() {
            $$robo$$android_provider_Settings_System_1$__constructor__();
    }

/**
 * Order matters: instance data is set up first, then the constructor body runs through the call
 * site cached in slot 0.
 */
Settings$System$1() {
	$$robo$init();
    callConstructor(this);
}

/**
 * Never runs the private body directly: it invokes whatever target the slot-3 call site was
 * bootstrapped with, passing this and the value.
 */
@java.lang.Override    public boolean  validate(String value) {
        return callValidate(this, value);
}

/**
 * Lazy and idempotent. Data is fetched from the slot-5 call site only while the field is still
 * null, so later calls keep the first non-null object.
 */
protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = callInit(this);
      }
    }

/**
 * Per-instance data produced by callInit and returned by $$robo$getData; transient, so Java
 * serialization skips it.
 */
public transient java.lang.Object __robo_data__;

public java.lang.Object $$robo$getData() {
          return __robo_data__;
        }

/**
 * Links slot 0 on first use by asking the bootstrap for a CallSite named "__constructor__" of type
 * (Settings$System$1)void, passing the direct handle to the private body and a trailing 0. A
 * LinkageError during linking is stored in slot 0, so every later construction rethrows that same
 * error instead of retrying.
 */
private static void callConstructor(Settings$System$1 receiver) {
    Linkage constructor_linkage = Linkage.cells.get(0);
    if (constructor_linkage == null) {
        try {
            constructor_linkage =
                Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0),
                    null);
        } catch(LinkageError error) {
            constructor_linkage = Linkage.keep(0, null, error);
        }
    }

    // invokeExact needs the target type to be exactly (Settings$System$1)void, which Linkage.site
    // has already checked; any Throwable is rethrown unchanged through pass.
    try {
        ((java.lang.invoke.CallSite) constructor_linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
    }
}

/**
 * Resolves the static InvokeDynamicSupport.bootstrap once into slot 1. A
 * ReflectiveOperationException becomes the matching LinkageError through Linkage.failure and is
 * cached, so get() rethrows it on each call.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage bootstrap_linkage = Linkage.cells.get(1);
    if (bootstrap_linkage == null) {
        try {
            bootstrap_linkage =
                Linkage.keep(
                    1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
                    bootstrapType()),
                    null);
        } catch (ReflectiveOperationException error) {
            bootstrap_linkage = Linkage.keep(1, null, Linkage.failure(error));
        } catch(LinkageError error) {
            bootstrap_linkage = Linkage.keep(1, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) bootstrap_linkage.get();
}

/**
 * The bootstrap signature takes a lookup, a name, a call-site type, a target handle and an int,
 * and returns a CallSite. These are the five arguments passed to Linkage.site.
 */
private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] types =
        new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class
        };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}

private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] types = new Class<?>[] {Settings$System$1.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
}

/**
 * findSpecial, with this class as the caller, binds the private body without virtual dispatch. The
 * receiver becomes the first parameter, giving type (Settings$System$1)void to match
 * constructorType.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage constructor_linkage = Linkage.cells.get(2);
    if (constructor_linkage == null) {
        try {
            constructor_linkage =
                Linkage.keep(
                    2,
                    java.lang.invoke.MethodHandles.lookup()
                        .findSpecial(
                            Settings$System$1.class,
                            "$$robo$$android_provider_Settings_System_1$__constructor__",
                            noArgType(),
                            Settings$System$1.class),
                    null);
        } catch (ReflectiveOperationException error) {
            constructor_linkage = Linkage.keep(2, null, Linkage.failure(error));
        } catch(LinkageError error) {
            constructor_linkage = Linkage.keep(2, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) constructor_linkage.get();
}

/**
 * Type of the private constructor body before the receiver is prepended: no parameters, returns
 * void.
 */
private static java.lang.invoke.MethodType noArgType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {});
}

/**
 * Same lazy linking as callConstructor, but for slot 3, named "validate", with type
 * (Settings$System$1,String)boolean and the slot-4 handle as the target. A linking failure is
 * cached and rethrown on every call.
 */
private static boolean callValidate(Settings$System$1 receiver, String value) {
    Linkage validate_linkage = Linkage.cells.get(3);
    if (validate_linkage == null) {
        try {
            validate_linkage =
                Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "validate",
                        validateSiteType(),
                        validateHandle(),
                        0),
                    null);
        } catch(LinkageError error) {
            validate_linkage = Linkage.keep(3, null, error);
        }
    }

    try {
        // The cast to boolean is required so that invokeExact sees the exact return type of the
        // call site.
        return (boolean) ((java.lang.invoke.CallSite) validate_linkage.get()).getTarget().invokeExact(receiver, value);
    } catch (Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
    }
}

private static java.lang.invoke.MethodType validateSiteType() {
    Class<?>[] types = new Class<?>[] {Settings$System$1.class, java.lang.String.class};
    return java.lang.invoke.MethodType.methodType(boolean.class, types);
}

/**
 * Caches in slot 4 a direct handle to the private validate body, of type
 * (Settings$System$1,String)boolean once findSpecial adds the receiver. This is the handle the
 * slot-3 bootstrap receives.
 */
private static java.lang.invoke.MethodHandle validateHandle() {
    Linkage validate_linkage = Linkage.cells.get(4);
    if (validate_linkage == null) {
        try {
            validate_linkage =
                Linkage.keep(
                    4,
                    java.lang.invoke.MethodHandles.lookup()
                        .findSpecial(
                            Settings$System$1.class,
                            "$$robo$$android_provider_Settings_System_1$validate",
                            validateType(),
                            Settings$System$1.class),
                    null);
        } catch (ReflectiveOperationException error) {
            validate_linkage = Linkage.keep(4, null, Linkage.failure(error));
        } catch(LinkageError error) {
            validate_linkage = Linkage.keep(4, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) validate_linkage.get();
}

/**
 * Declared type of the private body without its receiver: String to boolean.
 */
private static java.lang.invoke.MethodType validateType() {
    return java.lang.invoke.MethodType.methodType(
        boolean.class, new Class<?>[] {java.lang.String.class});
}

/**
 * Builds the slot-5 call site through bootstrapInit with only the three standard arguments, then
 * invokes it with the receiver. Its Object result becomes __robo_data__.
 */
private static java.lang.Object callInit(Settings$System$1 receiver) {
    Linkage initializing_linkage = Linkage.cells.get(5);
    if (initializing_linkage == null) {
        try {
            initializing_linkage =
                Linkage.keep(
                    5,
                    Linkage.site(
                        initBootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "initializing",
                        initType()),
                    null);
        } catch(LinkageError error) {
            initializing_linkage = Linkage.keep(5, null, error);
        }
    }

    try {
        return (java.lang.Object) ((java.lang.invoke.CallSite) initializing_linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable throwable) {
        throw Linkage.<RuntimeException>pass(throwable);
    }
}

/**
 * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6, caching a failure the same way
 * bootstrapHandle does.
 */
private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage bootstrap_linkage = Linkage.cells.get(6);
    if (bootstrap_linkage == null) {
        try {
            bootstrap_linkage =
                Linkage.keep(
                    6,
                        java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()),
                    null);
        } catch (ReflectiveOperationException error) {
            bootstrap_linkage = Linkage.keep(6, null, Linkage.failure(error));
        } catch(LinkageError error) {
            bootstrap_linkage = Linkage.keep(6, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) bootstrap_linkage.get();
}

/**
 * Three-parameter bootstrap signature, because the init call site gets no target handle or int.
 */
private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] types =
        new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}

private static java.lang.invoke.MethodType initType() {
    Class<?>[] types = new Class<?>[] {Settings$System$1.class};
    return java.lang.invoke.MethodType.methodType(Object.class, types);
}

/**
 * Per-class cache of linked handles and call sites: one slot per link id, each written at most
 * once.
 */
private static final class Linkage {
    /**
     * Size 7 covers ids 0 to 6, so adding a new link needs a new id and a larger array.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
    /**
     * Only one of the two fields carries meaning: a failed link stores a null value alongside its
     * error.
     */
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet succeeds only while the slot is empty. If two threads link at once, both may
     * run the bootstrap, but both get back the first stored Linkage.
     */
    static Linkage keep(int id, java.lang.Object value, java.lang.LinkageError error) {
        cells.compareAndSet(id, null, new Linkage(value, error));
        return cells.get(id);
    }

    /**
     * Throws the cached error instead of returning, so a failed link fails the same way every time
     * it is used.
     */
    java.lang.Object get() {
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Runs the bootstrap with the given arguments, then insists on a CallSite whose target type
     * equals args[2], the requested type. Errors pass through unchanged. Any other throwable,
     * including the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
     * BootstrapMethodError.
     */
    static java.lang.Object site(
        java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
        try {
            java.lang.Object result = bootstrapMethod.invokeWithArguments(args);
            if (!(result instanceof java.lang.invoke.CallSite)) {
                throw new java.lang.ClassCastException();
            }
            if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return result;
        } catch (java.lang.Error error) {
            throw error;
        } catch (java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
        }
    }

    static java.lang.Object constant(
        java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
        try {
            if (bootstrapMethod.type().parameterCount() < 2 ||
                bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
              throw new java.lang.BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((Class<?>)args[2])
                .invoke(bootstrapMethod.invokeWithArguments(args));
        } catch (java.lang.Error error) {
            throw error;
        } catch (java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
        }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. For example, a misspelled name in findSpecial yields
     * NoSuchMethodError with the same message.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException failure) {
        if (failure.getCause() instanceof java.lang.LinkageError) {
            return (java.lang.LinkageError) failure.getCause();
        }
        java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof java.lang.IllegalAccessException) {
            error = new java.lang.IllegalAccessError(failure.getMessage());
        }
        if (failure instanceof java.lang.NoSuchMethodException) {
            error = new java.lang.NoSuchMethodError(failure.getMessage());
        }
        if (failure instanceof java.lang.NoSuchFieldException) {
            error = new java.lang.NoSuchFieldError(failure.getMessage());
        }
        // Uses the failure's own cause when it has one, else the failure itself, so the original
        // stack trace stays reachable.
        error.initCause(failure.getCause() == null ? failure : failure.getCause());
        return error;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves unchanged. The
     * RuntimeException return type lets callers write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
        java.lang.Throwable exception) throws T {
        throw (T) exception;
    }
}
}
