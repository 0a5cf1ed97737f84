/*
 * Builds WifiScanner.ParcelableScanResults from a Parcel by reading a count and then that many
 * ScanResult entries, and allocates typed arrays for the Parcelable.Creator contract. The public
 * constructor, createFromParcel and newArray do not run their bodies directly. Each goes through a
 * call site produced by Robolectric's InvokeDynamicSupport bootstrap, and that site's target may
 * be the matching private $$robo$$ method that holds the real body. Sites and the method handles
 * that feed them are linked lazily on first use and cached in the static Linkage.linkageCells,
 * which all instances share; a linkage failure is cached as well and rethrown on every later call.
 * The constructor runs $$robo$init before the constructor site, so __robo_data__ is filled by the
 * init site first.
 */
package android.net.wifi;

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

/**
 * Error Prone's DoNotMock check reports any mock of this type and shows the message below with the
 * suggested alternatives.
 */
@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiScanner$ParcelableScanResults$1
implements Parcelable.Creator<WifiScanner.ParcelableScanResults>,
ShadowedObject {
    /**
     * Per-instance object returned by the init site; set at most once by $$robo$init and read back
     * through $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Body of the constructor, reached through constructorHandle; it does no work.
     */
    private void $$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$__constructor__() {
    }

    /**
     * The parcel must hold an int count followed by that many ScanResult records in the same
     * order; for example count 2 reads exactly two records after the int. A count of 0 yields an
     * empty array, and a negative count makes the array allocation throw
     * NegativeArraySizeException.
     */
    private final WifiScanner.ParcelableScanResults $$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$createFromParcel(Parcel in) {
        int n = in.readInt();
        ScanResult[] results = new ScanResult[n];
        for (int i = 0; i < n; ++i) {
            results[i] = ScanResult.CREATOR.createFromParcel(in);
        }
        return new WifiScanner.ParcelableScanResults(results);
    }

    /**
     * Slots start as null; for example size 3 gives three null entries, and a negative size throws
     * NegativeArraySizeException.
     */
    private final WifiScanner.ParcelableScanResults[] $$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$newArray(int size) {
        return new WifiScanner.ParcelableScanResults[size];
    }

    /**
     * Calls the body method directly, without going through any call site.
     */
    private void __constructor__() {
        this.$$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$__constructor__();
    }

    /**
     * Order matters: init must run first so that __robo_data__ exists before the constructor site
     * is invoked with this receiver.
     */
    WifiScanner$ParcelableScanResults$1() {
        this.$$robo$init();
        WifiScanner$ParcelableScanResults$1.runConstructor(this);
    }

    @Override
    public WifiScanner.ParcelableScanResults createFromParcel(Parcel parcel) {
        // Passes this as the receiver, so the site's type is (receiver, Parcel) and the site's
        // target decides whether the $$robo$$ body runs.
        return WifiScanner$ParcelableScanResults$1.createFromParcelSite(this, parcel);
    }

    @Override
    public WifiScanner.ParcelableScanResults[] newArray(int i) {
        // The int is passed unboxed, because invokeExact in newArraySite needs the primitive type
        // to match the site type exactly.
        return WifiScanner$ParcelableScanResults$1.newArraySite(this, i);
    }

    protected void $$robo$init() {
        // Makes the method idempotent: later calls keep the first value and do not invoke the init
        // site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = WifiScanner$ParcelableScanResults$1.initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Uses cell 0 and links the site named "__constructor__" with type (receiver)void, giving the
     * bootstrap the body handle and an int argument of 0. A LinkageError is stored in the cell, so
     * later calls rethrow that same error instead of retrying.
     */
    private static void runConstructor(WifiScanner$ParcelableScanResults$1 receiver) {
        Linkage linkage = Linkage.linkageCells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(WifiScanner$ParcelableScanResults$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", WifiScanner$ParcelableScanResults$1.constructorType(), WifiScanner$ParcelableScanResults$1.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(receiver);
        }
        catch (Throwable throwable) {
            // Rethrows the target's throwable unchanged, checked exceptions included, without
            // wrapping.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, which is shared by the
     * constructor, createFromParcel and newArray sites. Reflective failures are turned into
     * LinkageErrors so that Linkage.get can throw them unchecked.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.linkageCells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", WifiScanner$ParcelableScanResults$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class<?>[] classArray = new Class<?>[]{WifiScanner$ParcelableScanResults$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Cell 2 is filled by findSpecial with this class as the special caller, which gives a
     * non-virtual handle to the private body. Its type gains the receiver as its first parameter
     * and becomes (receiver)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.linkageCells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiScanner$ParcelableScanResults$1.class, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$__constructor__", WifiScanner$ParcelableScanResults$1.noArgsVoidType(), WifiScanner$ParcelableScanResults$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] classArray = new Class<?>[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static WifiScanner.ParcelableScanResults createFromParcelSite(WifiScanner$ParcelableScanResults$1 receiver, Parcel parcel) {
        // Cell 3 follows the same link-once, cache-outcome pattern as runConstructor, but with the
        // createFromParcel name, type and body handle.
        Linkage linkage = Linkage.linkageCells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(WifiScanner$ParcelableScanResults$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", WifiScanner$ParcelableScanResults$1.createFromParcelSiteType(), WifiScanner$ParcelableScanResults$1.createFromParcelHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (WifiScanner.ParcelableScanResults)((CallSite)linkage.get()).getTarget().invokeExact(receiver, parcel);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * The receiver comes first here; createFromParcelType leaves it out because findSpecial adds
     * it to the handle's type.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] classArray = new Class<?>[]{WifiScanner$ParcelableScanResults$1.class, Parcel.class};
        return MethodType.methodType(WifiScanner.ParcelableScanResults.class, classArray);
    }

    private static MethodHandle createFromParcelHandle() {
        // Cell 4 holds the non-virtual handle to the private createFromParcel body.
        Linkage linkage = Linkage.linkageCells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiScanner$ParcelableScanResults$1.class, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$createFromParcel", WifiScanner$ParcelableScanResults$1.createFromParcelType(), WifiScanner$ParcelableScanResults$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] classArray = new Class<?>[]{Parcel.class};
        return MethodType.methodType(WifiScanner.ParcelableScanResults.class, classArray);
    }

    private static WifiScanner.ParcelableScanResults[] newArraySite(WifiScanner$ParcelableScanResults$1 receiver, int size) {
        // Cell 5 holds the newArray site; its exact type is (receiver,
        // int)ParcelableScanResults[].
        Linkage linkage = Linkage.linkageCells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(WifiScanner$ParcelableScanResults$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", WifiScanner$ParcelableScanResults$1.newArraySiteType(), WifiScanner$ParcelableScanResults$1.newArrayHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (WifiScanner.ParcelableScanResults[])((CallSite)linkage.get()).getTarget().invokeExact(receiver, size);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] classArray = new Class<?>[]{WifiScanner$ParcelableScanResults$1.class, Integer.TYPE};
        return MethodType.methodType(WifiScanner.ParcelableScanResults[].class, classArray);
    }

    private static MethodHandle newArrayHandle() {
        // Cell 6 holds the handle to the private newArray body.
        Linkage linkage = Linkage.linkageCells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiScanner$ParcelableScanResults$1.class, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanResults_1$newArray", WifiScanner$ParcelableScanResults$1.newArrayType(), WifiScanner$ParcelableScanResults$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE};
        return MethodType.methodType(WifiScanner.ParcelableScanResults[].class, classArray);
    }

    private static Object initSite(WifiScanner$ParcelableScanResults$1 receiver) {
        // Cell 7 is linked through bootstrapInit with only the name "initializing" and a type,
        // with no body handle. The Object it returns becomes __robo_data__.
        Linkage linkage = Linkage.linkageCells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(WifiScanner$ParcelableScanResults$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", WifiScanner$ParcelableScanResults$1.initSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(receiver);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 8 holds the bootstrapInit handle, whose signature is (Lookup, String,
        // MethodType)CallSite.
        Linkage linkage = Linkage.linkageCells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", WifiScanner$ParcelableScanResults$1.bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initSiteType() {
        Class<?>[] classArray = new Class<?>[]{WifiScanner$ParcelableScanResults$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Caches the outcome (value or linkage error) of each lazily linked call site, one cell per site.
    private static final class Linkage {
        /**
         * Nine cells, one per index used above: 0 is the constructor site, 1 is the bootstrap
         * handle, 2 is the constructor body, 3 and 4 are the createFromParcel site and body, 5 and
         * 6 are the newArray site and body, 7 is the init site, and 8 is the init bootstrap. The
         * array is static, so every instance shares each cell.
         */
        static final AtomicReferenceArray<Linkage> linkageCells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins; if two threads link the same cell at once, both get back
            // the stored Linkage, and the other thread's value or error is discarded.
            linkageCells.compareAndSet(cell, null, new Linkage(value, error));
            return linkageCells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access, so a cell never retries linking.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are spread into the bootstrap in order (lookup, name, type, then any
         * extras), so arguments[2] is the expected MethodType. For runConstructor the site's
         * target must be exactly (WifiScanner$ParcelableScanResults$1)void, which makes the later
         * invokeExact match.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)result).getTarget().type().equals(arguments[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup as the first one. The
         * bootstrap's result is passed through identity for the class in arguments[2], so invoke
         * converts or checks the value against that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable bsme) {
                throw new BootstrapMethodError(bsme);
            }
        }

        /**
         * A LinkageError cause is returned as-is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other case to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            IncompatibleClassChangeError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // initCause succeeds because the errors were built from a message only and carry no
            // cause yet.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased at runtime, so no ClassCastException occurs and the original
            // throwable propagates as it is.
            throw (T)throwable;
        }
    }

}
