/*
 * Creates Preference.BaseSavedState objects from a Parcel and allocates arrays of them, but each
 * public entry point reaches that logic only through a CallSite obtained lazily from Robolectric's
 * InvokeDynamicSupport. Construction first fills __robo_data__ through the init call site and then
 * runs the constructor call site. createFromParcel and newArray each go through their own site,
 * built over a findSpecial handle on the matching private $$robo$$ method. Linked sites, method
 * handles and any linkage errors are cached in the nine-slot CallSiteLinkage.cells array shared by
 * all instances, and only the first value stored in a slot is ever kept.
 */
package android.preference;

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
 * {@link Parcelable.Creator} for {@link Preference.BaseSavedState}, with each call routed through
 * Robolectric's invokedynamic call sites.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Preference$BaseSavedState$1 implements Parcelable.Creator<Preference.BaseSavedState>, ShadowedObject {

    /**
     * Holds the object returned by the init call site; it is assigned only while still null, and
     * $$robo$getData hands it out unchanged.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_preference_Preference_BaseSavedState_1$__constructor__() {
    }

    /**
     * Builds the state through BaseSavedState's Parcel constructor, so it reads whatever that
     * constructor reads from inParcel.
     */
    private final Preference.BaseSavedState $$robo$$android_preference_Preference_BaseSavedState_1$createFromParcel(final Parcel inParcel) {
        return new android.preference.Preference.BaseSavedState(inParcel);
    }

    /**
     * A size of 0 yields an empty array, and a negative size throws NegativeArraySizeException.
     */
    private final Preference.BaseSavedState[] $$robo$$android_preference_Preference_BaseSavedState_1$newArray(final int size) {
        return new android.preference.Preference.BaseSavedState[size];
    }

    private void __constructor__() {
        $$robo$$android_preference_Preference_BaseSavedState_1$__constructor__();
    }

    Preference$BaseSavedState$1() {
// Init runs before the constructor call site, so __robo_data__ is already set when that site is
// invoked.
this.$$robo$init();
invokeConstructor(this);
}
    @Override
    public Preference.BaseSavedState createFromParcel(final Parcel inParcel) {
return invokeCreateFromParcel(this, inParcel);
    }

    @Override
    public Preference.BaseSavedState[] newArray(final int size) {
return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check means a second call keeps the existing data instead of asking the init
        // site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(final Preference$BaseSavedState$1 self) {
// Slot 0 caches the linked constructor site; the handles it needs sit in slots 1 and 2.
CallSiteLinkage target = CallSiteLinkage.cells.get(0);
if (target == null) {
    try {
        // The arguments after the bootstrap handle are the lookup, the name, the site type, the
        // target handle and the int 0, matching the five parameters in bootstrapType.
        target = CallSiteLinkage.store(0, CallSiteLinkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (final LinkageError e) {
        // A failed link is cached as an error, so every later construction rethrows the same
        // LinkageError without retrying the link.
        target = CallSiteLinkage.store(0, null, e);
    }
}
try {
    ((CallSite)target.get()).getTarget().invokeExact(self);
    return;
} catch (final Throwable ex) {
    // rethrow passes any Throwable, checked or not, up unchanged; the throw here never runs and
    // only tells the compiler the method ends.
    throw CallSiteLinkage.rethrow(ex);
}
    }

    private static MethodHandle bootstrapHandle() {
// Slot 1 is shared by all three method call sites, so the bootstrap method is looked up only once
// for them.
CallSiteLinkage target = CallSiteLinkage.cells.get(1);
if (target == null) {
    try {
        final MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        target = CallSiteLinkage.store(1, bootstrap, null);
    } catch (final ReflectiveOperationException e) {
        // A lookup failure is turned into a LinkageError so it can be cached and rethrown by
        // CallSiteLinkage.get.
        target = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
    } catch (final LinkageError error) {
        target = CallSiteLinkage.store(1, null, error);
    }
}
return (MethodHandle)target.get();
    }

    private static MethodType bootstrapType() {
return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }

    private static MethodType constructorType() {
return MethodType.methodType(Void.TYPE, new Class<?>[] { Preference$BaseSavedState$1.class });
    }

    /**
     * findSpecial with this class as caller binds directly to the private method, with no virtual
     * dispatch.
     */
    private static MethodHandle constructorHandle() {
CallSiteLinkage target = CallSiteLinkage.cells.get(2);
if (target == null) {
    try {
        final MethodHandle bootstrap = MethodHandles.lookup().findSpecial(Preference$BaseSavedState$1.class, "$$robo$$android_preference_Preference_BaseSavedState_1$__constructor__", noArgVoidType(), Preference$BaseSavedState$1.class);
        target = CallSiteLinkage.store(2, bootstrap, null);
    } catch (final ReflectiveOperationException e) {
        target = CallSiteLinkage.store(2, null, CallSiteLinkage.toLinkageError(e));
    } catch (final LinkageError error) {
        target = CallSiteLinkage.store(2, null, error);
    }
}
return (MethodHandle)target.get();
    }

    private static MethodType noArgVoidType() {
return MethodType.methodType(Void.TYPE, new Class<?>[0]);
    }

    private static Preference.BaseSavedState invokeCreateFromParcel(final Preference$BaseSavedState$1 self, final Parcel inParcel) {
// Slot 3 holds the createFromParcel site, and slot 4 holds its target handle.
CallSiteLinkage target = CallSiteLinkage.cells.get(3);
if (target == null) {
    try {
        target = CallSiteLinkage.store(3, CallSiteLinkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
    } catch (final LinkageError e) {
        target = CallSiteLinkage.store(3, null, e);
    }
}
try {
    // The cast and the (self, inParcel) arguments must match createFromParcelSiteType exactly, or
    // invokeExact throws WrongMethodTypeException.
    return (Preference.BaseSavedState)((CallSite)target.get()).getTarget().invokeExact(self, inParcel);
} catch (final Throwable throwable) {
    throw CallSiteLinkage.rethrow(throwable);
}
    }

    /**
     * This is createFromParcelType, (Parcel)BaseSavedState, with the receiver prepended, which is
     * the type findSpecial gives the handle in slot 4.
     */
    private static MethodType createFromParcelSiteType() {
return MethodType.methodType(Preference.BaseSavedState.class, new Class<?>[] { Preference$BaseSavedState$1.class, Parcel.class });
    }

    private static MethodHandle createFromParcelHandle() {
CallSiteLinkage target = CallSiteLinkage.cells.get(4);
if (target == null) {
    try {
        final MethodHandle bootstrap = MethodHandles.lookup().findSpecial(Preference$BaseSavedState$1.class, "$$robo$$android_preference_Preference_BaseSavedState_1$createFromParcel", createFromParcelType(), Preference$BaseSavedState$1.class);
        target = CallSiteLinkage.store(4, bootstrap, null);
    } catch (final ReflectiveOperationException e) {
        target = CallSiteLinkage.store(4, null, CallSiteLinkage.toLinkageError(e));
    } catch (final LinkageError error) {
        target = CallSiteLinkage.store(4, null, error);
    }
}
return (MethodHandle)target.get();
    }

    /**
     * The receiver is left out here because findSpecial adds it.
     */
    private static MethodType createFromParcelType() {
return MethodType.methodType(Preference.BaseSavedState.class, new Class<?>[] { Parcel.class });
    }

    private static Preference.BaseSavedState[] invokeNewArray(final Preference$BaseSavedState$1 self, final int size) {
// Slot 5 holds the newArray site, and slot 6 holds its target handle.
CallSiteLinkage target = CallSiteLinkage.cells.get(5);
if (target == null) {
    try {
        target = CallSiteLinkage.store(5, CallSiteLinkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
    } catch (final LinkageError e) {
        target = CallSiteLinkage.store(5, null, e);
    }
}
try {
    // Exceptions from the target, such as NegativeArraySizeException for a negative size, reach
    // the caller unchanged through rethrow.
    return (Preference.BaseSavedState[])((CallSite)target.get()).getTarget().invokeExact(self, size);
} catch (final Throwable throwable) {
    throw CallSiteLinkage.rethrow(throwable);
}
    }

    private static MethodType newArraySiteType() {
return MethodType.methodType(Preference.BaseSavedState[].class, new Class<?>[] { Preference$BaseSavedState$1.class, Integer.TYPE });
    }

    private static MethodHandle newArrayHandle() {
CallSiteLinkage target = CallSiteLinkage.cells.get(6);
if (target == null) {
    try {
        final MethodHandle bootstrap = MethodHandles.lookup().findSpecial(Preference$BaseSavedState$1.class, "$$robo$$android_preference_Preference_BaseSavedState_1$newArray", newArrayType(), Preference$BaseSavedState$1.class);
        target = CallSiteLinkage.store(6, bootstrap, null);
    } catch (final ReflectiveOperationException e) {
        target = CallSiteLinkage.store(6, null, CallSiteLinkage.toLinkageError(e));
    } catch (final LinkageError error) {
        target = CallSiteLinkage.store(6, null, error);
    }
}
return (MethodHandle)target.get();
    }

    private static MethodType newArrayType() {
return MethodType.methodType(Preference.BaseSavedState[].class, new Class<?>[] { Integer.TYPE });
    }

    private static Object invokeInit(final Preference$BaseSavedState$1 self) {
// Slot 7 holds the init site; it uses the three-argument bootstrapInit from slot 8 rather than the
// shared bootstrap.
CallSiteLinkage target = CallSiteLinkage.cells.get(7);
if (target == null) {
    try {
        final MethodHandle mh = initBootstrapHandle();
        // No target handle or int is passed here, since initBootstrapType takes only the lookup,
        // the name and the type.
        target = CallSiteLinkage.store(7, CallSiteLinkage.bindSite(mh, MethodHandles.lookup(), "initializing", initSiteType()), null);
    } catch (final LinkageError e) {
        target = CallSiteLinkage.store(7, null, e);
    }
}
try {
    return (Object)((CallSite)target.get()).getTarget().invokeExact(self);
} catch (final Throwable throwable) {
    throw CallSiteLinkage.rethrow(throwable);
}
    }

    private static MethodHandle initBootstrapHandle() {
CallSiteLinkage target = CallSiteLinkage.cells.get(8);
if (target == null) {
    try {
        final MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        target = CallSiteLinkage.store(8, bootstrap, null);
    } catch (final ReflectiveOperationException e) {
        target = CallSiteLinkage.store(8, null, CallSiteLinkage.toLinkageError(e));
    } catch (final LinkageError error) {
        target = CallSiteLinkage.store(8, null, error);
    }
}
return (MethodHandle)target.get();
    }

    private static MethodType initBootstrapType() {
return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
return MethodType.methodType(Object.class, new Class<?>[] { Preference$BaseSavedState$1.class });
    }

    /**
     * Each entry holds either a value or an error. Because entries are written once, a failed link
     * in any slot stays failed for the life of the class.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Indexes 0 to 8 are fixed per purpose, so a new call site needs a new index and a larger
         * array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage store(final int index, final Object value, final LinkageError error) {
            // compareAndSet from null lets the first writer win. A thread that loses the race
            // reads back and uses the winner's entry, so all callers share one site per slot.
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }
        
        Object get() {
            // A cached error is thrown again as the same instance, not wrapped or recreated.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object bindSite(final MethodHandle bootstrap, final Object... parameters) {
            try {
                // parameters[2] is the requested MethodType, by the argument order the callers
                // use.
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // If the bootstrap returns a site whose target type differs, for example
                // (Parcel)BaseSavedState without the receiver, the link fails here instead of at
                // the first invokeExact.
                if (!((CallSite)site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable cause) {
                // Non-Error failures, including the ClassCastException and
                // WrongMethodTypeException thrown above, become BootstrapMethodError, a
                // LinkageError that the callers' catch blocks cache.
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object bindConstant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object value = bootstrap.invokeWithArguments(parameters);
                return MethodHandles.identity((Class)parameters[2]).invoke(value);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is, so the real error is cached instead of a
            // wrapper.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback for other reflective failures, such as
            // ClassNotFoundException; the checks below pick a more specific error, and at most one
            // of them matches.
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, and its cause is that exception.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }
        
        /**
         * T is inferred as RuntimeException at the call sites, so a checked Throwable can pass
         * through without a throws clause; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(9);
        }
    }
}
