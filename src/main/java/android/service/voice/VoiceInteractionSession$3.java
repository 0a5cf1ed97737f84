/*
 * Serves as the view tree's internal-insets listener for a session. On each callback it has the
 * session fill its reused mTmpInsets through onComputeInsets, then copies those values into the
 * InternalInsetsInfo. The constructor and the callback do no work of their own: each calls a
 * static site$ helper that links a CallSite through InvokeDynamicSupport on first use, caches it
 * in the Linkage$ cells, and calls a private method of this class through it. The session
 * reference is assigned before $$robo$init and site$0, so the linked constructor target already
 * sees it.
 */
package android.service.voice;

import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSession$3 implements ViewTreeObserver.OnComputeInternalInsetsListener, ShadowedObject{
/**
 * Filled by $$robo$init from the "initializing" site, and returned by $$robo$getData.
 */
public transient java.lang.Object __robo_data__;
/**
 * The session whose onComputeInsets and mTmpInsets the callback uses.
 */
android.service.voice.VoiceInteractionSession session;
private void $$robo$$android_service_voice_VoiceInteractionSession_3$__constructor__(android.service.voice.VoiceInteractionSession session) {
	
}
/**
 * onComputeInsets runs first so that the copies below read this call's values from the shared
 * mTmpInsets.
 */
private final void $$robo$$android_service_voice_VoiceInteractionSession_3$onComputeInternalInsets(android.view.ViewTreeObserver.InternalInsetsInfo info) {
            session.onComputeInsets(session.mTmpInsets);
            info.contentInsets.set(session.mTmpInsets.contentInsets);
            // Visible insets are copied from contentInsets, so both insets in info end up with the
            // same values.
            info.visibleInsets.set(session.mTmpInsets.contentInsets);
            info.touchableRegion.set(session.mTmpInsets.touchableRegion);
            // The touchable mode is copied last, after the region it may refer to.
            info.setTouchableInsets(session.mTmpInsets.touchableInsets);
        }
private void __constructor__(android.service.voice.VoiceInteractionSession session) {
	$$robo$$android_service_voice_VoiceInteractionSession_3$__constructor__(session);
}
	 /**
	  * site$0 receives the receiver and the session, matching type$1.
	  */
	 VoiceInteractionSession$3(android.service.voice.VoiceInteractionSession session) {
		this.session = session;
		$$robo$init();
		site$0(this, session);
	}

		@Override
	public void onComputeInternalInsets(android.view.ViewTreeObserver.InternalInsetsInfo info) {
		// Every inset callback goes through site$1, whose cached CallSite calls the private method
		// above.
		site$1(this, info);
	}

	/**
	 * Leaves session null and sets only __robo_data__.
	 */
	public VoiceInteractionSession$3() {
		$$robo$init();
	}

	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = site$2(this);
		}
	}

	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * On a first call, links cell 0 with name "__constructor__", type$1 and handle$1. A
	 * LinkageError is stored so the same error is rethrown on later calls.
	 */
	private static void site$0(android.service.voice.VoiceInteractionSession$3 rcvr, android.service.voice.VoiceInteractionSession session) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) try {
			linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
		} catch (LinkageError e) {
			linked = Linkage$.keep(0, null, e);
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(rcvr, session);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	/**
	 * The bootstrap handle in cell 1 is shared by the constructor and callback sites. Its type$0
	 * describes a bootstrap that takes Lookup, String, MethodType, MethodHandle and int and
	 * returns a CallSite.
	 */
	private static MethodHandle handle$0() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) try {
			linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(1, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(1, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$0() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType type$1() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$3.class, android.service.voice.VoiceInteractionSession.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * findSpecial prepends the receiver to type$2's single session parameter, giving the two
	 * parameters of type$1 that Linkage$.site compares against.
	 */
	private static MethodHandle handle$1() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) try {
			linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(android.service.voice.VoiceInteractionSession$3.class, "$$robo$$android_service_voice_VoiceInteractionSession_3$__constructor__", type$2(), android.service.voice.VoiceInteractionSession$3.class), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(2, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(2, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$2() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Links cell 3 to "onComputeInternalInsets", then invokes it with the receiver and info,
	 * matching type$3.
	 */
	private static void site$1(android.service.voice.VoiceInteractionSession$3 rcvr, android.view.ViewTreeObserver.InternalInsetsInfo info) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) try {
			linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onComputeInternalInsets", type$3(), handle$2(), 0), null);
		} catch (LinkageError e) {
			linked = Linkage$.keep(3, null, e);
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(rcvr, info);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$3.class, android.view.ViewTreeObserver.InternalInsetsInfo.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cell 4 holds the private callback, with type$4 (info only) widened by the receiver to
	 * type$3.
	 */
	private static MethodHandle handle$2() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) try {
			linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(android.service.voice.VoiceInteractionSession$3.class, "$$robo$$android_service_voice_VoiceInteractionSession_3$onComputeInternalInsets", type$4(), android.service.voice.VoiceInteractionSession$3.class), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(4, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(4, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$4() {
		Class<?>[] parameters = { android.view.ViewTreeObserver.InternalInsetsInfo.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Uses the bootstrapInit handle in cell 6 with no target handle. Its Object result goes to
	 * __robo_data__.
	 */
	private static java.lang.Object site$2(android.service.voice.VoiceInteractionSession$3 rcvr) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) try {
			linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
		} catch (LinkageError e) {
			linked = Linkage$.keep(5, null, e);
		}
		try {
			return ((CallSite) linked.get()).getTarget().invokeExact(rcvr);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodHandle handle$3() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) try {
			linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(6, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(6, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$5() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType type$6() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$3.class };
		return MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Caches each linked call site or its linkage error, one cell per site
	private static final class Linkage$ {
	/**
	 * Holds one entry per index from 0 to 6. An entry holds either a linked value or the error
	 * from linking it, never both.
	 */
	final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(7);
	final java.lang.Object value;
	final LinkageError error;
			Linkage$(java.lang.Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
		/**
		 * A cell is written only while empty, so the first stored result is kept and returned to
		 * every caller.
		 */
		static Linkage$ keep(int cell, java.lang.Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new Linkage$(value, error));
		return cells.get(cell);
	}
		/**
		 * Rethrows the stored error on each call instead of retrying the link.
		 */
		java.lang.Object get() {
		if (error != null) {
			throw error;
		}
		return value;
	}
		static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
		try {
			java.lang.Object made = bootstrap.invokeWithArguments(arguments);
			if (!(made instanceof CallSite)) {
				throw new ClassCastException();
			}
			// Compares the target's type with arguments[2], the expected MethodType. A mismatch,
			// like a non-CallSite result, ends up wrapped in BootstrapMethodError.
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
		static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
		try {
			// Requires a bootstrap of at least two parameters whose first is a Lookup before
			// invoking it.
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
		 * Turns a reflective failure into the matching LinkageError. The cause is kept when it is
		 * already a LinkageError, and the IncompatibleClassChangeError default is replaced for
		 * access, method and field failures.
		 */
		static LinkageError failure(ReflectiveOperationException roe) {
		if (roe.getCause() instanceof LinkageError) {
			return (LinkageError) roe.getCause();
		}
		LinkageError e = new IncompatibleClassChangeError(roe.getMessage());
		if (roe instanceof IllegalAccessException) {
			e = new IllegalAccessError(roe.getMessage());
		}
		if (roe instanceof NoSuchMethodException) {
			e = new NoSuchMethodError(roe.getMessage());
		}
		if (roe instanceof NoSuchFieldException) {
			e = new NoSuchFieldError(roe.getMessage());
		}
		// The cause is the exception's own cause when present, otherwise the exception itself.
		e.initCause(roe.getCause() == null ? roe : roe.getCause());
		return e;
	}
		// Rethrows any throwable without declaring it
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
		throw (T) e;
	}
}

}
