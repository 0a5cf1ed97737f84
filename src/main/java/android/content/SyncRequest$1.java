/*
 * Implements the Parcelable.Creator for SyncRequest, routing construction, createFromParcel and
 * newArray through call sites obtained from Robolectric's InvokeDynamicSupport bootstrap methods.
 * The real bodies are the private $$robo$$-prefixed methods. Each public entry calls a static link
 * helper that, the first time it runs, resolves the bootstrap method and the private body as
 * method handles, obtains a CallSite and invokes its target with invokeExact. Resolved handles,
 * call sites and linkage failures are each stored once in the shared nine-slot Linkage.cells
 * array, so all instances reuse them and a failed link rethrows the same error on every call. The
 * constructor runs the init site, which fills __robo_data__, before it runs the constructor site.
 */
package android.content;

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
 * A ShadowedObject: per-instance data is kept in __robo_data__ and returned by $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SyncRequest$1 implements Parcelable.Creator<SyncRequest>, ShadowedObject {
    /**
     * Holds what the init call site returned. It is set by $$robo$init only while null, and
     * because it is transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty real constructor body, bound by constructorHandle and used as the constructor call
     * site's target.
     */
    private void $$robo$$android_content_SyncRequest_1$__constructor__() {
    }

    /**
     * Real createFromParcel body, reached only through the site from linkCreateFromParcel.
     */
    private final SyncRequest $$robo$$android_content_SyncRequest_1$createFromParcel(Parcel in) {
        // Builds the request with the two-argument constructor, passing the parcel and null.
        return new SyncRequest(in, null);
    }

    /**
     * Real newArray body. newArray(2) gives a length-2 array of nulls; a negative size throws
     * NegativeArraySizeException.
     */
    private final SyncRequest[] $$robo$$android_content_SyncRequest_1$newArray(int size) {
        return new SyncRequest[size];
    }

    private void __constructor__() {
        $$robo$$android_content_SyncRequest_1$__constructor__();
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and keeps it in cell 1 for the three non-init
     * sites. A reflective failure is converted by failure and cached, so later calls rethrow the
     * same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle _robo_mh;
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException _robo_e) {
                linked = Linkage.keep(1, null, Linkage.failure(_robo_e));
            } catch (LinkageError _robo_f2) {
                linked = Linkage.keep(1, null, _robo_f2);
            }
        }
        _robo_mh = (MethodHandle) linked.get();
        return _robo_mh;
    }

    private static MethodType bootstrapType() {
        // Bootstrap parameters are lookup, name, site type, target handle and an int, the same
        // order in which Linkage.site receives its arguments.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    /**
     * Constructor site type: the instance in, void out, matching the no-argument body after
     * findSpecial prepends the receiver.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, SyncRequest$1.class);
    }

    /**
     * Binds the private empty body with findSpecial, using SyncRequest$1 as caller, so there is no
     * virtual dispatch and the type becomes (SyncRequest$1)void; cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        MethodHandle _robo_mh;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncRequest$1.class, "$$robo$$android_content_SyncRequest_1$__constructor__", noArgsType(), SyncRequest$1.class), null);
            } catch (ReflectiveOperationException _robo_e) {
                linked = Linkage.keep(2, null, Linkage.failure(_robo_e));
            } catch (LinkageError _robo_f2) {
                linked = Linkage.keep(2, null, _robo_f2);
            }
        }
        _robo_mh = (MethodHandle) linked.get();
        return _robo_mh;
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Receiver-first site type. It has to equal createFromParcelType plus the prepended receiver,
     * or Linkage.site throws WrongMethodTypeException.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(SyncRequest.class, SyncRequest$1.class, Parcel.class);
    }

    /**
     * Cell 4 keeps the handle to the private createFromParcel body, handed to the bootstrap as the
     * target when cell 3's site is built.
     */
    private static MethodHandle createFromParcelHandle() {
        MethodHandle _robo_mh;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncRequest$1.class, "$$robo$$android_content_SyncRequest_1$createFromParcel", createFromParcelType(), SyncRequest$1.class), null);
            } catch (ReflectiveOperationException _robo_e) {
                linked = Linkage.keep(4, null, Linkage.failure(_robo_e));
            } catch (LinkageError _robo_f2) {
                linked = Linkage.keep(4, null, _robo_f2);
            }
        }
        _robo_mh = (MethodHandle) linked.get();
        return _robo_mh;
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(SyncRequest.class, Parcel.class);
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(SyncRequest[].class, SyncRequest$1.class, Integer.TYPE);
    }

    /**
     * Cell 6 keeps the handle to the private newArray body, typed (SyncRequest$1,int)SyncRequest[]
     * after binding, for cell 5's site.
     */
    private static MethodHandle newArrayHandle() {
        MethodHandle _robo_mh;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SyncRequest$1.class, "$$robo$$android_content_SyncRequest_1$newArray", newArrayType(), SyncRequest$1.class), null);
            } catch (ReflectiveOperationException _robo_e) {
                linked = Linkage.keep(6, null, Linkage.failure(_robo_e));
            } catch (LinkageError _robo_f2) {
                linked = Linkage.keep(6, null, _robo_f2);
            }
        }
        _robo_mh = (MethodHandle) linked.get();
        return _robo_mh;
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(SyncRequest[].class, Integer.TYPE);
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit, whose parameters stop at lookup, name and type,
     * and caches it in cell 8.
     */
    private static MethodHandle bootstrapInitHandle() {
        MethodHandle _robo_mh;
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException _robo_e) {
                linked = Linkage.keep(8, null, Linkage.failure(_robo_e));
            } catch (LinkageError _robo_f2) {
                linked = Linkage.keep(8, null, _robo_f2);
            }
        }
        _robo_mh = (MethodHandle) linked.get();
        return _robo_mh;
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The init site maps the instance to the Object kept in __robo_data__.
     */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, SyncRequest$1.class);
    }

    /**
     * Because of the null check, init runs at most once per instance. If the site throws, the
     * field stays null.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Init runs first, so __robo_data__ is already set when the constructor call site is invoked.
     */
    SyncRequest$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public SyncRequest createFromParcel(Parcel parcel) {
        // Goes through the linked call site instead of the private body, so the bootstrap's chosen
        // target produces the result.
        return linkCreateFromParcel(this, parcel);
    }

    @Override // android.os.Parcelable.Creator
    public SyncRequest[] newArray(int size) {
        return linkNewArray(this, size);
    }

    /**
     * Cell 0 holds the constructor site, made on first use from the bootstrap handle, the name
     * __constructor__, constructorType and the bound body. Only LinkageError is caught and cached.
     * Linkage.site lets Errors through and turns other throwables into BootstrapMethodError, which
     * is a LinkageError.
     */
    private static void linkConstructor(SyncRequest$1 creator) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError _robo_e) {
                linkage = Linkage.keep(0, null, _robo_e);
            }
        }
        try {
            site = (CallSite) linkage.get();
            // The call must have the exact type (SyncRequest$1)void for invokeExact, the same type
            // Linkage.site verified.
            site.getTarget().invokeExact(creator);
        } catch (Throwable _robo_e2) {
            throw Linkage.pass(_robo_e2);
        }
    }

    /**
     * Cell 3 works the same way. Concurrent first calls may each run the bootstrap, but keep
     * stores only one site and every caller uses that one.
     */
    private static SyncRequest linkCreateFromParcel(SyncRequest$1 creator, Parcel parcel) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError _robo_e) {
                linkage = Linkage.keep(3, null, _robo_e);
            }
        }
        try {
            site = (CallSite) linkage.get();
            // The cast sets the call type to (SyncRequest$1,Parcel)SyncRequest. Without it,
            // invokeExact would see Object as the return type and throw WrongMethodTypeException.
            return (SyncRequest) site.getTarget().invokeExact(creator, parcel);
        } catch (Throwable _robo_e2) {
            throw Linkage.pass(_robo_e2);
        }
    }

    /**
     * Cell 5 holds the newArray site, built from newArraySiteType and the handle from cell 6.
     */
    private static SyncRequest[] linkNewArray(SyncRequest$1 creator, int size) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError _robo_e) {
                linkage = Linkage.keep(5, null, _robo_e);
            }
        }
        try {
            site = (CallSite) linkage.get();
            // The cast keeps the exact (SyncRequest$1,int)SyncRequest[] type that invokeExact
            // checks.
            return (SyncRequest[]) site.getTarget().invokeExact(creator, size);
        } catch (Throwable _robo_e2) {
            throw Linkage.pass(_robo_e2);
        }
    }

    /**
     * Cell 7 holds the init site. Its bootstrap gets only lookup, the name initializing and
     * initType, so args[2] in Linkage.site is initType.
     */
    private static Object linkInit(SyncRequest$1 creator) {
        CallSite site;
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError _robo_e) {
                linkage = Linkage.keep(7, null, _robo_e);
            }
        }
        try {
            site = (CallSite) linkage.get();
            // The Object cast pins the call's return type so it matches initType.
            return (Object) site.getTarget().invokeExact(creator);
        } catch (Throwable _robo_e2) {
            throw Linkage.pass(_robo_e2);
        }
    }

    /**
     * One slot per resolved value or LinkageError. Slots 0 to 8 are used above, so the array has
     * 9.
     */
    private static final class Linkage {
        /**
         * Static, so shared by every instance. A slot changes from null to a Linkage once and
         * stays set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first Linkage offered for a slot is stored. A thread that loses the
            // compareAndSet returns the stored one instead of its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on each access, so a failed link never retries.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with the arguments as given. The result must be a CallSite whose
         * target type equals args[2], the site type asked for; otherwise WrongMethodTypeException
         * or ClassCastException is thrown. Errors propagate as they are, and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle _robo_mh, Object... _robo_args) {
            try {
                Object _robo_site = _robo_mh.invokeWithArguments(_robo_args);
                if (_robo_site instanceof CallSite) {
                    if (((CallSite) _robo_site).getTarget().type().equals(_robo_args[2])) {
                        return _robo_site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error _robo_e) {
                throw _robo_e;
            } catch (Throwable _robo_e2) {
                throw new BootstrapMethodError(_robo_e2);
            }
        }

        static Object constant(MethodHandle _robo_mh, Object... _robo_args) {
            try {
                if (_robo_mh.type().parameterCount() >= 2 && _robo_mh.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) _robo_args[2]).invoke(_robo_mh.invokeWithArguments(_robo_args));
                }
                throw new BootstrapMethodError();
            } catch (Error _robo_e) {
                throw _robo_e;
            } catch (Throwable _robo_e2) {
                throw new BootstrapMethodError(_robo_e2);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A cause that is already a
         * LinkageError is returned directly. Otherwise the type follows the exception:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other kind.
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
            // Attaches the underlying cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Callers write throw Linkage.pass(e) so the compiler treats the path as ending. The
            // unchecked cast to T is erased, so the throwable is rethrown unchanged.
            throw (T) throwable;
        }
    }
}
