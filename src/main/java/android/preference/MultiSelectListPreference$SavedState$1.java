/*
 * Parcelable creator that rebuilds MultiSelectListPreference.SavedState objects from a Parcel and
 * allocates arrays of them. Its public constructor, createFromParcel and newArray each forward to
 * a static link method. On first use that method builds a CallSite via
 * InvokeDynamicSupport.bootstrap, given a handle to the matching private $$robo$$ body, and then
 * invokes the site's target. The shared static Linkage.cells array keeps one slot per site or
 * handle, nine in all, so linking happens at most once per class and any linking error is kept and
 * rethrown later. The constructor fills __robo_data__ through linkInitializing before running the
 * linked constructor body.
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

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MultiSelectListPreference$SavedState$1 implements Parcelable.Creator<android.preference.MultiSelectListPreference.SavedState>, ShadowedObject {
    /**
     * Per-instance data from the initializing call site; it is transient and stays null until
     * $$robo$init stores it.
     */
    public transient Object __robo_data__;

	private void $$robo$$android_preference_MultiSelectListPreference_SavedState_1$__constructor__(){}

	/**
	 * Reading the parcel is left entirely to SavedState's parcel constructor; this body adds no
	 * checks of its own.
	 */
	private final android.preference.MultiSelectListPreference.SavedState $$robo$$android_preference_MultiSelectListPreference_SavedState_1$createFromParcel(android.os.Parcel parcel){
                    return new MultiSelectListPreference.SavedState(parcel);
    }

	/**
	 * Returns an array of length size with every element null; a negative size throws
	 * NegativeArraySizeException.
	 */
	private final android.preference.MultiSelectListPreference.SavedState[] $$robo$$android_preference_MultiSelectListPreference_SavedState_1$newArray(int size){
                    return new MultiSelectListPreference.SavedState[size];
    }

	private void __constructor__(){ $$robo$$android_preference_MultiSelectListPreference_SavedState_1$__constructor__(); }

