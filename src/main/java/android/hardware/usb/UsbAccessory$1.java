/*
 * Builds UsbAccessory objects and arrays from a Parcel for the Parcelable.Creator contract, but
 * each public entry point runs through a lazily linked method-handle call site rather than calling
 * the private body directly. createFromParcel and newArray hand off to static link methods that,
 * on first use, ask InvokeDynamicSupport.bootstrap for a CallSite, giving it a direct handle to
 * the matching private $$robo$$ method, and then call the site's target with invokeExact. The
 * constructor first fills __robo_data__ through a separate "initializing" site and only then
 * invokes the constructor site. All link results live in the static Linkage.cells table, which
 * every instance shares, and only the first stored result for a cell is kept.
 */
package android.hardware.usb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock check reports attempts to mock this type; the message lists the
 * alternatives offered instead.
 */
@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UsbAccessory$1 implements Parcelable.Creator<UsbAccessory>, ShadowedObject {
    private void $$robo$$android_hardware_usb_UsbAccessory_1$__constructor__() {}

    /**
     * The six strings are read in a fixed order (manufacturer, model, description, version, uri,
     * serial), so the parcel must hold them in exactly that sequence; reading one out of place
     * shifts every later field. A string written as null comes back from readString as null and is
     * passed on unchanged.
     */
    private final UsbAccessory $$robo$$android_hardware_usb_UsbAccessory_1$createFromParcel(Parcel parcel) {
		String manufacturer = parcel.readString();
		String model = parcel.readString();
		String description = parcel.readString();
		String version = parcel.readString();
		String uri = parcel.readString();
		String serial = parcel.readString();
		return new UsbAccessory(manufacturer, model, description, version, uri, serial);
	}

    /**
     * Gives an array of nulls of the requested length; a negative size throws
     * NegativeArraySizeException, which reaches the caller unchanged through pass.
     */
    private final UsbAccessory[] $$robo$$android_hardware_usb_UsbAccessory_1$newArray(int size) {
		return new UsbAccessory[size];
	}

    private void __constructor__() {
        $$robo$$android_hardware_usb_UsbAccessory_1$__constructor__();
    }

    /**
     * Holds the object returned by the "initializing" call site; transient keeps it out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * The order matters: $$robo$init sets __robo_data__ before the constructor call site is
     * invoked.
     */
    UsbAccessory$1() { $$robo$init(); linkConstructor(this); }

    @Override
    public UsbAccessory createFromParcel(Parcel parcel) { return linkCreateFromParcel(this, parcel); }

    @Override
    public UsbAccessory[] newArray(int size) { return linkNewArray(this, size); }

    /**
     * Sets the field only while it is null, so a repeated call keeps the first object; if the
     * "initializing" target returned null, the next call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Cell 0 is resolved once from this class's lookup, the name "__constructor__", the site type
     * (UsbAccessory$1)void and the handle from constructorHandle. A LinkageError raised while
     * linking, including the BootstrapMethodError from Linkage.site, is cached, so every later
     * construction rethrows it instead of retrying.
     */
    private static void linkConstructor(UsbAccessory$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // array() rethrows a cached link error; otherwise invokeExact needs the target type to
            // be exactly (UsbAccessory$1)void, which Linkage.site has already checked.
            linked.array().getTarget().invokeExact(self);
        } catch (Throwable t) {
            // pass rethrows t with its own type, checked or not, so callers see the target's
            // exception rather than a wrapper.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cached in cell 1 and shared by cells 0, 3 and 5; a failed lookup is turned into a
     * LinkageError by Linkage.failure and cached, so value() throws it now and on every later
     * call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] types = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }

    private static java.lang.invoke.MethodType constructorType() { return java.lang.invoke.MethodType.methodType(void.class, UsbAccessory$1.class); }

    /**
     * findSpecial with this class as the special caller yields a non-virtual handle to the private
     * body with the receiver prepended, so noParamsType ()void becomes (UsbAccessory$1)void,
     * matching constructorType as Linkage.site requires.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbAccessory$1.class, "$$robo$$android_hardware_usb_UsbAccessory_1$__constructor__", noParamsType(), UsbAccessory$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType noParamsType() { return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[0]); }

    /**
     * Cells 3 and 4 follow the linkConstructor pattern; prepending the receiver to
     * createFromParcelType gives (UsbAccessory$1, Parcel)UsbAccessory, which equals the site type.
     */
    private static android.hardware.usb.UsbAccessory linkCreateFromParcel(UsbAccessory$1 self, android.os.Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast is part of the exact call: it makes the symbolic return type UsbAccessory,
            // so the call descriptor matches the target's type; without it invokeExact would throw
            // WrongMethodTypeException.
            return (android.hardware.usb.UsbAccessory) linked.array().getTarget().invokeExact(self, parcel);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbAccessory.class, UsbAccessory$1.class, android.os.Parcel.class); }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbAccessory$1.class, "$$robo$$android_hardware_usb_UsbAccessory_1$createFromParcel", createFromParcelType(), UsbAccessory$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType createFromParcelType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbAccessory.class, android.os.Parcel.class); }

    private static android.hardware.usb.UsbAccessory[] linkNewArray(UsbAccessory$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (android.hardware.usb.UsbAccessory[]) linked.array().getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbAccessory[].class, UsbAccessory$1.class, int.class); }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbAccessory$1.class, "$$robo$$android_hardware_usb_UsbAccessory_1$newArray", newArrayType(), UsbAccessory$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType newArrayType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbAccessory[].class, int.class); }

    /**
     * bootstrapInit takes only lookup, name and type, so this site gets no direct handle and no
     * trailing int; its target must have type (UsbAccessory$1)Object.
     */
    private static java.lang.Object linkInitializing(UsbAccessory$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (java.lang.Object) linked.array().getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] types = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }

    private static java.lang.invoke.MethodType initializingType() { return java.lang.invoke.MethodType.methodType(java.lang.Object.class, UsbAccessory$1.class); }


    /**
     * Nine cells: 0, 3, 5 and 7 hold call sites, 2, 4 and 6 the direct handles, 1 and 8 the two
     * bootstrap handles. A cell holds a value or the LinkageError that linking raised, and once
     * set it is never replaced.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet stores only into an empty cell and the re-read returns whichever Linkage
         * won, so threads linking at the same time all end up using one result.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object value() { if (error != null) throw error; return value; }

        java.lang.invoke.CallSite array() { return (java.lang.invoke.CallSite) value(); }

		/**
		 * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. Errors pass
		 * through untouched; any other Throwable, including the two exceptions thrown below,
		 * becomes a BootstrapMethodError, which callers catch as a LinkageError and cache.
		 */
		static java.lang.invoke.CallSite site(java.lang.invoke.MethodHandle bootstrap,
										  Object... args) {
            try {
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				// args[2] is the expected MethodType. A call site whose target type differs is
				// rejected here, so it never reaches invokeExact.
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return (java.lang.invoke.CallSite) made;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

		static Object constant(java.lang.invoke.MethodHandle bootstrap,
							   Object... args) {
			try {
				if (bootstrap.type().parameterCount() >= 2 &&
					bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
					Object value = bootstrap.invokeWithArguments(args);
					// The identity handle on the class in args[2] casts the result. A value of
					// the wrong type fails with ClassCastException, which is then wrapped.
					return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(value);
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * The unchecked cast lets a checked Throwable escape undeclared; the method never returns,
         * and its RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
