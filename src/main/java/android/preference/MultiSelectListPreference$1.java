/*
 * Listens for checkbox clicks in a multi-choice dialog and updates the owning
 * MultiSelectListPreference's pending selection. The public constructor and onClick each forward
 * to a static link method. That method builds a CallSite through Robolectric's
 * InvokeDynamicSupport on first use, handing it a handle to the matching private $$robo$$ body,
 * and then invokes the site's target. Linked sites, handles and any linking error are cached per
 * index in the shared static Linkage.cells array, so each is built at most once per class and
 * reused by every instance. The one-argument constructor first stores outer, then fills
 * __robo_data__ through linkInitializing, then runs the linked constructor.
 */
package android.preference;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MultiSelectListPreference$1 implements DialogInterface.OnMultiChoiceClickListener, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; it is transient so Java
     * serialization skips it, and it stays null until $$robo$init stores it.
     */
    public transient Object __robo_data__;
    /**
     * Preference whose mEntryValues, mNewValues and mPreferenceChanged the click body reads and
     * writes; only the one-argument constructor sets it.
     */
    MultiSelectListPreference outer;

	private void $$robo$$android_preference_MultiSelectListPreference_1$__constructor__(android.preference.MultiSelectListPreference preference){}

	/**
	 * Adds or removes the entry value at index which in mNewValues, and raises mPreferenceChanged
	 * if that changed the collection; which must be a valid index into mEntryValues.
	 */
	private final void $$robo$$android_preference_MultiSelectListPreference_1$onClick(android.content.DialogInterface dialog,int which,boolean isChecked){
                if (isChecked) {
            // Collection.add returns false when the value is already held, so the OR leaves
            // mPreferenceChanged as it was. For example, checking "a" while "a" is present leaves
            // a false flag false, while a new value sets it true. Nothing here ever resets the
            // flag to false.
            outer.mPreferenceChanged |= outer.mNewValues.add(outer.mEntryValues[which].toString());
        } else {
            // Likewise remove returns false for a value that is not present, so unchecking an
            // absent entry does not mark a change.
            outer.mPreferenceChanged |= outer.mNewValues.remove(outer.mEntryValues[which].toString());
        }
    }

	private void __constructor__(android.preference.MultiSelectListPreference preference){ $$robo$$android_preference_MultiSelectListPreference_1$__constructor__(preference); }

/**
 * Stores outer before any linking so the click body, which dereferences outer, finds it already
 * set.
 */
MultiSelectListPreference$1(android.preference.MultiSelectListPreference preference){
        outer = preference;

	// Initializing data is fetched before the linked constructor body runs, so __robo_data__ is
	// already available to that body.
	$$robo$init(); linkConstructor(this, preference);
    }

	@Override
	public  void onClick(android.content.DialogInterface dialog,int which,boolean isChecked){ linkOnClick(this, dialog, which, isChecked); }

/**
 * Runs only the initializing step; it neither sets outer nor calls linkConstructor.
 */
