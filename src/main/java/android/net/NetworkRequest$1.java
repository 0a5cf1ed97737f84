/*
 * Provides the Parcelable.Creator for NetworkRequest, rebuilding a request from a parcel as
 * network capabilities followed by a legacy type and a request id. Its public methods do no work
 * themselves. Each calls a static invoke helper that, on first use, links a CallSite from
 * InvokeDynamicSupport around a findSpecial handle to the matching private $$robo$$ body, then
 * runs the site's target with invokeExact. The constructor first fills __robo_data__ from a
 * separate initializing site and only then runs the constructor site. Linked sites, bootstrap
 * handles and linking failures live in the per-class Linkage.cells array, where the first value
 * stored in each of the nine slots is kept for all later calls.
 */
package android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkRequest$1 implements Parcelable.Creator<NetworkRequest>, org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Set from the initializing site's result in $$robo$init. Because it is transient, Java
	 * serialization does not write it.
	 */
	public transient java.lang.Object __robo_data__;
	private void __constructor__() {
		this.$$robo$$android_net_NetworkRequest_1$__constructor__();
	}

	private void $$robo$$android_net_NetworkRequest_1$__constructor__() {
	}

	/**
	 * $$robo$init must come first so that __robo_data__ is in place before the constructor call
	 * site in cell 0 runs.
	 */
	NetworkRequest$1() {
		this.$$robo$init();
		invokeConstructor(this);
	}

	@Override()
	public NetworkRequest createFromParcel(Parcel pc) {
		// Reads through the call site in cell 3; the parsing happens in the private body that
		// follows.
		return invokeCreateFromParcel(this, pc);
	}

	private final android.net.NetworkRequest $$robo$$android_net_NetworkRequest_1$createFromParcel(android.os.Parcel pc) {
		// null asks Parcel for its default class loader. The three reads must follow the parcel's
		// write order: a Parcelable, then two ints.
		NetworkCapabilities nc = pc.readParcelable(null);
		int legacyType = pc.readInt();
		// legacyType and requestId are both ints, so reading them in the opposite order would not
		// fail but would silently swap the two values in the result.
		int requestId = pc.readInt();
		NetworkRequest result = new android.net.NetworkRequest(nc, legacyType, requestId);
		return result;
	}

	@Override()
	public NetworkRequest[] newArray(int size) {
		// A size of 0 gives an empty array. A negative size throws NegativeArraySizeException in
		// the body, and pass rethrows it unchanged.
		return invokeNewArray(this, size);
	}

	private final android.net.NetworkRequest[] $$robo$$android_net_NetworkRequest_1$newArray(int size) {
		return new android.net.NetworkRequest[size];
	}

	protected void $$robo$init() {
		// The null check means a value already set is never replaced. A null returned by the
		// initializing site leaves the check open for the next call.
		if ( this.__robo_data__ == null ) {
			java.lang.Object data$ = invokeInitializing(this);
			this.__robo_data__ = data$;
		}
	}

	public java.lang.Object $$robo$getData() {
		return this.__robo_data__;
	}

	private static void invokeConstructor(NetworkRequest$1 self) {
		// Cell 0 is filled on first use: bootstrap builds the site from the site type
		// (NetworkRequest$1)void and the body handle from cell 2. A LinkageError met while linking
		// is kept in cell 0, such as a BootstrapMethodError from site() or a stored failure from
		// cell 1 or cell 2. t.get() then rethrows it on every later construction.
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(0);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkRequest$1.Linkage.site(android.net.NetworkRequest$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), android.net.NetworkRequest$1.constructorHandle(), 0);
				t = android.net.NetworkRequest$1.Linkage.keep(0, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(0, null, e);
			}
		}
		try {
			// getTarget is read on each call, so the CallSite's current target is used. Throwables
			// from the body are rethrown as they are through pass.
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			m.invokeExact(self);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkRequest$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which the sites in cells 0,
		// 3 and 5 share. failure turns reflective failures into LinkageErrors, so the cell holds
		// either a handle or an error.
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(1);
		if ( t == null ) {
			try {
				t = android.net.NetworkRequest$1.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkRequest$1.Linkage.keep(1, null, android.net.NetworkRequest$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		// The parameter list mirrors what site() forwards for the non-init sites: the lookup, the
		// name, the site type, the body handle, and an int that is 0 at every call here.
		// findStatic needs this exact type, or it throws NoSuchMethodException.
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
	}

	private static java.lang.invoke.MethodType constructorType() {
		return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.net.NetworkRequest$1.class});
	}

	/**
	 * findSpecial with this class as caller reaches the private body. Its type is
	 * (NetworkRequest$1)void, which matches constructorType().
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(2);
		if ( t == null ) {
			try {
				t = android.net.NetworkRequest$1.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkRequest$1.class, "$$robo$$android_net_NetworkRequest_1$__constructor__", android.net.NetworkRequest$1.noArgsType(), android.net.NetworkRequest$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkRequest$1.Linkage.keep(2, null, android.net.NetworkRequest$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType noArgsType() {
		// No receiver appears here because findSpecial prepends the NetworkRequest$1 receiver
		// itself.
		return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {});
	}

	private static android.net.NetworkRequest invokeCreateFromParcel(NetworkRequest$1 self, Parcel pc) {
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(3);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkRequest$1.Linkage.site(android.net.NetworkRequest$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), android.net.NetworkRequest$1.createFromParcelHandle(), 0);
				t = android.net.NetworkRequest$1.Linkage.keep(3, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(3, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			// Casting the result to NetworkRequest fixes the return part of the invokeExact call
			// type. Left as Object, the type would not match the target, and invokeExact would
			// throw WrongMethodTypeException.
			return (android.net.NetworkRequest) m.invokeExact(self, pc);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkRequest$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodType createFromParcelSiteType() {
		// The receiver comes first because site() checks this exact type, (NetworkRequest$1,
		// Parcel)NetworkRequest, against the target of the bootstrap result.
		return java.lang.invoke.MethodType.methodType(android.net.NetworkRequest.class, new java.lang.Class<?>[] {android.net.NetworkRequest$1.class, android.os.Parcel.class});
	}

	private static java.lang.invoke.MethodHandle createFromParcelHandle() {
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(4);
		if ( t == null ) {
			try {
				// With type (Parcel)NetworkRequest plus the added receiver, the handle is typed
				// (NetworkRequest$1, Parcel)NetworkRequest, which equals
				// createFromParcelSiteType(). If the named method did not exist, the
				// NoSuchMethodException would be kept in cell 4 as a NoSuchMethodError.
				t = android.net.NetworkRequest$1.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkRequest$1.class, "$$robo$$android_net_NetworkRequest_1$createFromParcel", android.net.NetworkRequest$1.createFromParcelType(), android.net.NetworkRequest$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkRequest$1.Linkage.keep(4, null, android.net.NetworkRequest$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(4, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType createFromParcelType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkRequest.class, new java.lang.Class<?>[] {android.os.Parcel.class});
	}

	private static android.net.NetworkRequest[] invokeNewArray(NetworkRequest$1 self, int size) {
		// Linked like cell 3, but with the site type (NetworkRequest$1, int)NetworkRequest[] and
		// the body handle from cell 6.
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(5);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkRequest$1.Linkage.site(android.net.NetworkRequest$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), android.net.NetworkRequest$1.newArrayHandle(), 0);
				t = android.net.NetworkRequest$1.Linkage.keep(5, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(5, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			// size stays a primitive int; boxing it would change the call type, and invokeExact
			// would reject the call.
			return (android.net.NetworkRequest[]) m.invokeExact(self, size);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkRequest$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodType newArraySiteType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkRequest[].class, new java.lang.Class<?>[] {android.net.NetworkRequest$1.class, int.class});
	}

	private static java.lang.invoke.MethodHandle newArrayHandle() {
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(6);
		if ( t == null ) {
			try {
				t = android.net.NetworkRequest$1.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkRequest$1.class, "$$robo$$android_net_NetworkRequest_1$newArray", android.net.NetworkRequest$1.newArrayType(), android.net.NetworkRequest$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkRequest$1.Linkage.keep(6, null, android.net.NetworkRequest$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(6, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType newArrayType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkRequest[].class, new java.lang.Class<?>[] {int.class});
	}

	private static java.lang.Object invokeInitializing(NetworkRequest$1 self) {
		// Cell 7 uses bootstrapInit instead of bootstrap and passes only the lookup, the name
		// initializing and the type (NetworkRequest$1)Object; no body handle is given.
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(7);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkRequest$1.Linkage.site(android.net.NetworkRequest$1.bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType());
				t = android.net.NetworkRequest$1.Linkage.keep(7, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(7, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			return (java.lang.Object) m.invokeExact(self);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkRequest$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		// Only the initializing site reads cell 8. It is separate from cell 1 because
		// bootstrapInit takes the three-parameter signature of bootstrapInitType().
		Linkage t = android.net.NetworkRequest$1.Linkage.cells.get(8);
		if ( t == null ) {
			try {
				t = android.net.NetworkRequest$1.Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkRequest$1.Linkage.keep(8, null, android.net.NetworkRequest$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkRequest$1.Linkage.keep(8, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
	}

	private static java.lang.invoke.MethodType initializingType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {android.net.NetworkRequest$1.class});
	}

	// Lazily linked call sites and handles, one cell per index; the first result or error stored in a cell wins.
	private static final class Linkage {
		/**
		 * Slots 0 to 8 match the indexes used above. A slot is written once and never cleared, so
		 * a stored error stays for the life of the class.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<android.net.NetworkRequest$1.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
		/**
		 * Callers in this class pass either a value with a null error or a null value with an
		 * error.
		 */
		final java.lang.Object value;
		final LinkageError error;
		Linkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, java.lang.Object value, LinkageError error) {
			// compareAndSet writes only into an empty slot. A thread that loses a race discards
			// its own result and returns the stored one, so every thread ends up with the same
			// site or the same error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		java.lang.Object get() {
			// Cached failures surface as the same error instance each time.
			if( error != null )
				throw error;
			return value;
		}

		static java.lang.Object site(java.lang.invoke.MethodHandle command, java.lang.Object... args) {
			try {
				// args[0], args[1] and args[2] are the lookup, the name and the expected
				// MethodType; any further args go to the bootstrap method as given.
				final java.lang.Object r = command.invokeWithArguments(args);
				if( ! (r instanceof java.lang.invoke.CallSite) )
					throw new java.lang.ClassCastException();
				// For the newArray site, args[2] is (NetworkRequest$1, int)NetworkRequest[], and a
				// target of any other type is rejected. This check and the CallSite check throw
				// ordinary exceptions, which the catch below wraps in BootstrapMethodError, a
				// LinkageError that the invoke helpers then store.
				if( ! ((java.lang.invoke.CallSite)r).getTarget().type().equals(args[2]) )
					throw new java.lang.invoke.WrongMethodTypeException();
				return r;
			}
			catch( java.lang.Error e ) {
				// Errors from the bootstrap method go through unwrapped.
				throw e;
			}
			catch( java.lang.Throwable e ) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle command, java.lang.Object... args) {
			try {
				// Rejects the handle unless its first parameter is Lookup and it has at least two.
				// Otherwise it invokes the handle and converts the result to the class in args[2]
				// through an identity handle.
				if( command.type().parameterCount() < 2 || command.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
					throw new java.lang.BootstrapMethodError();
				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(command.invokeWithArguments(args));
			}
			catch( java.lang.Error e ) {
				throw e;
			}
			catch( java.lang.Throwable e ) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		static LinkageError failure(java.lang.ReflectiveOperationException e) {
			// An existing LinkageError cause is returned directly instead of being wrapped.
			if( e.getCause() instanceof LinkageError )
				return (LinkageError)e.getCause();
			// IncompatibleClassChangeError is the fallback, and the checks below replace it. For
			// example, IllegalAccessException from findSpecial becomes IllegalAccessError carrying
			// the same message.
			LinkageError out = new java.lang.IncompatibleClassChangeError(e.getMessage());
			if( e instanceof java.lang.IllegalAccessException )
				out = new java.lang.IllegalAccessError(e.getMessage());
			if( e instanceof java.lang.NoSuchMethodException )
				out = new java.lang.NoSuchMethodError(e.getMessage());
			if( e instanceof java.lang.NoSuchFieldException )
				out = new java.lang.NoSuchFieldError(e.getMessage());
			// The new error's cause is e's cause if present, otherwise e, so the reflective detail
			// is kept.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
			// Erasure makes the cast to T a no-op, so the original throwable propagates as is. The
			// callers' throw keyword only tells the compiler the branch ends.
			throw (T)e;
		}

	}

}
