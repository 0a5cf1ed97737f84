/*
 * ContentProviderResult carries the outcome of one content-provider operation, either a Uri or a
 * row count, and writes it to or reads it from a Parcel with a leading tag int. Every public
 * constructor and method first calls $$robo$init, then passes its arguments to a call site that
 * InvokeDynamicSupport.bootstrap creates on first use, giving it a special method handle to the
 * matching private $$robo$$ body, which does the real work. Linkage$ caches each call site and
 * handle in its own slot of a shared atomic array. The first stored result of a slot stays for
 * good, so a link failure is rethrown on every later call. CREATOR is set only when
 * __staticInitializer__ runs, not by the static block.
 */
package android.content;

import android.net.Uri;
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
 * Each constructor body sets exactly one of uri and count and nulls the other, while the
 * no-argument constructor leaves both null.
 */
public class ContentProviderResult implements Parcelable, ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site the first time $$robo$init runs;
     * transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    public Uri uri;
    /**
     * Boxed so that null can mark a uri result.
     */
    public Integer count;
    /**
     * Not final, and null until __staticInitializer__ assigns it.
     */
    public static Parcelable.Creator<ContentProviderResult> CREATOR;

    static {
        // Hands the class to RobolectricInternals.classInitializing; CREATOR is not set here.
        RobolectricInternals.classInitializing(ContentProviderResult.class);
    }

    static void __staticInitializer__() {
        CREATOR = new ContentProviderResult$1();
    }

    private void $$robo$$android_content_ContentProviderResult$__constructor__(Uri uri) {
        // A null uri is rejected because writeToParcel and toString treat a null uri as a count
        // result.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        this.count = null;
    }

    private void __constructor__(Uri uri) {
        $$robo$$android_content_ContentProviderResult$__constructor__(uri);
    }

    /**
     * $$robo$init runs before the linked body so the instance data exists before any field is set.
     */
    public ContentProviderResult(Uri uri) {
        $$robo$init();
        callConstructorUri(this, uri);
    }

    private void $$robo$$android_content_ContentProviderResult$__constructor__(int count) {
        // Any int is accepted, including zero and negative counts.
        this.count = Integer.valueOf(count);
        this.uri = null;
    }

    private void __constructor__(int count) {
        $$robo$$android_content_ContentProviderResult$__constructor__(count);
    }

    public ContentProviderResult(int count) {
        $$robo$init();
        callConstructorInt(this, count);
    }

    private void $$robo$$android_content_ContentProviderResult$__constructor__(Parcel source) {
        // Tag 1 means a count int follows; any other tag value, not only 2, makes the rest of the
        // parcel be read as a Uri.
        if (source.readInt() == 1) {
            this.count = Integer.valueOf(source.readInt());
            this.uri = null;
        } else {
            this.count = null;
            this.uri = Uri.CREATOR.createFromParcel(source);
        }
    }

    private void __constructor__(Parcel parcel) {
        $$robo$$android_content_ContentProviderResult$__constructor__(parcel);
    }

    public ContentProviderResult(Parcel parcel) {
        $$robo$init();
        callConstructorParcel(this, parcel);
    }

    private void $$robo$$android_content_ContentProviderResult$__constructor__(ContentProviderResult cpr, int userId) {
        // The uri is passed through ContentProvider.maybeAddUserId with userId, while count is
        // copied over unchanged.
        this.uri = ContentProvider.maybeAddUserId(cpr.uri, userId);
        this.count = cpr.count;
    }

    private void __constructor__(ContentProviderResult cpr, int userId) {
        $$robo$$android_content_ContentProviderResult$__constructor__(cpr, userId);
    }

    public ContentProviderResult(ContentProviderResult cpr, int userId) {
        $$robo$init();
        callCopyConstructor(this, cpr, userId);
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Routed through the call site in slot 9 to the private writeToParcel body.
        callWriteToParcel(this, dest, flags);
    }

    private final void $$robo$$android_content_ContentProviderResult$writeToParcel(Parcel dest, int flags) {
        // Layout is [1, count] for a count result or [2, uri] for a uri result; for example count
        // 5 writes 1 then 5, and the Parcel constructor reads 1 and then 5 back into count.
        if (this.uri == null) {
            dest.writeInt(1);
            dest.writeInt(this.count.intValue());
            return;
        }
        dest.writeInt(2);
        // The caller's flags are not forwarded; the Uri is always written with flags 0.
        this.uri.writeToParcel(dest, 0);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return callDescribeContents(this);
    }

    private final int $$robo$$android_content_ContentProviderResult$describeContents() {
        // Zero: no special contents such as file descriptors are reported.
        return 0;
    }

    @Override
    public String toString() {
        return callToString(this);
    }

    private final String $$robo$$android_content_ContentProviderResult$toString() {
        // For example, a count result of 3 gives "ContentProviderResult(count=3)".
        if (this.uri != null) {
            return "ContentProviderResult(uri=" + this.uri.toString() + ")";
        }
        return "ContentProviderResult(count=" + this.count + ")";
    }

    /**
     * Only sets up instance data, so uri and count both stay null.
     */
    public ContentProviderResult() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the instance data from being replaced if $$robo$init is called
        // again on the same object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    /**
     * Returns the instance data created by $$robo$init, or null before it runs.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the Uri constructor's call site; invokeExact needs the exact type
     * (ContentProviderResult, Uri)void, which Linkage$.site has already checked against the
     * target.
     */
    private static void callConstructorUri(ContentProviderResult self, Uri uri) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, name, type, target handle and 0, matching the
                // five parameters that bootstrapType declares.
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorUriType(), constructorUriHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so later calls rethrow it from get() without trying to link
                // again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, uri);
        } catch (Throwable thrown) {
            // Throwables from the body, checked ones included, are rethrown unchanged through
            // pass.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that the five constructor and method sites share; the
     * initializing site uses a different one.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are turned into a matching LinkageError by failure before
                // they are cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorUriType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentProviderResult.class, Uri.class});
    }

    /**
     * findSpecial with ContentProviderResult as caller calls the private body without virtual
     * dispatch; the handle takes the receiver first, giving (ContentProviderResult, Uri)void.
     */
    private static MethodHandle constructorUriHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$__constructor__", uriParamType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType uriParamType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Uri.class});
    }

    /**
     * Slot 3, int constructor; count stays a primitive int so the call matches Integer.TYPE in
     * constructorIntType.
     */
    private static void callConstructorInt(ContentProviderResult self, int count) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorIntType(), constructorIntHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, count);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType constructorIntType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentProviderResult.class, Integer.TYPE});
    }

    /**
     * Slot 4 caches the handle to the int constructor body, of type (ContentProviderResult,
     * int)void.
     */
    private static MethodHandle constructorIntHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$__constructor__", intParamType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intParamType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE});
    }

    /**
     * Slot 5, Parcel constructor, linked the same way as slot 0.
     */
    private static void callConstructorParcel(ContentProviderResult self, Parcel parcel) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorParcelType(), constructorParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType constructorParcelType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentProviderResult.class, Parcel.class});
    }

    /**
     * Slot 6 caches the handle to the Parcel constructor body.
     */
    private static MethodHandle constructorParcelHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$__constructor__", parcelParamType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType parcelParamType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Parcel.class});
    }

    /**
     * Slot 7, copy constructor; the arguments (self, cpr, userId) must match copyConstructorType
     * exactly.
     */
    private static void callCopyConstructor(ContentProviderResult self, ContentProviderResult cpr, int userId) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", copyConstructorType(), copyConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, cpr, userId);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType copyConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentProviderResult.class, ContentProviderResult.class, Integer.TYPE});
    }

    /**
     * Slot 8 caches the handle given to the copy constructor's call site as its target.
     */
    private static MethodHandle copyConstructorHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                // parameters (ContentProviderResult, int) of the copying constructor body
                linked = Linkage$.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$__constructor__", constructorIntType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 9; the bootstrap gets the name "writeToParcel" in place of "__constructor__".
     */
    private static void callWriteToParcel(ContentProviderResult self, Parcel dest, int flags) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, dest, flags);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType writeToParcelType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ContentProviderResult.class, Parcel.class, Integer.TYPE});
    }

    /**
     * Slot 10 caches the handle to the private writeToParcel body, receiver first.
     */
    private static MethodHandle writeToParcelHandle() {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$writeToParcel", parcelIntParamType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(10, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType parcelIntParamType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Parcel.class, Integer.TYPE});
    }

    /**
     * Slot 11 holds the describeContents call site.
     */
    private static int callDescribeContents(ContentProviderResult self) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", describeContentsType(), describeContentsHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            // The (int) cast gives the invokeExact call an int return type, matching
            // describeContentsType.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType describeContentsType() {
        return MethodType.methodType(Integer.TYPE, new Class[]{ContentProviderResult.class});
    }

    /**
     * Slot 12 caches the handle to the private describeContents body.
     */
    private static MethodHandle describeContentsHandle() {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$describeContents", noArgIntType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(12, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[0]);
    }

    /**
     * Slot 13 holds the toString call site.
     */
    private static String callToString(ContentProviderResult self) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), toStringHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            // The (String) cast is needed so the exact call type is (ContentProviderResult)String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType toStringType() {
        return MethodType.methodType(String.class, new Class[]{ContentProviderResult.class});
    }

    /**
     * Slot 14 caches the handle to the private toString body.
     */
    private static MethodHandle toStringHandle() {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14,
                        MethodHandles.lookup()
                        .findSpecial(ContentProviderResult.class,
                        "$$robo$$android_content_ContentProviderResult$toString", noArgStringType(),
                        ContentProviderResult.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(14, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgStringType() {
        return MethodType.methodType(String.class, new Class[0]);
    }

    /**
     * Slot 15 uses bootstrapInit with only three arguments (lookup, "initializing", type), with no
     * target handle and no trailing int.
     */
    private static Object callInitializing(ContentProviderResult self) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", objectReturnType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            // The (Object) cast fixes the call's return type as Object so it matches
            // objectReturnType for invokeExact.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 16 holds the handle to InvokeDynamicSupport.bootstrapInit, found the same way as slot
     * 1.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(16, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters, matching the three arguments passed to Linkage$.site for slot 15.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType objectReturnType() {
        return MethodType.methodType(Object.class, new Class[]{ContentProviderResult.class});
    }

    // Lazily linked call sites and method handles, one cell per index; a link failure is kept and rethrown.
    private static final class Linkage$ {
        /**
         * Seventeen slots, indices 0 to 16, each used by exactly one method above.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(17);
        /**
         * Holds a CallSite or MethodHandle when linking worked; a non-null error marks failure.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets racing threads agree: if threads A and B both link slot 9 and A
         * stores first, B's set fails and both go on with A's entry.
         */
        static Linkage$ keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage$(value, error));
            return cells.get(site);
        }

        Object get() {
            // A stored failure is rethrown on every call, so a slot never re-links.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments holds the lookup, the name, the expected type and any extra bootstrap
         * arguments; Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type, such as
                // (ContentProviderResult)String for toString, so a mismatch fails here rather than
                // at invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error twins, and anything else
         * to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself, so
            // the reflective detail is kept.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased and never checked, so any throwable goes out as it is; the
            // RuntimeException return type only lets callers write throw pass(t), since it never
            // returns.
            throw (T) t;
        }
    }
}
