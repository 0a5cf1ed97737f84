/*
 * Supplies the Parcelable creator that rebuilds WifiP2pInfo objects from a Parcel and allocates
 * typed arrays of them. The public createFromParcel, newArray and constructor do not run their
 * bodies directly. Each one goes through a CallSite obtained from InvokeDynamicSupport's
 * bootstrap, whose target is the matching private $$robo$$ method. Call sites and handles are
 * linked on first use and cached in fixed slots of Linkage.cells, so later calls reuse them and a
 * failed link rethrows the same error every time. Before the constructor call site runs,
 * __robo_data__ is filled through a separate "initializing" site.
 */
package android.net.wifi.p2p;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
           + "1. Using the real class.\n"
           + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
           + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiP2pInfo$1 implements Parcelable.Creator<WifiP2pInfo>, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site. It is set once by $$robo$init and
     * exposed through $$robo$getData.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_net_wifi_p2p_WifiP2pInfo_1$__constructor__() {}

    /**
     * Reads three flag bytes in order: group formed, is group owner, address present. Only the
     * value 1 counts as true. For example, the bytes 1, 0, 1 followed by a 4-byte array give
     * groupFormed true, isGroupOwner false and an IPv4 owner address.
     */
    private final WifiP2pInfo $$robo$$android_net_wifi_p2p_WifiP2pInfo_1$createFromParcel(Parcel in) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = in.readByte() == 1;
        info.isGroupOwner = in.readByte() == 1;
        // The address byte array is read only when the presence flag is 1, so the Parcel must hold
        // no array otherwise.
        if (in.readByte() == 1) {
            try {
                // InetAddress.getByAddress rejects arrays whose length is not 4 or 16. In that
                // case groupOwnerAddress keeps its default and the info is still returned.
                info.groupOwnerAddress = InetAddress.getByAddress(in.createByteArray());
            } catch (UnknownHostException e) {
            }
        }
        return info;
    }

    private final WifiP2pInfo[] $$robo$$android_net_wifi_p2p_WifiP2pInfo_1$newArray(int size) {
        return new WifiP2pInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_p2p_WifiP2pInfo_1$__constructor__();
    }

    /**
     * $$robo$init must run before the constructor call site so that __robo_data__ is already
     * available to whatever the site dispatches to.
     */
    WifiP2pInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Delegates to slot 3's call site, which by default targets the private createFromParcel body
     * through the handle in slot 4.
     */
    @Override
    public WifiP2pInfo createFromParcel(Parcel parcel) { return createFromParcelSite(this, parcel); }

    /**
     * Delegates to slot 5's call site, whose default target, from slot 6, allocates a WifiP2pInfo
     * array of the given size.
     */
    @Override
    public WifiP2pInfo[] newArray(int i) { return newArraySite(this, i); }

    protected void $$robo$init() {
        // The null check makes the initializer idempotent: a second call keeps the first data
        // object.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() { return __robo_data__; }

    private static void invokeConstructor(WifiP2pInfo$1 self) {
        // Slot 0 caches the constructor site. It is built from the shared bootstrap in slot 1, the
        // name "__constructor__", the type (WifiP2pInfo$1)void and the handle in slot 2. A
        // LinkageError is stored instead of a site, so every later construction rethrows it.
        Linkage link = Linkage.cells.get(0); if (link == null) { try { link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError e) { link = Linkage.keep(0, null, e); } }
        // invokeExact needs the exact type (WifiP2pInfo$1)void. Any Throwable is rethrown
        // unchanged through pass.
        try { ((CallSite) link.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Slot 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor, createFromParcel and
     * newArray sites. Reflective failures are converted to LinkageErrors and cached like
     * successes.
     */
    private static MethodHandle bootstrapHandle() { Linkage link = Linkage.cells.get(1); if (link != null) return (MethodHandle) link.get(); try { return (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(1, null, e).get(); } }

    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class}); }

    private static MethodType constructorType() { return MethodType.methodType(void.class, new Class<?>[] {WifiP2pInfo$1.class}); }

    /**
     * findSpecial, with this class as the caller, binds the private no-argument method without
     * virtual dispatch. Binding it as a receiver method adds the receiver parameter, which gives
     * the type (WifiP2pInfo$1)void checked by site.
     */
    private static MethodHandle constructorHandle() { Linkage link = Linkage.cells.get(2); if (link != null) return (MethodHandle) link.get(); try { return (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiP2pInfo$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pInfo_1$__constructor__", noArgVoidType(), WifiP2pInfo$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(2, null, e).get(); } }

    private static MethodType noArgVoidType() { return MethodType.methodType(void.class, new Class<?>[] {}); }

    /**
     * Slot 3 caches the createFromParcel site. The result is cast back to WifiP2pInfo because
     * invokeExact needs the call's exact static return type.
     */
    private static WifiP2pInfo createFromParcelSite(WifiP2pInfo$1 self, Parcel parcel) { Linkage link = Linkage.cells.get(3); if (link == null) { try { link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null); } catch (LinkageError e) { link = Linkage.keep(3, null, e); } }
        try { return (WifiP2pInfo) ((CallSite) link.get()).getTarget().invokeExact(self, parcel); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType createFromParcelType() { return MethodType.methodType(WifiP2pInfo.class, new Class<?>[] {WifiP2pInfo$1.class, Parcel.class}); }

    /**
     * The bound handle has the type (WifiP2pInfo$1, Parcel)WifiP2pInfo, which equals
     * createFromParcelType. Without that match, site would throw WrongMethodTypeException.
     */
    private static MethodHandle createFromParcelHandle() { Linkage link = Linkage.cells.get(4); if (link != null) return (MethodHandle) link.get(); try { return (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiP2pInfo$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pInfo_1$createFromParcel", createFromParcelMethodType(), WifiP2pInfo$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(4, null, e).get(); } }

    private static MethodType createFromParcelMethodType() { return MethodType.methodType(WifiP2pInfo.class, new Class<?>[] {Parcel.class}); }

    private static WifiP2pInfo[] newArraySite(WifiP2pInfo$1 self, int size) { Linkage link = Linkage.cells.get(5); if (link == null) { try { link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null); } catch (LinkageError e) { link = Linkage.keep(5, null, e); } }
        try { return (WifiP2pInfo[]) ((CallSite) link.get()).getTarget().invokeExact(self, size); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType newArrayType() { return MethodType.methodType(WifiP2pInfo[].class, new Class<?>[] {WifiP2pInfo$1.class, int.class}); }

    private static MethodHandle newArrayHandle() { Linkage link = Linkage.cells.get(6); if (link != null) return (MethodHandle) link.get(); try { return (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiP2pInfo$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pInfo_1$newArray", newArrayMethodType(), WifiP2pInfo$1.class), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(6, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(6, null, e).get(); } }

    private static MethodType newArrayMethodType() { return MethodType.methodType(WifiP2pInfo[].class, new Class<?>[] {int.class}); }

    /**
     * Slot 7 uses a different bootstrap, bootstrapInit from slot 8, with only the lookup, name and
     * type, and no target handle.
     */
    private static Object initializingSite(WifiP2pInfo$1 self) { Linkage link = Linkage.cells.get(7); if (link == null) { try { link = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); } catch (LinkageError e) { link = Linkage.keep(7, null, e); } }
        try { return (Object) ((CallSite) link.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle initBootstrapHandle() { Linkage link = Linkage.cells.get(8); if (link != null) return (MethodHandle) link.get(); try { return (MethodHandle) Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null).get(); } catch (ReflectiveOperationException e) { return (MethodHandle) Linkage.keep(8, null, Linkage.failure(e)).get(); } catch (LinkageError e) { return (MethodHandle) Linkage.keep(8, null, e).get(); } }

    private static MethodType initBootstrapType() { return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class}); }

    private static MethodType initializingSiteType() { return MethodType.methodType(Object.class, new Class<?>[] {WifiP2pInfo$1.class}); }

    // Lazily linked call sites and method handles, cached once per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8: three method sites with their target handles, the constructor site,
         * the shared bootstrap, and the init site with its bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet lets only the first writer fill a slot. Returning the slot's current
         * content makes racing threads all use that one Linkage, even if their own attempt lost.
         */
        static Linkage keep(int slot, Object linked, LinkageError error) { cells.compareAndSet(slot, null, new Linkage(linked, error)); return cells.get(slot); }

        /**
         * Rethrows the stored error on every access, so a failed link is never retried.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * args[2] is the requested MethodType, because args are the lookup, name, type and any
         * extras. The bootstrap's CallSite must have a target of exactly that type. Errors pass
         * through, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object adopted = bootstrap.invokeWithArguments(args); if (!(adopted instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) adopted).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return adopted; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception,
         * with IncompatibleClassChangeError as the default, and it keeps the original cause, or
         * the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError converted = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) converted = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) converted = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) converted = new NoSuchFieldError(e.getMessage()); converted.initCause(e.getCause() == null ? e : e.getCause()); return converted; }

        /**
         * T is inferred as RuntimeException at each call, so checked throwables escape without
         * being wrapped. Callers write "throw pass(t)" only to satisfy the compiler, because this
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
