/*
 * Defines the Binder interface ICameraClient: a Stub base class that registers itself under a
 * descriptor string, and a Proxy that wraps a binder that is not a local Stub. The interface
 * declares no calls of its own, so the only transaction handled is the descriptor query. Each
 * public method and constructor does no work itself. It forwards through a java.lang.invoke
 * CallSite, built by an InvokeDynamicSupport bootstrap method, whose target is a private method
 * holding the real body. Call sites and handles are built lazily on first use and cached in the 21
 * slots of Linkage$.cells, shared by Stub and Proxy, together with any LinkageError raised while
 * building them, so a failure repeats identically on later calls.
 */
package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder interface of a camera client.
 */
public interface ICameraClient extends IInterface, InstrumentedInterface {
    /**
     * Local-side base: an instance is a Binder that answers the descriptor query, and asInterface
     * resolves it to itself. It is abstract, so any further behaviour comes from subclasses.
     */
    abstract public static class Stub extends Binder implements ICameraClient, ShadowedObject {
        /**
         * Client-side wrapper returned by asInterface when the binder has no local ICameraClient.
         * It only keeps the IBinder and reports the descriptor, since the interface has no calls
         * to marshal.
         */
        private static class Proxy implements ICameraClient, ShadowedObject {
            /**
             * Set only by the body reached from Proxy(IBinder); it stays null after the
             * no-argument constructor, so asBinder then returns null.
             */
            private android.os.IBinder mRemote;
            /**
             * Body of Proxy(IBinder), reached through the call site cached in slot 12 rather than
             * called directly.
             */
            private void $$robo$$android_hardware_ICameraClient_Stub_Proxy$__constructor__(IBinder remote)
            {
                mRemote = remote;
            }
            /**
             * Goes through the call site in slot 15, whose target is the private body below that
             * returns mRemote.
             */
            public android.os.IBinder asBinder()
            {
                return callProxyAsBinder( this);
            }
            private final android.os.IBinder $$robo$$android_hardware_ICameraClient_Stub_Proxy$asBinder()
            {
                return mRemote;
            }
            /**
             * Goes through the call site in slot 17; the body returns Stub's DESCRIPTOR, the same
             * string a Stub writes for INTERFACE_TRANSACTION.
             */
            public java.lang.String getInterfaceDescriptor()
            {
                return callProxyGetInterfaceDescriptor( this);
            }
            private final java.lang.String $$robo$$android_hardware_ICameraClient_Stub_Proxy$getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            /**
             * Runs the constructor body directly, without going through the call site.
             */
            private void __constructor__(IBinder binder) {
                $$robo$$android_hardware_ICameraClient_Stub_Proxy$__constructor__(binder);
            }
            /**
             * $$robo$init runs before the body, so __robo_data__ is filled even if linking the
             * constructor call site then throws.
             */
            Proxy(IBinder binder) {
                $$robo$init();
                callProxyConstructor( this, binder);
            }
            /**
             * Only initializes __robo_data__; no body runs, so mRemote stays null.
             */
            public Proxy() {
                $$robo$init();
            }
            /**
             * Holds whatever the initializing call site returns; transient, so Java serialization
             * skips it.
             */
            public transient Object __robo_data__;
            /**
             * The null check makes the initializing call site run once per instance, unless it
             * returned null, in which case the next call tries again.
             */
            protected void $$robo$init() {
                if (__robo_data__ == null) {
                    __robo_data__ = callProxyInitializing( this);
                }
            }
            public Object $$robo$getData() {
                return __robo_data__;
            }

