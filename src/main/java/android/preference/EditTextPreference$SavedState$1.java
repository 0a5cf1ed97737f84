/*
 * Acts as the Parcelable.Creator for EditTextPreference.SavedState, routing each public entry
 * point through a call site that Robolectric's InvokeDynamicSupport bootstrap methods link lazily.
 * createFromParcel and newArray each call a *Site helper. The helper builds a CallSite once from
 * the bootstrap handle and a findSpecial handle to the matching private $$robo$$ method, then
 * invokes that site's target. The constructor first fills __robo_data__ through initSite and then
 * runs its body through linkConstructor. Every linked site, handle or linking error is cached in a
 * slot of the shared Linkage.cells array, so the first outcome for each slot is reused for the
 * life of the class.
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
 * The annotation makes Error Prone's DoNotMock check reject mocks of this type, and its message
 * lists the alternatives to use instead.
 */
@DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class EditTextPreference$SavedState$1 implements Parcelable.Creator<EditTextPreference.SavedState>, ShadowedObject {
    /**
     * Stays null until $$robo$init stores the object returned by the init call site, and
     * $$robo$getData hands that object back; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * The empty body is the target that constructorHandle binds in slot 2, so the constructor's
     * own work runs only through the call site in slot 0.
     */
    private void $$robo$$android_preference_EditTextPreference_SavedState_1$__constructor__() {
    }

    /**
     * Builds the state by passing the parcel to SavedState's Parcel constructor; in this class it
     * is reached through the handle in slot 4.
     */
    private final EditTextPreference.SavedState $$robo$$android_preference_EditTextPreference_SavedState_1$createFromParcel(Parcel source) {
        return new EditTextPreference.SavedState(source);
    }

    /**
     * Allocates size entries, all null; a negative size throws NegativeArraySizeException when the
     * call site reaches this method.
     */
    private final EditTextPreference.SavedState[] $$robo$$android_preference_EditTextPreference_SavedState_1$newArray(int size) {
        return new EditTextPreference.SavedState[size];
    }

    private void __constructor__() {
        $$robo$$android_preference_EditTextPreference_SavedState_1$__constructor__();
    }

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the linked
     * constructor body executes.
     */
    EditTextPreference$SavedState$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public EditTextPreference.SavedState createFromParcel(Parcel parcel) {
        // Goes through the linked call site rather than calling the private method, so whatever
        // target the bootstrap returned decides what runs.
        return createFromParcelSite(this, parcel);
    }

    @Override // android.os.Parcelable.Creator
    public EditTextPreference.SavedState[] newArray(int i) {
        // Follows the same call-site path as createFromParcel, using slots 5 and 6.
        return newArraySite(this, i);
    }

    protected void $$robo$init() {
        // The null check keeps the first data object if init is reached again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void linkConstructor(EditTextPreference$SavedState$1 self) {
        // Slot 0 holds the constructor's call site, or the error from linking it.
        Linkage candidate = Linkage.cells.get(0);
        if (candidate == null) {
            try {
                // Only LinkageError needs catching, because site rethrows Errors unchanged and
                // wraps anything else in BootstrapMethodError, which is itself a LinkageError.
                candidate = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // Caching the failure makes every later construction rethrow the same error
                // without running the bootstrap again.
                candidate = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument and return types to match the site type exactly,
        // which is why this call passes self with no cast.
        try {
            ((CallSite) candidate.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass never returns normally; writing it as a throw lets the method end without a
            // return statement.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage candidate = Linkage.cells.get(1);
        if (candidate == null) {
            try {
                // The five-parameter bootstrapType has to match InvokeDynamicSupport.bootstrap's
                // signature, or findStatic fails.
                candidate = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into a LinkageError, so each slot's error
                // has one type that get can throw unchecked.
                candidate = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                candidate = Linkage.keep(1, null, error);
            }
        }
        // get throws the cached error on every call once linking has failed.
        return (MethodHandle) candidate.get();
    }

    private static MethodType bootstrapType() {
        // The order matches the arguments passed to Linkage.site: lookup, name, site type, target
        // handle and the trailing int 0.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // Takes only the receiver and returns void, matching the handle from constructorHandle,
        // since site checks that the two types are equal.
        Class<?>[] parameters = {EditTextPreference$SavedState$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage candidate = Linkage.cells.get(2);
        if (candidate == null) {
            try {
                // With this class as specialCaller, findSpecial binds exactly the private method
                // without virtual dispatch and adds the receiver as the first parameter, which
                // yields (EditTextPreference$SavedState$1)void.
                candidate = Linkage.keep(2, MethodHandles.lookup().findSpecial(EditTextPreference$SavedState$1.class, "$$robo$$android_preference_EditTextPreference_SavedState_1$__constructor__", noArgsType(), EditTextPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) {
                candidate = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                candidate = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) candidate.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static EditTextPreference.SavedState createFromParcelSite(EditTextPreference$SavedState$1 self, Parcel in) {
        // Slot 3 caches the createFromParcel site, and slot 4 caches its target handle.
        Linkage candidate = Linkage.cells.get(3);
        if (candidate == null) {
            try {
                candidate = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                candidate = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast and the argument types must match createFromParcelSiteType exactly, because
            // invokeExact does no conversion.
            return (EditTextPreference.SavedState) ((CallSite) candidate.get()).getTarget().invokeExact(self, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        // Receiver plus parcel: the handle type after findSpecial adds the receiver to
        // createFromParcelType.
        Class<?>[] parameters = {EditTextPreference$SavedState$1.class, Parcel.class};
        return MethodType.methodType(EditTextPreference.SavedState.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage candidate = Linkage.cells.get(4);
        if (candidate == null) {
            try {
                candidate = Linkage.keep(4, MethodHandles.lookup().findSpecial(EditTextPreference$SavedState$1.class, "$$robo$$android_preference_EditTextPreference_SavedState_1$createFromParcel", createFromParcelType(), EditTextPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) {
                candidate = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                candidate = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) candidate.get();
    }

    private static MethodType createFromParcelType() {
        // Leaves out the receiver, because findSpecial adds it.
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(EditTextPreference.SavedState.class, parameters);
    }

    private static EditTextPreference.SavedState[] newArraySite(EditTextPreference$SavedState$1 self, int size) {
        Linkage candidate = Linkage.cells.get(5);
        if (candidate == null) {
            try {
                candidate = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                candidate = Linkage.keep(5, null, e);
            }
        }
        try {
            // The int argument stays primitive to match Integer.TYPE in newArraySiteType; boxing
            // it would break invokeExact.
            return (EditTextPreference.SavedState[]) ((CallSite) candidate.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {EditTextPreference$SavedState$1.class, Integer.TYPE};
        return MethodType.methodType(EditTextPreference.SavedState[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage candidate = Linkage.cells.get(6);
        if (candidate == null) {
            try {
                candidate = Linkage.keep(6, MethodHandles.lookup().findSpecial(EditTextPreference$SavedState$1.class, "$$robo$$android_preference_EditTextPreference_SavedState_1$newArray", newArrayType(), EditTextPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException e) {
                candidate = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                candidate = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) candidate.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(EditTextPreference.SavedState[].class, parameters);
    }

    private static Object initSite(EditTextPreference$SavedState$1 self) {
        // Slot 7 caches the init site, and slot 8 caches the bootstrapInit handle.
        Linkage candidate = Linkage.cells.get(7);
        if (candidate == null) {
            try {
                // Passes no target handle, so bootstrapInit works from the lookup, name and type
                // alone, and args[2] is initSiteType for site's check.
                candidate = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                candidate = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) candidate.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage candidate = Linkage.cells.get(8);
        if (candidate == null) {
            try {
                candidate = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                candidate = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                candidate = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) candidate.get();
    }

    private static MethodType bootstrapInitType() {
        // Only lookup, name and type, because this bootstrap takes no target handle or int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {EditTextPreference$SavedState$1.class};
        // The Object result becomes __robo_data__.
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or handle, or the error raised while linking it, per slot.
    private static final class Linkage {
        /**
         * Nine slots, 0 to 8, one for each site or handle above; the atomic array lets threads
         * race to link without a lock.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * A cell holds either a value with a null error, or a null value with the error from
         * linking.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs a cell only into an empty slot; for example, if two threads
            // both link slot 3, the second thread's site is dropped and both get the first
            // thread's cell back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args is lookup, name, type and then any extra arguments, so args[2] is the MethodType
         * the caller will use with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // The ClassCastException is wrapped into BootstrapMethodError by the catch below.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejecting a mismatched target here turns a failure that would come at each
                // invokeExact into one cached linking error.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first,
                // then converts the result to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; for example, a NoSuchMethodException
            // with no cause becomes a NoSuchMethodError with the same message.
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
            // When the exception has no cause, the exception itself becomes the cause, so the
            // reflective detail stays attached.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
