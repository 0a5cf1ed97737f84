/*
 * Parcelable.Creator for WifiPasspointDmTree.CredentialInfo, run under Robolectric, where the two
 * creator methods and the constructor do not run their bodies directly. Each public entry forwards
 * to a static site method that lazily builds a CallSite through InvokeDynamicSupport, handing it a
 * handle to the matching private $$robo$$ method, then invokes whatever target that call site
 * holds. Each handle and call site is linked once and cached in the shared Linkage.cells array,
 * shared by all instances. A failure to link is cached too, so every later call rethrows the same
 * error.
 */
package android.net.wifi.passpoint;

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
 * Carries the per-instance __robo_data__ slot required by ShadowedObject; the instance is passed
 * as the first argument to every call site, so the bootstrapped target can reach it.
 */
@DoNotMock(
   value = "This class is final. Consider either:\n"
         + "1. Using the real class.\n"
         + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
         + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class WifiPasspointDmTree$CredentialInfo$1 implements Parcelable.Creator<WifiPasspointDmTree.CredentialInfo>, ShadowedObject{

    /**
     * Reads nothing itself: the call site's target decides how the parcel is consumed; by default
     * that is the private method that builds a CredentialInfo from the parcel.
     */
    @Override public WifiPasspointDmTree.CredentialInfo createFromParcel(Parcel parcel) { return createFromParcelSite(this, parcel); }

    @Override public WifiPasspointDmTree.CredentialInfo[] newArray(int size) { return newArraySite(this, size); }

    /**
     * Filled once by $$robo$init through the initializing call site and handed back by
     * $$robo$getData; transient, so it is left out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * $$robo$init runs before constructorSite so the data slot is already set when the constructor
     * call site invokes its target with this instance.
     */
    WifiPasspointDmTree$CredentialInfo$1() { $$robo$init(); constructorSite(this); }

    /**
     * The null check makes a second call a no-op, so the slot is set at most once per instance.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializing(this); } }

    @Override public Object $$robo$getData() { return __robo_data__; }

    private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$__constructor__() {
	}

    /**
     * Default target handed to the createFromParcel call site; the CredentialInfo constructor does
     * the actual reading.
     */
    private final WifiPasspointDmTree.CredentialInfo $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$createFromParcel(Parcel parcel) { return new WifiPasspointDmTree.CredentialInfo(parcel); }

    /**
     * Default target for newArray: a size of 3 gives an array of three null slots, and a negative
     * size throws NegativeArraySizeException.
     */
    private final WifiPasspointDmTree.CredentialInfo[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$newArray(int size) { return new WifiPasspointDmTree.CredentialInfo[size]; }

    private static MethodHandle constructorHandle() {
	    // Cell 2 holds the constructor handle; cells 0 to 8 each cache exactly one handle or call
	    // site of this class.
	    Linkage linked = Linkage.cells.get(2);
	    if (linked == null) {
	        // findSpecial with this class as special caller binds the private method without
	        // virtual dispatch and prepends the receiver, so the handle's type becomes
	        // (instance)void and matches constructorType.
	        MethodHandle link; LinkageError error; try { link = MethodHandles.lookup().findSpecial(WifiPasspointDmTree$CredentialInfo$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$__constructor__", constructorImplType(), WifiPasspointDmTree$CredentialInfo$1.class); error = null; } catch (ReflectiveOperationException e) { link = null; error = Linkage.failure(e); } catch (LinkageError e) { link = null; error = e; } linked = Linkage.keep(2, link, error);
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType constructorImplType() {
	    return MethodType.methodType(void.class);
	}

	private static void constructorSite(WifiPasspointDmTree$CredentialInfo$1 instance) {
	    Linkage linked = Linkage.cells.get(0);
	    if (linked == null) {
	        // Argument order is bootstrap, lookup, name, type, handle, flag; Linkage.site later
	        // checks the built target against args[2], the type here.
	        Object site; LinkageError error; try { site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0); error = null; } catch (LinkageError e) { site = null; error = e; } linked = Linkage.keep(0, site, error);
	    }
	    // invokeExact needs the call's static types to equal the target type exactly, which is why
	    // the instance is passed with its declared class and nothing is returned.
	    try { ((CallSite) linked.get()).getTarget().invokeExact(instance); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private void __constructor__() {
	    $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$__constructor__();
	}

	private static MethodType constructorType() {
	    return MethodType.methodType(void.class, WifiPasspointDmTree$CredentialInfo$1.class);
	}

	private static MethodType createFromParcelImplType() {
	    return MethodType.methodType(WifiPasspointDmTree.CredentialInfo.class, Parcel.class);
	}

	private static WifiPasspointDmTree.CredentialInfo createFromParcelSite(WifiPasspointDmTree$CredentialInfo$1 instance, Parcel parcel) {
	    Linkage linked = Linkage.cells.get(3);
	    if (linked == null) {
	        Object site; LinkageError error; try { site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0); error = null; } catch (LinkageError e) { site = null; error = e; } linked = Linkage.keep(3, site, error);
	    }
	    // The cast is part of the exact invocation signature (instance, Parcel)CredentialInfo, not
	    // a conversion; removing it would throw WrongMethodTypeException.
	    try { return (WifiPasspointDmTree.CredentialInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle createFromParcelHandle() {
	    Linkage linked = Linkage.cells.get(4);
	    if (linked == null) {
	        // The impl type (Parcel)CredentialInfo lacks the receiver; findSpecial adds it, giving
	        // (instance, Parcel)CredentialInfo, the same as createFromParcelSiteType.
	        MethodHandle link; LinkageError error; try { link = MethodHandles.lookup().findSpecial(WifiPasspointDmTree$CredentialInfo$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$createFromParcel", createFromParcelImplType(), WifiPasspointDmTree$CredentialInfo$1.class); error = null; } catch (ReflectiveOperationException e) { link = null; error = Linkage.failure(e); } catch (LinkageError e) { link = null; error = e; } linked = Linkage.keep(4, link, error);
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType createFromParcelSiteType() {
	    return MethodType.methodType(WifiPasspointDmTree.CredentialInfo.class, WifiPasspointDmTree$CredentialInfo$1.class, Parcel.class);
	}

	private static MethodType newArrayImplType() {
	    return MethodType.methodType(WifiPasspointDmTree.CredentialInfo[].class, int.class);
	}

	private static WifiPasspointDmTree.CredentialInfo[] newArraySite(WifiPasspointDmTree$CredentialInfo$1 instance, int size) {
	    Linkage linked = Linkage.cells.get(5);
	    if (linked == null) {
	        Object site; LinkageError error; try { site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0); error = null; } catch (LinkageError e) { site = null; error = e; } linked = Linkage.keep(5, site, error);
	    }
	    // Same exact-type rule: the int size is passed unboxed and the result cast to
	    // CredentialInfo[] to match newArraySiteType.
	    try { return (WifiPasspointDmTree.CredentialInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle newArrayHandle() {
	    Linkage linked = Linkage.cells.get(6);
	    if (linked == null) {
	        MethodHandle link; LinkageError error; try { link = MethodHandles.lookup().findSpecial(WifiPasspointDmTree$CredentialInfo$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_CredentialInfo_1$newArray", newArrayImplType(), WifiPasspointDmTree$CredentialInfo$1.class); error = null; } catch (ReflectiveOperationException e) { link = null; error = Linkage.failure(e); } catch (LinkageError e) { link = null; error = e; } linked = Linkage.keep(6, link, error);
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType newArraySiteType() {
	    return MethodType.methodType(WifiPasspointDmTree.CredentialInfo[].class, WifiPasspointDmTree$CredentialInfo$1.class, int.class);
	}

	private static Object initializing(WifiPasspointDmTree$CredentialInfo$1 instance) {
	    Linkage linked = Linkage.cells.get(7);
	    if (linked == null) {
	        // Unlike the other sites, this one uses bootstrapInit and passes only lookup, name and
	        // type, with no implementation handle or flag.
	        Object site; LinkageError error; try { site = Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()); error = null; } catch (LinkageError e) { site = null; error = e; } linked = Linkage.keep(7, site, error);
	    }
	    // The (Object) cast keeps the call at the exact (instance)Object type of initSiteType.
	    try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance); } catch (Throwable t) { throw Linkage.pass(t); }
	}

	private static MethodHandle initBootstrapHandle() {
	    Linkage linked = Linkage.cells.get(8);
	    if (linked == null) {
	        // The lookup type must match bootstrapInit's three-argument bootstrap signature from
	        // initBootstrapType, or findStatic fails and the error is cached in cell 8.
	        MethodHandle link; LinkageError error; try { link = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()); error = null; } catch (ReflectiveOperationException e) { link = null; error = Linkage.failure(e); } catch (LinkageError e) { link = null; error = e; } linked = Linkage.keep(8, link, error);
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType initBootstrapType() {
	    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initSiteType() {
	    return MethodType.methodType(Object.class, WifiPasspointDmTree$CredentialInfo$1.class);
	}

	private static MethodHandle bootstrapHandle() {
	    Linkage linked = Linkage.cells.get(1);
	    if (linked == null) {
	        // Cell 1 is shared by the constructor, createFromParcel and newArray sites, so the
	        // bootstrap method is looked up only once.
	        MethodHandle link; LinkageError error; try { link = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()); error = null; } catch (ReflectiveOperationException e) { link = null; error = Linkage.failure(e); } catch (LinkageError e) { link = null; error = e; } linked = Linkage.keep(1, link, error);
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
	    // Five parameters: lookup, name, requested type, the implementation handle and an int
	    // flag, matching the argument lists passed to Linkage.site.
	    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	// Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on every use.
	private static final class Linkage {
	    /**
	     * Nine cells indexed 0 to 8; an empty cell means not yet linked.
	     */
	    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
	    final Object value; final LinkageError error;
	    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
	    /**
	     * compareAndSet lets only the first thread store its result; a thread that lost the race
	     * discards its own and returns the winner's, so every caller sees one shared value or
	     * error per cell.
	     */
	    static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
	    /**
	     * A stored error is rethrown on each call, so a cell that failed once never tries to link
	     * again.
	     */
	    Object get() { if (error != null) throw error; return value; }
	    // Rethrows any throwable unchecked.
	    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
	    static Object constant(MethodHandle bootstrap, Object... args) {
	        try {
	          if (bootstrap.type().parameterCount() < 2
	              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
	            throw new BootstrapMethodError();
	          }
	          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
	        } catch (Error e) {
	          throw e;
	        } catch (Throwable t) {
	          throw new BootstrapMethodError(t);
	        }
	    }
	    /**
	     * Any non-Error thrown by the bootstrap is wrapped in BootstrapMethodError; Errors pass
	     * through unchanged.
	     */
	    static Object site(MethodHandle bootstrap, Object... args) {
	        try {
	          Object callSite = bootstrap.invokeWithArguments(args);
	    
	          if (!(callSite instanceof CallSite)) {
	            throw new ClassCastException();
	          } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
	            throw new WrongMethodTypeException();
	          }
	          return callSite;
	        } catch (Error e) {
	          throw e;
	        } catch (Throwable t) {
	          throw new BootstrapMethodError(t);
	        }
	    }
	    /**
	     * Maps reflective lookup failures to linkage errors: a LinkageError cause is returned as
	     * is, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
	     * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError and anything else
	     * becomes IncompatibleClassChangeError.
	     */
	    static LinkageError failure(ReflectiveOperationException e) {
	        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
	        LinkageError error = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : new IncompatibleClassChangeError(e.getMessage());
	        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
	        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
	        // The cause is the underlying cause when there is one, otherwise the reflective
	        // exception itself, so the stack trace still leads to the lookup.
	        error.initCause(e.getCause() == null ? e : e.getCause());
	        return error;
	    }
	}

}
