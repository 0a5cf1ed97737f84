/*
 * Implements the Parcelable.Creator that rebuilds AppWidgetHostView.ParcelableSparseArray objects
 * from a Parcel and allocates arrays of them. The real work sits in the private $$robo$$
 * createFromParcel and newArray methods. The public constructor, createFromParcel and newArray
 * reach them only through CallSites from InvokeDynamicSupport.bootstrap, with those private
 * methods as default targets. The constructor first stores the result of the "initializing" site
 * in __robo_data__, then dispatches its body. Linked sites, handles and linkage errors are cached
 * once per index in the shared Linkage$.cells array, so each site is linked at most once per cell
 * and a failure is rethrown unchanged on every later call.
 */
package android.appwidget;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AppWidgetHostView$ParcelableSparseArray$1
	implements Parcelable.Creator<AppWidgetHostView.ParcelableSparseArray>, ShadowedObject 
 {
	private void $$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$__constructor__(){}
	private final AppWidgetHostView.ParcelableSparseArray $$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$createFromParcel(Parcel source){
					// Starts empty. It is filled only from the parcel, so a count of zero yields
					// an empty array.
					AppWidgetHostView.ParcelableSparseArray array = new AppWidgetHostView.ParcelableSparseArray(null);
		// The array class's own loader resolves the Parcelable classes named in the parcel. This
		// lets entries of classes from that loader be rebuilt.
		ClassLoader cl = array.getClass().getClassLoader();
		// The layout is one int count, then count pairs of an int index and a parcelable. For
		// example, 2, 5, P1, 9, P2 gives entries 5 to P1 and 9 to P2. A negative count skips the
		// loop and returns an empty array.
		int count = source.readInt();
		for (int i = 0; i < count; i++) {
		    int index = source.readInt();
		    // Reads must stay in the same order as the pairs were written. Reading the parcelable
		    // before its index would shift every later value.
		    Parcelable parcelable = source.readParcelable(cl);
		    array.put(index, parcelable);
		}
		return array;
	}
	private final AppWidgetHostView.ParcelableSparseArray [] $$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$newArray(int size){
		// Allocates an array of null slots for the Creator contract. A negative size throws
		// NegativeArraySizeException.
		return new AppWidgetHostView.ParcelableSparseArray[size];
	}
	private void __constructor__(){
		$$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$__constructor__();
		
	}

    /**
     * $$robo$init must come before site$0 so that __robo_data__ exists before the constructor body
     * is dispatched.
     */
    AppWidgetHostView$ParcelableSparseArray$1 () {
		$$robo$init();
		site$0(this);
    }
    
	@Override
	public  AppWidgetHostView.ParcelableSparseArray createFromParcel (Parcel source) {
		// Delegates to site$1. By default its call site target is the private $$robo$$
		// createFromParcel.
		return site$1(this,source);
	}

	@Override
	public  AppWidgetHostView.ParcelableSparseArray [] newArray (int size) {
		// Delegates to site$2, whose default target is the private $$robo$$ newArray.
		return site$2(this,size);
	}

	/**
	 * Stores what the "initializing" call site returned. It is null before $$robo$init and is left
	 * out of Java serialization.
	 */
	public transient  Object __robo_data__;
	
	 protected void $$robo$init() {
	    if (__robo_data__ == null) {
	        __robo_data__ = site$3(this );
	    }
	}
	
	public Object $$robo$getData() {
	    return __robo_data__;
	}
			
	
	/**
	 * Cell 0 caches the constructor call site. Concurrent first calls both use the entry keep
	 * stored first.
	 */
	private static void site$0(AppWidgetHostView$ParcelableSparseArray$1 instance) {
		Linkage$ site = Linkage$.cells.get(0);
		if (site == null) {
		    try {
			// The bootstrap receives the lookup, the name, the type
			// (AppWidgetHostView$ParcelableSparseArray$1)void, the direct handle from handle$1 as
			// default target, and the flag 0.
			site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
		    } catch (LinkageError t) {
			// The link failure is cached, so each later construction rethrows the same
			// LinkageError without trying to link again.
			site = Linkage$.keep(0, null, t);
		    }
		}
		try {
		((CallSite) site.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
	private static MethodHandle handle$0() {
		Linkage$ site = Linkage$.cells.get(1);
		if (site == null) {
		try {
			// Cell 1 is shared by site$0, site$1 and site$2, so the bootstrap method is looked up
			// at most once. A lookup failure becomes the matching LinkageError via failure.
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
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$ParcelableSparseArray$1.class};
		return MethodType.methodType(void.class, ptypes);
	}
	
	private static MethodHandle handle$1() {
		Linkage$ site = Linkage$.cells.get(2);
		if (site == null) {
		try {
			// findSpecial binds the private method directly, and the receiver becomes its first
			// parameter. The handle's type is therefore the instance type to void, equal to
			// type$1.
			site = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AppWidgetHostView$ParcelableSparseArray$1.class, "$$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$__constructor__", type$2(), AppWidgetHostView$ParcelableSparseArray$1.class), null);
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
	
		private static AppWidgetHostView.ParcelableSparseArray   site$1(AppWidgetHostView$ParcelableSparseArray$1 instance,Parcel source) {
		Linkage$ site = Linkage$.cells.get(3);
		if (site == null) {
		    try {
			// The name "createFromParcel" and type$3, which is the instance plus Parcel to the
			// array type, go to the same bootstrap. Linkage$.site rejects a target of any other
			// type.
			site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0), null);
		    } catch (LinkageError t) {
			site = Linkage$.keep(3, null, t);
		    }
		}
		try {
		// invokeExact needs exactly the (instance, Parcel) to ParcelableSparseArray type, which
		// the cast on the result supplies.
		return (AppWidgetHostView.ParcelableSparseArray  ) ((CallSite) site.get()).getTarget().invokeExact(instance,source);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
		private static MethodType type$3() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$ParcelableSparseArray$1.class, Parcel.class};
		return MethodType.methodType(AppWidgetHostView.ParcelableSparseArray  .class, ptypes);
	}
	
	private static MethodHandle handle$2() {
		Linkage$ site = Linkage$.cells.get(4);
		if (site == null) {
		try {
			// The type gains the receiver, giving (instance, Parcel) to array. That matches
			// type$3, which Linkage$.site checks.
			site = Linkage$.keep(4, MethodHandles.lookup().findSpecial(AppWidgetHostView$ParcelableSparseArray$1.class, "$$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$createFromParcel", type$4(), AppWidgetHostView$ParcelableSparseArray$1.class), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(4, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(4, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$4() {
		Class<?>[] ptypes = new Class<?>[] {Parcel.class};
		return MethodType.methodType(AppWidgetHostView.ParcelableSparseArray  .class, ptypes);
	}
	
		private static AppWidgetHostView.ParcelableSparseArray []   site$2(AppWidgetHostView$ParcelableSparseArray$1 instance,int size) {
		Linkage$ site = Linkage$.cells.get(5);
		if (site == null) {
		    try {
			// The name "newArray" and type$5, which is the instance plus int to the array type,
			// are linked into cell 5. handle$3 supplies the default target.
			site = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
		    } catch (LinkageError t) {
			site = Linkage$.keep(5, null, t);
		    }
		}
		try {
		return (AppWidgetHostView.ParcelableSparseArray []  ) ((CallSite) site.get()).getTarget().invokeExact(instance,size);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
		private static MethodType type$5() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$ParcelableSparseArray$1.class, int.class};
		return MethodType.methodType(AppWidgetHostView.ParcelableSparseArray [].class, ptypes);
	}
	
	private static MethodHandle handle$3() {
		Linkage$ site = Linkage$.cells.get(6);
		if (site == null) {
		try {
			// findSpecial on the private newArray yields (instance, int) to array, matching
			// type$5.
			site = Linkage$.keep(6, MethodHandles.lookup().findSpecial(AppWidgetHostView$ParcelableSparseArray$1.class, "$$robo$$android_appwidget_AppWidgetHostView_ParcelableSparseArray_1$newArray", type$6(), AppWidgetHostView$ParcelableSparseArray$1.class), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(6, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(6, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$6() {
		Class<?>[] ptypes = new Class<?>[] {int.class};
		return MethodType.methodType(AppWidgetHostView.ParcelableSparseArray [].class, ptypes);
	}
	
		private static Object site$3(AppWidgetHostView$ParcelableSparseArray$1 instance) {
		Linkage$ site = Linkage$.cells.get(7);
		if (site == null) {
		    try {
			// bootstrapInit takes only the lookup, name and type, with no default handle. Its
			// site's result fills __robo_data__.
			site = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
		    } catch (LinkageError t) {
			site = Linkage$.keep(7, null, t);
		    }
		}
		try {
		return (Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
		throw(Linkage$.pass(t));
		}
	}
	
	private static MethodHandle handle$4() {
		Linkage$ site = Linkage$.cells.get(8);
		if (site == null) {
		try {
			// Cell 8 caches InvokeDynamicSupport.bootstrapInit. type$7 must match its
			// three-parameter signature, or findStatic fails.
			site = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
		} catch(ReflectiveOperationException roe) {
			site = Linkage$.keep(8, null, Linkage$.failure(roe));
		} catch(LinkageError le) {
			site = Linkage$.keep(8, null, le);
		}
		}
		return (MethodHandle) site.get();
	}
	
	private static MethodType type$7() {
		Class<?>[] ptypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, ptypes);
	}
	
		private static MethodType type$8() {
		Class<?>[] ptypes = new Class<?>[] {AppWidgetHostView$ParcelableSparseArray$1.class};
		return MethodType.methodType(Object.class, ptypes);
	}
	
/**
 * Each cached entry holds either a value or a LinkageError, never used together. get rethrows the
 * error or returns the value.
 */
private static final class Linkage$ {
	
		/**
		 * Nine cells, one for each index 0 through 8 read by the site and handle methods above.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
	
	final Object value;
	final LinkageError error;
	
	Linkage$(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	
	static Linkage$ keep(int cell, Object value, LinkageError error) {
		// Only the first entry stored in a cell sticks. Reading back gives every racing thread
		// that same entry.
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
			// params[2] is the requested MethodType. A bootstrap that returns a site of another
			// type fails here with WrongMethodTypeException, which is then wrapped.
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
   * Maps each reflective exception to its LinkageError twin, keeping the message. For example,
   * IllegalAccessException becomes IllegalAccessError, and a cause that is already a LinkageError
   * is returned directly.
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
    // Chains the underlying cause when there is one, otherwise the reflective exception itself, so
    // the stack trace keeps the lookup failure.
    t.initCause(cause.getCause() == null ? cause : cause.getCause());
    return t;
  }

 /**
  * The generic T lets a checked Throwable escape without a throws clause. The returned
  * RuntimeException is never produced, because the method always throws.
  */
 static <T extends Throwable> RuntimeException pass(Throwable t)throws T {throw (T) t;}
  }
}
