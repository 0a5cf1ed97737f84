/*
 * Acts as the Parcelable creator for IccOpenLogicalChannelResponse, but its public methods never
 * run their bodies directly. Each call goes through a CallSite obtained from Robolectric's
 * InvokeDynamicSupport, and the target handle of that site points at a private $$robo$$-prefixed
 * method that holds the real body. Construction first fills __robo_data__ through the
 * bootstrapInit call site and then runs the constructor call site. Every call site and handle is
 * linked lazily on first use and stored in one slot of Linkage.cells. A link failure is stored the
 * same way, so later calls rethrow that error instead of retrying.
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class IccOpenLogicalChannelResponse$1 implements Parcelable.Creator<IccOpenLogicalChannelResponse>, ShadowedObject {
/**
 * Holds the per-instance object returned by the init call site. It is null until $$robo$init runs,
 * and it is transient, so Java serialization skips it.
 */
public transient Object __robo_data__;
                    private void $$robo$$android_telephony_IccOpenLogicalChannelResponse_1$__constructor__() {
    }

                /**
                 * Holds the real creation body, reached through createFromParcelHandle. It reads
                 * nothing from the parcel itself and leaves all decoding to the
                 * IccOpenLogicalChannelResponse constructor.
                 */
                final private IccOpenLogicalChannelResponse $$robo$$android_telephony_IccOpenLogicalChannelResponse_1$createFromParcel(android.os.Parcel source) {
        return new IccOpenLogicalChannelResponse(source, null);
    }

                /**
                 * Returns an array of size null entries. A negative size throws
                 * NegativeArraySizeException.
                 */
                final private IccOpenLogicalChannelResponse[] $$robo$$android_telephony_IccOpenLogicalChannelResponse_1$newArray(int size) {
        return new IccOpenLogicalChannelResponse[size];
    }

        private void __constructor__() {
                            $$robo$$android_telephony_IccOpenLogicalChannelResponse_1$__constructor__();
            }

            IccOpenLogicalChannelResponse$1() {
                    // The order matters: __robo_data__ is set before the constructor call site
                    // runs, so the site's target already finds the data object in place.
                    $$robo$init();
                      invokeConstructor(this);
        }

    @Override
        public IccOpenLogicalChannelResponse createFromParcel(Parcel in) {
                // Goes through the call site in cell 3 rather than calling the private body
                // directly. Exceptions from the target come out unchanged through Linkage.pass.
                return invokeCreateFromParcel(this, in);
    }

    @Override
        public IccOpenLogicalChannelResponse[] newArray(int size) {
                // Uses the same routing as createFromParcel, but through cell 5 to the private
                // newArray body.
                return invokeNewArray(this, size);
    }

        protected void $$robo$init() {
                // The null check makes this idempotent: only the first call reaches the init call
                // site, and any later call keeps the existing object.
                if (__robo_data__ == null) {
                    __robo_data__ = invokeInit(this);
                }
        }

        @Override
        public Object $$robo$getData() {
                // Returns null if $$robo$init has not yet run.
                return __robo_data__;
        }
                    /**
                     * Runs the constructor call site kept in cell 0. On first use it links that
                     * site from the bootstrap handle (cell 1), the site type
                     * (IccOpenLogicalChannelResponse$1)void and the handle to the private
                     * constructor body (cell 2). The trailing 0 is passed to the bootstrap as its
                     * int argument.
                     */
                    private static void invokeConstructor(IccOpenLogicalChannelResponse$1 instance) {
        
        Linkage cachedLinkage = Linkage.cells.get(0);
        
        // Two threads may both see null and both link. Only the first result is stored by keep,
        // and each thread then uses that stored one.
        if (cachedLinkage == null) {
            try {
                Object callSite = Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0);
                
                cachedLinkage = Linkage.keep(0, callSite, null);
            
            } catch (LinkageError e) {
                // A link failure is cached as well, so every later call rethrows this same error
                // from get() instead of linking again.
                cachedLinkage = Linkage.keep(0, null, e);
            }
        }
        
        // invokeExact needs the call to match the site type (IccOpenLogicalChannelResponse$1)void
        // exactly. That is why the target is called as a statement, with the instance as its only
        // argument.
        try {
            ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            // pass rethrows the throwable as it is, checked or not, because T is inferred as
            // RuntimeException here and the cast is not checked at run time.
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
        /**
         * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1. The constructor,
         * createFromParcel and newArray sites share it, while the init site uses
         * bootstrapInitHandle instead.
         */
        private static MethodHandle bootstrapHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(1);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                cachedLinkage = Linkage.keep(1, bootstrapHandle, (LinkageError) null);
            
            } catch (ReflectiveOperationException e) {
                // findStatic reports a missing or inaccessible method as a checked exception.
                // failure maps it to the matching LinkageError so it can be cached and rethrown
                // like any other link error.
                cachedLinkage = Linkage.keep(1, null, Linkage.failure(e));
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(1, null, e);
            }
        }
        
        // If the lookup failed, this throws the cached error; the caller's LinkageError handler
        // then caches that error in its own cell too.
        return (MethodHandle) cachedLinkage.get();
        
    }
    
        /**
         * Matches the arguments handed to Linkage.site, in order: lookup, name, site type, target
         * handle and a trailing int.
         */
        private static MethodType bootstrapType() {
        
        Class<?>[] parameterTypes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class,
        };
        
        return MethodType.methodType(CallSite.class, parameterTypes);
    
    }
    
        /**
         * The site type puts the receiver first, because a findSpecial handle to an instance
         * method takes the receiver before the method's own parameters.
         */
        private static MethodType constructorType()  {
        
        Class<?>[] parameterTypes = {
            IccOpenLogicalChannelResponse$1.class
        };
        
        return MethodType.methodType(void.class, parameterTypes);
    }

    
        /**
         * findSpecial, with this class as the special caller, binds straight to the private body
         * with no virtual dispatch. emptyVoidType describes that body without its receiver, so the
         * resulting handle has type (IccOpenLogicalChannelResponse$1)void and matches
         * constructorType.
         */
        private static MethodHandle constructorHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(2);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    IccOpenLogicalChannelResponse$1.class,
                    "$$robo$$android_telephony_IccOpenLogicalChannelResponse_1$__constructor__",
                    emptyVoidType(),
                    IccOpenLogicalChannelResponse$1.class);
                
                cachedLinkage = Linkage.keep(2, methodHandle, (LinkageError) null);
            
            } catch (ReflectiveOperationException e) {
                cachedLinkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(2, null, e);
            }
        }
        
        return (MethodHandle) cachedLinkage.get();
        
    }
    
        private static MethodType emptyVoidType()  {
        
        Class<?>[] parameterTypes = {};
        
        return MethodType.methodType(void.class, parameterTypes);
    }

    
                /**
                 * Follows the same lazy link-then-call steps as invokeConstructor, using cell 3
                 * for the site and cell 4 for the target handle.
                 */
                private static IccOpenLogicalChannelResponse invokeCreateFromParcel(IccOpenLogicalChannelResponse$1 instance, Parcel source) {
        
        Linkage cachedLinkage = Linkage.cells.get(3);
        
        if (cachedLinkage == null) {
            try {
                Object callSite = Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0);
                
                cachedLinkage = Linkage.keep(3, callSite, null);
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(3, null, e);
            }
        }
        
        try {
            // The cast is part of the invokeExact call signature. It must name exactly
            // IccOpenLogicalChannelResponse to match createFromParcelSiteType, or
            // WrongMethodTypeException is thrown.
            return (IccOpenLogicalChannelResponse) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance, source);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
                private static MethodType createFromParcelSiteType() {
        
        Class<?>[] parameterTypes = {
            IccOpenLogicalChannelResponse$1.class,
            android.os.Parcel.class,
        };
        
        return MethodType.methodType(IccOpenLogicalChannelResponse.class, parameterTypes);
    
    }
    
                /**
                 * Cell 4 caches the handle to the private createFromParcel body. Its method type
                 * (Parcel)IccOpenLogicalChannelResponse becomes (IccOpenLogicalChannelResponse$1,
                 * Parcel)IccOpenLogicalChannelResponse once the receiver is put in front.
                 */
                private static MethodHandle createFromParcelHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(4);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    IccOpenLogicalChannelResponse$1.class,
                    "$$robo$$android_telephony_IccOpenLogicalChannelResponse_1$createFromParcel",
                    createFromParcelType(),
                    IccOpenLogicalChannelResponse$1.class);
                
                cachedLinkage = Linkage.keep(4, methodHandle, (LinkageError) null);
            
            } catch (ReflectiveOperationException e) {
                cachedLinkage = Linkage.keep(4, null, Linkage.failure(e));
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(4, null, e);
            }
        }
        
        return (MethodHandle) cachedLinkage.get();
        
    }
    
                private static MethodType createFromParcelType()  {
        
        Class<?>[] parameterTypes = {
            android.os.Parcel.class
        };
        
        return MethodType.methodType(IccOpenLogicalChannelResponse.class, parameterTypes);
    }

    
                /**
                 * Links and calls the newArray site, with cell 5 for the site and cell 6 for its
                 * handle.
                 */
                private static IccOpenLogicalChannelResponse[] invokeNewArray(IccOpenLogicalChannelResponse$1 instance, int size) {
        
        Linkage cachedLinkage = Linkage.cells.get(5);
        
        if (cachedLinkage == null) {
            try {
                Object callSite = Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0);
                
                cachedLinkage = Linkage.keep(5, callSite, null);
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(5, null, e);
            }
        }
        
        try {
            // size is passed as a plain int and the result is cast to exactly
            // IccOpenLogicalChannelResponse[]. A boxed Integer or a wider cast would not match
            // newArraySiteType under invokeExact.
            return (IccOpenLogicalChannelResponse[]) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
                private static MethodType newArraySiteType() {
        
        Class<?>[] parameterTypes = {
            IccOpenLogicalChannelResponse$1.class,
            int.class,
        };
        
        return MethodType.methodType(IccOpenLogicalChannelResponse[].class, parameterTypes);
    
    }
    
                private static MethodHandle newArrayHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(6);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    IccOpenLogicalChannelResponse$1.class,
                    "$$robo$$android_telephony_IccOpenLogicalChannelResponse_1$newArray",
                    newArrayType(),
                    IccOpenLogicalChannelResponse$1.class);
                
                cachedLinkage = Linkage.keep(6, methodHandle, (LinkageError) null);
            
            } catch (ReflectiveOperationException e) {
                cachedLinkage = Linkage.keep(6, null, Linkage.failure(e));
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(6, null, e);
            }
        }
        
        return (MethodHandle) cachedLinkage.get();
        
    }
    
                private static MethodType newArrayType()  {
        
        Class<?>[] parameterTypes = {
            int.class
        };
        
        return MethodType.methodType(IccOpenLogicalChannelResponse[].class, parameterTypes);
    }

    
                        /**
                         * Links the init site in cell 7 with bootstrapInit, which takes only
                         * lookup, name and type, so no target handle or int is passed. The site's
                         * target takes the instance, and its result becomes __robo_data__.
                         */
                        private static Object invokeInit(IccOpenLogicalChannelResponse$1 instance) {
        
        Linkage cachedLinkage = Linkage.cells.get(7);
        
        if (cachedLinkage == null) {
            try {
                Object callSite = Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType());
                
                cachedLinkage = Linkage.keep(7, callSite, null);
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(7, null, e);
            }
        }
        
        try {
            return (Object) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
        /**
         * Cached in cell 8, apart from the bootstrap handle in cell 1, because it has the shorter
         * three-argument bootstrapInitType.
         */
        private static MethodHandle bootstrapInitHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(8);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle bootstrapInitHandle = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                
                cachedLinkage = Linkage.keep(8, bootstrapInitHandle, (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                cachedLinkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(8, null, e);
            }
        }
        
        return (MethodHandle) cachedLinkage.get();
        
    }
    
        private static MethodType bootstrapInitType() {
        
        Class<?>[] parameterTypes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        
        return MethodType.methodType(CallSite.class, parameterTypes);
    
    }
    
        private static MethodType initType()  {
        
        Class<?>[] parameterTypes = {
            IccOpenLogicalChannelResponse$1.class
        };
        
        return MethodType.methodType(Object.class, parameterTypes);
    }

    
    /**
     * Holds one linked value, or the error raised while linking it. The nine cells are: 0
     * constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4 createFromParcel site
     * and handle, 5 and 6 newArray site and handle, 7 init site, 8 bootstrapInit handle.
     */
    private static final class Linkage {
    
        /**
         * Static, so links are built once and shared by all instances. The array length of 9 must
         * grow if a new cell index is used.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, so the first stored result wins and
            // any later value is dropped. Reading the cell back returns the winner.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        Object get() {
            // When an error is cached it is thrown on every call, so a failed link never returns a
            // null value to the caller.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Calls the bootstrap with args and checks that the result is a CallSite whose target type
         * equals args[2], the requested site type. For example, linking createFromParcel passes
         * (IccOpenLogicalChannelResponse$1, Parcel)IccOpenLogicalChannelResponse as args[2].
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object site = bootstrapHandle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2
                    || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become the like-named Error, and anything else becomes
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
        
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
        
            // Uses the exception's own cause if it has one, and otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        /**
         * Declared to return RuntimeException only so callers can write throw pass(t). It never
         * returns, because its body always throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
