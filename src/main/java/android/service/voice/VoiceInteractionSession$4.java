/*
 * Registers as a pre-draw listener that, on its first pre-draw pass, removes itself from the
 * session root view's observer and reports onShown to the show callback. A RemoteException from
 * that callback is logged and the method still returns true. The public onPreDraw and the
 * two-argument constructor do no work themselves. Each fetches a cached CallSite from
 * Robolectric's InvokeDynamicSupport bootstrap and invokes its target, handing the bootstrap a
 * handle to the matching private $$robo$$ method. The nested Linkage class keeps those call sites
 * and bootstrap handles in seven atomic cells, filled lazily on first use, so a link failure is
 * recorded once and rethrown on every later call.
 */
package android.service.voice;

import android.os.RemoteException;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.android.internal.app.IVoiceInteractionSessionShowCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSession$4 implements ViewTreeObserver.OnPreDrawListener , ShadowedObject {


    
	/**
	 * Set only by the two-argument constructor and null after the no-argument one. onPreDraw calls
	 * it with no null check.
	 */
	IVoiceInteractionSessionShowCallback showCallback;


    
	/**
	 * Its mRootView's ViewTreeObserver is the one this listener removes itself from.
	 */
	VoiceInteractionSession session;


    /**
     * Runs the cell 3 call site; any Throwable from its target leaves through Linkage.pass
     * unchanged, not wrapped.
     */
    public boolean onPreDraw() {
        return linkOnPreDraw(this);
    }


    
	/**
	 * Removing the listener before calling onShown means later pre-draw passes do not reach this
	 * code again, so onShown fires once per registration. Returning true lets the current draw
	 * proceed.
	 */
	private final boolean $$robo$$android_service_voice_VoiceInteractionSession_4$onPreDraw() {
        session.mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
        try {
            showCallback.onShown();
        } catch (RemoteException e) {
            // A failed remote call is only logged, so the draw is not cancelled by it.
            Log.w("VoiceInteractionSession", "Error calling onShown", e);
        }
        return true;
    }


    /**
     * Calls the same empty body that constructorHandle binds for the constructor call site.
     */
    private void __constructor__(VoiceInteractionSession session, IVoiceInteractionSessionShowCallback callback) {
        $$robo$$android_service_voice_VoiceInteractionSession_4$__constructor__(session, callback);
    }



    /**
     * Both fields are assigned before either linked call runs, so the initializing and constructor
     * targets receive an instance that already holds session and callback.
     */
    VoiceInteractionSession$4(VoiceInteractionSession session, IVoiceInteractionSessionShowCallback callback) {
        this.session = session;
        this.showCallback = callback;
        // Runs before linkConstructor, so __robo_data__ is already filled when the constructor
        // call site is invoked.
        $$robo$init();
        linkConstructor(this, session, callback);
    }


    
	private void $$robo$$android_service_voice_VoiceInteractionSession_4$__constructor__(VoiceInteractionSession session, IVoiceInteractionSessionShowCallback callback) {
    }


    
	/**
	 * The null check makes repeated calls keep the first value instead of invoking the
	 * initializing call site again.
	 */
	protected void $$robo$init() {

        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }



    /**
     * Leaves session and showCallback null; only __robo_data__ is filled.
     */
    public VoiceInteractionSession$4() {
        $$robo$init();
    }


    
	/**
	 * transient, so Java serialization skips it.
	 */
	public transient Object __robo_data__;


    public Object $$robo$getData() {
        return __robo_data__;
    }





    /**
     * Cell 5 holds the "initializing" call site, built by the bootstrapInit handle from cell 6. A
     * LinkageError is stored in the cell, so later calls rethrow it from get() instead of linking
     * again.
     */
    private static Object linkInitializing(VoiceInteractionSession$4 $instance) {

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

            // The cast to Object makes the call's type (VoiceInteractionSession$4)Object, exactly
            // initializingType, which invokeExact requires.
            return ((Object)((CallSite)linked.get()).getTarget().invokeExact($instance));

        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    /**
     * A ReflectiveOperationException from the lookup is turned into a LinkageError by failure
     * before it is cached in cell 6.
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

        // The three standard leading bootstrap parameters: Lookup, name and MethodType, with no
        // extra arguments.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);

    }


    private static MethodType initializingType() {

        return MethodType.methodType(Object.class, VoiceInteractionSession$4.class);

    }

    /**
     * Cell 0 holds the constructor call site, built by the cell 1 bootstrap from the cell 2 handle
     * plus a trailing int 0.
     */
    private static void linkConstructor(VoiceInteractionSession$4 $instance, VoiceInteractionSession session, IVoiceInteractionSessionShowCallback callback) {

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
            ((CallSite)linked.get()).getTarget().invokeExact($instance, session, callback);
        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    /**
     * Cell 1's handle is shared by the constructor and onPreDraw call sites; only the initializing
     * site uses the separate cell 6 bootstrap.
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

        // After the standard three parameters come a MethodHandle and an int, matching the handle
        // and 0 that linkConstructor and linkOnPreDraw pass to Linkage.site.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);

    }


    private static MethodType constructorType() {

        // findSpecial prepends the receiver to superConstructorType, so the cell 2 handle has
        // exactly this type.
        return MethodType.methodType(void.class, VoiceInteractionSession$4.class, VoiceInteractionSession.class, IVoiceInteractionSessionShowCallback.class);

    }


    private static MethodHandle constructorHandle() {

        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {

            try {
                // findSpecial with this class as the caller binds to the private body directly,
                // with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionSession$4.class, "$$robo$$android_service_voice_VoiceInteractionSession_4$__constructor__", superConstructorType(), VoiceInteractionSession$4.class), null);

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

        return MethodType.methodType(void.class, VoiceInteractionSession.class, IVoiceInteractionSessionShowCallback.class);

    }


    /**
     * Cell 3 holds the onPreDraw call site, built by the cell 1 bootstrap with the cell 4 handle
     * to the private onPreDraw body.
     */
    private static boolean linkOnPreDraw(VoiceInteractionSession$4 $instance) {

        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {

            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0), null);

            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {

            // The cast to boolean matches onPreDrawType's return type, which invokeExact needs.
            return ((boolean)((CallSite)linked.get()).getTarget().invokeExact($instance));

        }
        catch (Throwable thrown) { throw Linkage.pass(thrown); }
    }


    private static MethodType onPreDrawType() {

        return MethodType.methodType(boolean.class, VoiceInteractionSession$4.class);

    }


    /**
     * A lookup failure is cached in cell 4 and rethrown by get() each time the handle is asked
     * for.
     */
    private static MethodHandle onPreDrawHandle() {

        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {

            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionSession$4.class, "$$robo$$android_service_voice_VoiceInteractionSession_4$onPreDraw", superOnPreDrawType(), VoiceInteractionSession$4.class), null);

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


    private static MethodType superOnPreDrawType() {

        // No receiver here; findSpecial adds it, giving (VoiceInteractionSession$4)boolean, the
        // same as onPreDrawType.
        return MethodType.methodType(boolean.class);

    }

    // Caches the bootstrap handles and call sites, or the error met while linking them, one cell each.
    private final static class Linkage {


        /**
         * Seven cells, indexed 0 to 6 as used above; each is written at most once.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;


        /**
         * In every keep call in this class, exactly one of value and error is non-null.
         */
        final Object value;


        final LinkageError error;


        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first finisher win. A racing thread's result is dropped
         * and the stored one returned, so all callers share one call site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return ((Linkage)cells.get(cell));
        }

        /**
         * A stored failure is thrown again on every call, not only the first.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * arguments[2] is the MethodType each caller passes after lookup and name. Checking the
         * target against it keeps the callers' invokeExact casts valid. Errors pass through, and
         * any other throwable is wrapped in BootstrapMethodError.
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
            // The bootstrap must take at least two parameters with a Lookup first, or a
            // BootstrapMethodError is thrown before it runs.
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                throw new BootstrapMethodError();
            // Passing the result through identity on the class in arguments[2] makes invoke
            // convert it to that type, so a mismatch fails here.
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
         * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
         * same message and the exception itself as cause. A cause that is already a LinkageError
         * is returned as is.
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
            // The cast to T is erased, so the original throwable leaves unchanged. The
            // RuntimeException return type lets callers write throw pass(...).
            throw ((T)thrown);
        }
        static
        {
            // Size 7 covers cells 0 to 6; all start null, which is what keep's compareAndSet
            // expects.
            cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
        }
    }
}