            /**
             * Shared pattern: read the slot; on a miss, build a call site from the bootstrap
             * handle, this class's lookup, the method name, the site type, the body's handle and
             * the int 0, then cache it. A LinkageError is cached in place of the site, so every
             * later call rethrows the same error without retrying.
             */
            private static void callProxyConstructor(Proxy self, android.os.IBinder remote) {
                Linkage$ cache = Linkage$.cells.get(12);
                if (cache == null) {
                    try {
                        // The lookup comes from this class, so the bootstrap receives a Lookup
                        // with private access to the class that owns the private bodies.
                        cache = Linkage$.keep(12, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", proxyConstructorSiteType(),
                        proxyConstructorHandle(), 0), null);
                    } catch (java.lang.LinkageError error) {
                        cache = Linkage$.keep(12, null, error);
                    }
                }
                // invokeExact needs the static argument types to match the site type (Proxy,
                // IBinder)void exactly, which is why each argument is cast; any mismatch throws
                // WrongMethodTypeException.
                try {
                    ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub.Proxy)self, (android.os.IBinder)remote);
                } catch (java.lang.Throwable throwable) {
                    // pass rethrows the throwable unchanged, checked or not, instead of wrapping
                    // it; the throw keyword only satisfies the compiler.
                    throw Linkage$.pass(throwable);
                }
            }

            /**
             * Resolves InvokeDynamicSupport.bootstrap once into slot 13. A reflective failure is
             * turned into a LinkageError by failure, so it is cached and rethrown like any other
             * linkage failure.
             */
            private static java.lang.invoke.MethodHandle bootstrapHandle() {
                Linkage$ cache = Linkage$.cells.get(13);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(13,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                    } catch (java.lang.ReflectiveOperationException cause) {
                        cache = Linkage$.keep(13, null, Linkage$.failure(cause));
                    } catch (java.lang.LinkageError cause) {
                        cache = Linkage$.keep(13, null, cause);
                    }
                }
                return (java.lang.invoke.MethodHandle)cache.get();
            }

            /**
             * Matches the argument list that site passes in order: Lookup, name, site type, body
             * handle, and the int 0.
             */
            private static java.lang.invoke.MethodType bootstrapType() {
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
            }

            /**
             * The receiver comes first here but is absent from proxyConstructorImplType:
             * findSpecial prepends the special caller as the receiver, turning the body's
             * (IBinder)void into (Proxy, IBinder)void, the type site checks the target against.
             */
            private static java.lang.invoke.MethodType proxyConstructorSiteType() {
                return java.lang.invoke.MethodType.methodType(void.class, android.hardware.ICameraClient.Stub.Proxy.class, android.os.IBinder.class);
            }

            /**
             * findSpecial with Proxy as special caller binds the private body without virtual
             * dispatch; the handle is cached in slot 14.
             */
            private static java.lang.invoke.MethodHandle proxyConstructorHandle() {
                Linkage$ cache = Linkage$.cells.get(14);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(14,
                        MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.Proxy.class,
                        "$$robo$$android_hardware_ICameraClient_Stub_Proxy$__constructor__", proxyConstructorImplType(),
                        android.hardware.ICameraClient.Stub.Proxy.class), null);
                    } catch (java.lang.ReflectiveOperationException cause) {
                        cache = Linkage$.keep(14, null, Linkage$.failure(cause));
                    } catch (java.lang.LinkageError cause) {
                        cache = Linkage$.keep(14, null, cause);
                    }
                }
                return (java.lang.invoke.MethodHandle)cache.get();
            }

            private static java.lang.invoke.MethodType proxyConstructorImplType() {
                return java.lang.invoke.MethodType.methodType(void.class, android.os.IBinder.class);
            }

            /**
             * Same pattern as callProxyConstructor, using slots 15 and 16; the (IBinder) cast on
             * the result is part of the exact type that invokeExact requires.
             */
            private static android.os.IBinder callProxyAsBinder(Proxy self) {
                Linkage$ cache = Linkage$.cells.get(15);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(15, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "asBinder", proxyAsBinderSiteType(),
                        proxyAsBinderHandle(), 0), null);
                    } catch (java.lang.LinkageError error) {
                        cache = Linkage$.keep(15, null, error);
                    }
                }
                try {
                    return (android.os.IBinder) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub.Proxy)self);
                } catch (java.lang.Throwable throwable) {
                    throw Linkage$.pass(throwable);
                }
            }

            private static java.lang.invoke.MethodType proxyAsBinderSiteType() {
                return java.lang.invoke.MethodType.methodType(android.os.IBinder.class, android.hardware.ICameraClient.Stub.Proxy.class);
            }

            /**
             * findSpecial turns the body's ()IBinder into (Proxy)IBinder, matching
             * proxyAsBinderSiteType.
             */
            private static java.lang.invoke.MethodHandle proxyAsBinderHandle() {
                Linkage$ cache = Linkage$.cells.get(16);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(16,
                        MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.Proxy.class,
                        "$$robo$$android_hardware_ICameraClient_Stub_Proxy$asBinder", proxyAsBinderImplType(),
                        android.hardware.ICameraClient.Stub.Proxy.class), null);
                    } catch (java.lang.ReflectiveOperationException cause) {
                        cache = Linkage$.keep(16, null, Linkage$.failure(cause));
                    } catch (java.lang.LinkageError cause) {
                        cache = Linkage$.keep(16, null, cause);
                    }
                }
                return (java.lang.invoke.MethodHandle)cache.get();
            }

            private static java.lang.invoke.MethodType proxyAsBinderImplType() {
                return java.lang.invoke.MethodType.methodType(android.os.IBinder.class);
            }

            /**
             * Same pattern, using slots 17 and 18; the result is cast to String to match the
             * site's return type exactly.
             */
            private static java.lang.String callProxyGetInterfaceDescriptor(Proxy self) {
                Linkage$ cache = Linkage$.cells.get(17);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(17, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getInterfaceDescriptor", proxyGetInterfaceDescriptorSiteType(),
                        proxyGetInterfaceDescriptorHandle(), 0), null);
                    } catch (java.lang.LinkageError error) {
                        cache = Linkage$.keep(17, null, error);
                    }
                }
                try {
                    return (java.lang.String) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub.Proxy)self);
                } catch (java.lang.Throwable throwable) {
                    throw Linkage$.pass(throwable);
                }
            }

            private static java.lang.invoke.MethodType proxyGetInterfaceDescriptorSiteType() {
                return java.lang.invoke.MethodType.methodType(java.lang.String.class, android.hardware.ICameraClient.Stub.Proxy.class);
            }

            private static java.lang.invoke.MethodHandle proxyGetInterfaceDescriptorHandle() {
                Linkage$ cache = Linkage$.cells.get(18);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(18,
                        MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.Proxy.class,
                        "$$robo$$android_hardware_ICameraClient_Stub_Proxy$getInterfaceDescriptor", proxyGetInterfaceDescriptorImplType(),
                        android.hardware.ICameraClient.Stub.Proxy.class), null);
                    } catch (java.lang.ReflectiveOperationException cause) {
                        cache = Linkage$.keep(18, null, Linkage$.failure(cause));
                    } catch (java.lang.LinkageError cause) {
                        cache = Linkage$.keep(18, null, cause);
                    }
                }
                return (java.lang.invoke.MethodHandle)cache.get();
            }

            private static java.lang.invoke.MethodType proxyGetInterfaceDescriptorImplType() {
                return java.lang.invoke.MethodType.methodType(java.lang.String.class);
            }

            /**
             * Unlike the other sites, this one passes no body handle or int, only lookup, name and
             * type, so the target comes entirely from InvokeDynamicSupport.bootstrapInit; it is
             * cached in slot 19.
             */
            private static java.lang.Object callProxyInitializing(Proxy self) {
                Linkage$ cache = Linkage$.cells.get(19);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(19, Linkage$.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", proxyInitializingSiteType()), null);
                    } catch (java.lang.LinkageError error) {
                        cache = Linkage$.keep(19, null, error);
                    }
                }
                try {
                    return (java.lang.Object) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub.Proxy)self);
                } catch (java.lang.Throwable throwable) {
                    throw Linkage$.pass(throwable);
                }
            }

            /**
             * Resolves bootstrapInit once into slot 20, with the same failure handling as
             * bootstrapHandle.
             */
            private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
                Linkage$ cache = Linkage$.cells.get(20);
                if (cache == null) {
                    try {
                        cache = Linkage$.keep(20,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
                    } catch (java.lang.ReflectiveOperationException cause) {
                        cache = Linkage$.keep(20, null, Linkage$.failure(cause));
                    } catch (java.lang.LinkageError cause) {
                        cache = Linkage$.keep(20, null, cause);
                    }
                }
                return (java.lang.invoke.MethodHandle)cache.get();
            }

            /**
             * Three parameters only; the MethodType is still the third argument, which is where
             * site looks for the expected target type.
             */
            private static java.lang.invoke.MethodType bootstrapInitType() {
                return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
            }

            /**
             * The target takes the Proxy and returns the Object stored in __robo_data__.
             */
            private static java.lang.invoke.MethodType proxyInitializingSiteType() {
                return java.lang.invoke.MethodType.methodType(java.lang.Object.class, android.hardware.ICameraClient.Stub.Proxy.class);
            }
        }
        /**
         * The key used by attachInterface, queryLocalInterface, the INTERFACE_TRANSACTION reply
         * and Proxy.getInterfaceDescriptor; all four must agree for local lookup and the
         * descriptor check to work.
         */
        private static final java.lang.String DESCRIPTOR = "android.hardware.ICameraClient";
        /**
         * attachInterface records this object under DESCRIPTOR, so queryLocalInterface(DESCRIPTOR)
         * on this binder returns the Stub itself. asInterface relies on that to skip the Proxy.
         */
        private void $$robo$$android_hardware_ICameraClient_Stub$__constructor__() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * A null binder yields null rather than a Proxy around null.
         */
        private static final android.hardware.ICameraClient $$robo$$android_hardware_ICameraClient_Stub$asInterface(android.os.IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // For a binder owned by another process, Android's queryLocalInterface returns null,
            // so it falls through to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface registered under this descriptor is returned as is, only if it
            // really is an ICameraClient; anything else is wrapped in a Proxy.
            if (((iin!=null)&&(iin instanceof android.hardware.ICameraClient))) {
                return ((android.hardware.ICameraClient)iin);
            }
            return new android.hardware.ICameraClient.Stub.Proxy(obj);
        }
        /**
         * Static, so it uses bootstrapStatic and a findStatic handle (slots 3 to 5) instead of the
         * receiver-first sites the instance methods use.
         */
        public static android.hardware.ICameraClient asInterface(android.os.IBinder binder)
        {
            return callAsInterface(binder);
        }
        /**
         * Routes through slots 6 and 7 to a body that returns this Stub.
         */
        public android.os.IBinder asBinder()
        {
            return callAsBinder( this);
        }
        private final android.os.IBinder $$robo$$android_hardware_ICameraClient_Stub$asBinder()
        {
            return this;
        }
        /**
         * Routes through slots 8 and 9; a RemoteException from the body reaches the caller
         * unchanged through pass.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            return callOnTransact( this, code, data, reply, flags);
        }
        private final boolean $$robo$$android_hardware_ICameraClient_Stub$onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            // The descriptor query is answered by writing DESCRIPTOR into the reply and reporting
            // the transaction as handled.
            case android.os.IBinder.INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
            {
                // Every other code goes to Binder.onTransact, since this interface defines no
                // transactions of its own.
                return super.onTransact(code, data, reply, flags);
            }
            }
        }
        private void __constructor__() {
            $$robo$$android_hardware_ICameraClient_Stub$__constructor__();
        }
        /**
         * Initialization first, then the body through the call site in slot 0, which attaches the
         * interface.
         */
        public Stub() {
            $$robo$init();
            callStubConstructor( this);
        }
        public transient Object __robo_data__;
        /**
         * Same once-per-instance guard as in Proxy, but its call site is Stub's own, cached in
         * slot 10.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = callInitializing( this);
            }
        }
        public Object $$robo$getData() {
            return __robo_data__;
        }

        /**
         * Site type (Stub)void; the body handle comes from slot 2 and the bootstrap handle from
         * slot 1.
         */
        private static void callStubConstructor(Stub self) {
            Linkage$ cache = Linkage$.cells.get(0);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", stubConstructorSiteType(),
                    stubConstructorHandle(), 0), null);
                } catch (java.lang.LinkageError error) {
                    cache = Linkage$.keep(0, null, error);
                }
            }
            try {
                ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub)self);
            } catch (java.lang.Throwable throwable) {
                throw Linkage$.pass(throwable);
            }
        }

        /**
         * Stub keeps its own copy of the bootstrap handle in slot 1; Proxy caches the same lookup
         * separately in slot 13.
         */
        private static java.lang.invoke.MethodHandle bootstrapHandle() {
            Linkage$ cache = Linkage$.cells.get(1);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(1, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(1, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        private static java.lang.invoke.MethodType bootstrapType() {
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
        }

        /**
         * Receiver-only type: the constructor body takes no arguments, so findSpecial's prepended
         * Stub is the whole parameter list.
         */
        private static java.lang.invoke.MethodType stubConstructorSiteType() {
            return java.lang.invoke.MethodType.methodType(void.class, android.hardware.ICameraClient.Stub.class);
        }

        /**
         * Binds the private constructor body non-virtually with Stub as special caller; cached in
         * slot 2.
         */
        private static java.lang.invoke.MethodHandle stubConstructorHandle() {
            Linkage$ cache = Linkage$.cells.get(2);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(2,
                    MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.class,
                    "$$robo$$android_hardware_ICameraClient_Stub$__constructor__", constructorImplType(),
                    android.hardware.ICameraClient.Stub.class), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(2, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(2, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        private static java.lang.invoke.MethodType constructorImplType() {
            return java.lang.invoke.MethodType.methodType(void.class);
        }

        /**
         * The same asInterfaceType, (IBinder)ICameraClient, serves as both the site type and the
         * findStatic type, since a static body has no receiver to prepend.
         */
        private static android.hardware.ICameraClient callAsInterface(android.os.IBinder binder) {
            Linkage$ cache = Linkage$.cells.get(3);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(3, Linkage$.site(bootstrapStaticHandle(), java.lang.invoke.MethodHandles.lookup(), "asInterface", asInterfaceType(),
                    stubAsInterfaceHandle(), 0), null);
                } catch (java.lang.LinkageError error) {
                    cache = Linkage$.keep(3, null, error);
                }
            }
            try {
                return (android.hardware.ICameraClient) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.os.IBinder)binder);
            } catch (java.lang.Throwable throwable) {
                throw Linkage$.pass(throwable);
            }
        }

        /**
         * Resolves InvokeDynamicSupport.bootstrapStatic into slot 4; it shares bootstrapType's
         * parameter shape with bootstrap.
         */
        private static java.lang.invoke.MethodHandle bootstrapStaticHandle() {
            Linkage$ cache = Linkage$.cells.get(4);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(4,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(4, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(4, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        private static java.lang.invoke.MethodType asInterfaceType() {
            return java.lang.invoke.MethodType.methodType(android.hardware.ICameraClient.class, android.os.IBinder.class);
        }

        /**
         * findStatic needs no special caller; the handle is cached in slot 5.
         */
        private static java.lang.invoke.MethodHandle stubAsInterfaceHandle() {
            Linkage$ cache = Linkage$.cells.get(5);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(5,
                    MethodHandles.lookup().findStatic(android.hardware.ICameraClient.Stub.class,
                    "$$robo$$android_hardware_ICameraClient_Stub$asInterface", asInterfaceType()), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(5, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(5, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        /**
         * Slots 6 and 7; the site type (Stub)IBinder is the body's ()IBinder with the receiver
         * prepended.
         */
        private static android.os.IBinder callAsBinder(Stub self) {
            Linkage$ cache = Linkage$.cells.get(6);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(6, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "asBinder", asBinderSiteType(),
                    stubAsBinderHandle(), 0), null);
                } catch (java.lang.LinkageError error) {
                    cache = Linkage$.keep(6, null, error);
                }
            }
            try {
                return (android.os.IBinder) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub)self);
            } catch (java.lang.Throwable throwable) {
                throw Linkage$.pass(throwable);
            }
        }

        private static java.lang.invoke.MethodType asBinderSiteType() {
            return java.lang.invoke.MethodType.methodType(android.os.IBinder.class, android.hardware.ICameraClient.Stub.class);
        }

        private static java.lang.invoke.MethodHandle stubAsBinderHandle() {
            Linkage$ cache = Linkage$.cells.get(7);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(7,
                    MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.class,
                    "$$robo$$android_hardware_ICameraClient_Stub$asBinder", asBinderImplType(),
                    android.hardware.ICameraClient.Stub.class), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(7, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(7, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        private static java.lang.invoke.MethodType asBinderImplType() {
            return java.lang.invoke.MethodType.methodType(android.os.IBinder.class);
        }

        /**
         * Slots 8 and 9. Every argument is cast to its declared type, because invokeExact compares
         * the static types (Stub, int, Parcel, Parcel, int)boolean exactly.
         */
        private static boolean callOnTransact(Stub self, int code, android.os.Parcel data, android.os.Parcel reply, int flags) {
            Linkage$ cache = Linkage$.cells.get(8);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(8, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onTransact", onTransactSiteType(),
                    stubOnTransactHandle(), 0), null);
                } catch (java.lang.LinkageError error) {
                    cache = Linkage$.keep(8, null, error);
                }
            }
            try {
                return (boolean)((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub)self, (int)code, (android.os.Parcel)data, (android.os.Parcel)reply, (int)flags);
            } catch (java.lang.Throwable throwable) {
                throw Linkage$.pass(throwable);
            }
        }

        private static java.lang.invoke.MethodType onTransactSiteType() {
            return java.lang.invoke.MethodType.methodType(boolean.class, android.hardware.ICameraClient.Stub.class, int.class, android.os.Parcel.class, android.os.Parcel.class, int.class);
        }

        private static java.lang.invoke.MethodHandle stubOnTransactHandle() {
            Linkage$ cache = Linkage$.cells.get(9);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(9,
                    MethodHandles.lookup().findSpecial(android.hardware.ICameraClient.Stub.class,
                    "$$robo$$android_hardware_ICameraClient_Stub$onTransact", onTransactImplType(),
                    android.hardware.ICameraClient.Stub.class), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(9, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(9, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        /**
         * Example: findSpecial prepends Stub to (int, Parcel, Parcel, int)boolean, giving exactly
         * onTransactSiteType.
         */
        private static java.lang.invoke.MethodType onTransactImplType() {
            return java.lang.invoke.MethodType.methodType(boolean.class, int.class, android.os.Parcel.class, android.os.Parcel.class, int.class);
        }

        /**
         * Stub's initializing site, cached in slot 10, built from the bootstrapInit handle in slot
         * 11.
         */
        private static java.lang.Object callInitializing(Stub self) {
            Linkage$ cache = Linkage$.cells.get(10);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(10, Linkage$.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType()), null);
                } catch (java.lang.LinkageError error) {
                    cache = Linkage$.keep(10, null, error);
                }
            }
            try {
                return (java.lang.Object) ((java.lang.invoke.CallSite)cache.get()).getTarget().invokeExact((android.hardware.ICameraClient.Stub)self);
            } catch (java.lang.Throwable throwable) {
                throw Linkage$.pass(throwable);
            }
        }

        private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
            Linkage$ cache = Linkage$.cells.get(11);
            if (cache == null) {
                try {
                    cache = Linkage$.keep(11,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
                } catch (java.lang.ReflectiveOperationException cause) {
                    cache = Linkage$.keep(11, null, Linkage$.failure(cause));
                } catch (java.lang.LinkageError cause) {
                    cache = Linkage$.keep(11, null, cause);
                }
            }
            return (java.lang.invoke.MethodHandle)cache.get();
        }

        /**
         * Same three-parameter shape as Proxy's bootstrapInitType; site reads the expected type
         * from the third argument.
         */
        private static java.lang.invoke.MethodType bootstrapInitType() {
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
        }

        private static java.lang.invoke.MethodType initializingSiteType() {
            return java.lang.invoke.MethodType.methodType(java.lang.Object.class, android.hardware.ICameraClient.Stub.class);
        }
    }

    /**
     * Caches linked call sites and method handles, together with the linkage errors raised while making them.
     */
    final class Linkage$ {

        /**
         * 21 slots, exactly enough for indices 0 to 20: Stub uses 0 to 11 and Proxy 12 to 20, each
         * index by one method. A new site needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage$> cells =
                new AtomicReferenceArray<Linkage$>(21);

        /**
         * In every keep call shown, exactly one of error and value is non-null.
         */
        final LinkageError error;
        /**
         * A CallSite for the call paths, or a MethodHandle for the bootstrap and body lookups;
         * callers cast it to the type they expect.
         */
        final Object value;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry for a slot stick. When threads race, a later
         * builder's result is dropped, and it returns the stored entry, so every caller uses the
         * same site; the bootstrap may still run more than once.
         */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows the cached error on every call, so a slot that failed to link never yields a
         * value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }


        /** Runs a bootstrap method and checks that the call site it makes has the requested type. */
        static Object site(
                MethodHandle bsm,
                Object... arguments) {
            try {
                // The arguments run lookup, name, type, then any extras, so arguments[2] below is
                // the requested MethodType.
                Object callSite = bsm.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                // A target of a different type would make the caller's invokeExact fail, so the
                // mismatch is reported here at link time instead.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }


        /**
         * Runs a bootstrap that produces a constant and returns its result after converting it to
         * the Class given as arguments[2].
         */
        static Object constant(
                MethodHandle bsm,
                Object... arguments) {
            try {
                // A bootstrap must take at least a Lookup and a name, with the Lookup first;
                // anything else fails before the bootstrap is invoked.
                if (bsm.type().parameterCount() < 2 ||
                        bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(Class).invoke converts the result to that class, so a result of the
                // wrong type throws and is wrapped below as a BootstrapMethodError.
                return MethodHandles
                    .identity((Class<?>) arguments[2])
                    .invoke(bsm.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }


        /**
         * Maps a reflective failure to the matching LinkageError. Example: a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError with the same message, whose cause is the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, not wrapped again.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any ReflectiveOperationException
            // that none of the checks below match.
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
            // The original cause is kept if there is one, otherwise the exception itself, so the
            // stack trace still shows where the failure started.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
