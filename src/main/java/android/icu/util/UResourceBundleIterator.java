/*
 * Walks an array- or table-like UResourceBundle by position, handing back each child either as a
 * UResourceBundle or as a String. Each public method does no work itself. It forwards to a static
 * invoke helper that links a CallSite once per method, using Robolectric's
 * InvokeDynamicSupport.bootstrap and a handle on the matching private $$robo$$ body, then calls
 * that site's target. The nested Linkage class caches every handle and call site, or the error
 * from building it, in a fixed slot of its cells array. The bodies share three pieces of state:
 * the bundle, the next index, and the size read once at construction.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.NoSuchElementException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A class that lets you iterate over the resources in a bundle.
 *
 * For every iteration, the iterator returns a resource, which itself may
 * be or contain a ResourceBundle object.
 */
public class UResourceBundleIterator implements ShadowedObject {
    /**
     * the bundle to iterate over
     */
    private UResourceBundle bundle;
    
    /**
     * the index of the next object
     */
    private int index;
    
    /**
     * the total number of elements in the bundle
     */
    private int size;
    /**
     * Takes a UResourceBundle that represents an array
     * or a table, and lets you iterate over its contents.
     *
     * The constructor does not check the type of the incoming UResourceBundle,
     * though the results are undefined if it does not represent an array or a table.
     */
    private void $$robo$$android_icu_util_UResourceBundleIterator$__constructor__(UResourceBundle bndl) {
        // The fields have no initializers, so this body sets index and size itself before asking
        // the bundle for its element count. A null bndl fails with a NullPointerException at the
        // getSize call.
        index = 0;
        size = 0;
        bundle = bndl;
        // Size is read once here and never refreshed, so reset and hasNext keep using this count.
        // A bundle of size 0 makes hasNext false from the start.
        size = bundle.getSize();
    }
    
    /**
     * Returns the next object in the iteration.
     *
     * @return A UResourceBundle that is either contains data or can be further
     * used to get data from.
     *
     * @throws NoSuchElementException if there are no more objects in the iteration
     */
    private final UResourceBundle $$robo$$android_icu_util_UResourceBundleIterator$next() throws NoSuchElementException {
        // Post-increment returns the element at the current index and then moves on. With size 3
        // the calls yield indexes 0, 1 and 2; the fourth call finds index 3 not below 3 and
        // throws.
        if (index < size) {
	    return (bundle.get(index++));
        } else {
            throw new NoSuchElementException();
        }
    }
    
    /**
     * Returns the next object in the iteration
     *
     * @return A String representation of the current object
     *
     * @throws NoSuchElementException if there are no more objects in the iteration
     * @throws UResourceTypeMismatchException if the current object cannot be represented as a String
     */
    private final String $$robo$$android_icu_util_UResourceBundleIterator$nextString() throws NoSuchElementException, UResourceTypeMismatchException {
        if (index < size) {
            // The argument index++ is evaluated before getString runs, so the index advances even
            // when getString throws, and the next call moves on to the following element.
            return (bundle.getString(index++));
        } else {
            throw new NoSuchElementException();
        }
    }
    
    /**
     * Resets the iterator back to the start of the iteration
     */
    private final void $$robo$$android_icu_util_UResourceBundleIterator$reset() {
        // Only the position is rewound; bundle and size stay as captured by the constructor, so a
        // second pass sees the same count.
        index = 0;
    }
    
