/*
 * Holds one sync record (an authority id, an authority string, an account and a start time) and
 * moves it into and out of a Parcel. Each constructor and Parcelable method first makes sure the
 * per-instance Robolectric data is attached, then calls a static call* helper. That helper links a
 * CallSite through InvokeDynamicSupport once, passing a private handle to the matching $$robo$$
 * body method, and invokes the site's target. Linked sites, handles and linking errors are shared
 * by all instances in the 13 slots of Linkage.cells, so each one is resolved at most once per
 * class. CREATOR stays null until __staticInitializer__ runs.
 */
package android.content;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * ShadowedObject is met by $$robo$getData, which hands out the object stored in __robo_data__.
 */
public class SyncInfo implements Parcelable, ShadowedObject
{

    public int authorityId;

    public String authority;

    public long startTime;

    public Account account;

    static
    {
        // Runs once when the class is initialized, before any instance exists, and reports the
        // class to RobolectricInternals.
        RobolectricInternals.classInitializing(SyncInfo.class);
    }

    private void $$robo$$android_content_SyncInfo$__constructor__(SyncInfo other)
    {
        // Copy body: other.account must be non-null, because its name and type are read to build a
        // new Account, so the copy never shares the Account object with the source.
        this.authorityId = other.authorityId;
        this.account = new Account(other.account.name, other.account.type);
        this.authority = other.authority;
        this.startTime = other.startTime;
    }

    private void __constructor__(SyncInfo other)
    {
        $$robo$$android_content_SyncInfo$__constructor__(other);
    }

    /**
     * Unlike the copy body, this stores the given Account reference as it is, so caller and
     * instance share it.
     */
    private void $$robo$$android_content_SyncInfo$__constructor__(int authorityId, Account account, String authority, long startTime)
    {
        this.authorityId = authorityId;
        this.account = account;
        this.authority = authority;
        this.startTime = startTime;
    }

    private final int $$robo$$android_content_SyncInfo$describeContents()
    {
        // Zero sets no content flags, so the parcel holds no special objects such as file
        // descriptors.
        return 0;
    }

    private final void $$robo$$android_content_SyncInfo$writeToParcel(Parcel parcel, int flags)
    {
        // Write order is int, Parcelable, String, long, and the Parcel body must read in exactly
        // this order; swapping two writes would make the reader decode the wrong bytes as the
        // wrong field.
        parcel.writeInt(this.authorityId);
        parcel.writeParcelable(this.account, flags);
        parcel.writeString(this.authority);
        parcel.writeLong(this.startTime);
    }

    private void $$robo$$android_content_SyncInfo$__constructor__(Parcel parcel)
    {
        this.authorityId = parcel.readInt();
        // Account's class loader is passed so the Parcel can find Account's creator; if null was
        // written for account, null is read back.
        this.account = ((Account)parcel.readParcelable(Account.class.getClassLoader()));
        this.authority = parcel.readString();
        this.startTime = parcel.readLong();
    }

    private void __constructor__(int authorityId, Account account, String authority, long startTime)
    {
        $$robo$$android_content_SyncInfo$__constructor__(authorityId, account, authority, startTime);
    }

