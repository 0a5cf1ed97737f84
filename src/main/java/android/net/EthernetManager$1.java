/*
 * Runs availability-change handling for an EthernetManager through Robolectric call sites rather
 * than by direct calls. The constructor, handleMessage and per-object data setup each forward to a
 * static site method. On first use that method asks an InvokeDynamicSupport bootstrap for a
 * CallSite, caches it in the static Linkage cells, then calls its target with invokeExact. The
 * targets handed to the bootstrap are the private $$robo$$ methods; the handleMessage body reads
 * an availability flag and notifies the outer manager's listeners. The cache is shared by all
 * instances, and a failed link is cached and rethrown on every later call.
 */
package android.net;

import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EthernetManager$1 extends Handler implements ShadowedObject {
    /**
     * Holds whatever the init call site returned; filled once by $$robo$init and read back through
     * $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Manager whose listener list the handler walks; the one-argument constructor sets it before
     * init and the constructor site run.
     */
    EthernetManager outer;

    /**
     * Empty body, so running the constructor through its call site adds no work beyond what the
     * real constructor already did.
     */
    private void $$robo$$android_net_EthernetManager_1$__constructor__(EthernetManager manager) {
    }

    /**
     * Only MSG_AVAILABILITY_CHANGED is handled, and any other what is ignored. arg1 carries the
     * flag as an int: 1 means available, and every other value, such as 0 or 2, means unavailable.
     */
    private final void $$robo$$android_net_EthernetManager_1$handleMessage(Message msg) {
        if(msg.what == EthernetManager.MSG_AVAILABILITY_CHANGED) {
            boolean isAvailable = msg.arg1 == 1;
            // Each listener in the outer manager's mListeners gets the same flag, in the list's
            // iteration order.
            for(EthernetManager.Listener listener : this.outer.mListeners) {
                listener.onAvailabilityChanged(isAvailable);
            }
        }
    }

    private void __constructor__(EthernetManager manager) {
        this.$$robo$$android_net_EthernetManager_1$__constructor__(manager);
    }

    /**
     * Order matters: outer is set first so any code the call sites reach can see it, then
     * per-object data is initialized, and only then does the constructor call site run.
     */
    EthernetManager$1(EthernetManager manager) {
        super();
        this.outer = manager;
        this.$$robo$init();
        siteConstructor(this, manager);
    }

    /**
     * Does not handle the message itself; the call site decides what runs, and the private
     * $$robo$$ handleMessage is the target it is given.
     */
    @Override
    public void handleMessage(Message message) {
        siteHandleMessage(this, message);
    }

    /**
     * Sets up per-object data only; no outer manager is assigned and no constructor call site
     * runs.
     */
    public EthernetManager$1() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The guard makes init idempotent: a second call keeps the first result instead of running
        // the init site again.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use, passing the bootstrap a lookup, the name "__constructor__", the
     * type (EthernetManager$1, EthernetManager)void, the private constructor handle and 0. The
     * type must be exact, because invokeExact fails unless the call's static types match the
     * target's type.
     */
    private static void siteConstructor(EthernetManager$1 target, EthernetManager manager) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // A failed link is stored so later calls rethrow it rather than retry. This
                // includes an error raised while fetching the bootstrap or the target handle.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, manager);
        }
        catch(Throwable thrown) {
            // pass rethrows the target's throwable unchanged, even a checked one; the throw
            // keyword only ends the method visibly, since pass never returns normally.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static bootstrap method of InvokeDynamicSupport, shared by the constructor
     * and handleMessage sites. Reflection failures become LinkageErrors through failure, for
     * example NoSuchMethodException becomes NoSuchMethodError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite, in the order site passes its arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {EthernetManager$1.class, EthernetManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial with this class as caller binds the private method exactly, with no
                // virtual dispatch. The resulting handle takes the receiver first, giving
                // (EthernetManager$1, EthernetManager)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EthernetManager$1.class, "$$robo$$android_net_EthernetManager_1$__constructor__", roboConstructorType(), EthernetManager$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboConstructorType() {
        Class<?>[] parameters = {EthernetManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same linking pattern as the constructor site, using cells 3 and 4 and the type
     * (EthernetManager$1, Message)void.
     */
    private static void siteHandleMessage(EthernetManager$1 target, Message message) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageType(), roboHandleMessageHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, message);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameters = {EthernetManager$1.class, Message.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle roboHandleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EthernetManager$1.class, "$$robo$$android_net_EthernetManager_1$handleMessage", roboHandleMessageType(), EthernetManager$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboHandleMessageType() {
        Class<?>[] parameters = {Message.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 links through the separate bootstrapInit method with only a lookup, the name
     * "initializing" and (EthernetManager$1)Object; no target handle is passed.
     */
    private static Object siteInit(EthernetManager$1 target) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast is part of the exact call: without it the call's return type would
            // not match initType, and invokeExact would throw WrongMethodTypeException.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {EthernetManager$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or its linkage failure, by cell index.
    private static final class Linkage {
        /**
         * One slot per linked item, seven in all: 0 constructor site, 1 bootstrap, 2 constructor
         * target, 3 handleMessage site, 4 its target, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell. When two threads link at once, the loser's
         * result is dropped and both return the winner's entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Error entries rethrow the same stored LinkageError on every call.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the expected MethodType. A bootstrap that returns something other than a
         * CallSite, or a site of another type, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch(Error error) {
                // Errors pass through as they are. Any other throwable, including the
                // ClassCastException and WrongMethodTypeException raised above, is wrapped in
                // BootstrapMethodError, which callers catch as a LinkageError.
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error type follows the
         * exception: IllegalAccessException becomes IllegalAccessError, and any unlisted type
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause if it has one, else the exception itself, so
            // the first stack trace stays reachable.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked throwable leave without being declared or
         * wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