    /**
     * Indicates whether there are more elements to be iterated over.
     *
     * @return true if there are more elements to be iterated over
     */
    private final boolean $$robo$$android_icu_util_UResourceBundleIterator$hasNext() {
        // True exactly when next or nextString would read an element rather than throw
        // NoSuchElementException.
        return (index < size);
    }
    private void __constructor__(UResourceBundle bndl) {
        // Gives the call-site machinery a body under the name __constructor__; it only forwards
        // the argument.
        $$robo$$android_icu_util_UResourceBundleIterator$__constructor__(bndl);
    }
    public UResourceBundleIterator(UResourceBundle bndl) {
        super();
        // $$robo$init runs before the constructor body, so the instance's data object exists by
        // the time the linked constructor target executes.
        $$robo$init();
        // The constructor body runs through the call site cached in cell 0, not by a direct call,
        // so the target returned by the bootstrap method decides what happens to bndl.
        UResourceBundleIterator.invokeConstructor(UResourceBundleIterator.this, bndl);
    }
    public UResourceBundle next() throws NoSuchElementException {
        // Delegates to the call site in cell 3; the returned value is whatever that site's target
        // produces.
        return (UResourceBundleIterator.invokeNext(UResourceBundleIterator.this));
    }
    public String nextString() throws NoSuchElementException, UResourceTypeMismatchException {
        return (UResourceBundleIterator.invokeNextString(UResourceBundleIterator.this));
    }
    public void reset() {
        UResourceBundleIterator.invokeReset(UResourceBundleIterator.this);
    }
    public boolean hasNext() {
        return (UResourceBundleIterator.invokeHasNext(UResourceBundleIterator.this));
    }
    public UResourceBundleIterator() {
        super();
        // This constructor never runs the constructor body, so bundle stays null and index and
        // size stay 0. As a result hasNext is false and next throws NoSuchElementException.
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check makes the init call site run at most once per instance, even though both
        // constructors call this method.
        if (__robo_data__ == null) {
            __robo_data__ = UResourceBundleIterator.invokeInit(UResourceBundleIterator.this);
        }
    }
    /**
     * Holds the object returned by the init call site; transient keeps it out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    private static void invokeConstructor(UResourceBundleIterator self, UResourceBundle bndl) {
        // Cell 0 caches the constructor call site; the null test skips linking once any thread has
        // stored a result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site passes five values to the bootstrap method: the lookup, the name,
                // the expected type (UResourceBundleIterator, UResourceBundle)void, the handle on
                // the private body, and 0. It rejects a site whose target type differs from the
                // expected type.
                linked = Linkage.keep(0, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                // A failed link is stored too, so later calls rethrow the same error from get()
                // instead of retrying.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, bndl);
        } catch (java.lang.Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not, so a NoSuchElementException
            // or any other failure from the target reaches the caller unwrapped.
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the static bootstrap method on InvokeDynamicSupport with the
                // five-parameter type below. All five method sites in this class share this
                // handle, cached in cell 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()
                ), null);
            } catch (ReflectiveOperationException exception) {
                // A reflective lookup failure is converted to the matching LinkageError before
                // being cached, so get() can throw it as an error.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(1, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // The parameter order matches the arguments Linkage.site passes: lookup, name, type,
        // implementation handle, int.
        java.lang.Class<?>[] parameters = new java.lang.Class[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        parameters[3] = java.lang.invoke.MethodHandle.class;
        parameters[4] = int.class;
        return (java.lang.invoke.MethodType.methodType(CallSite.class, parameters));
    }
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[2];
        // The receiver comes first because the call site takes the instance as an explicit
        // argument.
        parameters[0] = UResourceBundleIterator.class;
        parameters[1] = UResourceBundle.class;
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with this class as caller, binds the private body without virtual
                // dispatch. It prepends the receiver to the handle type, giving
                // (UResourceBundleIterator, UResourceBundle)void to match constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    UResourceBundleIterator.class,
                    "$$robo$$android_icu_util_UResourceBundleIterator$__constructor__",
                    constructorImplType(),
                    UResourceBundleIterator.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(2, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType constructorImplType() {
        // This is the body's own signature without the receiver, which findSpecial adds.
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundle.class;
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static UResourceBundle invokeNext(UResourceBundleIterator self) {
        // Follows the same link-once pattern as invokeConstructor, using cell 3 for the site and
        // cell 4 for the handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "next",
                    nextType(),
                    nextHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The cast to UResourceBundle makes the call's symbolic type match the target's
            // (UResourceBundleIterator)UResourceBundle exactly, as invokeExact requires; otherwise
            // it throws WrongMethodTypeException.
            return ((UResourceBundle)((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodType nextType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundleIterator.class;
        return (java.lang.invoke.MethodType.methodType(UResourceBundle.class, parameters));
    }
    private static java.lang.invoke.MethodHandle nextHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    UResourceBundleIterator.class,
                    "$$robo$$android_icu_util_UResourceBundleIterator$next",
                    nextImplType(),
                    UResourceBundleIterator.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(4, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType nextImplType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[0];
        return (java.lang.invoke.MethodType.methodType(UResourceBundle.class, parameters));
    }
    private static String invokeNextString(UResourceBundleIterator self) {
        // Cells 5 and 6 hold the nextString site and handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "nextString",
                    nextStringType(),
                    nextStringHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // A UResourceTypeMismatchException from the body passes through pass unchanged.
            return ((String)((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodType nextStringType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundleIterator.class;
        return (java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters));
    }
    private static java.lang.invoke.MethodHandle nextStringHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                    UResourceBundleIterator.class,
                    "$$robo$$android_icu_util_UResourceBundleIterator$nextString",
                    nextStringImplType(),
                    UResourceBundleIterator.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(6, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType nextStringImplType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[0];
        return (java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters));
    }
    private static void invokeReset(UResourceBundleIterator self) {
        // Cells 7 and 8 hold the reset site and handle.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "reset",
                    resetType(),
                    resetHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodType resetType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundleIterator.class;
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static java.lang.invoke.MethodHandle resetHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(
                    UResourceBundleIterator.class,
                    "$$robo$$android_icu_util_UResourceBundleIterator$reset",
                    resetImplType(),
                    UResourceBundleIterator.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(8, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType resetImplType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[0];
        return (java.lang.invoke.MethodType.methodType(void.class, parameters));
    }
    private static boolean invokeHasNext(UResourceBundleIterator self) {
        // Cells 9 and 10 hold the hasNext site and handle.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "hasNext",
                    hasNextType(),
                    hasNextHandle(),
                    0
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            // The boolean cast keeps the symbolic return type primitive, matching the target type
            // for invokeExact.
            return ((boolean)((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodType hasNextType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundleIterator.class;
        return (java.lang.invoke.MethodType.methodType(boolean.class, parameters));
    }
    private static java.lang.invoke.MethodHandle hasNextHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(
                    UResourceBundleIterator.class,
                    "$$robo$$android_icu_util_UResourceBundleIterator$hasNext",
                    hasNextImplType(),
                    UResourceBundleIterator.class
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(10, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(10, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType hasNextImplType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[0];
        return (java.lang.invoke.MethodType.methodType(boolean.class, parameters));
    }
    private static java.lang.Object invokeInit(UResourceBundleIterator self) {
        // Cells 11 and 12 hold the init site and its bootstrap handle. Unlike the method sites,
        // this one is linked with only a lookup, a name and a type, and no implementation handle.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return ((java.lang.Object)((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                // Uses bootstrapInit rather than bootstrap, with the three-parameter type from
                // initBootstrapType.
                linked = Linkage.keep(12, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    initBootstrapType()
                ), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(12, null, Linkage.failure(exception));
            } catch (LinkageError rethrow) {
                linked = Linkage.keep(12, null, rethrow);
            }
        }
        return ((MethodHandle) linked.get());
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return (java.lang.invoke.MethodType.methodType(CallSite.class, parameters));
    }
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = new java.lang.Class[1];
        parameters[0] = UResourceBundleIterator.class;
        // The site takes the instance and returns the object that $$robo$init stores in
        // __robo_data__.
        return (java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters));
    }
    private static final class Linkage {
        /**
         * Thirteen slots, one for each cached handle or call site in this class (0 through 12);
         * each static helper owns a fixed index.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
        Linkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }
        static Linkage keep(int position, Object object, LinkageError linkageError) {
            // compareAndSet keeps whichever Linkage was stored first. A thread that loses the race
            // discards its own and returns the winner, so all callers share one site per slot.
            cells.compareAndSet(position, null, new Linkage(object, linkageError));
            return cells.get(position);
        }
        Object get() {
            // A cached error is thrown again on every access, so a slot that failed to link never
            // succeeds later.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(
            java.lang.invoke.MethodHandle bootstrapHandle,
            java.lang.Object... argumentValues
        ) {
            try {
                Object value = bootstrapHandle.invokeWithArguments(argumentValues);
                // The bootstrap result must be a CallSite whose target type equals
                // argumentValues[2], the expected MethodType. Either mismatch raises an exception
                // that, not being an Error, is wrapped in BootstrapMethodError.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(argumentValues[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error rethrow) {
                // Errors such as LinkageError pass through as they are; any other throwable
                // becomes a BootstrapMethodError with it as the cause.
                throw rethrow;
            } catch (java.lang.Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static Object constant(
            java.lang.invoke.MethodHandle bootstrapHandle,
            java.lang.Object... argumentValues
        ) {
            try {
                if ((bootstrapHandle.type().parameterCount() < 2) || (bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>) argumentValues[2]).invoke(bootstrapHandle.invokeWithArguments(argumentValues));
            } catch (Error rethrow) {
                throw rethrow;
            } catch (java.lang.Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }
        static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned directly rather than
            // wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback, and the three checks below replace it
            // for the reflective exception kind they match. At most one matches, since those
            // exception classes are unrelated. For example, a NoSuchMethodException from
            // findSpecial becomes a NoSuchMethodError with the same message.
            LinkageError exception = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if ((IllegalAccessException.class.isInstance(thrown))) {
                exception = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if ((NoSuchMethodException.class.isInstance(thrown))) {
                exception = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if ((NoSuchFieldException.class.isInstance(thrown))) {
                exception = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's own cause if it has one, else the exception
            // itself.
            exception.initCause(((thrown.getCause() == null) ? thrown : thrown.getCause()));
            return exception;
        }
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            // The cast to T is erased, so the throwable is thrown as it is without a
            // checked-exception declaration. The method never returns; callers write throw only to
            // end the branch.
            throw ((T) thrown);
        }
    }
}