    private void __constructor__(Parcel parcel)
    {
        $$robo$$android_content_SyncInfo$__constructor__(parcel);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Transient, so Java serialization leaves it out; it is filled only through $$robo$init.
     */
    public transient Object __robo_data__;

    public SyncInfo()
    {
        // Only attaches the data object; every field keeps its default (0, null, 0L).
        $$robo$init();
    }

    protected void $$robo$init()
    {
        // The null check makes repeated calls harmless, so the data object is created at most once
        // per instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    // Dispatches the constructor body through Robolectric's invokedynamic bootstrap.
    private static void callConstructor(SyncInfo __self, int authorityId, Account account, String authority, long startTime)
    {
        Linkage linkage;
        try {
            // Slot 0 holds the linked call site for the four-argument constructor; it is empty
            // only until the first construction.
            linkage = Linkage.cells.get(0);
            if (linkage == null) {
                try {
                    // Arguments follow bootstrapType: lookup, name, call site type, body handle,
                    // then the int 0.
                    linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorBodyHandle(), 0), null);
                } catch (LinkageError error) {
                    // A failed link is stored as well, so later constructions rethrow the same
                    // error through linkage.get() instead of linking again.
                    linkage = Linkage.keep(0, null, error);
                }
            }
            ((CallSite) linkage.get()).getTarget().invokeExact(__self, authorityId, account, authority, startTime);
            return;
        } catch (Throwable throwable) {
            // pass rethrows without wrapping, so exceptions from the body and cached linking
            // errors reach the caller unchanged, checked ones included.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Slot 1 caches the bootstrap handle shared by the four sites that carry a body
                // handle; a lookup failure becomes a LinkageError through failure.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType()
    {
        // Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite;
        // site checks that its result is a CallSite.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType()
    {
        // Receiver first; the type the bootstrap's target must match exactly, or site throws.
        return MethodType.methodType(void.class, new Class<?>[]{SyncInfo.class, int.class, Account.class, String.class, long.class});
    }

    private static MethodHandle constructorBodyHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with SyncInfo as caller reaches the private body and adds the
                // receiver: body type (int, Account, String, long)void becomes handle type
                // (SyncInfo, int, Account, String, long)void, equal to constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SyncInfo.class, "$$robo$$android_content_SyncInfo$__constructor__", constructorBodyType(), SyncInfo.class), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorBodyType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{int.class, Account.class, String.class, long.class});
    }

    private static void callCopyConstructor(SyncInfo __self, SyncInfo other)
    {
        Linkage linkage;
        try {
            linkage = Linkage.cells.get(3);
            if (linkage == null) {
                try {
                    // Same pattern as callConstructor, with slot 3 for the site and slot 4 for the
                    // copy body handle.
                    linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", copyConstructorType(), copyConstructorBodyHandle(), 0), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(3, null, error);
                }
            }
            ((CallSite) linkage.get()).getTarget().invokeExact(__self, other);
            return;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType copyConstructorType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{SyncInfo.class, SyncInfo.class});
    }

    private static MethodHandle copyConstructorBodyHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SyncInfo.class, "$$robo$$android_content_SyncInfo$__constructor__", copyConstructorBodyType(), SyncInfo.class), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(4, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType copyConstructorBodyType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{SyncInfo.class});
    }

