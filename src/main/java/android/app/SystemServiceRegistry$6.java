/*
 * Supplies an AudioManager built from the ContextImpl that the registry passes in, and sends each
 * call into its own code through lazily linked call sites. Construction runs $$robo$init, which
 * stores the per-instance value from the init site, and then the static __constructor__, which
 * reaches the empty private body through a site. createService(ctx) hands the instance and the
 * context to invokeCreateService, whose site target receives both arguments. Handles, call sites
 * and link errors live in CallSiteLinkage.cells, a seven-slot class-wide cache whose first stored
 * entry per slot is the only one ever used.
 */
package android.app;

import android.media.AudioManager;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. " + "Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
public class SystemServiceRegistry$6
        extends SystemServiceRegistry.CachedServiceFetcher<AudioManager>
        implements ShadowedObject {
    /**
     * Target of the handle in slot 2; its name and empty void signature must match the findSpecial
     * lookup in constructorHandle.
     */
    private void $$robo$$android_app_SystemServiceRegistry_6$__constructor__() {
    }

    /**
     * Body behind call site 3: builds a new AudioManager from the given context, with no caching
     * at this level. Its (ContextImpl)AudioManager type must stay equal to createServiceType.
     */
    private final android.media.AudioManager $$robo$$android_app_SystemServiceRegistry_6$createService(android.app.ContextImpl ctx) {
        return new android.media.AudioManager (ctx);
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_6$__constructor__();
    }

    /**
     * Holds what invokeInit returned for this instance; $$robo$getData hands it out unchanged.
     */
    public transient Object __robo_data__;
    /**
     * $$robo$init has to come first so __robo_data__ is already set when the linked constructor
     * target runs.
     */
    SystemServiceRegistry$6() {
        $$robo$init();
        __constructor__(this);
    }
    @Override
    public AudioManager createService(android.app.ContextImpl ctx) {
        // ctx is passed through unchanged, so the linked target decides what reaches the body.
        return invokeCreateService(this, ctx);
    }
    @Override
    protected void $$robo$init() {
        // A non-null value is kept for the life of the instance; only a null result leads to
        // another invokeInit on a later call.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
        return;
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static void __constructor__(final SystemServiceRegistry$6 instance) {
        // Slot 0 is filled on the first construction of any instance. The bootstrap receives the
        // lookup, the name "__constructor__", the (SystemServiceRegistry$6)void type, the body
        // handle and 0, and a failed link is stored so each later construction throws the same
        // error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            // invokeExact needs the call's type to equal (SystemServiceRegistry$6)void; the
            // statement form supplies the void return.
            site.getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 resolves InvokeDynamicSupport.bootstrap once, and both the constructor site and
        // the createService site use it. Reflective exceptions are converted by failure before
        // being cached.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // These five parameter types are matched exactly against bootstrap. A mismatch surfaces as
        // NoSuchMethodError from slot 1 on every later call.
        Class<?>[] carry = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, carry);
    }
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$6.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, carry);
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                // Using this class as the special caller gives a direct, non-virtual handle to the
                // private body, with the receiver added as the first parameter.
                linked = CallSiteLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$6.class, "$$robo$$android_app_SystemServiceRegistry_6$__constructor__", voidNoArgType(), SystemServiceRegistry$6.class), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType voidNoArgType() {
        Class<?>[] carry = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, carry);
    }
    private static AudioManager invokeCreateService(final SystemServiceRegistry$6 instance, android.app.ContextImpl ctx) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                // Links the createService site once; carry[2] is createServiceSiteType, which site
                // checks against the returned target's type.
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        AudioManager result;
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            // The AudioManager cast and the two arguments make invokeExact's call type
            // (SystemServiceRegistry$6, ContextImpl)AudioManager. Any other shape throws
            // WrongMethodTypeException.
            result = (AudioManager) site.getTarget().invokeExact(instance, ctx);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
        return result;
    }
    private static java.lang.invoke.MethodType createServiceSiteType() {
        // The site type is the body's type with the receiver prepended: (ContextImpl)AudioManager
        // becomes (SystemServiceRegistry$6, ContextImpl)AudioManager.
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$6.class, android.app.ContextImpl.class};
        return java.lang.invoke.MethodType.methodType(AudioManager.class, carry);
    }
    private static java.lang.invoke.MethodHandle createServiceHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$6.class, "$$robo$$android_app_SystemServiceRegistry_6$createService", createServiceType(), SystemServiceRegistry$6.class), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType createServiceType() {
        Class<?>[] carry = new Class<?>[]{android.app.ContextImpl.class};
        return java.lang.invoke.MethodType.methodType(AudioManager.class, carry);
    }
    private static Object invokeInit(final SystemServiceRegistry$6 instance) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                // Unlike sites 0 and 3, the init site is bootstrapped by bootstrapInit with three
                // arguments and no body handle.
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        Object result;
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            // The (Object) cast keeps the call type at (SystemServiceRegistry$6)Object, matching
            // initSiteType exactly.
            result = (Object) site.getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
        return result;
    }
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                // Slot 6 caches the bootstrapInit handle, whose (Lookup, String,
                // MethodType)CallSite type comes from bootstrapInitType.
                linked = CallSiteLinkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] carry = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, carry);
    }
    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$6.class};
        return java.lang.invoke.MethodType.methodType(Object.class, carry);
    }

    /**
     * Each of this class's seven slots holds either a linked value or the LinkageError met while
     * linking it, never both, and the slots are shared by all instances of
     * SystemServiceRegistry$6.
     */
    private static final class CallSiteLinkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // When two threads link the same slot at once, both build a result, only one is
            // stored, and both return the stored one.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Rethrows the identical error object each time, so a failed link looks the same
                // on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... carry) {
            try {
                // Every bootstrap argument is passed through invokeWithArguments. The result must
                // be a CallSite whose target type equals carry[2], or linking fails with
                // ClassCastException or WrongMethodTypeException.
                Object site = bootstrap.invokeWithArguments(carry);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(carry[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... carry) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return java.lang.invoke.MethodHandles.identity((Class<?>) carry[2]).invoke(bootstrap.invokeWithArguments(carry));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A cause that is already a LinkageError wins. Otherwise IllegalAccessException gives
            // IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and any other
            // exception keeps IncompatibleClassChangeError, with its cause set to the original
            // cause if there is one.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }

                error.initCause(failure.getCause() == null ? failure : failure.getCause());
                return error;
            }
        }

        /**
         * The generic throw rethrows checked exceptions unwrapped, so callers see the body's own
         * exception type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
