/*
 * Acts as the Parcelable creator for ModemActivityInfo; the fields are decoded in a private body
 * that is reached only through a cached CallSite. The public createFromParcel, newArray and
 * constructor each link a call site from Robolectric's InvokeDynamicSupport on first use, then
 * invoke its target, which points at the matching private $$robo$$-prefixed method. Before the
 * constructor site runs, __robo_data__ is filled through the separate bootstrapInit site. Linked
 * sites, lookup handles and any link errors share the nine static slots of Linkage.cells, so each
 * link is attempted once per class and a failure is rethrown on every later call.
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
public class ModemActivityInfo$1 implements Parcelable.Creator<ModemActivityInfo>, ShadowedObject {
/**
 * Holds the per-instance object returned by the init call site. It stays null until $$robo$init
 * runs and is skipped by Java serialization because it is transient.
 */
public transient Object __robo_data__;
                    private void $$robo$$android_telephony_ModemActivityInfo_1$__constructor__() {
    }

                /**
                 * Reads fields by position, so the order must match the order they were written
                 * in: long timestamp, sleep, idle, five tx ints, rx, energy. In all, one long and
                 * nine ints are consumed, which is 8 + 9 × 4 = 44 bytes.
                 */
                final private ModemActivityInfo $$robo$$android_telephony_ModemActivityInfo_1$createFromParcel(android.os.Parcel in) {
        long timestamp = in.readLong();
        int sleepTimeMs = in.readInt();
        int idleTimeMs = in.readInt();
        // The tx count is fixed at five and is not read from the parcel, so exactly five ints are
        // consumed here and the writer must supply exactly five.
        int[] txTimeMs = new int[5];
        for (int i = 0; i < 5; i++) {
            txTimeMs[i] = in.readInt();
        }
        int rxTimeMs = in.readInt();
        int energyUsed = in.readInt();
        // Values go to the constructor in the order they were read, with txTimeMs passed as the
        // newly filled array.
        return new ModemActivityInfo(timestamp, sleepTimeMs, idleTimeMs, txTimeMs,
            rxTimeMs, energyUsed);
    }

                /**
                 * Returns an array of size null slots. A negative size throws
                 * NegativeArraySizeException.
                 */
                final private ModemActivityInfo[] $$robo$$android_telephony_ModemActivityInfo_1$newArray(int size) {
        return new ModemActivityInfo[size];
    }

        private void __constructor__() {
                            $$robo$$android_telephony_ModemActivityInfo_1$__constructor__();
            }

            ModemActivityInfo$1() {
                    // __robo_data__ is set first, so the constructor call site's target finds the
                    // data object already in place.
                    $$robo$init();
                      invokeConstructor(this);
        }

    @Override
        public ModemActivityInfo createFromParcel(Parcel in) {
                // Goes through the call site in cell 3. Any throwable from the target, checked or
                // not, reaches the caller unwrapped through Linkage.pass.
                return invokeCreateFromParcel(this, in);
    }

    @Override
        public ModemActivityInfo[] newArray(int size) {
                // Goes through cell 5 to the private newArray body, in the same way as
                // createFromParcel.
                return invokeNewArray(this, size);
    }

        protected void $$robo$init() {
                // Only the first call reaches the init site. Later calls see a non-null value and
                // keep it.
                if (__robo_data__ == null) {
                    __robo_data__ = invokeInit(this);
                }
        }

        @Override
        public Object $$robo$getData() {
                // Returns null until $$robo$init has run.
                return __robo_data__;
        }
                    /**
                     * Runs the constructor call site kept in cell 0. On first use it links that
                     * site from the shared bootstrap handle, the site type
                     * (ModemActivityInfo$1)void and the handle to the private constructor body,
                     * plus a trailing int argument of 0.
                     */
                    private static void invokeConstructor(ModemActivityInfo$1 instance) {
        
        Linkage cachedLinkage = Linkage.cells.get(0);
        
        // Racing threads may both link here. keep stores only the first result, and every thread
        // continues with that stored Linkage.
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
                // Storing the error means later constructions rethrow it at once from get() rather
                // than linking again.
                cachedLinkage = Linkage.keep(0, null, e);
            }
        }
        
        // The call must match (ModemActivityInfo$1)void exactly under invokeExact, so the target
        // is called as a statement with only the instance.
        try {
            ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
        /**
         * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1, where the
         * constructor, createFromParcel and newArray sites share it.
         */
        private static MethodHandle bootstrapHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(1);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle bootstrapHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                cachedLinkage = Linkage.keep(1, bootstrapHandle, (LinkageError) null);
            
            } catch (ReflectiveOperationException e) {
                // Turns the checked lookup exception into a LinkageError so it can be cached and
                // rethrown like the other link failures.
                cachedLinkage = Linkage.keep(1, null, Linkage.failure(e));
            
            } catch (LinkageError e) {
                cachedLinkage = Linkage.keep(1, null, e);
            }
        }
        
        // Throws the cached error when the lookup failed. The calling invoke method catches it as
        // a LinkageError and caches it in its own cell as well.
        return (MethodHandle) cachedLinkage.get();
        
    }
    
        /**
         * Lists the bootstrap's parameters in the same order Linkage.site receives them: lookup,
         * name, site type, target handle, int.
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
         * The receiver leads the parameter list because the findSpecial handle to the private
         * instance body takes the receiver first.
         */
        private static MethodType constructorType()  {
        
        Class<?>[] parameterTypes = {
            ModemActivityInfo$1.class
        };
        
        return MethodType.methodType(void.class, parameterTypes);
    }

    
        /**
         * With this class as the special caller, findSpecial binds directly to the private body.
         * The receiver-less type ()void then yields a handle of type (ModemActivityInfo$1)void,
         * matching constructorType.
         */
        private static MethodHandle constructorHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(2);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    ModemActivityInfo$1.class,
                    "$$robo$$android_telephony_ModemActivityInfo_1$__constructor__",
                    emptyVoidType(),
                    ModemActivityInfo$1.class);
                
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
                 * Uses cell 3 for the site and cell 4 for the target handle, with the same lazy
                 * link-then-call steps as invokeConstructor.
                 */
                private static ModemActivityInfo invokeCreateFromParcel(ModemActivityInfo$1 instance, Parcel in) {
        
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
            // The cast must name exactly ModemActivityInfo, because under invokeExact it forms
            // part of the call type checked against createFromParcelSiteType.
            return (ModemActivityInfo) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
                private static MethodType createFromParcelSiteType() {
        
        Class<?>[] parameterTypes = {
            ModemActivityInfo$1.class,
            android.os.Parcel.class,
        };
        
        return MethodType.methodType(ModemActivityInfo.class, parameterTypes);
    
    }
    
                /**
                 * Caches the handle to the private createFromParcel body. Its type
                 * (Parcel)ModemActivityInfo becomes (ModemActivityInfo$1, Parcel)ModemActivityInfo
                 * with the receiver in front.
                 */
                private static MethodHandle createFromParcelHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(4);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    ModemActivityInfo$1.class,
                    "$$robo$$android_telephony_ModemActivityInfo_1$createFromParcel",
                    createFromParcelType(),
                    ModemActivityInfo$1.class);
                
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
        
        return MethodType.methodType(ModemActivityInfo.class, parameterTypes);
    }

    
                /**
                 * Links and invokes the newArray site, using cell 5 for the site and cell 6 for
                 * the handle.
                 */
                private static ModemActivityInfo[] invokeNewArray(ModemActivityInfo$1 instance, int size) {
        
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
            // Passing size as a plain int and casting to exactly ModemActivityInfo[] keeps the
            // call type equal to newArraySiteType.
            return (ModemActivityInfo[]) ((CallSite) cachedLinkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
        
    }
    
                private static MethodType newArraySiteType() {
        
        Class<?>[] parameterTypes = {
            ModemActivityInfo$1.class,
            int.class,
        };
        
        return MethodType.methodType(ModemActivityInfo[].class, parameterTypes);
    
    }
    
                private static MethodHandle newArrayHandle() {
        
        Linkage cachedLinkage = Linkage.cells.get(6);
        
        if (cachedLinkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(
                    ModemActivityInfo$1.class,
                    "$$robo$$android_telephony_ModemActivityInfo_1$newArray",
                    newArrayType(),
                    ModemActivityInfo$1.class);
                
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
        
        return MethodType.methodType(ModemActivityInfo[].class, parameterTypes);
    }

    
                        /**
                         * Links the init site in cell 7 through bootstrapInit, whose three
                         * arguments are lookup, name and type. The target takes the instance and
                         * returns what $$robo$init stores.
                         */
                        private static Object invokeInit(ModemActivityInfo$1 instance) {
        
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
         * Kept in cell 8, separate from cell 1, because bootstrapInit has the shorter
         * three-argument type.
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
            ModemActivityInfo$1.class
        };
        
        return MethodType.methodType(Object.class, parameterTypes);
    }

    
    /**
     * Each instance is one cell's outcome: a linked value, or the LinkageError raised while
     * linking. The cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and
     * 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8
     * bootstrapInit handle.
     */
    private static final class Linkage {
    
        /**
         * Static and sized 9, one slot per index above. Adding an index means growing this length.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int index, Object value, LinkageError error) {
            // Only an empty slot is written, so the first result stored, whether success or error,
            // is the one every caller reads back.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        Object get() {
            // A cached error is thrown on every call, so the caller never gets a null value from a
            // failed link.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        /**
         * Invokes the bootstrap with args, then requires a CallSite whose target type equals
         * args[2], the requested site type. For example, for newArray args[2] is
         * (ModemActivityInfo$1, int)ModemActivityInfo[].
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
         * Maps a lookup exception to a LinkageError. An existing LinkageError cause is returned as
         * it is. Otherwise access, method and field failures become IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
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
        
            // The new error's cause is the exception's own cause if present, and otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        
        /**
         * Always throws. The RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
