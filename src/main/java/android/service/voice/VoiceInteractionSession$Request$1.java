/*
 * Acts as the binder stub for a voice interactor request. On cancel, it posts a MSG_CANCEL message
 * carrying its Request to the owning session's mHandlerCaller, or does nothing when
 * request.mSession.get() returns null. The public cancel and the one-argument constructor do no
 * work themselves. Each fetches a cached CallSite from Robolectric's InvokeDynamicSupport
 * bootstrap and invokes its target, handing the bootstrap a handle to the matching private
 * $$robo$$ method. The nested Linkage class caches the call sites and bootstrap handles in seven
 * atomic cells filled on first use, so a link failure is stored once and rethrown on each later
 * call.
 */
package android.service.voice;

import android.os.RemoteException;

import com.android.internal.app.IVoiceInteractorRequest;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSession$Request$1 extends IVoiceInteractorRequest.Stub implements ShadowedObject {


    
	/**
	 * Set only by the one-argument constructor. cancel dereferences it without a null check, so
	 * the no-argument form leaves it null.
	 */
	VoiceInteractionSession.Request request;


    /**
     * Runs the cell 3 call site; a RemoteException or other throwable from the target reaches the
     * caller unchanged through Linkage.pass.
     */
    public void cancel() throws RemoteException {
        linkCancel(this);
    }


    
	/**
	 * The session is read once into a local, so the null check and the sendMessage call act on the
	 * same object.
	 */
	private final void $$robo$$android_service_voice_VoiceInteractionSession_Request_1$cancel() throws RemoteException {
        VoiceInteractionSession session = this.request.mSession.get();
        // The cancel is only queued on the handler caller, not run here; a null session means the
        // request is dropped with no message sent.
        if (session != null) session.mHandlerCaller.sendMessage(session.mHandlerCaller.obtainMessageO(VoiceInteractionSession.MSG_CANCEL, this.request));
    }


    /**
     * Calls the same empty body that constructorHandle binds for the constructor call site.
     */
    private void __constructor__(VoiceInteractionSession.Request request) {
        $$robo$$android_service_voice_VoiceInteractionSession_Request_1$__constructor__(request);
    }



    /**
     * request is assigned before either linked call, so the initializing and constructor targets
     * receive an instance that already holds it.
     */
    VoiceInteractionSession$Request$1(VoiceInteractionSession.Request request) {
        this.request = request;
        // Runs before linkConstructor, so __robo_data__ is filled by the time the constructor call
        // site is invoked.
        $$robo$init();
        linkConstructor(this, request);
    }


    
	private void $$robo$$android_service_voice_VoiceInteractionSession_Request_1$__constructor__(VoiceInteractionSession.Request request) {
    }


    
	/**
	 * Once __robo_data__ is non-null, later calls leave it alone and skip the initializing call
	 * site.
	 */
	protected void $$robo$init() {

        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }



    /**
     * Leaves request null; only __robo_data__ is filled.
     */
    public VoiceInteractionSession$Request$1() {
        $$robo$init();
    }


    
	/**
	 * transient, so it is left out of Java serialization.
	 */
	public transient Object __robo_data__;


    public Object $$robo$getData() {
        return __robo_data__;
    }





    /**
     * Cell 5 holds the "initializing" call site, built with the cell 6 bootstrapInit handle. A
     * LinkageError is cached in cell 5, so every later call rethrows it.
     */
    private static Object linkInitializing(VoiceInteractionSession$Request$1 $instance) {

        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {

            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);

            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {

            // The Object cast gives the call the type (VoiceInteractionSession$Request$1)Object,
            // exactly initializingType, as invokeExact demands.
            return ((Object)((CallSite)linked.get()).getTarget().invokeExact($instance));

        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    /**
     * A failed lookup of bootstrapInit is turned into a LinkageError by failure and cached in cell
     * 6.
     */
    private static MethodHandle initBootstrapHandle() {

        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {

            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);

            }
            catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return ((MethodHandle)linked.get());
    }


    private static MethodType initBootstrapType() {

        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);

    }


    private static MethodType initializingType() {

        return MethodType.methodType(Object.class, VoiceInteractionSession$Request$1.class);

    }

    /**
     * Cell 0 holds the constructor call site: cell 1's bootstrap applied to the cell 2 handle and
     * a trailing int 0.
     */
    private static void linkConstructor(VoiceInteractionSession$Request$1 $instance, VoiceInteractionSession.Request request) {

        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {

            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);

            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact($instance, request);
        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    /**
     * Cell 1's bootstrap is shared by the constructor and cancel call sites.
     */
    private static MethodHandle bootstrapHandle() {

        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {

            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);

            }
            catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return ((MethodHandle)linked.get());
    }


    private static MethodType bootstrapType() {

        // The trailing MethodHandle and int match the handle and 0 that linkConstructor and
        // linkCancel pass to Linkage.site.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);

    }


    private static MethodType constructorType() {

        // findSpecial adds the receiver in front of superConstructorType, so the cell 2 handle has
        // exactly this type.
        return MethodType.methodType(void.class, VoiceInteractionSession$Request$1.class, VoiceInteractionSession.Request.class);

    }


    private static MethodHandle constructorHandle() {

        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {

            try {
                // Using this class as the findSpecial caller binds to the private body directly,
                // with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionSession$Request$1.class, "$$robo$$android_service_voice_VoiceInteractionSession_Request_1$__constructor__", superConstructorType(), VoiceInteractionSession$Request$1.class), null);

            }
            catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return ((MethodHandle)linked.get());
    }


    private static MethodType superConstructorType() {

        return MethodType.methodType(void.class, VoiceInteractionSession.Request.class);

    }


    /**
     * Cell 3 holds the cancel call site, built by the cell 1 bootstrap with the cell 4 handle to
     * the private cancel body.
     */
    private static void linkCancel(VoiceInteractionSession$Request$1 $instance) {

        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {

            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "cancel", cancelType(), cancelHandle(), 0), null);

            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact($instance);
        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    private static MethodType cancelType() {

        // void return and a single receiver parameter; this must equal the call site's target type
        // or Linkage.site throws WrongMethodTypeException.
        return MethodType.methodType(void.class, VoiceInteractionSession$Request$1.class);

    }


    /**
     * A lookup failure is kept in cell 4 and rethrown by get() on each request for the handle.
     */
    private static MethodHandle cancelHandle() {

        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {

            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionSession$Request$1.class, "$$robo$$android_service_voice_VoiceInteractionSession_Request_1$cancel", superCancelType(), VoiceInteractionSession$Request$1.class), null);

            }
            catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return ((MethodHandle)linked.get());
    }


    private static MethodType superCancelType() {

        // No receiver here; findSpecial adds it, giving (VoiceInteractionSession$Request$1)void,
        // equal to cancelType.
        return MethodType.methodType(void.class);

    }

    // Caches the bootstrap handles and call sites, or the error met while linking them, one cell each.
    private final static class Linkage {


        /**
         * Seven cells, indexed 0 to 6, each written at most once.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;


        /**
         * In every keep call here, exactly one of value and error is non-null.
         */
        final Object value;


        final LinkageError error;


        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet on an empty cell stores anything. A losing thread's result
         * is dropped and the stored Linkage returned, so all threads share one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return ((Linkage)cells.get(cell));
        }

        /**
         * Throws the cached error on every call, not just the first.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * arguments[2] is the caller's MethodType. Comparing the target's type to it keeps each
         * caller's invokeExact cast valid. Errors pass through untouched, and anything else
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite)made).getTarget().type().equals(arguments[2])))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) { try {
            // Rejects a bootstrap whose first parameter is not a Lookup, or that has fewer than
            // two parameters, before calling it.
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                throw new BootstrapMethodError();
            // invoke on an identity handle for the class in arguments[2] converts the bootstrap's
            // result to that type, failing if it cannot.
            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error error)
        {
            throw error;
        }
        catch (Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        } }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise, for example, an
         * IllegalAccessException with no cause becomes an IllegalAccessError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if ((thrown.getCause() instanceof LinkageError))
                return ((LinkageError)thrown.getCause());
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException))
                error = new IllegalAccessError(thrown.getMessage());
            if ((thrown instanceof NoSuchMethodException))
                error = new NoSuchMethodError(thrown.getMessage());
            if ((thrown instanceof NoSuchFieldException))
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The erased cast rethrows the original throwable; the RuntimeException return type
            // lets callers write throw pass(...).
            throw ((T)thrown);
        }
        static
        {
            // Size 7 covers cells 0 to 6, all initially null as keep's compareAndSet expects.
            cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
        }
    }
}
