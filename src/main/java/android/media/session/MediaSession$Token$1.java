/*
 * Builds MediaSession.Token objects from a Parcel and allocates Token arrays for the
 * Parcelable.Creator contract. Each public entry point goes through a CallSite linked by
 * Robolectric's InvokeDynamicSupport instead of running its body directly. The constructor,
 * createFromParcel and newArray each delegate to a static *Site method. On first use, that method
 * builds a CallSite from a bootstrap handle and a findSpecial handle on the matching private
 * $$robo$$ body, caches it in a fixed Linkage.cells slot (0 to 8), and then calls its target. A
 * failure is cached in the same slot, so later calls rethrow that error instead of relinking.
 */
package android.media.session;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaSession$Token$1 implements Parcelable.Creator<MediaSession.Token>, ShadowedObject{
/**
 * Holds the object returned by initSite. It is set at most once by $$robo$init and handed back
 * unchanged by $$robo$getData.
 */
public transient java.lang.Object __robo_data__;
private void $$robo$$android_media_session_MediaSession_Token_1$__constructor__(){}
/**
 * Consumes one strong binder from the parcel's current position and wraps it with
 * ISessionController.Stub.asInterface before building the token around it.
 */
private final MediaSession.Token $$robo$$android_media_session_MediaSession_Token_1$createFromParcel(Parcel in) {
            return new MediaSession.Token(ISessionController.Stub.asInterface(in.readStrongBinder()));
        }
private final MediaSession.Token[] $$robo$$android_media_session_MediaSession_Token_1$newArray(int size) {
            // Elements start as null. A negative size throws NegativeArraySizeException.
            return new MediaSession.Token[size];
        }
private void __constructor__() { $$robo$$android_media_session_MediaSession_Token_1$__constructor__(); }
/**
 * $$robo$init runs before the constructor call site (slot 0), so __robo_data__ is already set when
 * the linked constructor body executes.
 */
MediaSession$Token$1() { $$robo$init(); MediaSession$Token$1.constructorSite(this);  }
@Override
public MediaSession.Token createFromParcel(Parcel parcel) { return MediaSession$Token$1.createFromParcelSite(this,parcel); }
@Override
public MediaSession.Token[] newArray(int size) { return MediaSession$Token$1.newArraySite(this,size); }
protected void $$robo$init() {
    // The null check means repeated calls keep the first data object rather than calling initSite
    // again.
    if (__robo_data__ == null) __robo_data__ = MediaSession$Token$1.initSite(this);
}
public Object $$robo$getData() {
    return __robo_data__;
}

/** Lazily linked call sites and method handles, cached once per slot. */
private final static class Linkage {

    /**
     * Each Linkage from keep holds either a value with a null error, or a null value with the
     * error that linking raised.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Nine slots, indices 0 to 8. Each call site or method handle below owns one fixed index.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    static Linkage keep(int key, Object value, LinkageError error) {
        // compareAndSet stores only into an empty slot. When two threads link the same slot at
        // once, both read back whichever Linkage landed first, and the other freshly built one is
        // dropped.
        cells.compareAndSet(key, null, new Linkage(value, error));
        return cells.get(key);
    }

    Object get() {
        // Rethrowing the cached error on every call makes a failed link permanent for that slot.
        if (error != null) throw error;
        return value;
    }

    /**
     * args are lookup, name, expected MethodType, then any extra bootstrap arguments. A result
     * that is not a CallSite, or whose target type differs from args[2], raises a
     * RuntimeException. That exception is then wrapped in BootstrapMethodError, while Errors
     * escape unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!(((CallSite) result).getTarget().type().equals(args[2])))
                throw new WrongMethodTypeException();
            return result;
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
        }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message, and the exception itself is set as its cause. An existing LinkageError cause is
     * returned as is.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
        LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
        error.initCause(ex.getCause() == null ? ex : ex.getCause());
        return error;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, be rethrown unchanged. The declared
     * return type lets callers write throw Linkage.pass(ex) so the branch ends there.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}

private static void constructorSite(MediaSession$Token$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            // The bootstrap receives the name "__constructor__", the expected type
            // (MediaSession$Token$1)void, a handle on the private body, and the int 0.
            linkage = Linkage.keep(0, Linkage.site(
                    MediaSession$Token$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    MediaSession$Token$1.constructorType(),
                    MediaSession$Token$1.constructorHandle(),
                    0), null);
        } catch (LinkageError ex) {
            // Only LinkageError is cached here, and site raises only Errors. Anything else from
            // the bootstrap would already be wrapped as BootstrapMethodError.
            linkage = Linkage.keep(0, null, ex);
        }
    }
    // invokeExact needs the call's static type to equal the target type exactly, which site has
    // already verified against constructorType.
    try {
        ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable ex) { throw Linkage.pass(ex); }
}

private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            // If InvokeDynamicSupport has no static bootstrap of bootstrapType, the reflective
            // exception is mapped by failure and cached in slot 1.
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                    "bootstrap", MediaSession$Token$1.bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(1, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linkage = Linkage.keep(1, null, ex);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType bootstrapType() {
    // These five parameter types must match the bootstrap method's signature exactly, or
    // findStatic fails and a NoSuchMethodError ends up cached.
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
}

private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[]{MediaSession$Token$1.class});
}

private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            // findSpecial with this class as special caller binds the private body without virtual
            // dispatch. It prepends the receiver, giving (MediaSession$Token$1)void, which equals
            // constructorType.
            linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    MediaSession$Token$1.class,
                    "$$robo$$android_media_session_MediaSession_Token_1$__constructor__",
                    MediaSession$Token$1.voidType(),
                    MediaSession$Token$1.class), null);
        } catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(2, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linkage = Linkage.keep(2, null, ex);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType voidType() {
    return MethodType.methodType(void.class, new Class<?>[0]);
}

private static MediaSession.Token createFromParcelSite(MediaSession$Token$1 instance, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3, Linkage.site(
                    MediaSession$Token$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    MediaSession$Token$1.createFromParcelSiteType(),
                    MediaSession$Token$1.createFromParcelHandle(),
                    0), null);
        } catch (LinkageError ex) {
            linkage = Linkage.keep(3, null, ex);
        }
    }
    try {
        // The cast spells out the return type for invokeExact, so the call type is
        // (MediaSession$Token$1, Parcel)MediaSession.Token exactly.
        return (MediaSession.Token) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable ex) { throw Linkage.pass(ex); }
}

private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(MediaSession.Token.class, new Class<?>[]{MediaSession$Token$1.class, Parcel.class});
}

private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            // Looks up the private createFromParcel body with parcelType. findSpecial adds the
            // receiver, so the handle's type equals createFromParcelSiteType as site requires.
            linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    MediaSession$Token$1.class,
                    "$$robo$$android_media_session_MediaSession_Token_1$createFromParcel",
                    MediaSession$Token$1.parcelType(),
                    MediaSession$Token$1.class), null);
        } catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(4, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linkage = Linkage.keep(4, null, ex);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType parcelType() {
    // The receiver is left out here because findSpecial inserts it as the first parameter.
    return MethodType.methodType(MediaSession.Token.class, new Class<?>[]{Parcel.class});
}

private static MediaSession.Token[] newArraySite(MediaSession$Token$1 instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            // Same linking steps as slot 0. Any LinkageError from building the newArray site or
            // its handles is cached in slot 5.
            linkage = Linkage.keep(5, Linkage.site(
                    MediaSession$Token$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    MediaSession$Token$1.newArraySiteType(),
                    MediaSession$Token$1.newArrayHandle(),
                    0), null);
        } catch (LinkageError ex) {
            linkage = Linkage.keep(5, null, ex);
        }
    }
    try {
        // size stays a primitive int, matching the int parameter of newArraySiteType. Boxing it
        // would break the exact-type match.
        return (MediaSession.Token[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable ex) { throw Linkage.pass(ex); }
}

private static MethodType newArraySiteType() {
    return MethodType.methodType(MediaSession.Token[].class, new Class<?>[]{MediaSession$Token$1.class, int.class});
}

private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            // The handle type (MediaSession$Token$1, int)MediaSession.Token[] matches
            // newArraySiteType once the receiver is added.
            linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                    MediaSession$Token$1.class,
                    "$$robo$$android_media_session_MediaSession_Token_1$newArray",
                    MediaSession$Token$1.sizeType(),
                    MediaSession$Token$1.class), null);
        } catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(6, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linkage = Linkage.keep(6, null, ex);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType sizeType() {
    // Excludes the receiver for the same reason as parcelType.
    return MethodType.methodType(MediaSession.Token[].class, new Class<?>[]{int.class});
}

private static Object initSite(MediaSession$Token$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
        try {
            // bootstrapInit receives only lookup, name and type, with no target handle. The
            // resulting target must have type (MediaSession$Token$1)Object.
            linkage = Linkage.keep(7, Linkage.site(
                    MediaSession$Token$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    MediaSession$Token$1.initSiteType()), null);
        } catch (LinkageError ex) {
            linkage = Linkage.keep(7, null, ex);
        }
    }
    try {
        // The (Object) cast fixes the call's return type so invokeExact matches initSiteType.
        return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable ex) { throw Linkage.pass(ex); }
}

private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
        try {
            // Bootstrap handle for slot 8, resolved the same way as slot 1 but against the
            // three-parameter bootstrapInitType.
            linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                    "bootstrapInit", MediaSession$Token$1.bootstrapInitType()), null);
        } catch (ReflectiveOperationException ex) {
            linkage = Linkage.keep(8, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linkage = Linkage.keep(8, null, ex);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType bootstrapInitType() {
    // Three parameters only, unlike bootstrapType, because the init site passes no extra handle or
    // int.
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType initSiteType() {
    // Takes the instance and returns the object later stored in __robo_data__.
    return MethodType.methodType(Object.class, new Class<?>[]{MediaSession$Token$1.class});
}
}
