/*
 * Rebuilds a BluetoothHealthAppConfiguration from a Parcel by reading a name string and three
 * ints, and makes empty arrays of that type, as a Parcelable.Creator run under Robolectric.
 * Neither public method runs its body directly: each calls a static site method, which links a
 * CallSite through InvokeDynamicSupport and invokes its target; the private $$robo$$ method is
 * handed to the bootstrap as the handle for that body. The constructor likewise fills
 * __robo_data__ through an "initializing" site and then dispatches its empty body the same way.
 * All call sites and method handles are linked on first use and cached in the nine shared cells of
 * Linkage, so every later call reuses the same object or rethrows the same linking error.
 */
package android.bluetooth;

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
 * Marks the type as one not to mock in tests; the message lists the alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class BluetoothHealthAppConfiguration$1 implements Parcelable.Creator<BluetoothHealthAppConfiguration>, ShadowedObject
{
    /**
     * Per-instance data set once by $$robo$init and handed out by $$robo$getData; transient, so
     * Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    private void $$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$__constructor__() {
    }
    
    @Override
    public BluetoothHealthAppConfiguration createFromParcel(final Parcel parcel) {
        // Runs whatever target the bootstrap put in the createFromParcel call site, which was
        // given the private body below as its handle.
        return createFromParcelSite(this, parcel);
    }
    
    @Override
    public BluetoothHealthAppConfiguration[] newArray(final int size) {
        return newArraySite(this, size);
    }
    
    /**
     * Parcel reads are sequential, so the order string, type, role, channelType must match the
     * order the values were written; a parcel holding "x", 1, 2, 3 yields name "x", type 1, role
     * 2, channelType 3.
     */
    private final BluetoothHealthAppConfiguration $$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$createFromParcel(final Parcel parcel) {
        final String name = parcel.readString();
        final int type = parcel.readInt();
        final int role = parcel.readInt();
        final int channelType = parcel.readInt();
        return new BluetoothHealthAppConfiguration(name, type, role, channelType);
    }
    
    private final BluetoothHealthAppConfiguration[] $$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$newArray(final int size) {
        // Every slot starts null; a negative size throws NegativeArraySizeException.
        return new BluetoothHealthAppConfiguration[size];
    }
    
    private void __constructor__() {
        $$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$__constructor__();
    }
    
    BluetoothHealthAppConfiguration$1() {
        // Data is set up before the constructor site runs, so the body dispatch already sees
        // __robo_data__ in place.
        $$robo$init();
        constructorSite(this);
    }
    
    protected void $$robo$init() {
        // The null check makes the call idempotent, so a second call keeps the first data object.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    private static void constructorSite(final BluetoothHealthAppConfiguration$1 creator) {
        // Cell 0 holds the constructor call site; two threads may both find it empty and link, but
        // keep lets only the first result stay.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Arguments are lookup, name, type, body handle and 0; site checks the returned
                // target against args[2], here constructorType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                // The error is stored, so each later construction rethrows it without linking
                // again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's shape to equal the target type exactly, here
        // (BluetoothHealthAppConfiguration$1) returning void.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(creator);
        }
        catch (Throwable t) {
            // pass throws t unchanged and never returns; the outer throw only tells Java that this
            // path ends.
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the one bootstrap handle shared by the constructor, createFromParcel and
        // newArray sites.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective exceptions are turned into a LinkageError so they can be kept and
                // rethrown like any other linking failure.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType() {
        // Must match the bootstrap's parameters: lookup, method name, site type, body handle and
        // an int flag.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, BluetoothHealthAppConfiguration$1.class);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial binds the receiver as a leading parameter, so the handle's type
                // becomes (BluetoothHealthAppConfiguration$1) returning void, the same shape as
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothHealthAppConfiguration$1.class, "$$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$__constructor__", constructorBodyType(), BluetoothHealthAppConfiguration$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType constructorBodyType() {
        // The body takes nothing but the receiver that findSpecial adds.
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    private static BluetoothHealthAppConfiguration createFromParcelSite(final BluetoothHealthAppConfiguration$1 creator, final Parcel parcel) {
        // Cell 3 holds the createFromParcel call site, linked with the body handle from cell 4.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast fixes the return type invokeExact expects; a target of any other type
            // throws WrongMethodTypeException.
            return (BluetoothHealthAppConfiguration)((CallSite)linkage.get()).getTarget().invokeExact(creator, parcel);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType createFromParcelSiteType() {
        // Receiver first, then the parcel, as findSpecial shapes the body handle.
        return MethodType.methodType(BluetoothHealthAppConfiguration.class, BluetoothHealthAppConfiguration$1.class, Parcel.class);
    }
    
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Cell 4 holds the handle to the private body that reads the parcel.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothHealthAppConfiguration$1.class, "$$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$createFromParcel", createFromParcelBodyType(), BluetoothHealthAppConfiguration$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType createFromParcelBodyType() {
        return MethodType.methodType(BluetoothHealthAppConfiguration.class, Parcel.class);
    }
    
    private static BluetoothHealthAppConfiguration[] newArraySite(final BluetoothHealthAppConfiguration$1 creator, final int size) {
        // Cell 5 holds the newArray call site, linked with the body handle from cell 6.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // size stays a primitive int here, matching Integer.TYPE in the site type exactly.
            return (BluetoothHealthAppConfiguration[])((CallSite)linkage.get()).getTarget().invokeExact(creator, size);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType newArraySiteType() {
        return MethodType.methodType(BluetoothHealthAppConfiguration[].class, BluetoothHealthAppConfiguration$1.class, Integer.TYPE);
    }
    
    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // Cell 6 holds the handle to the private array-making body.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothHealthAppConfiguration$1.class, "$$robo$$android_bluetooth_BluetoothHealthAppConfiguration_1$newArray", newArrayBodyType(), BluetoothHealthAppConfiguration$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType newArrayBodyType() {
        return MethodType.methodType(BluetoothHealthAppConfiguration[].class, Integer.TYPE);
    }
    
    private static Object initializingSite(final BluetoothHealthAppConfiguration$1 creator) {
        // Cell 7 holds the initializing site; it uses bootstrapInit and is given no body handle or
        // flag.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The returned object becomes __robo_data__ in $$robo$init.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(creator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle initializingBootstrapHandle() {
        // Cell 8 holds the bootstrapInit handle used only by the initializing site.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(8, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType initBootstrapType() {
        // Three parameters only: lookup, name and site type.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, BluetoothHealthAppConfiguration$1.class);
    }
    
    // Lazily linked call sites and handles, one cell per site; a linking failure is kept and rethrown on each use.
    private static final class Linkage
    {
        /**
         * Indexes 0 to 8 as used above; each cell is written once, by keep.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * The linked site or handle; null when linking failed.
         */
        final Object value;
        /**
         * The kept linking failure; when set, get throws it instead of returning value.
         */
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only fills an empty cell, so a thread that lost the race still returns
            // the winner's entry read back from the cell.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested site type is refused before it
                // can be cached.
                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors, LinkageError among them, pass through unchanged; any other throwable is
                // wrapped in BootstrapMethodError, itself a LinkageError, so callers can keep it.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first, then
         * converts its result to the class in args[2] through an identity handle.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already under the exception is returned as it is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it, so a
            // NoSuchMethodException with message "m" becomes NoSuchMethodError("m").
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself.
            error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return error;
        }
        
        // Rethrows any throwable without wrapping it, checked or not.
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // The cast to T is erased and checks nothing, so a checked exception leaves without
            // being declared or wrapped.
            throw (T)thrown;
        }
        
        static {
            // All nine cells start null, so the first call at each site links it.
            cells = new AtomicReferenceArray<Linkage>(9);
        }
    }
}
