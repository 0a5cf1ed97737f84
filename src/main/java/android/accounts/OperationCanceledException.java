/*
 * Defines the exception thrown when an accounts operation is canceled. Each public constructor
 * runs the superclass constructor, attaches a per-instance data object, and then passes the
 * receiver and its arguments to a call site built by Robolectric's InvokeDynamicSupport bootstrap.
 * Call sites and method handles are resolved lazily on first use and cached in a shared
 * eleven-slot table, one slot per resolved item. A failed resolution is cached as well, so every
 * later use rethrows the same LinkageError instead of retrying.
 */
package android.accounts;

/**
 * If an operation was canceled for some reason.
 */
public class OperationCanceledException extends android.accounts.AccountsException implements org.robolectric.internal.bytecode.ShadowedObject
{public transient java.lang.Object __robo_data__;
/**
 * These bodies are empty. The *ConstructorHandle methods find them by this exact name and
 * parameter list, so renaming one or changing its parameters makes lookup fail with a cached
 * NoSuchMethodError.
 */
private void $$robo$$android_accounts_OperationCanceledException$__constructor__(){}

private void $$robo$$android_accounts_OperationCanceledException$__constructor__(java.lang.String message){}

private void $$robo$$android_accounts_OperationCanceledException$__constructor__(java.lang.String message,java.lang.Throwable cause){}

private void $$robo$$android_accounts_OperationCanceledException$__constructor__(java.lang.Throwable cause){}

private void __constructor__(){$$robo$$android_accounts_OperationCanceledException$__constructor__();}

/**
 * Order matters: super must finish first, then $$robo$init sets the data, so the data is already
 * present when the call site's target receives the receiver.
 */
public OperationCanceledException(){super();$$robo$init();
invokeNoArgsConstructor(this);}

private void __constructor__(java.lang.String message){$$robo$$android_accounts_OperationCanceledException$__constructor__(message);}

public OperationCanceledException(java.lang.String message){super(message);$$robo$init();
invokeStringConstructor(this,message);}

private void __constructor__(java.lang.String message,java.lang.Throwable cause){$$robo$$android_accounts_OperationCanceledException$__constructor__(message,cause);}

public OperationCanceledException(java.lang.String message,java.lang.Throwable cause){super(message,cause);$$robo$init();
invokeStringThrowableConstructor(this,message,cause);}

private void __constructor__(java.lang.Throwable cause){$$robo$$android_accounts_OperationCanceledException$__constructor__(cause);}

public OperationCanceledException(java.lang.Throwable cause){super(cause);$$robo$init();
invokeThrowableConstructor(this,cause);}

	/**
	 * The null check skips initData when the data is already set, for example on a second call for
	 * the same instance.
	 */
	@Override
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initData(this);
		}
	}
	@Override
	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}
/**
 * Pairs a lazily resolved value with the LinkageError raised while resolving it, shared by all
 * instances through the static cells table. Slots 0, 3, 5 and 7 hold constructor call sites and
 * slot 9 holds the init call site. Slots 1 and 10 hold bootstrap handles, and slots 2, 4, 6 and 8
 * hold the empty-body handles.
 */
