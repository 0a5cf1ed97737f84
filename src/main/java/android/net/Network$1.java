/*
 * Adapts an android.net.Network to okhttp's internal Network interface, so host lookups go through
 * Network.getAllByName. The constructor and resolveInetAddresses each forward to a static bind
 * method. That method links a CallSite once through InvokeDynamicSupport, passing the handle of
 * the matching private $$robo$$ method, and then invokes the site's target with the receiver and
 * arguments. Linked call sites, method handles and linkage failures are cached in the seven slots
 * of Linkage.cells, which all instances share. The constructor sets network before any call site
 * runs, and $$robo$init fills __robo_data__ once per instance.
 */
package android.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Network$1 implements com.android.okhttp.internal.Network, ShadowedObject {
    /**
     * The wrapped Network that the resolve body queries; it stays null when the no-argument
     * constructor is used.
     */
    Network network;

    private void $$robo$$android_net_Network_1$__constructor__(Network network) {
    }

    /**
     * Resolves host through the wrapped network's getAllByName. An UnknownHostException from it
     * reaches the caller of resolveInetAddresses unchanged, because bindResolve rethrows through
     * Linkage.pass.
     */
    private final InetAddress[] $$robo$$android_net_Network_1$resolveInetAddresses(String host) throws UnknownHostException {
        return network.getAllByName(host);
    }

    private void __constructor__(Network network) { $$robo$$android_net_Network_1$__constructor__(network); }

    /**
     * The field is assigned before $$robo$init and bindConstructor, so anything reached through
     * those call sites already sees the wrapped network.
     */
    Network$1(Network network) {
        this.network = network;
        $$robo$init();
        bindConstructor(this, network);
    }

    /**
     * Delegates to bindResolve, which hands this and host to the linked call site of type
     * (Network$1, String)InetAddress[].
     */
    @Override
    public InetAddress[] resolveInetAddresses(java.lang.String host) throws java.net.UnknownHostException { return bindResolve(this, host); }

    /**
     * Memo cell holding either a linked value or the LinkageError raised while producing it. A
     * failed lookup is therefore not retried, and every later use rethrows the same error.
     */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 resolve
         * site, 4 resolve body handle, 5 init site, 6 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes only if the slot is still empty. When two threads race, the loser's Linkage is
         * dropped and both return the winner's, so each slot is set once.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return (Linkage) cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with args laid out as (lookup, name, type, ...) and checks that it
         * returned a CallSite whose target type equals args[2]. For resolveInetAddresses the
         * target must be exactly (Network$1, String)InetAddress[], or WrongMethodTypeException is
         * thrown. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError. A LinkageError
         * cause is returned itself; IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError and NoSuchFieldException becomes
         * NoSuchFieldError, with anything else becoming IncompatibleClassChangeError, keeping the
         * message. For example, a findSpecial miss on an absent body method yields
         * NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError candidate = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                candidate = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                candidate = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                candidate = new NoSuchFieldError(reflective.getMessage());
            }
            // The chained cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            candidate.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return candidate;
        }

        /**
         * Rethrows any throwable, checked ones included, without wrapping. The RuntimeException
         * return type only lets callers write throw pass(...) so the calling branch ends in a
         * throw statement.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap method once and caches it in slot 1. Both
     * the constructor site and the resolve site reuse that result or its failure.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Object cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(1, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the five arguments that site receives: lookup, method name, site type, body
        // handle and the int 0.
        Class<?>[] ptypes = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] ptypes = new Class[] {Network$1.class, Network.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * Links slot 0 on first use, then runs its target with (self, network). The target's type must
     * be (Network$1, Network)void, as constructorType states.
     */
    private static void bindConstructor(Network$1 self, Network network) {
        Object cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                // The trailing 0 is the int argument that bootstrapType requires.
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self, network);
        } catch (Throwable throwable) {
            // Any throwable from the target, Errors included, leaves unchanged.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver, so
     * the (Network)void of constructorHandleType becomes (Network$1, Network)void.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Object cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(Network$1.class, "$$robo$$android_net_Network_1$__constructor__", constructorHandleType(), Network$1.class), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(2, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType constructorHandleType() {
        Class<?>[] ptypes = new Class[] {Network.class};
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }

    /**
     * Uses the same linking steps as bindConstructor, with slots 3 and 4, and returns the target's
     * result as the resolved addresses.
     */
    private static java.net.InetAddress[] bindResolve(Network$1 self, java.lang.String host) {
        Object cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "resolveInetAddresses", resolveSiteType(), resolveHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((java.net.InetAddress[])((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self, host));
        } catch (Throwable throwable) {
            throw (RuntimeException) Linkage.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType resolveSiteType() {
        Class<?>[] ptypes = new Class[] {Network$1.class, String.class};
        return java.lang.invoke.MethodType.methodType(java.net.InetAddress[].class, ptypes);
    }

    private static java.lang.invoke.MethodHandle resolveHandle() {
        Object cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(Network$1.class, "$$robo$$android_net_Network_1$resolveInetAddresses", resolveHandleType(), Network$1.class), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(4, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType resolveHandleType() {
        Class<?>[] ptypes = new Class[] {String.class};
        return java.lang.invoke.MethodType.methodType(java.net.InetAddress[].class, ptypes);
    }

    /**
     * Runs only $$robo$init: no constructor call site is invoked, and network is left null.
     */
    public Network$1() { $$robo$init(); }

    public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Per-instance value returned by bindInit; it is transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Fills __robo_data__ only while it is null, so a second call keeps the first value.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = bindInit(this); } }

    /**
     * Links slot 5 through bootstrapInit with site type (Network$1)Object and returns what its
     * target yields for self.
     */
    private static java.lang.Object bindInit(Network$1 self) {
        Object cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object)((java.lang.invoke.CallSite)((Linkage) cached).get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw (RuntimeException) Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit. Unlike bootstrapType, its
     * three-parameter type takes no body handle and no int.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Object cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflective) {
                cached = Linkage.keep(6, null, Linkage.failure(reflective));
            } catch (LinkageError error) {
                cached = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) ((Linkage) cached).get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] ptypes = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] ptypes = new Class[] {Network$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }
}
