/*
 * Holds a string payload and an optional WebMessagePort array, but routes every public constructor
 * body and getter through a dynamically linked call site instead of touching the fields directly.
 * Each static helper links its call site on first use by calling an InvokeDynamicSupport bootstrap
 * method. It passes a direct handle to the matching private method that reads or writes mData or
 * mPorts, then invokes the site's target. Sites, handles and linking errors are cached in the
 * eleven slots of Linkage.cells, so each is resolved once and a failed link fails every later call
 * the same way. Every constructor runs $$robo$init before anything else.
 */
package android.webkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WebMessage implements ShadowedObject {
	/**
	 * Payload set by the one- and two-argument constructors; stays null after the no-argument
	 * constructor.
	 */
	private String mData;
	/**
	 * Holds the caller's array reference, and the getPorts path returns that same reference, so
	 * later changes to the array show through the message.
	 */
	private WebMessagePort[] mPorts;

	/**
	 * Calls $$robo$init first so __robo_data__ exists before the constructor call site runs.
	 */
	public WebMessage(String data) {
		$$robo$init();
		callConstructor(this, data);
	}

	private void __constructor__(String data) {
		$$robo$$android_webkit_WebMessage$__constructor__(data);
	}

	public WebMessage(String data, WebMessagePort[] ports) {
		$$robo$init();
		callConstructorWithPorts(this, data, ports);
	}

	private void __constructor__(String data, WebMessagePort[] ports) {
		$$robo$$android_webkit_WebMessage$__constructor__(data, ports);
	}

	/**
	 * Only initializes __robo_data__; mData and mPorts stay null, so the linked getters return
	 * null.
	 */
	public WebMessage() {
		$$robo$init();
	}

	public String getData() {
		return callGetData(this);
	}

	/**
	 * Reached only through the handle built by getDataHandle, which the call site in slot 5
	 * receives as its implementation.
	 */
	private final String $$robo$$android_webkit_WebMessage$getData() {
		return mData;
	}

	public WebMessagePort[] getPorts() {
		return callGetPorts(this);
	}

	private final WebMessagePort[] $$robo$$android_webkit_WebMessage$getPorts() {
		return mPorts;
	}

	private void $$robo$$android_webkit_WebMessage$__constructor__(String data) {
		mData = data;
	}

	private void $$robo$$android_webkit_WebMessage$__constructor__(String data, WebMessagePort[] ports) {
		mData = data;
		mPorts = ports;
	}

	/**
	 * The null check makes repeated calls keep the first value from callInitializing.
	 */
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = callInitializing(this);
		}
	}
	/**
	 * Transient, so default Java serialization skips it.
	 */
	public transient Object __robo_data__;
	public Object $$robo$getData() { return __robo_data__; }

	/**
	 * Slot 0 holds the linked call site; reading first and linking only on null keeps the
	 * bootstrap from running on every construction, and if two threads race, keep stores only the
	 * first result.
	 */
	private static void callConstructor(WebMessage self, String data) {
	    Linkage linked = Linkage.cells.get(0);
	    if (linked == null) {
	        try {
	            // Bootstrap arguments are lookup, name, type, implementation handle and 0;
	            // Linkage.site checks that the returned target type equals constructorType before
	            // it is cached.
	            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
	        } catch (LinkageError le) {
	            // The error is cached rather than thrown here, so get() below throws it now and on
	            // every later call.
	            linked = Linkage.keep(0, null, le);
	        }
	    }
	    try {
	        ((CallSite) linked.get()).getTarget().invokeExact(self, data);
	    } catch (Throwable throwable) {
	        // pass rethrows whatever invokeExact raised unchanged, checked exceptions included.
	        throw Linkage.pass(throwable);
	    }
	}

	/**
	 * Slot 1 is shared by the three method call sites, so the bootstrap method is looked up once.
	 */
	private static MethodHandle bootstrapHandle() {
	    Linkage linked = Linkage.cells.get(1);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
	        } catch (ReflectiveOperationException re) {
	            // Turns a missing or inaccessible bootstrap method into the matching LinkageError.
	            linked = Linkage.keep(1, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(1, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class); }

	/**
	 * Receiver first, then data, void return; callConstructor's invokeExact must use exactly this
	 * type.
	 */
	private static MethodType constructorType() { return MethodType.methodType(Void.TYPE, WebMessage.class, String.class); }

	private static MethodHandle constructorHandle() {
	    Linkage linked = Linkage.cells.get(2);
	    if (linked == null) {
	        try {
	            // findSpecial with WebMessage as caller prepends the receiver, turning
	            // stringConstructorType (String)void into (WebMessage,String)void, the same as
	            // constructorType, and binds the private method without virtual dispatch.
	            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WebMessage.class, "$$robo$$android_webkit_WebMessage$__constructor__", stringConstructorType(), WebMessage.class), null);
	        } catch (ReflectiveOperationException re) {
	            linked = Linkage.keep(2, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(2, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType stringConstructorType() { return MethodType.methodType(Void.TYPE, String.class); }

	/**
	 * Same scheme as callConstructor, using slot 3 for the site and slot 4 for the handle.
	 */
	private static void callConstructorWithPorts(WebMessage self, String data, WebMessagePort[] ports) {
	    Linkage linked = Linkage.cells.get(3);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithPortsType(), constructorWithPortsHandle(), 0), null);
	        } catch (LinkageError le) {
	            linked = Linkage.keep(3, null, le);
	        }
	    }
	    try {
	        ((CallSite) linked.get()).getTarget().invokeExact(self, data, ports);
	    } catch (Throwable throwable) {
	        throw Linkage.pass(throwable);
	    }
	}

	private static MethodType constructorWithPortsType() { return MethodType.methodType(Void.TYPE, WebMessage.class, String.class, WebMessagePort[].class); }

	private static MethodHandle constructorWithPortsHandle() {
	    Linkage linked = Linkage.cells.get(4);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WebMessage.class, "$$robo$$android_webkit_WebMessage$__constructor__", portsConstructorType(), WebMessage.class), null);
	        } catch (ReflectiveOperationException re) {
	            linked = Linkage.keep(4, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(4, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	/**
	 * Becomes (WebMessage,String,WebMessagePort[])void once findSpecial adds the receiver,
	 * matching constructorWithPortsType.
	 */
	private static MethodType portsConstructorType() { return MethodType.methodType(Void.TYPE, String.class, WebMessagePort[].class); }

	private static String callGetData(WebMessage self) {
	    Linkage linked = Linkage.cells.get(5);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getData", getDataType(), getDataHandle(), 0), null);
	        } catch (LinkageError le) {
	            linked = Linkage.keep(5, null, le);
	        }
	    }
	    try {
	        // The (String) cast is part of the invokeExact signature; without it the call type
	        // would be (WebMessage)Object and would not match the site's (WebMessage)String
	        // target.
	        return (String) ((CallSite) linked.get()).getTarget().invokeExact(self);
	    } catch (Throwable throwable) {
	        throw Linkage.pass(throwable);
	    }
	}

	private static MethodType getDataType() { return MethodType.methodType(String.class, WebMessage.class); }

	private static MethodHandle getDataHandle() {
	    Linkage linked = Linkage.cells.get(6);
	    if (linked == null) {
	        try {
	            // noArgStringType ()String plus the receiver gives (WebMessage)String, equal to
	            // getDataType.
	            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WebMessage.class, "$$robo$$android_webkit_WebMessage$getData", noArgStringType(), WebMessage.class), null);
	        } catch (ReflectiveOperationException re) {
	            linked = Linkage.keep(6, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(6, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType noArgStringType() { return MethodType.methodType(String.class); }

	/**
	 * Slots 7 and 8, same pattern as callGetData with a WebMessagePort[] return.
	 */
	private static WebMessagePort[] callGetPorts(WebMessage self) {
	    Linkage linked = Linkage.cells.get(7);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getPorts", getPortsType(), getPortsHandle(), 0), null);
	        } catch (LinkageError le) {
	            linked = Linkage.keep(7, null, le);
	        }
	    }
	    try {
	        return (WebMessagePort[]) ((CallSite) linked.get()).getTarget().invokeExact(self);
	    } catch (Throwable throwable) {
	        throw Linkage.pass(throwable);
	    }
	}

	private static MethodType getPortsType() { return MethodType.methodType(WebMessagePort[].class, WebMessage.class); }

	private static MethodHandle getPortsHandle() {
	    Linkage linked = Linkage.cells.get(8);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(WebMessage.class, "$$robo$$android_webkit_WebMessage$getPorts", noArgPortsType(), WebMessage.class), null);
	        } catch (ReflectiveOperationException re) {
	            linked = Linkage.keep(8, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(8, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType noArgPortsType() { return MethodType.methodType(WebMessagePort[].class); }

	/**
	 * Slot 9 uses bootstrapInit, which takes only lookup, name and type, so no implementation
	 * handle is passed.
	 */
	private static Object callInitializing(WebMessage self) {
	    Linkage linked = Linkage.cells.get(9);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
	        } catch (LinkageError le) {
	            linked = Linkage.keep(9, null, le);
	        }
	    }
	    try {
	        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
	    } catch (Throwable throwable) {
	        throw Linkage.pass(throwable);
	    }
	}

	/**
	 * Kept apart from slot 1 because this bootstrap has a different signature, bootstrapInitType.
	 */
	private static MethodHandle bootstrapInitHandle() {
	    Linkage linked = Linkage.cells.get(10);
	    if (linked == null) {
	        try {
	            linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
	        } catch (ReflectiveOperationException re) {
	            linked = Linkage.keep(10, null, Linkage.failure(re));
	        } catch (LinkageError le) {
	            linked = Linkage.keep(10, null, le);
	        }
	    }
	    return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

	private static MethodType initializingType() { return MethodType.methodType(Object.class, WebMessage.class); }

	// Caches each linked call site or handle, or the error from linking it, once per slot.
	private static final class Linkage {
	    /**
	     * A CallSite or a MethodHandle depending on the slot; null when error is set.
	     */
	    final Object value;
	    final LinkageError error;
	    /**
	     * Eleven slots, indices 0 to 10, one per site or handle used above; another slot needs a
	     * larger size here.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

	    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

	    /**
	     * compareAndSet writes only into an empty slot, so a losing racer's result is dropped and
	     * the value read back is the one every thread shares.
	     */
	    static Linkage keep(int i, Object value, LinkageError error) {
	        cells.compareAndSet(i, null, new Linkage(value, error));
	        return cells.get(i);
	    }

	    /**
	     * Throws the cached error on each call, so one linking failure is reported every time the
	     * slot is used.
	     */
	    Object get() {
	        if (error != null) throw error;
	        return value;
	    }

	    /**
	     * args[2] is the expected MethodType; a target of another type would make the later
	     * invokeExact fail, so it is rejected here. Non-Error problems, these two exceptions or
	     * anything the bootstrap throws, leave as BootstrapMethodError, while Errors pass through
	     * untouched.
	     */
	    static Object site(MethodHandle knownBootstrap, Object... args) {
	        try {
	            Object cs = knownBootstrap.invokeWithArguments(args);
	            if (!(cs instanceof CallSite)) throw new ClassCastException();
	            if (!((CallSite) cs).getTarget().type()
	                    .equals(args[2])) throw new WrongMethodTypeException();
	            return cs;
	        } catch (Error e) {
	            throw e;
	        } catch (Throwable t) {
	            throw new BootstrapMethodError(t);
	        }
	    }

	    /**
	     * Requires a bootstrap taking at least two parameters with a Lookup first, runs it, then
	     * passes the result through an identity handle of the class in args[2], which casts it to
	     * that type.
	     */
	    static Object constant(MethodHandle knownCondy, Object... args) {
	        try {
	            MethodType t;
	            if ((t = knownCondy.type()).parameterCount() < 2
	                    || t.parameterType(0) != MethodHandles.Lookup.class)
	                throw new BootstrapMethodError();
	            return MethodHandles.identity(
	                    (Class<?>) args[2])
	                .invoke(knownCondy.invokeWithArguments(args));
	        } catch (Error e) {
	            throw e;
	        } catch (Throwable t) {
	            throw new BootstrapMethodError(t);
	        }
	    }

	    /**
	     * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
	     * with no cause becomes a NoSuchMethodError whose cause is that exception, and unlisted
	     * types fall back to IncompatibleClassChangeError.
	     */
	    static LinkageError failure(ReflectiveOperationException e) {
	        LinkageError error;
	        if ((error = (e.getCause() instanceof LinkageError
	                ? (LinkageError) e.getCause() : null)) != null) return error;
	        error = new IncompatibleClassChangeError(e.getMessage());
	        if (e instanceof IllegalAccessException)
	            error = new IllegalAccessError(e.getMessage());
	        if (e instanceof NoSuchMethodException)
	            error = new NoSuchMethodError(e.getMessage());
	        if (e instanceof NoSuchFieldException)
	            error = new NoSuchFieldError(e.getMessage());
	        error.initCause(e.getCause() != null ? e.getCause() : e);
	        return error;
	    }

	    /**
	     * The cast to T is unchecked and erased, so any Throwable is thrown as is without callers
	     * declaring it; it never returns, and the RuntimeException return type lets callers write
	     * throw Linkage.pass(t) so the compiler sees the branch end.
	     */
	    static <T extends Throwable> RuntimeException pass(Throwable t)
	            throws T { throw (T) t; }
	}
}