MultiSelectListPreference$SavedState$1(){
                super();

	// $$robo$init runs before linkConstructor so the linked body sees __robo_data__ already set;
	// the linked constructor body itself is empty.
	$$robo$init(); linkConstructor(this);
    }

	@Override
	public  android.preference.MultiSelectListPreference.SavedState createFromParcel(android.os.Parcel parcel){ return linkCreateFromParcel(this, parcel); }

	/**
	 * Forwards to linkNewArray, so array allocation also goes through the cached call site.
	 */
	@Override
	public  android.preference.MultiSelectListPreference.SavedState[] newArray(int size){ return linkNewArray(this, size); }

            /**
             * Links the data once per instance; a null result leaves the field null, so the next
             * call retries.
             */
            protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Holds each lazily linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slots are 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 initializing site,
         * 8 initializing bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

        /**
         * Keeps the first cell stored in the slot: if another thread won the compareAndSet, that
         * thread's cell is returned and this one is discarded, so all threads see one result.
         */
        static Linkage keepCell(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is thrown on each call, so a link that failed once keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the site MethodType. A bootstrap that returns a site of a different target
         * type throws WrongMethodTypeException, which is not an Error, so it leaves as a
         * BootstrapMethodError with that cause. A LinkageError from the bootstrap leaves
         * unchanged.
         */
        static Object bindSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object bindConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Only a LinkageError cause is returned directly. Any other reflective failure gets a new
         * error of the closest kind, and the later checks override the
         * IncompatibleClassChangeError default.
         */
        static LinkageError toLinkageError(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(reflective.getMessage());
            }
            // For example, an IllegalAccessException whose cause is a SecurityException yields an
            // IllegalAccessError caused by that SecurityException, not by the wrapping exception.
            linkage.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkage;
        }

        /**
         * The unchecked, erased cast lets checked throwables leave methods that do not declare
         * them; this method never returns normally.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links slot 0 through bindSite and invokes its target with the receiver only, matching
     * constructorSiteType.
     */
    private static void linkConstructor(MultiSelectListPreference$SavedState$1 receiver) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle(), 0);
                cell = Linkage.keepCell(0, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(0, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            // invokeExact with a single receiver of exact type
            // MultiSelectListPreference$SavedState$1 matches the (receiver)void site type.
            callsite.getTarget().invokeExact(receiver);
        } catch (Throwable e) {
            throw MultiSelectListPreference$SavedState$1.Linkage.rethrow(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", bootstrapType());
                cell = Linkage.keepCell(1, bootstrap, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(1, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(1, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?> thiz[] = {MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, thiz);
    }

    /**
     * The site type includes the receiver; constructorImplType below is empty because findSpecial
     * adds the receiver itself.
     */
    private static MethodType constructorSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$SavedState$1.class};
        return MethodType.methodType(void.class, thiz);
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial resolves the private body on this exact class; a missing or
                // inaccessible method is cached in slot 2 as NoSuchMethodError or
                // IllegalAccessError.
                MethodHandle handle = MethodHandles.lookup().findSpecial(MultiSelectListPreference$SavedState$1.class,
                	"$$robo$$android_preference_MultiSelectListPreference_SavedState_1$__constructor__",
                	constructorImplType(),
                	MultiSelectListPreference$SavedState$1.class);
                cell = Linkage.keepCell(2, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(2, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(2, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType constructorImplType() {
        Class<?> thiz[] = {};
        return MethodType.methodType(void.class, thiz);
    }

    /**
     * The first call links slot 3, and through createFromParcelHandle and bootstrapHandle also
     * slots 4 and 1; later calls only read slot 3 and invoke.
     */
    private static android.preference.MultiSelectListPreference.SavedState linkCreateFromParcel(MultiSelectListPreference$SavedState$1 receiver, android.os.Parcel parcel) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                        createFromParcelSiteType(), createFromParcelHandle(), 0);
                cell = Linkage.keepCell(3, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(3, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            // The SavedState cast gives the invokeExact call the return type SavedState, which
            // must equal the site's return type or the invocation throws WrongMethodTypeException.
            return (android.preference.MultiSelectListPreference.SavedState) callsite.getTarget().invokeExact(receiver, parcel);
        } catch (Throwable e) {
            throw MultiSelectListPreference$SavedState$1.Linkage.rethrow(e);
        }
    }

    /**
     * The type is (receiver, Parcel)SavedState, which equals the handle type from
     * createFromParcelImplType with the receiver prepended, so bindSite's type check passes.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$SavedState$1.class, android.os.Parcel.class};
        return MethodType.methodType(MultiSelectListPreference.SavedState.class, thiz);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(MultiSelectListPreference$SavedState$1.class,
                	"$$robo$$android_preference_MultiSelectListPreference_SavedState_1$createFromParcel",
                	createFromParcelImplType(),
                	MultiSelectListPreference$SavedState$1.class);
                cell = Linkage.keepCell(4, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(4, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(4, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType createFromParcelImplType() {
        Class<?> thiz[] = {android.os.Parcel.class};
        return MethodType.methodType(MultiSelectListPreference.SavedState.class, thiz);
    }

    /**
     * Uses the same link-then-invoke pattern on slots 5 and 6; the int size is passed through as a
     * primitive.
     */
    private static android.preference.MultiSelectListPreference.SavedState[] linkNewArray(MultiSelectListPreference$SavedState$1 receiver, int size) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "newArray",
                        newArraySiteType(), newArrayHandle(), 0);
                cell = Linkage.keepCell(5, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(5, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            // The cast to SavedState[] keeps the call's return type equal to that of
            // newArraySiteType, as invokeExact requires.
            return (android.preference.MultiSelectListPreference.SavedState[]) callsite.getTarget().invokeExact(receiver, size);
        } catch (Throwable e) {
            throw MultiSelectListPreference$SavedState$1.Linkage.rethrow(e);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$SavedState$1.class, int.class};
        return MethodType.methodType(MultiSelectListPreference.SavedState[].class, thiz);
    }

    private static MethodHandle newArrayHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(MultiSelectListPreference$SavedState$1.class,
                	"$$robo$$android_preference_MultiSelectListPreference_SavedState_1$newArray",
                	newArrayImplType(),
                	MultiSelectListPreference$SavedState$1.class);
                cell = Linkage.keepCell(6, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(6, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(6, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType newArrayImplType() {
        Class<?> thiz[] = {int.class};
        return MethodType.methodType(MultiSelectListPreference.SavedState[].class, thiz);
    }

    /**
     * Uses slot 7 and the bootstrapInit handle in slot 8. bindSite gets only lookup, name and
     * type, so args[2] is still the site type checked against the target.
     */
    private static Object linkInitializing(MultiSelectListPreference$SavedState$1 receiver) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(initializingBootstrapHandle(), MethodHandles.lookup(),
                        "initializing",
                        initializingSiteType());
                cell = Linkage.keepCell(7, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(7, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            return (Object) callsite.getTarget().invokeExact(receiver);
        } catch (Throwable e) {
            throw MultiSelectListPreference$SavedState$1.Linkage.rethrow(e);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit with the three-parameter signature from
     * initializingBootstrapType; a failed lookup is cached and rethrown.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initializingBootstrapType());
                cell = Linkage.keepCell(8, bootstrap, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(8, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(8, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType initializingBootstrapType() {
        Class<?> thiz[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, thiz);
    }

    /**
     * The target takes the receiver and returns Object, the value that $$robo$init stores in
     * __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$SavedState$1.class};
        return MethodType.methodType(Object.class, thiz);
    }
}