    private static int callDescribeContents(SyncInfo __self)
    {
        Linkage linkage;
        try {
            linkage = Linkage.cells.get(5);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", describeContentsType(), describeContentsHandle(), 0), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(5, null, error);
                }
            }
            // The (int) cast gives invokeExact the int return type it needs to match
            // describeContentsType; without it the exact call would fail with
            // WrongMethodTypeException.
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(__self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType describeContentsType()
    {
        return MethodType.methodType(int.class, new Class<?>[]{SyncInfo.class});
    }

    private static MethodHandle describeContentsHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SyncInfo.class, "$$robo$$android_content_SyncInfo$describeContents", describeContentsBodyType(), SyncInfo.class), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(6, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType describeContentsBodyType()
    {
        // Empty parameter list, because findSpecial supplies the SyncInfo receiver that makes the
        // handle match describeContentsType.
        return MethodType.methodType(int.class, new Class<?>[0]);
    }

    private static void callWriteToParcel(SyncInfo __self, Parcel parcel, int flags)
    {
        Linkage linkage;
        try {
            linkage = Linkage.cells.get(7);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(7, null, error);
                }
            }
            ((CallSite) linkage.get()).getTarget().invokeExact(__self, parcel, flags);
            return;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType writeToParcelType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{SyncInfo.class, Parcel.class, int.class});
    }

    private static MethodHandle writeToParcelHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Slot 8; the body type (Parcel, int)void becomes (SyncInfo, Parcel, int)void once
                // the receiver is added.
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(SyncInfo.class, "$$robo$$android_content_SyncInfo$writeToParcel", writeToParcelBodyType(), SyncInfo.class), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(8, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(8, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType writeToParcelBodyType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{Parcel.class, int.class});
    }

    private static void callParcelConstructor(SyncInfo __self, Parcel parcel)
    {
        Linkage linkage;
        try {
            linkage = Linkage.cells.get(9);
            if (linkage == null) {
                try {
                    linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", parcelConstructorType(), parcelConstructorBodyHandle(), 0), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(9, null, error);
                }
            }
            ((CallSite) linkage.get()).getTarget().invokeExact(__self, parcel);
            return;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType parcelConstructorType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{SyncInfo.class, Parcel.class});
    }

    private static MethodHandle parcelConstructorBodyHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                // Picks the Parcel overload among the three same-named constructor bodies by the
                // exact parameter list in parcelConstructorBodyType.
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(SyncInfo.class, "$$robo$$android_content_SyncInfo$__constructor__", parcelConstructorBodyType(), SyncInfo.class), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(10, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(10, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType parcelConstructorBodyType()
    {
        return MethodType.methodType(void.class, new Class<?>[]{Parcel.class});
    }

    private static Object callInitializing(SyncInfo __self)
    {
        Linkage linkage;
        try {
            linkage = Linkage.cells.get(11);
            if (linkage == null) {
                try {
                    // Uses bootstrapInit with only lookup, name and type, and no body handle; site
                    // still checks the target against initializingType, which is arguments[2].
                    linkage = Linkage.keep(11, Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
                } catch (LinkageError error) {
                    linkage = Linkage.keep(11, null, error);
                }
            }
            // The (Object) cast fixes the return type so invokeExact matches initializingType
            // (SyncInfo)Object.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(__self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initializingHandle()
    {
        Linkage linkage;
        linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                // Slot 12 caches the bootstrapInit handle used only by the initializing site.
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(12, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(12, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType()
    {
        return MethodType.methodType(Object.class, new Class<?>[]{SyncInfo.class});
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {

        /**
         * Calls the bootstrap with the given arguments, which must put the expected MethodType at
         * index 2.
         */
        static Object site(MethodHandle method, Object... arguments) {
            try {
                Object result = method.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Example: a site whose target is (SyncInfo)int, checked against (SyncInfo,
                // Parcel, int)void, fails here; the resulting WrongMethodTypeException is wrapped
                // by the catch below.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through as they are, while any other throwable, including the
                // ClassCastException and WrongMethodTypeException above, becomes a
                // BootstrapMethodError, which the call* helpers catch and cache as a LinkageError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters; arguments[2] must be the Class the result is converted to.
         */
        static Object constant(MethodHandle method, Object... arguments) {
            try {
                if (!(method.type().parameterCount() >= 2)
                        || !(method.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // identity(type).invoke converts the bootstrap result to that class, throwing if
                // it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                        method.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Slots: 0, 3, 5, 7, 9 and 11 hold call sites; 2, 4, 6, 8 and 10 body handles; 1 and 12
         * bootstrap handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        static Linkage keep(int id, Object linked, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a slot; a thread that loses a
            // race discards its own result and returns the winner, so all callers see one value or
            // one error.
            cells.compareAndSet(id, null, new Linkage(linked, error));
            return cells.get(id);
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type chooses the error, for example NoSuchMethodException becomes NoSuchMethodError
            // with the same message.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            Throwable thrown = failure.getCause();
            // The cause is the exception's own cause when it has one, else the exception itself,
            // so the reflective detail is kept.
            error.initCause((thrown == null) ? failure : thrown);
            return error;
        }

        final LinkageError error;
        final Object value;

        Linkage(Object linked, LinkageError error) {
            this.value = linked;
            this.error = error;
        }

        /**
         * Returns the linked value, or throws the stored error on every call, so a slot that
         * failed once never holds a usable value.
         */
        Object get() {
            if ((error == null)) {
                return value;
            }
            throw error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            // The unchecked cast lets T be inferred as RuntimeException at each call, so any
            // throwable escapes undeclared; the call sites' throw of the return value is never
            // reached.
            throw (T) failure;
        }
    }

    /**
     * Null until __staticInitializer__ assigns it; the static block above does not set it.
     */
    static public Parcelable.Creator<SyncInfo> CREATOR;

    SyncInfo(Parcel parcel)
    {
        // Data is attached before dispatch so it already exists when the call site runs the body.
        $$robo$init();
        callParcelConstructor(this, parcel);
    }

    public SyncInfo(int authorityId, Account account, String authority, long startTime)
    {
        $$robo$init();
        callConstructor(this, authorityId, account, authority, startTime);
    }

    public SyncInfo(SyncInfo other)
    {
        $$robo$init();
        callCopyConstructor(this, other);
    }

    @Override
    public int describeContents()
    {
        return callDescribeContents(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        callWriteToParcel(this, parcel, flags);
    }

    static void __staticInitializer__()
    {
        // SyncInfo$1 becomes the creator shared by all unparcelling.
        CREATOR = new SyncInfo$1();
    }
}
