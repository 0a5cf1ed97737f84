/*
 * A Parcelable creator for ListPreference.SavedState. It rebuilds a SavedState from a Parcel and
 * allocates SavedState arrays of a requested length. The constructor, createFromParcel and
 * newArray each go through a CallSite bootstrapped by Robolectric's InvokeDynamicSupport, which is
 * handed a handle to the matching private $$robo$$ body. Sites, bootstrap handles and body handles
 * are linked lazily on first call and cached, with any linking error, in the shared Linkage$.cells
 * array at fixed indexes. The constructor fills __robo_data__ through $$robo$init before it calls
 * its own site.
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

@DoNotMock(value="This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ListPreference$SavedState$1 implements Parcelable.Creator<ListPreference.SavedState>, ShadowedObject {
    /**
     * Holds the result of the initializing call site; transient excludes it from Java
     * serialization, and it stays null until $$robo$init stores a non-null value.
     */
    @SuppressWarnings("unused") public transient java.lang.Object __robo_data__;

    /**
     * Empty body reached through the constructor site in cell 0.
     */
    private void $$robo$$android_preference_ListPreference_SavedState_1$__constructor__() {
    }

    /**
     * Body reached through the site in cell 3; all parcel reading is delegated to SavedState's
     * Parcel constructor, and each call returns a new object.
     */
    private final ListPreference.SavedState $$robo$$android_preference_ListPreference_SavedState_1$createFromParcel(android.os.Parcel parcel) {
        return new ListPreference.SavedState(parcel);
    }

    /**
     * Body reached through the site in cell 5: size 4 gives an array of four null entries, size 0
     * an empty array, and a negative size throws NegativeArraySizeException.
     */
    private final ListPreference.SavedState[] $$robo$$android_preference_ListPreference_SavedState_1$newArray(int i) {
        return new ListPreference.SavedState[i];
    }

    private void __constructor__() {
        $$robo$$android_preference_ListPreference_SavedState_1$__constructor__();
    }

    /**
     * __robo_data__ is filled before the linked constructor body runs.
     */
    ListPreference$SavedState$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Returns whatever the site in cell 3 yields for this receiver and parcel.
     */
    @Override
    public ListPreference.SavedState createFromParcel(android.os.Parcel in) { return invokeCreateFromParcel(this, in); }

    /**
     * Returns whatever the site in cell 5 yields for this receiver and size.
     */
    @Override
    public ListPreference.SavedState[] newArray(int size) { return invokeNewArray(this, size); }

    // Caches each linked call site or handle, or the error from linking it, by cell index.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Only an empty cell takes the new entry; if two threads race, the later result is
         * discarded and both return the stored one, so each cell ends with one site, handle or
         * error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage$(value, error)); return cells.get(cell); }
        /**
         * Rethrows a cached error on every call instead of relinking.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3
         * createFromParcel site, 4 its body, 5 newArray site, 6 its body, 7 initializing site, 8
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
                new AtomicReferenceArray<>(9);
        /**
         * args are lookup, name, call type, then extras; the result must be a CallSite whose
         * target type equals args[2].
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                // For createFromParcel, args[2] is (ListPreference$SavedState$1,
                // Parcel)SavedState, and any other target type is refused.
                if (!((java.lang.invoke.CallSite) out).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return out;
            } catch (java.lang.Error t) {
                throw t;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class))
                    throw new java.lang.BootstrapMethodError();

                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error t) {
                throw t;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * Throws t unchanged through an unchecked generic cast, so checked exceptions from a
         * target need no wrapping; the return type lets callers write throw pass(t).
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
        /**
         * A LinkageError cause is returned directly; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         * IncompatibleClassChangeError covers the rest.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException x) {
            if (x.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) x.getCause();
            java.lang.LinkageError out = new java.lang.IncompatibleClassChangeError(x.getMessage());
            if (x instanceof java.lang.IllegalAccessException) out = new java.lang.IllegalAccessError(x.getMessage());
            if (x instanceof java.lang.NoSuchMethodException) out = new java.lang.NoSuchMethodError(x.getMessage());
            if (x instanceof java.lang.NoSuchFieldException) out = new java.lang.NoSuchFieldError(x.getMessage());
            // An IllegalAccessException without a cause becomes an IllegalAccessError whose cause
            // is that exception.
            out.initCause(x.getCause() == null ? x : x.getCause());
            return out;
        }
    }

    /**
     * Assigns only while the field is null, so the first non-null result is kept for the life of
     * the object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Links cell 0 with the name __constructor__, the receiver-only call type, the body handle and
     * 0, then invokes the target with the receiver.
     */
    private static void invokeConstructor(ListPreference$SavedState$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Caching the error means each later construction fails the same way without
                // repeating the lookup.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            // Anything the body throws reaches the caller as is.
            throw Linkage$.pass(t);
        }
    }


    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor, createFromParcel and
     * newArray sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are converted to LinkageError before caching.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Matches the five arguments given to site: lookup, name, call type, target handle and int.
     */
    private static MethodType bootstrapType(){
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
    }


    /**
     * The receiver is the only parameter, since the body takes none.
     */
    private static MethodType constructorType(){
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{ ListPreference$SavedState$1.class});
    }


    /**
     * findSpecial from this class yields a handle on the private body with the receiver prepended,
     * giving exactly constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ListPreference$SavedState$1.class,
                        "$$robo$$android_preference_ListPreference_SavedState_1$__constructor__", constructorTargetType(),
                        ListPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * A no-argument void signature; with the receiver added it equals constructorType.
     */
    private static MethodType constructorTargetType(){
        return java.lang.invoke.MethodType.methodType(void.class);
    }


    /**
     * Links the site in cell 3 with the body handle from cell 4, then calls it with the receiver
     * and parcel.
     */
    private static ListPreference.SavedState invokeCreateFromParcel(ListPreference$SavedState$1 receiver, Parcel in) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // invokeExact takes its return type from the cast, so it must be SavedState to match
            // createFromParcelType.
            return (ListPreference.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(receiver, in);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Receiver first, then the Parcel, returning SavedState.
     */
    private static MethodType createFromParcelType(){
        return java.lang.invoke.MethodType.methodType(ListPreference.SavedState.class, new Class[]{ ListPreference$SavedState$1.class, Parcel.class});
    }


    /**
     * Resolves the private createFromParcel body once into cell 4.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ListPreference$SavedState$1.class,
                        "$$robo$$android_preference_ListPreference_SavedState_1$createFromParcel", createFromParcelTargetType(),
                        ListPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Signature without the receiver, which findSpecial prepends.
     */
    private static MethodType createFromParcelTargetType(){
        return java.lang.invoke.MethodType.methodType(ListPreference.SavedState.class, new Class[]{ Parcel.class});
    }


    /**
     * Links the site in cell 5 with the body handle from cell 6, then calls it with the receiver
     * and size.
     */
    private static ListPreference.SavedState[] invokeNewArray(ListPreference$SavedState$1 receiver, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The array cast matches newArrayType's return, as invokeExact requires.
            return (ListPreference.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Receiver first, then the int length, returning SavedState[].
     */
    private static MethodType newArrayType(){
        return java.lang.invoke.MethodType.methodType(ListPreference.SavedState[].class, new Class[]{ ListPreference$SavedState$1.class, int.class});
    }


    /**
     * Resolves the private newArray body once into cell 6.
     */
    private static MethodHandle newArrayHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ListPreference$SavedState$1.class,
                        "$$robo$$android_preference_ListPreference_SavedState_1$newArray", newArrayTargetType(),
                        ListPreference$SavedState$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Signature without the receiver; findSpecial adds it.
     */
    private static MethodType newArrayTargetType(){
        return java.lang.invoke.MethodType.methodType(ListPreference.SavedState[].class, new Class[]{ int.class});
    }


    /**
     * Links cell 7 through bootstrapInit with only lookup, name and type, and returns what its
     * target yields for the receiver, which $$robo$init stores.
     */
    private static java.lang.Object invokeInitializing(ListPreference$SavedState$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast keeps the exact call type equal to initializingType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 8.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Three parameters, without the target handle and int that bootstrapType has.
     */
    private static MethodType bootstrapInitType(){
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
    }


    /**
     * The receiver in, an Object out.
     */
    private static MethodType initializingType(){
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class[]{ ListPreference$SavedState$1.class});
    }
}
