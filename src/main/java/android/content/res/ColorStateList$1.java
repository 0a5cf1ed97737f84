/*
 * Builds ColorStateList objects from a Parcel and allocates ColorStateList arrays, as the
 * Parcelable.Creator for that type. The constructor, newArray and createFromParcel do not run
 * their bodies directly; each goes through a lazily linked CallSite. Each invoke helper asks a
 * Robolectric InvokeDynamicSupport bootstrap method for a CallSite, passing a findSpecial handle
 * to the matching private $$robo$$ body, and caches the outcome in one slot of the shared
 * Linkage.cells array. The constructor first fills __robo_data__ through a separate bootstrapInit
 * site, then dispatches the constructor body. A failed link is cached too, so later calls rethrow
 * the same LinkageError.
 */
package android.content.res;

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

@DoNotMock(
	value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ColorStateList$1 implements Parcelable.Creator<ColorStateList>, ShadowedObject {
	/**
	 * Holds the value returned by the bootstrapInit call site, set by $$robo$init and returned by
	 * $$robo$getData. Being transient, Java serialization skips it.
	 */
	public transient Object __robo_data__;

	private void $$robo$$android_content_res_ColorStateList_1$__constructor__() {
	}

	private final ColorStateList[] $$robo$$android_content_res_ColorStateList_1$newArray(final int size) {
		return new ColorStateList[size];
	}

	/**
	 * Reads this layout: an int count N, then N int arrays as the state specs, then one int array
	 * of colors. For N = 2 it reads two spec arrays and then the colors array, so the writer must
	 * use the same order. With N = 0 the spec array is empty but colors are still read. A negative
	 * N makes new int[N][] throw NegativeArraySizeException.
	 */
	private final ColorStateList $$robo$$android_content_res_ColorStateList_1$createFromParcel(final Parcel source) {
		int N = source.readInt();
		final int[][] stateSpecs = new int[N][];
		int i = 0;

		while (i < N){
			stateSpecs[i] = source.createIntArray();
			++i;
		}

		int[] colors = source.createIntArray();
		return new ColorStateList(stateSpecs, colors);
	}

	private void __constructor__() {
		$$robo$$android_content_res_ColorStateList_1$__constructor__();
	}

	/**
	 * Runs $$robo$init first, so __robo_data__ is already set before the constructor call site
	 * runs the body.
	 */
	ColorStateList$1() {
		this.$$robo$init();
		invokeConstructor(this);
	}

	@Override
	public ColorStateList[] newArray(int size) {
		return invokeNewArray(this, size);
	}

	@Override
	public ColorStateList createFromParcel(Parcel parcel) {
		return invokeCreateFromParcel(this, parcel);
	}

	protected void $$robo$init() {
		// Assigns only while the field is still null, so a second call keeps the first value and
		// does not query the call site again.
		if (this.__robo_data__ == null) {
			this.__robo_data__ = invokeInit(this);
		}

	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	/**
	 * Slot 0 caches the constructor CallSite. On first use it is linked through the bootstrap
	 * handle with the name __constructor__, the site type (ColorStateList$1)void, the handle to
	 * the private body and the int 0. A LinkageError from linking is stored in place of the site.
	 */
	private static void invokeConstructor(ColorStateList$1 instance) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}

		// linked.get() rethrows a cached LinkageError. Any throwable from the target, checked or
		// not, leaves through Linkage.pass unchanged.
		try {
			CallSite _robo_site = (CallSite)linked.get();
			_robo_site.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 holds the InvokeDynamicSupport.bootstrap handle that the constructor, newArray and
	 * createFromParcel sites share. A failed lookup is converted by Linkage.failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	/**
	 * Signature used to look up the bootstrap method: a lookup, a name, a site type, a body handle
	 * and an int.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
	}

	private static MethodType constructorType() {
		return MethodType.methodType(Void.TYPE, ColorStateList$1.class);
	}

	/**
	 * findSpecial with ColorStateList$1 as special caller binds exactly this private body and
	 * prepends the receiver. The handle's type is therefore (ColorStateList$1)void, which matches
	 * constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage _robo_cell = Linkage.cells.get(2);
		if (_robo_cell == null) {
			try {
				_robo_cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(ColorStateList$1.class, "$$robo$$android_content_res_ColorStateList_1$__constructor__", constructorSignatureType(), ColorStateList$1.class), null);
			} catch (ReflectiveOperationException _robo_linkage) {
				_robo_cell = Linkage.keep(2, null, Linkage.failure(_robo_linkage));
			} catch (LinkageError _robo_failure) {
				_robo_cell = Linkage.keep(2, null, _robo_failure);
			}
		}
		return (MethodHandle)_robo_cell.get();
	}

	private static MethodType constructorSignatureType() {
		return MethodType.methodType(Void.TYPE);
	}

	/**
	 * Follows the same pattern as invokeConstructor, with slot 3 for the site and slot 4 for the
	 * body handle. The (ColorStateList[]) cast is required because invokeExact needs the call's
	 * type to match the site type exactly.
	 */
	private static ColorStateList[] invokeNewArray(ColorStateList$1 instance, int size) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}

		try {
			CallSite _robo_site = (CallSite)linked.get();
			return (ColorStateList[])_robo_site.getTarget().invokeExact(instance, size);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType newArraySiteType() {
		return MethodType.methodType(ColorStateList[].class, ColorStateList$1.class, Integer.TYPE);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ColorStateList$1.class, "$$robo$$android_content_res_ColorStateList_1$newArray", newArrayType(), ColorStateList$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType newArrayType() {
		return MethodType.methodType(ColorStateList[].class, Integer.TYPE);
	}

	/**
	 * Slot 5 holds the createFromParcel site and slot 6 its body handle. The parcel is passed
	 * unchanged to the private body.
	 */
	private static ColorStateList invokeCreateFromParcel(ColorStateList$1 instance, Parcel parcel) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}

		try {
			CallSite _robo_site = (CallSite)linked.get();
			return (ColorStateList)_robo_site.getTarget().invokeExact(instance, parcel);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType createFromParcelSiteType() {
		return MethodType.methodType(ColorStateList.class, ColorStateList$1.class, Parcel.class);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ColorStateList$1.class, "$$robo$$android_content_res_ColorStateList_1$createFromParcel", createFromParcelType(), ColorStateList$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType createFromParcelType() {
		return MethodType.methodType(ColorStateList.class, Parcel.class);
	}

	/**
	 * Links the init site in slot 7 through bootstrapInit, which takes only a lookup, the name
	 * initializing and the site type (ColorStateList$1)Object, with no body handle. The site's
	 * result becomes __robo_data__.
	 */
	private static Object invokeInit(ColorStateList$1 instance) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}

		try {
			CallSite _robo_site = (CallSite)linked.get();
			return (Object)_robo_site.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(8, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initSiteType() {
		return MethodType.methodType(Object.class, ColorStateList$1.class);
	}

	private static final class Linkage {
		/**
		 * Nine slots, indices 0 to 8, one for each site or handle cached above. A slot stays null
		 * until it is first linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only while the slot is still empty. When two threads race, the
		 * loser's Linkage is dropped and both return the winner's, whether it holds a value or an
		 * error.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown on every call, so linking is never retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * args[2] is the requested MethodType. The bootstrap result must be a CallSite whose
		 * target has exactly that type, otherwise a later invokeExact on it would fail. Errors
		 * pass through as they are; any other throwable is wrapped in BootstrapMethodError, a
		 * LinkageError that the callers cache.
		 */
		static Object site(MethodHandle constructor, Object... args) {
			try {
				Object site = constructor.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return site;
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle constructor, Object... args) {
			try {
				if (constructor.type().parameterCount() >= 2 && constructor.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>)args[2]).invoke(constructor.invokeWithArguments(args));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to a matching LinkageError. A LinkageError cause is returned
		 * as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The new
		 * error's cause is the original's cause, or the original itself when it has none.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError)error.getCause();
			} else {
				LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
				if (error instanceof IllegalAccessException) {
					replacement = new IllegalAccessError(error.getMessage());
				}

				if (error instanceof NoSuchMethodException) {
					replacement = new NoSuchMethodError(error.getMessage());
				}

				if (error instanceof NoSuchFieldException) {
					replacement = new NoSuchFieldError(error.getMessage());
				}

				replacement.initCause(error.getCause() == null ? error : error.getCause());
				return replacement;
			}
		}

		/**
		 * Throws t unchanged without declaring it: T is inferred as an unchecked type at the call
		 * site and the cast is erased. The RuntimeException return type only lets callers write
		 * throw Linkage.pass(...), so the compiler sees that path end.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
}
