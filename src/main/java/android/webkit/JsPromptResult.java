/*
 * JsPromptResult adds a string answer to JsResult: confirm(String) stores the text and then runs
 * the inherited confirm(), and getStringResult reads the text back. The public methods and the
 * receiver constructor each hand off to a static invokeX helper. On first use, that helper links a
 * CallSite from Robolectric's InvokeDynamicSupport.bootstrap, passing it a findSpecial handle to
 * the matching private $$robo$$ body, and then calls the site's target with invokeExact. Bootstrap
 * handles, body handles, call sites and linkage failures are kept in fixed slots of Linkage.cells,
 * and later calls reuse the first outcome stored in a slot. Both constructors run $$robo$init,
 * which fills __robo_data__ from a separate bootstrapInit call site.
 */
package android.webkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JsPromptResult extends JsResult implements ShadowedObject {

    /**
     * super(receiver) already runs JsResult's own linked constructor path for the same receiver.
     * The call to invokeConstructor afterwards sends it through this class's call site, whose
     * private body is empty.
     */
    public JsPromptResult(android.webkit.JsResult.ResultReceiver receiver) {
        super(receiver);
        // $$robo$init is overridable, so the JsResult constructor's call has already dispatched to
        // this class's override. The null check inside it normally makes this second call do
        // nothing, unless the first init returned null.
        $$robo$init();
        android.webkit.JsPromptResult.invokeConstructor(this, receiver);
    }



    /**
     * The text is not set here directly: the work goes through invokeConfirm, whose call site is
     * built from a handle to the private body below.
     */
    public void confirm(String result) { { android.webkit.JsPromptResult.invokeConfirm(this, result); return; } }
    private final void $$robo$$android_webkit_JsPromptResult$confirm(String result) {
        // The string is stored before confirm() runs. confirm() sets the boolean and notifies the
        // receiver, so the receiver already sees the new text through getStringResult; swapping
        // the two steps would let it read the previous value.
        mStringResult = result;
        confirm();
    }


    /**
     * Null until confirm(String) is called. cancel() and the no-arg confirm() never touch it, so
     * after a later cancel it still holds the last confirmed text.
     */
    private java.lang.String mStringResult;




    /**
     * Goes through the call site in slot 5, whose site type is (JsPromptResult)String.
     */
    public String getStringResult() { return android.webkit.JsPromptResult.invokeGetStringResult(this); }
    private final String $$robo$$android_webkit_JsPromptResult$getStringResult() {
        return mStringResult;
    }



    private void __constructor__(android.webkit.JsResult.ResultReceiver receiver) { this.$$robo$$android_webkit_JsPromptResult$__constructor__(receiver); }
    /**
     * Empty body: the receiver is already stored by JsResult's constructor path, so nothing more
     * is kept here.
     */
    private void $$robo$$android_webkit_JsPromptResult$__constructor__(android.webkit.JsResult.ResultReceiver receiver) {
    }


    /**
     * Runs no constructor call site at all. super() is the no-arg JsResult constructor, so no
     * receiver is stored anywhere.
     */
    public JsPromptResult() {
        super();
        $$robo$init();
    }


    /**
     * Transient, so Java serialization skips it; it holds whatever the init call site returned.
     * Declaring it here hides JsResult's field of the same name, so this class's $$robo$getData
     * reads only this copy.
     */
    public transient Object __robo_data__;
    public Object $$robo$getData() {
        return __robo_data__;
    }

    protected void $$robo$init() {
        // Both this class's constructors and JsResult's constructors call this method, and the
        // null test keeps invokeInit to one successful run per instance.
        if (__robo_data__ == null) {
            __robo_data__ = android.webkit.JsPromptResult.invokeInit(this);
        }
    }

    // Per-slot cache of a resolved call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Slots: 0 confirm site, 1 bootstrap handle, 2 confirm body handle, 3 constructor site, 4
         * constructor body handle, 5 getStringResult site, 6 its body handle, 7 init site, 8
         * bootstrapInit handle. The length 9 must stay one past the highest slot used.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet stores only the first entry to arrive. A thread that loses the race
            // discards its own result and returns the winner's, so every caller sees a single
            // value per slot, failures included.
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }
        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every later call, so a slot that failed to link
                // is not tried again.
                throw error;
            }
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            // Errors pass through unchanged. Any other throwable, including the checked ones
            // invokeWithArguments declares, becomes a BootstrapMethodError, which the invoke
            // helpers then catch as a LinkageError and cache.
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the site type the caller passed in. A target of a different type
                // would make the later invokeExact fail, so the mismatch is reported here at link
                // time instead.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error t) { throw t;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters, the first a Lookup. Passing the
                // bootstrap result through identity on args[2]'s class converts it to that class
                // or throws, and any such failure is wrapped as BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> expectedType = (Class<?>) args[2];
                return MethodHandles.identity(expectedType).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error t) { throw t;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Turns a reflective lookup failure into a LinkageError. NoSuchMethodException becomes
         * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the exception's own cause if it has one, otherwise the
            // exception itself. For example, a NoSuchMethodException with no cause becomes the
            // cause of the new NoSuchMethodError.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static void invokeConfirm(android.webkit.JsPromptResult receiver, String result) {
        // The fast path is one atomic read. On a miss it builds the bootstrap and body handles,
        // filling slots 1 and 2 first, then links the site. Only LinkageError is caught, so any
        // other Error leaves slot 0 empty and the next call tries again.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = confirmType();
                MethodHandle handle = confirmHandle();
                linkage = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "confirm", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static type (JsPromptResult,String)void, which receiver and
        // result already have. A checked exception thrown by the target leaves through pass
        // unwrapped.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, result);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        // findStatic must match InvokeDynamicSupport.bootstrap's signature exactly. A
        // NoSuchMethodException or IllegalAccessException goes through failure and is cached in
        // slot 1 just as a success would be.
        if (linkage == null) {
            try {
                MethodType type = bootstrapType();
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        MethodType methodType;
        Class<?>[] classes;
        // The shape is (Lookup, String, MethodType, MethodHandle, int)CallSite, which lines up
        // with the lookup, name, site type, body handle and 0 that each invokeX helper passes to
        // site.
        classes = new Class<?>[5];
        classes[0] = MethodHandles.Lookup.class;
        classes[1] = String.class;
        classes[2] = MethodType.class;
        classes[3] = MethodHandle.class;
        classes[4] = int.class;
        methodType = MethodType.methodType(CallSite.class, classes);
        return methodType;
    }

    private static MethodType confirmType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[2];
        classes[0] = android.webkit.JsPromptResult.class;
        classes[1] = String.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static MethodHandle confirmHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodType type = confirmImplType();
                // findSpecial with this class as the caller binds exactly the private body and
                // adds the receiver as the first parameter. confirmImplType's (String)void becomes
                // (JsPromptResult,String)void, the same shape as confirmType.
                linkage = Linkage.keep(2, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsPromptResult.class,
                                "$$robo$$android_webkit_JsPromptResult$confirm",
                                type, android.webkit.JsPromptResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType confirmImplType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = String.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static void invokeConstructor(android.webkit.JsPromptResult receiver, android.webkit.JsResult.ResultReceiver resultReceiver) {
        // Same linking steps as invokeConfirm, using slot 3 for the site and slot 4 for the body
        // handle; the bootstrap handle in slot 1 is shared by all sites.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = constructorType();
                MethodHandle handle = constructorHandle();
                linkage = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, resultReceiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType constructorType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[2];
        classes[0] = android.webkit.JsPromptResult.class;
        classes[1] = android.webkit.JsResult.ResultReceiver.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodType type = constructorImplType();
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsPromptResult.class,
                                "$$robo$$android_webkit_JsPromptResult$__constructor__",
                                type, android.webkit.JsPromptResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsResult.ResultReceiver.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static String invokeGetStringResult(android.webkit.JsPromptResult receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = getStringResultType();
                MethodHandle handle = getStringResultHandle();
                linkage = Linkage.keep(5, Linkage.site(bootstrap, MethodHandles.lookup(), "getStringResult", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (String) cast is part of the invokeExact signature and makes it
            // (JsPromptResult)String, matching getStringResultType; without the cast the call
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType getStringResultType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsPromptResult.class;
        methodType = MethodType.methodType(String.class, classes);
        return methodType;
    }

    private static MethodHandle getStringResultHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodType type = getStringResultImplType();
                linkage = Linkage.keep(6, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsPromptResult.class,
                                "$$robo$$android_webkit_JsPromptResult$getStringResult",
                                type, android.webkit.JsPromptResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getStringResultImplType() {
        MethodType methodType;
        Class<?>[] classes;
        // No parameters here: findSpecial adds the JsPromptResult receiver, giving
        // (JsPromptResult)String.
        classes = new Class<?>[0];

        methodType = MethodType.methodType(String.class, classes);
        return methodType;
    }

    private static Object invokeInit(android.webkit.JsPromptResult receiver) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapInitHandle();
                // An init site gets no body handle and no int, only the lookup, the name and
                // initType, so the args[2] that site checks is initType.
                linkage = Linkage.keep(7, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodType type = bootstrapInitType();
                // Looks up bootstrapInit with the three-parameter bootstrapInitType and caches the
                // handle or its failure in slot 8.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[3];
        classes[0] = MethodHandles.Lookup.class;
        classes[1] = String.class;
        classes[2] = MethodType.class;
        methodType = MethodType.methodType(CallSite.class, classes);
        return methodType;
    }

    private static MethodType initType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsPromptResult.class;
        // (JsPromptResult)Object: the init site receives the instance, and its result becomes
        // __robo_data__.
        methodType = MethodType.methodType(Object.class, classes);
        return methodType;
    }

}
