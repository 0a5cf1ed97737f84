/*
 * Rebuilds Uri objects from a Parcel by reading a leading int tag and dispatching to the reader of
 * the matching Uri subtype, and also allocates Uri arrays. Each public entry point and the
 * constructor reach that logic only through a CallSite linked on first use by
 * InvokeDynamicSupport, whose bootstrap receives a findSpecial handle to the private $$robo$$
 * body. The linked CallSites, bootstrap handles and body handles live in nine static Linkage slots
 * shared by every instance, and a failed link is kept and rethrown. The constructor sets
 * __robo_data__ through the initializing call site before running the constructor call site.
 */
package android.net;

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
 * Acts as the Parcelable.Creator for Uri, where null is a valid result of createFromParcel;
 * ShadowedObject gives access to the per-instance data slot.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Uri$1 implements Parcelable.Creator<Uri>, ShadowedObject {
	/**
	 * Filled once by $$robo$init from the initializing call site in slot 7, and read back by
	 * $$robo$getData.
	 */
	public transient Object __robo_data__;
	/**
	 * Reads exactly one int tag before dispatching, so the writer must have put that tag first.
	 * Each readFrom then consumes the rest of that Uri from the current Parcel position. A tag
	 * equal to Uri.NULL_TYPE_ID returns null without reading further.
	 */
	private final Uri $$robo$$android_net_Uri_1$createFromParcel(Parcel in) { int type = in.readInt();
	    switch (type) {
	      case Uri.NULL_TYPE_ID: return null;
	      case Uri.StringUri.TYPE_ID: return Uri.StringUri.readFrom(in);
	      case Uri.OpaqueUri.TYPE_ID: return Uri.OpaqueUri.readFrom(in);
	      case Uri.HierarchicalUri.TYPE_ID: return Uri.HierarchicalUri.readFrom(in);
	    }
	    // Any tag not matched above, such as one from a misaligned Parcel, ends here. The tag
	    // value goes into the message so the mismatch can be traced.
	    throw new IllegalArgumentException("Unknown URI type: " + type);
	  }
	/**
	 * Holds the body behind newArray: a size of 0 gives an empty array, and a negative size throws
	 * NegativeArraySizeException.
	 */
	private final Uri[] $$robo$$android_net_Uri_1$newArray(int size) { return new Uri[size]; }
	/**
	 * Empty constructor body, reached only through the handle in slot 2.
	 */
	private void $$robo$$android_net_Uri_1$__constructor__() { }
	private void __constructor__() { $$robo$$android_net_Uri_1$__constructor__(); }
	/**
	 * Data comes first, then the constructor call site. The first instance triggers linking for
	 * both, and a link failure surfaces here as an Error.
	 */
	Uri$1() { this.$$robo$init(); initConstructor(this); }
	/**
	 * Goes through the call site in slot 3; a null from the NULL_TYPE_ID case passes straight back
	 * to the caller.
	 */
	@Override() public Uri createFromParcel(Parcel parcel) { return callCreateFromParcel(this, parcel); }
	@Override() public Uri[] newArray(int i) { return callNewArray(this, i); }
	/**
	 * The null guard keeps existing data on a repeat call instead of running the initializing call
	 * site again.
	 */
	protected void $$robo$init() {
	    if (__robo_data__ == null) {
	      __robo_data__ = initData(this);
	    }
	  }
	public Object $$robo$getData() { return __robo_data__; }
	/**
	 * On first use, links slot 0 by handing bootstrap the lookup, the name __constructor__, the
	 * type (Uri$1)void, the body handle from slot 2 and a trailing 0.
	 */
	private static void initConstructor(Uri$1 robo$instance) {
	    Linkage link = Linkage.cells.get(0);
	    if (link == null) {
	      try {
	        link =
	            Linkage.keep(
	                0,
	                Linkage.link(
	                    bootstrapHandle(),
	                    MethodHandles.lookup(),
	                    "__constructor__",
	                    initConstructorType(),
	                    constructorHandle(),
	                    0),
	                null);
	      } catch (LinkageError error) {
	        // Stores the error so every later construction rethrows it from link.get() rather than
	        // linking again.
	        link = Linkage.keep(0, null, error);
	      }
	    }
	    // invokeExact needs the exact static type (Uri$1)void, which Linkage.link has already
	    // confirmed for the target.
	    try {
	      ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	/**
	 * Resolves InvokeDynamicSupport.bootstrap once into slot 1 for the linking in slots 0, 3 and
	 * 5. Reflective failures become LinkageErrors through Linkage.failure.
	 */
	private static MethodHandle bootstrapHandle() {
	    Linkage link = Linkage.cells.get(1);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
	        link = Linkage.keep(1, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(1, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(1, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType bootstrapType() {
	    return MethodType.methodType(
	        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	  }
	private static MethodType initConstructorType() {
	    return MethodType.methodType(void.class, Uri$1.class);
	  }
	/**
	 * Using findSpecial with Uri$1 as the special caller binds the private body directly, and its
	 * handle type becomes (Uri$1)void once the receiver is prepended.
	 */
	private static MethodHandle constructorHandle() {
	    Linkage link = Linkage.cells.get(2);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                Uri$1.class,
	                "$$robo$$android_net_Uri_1$__constructor__",
	                noArgsVoidType(),
	                Uri$1.class);
	        link = Linkage.keep(2, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(2, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(2, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType noArgsVoidType() { return MethodType.methodType(void.class); }
	/**
	 * Links slot 3 like initConstructor. The (Uri) cast fixes the exact invocation type (Uri$1,
	 * Parcel)Uri, and dropping it would make invokeExact throw WrongMethodTypeException.
	 */
	private static Uri callCreateFromParcel(Uri$1 robo$instance, Parcel parcel) {
	    Linkage link = Linkage.cells.get(3);
	    if (link == null) {
	      try {
	        link =
	            Linkage.keep(
	                3,
	                Linkage.link(
	                    bootstrapHandle(),
	                    MethodHandles.lookup(),
	                    "createFromParcel",
	                    createFromParcelType(),
	                    createFromParcelHandle(),
	                    0),
	                null);
	      } catch (LinkageError error) {
	        link = Linkage.keep(3, null, error);
	      }
	    }
	    try {
	      return (Uri)
	          ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance, parcel);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	private static MethodType createFromParcelType() {
	    return MethodType.methodType(Uri.class, Uri$1.class, Parcel.class);
	  }
	/**
	 * Worked type: parcelType is (Parcel)Uri, and the receiver prepended by findSpecial gives
	 * (Uri$1, Parcel)Uri, which equals createFromParcelType.
	 */
	private static MethodHandle createFromParcelHandle() {
	    Linkage link = Linkage.cells.get(4);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                Uri$1.class,
	                "$$robo$$android_net_Uri_1$createFromParcel",
	                parcelType(),
	                Uri$1.class);
	        link = Linkage.keep(4, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(4, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(4, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType parcelType() { return MethodType.methodType(Uri.class, Parcel.class); }
	/**
	 * Slot 5 links newArray with the exact type (Uri$1, int)Uri[], so the size stays a primitive
	 * int and the result is cast to Uri[].
	 */
	private static Uri[] callNewArray(Uri$1 robo$instance, int size) {
	    Linkage link = Linkage.cells.get(5);
	    if (link == null) {
	      try {
	        link =
	            Linkage.keep(
	                5,
	                Linkage.link(
	                    bootstrapHandle(),
	                    MethodHandles.lookup(),
	                    "newArray",
	                    newArrayType(),
	                    newArrayHandle(),
	                    0),
	                null);
	      } catch (LinkageError error) {
	        link = Linkage.keep(5, null, error);
	      }
	    }
	    try {
	      return (Uri[])
	          ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance, size);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	private static MethodType newArrayType() {
	    return MethodType.methodType(Uri[].class, Uri$1.class, int.class);
	  }
	private static MethodHandle newArrayHandle() {
	    Linkage link = Linkage.cells.get(6);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                Uri$1.class,
	                "$$robo$$android_net_Uri_1$newArray",
	                sizeArrayType(),
	                Uri$1.class);
	        link = Linkage.keep(6, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(6, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(6, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType sizeArrayType() { return MethodType.methodType(Uri[].class, int.class); }
	/**
	 * Slot 7 calls the three-argument bootstrapInit with only the lookup, the name initializing
	 * and the type (Uri$1)Object, with no body handle; the result becomes __robo_data__.
	 */
	private static Object initData(Uri$1 robo$instance) {
	    Linkage link = Linkage.cells.get(7);
	    if (link == null) {
	      try {
	        link =
	            Linkage.keep(
	                7,
	                Linkage.link(
	                    bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()),
	                null);
	      } catch (LinkageError error) {
	        link = Linkage.keep(7, null, error);
	      }
	    }
	    try {
	      return (Object) ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	/**
	 * Slot 8 caches the bootstrapInit handle, with lookup failures mapped to Errors just as in
	 * bootstrapHandle.
	 */
	private static MethodHandle bootstrapInitHandle() {
	    Linkage link = Linkage.cells.get(8);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
	        link = Linkage.keep(8, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(8, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(8, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType bootstrapInitType() {
	    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	  }
	private static MethodType initDataType() { return MethodType.methodType(Object.class, Uri$1.class); }
	// One slot per linked call site or handle; a failed link is stored and rethrown on every use.
	private static final class Linkage {
		/**
		 * One entry per index from 0 to 8, each written at most once. Each helper hard-codes its
		 * index, so indices must stay distinct.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;
		static Linkage keep(int index, Object value, LinkageError error) {
			// Only an empty slot is filled. Under a race the first stored entry wins, and all
			// callers share it, value or error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		/**
		 * A cached error is thrown again on every call, so a failed link never retries.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * arguments[2] is the MethodType the caller will use with invokeExact. Errors pass through
		 * as they are, and any other Throwable is wrapped in BootstrapMethodError, as the JVM does
		 * for failed bootstrap methods.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// A target typed, for example, (Uri$1, Parcel)Object instead of (Uri$1, Parcel)Uri
				// is refused here, before any invokeExact can run.
				if (!(((CallSite) result).getTarget().type().equals(arguments[2]))) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * Turns a reflective lookup failure into the LinkageError a direct link would raise, such
		 * as NoSuchMethodException into NoSuchMethodError, defaulting to
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
		 * unchanged.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// Attaches the underlying cause, or the exception itself when it has none, so the
			// failing lookup stays visible in the trace.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		/**
		 * Rethrows t through an unchecked generic cast without wrapping it; the RuntimeException
		 * return type lets callers write throw pass(err).
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
