/*
 * Rebuilds UsbConfiguration objects and arrays from a Parcel for the Parcelable.Creator contract,
 * sending each public call through a lazily linked method-handle call site. createFromParcel and
 * newArray each go through a static link method that, on first use, has
 * InvokeDynamicSupport.bootstrap build a CallSite from a direct handle to the private $$robo$$
 * body, stores it in the nested Linkage table and then calls its target with invokeExact.
 * Construction runs the "initializing" site to fill __robo_data__ before the constructor site.
 * Linkage.cells is static, so every instance shares the link results, and a failure is cached and
 * rethrown just like a success is reused.
 */
package android.hardware.usb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class UsbConfiguration$1 implements Parcelable.Creator<UsbConfiguration>, ShadowedObject {
    private void $$robo$$android_hardware_usb_UsbConfiguration_1$__constructor__() {}

    /**
     * Fields are read as int id, string name, int attributes, int maxPower, then a Parcelable
     * array, so the writer's order must match exactly. UsbInterface's class loader is passed to
     * readParcelableArray so the array's elements can be instantiated by class name.
     */
    private final UsbConfiguration $$robo$$android_hardware_usb_UsbConfiguration_1$createFromParcel(Parcel in) {
		int id = in.readInt();
		String name = in.readString();
		int attributes = in.readInt();
		int maxPower = in.readInt();
		Parcelable[] interfaces = in.readParcelableArray(UsbInterface.class.getClassLoader());

		// The constructor takes only the four scalar fields, so the interfaces are attached
		// afterwards, typed as the Parcelable[] that was read.
		UsbConfiguration configuration = new UsbConfiguration(id, name, attributes, maxPower);
		configuration.setInterfaces(interfaces);
		return configuration;
	}

    /**
     * A negative size throws NegativeArraySizeException, passed up unchanged through pass;
     * otherwise every slot starts as null.
     */
    private final UsbConfiguration[] $$robo$$android_hardware_usb_UsbConfiguration_1$newArray(int size) {
		return new UsbConfiguration[size];
	}

    private void __constructor__() {
        $$robo$$android_hardware_usb_UsbConfiguration_1$__constructor__();
    }

    /**
     * Set once by $$robo$init from the "initializing" site; transient excludes it from Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * __robo_data__ must be set first, before the constructor call site runs.
     */
    UsbConfiguration$1() { $$robo$init(); linkConstructor(this); }

    @Override
    public UsbConfiguration createFromParcel(Parcel in) { return linkCreateFromParcel(this, in); }

    @Override
    public UsbConfiguration[] newArray(int size) { return linkNewArray(this, size); }

    /**
     * A non-null value is never overwritten, so the first object returned by the "initializing"
     * site sticks.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Linking cell 0 passes the lookup, the name "__constructor__", the site type
     * (UsbConfiguration$1)void and the constructorHandle handle to the bootstrap. Any
     * LinkageError, including a BootstrapMethodError from Linkage.site, is stored in the cell, so
     * the same error is rethrown on each later construction.
     */
    private static void linkConstructor(UsbConfiguration$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // Reaching invokeExact needs a cached CallSite, since array() throws the stored error
        // first.
        try {
            linked.array().getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * The bootstrap type (Lookup, String, MethodType, MethodHandle, int)CallSite must match
     * InvokeDynamicSupport.bootstrap's signature, or findStatic fails and the mapped LinkageError
     * is cached in cell 1.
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

    private static java.lang.invoke.MethodType constructorType() { return java.lang.invoke.MethodType.methodType(void.class, UsbConfiguration$1.class); }

    /**
     * Non-virtual access via findSpecial prepends the receiver, so ()void becomes
     * (UsbConfiguration$1)void, the same type as constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbConfiguration$1.class, "$$robo$$android_hardware_usb_UsbConfiguration_1$__constructor__", noParamsType(), UsbConfiguration$1.class), null);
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
     * Cells 3 and 4 pair a site of type (UsbConfiguration$1, Parcel)UsbConfiguration with a handle
     * whose type, once the receiver is prepended, is the same.
     */
    private static android.hardware.usb.UsbConfiguration linkCreateFromParcel(UsbConfiguration$1 self, android.os.Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // invokeExact compares the call's symbolic type, taken from this cast and the argument
            // types, against the target's type; dropping the cast would throw
            // WrongMethodTypeException.
            return (android.hardware.usb.UsbConfiguration) linked.array().getTarget().invokeExact(self, in);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbConfiguration.class, UsbConfiguration$1.class, android.os.Parcel.class); }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbConfiguration$1.class, "$$robo$$android_hardware_usb_UsbConfiguration_1$createFromParcel", createFromParcelType(), UsbConfiguration$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType createFromParcelType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbConfiguration.class, android.os.Parcel.class); }

    /**
     * Cells 5 and 6 link newArray with site type (UsbConfiguration$1, int)UsbConfiguration[].
     */
    private static android.hardware.usb.UsbConfiguration[] linkNewArray(UsbConfiguration$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (android.hardware.usb.UsbConfiguration[]) linked.array().getTarget().invokeExact(self, size);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbConfiguration[].class, UsbConfiguration$1.class, int.class); }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(UsbConfiguration$1.class, "$$robo$$android_hardware_usb_UsbConfiguration_1$newArray", newArrayType(), UsbConfiguration$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    private static java.lang.invoke.MethodType newArrayType() { return java.lang.invoke.MethodType.methodType(android.hardware.usb.UsbConfiguration[].class, int.class); }

    /**
     * Cell 7 uses bootstrapInit, whose three-argument form receives no direct handle; the returned
     * site must have type (UsbConfiguration$1)Object.
     */
    private static java.lang.Object linkInitializing(UsbConfiguration$1 self) {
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

    private static java.lang.invoke.MethodType initializingType() { return java.lang.invoke.MethodType.methodType(java.lang.Object.class, UsbConfiguration$1.class); }


    /**
     * Per-class cache of link outcomes, indexed 0 to 8, where each cell is written at most once
     * and then holds either the linked value or the error that linking raised.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * When two threads race, the loser's freshly built Linkage is discarded and both return
         * the one already in the cell.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown as the same instance each time, so a failed link never retries.
         */
        Object value() { if (error != null) throw error; return value; }

        java.lang.invoke.CallSite array() { return (java.lang.invoke.CallSite) value(); }

		static java.lang.invoke.CallSite site(java.lang.invoke.MethodHandle bootstrap,
										  Object... args) {
            try {
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
				// args[2] is the expected MethodType. A mismatched target is rejected here rather
				// than failing later inside invokeExact.
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
				return (java.lang.invoke.CallSite) made;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

		static Object constant(java.lang.invoke.MethodHandle bootstrap,
							   Object... args) {
			try {
				// Only bootstraps with at least two parameters and a Lookup first are accepted;
				// the result is then cast to the class in args[2], and a mismatch becomes a
				// BootstrapMethodError.
				if (bootstrap.type().parameterCount() >= 2 &&
					bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
					Object value = bootstrap.invokeWithArguments(args);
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
         * A LinkageError cause is returned directly; IllegalAccessException, NoSuchMethodException
         * and NoSuchFieldException map to their matching errors, and any other reflective failure
         * to IncompatibleClassChangeError, with the cause set to the original cause or, if none,
         * the exception itself.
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
         * Throws t unchecked with its real type; declaring a RuntimeException return lets callers
         * write throw pass(t).
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
