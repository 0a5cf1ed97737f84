/*
 * Supplies the Parcelable.Creator for NetworkQuotaInfo, but sends its constructor,
 * createFromParcel and newArray through lazily linked call sites instead of running their bodies
 * directly. Each public entry point hands off to a static invoke helper. On first use that helper
 * asks InvokeDynamicSupport.bootstrap for a CallSite, passing a findSpecial handle to the matching
 * private $$robo$$ body, and then calls the site's target with invokeExact. Construction runs
 * $$robo$init first, which fills __robo_data__ through a separate bootstrapInit site, and only
 * then runs the constructor site. All linked sites, bootstrap handles and linking errors are
 * shared per class in Linkage.cells, and the first result stored in each slot is reused by every
 * later call.
 */
package android.net;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkQuotaInfo$1 implements Parcelable.Creator<NetworkQuotaInfo>, org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Holds the object returned by invokeInitializing. It is set once in $$robo$init while still
	 * null, and because it is transient, Java serialization skips it.
	 */
	public transient java.lang.Object __robo_data__;
	private void __constructor__() {
		this.$$robo$$android_net_NetworkQuotaInfo_1$__constructor__();
	}

	private void $$robo$$android_net_NetworkQuotaInfo_1$__constructor__() {
	}

	/**
	 * The order matters: $$robo$init fills __robo_data__ before the constructor call site in cell
	 * 0 runs.
	 */
	NetworkQuotaInfo$1() {
		this.$$robo$init();
		invokeConstructor(this);
	}

	@java.lang.Override()
	public android.net.NetworkQuotaInfo createFromParcel(android.os.Parcel in) {
		// Delegates to the call site in cell 3. The private body below does the work by handing
		// the whole parcel to the NetworkQuotaInfo(Parcel) constructor.
		return invokeCreateFromParcel(this, in);
	}

	private final android.net.NetworkQuotaInfo $$robo$$android_net_NetworkQuotaInfo_1$createFromParcel(android.os.Parcel in) {
		return new android.net.NetworkQuotaInfo(in);
	}

	@java.lang.Override()
	public android.net.NetworkQuotaInfo[] newArray(int size) {
		// A size of 0 gives an empty array. A negative size makes the allocation in the body throw
		// NegativeArraySizeException, which reaches the caller unchanged through Linkage.pass.
		return invokeNewArray(this, size);
	}

	private final android.net.NetworkQuotaInfo[] $$robo$$android_net_NetworkQuotaInfo_1$newArray(int size) {
		return new android.net.NetworkQuotaInfo[size];
	}

	protected void $$robo$init() {
		// Initialization runs only while the field is null. If the initializing site returns null,
		// the field stays null and a later call would run the site again.
		if ( this.__robo_data__ == null ) {
			java.lang.Object data$ = invokeInitializing(this);
			this.__robo_data__ = data$;
		}
	}

	public java.lang.Object $$robo$getData() {
		return this.__robo_data__;
	}

	private static void invokeConstructor(NetworkQuotaInfo$1 self) {
		// Cell 0 caches the constructor call site. When the cell is empty, the site is linked
		// through bootstrap with the site type (NetworkQuotaInfo$1)void and the private body
		// handle. A LinkageError during linking, including a BootstrapMethodError from site() or a
		// stored failure rethrown by bootstrapHandle() or constructorHandle(), is kept instead.
		// Every later construction then rethrows that same error without relinking.
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(0);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkQuotaInfo$1.Linkage.site(android.net.NetworkQuotaInfo$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), android.net.NetworkQuotaInfo$1.constructorHandle(), 0);
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(0, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(0, null, e);
			}
		}
		try {
			// The target is read from the CallSite on every call rather than kept, so a retargeted
			// mutable site takes effect at the next call. Any throwable from the body leaves
			// through pass without being wrapped.
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			m.invokeExact(self);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkQuotaInfo$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		// Cell 1 holds the static InvokeDynamicSupport.bootstrap handle that the sites in cells 0,
		// 3 and 5 share. failure turns a ReflectiveOperationException from findStatic into a
		// LinkageError, so the cell holds either a handle or an error.
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(1);
		if ( t == null ) {
			try {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(1, null, android.net.NetworkQuotaInfo$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		// This must equal bootstrap's real signature, or findStatic throws NoSuchMethodException.
		// The parameters line up with what site() forwards: the lookup, the name, the site type,
		// the body handle, and then an int, which is 0 at every site here.
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
	}

	private static java.lang.invoke.MethodType constructorType() {
		return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {android.net.NetworkQuotaInfo$1.class});
	}

	/**
	 * findSpecial with this class as caller binds the private body directly, with no virtual
	 * dispatch. The resulting handle type is (NetworkQuotaInfo$1)void.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(2);
		if ( t == null ) {
			try {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkQuotaInfo$1.class, "$$robo$$android_net_NetworkQuotaInfo_1$__constructor__", android.net.NetworkQuotaInfo$1.noArgsType(), android.net.NetworkQuotaInfo$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(2, null, android.net.NetworkQuotaInfo$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType noArgsType() {
		// This is the body's type without the receiver; findSpecial adds the receiver itself.
		return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {});
	}

	private static android.net.NetworkQuotaInfo invokeCreateFromParcel(NetworkQuotaInfo$1 self, android.os.Parcel in) {
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(3);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkQuotaInfo$1.Linkage.site(android.net.NetworkQuotaInfo$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), android.net.NetworkQuotaInfo$1.createFromParcelHandle(), 0);
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(3, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(3, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			// The cast to NetworkQuotaInfo is part of the invokeExact call type. Without it the
			// call would be typed as returning Object, and invokeExact would throw
			// WrongMethodTypeException against the (NetworkQuotaInfo$1, Parcel)NetworkQuotaInfo
			// target.
			return (android.net.NetworkQuotaInfo) m.invokeExact(self, in);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkQuotaInfo$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodType createFromParcelSiteType() {
		// The receiver comes first because site() compares this exact type with the linked
		// target's type.
		return java.lang.invoke.MethodType.methodType(android.net.NetworkQuotaInfo.class, new java.lang.Class<?>[] {android.net.NetworkQuotaInfo$1.class, android.os.Parcel.class});
	}

	private static java.lang.invoke.MethodHandle createFromParcelHandle() {
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(4);
		if ( t == null ) {
			try {
				// Example: findSpecial with type (Parcel)NetworkQuotaInfo returns a handle typed
				// (NetworkQuotaInfo$1, Parcel)NetworkQuotaInfo, which is exactly
				// createFromParcelSiteType(). A misspelled method name would raise
				// NoSuchMethodException, and failure would store it in cell 4 as a
				// NoSuchMethodError.
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkQuotaInfo$1.class, "$$robo$$android_net_NetworkQuotaInfo_1$createFromParcel", android.net.NetworkQuotaInfo$1.createFromParcelType(), android.net.NetworkQuotaInfo$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(4, null, android.net.NetworkQuotaInfo$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(4, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType createFromParcelType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkQuotaInfo.class, new java.lang.Class<?>[] {android.os.Parcel.class});
	}

	private static android.net.NetworkQuotaInfo[] invokeNewArray(NetworkQuotaInfo$1 self, int size) {
		// Linked the same way as cell 3, but with the site type (NetworkQuotaInfo$1,
		// int)NetworkQuotaInfo[] and the newArray body handle from cell 6.
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(5);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkQuotaInfo$1.Linkage.site(android.net.NetworkQuotaInfo$1.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), android.net.NetworkQuotaInfo$1.newArrayHandle(), 0);
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(5, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(5, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			// size stays a primitive int so the call type matches the target exactly; boxing it
			// would make invokeExact reject the call.
			return (android.net.NetworkQuotaInfo[]) m.invokeExact(self, size);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkQuotaInfo$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodType newArraySiteType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkQuotaInfo[].class, new java.lang.Class<?>[] {android.net.NetworkQuotaInfo$1.class, int.class});
	}

	private static java.lang.invoke.MethodHandle newArrayHandle() {
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(6);
		if ( t == null ) {
			try {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.net.NetworkQuotaInfo$1.class, "$$robo$$android_net_NetworkQuotaInfo_1$newArray", android.net.NetworkQuotaInfo$1.newArrayType(), android.net.NetworkQuotaInfo$1.class), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(6, null, android.net.NetworkQuotaInfo$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(6, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType newArrayType() {
		return java.lang.invoke.MethodType.methodType(android.net.NetworkQuotaInfo[].class, new java.lang.Class<?>[] {int.class});
	}

	private static java.lang.Object invokeInitializing(NetworkQuotaInfo$1 self) {
		// Cell 7 is linked through bootstrapInit, which receives no body handle or int: only the
		// lookup, the name initializing and the type (NetworkQuotaInfo$1)Object. Its target's
		// result becomes __robo_data__.
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(7);
		if ( t == null ) {
			try {
				final java.lang.Object r = android.net.NetworkQuotaInfo$1.Linkage.site(android.net.NetworkQuotaInfo$1.bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType());
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(7, r, null);
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(7, null, e);
			}
		}
		try {
			java.lang.invoke.MethodHandle m = ((java.lang.invoke.CallSite) t.get()).getTarget();
			return (java.lang.Object) m.invokeExact(self);
		}
		catch (java.lang.Throwable error) {
			throw android.net.NetworkQuotaInfo$1.Linkage.<java.lang.RuntimeException>pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		// Only the initializing site reads cell 8. It is kept apart from cell 1 because
		// bootstrapInit has the shorter three-parameter signature from bootstrapInitType().
		Linkage t = android.net.NetworkQuotaInfo$1.Linkage.cells.get(8);
		if ( t == null ) {
			try {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}
			catch (java.lang.ReflectiveOperationException e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(8, null, android.net.NetworkQuotaInfo$1.Linkage.failure(e));
			}
			catch (LinkageError e) {
				t = android.net.NetworkQuotaInfo$1.Linkage.keep(8, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) t.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
	}

	private static java.lang.invoke.MethodType initializingType() {
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {android.net.NetworkQuotaInfo$1.class});
	}

	// Lazily linked call sites and handles, one cell per index; the first result or error stored in a cell wins.
	private static final class Linkage {
		/**
		 * The nine slots match indexes 0 to 8 used above. A slot stays null until its first link
		 * attempt and is never cleared, so a stored error is permanent for the life of the class.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<android.net.NetworkQuotaInfo$1.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
		/**
		 * Callers here pass either a result with a null error or a null value with an error.
		 */
		final java.lang.Object value;
		final LinkageError error;
		Linkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, java.lang.Object value, LinkageError error) {
			// compareAndSet stores only into an empty slot. When two threads link at once, the
			// loser's result is dropped and it reads back the winner's, so all threads share one
			// call site or one error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		java.lang.Object get() {
			// A cached linking error is rethrown as the same instance on each access.
			if( error != null )
				throw error;
			return value;
		}

		static java.lang.Object site(java.lang.invoke.MethodHandle command, java.lang.Object... args) {
			try {
				// args[0], args[1] and args[2] are the lookup, the name and the expected
				// MethodType; any further args go to the bootstrap method unchanged.
				final java.lang.Object r = command.invokeWithArguments(args);
				if( ! (r instanceof java.lang.invoke.CallSite) )
					throw new java.lang.ClassCastException();
				// Example: for the createFromParcel site, args[2] is (NetworkQuotaInfo$1,
				// Parcel)NetworkQuotaInfo, and a target of any other type is rejected. This check
				// and the CallSite check throw ordinary exceptions, which the catch below wraps in
				// BootstrapMethodError. They therefore surface as a LinkageError that the invoke
				// helpers cache.
				if( ! ((java.lang.invoke.CallSite)r).getTarget().type().equals(args[2]) )
					throw new java.lang.invoke.WrongMethodTypeException();
				return r;
			}
			catch( java.lang.Error e ) {
				// Errors, including LinkageErrors raised by the bootstrap method itself, pass
				// through unwrapped.
				throw e;
			}
			catch( java.lang.Throwable e ) {
				throw new java.lang.BootstrapMethodError(e);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle command, java.lang.Object... args) {
			try {
				// Rejects the handle unless its first parameter is Lookup and it takes at least
				// two. Otherwise it invokes the handle and converts the result to the class in
				// args[2] by passing it through an identity handle of that class.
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
			// An existing LinkageError cause is returned as is rather than wrapped.
			if( e.getCause() instanceof LinkageError )
				return (LinkageError)e.getCause();
			// The default mapping is IncompatibleClassChangeError, and the three checks below
			// replace it with the matching Error. For example, NoSuchMethodException from
			// findSpecial becomes NoSuchMethodError with the same message.
			LinkageError out = new java.lang.IncompatibleClassChangeError(e.getMessage());
			if( e instanceof java.lang.IllegalAccessException )
				out = new java.lang.IllegalAccessError(e.getMessage());
			if( e instanceof java.lang.NoSuchMethodException )
				out = new java.lang.NoSuchMethodError(e.getMessage());
			if( e instanceof java.lang.NoSuchFieldException )
				out = new java.lang.NoSuchFieldError(e.getMessage());
			// The cause is e's own cause when it has one, else e itself, so the reflective detail
			// stays reachable.
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
			// The cast to T is erased, so the original throwable propagates unchanged, whether
			// checked or not. Callers write throw pass(...) only so the compiler treats the branch
			// as ending.
			throw (T)e;
		}

	}

}
