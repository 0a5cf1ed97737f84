/*
 * Creates NetworkStatsHistory objects from a Parcel and allocates arrays of them, but every entry
 * point reaches that logic through a CallSite that is linked on first use. The public
 * createFromParcel and newArray, and the constructor, each forward to a static call* helper. On
 * first use that helper asks InvokeDynamicSupport.bootstrap for a CallSite, passing a findSpecial
 * handle to the matching private $$robo$$ body, and then invokes the CallSite's target exactly.
 * The nested Linkage class keeps every CallSite, bootstrap handle and body handle in one of nine
 * static slots shared by all instances. The constructor fills __robo_data__ through the
 * initializing call site before it runs the constructor call site.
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
 * Acts as the Parcelable.Creator for NetworkStatsHistory, and exposes per-instance data through
 * ShadowedObject's $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkStatsHistory$1 implements Parcelable.Creator<NetworkStatsHistory>, ShadowedObject {
	/**
	 * Holds the per-instance object returned by the initializing call site in slot 7; $$robo$init
	 * fills it only while it is still null.
	 */
	public transient Object __robo_data__;
	/**
	 * Holds the body behind createFromParcel: it hands the whole Parcel to the
	 * NetworkStatsHistory(Parcel) constructor. Here it is reached only through the handle in slot
	 * 4.
	 */
	private final NetworkStatsHistory $$robo$$android_net_NetworkStatsHistory_1$createFromParcel(Parcel in) { return new NetworkStatsHistory(in); }
	/**
	 * Holds the body behind newArray: a size of 0 gives an empty array, and a negative size makes
	 * the allocation throw NegativeArraySizeException.
	 */
	private final NetworkStatsHistory[] $$robo$$android_net_NetworkStatsHistory_1$newArray(int size) { return new NetworkStatsHistory[size]; }
	/**
	 * Empty constructor body, reached through the handle in slot 2 when initConstructor runs.
	 */
	private void $$robo$$android_net_NetworkStatsHistory_1$__constructor__() { }
	private void __constructor__() { $$robo$$android_net_NetworkStatsHistory_1$__constructor__(); }
	/**
	 * Sets __robo_data__ first, then runs the constructor call site with this instance. Both steps
	 * link lazily, so the first instance created pays the linking cost, and any link failure
	 * surfaces here as an Error.
	 */
	NetworkStatsHistory$1() { this.$$robo$init(); initConstructor(this); }
	/**
	 * Goes through the call site in slot 3 rather than the body, so the target that bootstrap
	 * installed decides the result.
	 */
	@Override() public NetworkStatsHistory createFromParcel(Parcel parcel) { return callCreateFromParcel(this, parcel); }
	@Override() public NetworkStatsHistory[] newArray(int i) { return callNewArray(this, i); }
	/**
	 * The null guard makes a repeat call keep the existing data instead of running the
	 * initializing call site again.
	 */
	protected void $$robo$init() {
	    if (__robo_data__ == null) {
	      __robo_data__ = initData(this);
	    }
	  }
	public Object $$robo$getData() { return __robo_data__; }
	/**
	 * Links slot 0 on first use. Bootstrap receives the lookup, the name __constructor__, the type
	 * (NetworkStatsHistory$1)void, the body handle from slot 2 and a trailing 0. It must return a
	 * CallSite of exactly that type.
	 */
	private static void initConstructor(NetworkStatsHistory$1 robo$instance) {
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
	        // Stores the failure so later constructions rethrow the same error from link.get()
	        // without linking again; keep may instead return an entry another thread stored first.
	        link = Linkage.keep(0, null, error);
	      }
	    }
	    // invokeExact needs the call's static type to match the target exactly: one
	    // NetworkStatsHistory$1 argument and a void result, which Linkage.link has already
	    // checked.
	    try {
	      ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance);
	    } catch (Throwable err) {
	      // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only
	      // satisfies Java's flow rules, since pass never returns.
	      throw Linkage.pass(err);
	    }
	  }
	/**
	 * Resolves the static InvokeDynamicSupport.bootstrap method once and shares it through slot 1
	 * with the linking in slots 0, 3 and 5. Linkage.failure turns reflective failures into the
	 * matching LinkageError, so callers only see Errors.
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
	/**
	 * This is the five-parameter bootstrap shape (lookup, name, type, a MethodHandle and an int),
	 * which matches the argument lists passed to Linkage.link.
	 */
	private static MethodType bootstrapType() {
	    return MethodType.methodType(
	        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	  }
	private static MethodType initConstructorType() {
	    return MethodType.methodType(void.class, NetworkStatsHistory$1.class);
	  }
	/**
	 * Using findSpecial with this class as the special caller gives a direct, non-virtual handle
	 * to the private body. The handle's type gains the receiver first and becomes
	 * (NetworkStatsHistory$1)void.
	 */
	private static MethodHandle constructorHandle() {
	    Linkage link = Linkage.cells.get(2);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                NetworkStatsHistory$1.class,
	                "$$robo$$android_net_NetworkStatsHistory_1$__constructor__",
	                noArgsVoidType(),
	                NetworkStatsHistory$1.class);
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
	 * Follows the same linking pattern as initConstructor, in slot 3. The cast to
	 * NetworkStatsHistory is part of the exact invocation type (NetworkStatsHistory$1,
	 * Parcel)NetworkStatsHistory; without it invokeExact would see an Object return and throw
	 * WrongMethodTypeException.
	 */
	private static NetworkStatsHistory callCreateFromParcel(NetworkStatsHistory$1 robo$instance, Parcel parcel) {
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
	      return (NetworkStatsHistory)
	          ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance, parcel);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	private static MethodType createFromParcelType() {
	    return MethodType.methodType(NetworkStatsHistory.class, NetworkStatsHistory$1.class, Parcel.class);
	  }
	/**
	 * Worked type: parcelType is (Parcel)NetworkStatsHistory, and findSpecial prepends the
	 * receiver to give (NetworkStatsHistory$1, Parcel)NetworkStatsHistory, which equals
	 * createFromParcelType.
	 */
	private static MethodHandle createFromParcelHandle() {
	    Linkage link = Linkage.cells.get(4);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                NetworkStatsHistory$1.class,
	                "$$robo$$android_net_NetworkStatsHistory_1$createFromParcel",
	                parcelType(),
	                NetworkStatsHistory$1.class);
	        link = Linkage.keep(4, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(4, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(4, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType parcelType() { return MethodType.methodType(NetworkStatsHistory.class, Parcel.class); }
	/**
	 * Slot 5 links newArray. The size stays a primitive int, and the array cast keeps the exact
	 * type (NetworkStatsHistory$1, int)NetworkStatsHistory[].
	 */
	private static NetworkStatsHistory[] callNewArray(NetworkStatsHistory$1 robo$instance, int size) {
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
	      return (NetworkStatsHistory[])
	          ((MethodHandle) ((CallSite) link.get()).getTarget()).invokeExact(robo$instance, size);
	    } catch (Throwable err) {
	      throw Linkage.pass(err);
	    }
	  }
	private static MethodType newArrayType() {
	    return MethodType.methodType(NetworkStatsHistory[].class, NetworkStatsHistory$1.class, int.class);
	  }
	private static MethodHandle newArrayHandle() {
	    Linkage link = Linkage.cells.get(6);
	    if (link == null) {
	      try {
	        MethodHandles.Lookup lookup = MethodHandles.lookup();
	        MethodHandle handle =
	            lookup.findSpecial(
	                NetworkStatsHistory$1.class,
	                "$$robo$$android_net_NetworkStatsHistory_1$newArray",
	                sizeArrayType(),
	                NetworkStatsHistory$1.class);
	        link = Linkage.keep(6, handle, null);
	      } catch (ReflectiveOperationException error) {
	        link = Linkage.keep(6, null, Linkage.failure(error));
	      } catch (LinkageError error) {
	        link = Linkage.keep(6, null, error);
	      }
	    }
	    return (MethodHandle) link.get();
	  }
	private static MethodType sizeArrayType() { return MethodType.methodType(NetworkStatsHistory[].class, int.class); }
	/**
	 * Slot 7 uses the three-argument bootstrapInit with only the lookup, the name initializing and
	 * the type (NetworkStatsHistory$1)Object, so no body handle is supplied. The Object it returns
	 * becomes __robo_data__.
	 */
	private static Object initData(NetworkStatsHistory$1 robo$instance) {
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
	 * Slot 8 holds the bootstrapInit handle, resolved once and mapped to Errors in the same way as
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
	private static MethodType initDataType() { return MethodType.methodType(Object.class, NetworkStatsHistory$1.class); }
	// One slot per linked call site or handle; a failed link is stored and rethrown on every use.
	private static final class Linkage {
		/**
		 * Nine slots, indices 0 to 8, each filled at most once. Every helper hard-codes its own
		 * index, so a new helper needs a larger array and an index no other helper uses.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;
		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet fills only an empty slot. When threads race, the first stored entry
			// wins, and every caller gets that same Linkage back, whether it holds a value or an
			// error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		/**
		 * Rethrows the cached error on each use, so a failed link fails every later call the same
		 * way instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * The arguments are lookup, name, type and any extras, so arguments[2] is the MethodType
		 * the caller will invoke with. Errors pass through unchanged; any other Throwable is
		 * wrapped in BootstrapMethodError, as the JVM reports failed bootstrap methods.
		 */
		static Object link(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// A target whose type differs, for example (Object)void instead of
				// (NetworkStatsHistory$1)void, is rejected here instead of failing later inside
				// invokeExact.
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
		 * Maps a reflective lookup failure to the Error a direct link would raise:
		 * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
		 * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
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
			// Keeps the underlying cause, or the exception itself when it has none, so the trace
			// still shows which lookup failed.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}
		/**
		 * Throws t through an unchecked generic cast, so checked throwables escape without
		 * wrapping. The RuntimeException return type lets callers write throw pass(err).
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
