/*
 * Supplies the Parcelable.Creator for PrinterInfo under Robolectric. createFromParcel reads a
 * PrinterInfo from a Parcel, newArray makes a typed array, and the constructor body is empty. The
 * constructor and both public methods do not run their bodies directly but dispatch through
 * CallSites made by the InvokeDynamicSupport bootstrap methods. Every site and handle is created
 * on first use and cached, whether it succeeded or failed, in the nine shared slots of
 * Linkage.cells. The constructor must fill __robo_data__ before it links its own body.
 */
package android.print;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PrinterInfo$1 implements Parcelable.Creator<PrinterInfo>, ShadowedObject {

    private void __constructor__() {
        $$robo$$android_print_PrinterInfo_1$__constructor__();
    }

    private void $$robo$$android_print_PrinterInfo_1$__constructor__() {
    }

    /**
     * Real body behind createFromParcel, reached through the site in cell 3 and the handle in cell
     * 4. null is passed as the constructor's second argument.
     */
    private final PrinterInfo $$robo$$android_print_PrinterInfo_1$createFromParcel(Parcel parcel) {
        return new PrinterInfo(parcel, null);
    }

    /**
     * Real body behind newArray. For example, i = 2 gives an array of two null entries, while a
     * negative i throws NegativeArraySizeException from the array creation.
     */
    private final PrinterInfo[] $$robo$$android_print_PrinterInfo_1$newArray(int i) {
        return new PrinterInfo[i];
    }

    /**
     * Data object per instance, supplied by the initializing call site. It is skipped by Java
     * serialization because it is transient, and $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    PrinterInfo$1() {
        // Initialization comes first so that __robo_data__ is already set when the linked
        // constructor body runs.
        $$robo$init();
        linkConstructor(this);
    }

    protected void $$robo$init() {
        // Asks the call site only while the slot is null, so a later call never replaces an
        // existing value.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Executes the constructor body via the call site in cell 0. On first use that site is
     * assembled from the bootstrap handle in cell 1, the type from constructorSiteType and the
     * target handle in cell 2.
     */
    private static void linkConstructor(PrinterInfo$1 printerInfoCreator) {
        MethodHandle handle;
        Linkage instance = Linkage.cells.get(0);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorSiteType(),
                        constructorHandle(),
                        0
                    ),
                    null
                );
            } catch (LinkageError e) {
                // Any LinkageError is stored and rethrown by every later construction without a
                // retry. This covers the BootstrapMethodError wrapping from site and failures of
                // the bootstrap or target lookups.
                instance = Linkage.keep(0, null, e);
            }
        }
        try {
            handle = ((CallSite) instance.get()).getTarget();
            // invokeExact only succeeds when the static shape is exactly the target type: a
            // PrinterInfo$1 argument and a void result.
            handle.invokeExact(printerInfoCreator);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as is, so callers see the target's own exception type.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and keeps it in cell 1. A reflective failure is
     * turned into a LinkageError by failure and kept there as well.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage instance = Linkage.cells.get(1);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    private static MethodType bootstrapType() {
        // The parameters appear in the order site hands them over: lookup, name, site type, target
        // handle and an int. The three bootstrap-based link methods each pass 0 for that int.
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // Constructor site shape: it takes the receiver and returns nothing.
        return MethodType.methodType(Void.TYPE, new Class[]{PrinterInfo$1.class});
    }

    /**
     * findSpecial with PrinterInfo$1 as the caller finds the private method with no virtual
     * dispatch and adds the receiver as the first parameter. So ()void from constructorHandleType
     * turns into (PrinterInfo$1)void, the same type as constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage instance = Linkage.cells.get(2);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        PrinterInfo$1.class,
                        "$$robo$$android_print_PrinterInfo_1$__constructor__",
                        constructorHandleType(),
                        PrinterInfo$1.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    @Override
    public PrinterInfo createFromParcel(Parcel parcel) {
        return linkCreateFromParcel(this, parcel);
    }

    /**
     * Uses the lazy pattern of linkConstructor with the site in cell 3 and the target in cell 4.
     * The (PrinterInfo) cast keeps the invokeExact return type equal to createFromParcelSiteType.
     */
    private static PrinterInfo linkCreateFromParcel(PrinterInfo$1 printerInfoCreator, Parcel parcel) {
        MethodHandle handle;
        Linkage instance = Linkage.cells.get(3);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "createFromParcel",
                        createFromParcelSiteType(),
                        createFromParcelHandle(),
                        0
                    ),
                    null
                );
            } catch (LinkageError e) {
                instance = Linkage.keep(3, null, e);
            }
        }
        try {
            handle = ((CallSite) instance.get()).getTarget();
            return (PrinterInfo) handle.invokeExact(printerInfoCreator, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(PrinterInfo.class, new Class[]{PrinterInfo$1.class, Parcel.class});
    }

    /**
     * Once findSpecial adds the receiver, (Parcel)PrinterInfo becomes (PrinterInfo$1,
     * Parcel)PrinterInfo, which matches the site type verified in site.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage instance = Linkage.cells.get(4);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        PrinterInfo$1.class,
                        "$$robo$$android_print_PrinterInfo_1$createFromParcel",
                        createFromParcelHandleType(),
                        PrinterInfo$1.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    private static MethodType createFromParcelHandleType() {
        return MethodType.methodType(PrinterInfo.class, new Class[]{Parcel.class});
    }

    @Override
    public PrinterInfo[] newArray(int i) {
        return linkNewArray(this, i);
    }

    /**
     * Site in cell 5, target in cell 6. i is passed as a primitive int so the call shape is
     * exactly (PrinterInfo$1, int)PrinterInfo[].
     */
    private static PrinterInfo[] linkNewArray(PrinterInfo$1 printerInfoCreator, int i) {
        MethodHandle handle;
        Linkage instance = Linkage.cells.get(5);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    5,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "newArray",
                        newArraySiteType(),
                        newArrayHandle(),
                        0
                    ),
                    null
                );
            } catch (LinkageError e) {
                instance = Linkage.keep(5, null, e);
            }
        }
        try {
            handle = ((CallSite) instance.get()).getTarget();
            return (PrinterInfo[]) handle.invokeExact(printerInfoCreator, i);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(PrinterInfo[].class, new Class[]{PrinterInfo$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage instance = Linkage.cells.get(6);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    6,
                    MethodHandles.lookup().findSpecial(
                        PrinterInfo$1.class,
                        "$$robo$$android_print_PrinterInfo_1$newArray",
                        newArrayHandleType(),
                        PrinterInfo$1.class
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    private static MethodType newArrayHandleType() {
        return MethodType.methodType(PrinterInfo[].class, new Class[]{Integer.TYPE});
    }

    /**
     * The site in cell 7 comes from bootstrapInit, which needs only lookup, name and type, so
     * neither a target handle nor an int is passed. The Object the target returns is stored in
     * __robo_data__.
     */
    private static Object linkInitializing(PrinterInfo$1 printerInfoCreator) {
        MethodHandle handle;
        Linkage instance = Linkage.cells.get(7);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    7,
                    Linkage.site(
                        bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initializingType()
                    ),
                    null
                );
            } catch (LinkageError e) {
                instance = Linkage.keep(7, null, e);
            }
        }
        try {
            handle = ((CallSite) instance.get()).getTarget();
            return (Object) handle.invokeExact(printerInfoCreator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Keeps InvokeDynamicSupport.bootstrapInit in cell 8, translating and caching failures the
     * same way as bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage instance = Linkage.cells.get(8);
        if (instance == null) {
            try {
                instance = Linkage.keep(
                    8,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException e) {
                instance = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                instance = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) instance.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{PrinterInfo$1.class});
    }

    /**
     * Each slot keeps one outcome, a value or a LinkageError. Slots 0, 3, 5 and 7 hold call sites,
     * 1 and 8 hold bootstrap handles, and 2, 4 and 6 hold target handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            // Only the first store into an empty slot succeeds. A thread that lost the race reads
            // back the winner's entry, so all callers of a slot share one entry.
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again, as the same object, on each call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the arguments and returns the result only if it is a CallSite
         * whose target type equals arguments[2]. Each caller here puts the requested site type in
         * that position.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            boolean isCallSite;
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    isCallSite = true;
                } else {
                    isCallSite = false;
                }
                if (!isCallSite) {
                    // A wrong result kind or a type mismatch is thrown here and then wrapped below
                    // as a BootstrapMethodError. For example, a site typed (PrinterInfo$1)Object
                    // where (PrinterInfo$1)void was asked for fails this way.
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Handles bootstraps that yield a value rather than a site. It requires at least two
         * parameters with Lookup first, then casts the bootstrap's result to the class in
         * arguments[2] by running it through an identity handle of that class.
         */
        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A cause that is already a
         * LinkageError is returned directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and the rest to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError error;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            } else {
                error = incompatibleClassChangeError;
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error keeps the message and takes as its cause the exception's own cause, or
            // the exception itself when there is none. For example, an IllegalAccessException
            // without a cause becomes an IllegalAccessError caused by that exception.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
