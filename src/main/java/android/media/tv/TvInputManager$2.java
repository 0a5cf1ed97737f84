/*
 * Receives TV input events (state changed, added, removed, updated) as an
 * ITvInputManagerCallback.Stub, records them in the owning TvInputManager's state map and forwards
 * each one to every registered callback record while holding the manager's lock. No public
 * callback runs its body directly. Each goes through a static helper that links a CallSite with
 * Robolectric's InvokeDynamicSupport bootstrap, passes it a findSpecial handle to the matching
 * private $$robo$$ method, and invokes the site's target. Sites, handles and linkage errors live
 * in the shared Linkage.cells array, one slot each, and only the first stored result for a slot is
 * ever used. Construction sets manager, fills __robo_data__ through the initializing site, then
 * routes the constructor hook.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$2
extends ITvInputManagerCallback.Stub implements ShadowedObject {

    /**
     * Set once by $$robo$init from the initializing call site and returned unchanged by
     * $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Owner whose mLock, mStateMap and mCallbackRecords every event body reads and writes; the
     * one-argument constructor assigns it before any linking happens.
     */
    TvInputManager manager;

    /**
     * Empty body: the constructor has already assigned manager, so routing through the constructor
     * site adds no state here.
     */
    private void $$robo$$android_media_tv_TvInputManager_2$__constructor__(TvInputManager manager){}

    /**
     * Store the state and notify under the same lock, so a reader holding mLock never sees the new
     * map value without the matching posts being queued.
     */
    private final void $$robo$$android_media_tv_TvInputManager_2$onInputStateChanged(java.lang.String inputId,int state){
        synchronized (manager.mLock) {
            manager.mStateMap.put(inputId, state);
            // Iterating inside mLock keeps the list from changing mid-loop, provided code that
            // edits mCallbackRecords also takes mLock.
            for (TvInputManager.TvInputCallbackRecord record : manager.mCallbackRecords) {
                record.postInputStateChanged(inputId, state);
            }
        }
    }

    private final void $$robo$$android_media_tv_TvInputManager_2$onInputAdded(java.lang.String inputId){
        synchronized (manager.mLock) {
            // A newly added input is recorded as INPUT_STATE_CONNECTED, whatever state it had
            // before, and that value overwrites any existing entry for the same id.
            manager.mStateMap.put(inputId, TvInputManager.INPUT_STATE_CONNECTED);
            for (TvInputManager.TvInputCallbackRecord record : manager.mCallbackRecords) {
                record.postInputAdded(inputId);
            }
        }
    }

    private final void $$robo$$android_media_tv_TvInputManager_2$onInputRemoved(java.lang.String inputId){
        synchronized (manager.mLock) {
            // Removing an id that is not in the map changes nothing, but the removal is still
            // posted to every record.
            manager.mStateMap.remove(inputId);
            for (TvInputManager.TvInputCallbackRecord record : manager.mCallbackRecords) {
                record.postInputRemoved(inputId);
            }
        }
    }

    /**
     * Only notifies; the state map keeps whatever entry the input already had.
     */
    private final void $$robo$$android_media_tv_TvInputManager_2$onInputUpdated(java.lang.String inputId){
        synchronized (manager.mLock) {
            for (TvInputManager.TvInputCallbackRecord record : manager.mCallbackRecords) {
                record.postInputUpdated(inputId);
            }
        }
    }

    private void __constructor__(TvInputManager manager) {
        $$robo$$android_media_tv_TvInputManager_2$__constructor__(manager);
    }

    /**
     * Order matters: manager must be set first, then $$robo$init fills __robo_data__, and only
     * then is the constructor site invoked with the live receiver.
     */
    TvInputManager$2(TvInputManager manager) {
        super();
        this.manager = manager;
        $$robo$init();
        invokeConstructor(this, manager);
    }

    @Override
    public void onInputStateChanged(String inputId, int state) {
        invokeInputStateChanged(this, inputId, state);
    }

    @Override
    public void onInputAdded(String inputId) {
        invokeInputAdded(this, inputId);
    }

    @Override
    public void onInputRemoved(String inputId) {
        invokeInputRemoved(this, inputId);
    }

    @Override
    public void onInputUpdated(String inputId) {
        invokeInputUpdated(this, inputId);
    }

    /**
     * Leaves manager null, so the event bodies, which dereference manager.mLock, need the
     * one-argument constructor.
     */
    public  TvInputManager$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls no-ops, so __robo_data__ is computed at most once per
        // instance.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor call site. Its site type (TvInputManager$2,
     * TvInputManager)void matches the static argument types exactly, as invokeExact requires.
     */
    private static void invokeConstructor(TvInputManager$2 receiver, TvInputManager manager) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A failure while fetching the bootstrap handle also surfaces here as a
                // LinkageError and gets cached in slot 0, so later constructions rethrow it
                // without retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, manager);
        } catch (Throwable t) {
            // Rethrows the target's throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 holds the static bootstrap handle of type (Lookup, String, MethodType, MethodHandle,
     * int)CallSite. It is shared by all four event sites and the constructor site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage bootstrapIndy = Linkage.cells.get(1);
        if (bootstrapIndy == null) {
            try {
                bootstrapIndy = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the LinkageError that Linkage.failure
                // chooses, so Linkage.get can rethrow one unchecked error type.
                bootstrapIndy = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                bootstrapIndy = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) bootstrapIndy.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, new Class<?>[]{TvInputManager$2.class, TvInputManager.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver, so a handle declared as (TvInputManager)void
                // becomes (TvInputManager$2, TvInputManager)void, the same shape as the site type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$2.class, "$$robo$$android_media_tv_TvInputManager_2$__constructor__", constructorHandleType(), TvInputManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(void.class, new Class<?>[]{TvInputManager.class});
    }

    /**
     * Slots 3 and 4 hold the state-change site and handle. The int parameter stays primitive in
     * both types, because invokeExact would reject a boxed Integer.
     */
    private static void invokeInputStateChanged(TvInputManager$2 receiver, String inputId, int state) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onInputStateChanged", inputStateChangedSiteType(), inputStateChangedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, inputId, state);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType inputStateChangedSiteType() {
        return MethodType.methodType(void.class, new Class<?>[]{TvInputManager$2.class, String.class, int.class});
    }

    private static MethodHandle inputStateChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$2.class, "$$robo$$android_media_tv_TvInputManager_2$onInputStateChanged", stateChangedHandleType(), TvInputManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stateChangedHandleType() {
        return MethodType.methodType(void.class, new Class<?>[]{String.class, int.class});
    }

    /**
     * Slots 5 and 6 serve the add event. The site type from stringSiteType is shared with the
     * remove and update sites; only the slot and the target handle differ.
     */
    private static void invokeInputAdded(TvInputManager$2 receiver, String inputId) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onInputAdded", stringSiteType(), inputAddedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, inputId);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(void.class, new Class<?>[]{TvInputManager$2.class, String.class});
    }

    private static MethodHandle inputAddedHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(TvInputManager$2.class, "$$robo$$android_media_tv_TvInputManager_2$onInputAdded", stringHandleType(), TvInputManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringHandleType() {
        return MethodType.methodType(void.class, new Class<?>[]{String.class});
    }

    /**
     * Same linking pattern as invokeInputAdded, using slots 7 and 8 and the private remove body.
     */
    private static void invokeInputRemoved(TvInputManager$2 receiver, String inputId) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onInputRemoved", stringSiteType(), inputRemovedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, inputId);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle inputRemovedHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(TvInputManager$2.class, "$$robo$$android_media_tv_TvInputManager_2$onInputRemoved", stringHandleType(), TvInputManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same linking pattern, using slots 9 and 10 and the private update body, which leaves the
     * state map alone.
     */
    private static void invokeInputUpdated(TvInputManager$2 receiver, String inputId) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onInputUpdated", stringSiteType(), inputUpdatedHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, inputId);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle inputUpdatedHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(TvInputManager$2.class, "$$robo$$android_media_tv_TvInputManager_2$onInputUpdated", stringHandleType(), TvInputManager$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 11 holds the initializing site. It uses the three-argument bootstrapInit, with no
     * target handle and no extra int, and its target returns the Object stored in __robo_data__.
     */
    private static Object invokeInitializing(TvInputManager$2 receiver) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            // The cast to Object gives the call a return type of Object, which invokeExact needs
            // to match the site type (TvInputManager$2)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 12 holds the bootstrapInit handle, resolved and cached separately from the slot 1
     * bootstrap because its type has only Lookup, String and MethodType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage bootstrapInit = Linkage.cells.get(12);
        if (bootstrapInit == null) {
            try {
                bootstrapInit = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                bootstrapInit = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError e) {
                bootstrapInit = Linkage.keep(12, null, e);
            }
        }
        return (MethodHandle) bootstrapInit.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[]{TvInputManager$2.class});
    }

    // Lazily linked call sites and method handles, one cell per slot; a linkage failure is kept and rethrown.
    private static final class Linkage {

        /**
         * Thirteen slots, indices 0 through 12, one per site or handle used above. An empty slot
         * means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);

        /**
         * The linked CallSite or MethodHandle, or null when error is set.
         */
        final Object value;

        /**
         * A cached failure; once a slot holds one, every later get on that slot rethrows this same
         * instance.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty slot, so when threads race, the loser's
            // result is dropped and it returns the winner's entry read back from the slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args arrive as lookup, name, site type, then extras, so args[2] is the expected type. A
         * target of any other type is rejected before the site is cached.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the error type
         * follows the exception: a NoSuchMethodException becomes a NoSuchMethodError whose cause
         * is that exception, and unmatched types fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Because the cast to T is erased, t is thrown as it is, with no wrapping. The declared
         * RuntimeException return only lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