private static final class Linkage {
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
	final Object value;
	final LinkageError error;
	Linkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	/**
	 * compareAndSet only fills an empty slot. When threads race, the first result wins and every
	 * thread returns whatever the slot holds afterwards, so the loser's value is dropped. No code
	 * clears a slot, so the returned Linkage is never null.
	 */
	static Linkage keep(int slot, Object value, LinkageError error) {
		cells.compareAndSet(slot, null, new Linkage(value, error));
		return cells.get(slot);
	}
	/**
	 * Rethrows the cached error on every call, so a failed resolution stays failed for the life of
	 * the class.
	 */
	Object get() {
		if (error != null) {
			throw error;
		}
		return value;
	}
	/**
	 * args are the bootstrap arguments: the lookup, the name, the MethodType and any extras. The
	 * target type must equal args[2] because callers later use invokeExact with that type. Both
	 * checks throw inside the try, so they surface as a BootstrapMethodError wrapping
	 * ClassCastException or WrongMethodTypeException. Errors pass through unchanged, and every
	 * other Throwable, checked or not, is wrapped the same way.
	 */
	static Object site(java.lang.invoke.MethodHandle bootstrapMethodHandle, Object... args) {
		try {
			Object result = bootstrapMethodHandle.invokeWithArguments(args);
			if (!(result instanceof java.lang.invoke.CallSite)) {
				throw new ClassCastException();
			}
			if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
				throw new java.lang.invoke.WrongMethodTypeException();
			}
			return result;
		} catch (Error t) {
			throw t;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	static Object constant(java.lang.invoke.MethodHandle bootstrapMethodHandle, Object... args) {
		try {
			if (bootstrapMethodHandle.type().parameterCount() < 2 || bootstrapMethodHandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
			.invoke(bootstrapMethodHandle.invokeWithArguments(args));
		} catch (Error t) {
			throw t;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	/**
	 * Turns a reflective lookup failure into a LinkageError. An existing LinkageError cause is
	 * returned as is. Otherwise IllegalAccessException maps to IllegalAccessError,
	 * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and
	 * anything else to IncompatibleClassChangeError, keeping the message. The new error's cause is
	 * the underlying cause, or the exception itself when there is none.
	 */
	static LinkageError failure(ReflectiveOperationException ex) {
		if (ex.getCause() instanceof LinkageError) {
			return (LinkageError) ex.getCause();
		}
		LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
		if (ex instanceof IllegalAccessException) {
			linkageError = new IllegalAccessError(ex.getMessage());
		}
		if (ex instanceof NoSuchMethodException) {
			linkageError = new NoSuchMethodError(ex.getMessage());
		}
		if (ex instanceof NoSuchFieldException) {
			linkageError = new NoSuchFieldError(ex.getMessage());
		}
		linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
		return linkageError;
	}
	/**
	 * Throws t as the erased type parameter, so checked throwables from invokeExact escape without
	 * wrapping or a throws clause. It never returns; the RuntimeException return type only lets
	 * callers write throw Linkage.pass(t).
	 */
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T) t;
	}
}
	/**
	 * The first no-arg construction resolves slot 0 and its dependencies. The bootstrap receives
	 * the lookup, the name "__constructor__", the type (OperationCanceledException)void, the
	 * empty-body handle and the int 0. Only LinkageError is caught, which covers the
	 * BootstrapMethodError from site and cached errors from the two handle getters; other Errors
	 * escape and nothing is cached.
	 */
	private static void invokeNoArgsConstructor(OperationCanceledException receiver) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", receiverType(), noArgsConstructorHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(0, null, linkageError);
			}
		}
		// invokeExact needs the call's static type, a receiver argument in statement form, to be
		// exactly (OperationCanceledException)void, which site has already checked against the
		// target.
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * Looks up the static bootstrap by the exact signature from bootstrapType. All four
	 * constructor sites share this handle, so one failure here breaks all of them.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(1, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(1, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	/**
	 * Must match the bootstrap's declared signature exactly for findStatic to succeed; the
	 * trailing int corresponds to the 0 passed by each constructor site.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		final Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,String.class, java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}
	private static java.lang.invoke.MethodType receiverType() {
		final Class<?>[] parameters = {
				OperationCanceledException.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * findSpecial with this class as special caller binds straight to the private method without
	 * virtual dispatch. The handle gains the receiver as its first parameter, which is why
	 * noArgsType is ()void while receiverType is (OperationCanceledException)void.
	 */
	private static java.lang.invoke.MethodHandle noArgsConstructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(OperationCanceledException.class, "$$robo$$android_accounts_OperationCanceledException$__constructor__", noArgsType(), OperationCanceledException.class), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(2, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(2, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	private static java.lang.invoke.MethodType noArgsType() {
		final Class<?>[] parameters = {
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Follows the no-arg pattern using slots 3 and 4, with String after the receiver in the site
	 * type; message is forwarded unchanged, null included.
	 */
	private static void invokeStringConstructor(OperationCanceledException receiver, java.lang.String message) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", receiverStringType(), stringConstructorHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(3, null, linkageError);
			}
		}
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, message);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static java.lang.invoke.MethodType receiverStringType() {
		final Class<?>[] parameters = {
				OperationCanceledException.class,
				java.lang.String.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	private static java.lang.invoke.MethodHandle stringConstructorHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(OperationCanceledException.class, "$$robo$$android_accounts_OperationCanceledException$__constructor__", stringType(), OperationCanceledException.class), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(4, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(4, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	private static java.lang.invoke.MethodType stringType() {
		final Class<?>[] parameters = {
				java.lang.String.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Follows the same pattern using slots 5 and 6; the site type is (OperationCanceledException,
	 * String, Throwable)void.
	 */
	private static void invokeStringThrowableConstructor(OperationCanceledException receiver, java.lang.String message, java.lang.Throwable cause) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", receiverStringThrowableType(), stringThrowableConstructorHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(5, null, linkageError);
			}
		}
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, message, cause);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static java.lang.invoke.MethodType receiverStringThrowableType() {
		final Class<?>[] parameters = {
				OperationCanceledException.class,
				java.lang.String.class,
				java.lang.Throwable.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	private static java.lang.invoke.MethodHandle stringThrowableConstructorHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(OperationCanceledException.class, "$$robo$$android_accounts_OperationCanceledException$__constructor__", stringThrowableType(), OperationCanceledException.class), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(6, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(6, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	private static java.lang.invoke.MethodType stringThrowableType() {
		final Class<?>[] parameters = {
				java.lang.String.class,
				java.lang.Throwable.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Follows the same pattern using slots 7 and 8; the site type is (OperationCanceledException,
	 * Throwable)void.
	 */
	private static void invokeThrowableConstructor(OperationCanceledException receiver, java.lang.Throwable cause) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", receiverThrowableType(), throwableConstructorHandle(), 0), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(7, null, linkageError);
			}
		}
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, cause);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static java.lang.invoke.MethodType receiverThrowableType() {
		final Class<?>[] parameters = {
				OperationCanceledException.class,
				java.lang.Throwable.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	private static java.lang.invoke.MethodHandle throwableConstructorHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(OperationCanceledException.class, "$$robo$$android_accounts_OperationCanceledException$__constructor__", throwableType(), OperationCanceledException.class), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(8, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(8, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	private static java.lang.invoke.MethodType throwableType() {
		final Class<?>[] parameters = {
				java.lang.Throwable.class
		};
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}
	/**
	 * Uses a separate bootstrap, bootstrapInit, which receives only the lookup, the name
	 * "initializing" and the type (OperationCanceledException)Object, with no default handle or
	 * extra int. The returned object becomes __robo_data__.
	 */
	private static java.lang.Object initData(OperationCanceledException receiver) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(9, null, linkageError);
			}
		}
		try {
			return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * Resolved once into slot 10 and used only by initData, so a failure here affects data
	 * initialization but not the constructor sites.
	 */
	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException ex) {
				linkage = Linkage.keep(10, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linkage = Linkage.keep(10, null, linkageError);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}
	/**
	 * Must match bootstrapInit's signature, (Lookup, String, MethodType)CallSite, exactly for
	 * findStatic to succeed.
	 */
	private static java.lang.invoke.MethodType bootstrapInitType() {
		final Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class,String.class, java.lang.invoke.MethodType.class};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}
	private static java.lang.invoke.MethodType initType() {
		final Class<?>[] parameters = {
				OperationCanceledException.class
		};
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
	}
}
