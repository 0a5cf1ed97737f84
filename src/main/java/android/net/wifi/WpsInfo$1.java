/*
 * Provides a Parcelable.Creator for WpsInfo whose constructor, createFromParcel and newArray do
 * not run their bodies directly. Each one calls through a CallSite produced by an
 * InvokeDynamicSupport bootstrap method, and that bootstrap is given a handle to the private
 * $$robo$$ method holding the real logic. Every call site and handle is resolved lazily on first
 * use and cached in one of nine slots of Linkage.cells, which all instances share. A resolution
 * failure is cached as well and rethrown on each later use. Construction first fills __robo_data__
 * through the initializing call site, then dispatches the constructor call site.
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

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WpsInfo$1 implements Parcelable.Creator<WpsInfo>, ShadowedObject {
    /**
     * Filled once by $$robo$init from the initializing call site and returned by $$robo$getData;
     * being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_net_wifi_WpsInfo_1$__constructor__() {
    }

    /**
     * The Parcel is read sequentially: one int, then two strings. It must hold setup, then BSSID,
     * then pin in exactly that order, or the fields come out shifted.
     */
    private final WpsInfo $$robo$$android_net_wifi_WpsInfo_1$createFromParcel(Parcel in) {
        WpsInfo config = new WpsInfo();
        config.setup = in.readInt();
        config.BSSID = in.readString();
        config.pin = in.readString();
        return config;
    }

    /**
     * Elements start as null; a negative size throws NegativeArraySizeException.
     */
    private final WpsInfo[] $$robo$$android_net_wifi_WpsInfo_1$newArray(int size) {
        return new WpsInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_WpsInfo_1$__constructor__();
    }

    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the
     * constructor call site is dispatched; it looks nothing up if the field is non-null.
     */
    WpsInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Hands this and the Parcel to the call site cached in cell 3. Its bootstrap received a handle
     * to the private createFromParcel body, and what the target runs is decided by that bootstrap.
     */
    @Override // android.os.Parcelable.Creator
    public WpsInfo createFromParcel(Parcel parcel) { return invokeCreateFromParcel(this, parcel); }

    @Override // android.os.Parcelable.Creator
    public WpsInfo[] newArray(int i) { return invokeNewArray(this, i); }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() { return this.__robo_data__; }

    /**
     * Cell 0 caches the constructor call site. invokeExact with one WpsInfo$1 argument and no
     * result requires a target of exact type (WpsInfo$1)void. Any Throwable from the target is
     * rethrown unchanged via Linkage.pass.
     */
    private static void invokeConstructor(WpsInfo$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The five specs (lookup, name, type, handle, int 0) line up with the parameter
                // list in bootstrapType: Lookup, String, MethodType, MethodHandle, int.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle used by the constructor, createFromParcel and
     * newArray sites. A ReflectiveOperationException becomes a LinkageError through
     * Linkage.failure, so get() can rethrow it later.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        Class<?>[] ptypes = {WpsInfo$1.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * findSpecial with WpsInfo$1 as caller binds the private no-arg method without virtual
     * dispatch and prepends the receiver, giving (WpsInfo$1)void, the same type as
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WpsInfo$1.class, "$$robo$$android_net_wifi_WpsInfo_1$__constructor__", noArgType(), WpsInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() { return MethodType.methodType(Void.TYPE, new Class[0]); }

    private static WpsInfo invokeCreateFromParcel(WpsInfo$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (WpsInfo) cast is part of the exact call type (WpsInfo$1, Parcel)WpsInfo;
            // without it invokeExact would throw WrongMethodTypeException.
            return (WpsInfo) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(WpsInfo.class, new Class[]{WpsInfo$1.class, Parcel.class});
    }

    /**
     * Worked type: createFromParcelType is (Parcel)WpsInfo. findSpecial adds the receiver, giving
     * (WpsInfo$1, Parcel)WpsInfo, which equals createFromParcelSiteType and so passes the type
     * check in Linkage.site.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WpsInfo$1.class, "$$robo$$android_net_wifi_WpsInfo_1$createFromParcel", createFromParcelType(), WpsInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(WpsInfo.class, new Class[]{Parcel.class});
    }

    /**
     * Cells 5 and 6 hold the newArray site and handle. The site type (WpsInfo$1, int)WpsInfo[]
     * uses primitive int to match the unboxed size passed to invokeExact.
     */
    private static WpsInfo[] invokeNewArray(WpsInfo$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (WpsInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(WpsInfo[].class, new Class[]{WpsInfo$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WpsInfo$1.class, "$$robo$$android_net_wifi_WpsInfo_1$newArray", newArrayType(), WpsInfo$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(WpsInfo[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Bootstraps with the three-parameter bootstrapInit from cell 8, passing only lookup, name and
     * type and no method handle. The target's Object result is what ends up in __robo_data__.
     */
    private static Object invokeInitializing(WpsInfo$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(8, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{WpsInfo$1.class});
    }

    // Per-cell cache of a resolved call site or handle, or of the error that resolving it raised.
    private static final class Linkage {
        /**
         * There are nine slots, 0 to 8: constructor site, bootstrap handle, constructor handle,
         * createFromParcel site and handle, newArray site and handle, initializing site,
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first writer store a Linkage. A thread that loses
         * the race drops its own and returns the stored one, so two threads resolving the same
         * cell at once both end up using a single result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call, so a cell that failed once never retries
         * resolution.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * specs[2] is the MethodType spec, and the bootstrap's target must equal it exactly, e.g.
         * (WpsInfo$1, Parcel)WpsInfo for cell 3. Errors pass through untouched. Any other
         * Throwable, including the ClassCastException and WrongMethodTypeException raised here, is
         * wrapped in BootstrapMethodError, a LinkageError the callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... specs) {
            try {
                Object site = bootstrap.invokeWithArguments(specs);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(specs[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... specs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) specs[2]).invoke(bootstrap.invokeWithArguments(specs));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * IncompatibleClassChangeError. These types are disjoint, so at most one override applies.
         * For example, a missing private method yields a NoSuchMethodError with the same message,
         * caused by the exception or by its cause if it has one.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            LinkageError error2 = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : error;
            LinkageError error3 = e instanceof NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : error2;
            LinkageError error4 = e instanceof NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : error3;
            error4.initCause(e.getCause() == null ? e : e.getCause());
            return error4;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException at each call site. Callers write throw
            // Linkage.pass(th), so the statement still ends the method and needs no return after
            // it.
            throw (T) t;
        }
    }
}