public MultiSelectListPreference$1(){
        super();

	$$robo$init();
    }

    /**
     * The null check makes repeated calls link once per instance; if the initializing target
     * returns null, the next call tries again.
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
         * One slot per lazily linked item, indexed 0 to 6: constructor site, bootstrap handle,
         * constructor handle, onClick site, onClick handle, initializing site, initializing
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * compareAndSet stores the new cell only if the slot is still empty, and the slot is then
         * read back. When two threads link at once, both use the first stored result and the other
         * thread's work is dropped.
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
         * A cached linking error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Args arrive in bootstrap order (lookup, name, site type, ...), so args[2] is the
         * expected site type. A non-CallSite result or a target of a different type raises an
         * exception that is not an Error, so the catch below wraps it in BootstrapMethodError.
         * Errors from the bootstrap pass through unchanged.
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
         * Maps a reflective lookup failure to the matching linkage error. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the original exception's cause when it has one, else the
            // exception itself. For example, a NoSuchMethodException without a cause yields a
            // NoSuchMethodError caused by that exception.
            linkage.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkage;
        }

        /**
         * Throws any throwable unwrapped. The cast to T is unchecked and erased, so checked
         * exceptions escape methods that do not declare them; the RuntimeException return type
         * only lets callers write throw rethrow(e).
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links slot 0 on first use, storing either the call site or the LinkageError, then invokes
     * the target with the receiver and the preference.
     */
    private static void linkConstructor(MultiSelectListPreference$1 receiver, android.preference.MultiSelectListPreference preference) {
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
            // invokeExact needs the argument types to match the site type
            // (MultiSelectListPreference$1, MultiSelectListPreference)void exactly, and this
            // method's static parameter types guarantee that.
            callsite.getTarget().invokeExact(receiver, preference);
        } catch (Throwable e) {
            throw MultiSelectListPreference$1.Linkage.rethrow(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrap with the signature from bootstrapType;
                // lookup failures are cached in slot 1 as linkage errors.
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

    /**
     * Matches the argument order of the bindSite calls: lookup, name, site type, handle of the
     * private body and an int.
     */
    private static MethodType bootstrapType() {
        Class<?> thiz[] = {MethodHandles.Lookup.class, String.class, MethodType.class,
                MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, thiz);
    }

    private static MethodType constructorSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$1.class, android.preference.MultiSelectListPreference.class};
        return MethodType.methodType(void.class, thiz);
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver. The handle's type is therefore
                // (MultiSelectListPreference$1, MultiSelectListPreference)void, the same as
                // constructorSiteType.
                MethodHandle handle = MethodHandles.lookup().findSpecial(MultiSelectListPreference$1.class,
                	"$$robo$$android_preference_MultiSelectListPreference_1$__constructor__",
                	constructorImplType(),
                	MultiSelectListPreference$1.class);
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
        Class<?> thiz[] = {android.preference.MultiSelectListPreference.class};
        return MethodType.methodType(void.class, thiz);
    }

    /**
     * Follows the same pattern as linkConstructor, using slots 3 and 4; whatever the body throws,
     * such as an out-of-range index, reaches the caller unchanged.
     */
    private static void linkOnClick(MultiSelectListPreference$1 receiver, android.content.DialogInterface dialog,int which,boolean isChecked) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(bootstrapHandle(), MethodHandles.lookup(), "onClick",
                        onClickSiteType(), onClickHandle(), 0);
                cell = Linkage.keepCell(3, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(3, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            callsite.getTarget().invokeExact(receiver, dialog, which, isChecked);
        } catch (Throwable e) {
            throw MultiSelectListPreference$1.Linkage.rethrow(e);
        }
    }

    private static MethodType onClickSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$1.class, android.content.DialogInterface.class,int.class,boolean.class};
        return MethodType.methodType(void.class, thiz);
    }

    private static MethodHandle onClickHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                // The impl type (DialogInterface,int,boolean)void gains the receiver as its first
                // parameter, which gives exactly onClickSiteType.
                MethodHandle handle = MethodHandles.lookup().findSpecial(MultiSelectListPreference$1.class,
                	"$$robo$$android_preference_MultiSelectListPreference_1$onClick",
                	onClickImplType(),
                	MultiSelectListPreference$1.class);
                cell = Linkage.keepCell(4, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(4, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(4, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType onClickImplType() {
        Class<?> thiz[] = {android.content.DialogInterface.class,int.class,boolean.class};
        return MethodType.methodType(void.class, thiz);
    }

    /**
     * Unlike the other sites, this one uses bootstrapInit with only lookup, name and type, and its
     * target returns the object stored in __robo_data__.
     */
    private static Object linkInitializing(MultiSelectListPreference$1 receiver) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                CallSite callsite = (CallSite) Linkage.bindSite(initializingBootstrapHandle(), MethodHandles.lookup(),
                        "initializing",
                        initializingSiteType());
                cell = Linkage.keepCell(5, callsite, null);
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(5, null, linkage);
            }
        }
        try {
            CallSite callsite = (CallSite) cell.get();
            return (Object) callsite.getTarget().invokeExact(receiver);
        } catch (Throwable e) {
            throw MultiSelectListPreference$1.Linkage.rethrow(e);
        }
    }

    private static MethodHandle initializingBootstrapHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initializingBootstrapType());
                cell = Linkage.keepCell(6, bootstrap, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage.keepCell(6, null, Linkage.toLinkageError(reflective));
            } catch (LinkageError linkage) {
                cell = Linkage.keepCell(6, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType initializingBootstrapType() {
        Class<?> thiz[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, thiz);
    }

    private static MethodType initializingSiteType() {
        Class<?> thiz[] = {MultiSelectListPreference$1.class};
        return MethodType.methodType(Object.class, thiz);
    }
}
