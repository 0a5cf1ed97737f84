/*
 * Implements the MIDI sender that a dispatcher exposes: connecting a receiver adds it to the
 * dispatcher's mReceivers, and disconnecting removes it. Each public entry point does not run its
 * body directly; it goes through a CallSite obtained from Robolectric's InvokeDynamicSupport
 * bootstrap, whose target may be the private $$robo$$ method holding the real body. The nested
 * Linkage class caches every resolved handle, call site or linkage failure in nine shared atomic
 * slots, so each is resolved at most once per class. A new instance runs $$robo$init before the
 * constructor body, so the per-instance data exists before any routed call.
 */
package com.android.internal.midi;

import android.media.midi.MidiReceiver;
import android.media.midi.MidiSender;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** This class implements MidiSender for the dispatcher */
public class MidiDispatcher$1
extends MidiSender
implements ShadowedObject {

    /**
     * Per-instance data created by the init call site; $$robo$init fills it only while it is still
     * null.
     */
    public transient Object __robo_data__;
    /**
     * Owning dispatcher whose mReceivers list the connect and disconnect bodies change; it stays
     * null when the no-argument constructor is used.
     */
    MidiDispatcher dispatcher;

    /**
     * Routed constructor body; it is empty because the field is already assigned in the real
     * constructor.
     */
    private void $$robo$$com_android_internal_midi_MidiDispatcher_1$__constructor__(MidiDispatcher dispatcher) {
    }

    private final void $$robo$$com_android_internal_midi_MidiDispatcher_1$onConnect(MidiReceiver receiver) {
        // Adds the receiver as given, so calling connect twice with one receiver can add it twice,
        // depending on the list type.
        dispatcher.mReceivers.add(receiver);
    }

    private final void $$robo$$com_android_internal_midi_MidiDispatcher_1$onDisconnect(MidiReceiver receiver) {
        // Removes by equality; removing a receiver that was never added has no effect if
        // mReceivers is a standard collection.
        dispatcher.mReceivers.remove(receiver);
    }

    private void __constructor__(MidiDispatcher dispatcher) {
        $$robo$$com_android_internal_midi_MidiDispatcher_1$__constructor__(dispatcher);
    }

    MidiDispatcher$1(MidiDispatcher dispatcher) {
        super();
        this.dispatcher = dispatcher;
        // Init runs before the routed constructor call, so __robo_data__ is set before any call
        // site sees this instance.
        this.$$robo$init();
        MidiDispatcher$1.callConstructor(this, dispatcher);
    }

    @Override
    public void onConnect(MidiReceiver object) {
        // Delegates through slot 3, which is resolved on the first call and then reused.
        MidiDispatcher$1.callOnConnect(this, object);
    }

    @Override
    public void onDisconnect(MidiReceiver object) {
        MidiDispatcher$1.callOnDisconnect(this, object);
    }

    /**
     * Slot 0 holds the constructor call site; a LinkageError from linking is stored in that slot,
     * so later calls rethrow the same error without trying to link again.
     */
    private static void callConstructor(MidiDispatcher$1 instance, MidiDispatcher midiDispatcher) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the call type (instance,
                // dispatcher)void, the fallback handle to the $$robo$$ body and the integer 0.
                linkage = Linkage.keep(0, Linkage.site(MidiDispatcher$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MidiDispatcher$1.constructorType(), MidiDispatcher$1.constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact requires the target type to match (MidiDispatcher$1, MidiDispatcher)void
        // exactly; Linkage.site has already checked this.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, midiDispatcher);
        } catch (Throwable throwable) {
            // Rethrows anything the target throws, checked or not, unchanged and without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which is shared by the
     * constructor, onConnect and onDisconnect sites.
     */
    private static MethodHandle bootstrapHandle() {
        MethodHandle methodHandle;
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MidiDispatcher$1.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A missing or inaccessible method becomes a LinkageError, so get() always signals
                // a failure as an Error.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
            methodHandle = (MethodHandle)linkage.get();
        } else {
            methodHandle = (MethodHandle)linkage.get();
        }
        return methodHandle;
    }

    private static MethodType bootstrapType() {
        // Matches a bootstrap signature of (Lookup, String, MethodType, MethodHandle, int)
        // returning CallSite; findStatic fails if the real method differs.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{MidiDispatcher$1.class, MidiDispatcher.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2 caches a handle to the private constructor body; findSpecial with this class as the
     * caller binds it without virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        MethodHandle methodHandle;
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // With the receiver added, the handle type becomes (MidiDispatcher$1,
                // MidiDispatcher)void, which matches constructorType, so the type check in site
                // passes.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MidiDispatcher$1.class, "$$robo$$com_android_internal_midi_MidiDispatcher_1$__constructor__", MidiDispatcher$1.superConstructorType(), MidiDispatcher$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
            methodHandle = (MethodHandle)linkage.get();
        } else {
            methodHandle = (MethodHandle)linkage.get();
        }
        return methodHandle;
    }

    private static MethodType superConstructorType() {
        Class[] parameters = new Class[]{MidiDispatcher.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Same pattern as callConstructor, using slot 3 for the site and slot 4 for its fallback
     * handle.
     */
    private static void callOnConnect(MidiDispatcher$1 instance, MidiReceiver midiReceiver) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(MidiDispatcher$1.bootstrapHandle(), MethodHandles.lookup(), "onConnect", MidiDispatcher$1.receiverType(), MidiDispatcher$1.onConnectHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, midiReceiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Call-site type shared by the onConnect and onDisconnect sites: (MidiDispatcher$1,
     * MidiReceiver)void.
     */
    private static MethodType receiverType() {
        Class[] parameters = new Class[]{MidiDispatcher$1.class, MidiReceiver.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onConnectHandle() {
        MethodHandle methodHandle;
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // Handle type is receiverVoidType plus the leading receiver, i.e.
                // (MidiDispatcher$1, MidiReceiver)void.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MidiDispatcher$1.class, "$$robo$$com_android_internal_midi_MidiDispatcher_1$onConnect", MidiDispatcher$1.receiverVoidType(), MidiDispatcher$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
            methodHandle = (MethodHandle)linkage.get();
        } else {
            methodHandle = (MethodHandle)linkage.get();
        }
        return methodHandle;
    }

    /**
     * Method type of the private connect and disconnect bodies, without the implicit receiver.
     */
    private static MethodType receiverVoidType() {
        Class[] parameters = new Class[]{MidiReceiver.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses slot 5 for the site and slot 6 for its fallback handle.
     */
    private static void callOnDisconnect(MidiDispatcher$1 instance, MidiReceiver midiReceiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(MidiDispatcher$1.bootstrapHandle(), MethodHandles.lookup(), "onDisconnect", MidiDispatcher$1.receiverType(), MidiDispatcher$1.onDisconnectHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, midiReceiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle onDisconnectHandle() {
        MethodHandle methodHandle;
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MidiDispatcher$1.class, "$$robo$$com_android_internal_midi_MidiDispatcher_1$onDisconnect", MidiDispatcher$1.receiverVoidType(), MidiDispatcher$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
            methodHandle = (MethodHandle)linkage.get();
        } else {
            methodHandle = (MethodHandle)linkage.get();
        }
        return methodHandle;
    }

    /**
     * Only sets up the per-instance data; dispatcher is left null.
     */
    public MidiDispatcher$1() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless, for example when a subclass constructor
        // calls init again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = MidiDispatcher$1.callInit(this);
        }
    }

    private static Object callInit(MidiDispatcher$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The init site takes no fallback handle; it uses the three-argument bootstrapInit
                // with type (MidiDispatcher$1)Object.
                linkage = Linkage.keep(7, Linkage.site(MidiDispatcher$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", MidiDispatcher$1.initType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            // The cast to Object keeps the invokeExact call type equal to initType.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle, which is separate from the slot 1 bootstrap because
     * its signature differs.
     */
    private static MethodHandle initBootstrapHandle() {
        MethodHandle methodHandle;
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MidiDispatcher$1.initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
            methodHandle = (MethodHandle)linkage.get();
        } else {
            methodHandle = (MethodHandle)linkage.get();
        }
        return methodHandle;
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{MidiDispatcher$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily holds, for each slot index, either a resolved value or the LinkageError that
     * resolving it produced.
     */
    private static final class Linkage {
        /**
         * Slot map: 0, 3, 5 and 7 hold call sites; 1, 2, 4, 6 and 8 hold method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int index, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first stored entry, so when threads race, all of them return
            // the same winner and discard their own result.
            cells.compareAndSet(index, null, new Linkage(object, linkageError));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every access rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    // args[2] is the expected MethodType; for example, a bootstrap returning a
                    // site of type (Object)void for the call type (MidiDispatcher$1)Object is
                    // rejected here.
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> returnType = (Class<?>) args[2];
                    return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(args));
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
         * Converts a reflective exception into the matching LinkageError: NoSuchMethodException
         * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError; any
         * other becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError error;
            // A LinkageError already wrapped inside the exception is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)((Object)cause.getCause());
            }
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the inner cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /**
         * Throws t unchanged; T is inferred as RuntimeException, so callers can write throw
         * pass(t) without declaring checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
