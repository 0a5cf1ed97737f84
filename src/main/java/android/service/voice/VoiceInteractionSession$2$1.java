/*
 * Runs as a Thread that makes an assist structure load its data, then posts the outcome to the
 * session's handler as one MSG_HANDLE_ASSIST message carrying data, structure, any failure and
 * content. The constructor and run() hold no logic of their own. Each hands off to a static site$
 * helper, which links a CallSite through InvokeDynamicSupport once and then invokes its target, a
 * private method of this class. Linked sites, and any linkage errors, are held in the shared
 * Linkage$ cells array, so only the first call to a helper does the lookup. The constructor
 * assigns the fields and calls $$robo$init before site$0, so the constructor target already sees
 * them.
 */
package android.service.voice;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSession$2$1 extends Thread implements ShadowedObject{
/**
 * Holds the object returned by the "initializing" site. It is set by $$robo$init only while null,
 * and transient keeps it out of Java serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * May be null, in which case run skips ensureData and posts the null as is.
 */
android.app.assist.AssistStructure structure;
android.os.Bundle data;
android.app.assist.AssistContent content;
/**
 * run reaches the session's mHandlerCaller through this reference.
 */
android.service.voice.VoiceInteractionSession$2 outer;
private void $$robo$$android_service_voice_VoiceInteractionSession_2_1$__constructor__(android.service.voice.VoiceInteractionSession$2 outer, java.lang.String name, android.app.assist.AssistStructure structure, android.os.Bundle data, android.app.assist.AssistContent content) {
	
}
/**
 * Runs on this thread. The message is sent whether ensureData succeeds, fails or is skipped, so
 * the handler always receives one message per run.
 */
private final void $$robo$$android_service_voice_VoiceInteractionSession_2_1$run() {
            Throwable failure = null;
            if (structure != null) {
                try {
                	structure.ensureData();
                } catch (Throwable e) {
                    Log.w("VoiceInteractionSession", "Failure retrieving AssistStructure", e);
                    // Catching Throwable rather than Exception means an Error raised while loading
                    // still ends in a message, not a dead thread.
                    failure = e;
                }
            }
            // A structure that failed to load is handed on as null, together with the failure
            outer.session.mHandlerCaller.sendMessage(outer.session.mHandlerCaller.obtainMessageOOOO(
                    VoiceInteractionSession.MSG_HANDLE_ASSIST, data,
                    failure == null ? structure : null, failure, content));
        }
private void __constructor__(android.service.voice.VoiceInteractionSession$2 outer, java.lang.String name, android.app.assist.AssistStructure structure, android.os.Bundle data, android.app.assist.AssistContent content) {
	$$robo$$android_service_voice_VoiceInteractionSession_2_1$__constructor__(outer, name, structure, data, content);
}
	 /**
	  * super(name) names the thread, and the four fields are assigned before site$0 runs the
	  * linked constructor target.
	  */
	 VoiceInteractionSession$2$1(android.service.voice.VoiceInteractionSession$2 outer, java.lang.String name, android.app.assist.AssistStructure structure, android.os.Bundle data, android.app.assist.AssistContent content) {
		super(name);
		this.outer = outer;
		this.structure = structure;
		this.data = data;
		this.content = content;
		$$robo$init();
		// The six arguments, receiver first, must match type$1 exactly, because the linked target
		// is called with invokeExact.
		site$0(this, outer, name, structure, data, content);
	}

		@Override
	public void run() {
		// Thread.start calls this method, so the assist work runs through site$1 on the new
		// thread.
		site$1(this);
	}

	/**
	 * Only sets __robo_data__, and leaves outer, structure, data and content null.
	 */
	public VoiceInteractionSession$2$1() {
		$$robo$init();
	}

	/**
	 * The null check makes repeated calls keep the first value returned by site$2.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = site$2(this);
		}
	}

	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Reads cell 0 and links it on first use. Linkage$.site is passed the lookup,
	 * "__constructor__", type$1, handle$1 and 0, and a LinkageError is stored in the cell so later
	 * calls rethrow it instead of linking again.
	 */
	private static void site$0(android.service.voice.VoiceInteractionSession$2$1 rcvr, android.service.voice.VoiceInteractionSession$2 outer, java.lang.String name, android.app.assist.AssistStructure structure, android.os.Bundle data, android.app.assist.AssistContent content) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) try {
			linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
		} catch (LinkageError e) {
			linked = Linkage$.keep(0, null, e);
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(rcvr, outer, name, structure, data, content);
		} catch (Throwable t) {
			// pass rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage$.pass(t);
		}
	}

	/**
	 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by site$0 and site$1. A
	 * lookup failure becomes a LinkageError through failure.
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
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$2$1.class, android.service.voice.VoiceInteractionSession$2.class, java.lang.String.class, android.app.assist.AssistStructure.class, android.os.Bundle.class, android.app.assist.AssistContent.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * findSpecial with this class as caller binds the private method directly. It prepends the
	 * receiver, so the five parameters of type$2 become the six of type$1, which passes the type
	 * check in Linkage$.site.
	 */
	private static MethodHandle handle$1() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) try {
			linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(android.service.voice.VoiceInteractionSession$2$1.class, "$$robo$$android_service_voice_VoiceInteractionSession_2_1$__constructor__", type$2(), android.service.voice.VoiceInteractionSession$2$1.class), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(2, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(2, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$2() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$2.class, java.lang.String.class, android.app.assist.AssistStructure.class, android.os.Bundle.class, android.app.assist.AssistContent.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Links cell 3 to "run". handle$2 adds the receiver to the empty type$4, which gives type$3.
	 */
	private static void site$1(android.service.voice.VoiceInteractionSession$2$1 rcvr) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) try {
			linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
		} catch (LinkageError e) {
			linked = Linkage$.keep(3, null, e);
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(rcvr);
		} catch (Throwable t) {
			throw Linkage$.pass(t);
		}
	}

	private static MethodType type$3() {
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$2$1.class };
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle handle$2() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) try {
			linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(android.service.voice.VoiceInteractionSession$2$1.class, "$$robo$$android_service_voice_VoiceInteractionSession_2_1$run", type$4(), android.service.voice.VoiceInteractionSession$2$1.class), null);
		} catch (ReflectiveOperationException e) {
			linked = Linkage$.keep(4, null, Linkage$.failure(e));
		} catch (LinkageError e) {
			linked = Linkage$.keep(4, null, e);
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType type$4() {
		Class<?>[] parameters = {  };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Unlike the other sites, this one goes through bootstrapInit and takes no target handle, only
	 * lookup, name and type$6. Its Object result is stored in __robo_data__.
	 */
	private static java.lang.Object site$2(android.service.voice.VoiceInteractionSession$2$1 rcvr) {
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
		Class<?>[] parameters = { android.service.voice.VoiceInteractionSession$2$1.class };
		return MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Caches each linked call site or its linkage error, one cell per site
	private static final class Linkage$ {
	/**
	 * There are seven cells. Indices 0 to 6 are used, in order, by site$0, handle$0, handle$1,
	 * site$1, handle$2, site$2 and handle$3.
	 */
	final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(7);
	final java.lang.Object value;
	final LinkageError error;
			Linkage$(java.lang.Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
		/**
		 * compareAndSet installs an entry only into an empty cell, and the cell is read back
		 * afterwards. When two threads race, both receive the first entry stored, even if that
		 * entry is an error.
		 */
		static Linkage$ keep(int cell, java.lang.Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new Linkage$(value, error));
		return cells.get(cell);
	}
		java.lang.Object get() {
		if (error != null) {
			throw error;
		}
		return value;
	}
		/**
		 * arguments[2] is the expected MethodType, for example type$1 for site$0. A CallSite whose
		 * target type differs raises WrongMethodTypeException, which the Throwable catch wraps in
		 * a BootstrapMethodError.
		 */
		static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
		try {
			java.lang.Object made = bootstrap.invokeWithArguments(arguments);
			if (!(made instanceof CallSite)) {
				throw new ClassCastException();
			}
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
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			// The bootstrap result is passed through the identity handle for the Class in
			// arguments[2], which converts it to that type.
			return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
		/**
		 * A LinkageError cause is returned as is. Otherwise the later checks override the
		 * IncompatibleClassChangeError default. For example, a NoSuchMethodException with no cause
		 * becomes a NoSuchMethodError whose cause is that exception.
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
		e.initCause(roe.getCause() == null ? roe : roe.getCause());
		return e;
	}
		// Rethrows any throwable without declaring it
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
		throw (T) e;
	}
}

}
