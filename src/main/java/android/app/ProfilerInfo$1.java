/*
 * A Parcelable.Creator for ProfilerInfo whose constructor and two creator methods do not run their
 * bodies directly. Each public entry calls a static link method, which gets a CallSite from
 * InvokeDynamicSupport.bootstrap and passes it a handle to the matching private $$robo$$ body,
 * then invokes the site's target with exactly the entry's arguments. Links are built lazily on
 * first use and stored in Linkage.cells, one slot per site or handle, so later calls skip the
 * lookup. A linking failure is stored too and rethrown on every later call. Per-instance data
 * comes from a separate bootstrapInit site and is kept in __robo_data__.
 */
package android.app;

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
 * Each Parcelable.Creator call goes through a lazily linked call site instead of running inline;
 * the bodies live in the private $$robo$$ methods.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ProfilerInfo$1 implements Parcelable.Creator<ProfilerInfo>, ShadowedObject {
    /**
     * Holds whatever the initializing call site returns for this instance. It is null until
     * $$robo$init runs, and because it is transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body, reached only through the call site that linkConstructor gets via
     * constructorHandle.
     */
    private void $$robo$$android_app_ProfilerInfo_1$__constructor__() {
    }

    /**
     * Body of createFromParcel: builds the instance with ProfilerInfo's two-argument constructor,
     * passing null as the second argument.
     */
    private final ProfilerInfo $$robo$$android_app_ProfilerInfo_1$createFromParcel(Parcel in) {
        return new ProfilerInfo(in, null);
    }

    /**
     * Body of newArray: every slot starts null, and a negative size throws
     * NegativeArraySizeException.
     */
    private final ProfilerInfo[] $$robo$$android_app_ProfilerInfo_1$newArray(int size) {
        return new ProfilerInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_app_ProfilerInfo_1$__constructor__();
    }

    ProfilerInfo$1() {
        // Data is fetched first, so __robo_data__ is already set when the constructor call site
        // runs.
        $$robo$init();
        linkConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public ProfilerInfo createFromParcel(Parcel in) {
        return linkCreateFromParcel(this, in);
    }

    @Override // android.os.Parcelable.Creator
    public ProfilerInfo[] newArray(int size) {
        return linkNewArray(this, size);
    }

    /**
     * The null check makes repeat calls keep the first data object instead of linking again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the constructor's call site. On first use the bootstrap handle gets the lookup,
     * the site name, the site type, the body handle and 0. If linking throws a LinkageError, that
     * error is cached, so every later construction fails with the same error.
     */
    private static void linkConstructor(ProfilerInfo$1 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        // invokeExact needs the target type to be exactly (ProfilerInfo$1)void, which Linkage.site
        // already checked against constructorType. Anything the target throws, checked or not,
        // leaves unchanged through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by all three method
     * sites. A reflective lookup failure is turned into a LinkageError by Linkage.failure and
     * cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The order must match the arguments given to Linkage.site after the bootstrap handle: lookup,
     * name, site type, body handle, int. Any mismatch makes findStatic fail.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType((Class<?>) CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ProfilerInfo$1.class});
    }

    /**
     * Using findSpecial with this class as caller binds the private body without virtual dispatch
     * and prepends a receiver parameter. That turns ()void into (ProfilerInfo$1)void, the type
     * constructorType expects.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ProfilerInfo$1.class, "$$robo$$android_app_ProfilerInfo_1$__constructor__", noArgsVoidType(), ProfilerInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /** Caches a linked call site or method handle per cell, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per cached site or handle; each stays null until first
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet keeps only the first stored entry. When threads race to link the same
         * cell, each returns the winner's entry and the other results are dropped, and a stored
         * error is never replaced.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown anew on every call, so a cell that failed to link keeps
         * failing.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        Linkage(Object value, LinkageError e) {
            this.value = value;
            this.error = e;
        }

        /**
         * args[0] to args[2] are lookup, name and site type. The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bmh, Object... args) {
            try {
                Object result = bmh.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        static Object constant(MethodHandle bmh, Object... args) {
            try {
                if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bmh.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(result);
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else, such
         * as ClassNotFoundException, gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original's cause when there is one, otherwise the
            // original exception itself.
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }

        // Rethrows any throwable without it having to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // Nothing is ever returned. The RuntimeException return type lets callers write throw
            // Linkage.pass(err) so the compiler sees the path end, and T is inferred as
            // RuntimeException there, so no throws clause is needed.
            throw (T) err;
        }
    }

    /**
     * Same pattern as linkConstructor: cell 3 caches the site and cell 4 the handle of the private
     * createFromParcel body.
     */
    private static ProfilerInfo linkCreateFromParcel(ProfilerInfo$1 self, Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(3, null, err);
            }
        }
        try {
            // The (ProfilerInfo) cast fixes the return type of this invokeExact call. Without it
            // the call's type would end in Object and no longer match createFromParcelSiteType
            // exactly.
            return (ProfilerInfo) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(ProfilerInfo.class, new Class[]{ProfilerInfo$1.class, Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // findSpecial prepends the receiver, so (Parcel)ProfilerInfo becomes
                // (ProfilerInfo$1, Parcel)ProfilerInfo, as the site type requires.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ProfilerInfo$1.class, "$$robo$$android_app_ProfilerInfo_1$createFromParcel", parcelType(), ProfilerInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType parcelType() {
        return MethodType.methodType(ProfilerInfo.class, new Class[]{Parcel.class});
    }

    /**
     * Cell 5 caches the site and cell 6 the handle of the private newArray body.
     */
    private static ProfilerInfo[] linkNewArray(ProfilerInfo$1 self, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(5, null, err);
            }
        }
        try {
            // size stays a primitive int to match the Integer.TYPE parameter of newArraySiteType.
            // Boxing it would break the exact type match.
            return (ProfilerInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(ProfilerInfo[].class, new Class[]{ProfilerInfo$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ProfilerInfo$1.class, "$$robo$$android_app_ProfilerInfo_1$newArray", sizeType(), ProfilerInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType sizeType() {
        return MethodType.methodType(ProfilerInfo[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Cell 7 holds the data site, linked through bootstrapInit with only lookup, name and type, so
     * no body handle or int is passed. Its target's result is what $$robo$init stores.
     */
    private static Object linkInitializing(ProfilerInfo$1 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError err) {
                linkage = Linkage.keep(7, null, err);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Cell 8 caches the bootstrapInit handle, looked up with the three-parameter type from
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError err) {
                linkage = Linkage.keep(8, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType((Class<?>) CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{ProfilerInfo$1.class});
    }
}
