/*
 * Builds Messenger objects from a Parcel and Messenger arrays of a given size for
 * Parcelable.Creator, but the public methods and the constructor reach their private bodies only
 * through call sites linked on first use. A public method passes this and its arguments to a
 * static helper of the same name. That helper fetches or links a CallSite through
 * InvokeDynamicSupport.bootstrap, giving it a handle on the private $$robo$$ body, and then
 * invokes the site's target exactly. All sites, handles and linking errors sit in the shared
 * Linkage.cells array, with one fixed index per helper. The constructor sets __robo_data__ before
 * its body runs.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Messenger$1 implements Parcelable.Creator<Messenger>, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; it is written by $$robo$init and
     * read by $$robo$getData, and being transient it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Wraps the strong binder read from the parcel; a null binder yields null instead of a
     * Messenger, so callers of createFromParcel must expect a null result.
     */
    private final Messenger $$robo$$android_os_Messenger_1$createFromParcel(Parcel in) {
        IBinder target = in.readStrongBinder();
        if (target != null) {
            return new Messenger(target);
        }
        return null;
    }

    /**
     * Yields an array of size null slots; a negative size throws NegativeArraySizeException.
     */
    private final Messenger[] $$robo$$android_os_Messenger_1$newArray(int size) {
        return new Messenger[size];
    }

    private void __constructor__() {
        $$robo$$android_os_Messenger_1$__constructor__();
    }

    private void $$robo$$android_os_Messenger_1$__constructor__() {
    }

    /**
     * $$robo$init runs before __constructor__ so that __robo_data__ is already set when the linked
     * constructor body executes.
     */
    Messenger$1() {
        $$robo$init();
        __constructor__(this);
    }

    /**
     * Goes through the static helper and its linked site instead of calling the private body
     * directly.
     */
    @Override // android.os.Parcelable.Creator
    public Messenger createFromParcel(Parcel source) {
        return createFromParcel(this, source);
    }

    @Override // android.os.Parcelable.Creator
    public Messenger[] newArray(int size) {
        return newArray(this, size);
    }

    /**
     * Only fills __robo_data__ while it is still null, so a repeated call keeps the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links cell 0 as a site named __constructor__ of type (Messenger$1)void
     * targeting constructor$mh. A LinkageError is stored in the cell, so later calls rethrow it
     * from get instead of linking again. Anything the target throws is rethrown unchanged.
     */
    private static void __constructor__(Messenger$1 _this) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructor$mh(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_this);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A ReflectiveOperationException is
     * converted by Linkage.failure, so every later call throws the same LinkageError.
     */
    private static MethodHandle bootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match the bootstrap signature exactly: lookup, name, site type, target handle and an
     * int, returning CallSite. The helpers pass 0 for the int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = int.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Messenger$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with Messenger$1 as caller can reach the private body, and it prepends the
     * receiver, so noArgumentsType ()void becomes (Messenger$1)void, matching constructorType.
     */
    private static MethodHandle constructor$mh() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Messenger$1.class, "$$robo$$android_os_Messenger_1$__constructor__", noArgumentsType(), Messenger$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgumentsType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3. invokeExact succeeds only because the arguments have the static types Messenger$1
     * and Parcel and the result is cast to Messenger, which together match
     * createFromParcel$siteType.
     */
    private static Messenger createFromParcel(Messenger$1 _this, Parcel source) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcel$siteType(), createFromParcel$mh(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (Messenger) ((CallSite) linkage.get()).getTarget().invokeExact(_this, source);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType createFromParcel$siteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Messenger$1.class;
        parameters[1] = Parcel.class;
        return MethodType.methodType(Messenger.class, parameters);
    }

    /**
     * Cell 4. parcelType (Parcel)Messenger plus the receiver added by findSpecial gives
     * (Messenger$1, Parcel)Messenger, the type that Linkage.site checks the target against.
     */
    private static MethodHandle createFromParcel$mh() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Messenger$1.class, "$$robo$$android_os_Messenger_1$createFromParcel", parcelType(), Messenger$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType parcelType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Parcel.class;
        return MethodType.methodType(Messenger.class, parameters);
    }

    /**
     * Cell 5. The int stays primitive in the site type, so size is passed unboxed and the
     * Messenger[] cast keeps the exact type match.
     */
    private static Messenger[] newArray(Messenger$1 _this, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "newArray", newArray$siteType(), newArray$mh(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Messenger[]) ((CallSite) linkage.get()).getTarget().invokeExact(_this, size);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodType newArray$siteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Messenger$1.class;
        parameters[1] = Integer.TYPE;
        return MethodType.methodType(Messenger[].class, parameters);
    }

    /**
     * Cell 6. sizeType (int)Messenger[] gains the receiver, becoming (Messenger$1,
     * int)Messenger[].
     */
    private static MethodHandle newArray$mh() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(Messenger$1.class, "$$robo$$android_os_Messenger_1$newArray", sizeType(), Messenger$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType sizeType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Integer.TYPE;
        return MethodType.methodType(Messenger[].class, parameters);
    }

    /**
     * Cell 7 is linked through bootstrapInit, with only lookup, name and the (Messenger$1)Object
     * type and no handle or int. Whatever the target returns becomes __robo_data__.
     */
    private static Object initializing(Messenger$1 _this) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(_this);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    // Caches each lazily linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * One slot per cached entry. Indices 0 to 8 are each claimed by exactly one helper here,
         * so a new helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * Non-null means linking failed, and get throws it instead of returning value.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer store an entry. A racing thread's
         * entry is dropped and the winner's is returned, so all callers share one Linkage per
         * cell, including a cached failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[2] is the caller's MethodType. Checking the target's type against it makes the
         * later invokeExact safe from type mismatch. Errors propagate as they are, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception, while a cause that is already a LinkageError is returned directly.
         * Other kinds fall back to IncompatibleClassChangeError.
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows the throwable unchanged without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Returning RuntimeException lets callers write throw Linkage.pass(e), so the compiler
            // sees the path end, although the method never returns normally.
            throw (T) t;
        }
    }

    /**
     * Cell 8. bootstrapInit takes only lookup, name and type, so its type differs from
     * bootstrapType.
     */
    private static MethodHandle bootstrapInit() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Messenger$1.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
