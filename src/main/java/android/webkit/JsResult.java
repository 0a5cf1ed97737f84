/*
 * JsResult holds a boolean outcome and reports it. confirm() sets it true, cancel() sets it false,
 * and each then calls wakeUp, which hands this object to the ResultReceiver given at construction.
 * These methods, getResult and the receiver constructor all forward to static invokeX helpers.
 * Each helper links, on first use, a CallSite from Robolectric's InvokeDynamicSupport.bootstrap
 * around a findSpecial handle to the matching private $$robo$$ body, then calls the site's target
 * with invokeExact. The nested Linkage keeps every resolved handle, call site or linkage failure
 * in one of thirteen fixed slots, so later calls reuse the first stored outcome. Constructors also
 * run $$robo$init, which fills __robo_data__ from a bootstrapInit call site.
 */
package android.webkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class JsResult implements ShadowedObject {

    public JsResult(android.webkit.JsResult.ResultReceiver receiver) {
        // Runs before the receiver is stored. For a subclass instance the call dispatches to the
        // subclass's override of $$robo$init.
        $$robo$init();
        // The linked constructor site leads to the private body that stores the receiver in
        // mReceiver. A null receiver is stored as it is and only fails later, when wakeUp calls
        // it.
        android.webkit.JsResult.invokeConstructor(this, receiver);
    }



    /**
     * Goes through the call site in slot 0 rather than running the private body directly.
     */
    public void cancel() { { android.webkit.JsResult.invokeCancel(this); return; } }
    private final void $$robo$$android_webkit_JsResult$cancel() {
        // Clears the result and notifies even if confirm() ran before. The last of confirm and
        // cancel therefore decides getResult, and the receiver is notified once per call.
        mResult = false;
        wakeUp();
    }

    public void confirm() { { android.webkit.JsResult.invokeConfirm(this); return; } }
    private final void $$robo$$android_webkit_JsResult$confirm() {
        // Set before wakeUp, so a receiver that reads getResult inside onJsResultComplete sees
        // true.
        mResult = true;
        wakeUp();
    }



    /**
     * Returns false until confirm() runs, because the field starts false; after cancel() it is
     * false again.
     */
    public boolean getResult() { return android.webkit.JsResult.invokeGetResult(this); }
    private final boolean $$robo$$android_webkit_JsResult$getResult() {
        return mResult;
    }

    /**
     * Even this private call goes through a linked site, slot 9, rather than straight to the body.
     */
    private void wakeUp() { { android.webkit.JsResult.invokeWakeUp(this); return; } }
    private final void $$robo$$android_webkit_JsResult$wakeUp() {
        // If mReceiver is null, as after the no-arg constructor, this call throws
        // NullPointerException.
        mReceiver.onJsResultComplete(this);
    }


    /**
     * Defaults to false and is written only by the cancel and confirm bodies.
     */
    private boolean mResult;

    /**
     * Set only on the receiver constructor path; it stays null after the no-arg constructor.
     */
    private android.webkit.JsResult.ResultReceiver mReceiver;



    private void __constructor__(android.webkit.JsResult.ResultReceiver receiver) { this.$$robo$$android_webkit_JsResult$__constructor__(receiver); }
    private void $$robo$$android_webkit_JsResult$__constructor__(android.webkit.JsResult.ResultReceiver receiver) {
        mReceiver = receiver;
    }


    /**
     * Runs only $$robo$init, with no constructor call site, so mReceiver remains null.
     */
    public JsResult() {
        $$robo$init();
    }


    /**
     * Transient, so Java serialization leaves it out. For a JsPromptResult instance this field
     * stays unset, because that class overrides $$robo$init and fills its own copy instead.
     */
    public transient Object __robo_data__;
    public Object $$robo$getData() {
        return __robo_data__;
    }

    protected void $$robo$init() {
        // The null test means a second call is skipped once init has returned a non-null value.
        if (__robo_data__ == null) {
            __robo_data__ = android.webkit.JsResult.invokeInit(this);
        }
    }

    /**
     * Callback for a finished result. wakeUp passes the JsResult itself, so an implementation
     * reads getResult, or getStringResult for a JsPromptResult, from the argument.
     */
    public static interface ResultReceiver extends InstrumentedInterface {
        public void onJsResultComplete(android.webkit.JsResult result);


    }

    // Per-slot cache of a resolved call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Slots: 0 cancel site, 1 bootstrap handle, 2 cancel body, 3 confirm site, 4 confirm body,
         * 5 constructor site, 6 constructor body, 7 getResult site, 8 getResult body, 9 wakeUp
         * site, 10 wakeUp body, 11 init site, 12 bootstrapInit handle. The length 13 must stay one
         * past the highest slot. This array belongs to JsResult alone and is separate from
         * JsPromptResult's.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int n, Object value, LinkageError error) {
            // Only a slot that is still null is written. Concurrent callers that race on the same
            // slot all return whichever entry landed first, whether a value or an error.
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }
        Object get() {
            if (error != null) {
                // The stored error object is thrown again on each call, so a failed slot stays
                // failed for the life of the class.
                throw error;
            }
            return this.value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            // Errors, LinkageError among them, escape unchanged. Every other throwable, checked or
            // not, is wrapped in BootstrapMethodError so the invoke helpers can cache it as a
            // LinkageError.
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType each helper passes as the site type. For example, the
                // cancel site must have a target typed exactly (JsResult)void, or
                // WrongMethodTypeException is thrown before anything is cached as a success.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error t) { throw t;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters in all. The
                // identity handle on args[2]'s class then converts the bootstrap's result to that
                // class or throws, and the throw is wrapped like any other failure.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> expectedType = (Class<?>) args[2];
                return MethodHandles.identity(expectedType).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error t) { throw t;
            } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // When the reflective exception already wraps a LinkageError, that error is returned
            // as it is rather than being wrapped again.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it by
            // exception kind, so an IllegalAccessException becomes IllegalAccessError, and so on.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static void invokeCancel(android.webkit.JsResult receiver) {
        // Slot 0 holds the cancel site. Building it also fills slot 1 (bootstrap) and slot 2
        // (cancel body). An Error other than LinkageError skips the cache, so linking is retried
        // on the next call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = resultVoidType();
                MethodHandle handle = cancelHandle();
                linkage = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "cancel", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static type (JsResult)void, which matches resultVoidType
        // because receiver is declared as JsResult.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        // A failed findStatic is converted by failure and cached, so every site linked later
        // rethrows the same bootstrap lookup error.
        Linkage linkage = Linkage.cells.get(1);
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
        // Five parameter types, in the order site receives its arguments: lookup, method name,
        // site type, body handle, then the int 0.
        classes = new Class<?>[5];
        classes[0] = MethodHandles.Lookup.class;
        classes[1] = String.class;
        classes[2] = MethodType.class;
        classes[3] = MethodHandle.class;
        classes[4] = int.class;
        methodType = MethodType.methodType(CallSite.class, classes);
        return methodType;
    }

    /**
     * Site type (JsResult)void, shared by the cancel, confirm and wakeUp sites; site rejects any
     * call site whose target has another type.
     */
    private static MethodType resultVoidType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsResult.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static MethodHandle cancelHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodType type = voidNoArgsType();
                // findSpecial, called with JsResult as the caller class, reaches the private body
                // without virtual dispatch and puts the receiver first, so ()void becomes
                // (JsResult)void.
                linkage = Linkage.keep(2, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsResult.class,
                                "$$robo$$android_webkit_JsResult$cancel",
                                type, android.webkit.JsResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The shared body type ()void for cancel, confirm and wakeUp. With the receiver that
     * findSpecial adds, it equals resultVoidType.
     */
    private static MethodType voidNoArgsType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[0];

        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static void invokeConfirm(android.webkit.JsResult receiver) {
        // Same steps as invokeCancel, with the site in slot 3 and the body handle in slot 4.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = resultVoidType();
                MethodHandle handle = confirmHandle();
                linkage = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "confirm", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle confirmHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodType type = voidNoArgsType();
                linkage = Linkage.keep(4, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsResult.class,
                                "$$robo$$android_webkit_JsResult$confirm",
                                type, android.webkit.JsResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static void invokeConstructor(android.webkit.JsResult receiver, android.webkit.JsResult.ResultReceiver resultReceiver) {
        // The constructor site goes in slot 5 and its body handle in slot 6. The site type
        // (JsResult, ResultReceiver)void must match the arguments passed to invokeExact below.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = constructorType();
                MethodHandle handle = constructorHandle();
                linkage = Linkage.keep(5, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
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
        classes[0] = android.webkit.JsResult.class;
        classes[1] = android.webkit.JsResult.ResultReceiver.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodType type = constructorImplType();
                linkage = Linkage.keep(6, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsResult.class,
                                "$$robo$$android_webkit_JsResult$__constructor__",
                                type, android.webkit.JsResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body type (ResultReceiver)void; findSpecial prepends JsResult, which yields
     * constructorType.
     */
    private static MethodType constructorImplType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsResult.ResultReceiver.class;
        methodType = MethodType.methodType(void.class, classes);
        return methodType;
    }

    private static boolean invokeGetResult(android.webkit.JsResult receiver) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = getResultType();
                MethodHandle handle = getResultHandle();
                linkage = Linkage.keep(7, Linkage.site(bootstrap, MethodHandles.lookup(), "getResult", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The (boolean) cast sets the invokeExact return type, making the call
            // (JsResult)boolean to match getResultType; without it the call fails with
            // WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType getResultType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[1];
        classes[0] = android.webkit.JsResult.class;
        methodType = MethodType.methodType(boolean.class, classes);
        return methodType;
    }

    private static MethodHandle getResultHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodType type = getResultImplType();
                linkage = Linkage.keep(8, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsResult.class,
                                "$$robo$$android_webkit_JsResult$getResult",
                                type, android.webkit.JsResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getResultImplType() {
        MethodType methodType;
        Class<?>[] classes;
        classes = new Class<?>[0];

        methodType = MethodType.methodType(boolean.class, classes);
        return methodType;
    }

    private static void invokeWakeUp(android.webkit.JsResult receiver) {
        // Uses slots 9 and 10. The first call here can come from inside cancel or confirm, so a
        // linkage failure surfaces from those public methods.
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodType type = resultVoidType();
                MethodHandle handle = wakeUpHandle();
                linkage = Linkage.keep(9, Linkage.site(bootstrap, MethodHandles.lookup(), "wakeUp", type, handle, 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle wakeUpHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                MethodType type = voidNoArgsType();
                linkage = Linkage.keep(10, MethodHandles.lookup()
                        .findSpecial(android.webkit.JsResult.class,
                                "$$robo$$android_webkit_JsResult$wakeUp",
                                type, android.webkit.JsResult.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object invokeInit(android.webkit.JsResult receiver) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapInitHandle();
                // The init site takes only the lookup, the name and initType. It is built from
                // bootstrapInit rather than bootstrap, so no body handle is involved.
                linkage = Linkage.keep(11, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                MethodType type = bootstrapInitType();
                // Caches the bootstrapInit handle, or its lookup failure, in slot 12; findStatic
                // needs the exact three-parameter shape from bootstrapInitType.
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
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
        classes[0] = android.webkit.JsResult.class;
        // (JsResult)Object: the init site receives the instance, and $$robo$init stores its result
        // in __robo_data__.
        methodType = MethodType.methodType(Object.class, classes);
        return methodType;
    }

}
