/*
 * Forwards text-to-speech progress events (start, success, stop, error) that arrive on this
 * ITextToSpeechCallback binder stub to the mUtteranceProgressListener of the TextToSpeech that
 * owns the given Connection, and drops an event when no listener is set. No public callback or
 * constructor runs its body directly. Each calls a static link method that, on first use, has
 * Robolectric's InvokeDynamicSupport bootstrap build a CallSite around a private handle to the
 * matching $$robo$$ method, caches it in a static Linkage cell, and then invokes the call site's
 * current target. Because the cells are static, one linkage per slot serves every instance, and a
 * failed link is cached and rethrown on each later call.
 */
package android.speech.tts;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$Connection$1 extends ITextToSpeechCallback.Stub implements ShadowedObject {
    /**
     * Per-object data returned by the "initializing" call site. $$robo$init sets it once and
     * $$robo$getData hands it out.
     */
    public transient Object __robo_data__;
    /**
     * Owning connection. Each event body reads the listener through connection.this$0 at call
     * time, so a listener set on TextToSpeech after this object was built is still reached.
     */
    TextToSpeech.Connection connection;

    /**
     * Target of the constructor call site. It has no work to do because the constructor assigns
     * the connection field itself before linking.
     */
    private void $$robo$$android_speech_tts_TextToSpeech_Connection_1$__constructor__(TextToSpeech.Connection connection) {
    }

    /**
     * Reads the listener again on every event; when it is null the event is silently dropped.
     * isStarted is passed through unchanged.
     */
    private final void $$robo$$android_speech_tts_TextToSpeech_Connection_1$onStop(String utteranceId, boolean isStarted) throws RemoteException {
        UtteranceProgressListener listener = this.connection.this$0.mUtteranceProgressListener;
        if (listener != null) {
            listener.onStop(utteranceId, isStarted);
        }
    }

    /**
     * A success event becomes the listener's onDone, the completion callback of
     * UtteranceProgressListener.
     */
    private final void $$robo$$android_speech_tts_TextToSpeech_Connection_1$onSuccess(String utteranceId) {
        UtteranceProgressListener listener = this.connection.this$0.mUtteranceProgressListener;
        if (listener != null) {
            listener.onDone(utteranceId);
        }
    }

    /**
     * Calls the one-argument onError(String), so the listener receives only the utterance id.
     */
    private final void $$robo$$android_speech_tts_TextToSpeech_Connection_1$onError(String utteranceId, int errorCode) {
        UtteranceProgressListener listener = this.connection.this$0.mUtteranceProgressListener;
        if (listener != null) {
            listener.onError(utteranceId);
        }
    }

    /**
     * Same null-guarded forwarding as the other events, here to onStart.
     */
    private final void $$robo$$android_speech_tts_TextToSpeech_Connection_1$onStart(String utteranceId) {
        UtteranceProgressListener listener = this.connection.this$0.mUtteranceProgressListener;
        if (listener != null) {
            listener.onStart(utteranceId);
        }
    }

    /**
     * Only delegates to the $$robo$$ constructor body with the same argument.
     */
    private void __constructor__(TextToSpeech.Connection connection) {
        $$robo$$android_speech_tts_TextToSpeech_Connection_1$__constructor__(connection);
    }

    /**
     * The order matters: the field is assigned before $$robo$init, and $$robo$init runs before
     * linkConstructor, so the connection and __robo_data__ both exist by the time any linked
     * constructor target runs.
     */
    TextToSpeech$Connection$1(TextToSpeech.Connection connection) {
        super();

        this.connection = connection;
        $$robo$init();
        linkConstructor(this, connection);
    }

    @Override // android.speech.tts.ITextToSpeechCallback
    public void onStop(String utteranceId, boolean isStarted) throws RemoteException {
        linkOnStop(this, utteranceId, isStarted);
    }

    @Override // android.speech.tts.ITextToSpeechCallback
    public void onSuccess(String utteranceId) {
        linkOnSuccess(this, utteranceId);
    }

    @Override // android.speech.tts.ITextToSpeechCallback
    public void onError(String utteranceId, int errorCode) {
        linkOnError(this, utteranceId, errorCode);
    }

    @Override // android.speech.tts.ITextToSpeechCallback
    public void onStart(String utteranceId) {
        linkOnStart(this, utteranceId);
    }

    /**
     * Sets up only the per-object data. No connection is assigned and the constructor call site is
     * not invoked.
     */
    public TextToSpeech$Connection$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links and invokes the constructor body. If cell 0 is empty, it resolves the bootstrap handle
     * (cell 1) and the private target handle (cell 2), then Linkage.site runs the bootstrap with
     * name "__constructor__", type (self, Connection)void, the target and a trailing 0. keep
     * stores only the first result, so two threads racing here both end up using the same call
     * site. A LinkageError thrown while linking is cached as well, and every later call rethrows
     * it without trying again.
     */
    private static void linkConstructor(TextToSpeech$Connection$1 self, TextToSpeech.Connection connection) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(0);
        if (linkage == null) {
            try {
                MethodHandle methodHandleBootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = constructorType();
                MethodHandle methodHandle = constructorHandle();
                Object callSite = Linkage.site(methodHandleBootstrap, lookup, "__constructor__", methodType, methodHandle, 0);
                linkage = Linkage.keep(0, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(0, null, th);
            }
        }
        try {
            Object target = linkage.get();
            // The target is read on every call, so if the call site is later retargeted, the next
            // event uses the new target.
            MethodHandle targetHandle = ((CallSite) target).getTarget();
            // invokeExact needs the static argument types to match the call-site type exactly.
            // Linkage.site has already checked that type against constructorType.
            targetHandle.invokeExact(self, connection);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by every non-init link
     * method. A ReflectiveOperationException is turned into a LinkageError by failure so it can be
     * cached, and get() rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(1);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The type is (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five
        // values each link method passes to site: lookup, name, type, target and 0.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The receiver is an explicit first parameter because the call site is invoked from static
        // code with self passed in.
        Class[] parameters = {TextToSpeech$Connection$1.class, TextToSpeech.Connection.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds exactly this class's private method,
     * with no virtual dispatch. It prepends the receiver to connectionType, giving
     * (TextToSpeech$Connection$1, Connection)void, which equals constructorType and so passes
     * site's type check.
     */
    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(2);
        if (linkage == null) {
            try {
                MethodType methodTypeConnectionType = connectionType();
                MethodHandle methodHandleFindSpecial = MethodHandles.lookup().findSpecial(TextToSpeech$Connection$1.class, "$$robo$$android_speech_tts_TextToSpeech_Connection_1$__constructor__", methodTypeConnectionType, TextToSpeech$Connection$1.class);
                linkage = Linkage.keep(2, methodHandleFindSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType connectionType() {
        Class[] parameters = {TextToSpeech.Connection.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same link-then-invoke pattern as linkConstructor, using cell 3 for the call site and cell 4
     * for its target.
     */
    private static void linkOnStop(TextToSpeech$Connection$1 self, String utteranceId, boolean isStarted) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(3);
        if (linkage == null) {
            try {
                MethodHandle methodHandleBootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = onStopType();
                MethodHandle methodHandle = onStopHandle();
                Object callSite = Linkage.site(methodHandleBootstrap, lookup, "onStop", methodType, methodHandle, 0);
                linkage = Linkage.keep(3, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(3, null, th);
            }
        }
        try {
            Object target = linkage.get();
            MethodHandle targetHandle = ((CallSite) target).getTarget();
            targetHandle.invokeExact(self, utteranceId, isStarted);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onStopType() {
        // For example, (self, String, boolean)void here equals onStopRoboType's (String,
        // boolean)void once findSpecial adds the receiver, so site accepts the call site.
        Class[] parameters = {TextToSpeech$Connection$1.class, String.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 4 caches the private onStop body handle, or the LinkageError from resolving it.
     */
    private static MethodHandle onStopHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(4);
        if (linkage == null) {
            try {
                MethodType methodTypeOnStopRoboType = onStopRoboType();
                MethodHandle methodHandleFindSpecial = MethodHandles.lookup().findSpecial(TextToSpeech$Connection$1.class, "$$robo$$android_speech_tts_TextToSpeech_Connection_1$onStop", methodTypeOnStopRoboType, TextToSpeech$Connection$1.class);
                linkage = Linkage.keep(4, methodHandleFindSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onStopRoboType() {
        Class[] parameters = {String.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cells 5 and 6. The call-site type comes from stringType, which linkOnStart also uses.
     */
    private static void linkOnSuccess(TextToSpeech$Connection$1 self, String utteranceId) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(5);
        if (linkage == null) {
            try {
                MethodHandle methodHandleBootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodTypeStringType = stringType();
                MethodHandle methodHandle = onSuccessHandle();
                Object callSite = Linkage.site(methodHandleBootstrap, lookup, "onSuccess", methodTypeStringType, methodHandle, 0);
                linkage = Linkage.keep(5, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(5, null, th);
            }
        }
        try {
            Object target = linkage.get();
            MethodHandle targetHandle = ((CallSite) target).getTarget();
            targetHandle.invokeExact(self, utteranceId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * (self, String)void, the call-site type shared by onSuccess and onStart.
     */
    private static MethodType stringType() {
        Class[] parameters = {TextToSpeech$Connection$1.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 6 caches the handle to the private onSuccess body.
     */
    private static MethodHandle onSuccessHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(6);
        if (linkage == null) {
            try {
                MethodType methodTypeStringRoboType = stringRoboType();
                MethodHandle methodHandleFindSpecial = MethodHandles.lookup().findSpecial(TextToSpeech$Connection$1.class, "$$robo$$android_speech_tts_TextToSpeech_Connection_1$onSuccess", methodTypeStringRoboType, TextToSpeech$Connection$1.class);
                linkage = Linkage.keep(6, methodHandleFindSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(6, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (String)void without the receiver, because findSpecial adds it; it is shared by the
     * onSuccess and onStart lookups.
     */
    private static MethodType stringRoboType() {
        Class[] parameters = {String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cells 7 and 8, with the call-site type (self, String, int)void.
     */
    private static void linkOnError(TextToSpeech$Connection$1 self, String utteranceId, int errorCode) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(7);
        if (linkage == null) {
            try {
                MethodHandle methodHandleBootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = onErrorType();
                MethodHandle methodHandle = onErrorHandle();
                Object callSite = Linkage.site(methodHandleBootstrap, lookup, "onError", methodType, methodHandle, 0);
                linkage = Linkage.keep(7, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(7, null, th);
            }
        }
        try {
            Object target = linkage.get();
            MethodHandle targetHandle = ((CallSite) target).getTarget();
            targetHandle.invokeExact(self, utteranceId, errorCode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onErrorType() {
        Class[] parameters = {TextToSpeech$Connection$1.class, String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 8 caches the private onError handle, resolved against (String, int)void.
     */
    private static MethodHandle onErrorHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(8);
        if (linkage == null) {
            try {
                MethodType methodTypeStringIntRoboType = stringIntRoboType();
                MethodHandle methodHandleFindSpecial = MethodHandles.lookup().findSpecial(TextToSpeech$Connection$1.class, "$$robo$$android_speech_tts_TextToSpeech_Connection_1$onError", methodTypeStringIntRoboType, TextToSpeech$Connection$1.class);
                linkage = Linkage.keep(8, methodHandleFindSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(8, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType stringIntRoboType() {
        Class[] parameters = {String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses cells 9 and 10. It shares bootstrap cell 1 and the stringType call-site type with
     * onSuccess.
     */
    private static void linkOnStart(TextToSpeech$Connection$1 self, String utteranceId) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(9);
        if (linkage == null) {
            try {
                MethodHandle methodHandleBootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodTypeStringType = stringType();
                MethodHandle methodHandle = onStartHandle();
                Object callSite = Linkage.site(methodHandleBootstrap, lookup, "onStart", methodTypeStringType, methodHandle, 0);
                linkage = Linkage.keep(9, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(9, null, th);
            }
        }
        try {
            Object target = linkage.get();
            MethodHandle targetHandle = ((CallSite) target).getTarget();
            targetHandle.invokeExact(self, utteranceId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10 caches the private onStart handle.
     */
    private static MethodHandle onStartHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(10);
        if (linkage == null) {
            try {
                MethodType methodTypeStringRoboType = stringRoboType();
                MethodHandle methodHandleFindSpecial = MethodHandles.lookup().findSpecial(TextToSpeech$Connection$1.class, "$$robo$$android_speech_tts_TextToSpeech_Connection_1$onStart", methodTypeStringRoboType, TextToSpeech$Connection$1.class);
                linkage = Linkage.keep(10, methodHandleFindSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(10, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Unlike the event links, this one uses bootstrapInit (cell 12) with only lookup, name and
     * type, and passes no target handle. The call site in cell 11 has type (self)Object, and its
     * result becomes __robo_data__.
     */
    private static Object linkInitializing(TextToSpeech$Connection$1 self) {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(11);
        if (linkage == null) {
            try {
                MethodHandle methodHandleInitBootstrapHandle = initBootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodTypeInitializingType = initializingType();
                Object callSite = Linkage.site(methodHandleInitBootstrapHandle, lookup, "initializing", methodTypeInitializingType);
                linkage = Linkage.keep(11, callSite, null);
            } catch (LinkageError th) {
                linkage = Linkage.keep(11, null, th);
            }
        }
        try {
            Object target = linkage.get();
            MethodHandle methodHandle = ((CallSite) target).getTarget();
            return (Object) methodHandle.invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12 holds the InvokeDynamicSupport.bootstrapInit handle, cached in the same way as cell
     * 1.
     */
    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> atomicReferenceArray = Linkage.cells;
        Linkage linkage = atomicReferenceArray.get(12);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                linkage = Linkage.keep(12, methodHandle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linkage = Linkage.keep(12, null, th);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        // (Lookup, String, MethodType)CallSite: three arguments, matching the call in
        // linkInitializing.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = {TextToSpeech$Connection$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /* Caches the linked call sites and method handles (or the linkage error) per cell index. */
    private static final class Linkage {
        /**
         * Thirteen slots, indexed 0 to 12. Cells 0, 3, 5, 7, 9 and 11 hold call sites, cells 1 and
         * 12 hold bootstrap handles, and cells 2, 4, 6, 8 and 10 hold target handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet fills a cell only while it is empty, and reading it back gives a losing
         * thread the winner's entry, including the winner's error. Once set, a cell never changes.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached failure throws the same LinkageError instance on every call instead of
         * returning a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals args[2], the
         * requested MethodType. For example, passing constructorType requires a target of (self,
         * Connection)void. The ClassCastException or WrongMethodTypeException thrown otherwise is
         * caught by the Throwable clause and wrapped in BootstrapMethodError, while an Error
         * passes unchanged. Both are LinkageErrors, so the callers' catch blocks cache them.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object result = methodHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                Object targetType = ((CallSite) result).getTarget().type();
                if (!targetType.equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup, and reads
         * args[2] as the expected Class. Passing the result through identity(cls).invoke converts
         * it to that class, so a result of the wrong type fails there and is wrapped as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class cls = (Class) args[2];
                    MethodHandle methodHandleIdentity = MethodHandles.identity(cls);
                    Object result = methodHandle.invokeWithArguments(args);
                    return methodHandleIdentity.invoke(result);
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // The cast to T is erased, so the original throwable is thrown as it is, with no
            // ClassCastException.
            throw (T) th;
        }
    }
}
