/*
 * Supplies a LayoutInflater.Filter that accepts a class only when it carries the
 * RemoteViews.RemoteView annotation. The constructor and onLoadClass do not run their bodies
 * directly: each goes through a CallSite that is linked once and whose default target is the
 * matching private $$robo$$ method. The constructor first fills __robo_data__ through the
 * "initializing" site, then dispatches the constructor body through site$0. Every linked site,
 * bootstrap handle and direct handle is cached, together with any linkage failure, in the shared
 * Linkage$.cells array. Later calls therefore reuse the same CallSite or rethrow the same error.
 */
package android.appwidget;

import android.view.LayoutInflater;
import android.widget.RemoteViews;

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
public class AppWidgetHostView$1
	implements LayoutInflater.Filter, ShadowedObject 
 {
	private void $$robo$$android_appwidget_AppWidgetHostView_1$__constructor__(){}
	/**
	 * Real filter test: true only when the class has the RemoteViews.RemoteView annotation. For
	 * example, a View subclass without it returns false.
	 */
	private final boolean $$robo$$android_appwidget_AppWidgetHostView_1$onLoadClass(Class claz){
		return claz.isAnnotationPresent(RemoteViews.RemoteView.class);
	}
	private void __constructor__(){
		$$robo$$android_appwidget_AppWidgetHostView_1$__constructor__();
		
	}

    /**
     * Order matters here: $$robo$init sets __robo_data__ before site$0 dispatches the constructor
     * body.
     */
    AppWidgetHostView$1 () {
		$$robo$init();
		site$0(this);
    }
    
	@Override
	public  boolean onLoadClass (Class claz) {
		// Whatever target the call site holds decides the answer. By default that target is the
		// private $$robo$$ onLoadClass.
		return site$1(this,claz);
	}
  
	/**
	 * Holds the object returned by the "initializing" call site. It is null until $$robo$init runs
	 * and is skipped by Java serialization.
	 */
	public transient  Object __robo_data__;
	
	 protected void $$robo$init() {
	    // The null check keeps init idempotent, so a second call keeps the first data object.
	    if (__robo_data__ == null) {
	        __robo_data__ = site$2(this );
	    }
	}
	
	public Object $$robo$getData() {
	    return __robo_data__;
	}
			
	
	/**
	 * Cell 0 caches the constructor call site. If two threads link at once, both end up with
	 * whichever entry keep stored first.
	 */
	private static void site$0(AppWidgetHostView$1 instance) {
		Linkage$ site = Linkage$.cells.get(0);
		if (site == null) {
		    try {
			// Bootstrap arguments are the lookup, the name "__constructor__", the type
			// (AppWidgetHostView$1)void, the direct handle from handle$1 as default target, and
			// the flag 0.
			site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
		    } catch (LinkageError t) {
			// A failed link is stored as an error entry, so each later call rethrows that
			// LinkageError instead of linking again.
			site = Linkage$.keep(0, null, t);
		    }
		}
		try {
		((CallSite) site.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
		// pass rethrows t unchanged and unchecked, so exceptions from the target reach the caller
		// unwrapped.
		throw(Linkage$.pass(t));
		}
	}
	
	/**
	 * Cell 1 caches InvokeDynamicSupport.bootstrap. type$0 must match its signature exactly, or
	 * findStatic fails and failure turns that into a NoSuchMethodError.
	 */
	private static MethodHandle handle$0() {
		Linkage$ site = Linkage$.cells.get(1);
		if (site == null) {
		try {
			site = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(1, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(1, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$0() {
		Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, ptypes);
	}
	
		private static MethodType type$1() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$1.class};
		return MethodType.methodType(void.class, ptypes);
	}
	
	private static MethodHandle handle$1() {
		Linkage$ site = Linkage$.cells.get(2);
		if (site == null) {
		try {
			// findSpecial binds this exact private method with no virtual dispatch. Because the
			// receiver becomes a leading parameter, the handle's type is
			// (AppWidgetHostView$1)void, matching type$1.
			site = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AppWidgetHostView$1.class, "$$robo$$android_appwidget_AppWidgetHostView_1$__constructor__", type$2(), AppWidgetHostView$1.class), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(2, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(2, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$2() {
		Class<?>[] ptypes = new Class<?>[] {};
		return MethodType.methodType(void.class, ptypes);
	}
	
		private static boolean site$1(AppWidgetHostView$1 instance,Class claz) {
		Linkage$ site = Linkage$.cells.get(3);
		if (site == null) {
		    try {
			site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onLoadClass", type$3(), handle$2(), 0), null);
		    } catch (LinkageError t) {
			site = Linkage$.keep(3, null, t);
		    }
		}
		try {
		// invokeExact needs exactly (AppWidgetHostView$1, Class)boolean. Linkage$.site already
		// compared the target against type$3 when linking.
		return (boolean) ((CallSite) site.get()).getTarget().invokeExact(instance,claz);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
		private static MethodType type$3() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$1.class, Class.class};
		return MethodType.methodType(boolean.class, ptypes);
	}
	
	private static MethodHandle handle$2() {
		Linkage$ site = Linkage$.cells.get(4);
		if (site == null) {
		try {
			site = Linkage$.keep(4, MethodHandles.lookup().findSpecial(AppWidgetHostView$1.class, "$$robo$$android_appwidget_AppWidgetHostView_1$onLoadClass", type$4(), AppWidgetHostView$1.class), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(4, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(4, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$4() {
		Class<?>[] ptypes = new Class<?>[] {Class.class};
		return MethodType.methodType(boolean.class, ptypes);
	}
	
		private static Object site$2(AppWidgetHostView$1 instance) {
		Linkage$ site = Linkage$.cells.get(5);
		if (site == null) {
		    try {
			// This uses the three-argument bootstrapInit with no default handle. The result of the
			// site becomes __robo_data__.
			site = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
		    } catch (LinkageError t) {
			site = Linkage$.keep(5, null, t);
		    }
		}
		try {
		return (Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
	private static MethodHandle handle$3() {
		Linkage$ site = Linkage$.cells.get(6);
		if (site == null) {
		try {
			site = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(6, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(6, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$5() {
		Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, ptypes);
	}
	
		private static MethodType type$6() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$1.class};
		return MethodType.methodType(Object.class, ptypes);
	}
	
/**
 * Each entry holds either a linked value or the LinkageError from linking. The seven cells match
 * indices 0 through 6 used above.
 */
private static final class Linkage$ {
	
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
	
	final Object value;
	final LinkageError error;
	
	Linkage$(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	
	static Linkage$ keep(int cell, Object value, LinkageError error) {
		// compareAndSet installs only into an empty cell. The read back returns the entry that
		// won, and a losing thread drops its own.
		cells.compareAndSet(cell, null, new Linkage$(value, error));
		return cells.get(cell);
	}
	
	Object get() {
		if (error != null) {
		throw error;
		}
		return value;
	}

		static Object site(MethodHandle handle, Object... params) {
		try {
			Object site = handle.invokeWithArguments(params);
			if (!(site instanceof CallSite)) {
				throw new ClassCastException();
			}
			// The target must have exactly the requested type in params[2]. For example, a site
			// returning (Object)Object for a (AppWidgetHostView$1)void request throws
			// WrongMethodTypeException.
			if (!((CallSite) site).getTarget().type().equals(params[2])) {
				throw new WrongMethodTypeException();
			}
			return site;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static Object constant(MethodHandle handle, Object... params) {
		try {
			if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			return MethodHandles.identity((Class<?>) params[2]).invoke(handle.invokeWithArguments(params));
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

  /**
   * Converts a reflective exception into the matching LinkageError, with the same message. For
   * example, NoSuchMethodException becomes NoSuchMethodError, and an unmatched type becomes
   * IncompatibleClassChangeError. An existing LinkageError cause is returned as it is.
   */
  static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError) {
      return (LinkageError) cause.getCause();
    }
    LinkageError t = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException) {
      t = new IllegalAccessError(cause.getMessage());
    }
    if (cause instanceof NoSuchMethodException) {
      t = new NoSuchMethodError(cause.getMessage());
    }
    if (cause instanceof NoSuchFieldException) {
      t = new NoSuchFieldError(cause.getMessage());
    }
    // The chained cause is the exception's own cause when there is one, otherwise the exception
    // itself.
    t.initCause(cause.getCause() == null ? cause : cause.getCause());
    return t;
  }

 /**
  * T is inferred as an unchecked type at each call, so any Throwable, checked or not, is thrown
  * without wrapping or a throws clause.
  */
 static <T extends Throwable> RuntimeException pass(Throwable t)throws T {throw (T) t;}
  }
}
