/*
 * A Parcelable.Creator for SoundTrigger.ConfidenceLevel whose public methods do not run their
 * bodies directly but dispatch through invokedynamic-style call sites built at run time from
 * Robolectric's InvokeDynamicSupport bootstrap methods. Each public entry point forwards to a
 * static site method, which links a CallSite once, caches it in a shared Linkage cell and invokes
 * its target with the receiver prepended. The target handle points at the matching private
 * $$robo$$ method, which holds the actual work: reading from the parcel or allocating an array.
 * Construction must run $$robo$init before the constructor site, and every linking failure is
 * cached so later calls rethrow the same error.
 */
package android.hardware.soundtrigger;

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
 * Parcelable creator for {@link SoundTrigger.ConfidenceLevel}, with its calls routed
 * through Robolectric's invokedynamic support.
 */
@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$ConfidenceLevel$1 implements Parcelable.Creator<SoundTrigger.ConfidenceLevel>, ShadowedObject {
    /**
     * Per-instance data produced by the init call site; it is written once by $$robo$init and only
     * read afterwards through $$robo$getData.
     */
    public transient java.lang.Object __robo_data__;

    private void $$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$__constructor__() {}
    
    /**
     * The real parcel read, reached only as the target of the createFromParcel call site; any
     * exception from fromParcel travels back through invokeExact unwrapped.
     */
    private final android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel $$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$createFromParcel( android.os.Parcel in) {
        return SoundTrigger.ConfidenceLevel.fromParcel(in);
    }
    
    /**
     * Array allocation behind newArray; a negative size throws NegativeArraySizeException through
     * the call site as is.
     */
    private final android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel[] $$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$newArray(int size) {
        return new SoundTrigger.ConfidenceLevel[size];
    }
    
    private void __constructor__() {
        $$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$__constructor__();
    }
    
    /**
     * Order matters: __robo_data__ is filled before the constructor call site runs, so whatever
     * that site's target does can already see the instance data.
     */
    SoundTrigger$ConfidenceLevel$1() {
        this.$$robo$init();
        initConstructor(this);
    }

    @Override
    public android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel createFromParcel( android.os.Parcel in) {
        // Passes this explicitly because every site type starts with the receiver class.
        return createFromParcelSite(this, in);
    }

    @Override
    public android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel[] newArray(int size) {
        return newArraySite(this, size);
    }

    /**
     * The null check makes the init site run at most once per instance; a second call keeps the
     * existing data.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Uses cell 0 with bootstrap arguments in the order bootstrapType expects: lookup, name, site
     * type, target handle and the int 0. A LinkageError during linking is stored in the cell, so
     * this and every later construction rethrows the same error instead of retrying.
     */
    private static void initConstructor(SoundTrigger$ConfidenceLevel$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to equal the site type
        // (SoundTrigger$ConfidenceLevel$1)void exactly, which the typed self parameter guarantees.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Throwables from the target, checked or not, are rethrown as they are instead of
            // being wrapped.
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 1 holds the bootstrap handle shared by the three method sites; a reflective lookup
     * failure is turned into the matching LinkageError by Linkage.failure and then cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    /**
     * The parameter list must line up with the trailing arguments passed to Linkage.site;
     * invokeWithArguments prepends nothing, so the five values given there fill these five slots.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(java.lang
            .invoke.CallSite.class,java.lang.invoke.MethodHandles
            .Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke
            .MethodHandle.class,int.class);
    }
    
    private static java.lang.invoke.MethodType constructorSiteType() {
        return MethodType.methodType(void.class, SoundTrigger$ConfidenceLevel$1.class);
    }
    
    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body, typed
     * (SoundTrigger$ConfidenceLevel$1)void once the receiver is prepended, which equals
     * constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SoundTrigger$ConfidenceLevel$1.class,
                        "$$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$__constructor__",
                        constructorType(), SoundTrigger$ConfidenceLevel$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static java.lang.invoke.MethodType constructorType() {
        return MethodType.methodType(void.class);
    }
    
    /**
     * The site type adds the receiver in front of the body's (Parcel) signature, giving
     * (SoundTrigger$ConfidenceLevel$1, Parcel) to ConfidenceLevel, which must equal what invokeExact is
     * given.
     */
    private static android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel createFromParcelSite(SoundTrigger$ConfidenceLevel$1 self,  android.os.Parcel in) {
        // Cell 3; the same link-once, cache-error pattern as the constructor site, with the
        // createFromParcel handle from cell 4 as target.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelSiteType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        return MethodType.methodType(SoundTrigger.ConfidenceLevel.class,SoundTrigger$ConfidenceLevel$1.class,android.os.Parcel.class);
    }
    
    /**
     * Cell 4; the handle's type becomes (SoundTrigger$ConfidenceLevel$1, Parcel)ConfidenceLevel,
     * matching createFromParcelSiteType.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SoundTrigger$ConfidenceLevel$1.class,
                        "$$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$createFromParcel",
                        createFromParcelType(), SoundTrigger$ConfidenceLevel$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static java.lang.invoke.MethodType createFromParcelType() {
        return MethodType.methodType(SoundTrigger.ConfidenceLevel.class,android.os.Parcel.class);
    }
    
    /**
     * Cell 5 with target from cell 6; size stays a primitive int end to end, because a boxed
     * Integer would not match the site type under invokeExact.
     */
    private static android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel[] newArraySite(SoundTrigger$ConfidenceLevel$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                                newArrayHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (android.hardware.soundtrigger.SoundTrigger.ConfidenceLevel[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static java.lang.invoke.MethodType newArraySiteType() {
        return MethodType.methodType(SoundTrigger.ConfidenceLevel[].class,SoundTrigger$ConfidenceLevel$1.class,int.class);
    }
    
    /**
     * Cell 6; gives (SoundTrigger$ConfidenceLevel$1, int)ConfidenceLevel[] after the receiver is
     * added.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(SoundTrigger$ConfidenceLevel$1.class,
                        "$$robo$$android_hardware_soundtrigger_SoundTrigger_ConfidenceLevel_1$newArray",
                        newArrayType(), SoundTrigger$ConfidenceLevel$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static java.lang.invoke.MethodType newArrayType() {
        return MethodType.methodType(SoundTrigger.ConfidenceLevel[].class,int.class);
    }
    
    /**
     * Cell 7; unlike the method sites, only lookup, name and type are passed, so the target comes
     * entirely from the bootstrapInit method and no local handle is involved.
     */
    private static java.lang.Object initSite(SoundTrigger$ConfidenceLevel$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    /**
     * Cell 8 holds the bootstrap for the init site, looked up with the three-argument type below.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapInitType() {
        return MethodType.methodType(java.lang
            .invoke.CallSite.class,java.lang.invoke.MethodHandles
            .Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class);
    }
    
    private static java.lang.invoke.MethodType initSiteType() {
        return MethodType.methodType(Object.class,SoundTrigger$ConfidenceLevel$1.class);
    }

    /** Lazily linked call sites and method handles, each kept in its own cell. */
    private static final class Linkage {

        /**
         * Shared by all instances, so each site or handle is linked once per class; indices run 0
         * to 8, matching the nine lookups above: 0 constructor site, 1 bootstrap, 2 constructor
         * body, 3 and 4 createFromParcel, 5 and 6 newArray, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Cells are built with either value or error: null value with a LinkageError after a
         * failure, otherwise the value with a null error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes into an empty cell, so when two threads link at once the first
         * stored result wins and both return that same Linkage, whether it holds a value or an
         * error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same cached error object on every call rather than building a new one.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * args[2] is always the expected MethodType. A target of another type or a result that is
         * not a CallSite raises an exception inside the try, which the Throwable branch wraps in
         * BootstrapMethodError; that is a LinkageError, so callers cache it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (((CallSite) site).getTarget().type().equals(args[2])) {
                        return site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Maps reflective failures onto the errors the JVM gives for failed linkage. For example,
         * findSpecial on a missing method raises NoSuchMethodException with no cause, which
         * becomes a NoSuchMethodError whose cause is that exception. A LinkageError cause is
         * returned as it is, and any other type falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {
                error = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException
            // return type lets callers write throw Linkage.pass(...) so the compiler sees the path
            // end.
            throw (T) e;
        }
    }
}
