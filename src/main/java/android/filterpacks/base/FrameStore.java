/*
 * A filter that takes each frame arriving on its "frame" input port and stores it in the filter
 * context under the name held in mKey. The public constructor, setupPorts and process do not run
 * their bodies directly. Each hands off to a static invoke helper that links a CallSite once,
 * through Robolectric's InvokeDynamicSupport bootstrap, with a special handle to the matching
 * private $$robo$$ body, and then calls the site's target. Linked sites, handles and link failures
 * are cached in the nine slots of Linkage.cells, so later calls reuse them and a failed link
 * rethrows the same error. $$robo$init fills __robo_data__ once through a separate bootstrapInit
 * site.
 */
package android.filterpacks.base;

import android.filterfw.core.Filter;
import android.filterfw.core.FilterContext;
import android.filterfw.core.Frame;
import android.filterfw.core.GenerateFieldPort;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FrameStore extends Filter implements ShadowedObject {

    /**
     * Bound to the field port named "key"; process passes it to storeFrame as the storage name.
     */
    @GenerateFieldPort(name = "key")
    private String mKey;

    private void __constructor__(String name) {
        $$robo$$android_filterpacks_base_FrameStore$__constructor__(name);
    }
    /**
     * The call site built in invokeConstructor targets this method. It is empty, so beyond
     * super(name) and $$robo$init nothing else is set up per instance.
     */
    private void $$robo$$android_filterpacks_base_FrameStore$__constructor__(String name){
    }
    
    public FrameStore(String name) {
        super(name);
        // Runs before invokeConstructor so the per-instance data already exists when the linked
        // constructor target runs.
        $$robo$init();
        invokeConstructor(this, name);
    }
    @Override public void setupPorts() {
    
        // Goes through the call site in slot 3, whose target is the private body below.
        invokeSetupPorts(this);
    }
    private final void $$robo$$android_filterpacks_base_FrameStore$setupPorts() {
        // The only input port; process pulls by the same name, so the two strings must stay equal.
        addInputPort("frame");
    }
    
    @Override public void process(FilterContext context) {
    
        // Goes through the call site in slot 5, whose target is the private body below.
        invokeProcess(this, context);
    }
    private final void $$robo$$android_filterpacks_base_FrameStore$process(FilterContext context) {
        Frame input = pullInput("frame");
        // The frame is stored under whatever mKey holds at the time process runs.
        context.storeFrame(mKey, input);
    }
    



    public FrameStore(){
        // Unlike the named constructor, this one only runs the lazy init and dispatches nothing
        // through a call site.
        $$robo$init();
    }

    /**
     * Holds the object returned by invokeInit; it stays null until $$robo$init has run.
     */
    public transient Object __robo_data__;
    @Override protected void $$robo$init() {
        // The null check keeps repeated calls from replacing the first object.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }
    @Override public Object $$robo$getData() {
        return __robo_data__;
    }
    private static void invokeConstructor(FrameStore store, java.lang.String name){
        try {
            // Slot 0 holds the constructor call site, or the LinkageError from the first failed
            // attempt to link it.
            Linkage __cell = Linkage.cells.get(0);
            if (__cell == null) {
                try {
                    // The trailing arguments are lookup, name, type, handle and 0, matching the
                    // five parameters in bootstrapType. Linkage.site reads the MethodType at index
                    // 2 to check the returned target.
                    __cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch(LinkageError __error) {
                    __cell = Linkage.keep(0, null, __error);
                }
            }
            ((CallSite) __cell.get()).getTarget().invokeExact(store, name);
        } catch (Throwable $exception) {
            // Rethrows the caught throwable unchanged, so checked exceptions from the target pass
            // through undeclared.
            throw pass($exception);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by the constructor, setupPorts and process
        // sites.
        Linkage __cell = Linkage.cells.get(1);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException __error) {
                // The reflective exception is turned into a LinkageError so it can be cached and
                // rethrown by get.
                __cell = Linkage.keep(1, null, Linkage.failure(__error));
            } catch(LinkageError __error) {
                __cell = Linkage.keep(1, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }
    private static MethodType bootstrapType() {
        // This must match InvokeDynamicSupport.bootstrap exactly. Otherwise findStatic fails, and
        // the resulting NoSuchMethodError is cached in slot 1.
        Class[] __args = new Class[5];
        __args[0] = MethodHandles.Lookup.class;
        __args[1] = java.lang.String.class;
        __args[2] = java.lang.invoke.MethodType.class;
        __args[3] = java.lang.invoke.MethodHandle.class;
        __args[4] = int.class;
        return MethodType.methodType(CallSite.class, __args);
    }
    private static MethodType constructorType() {
        Class[] __args = new Class[2];
        // The receiver comes first because invokeExact is called with (store, name). Linkage.site
        // requires the target type to equal this type exactly.
        __args[0] = FrameStore.class;
        __args[1] = java.lang.String.class;
        return MethodType.methodType(void.class, __args);
    }
    private static MethodHandle constructorHandle() {
        Linkage __cell = Linkage.cells.get(2);
        if (__cell == null) {
            try {
                // findSpecial with FrameStore as caller binds the private body without virtual
                // dispatch and prepends the receiver, giving (FrameStore,String)void.
                __cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(FrameStore.class,"$$robo$$android_filterpacks_base_FrameStore$__constructor__",constructorHandleType(),FrameStore.class), null);
            } catch(ReflectiveOperationException __error) {
                __cell = Linkage.keep(2, null, Linkage.failure(__error));
            } catch(LinkageError __error) {
                __cell = Linkage.keep(2, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }
    private static MethodType constructorHandleType() {
        Class[] __args = new Class[1];
        // Leaves out the receiver; findSpecial adds it.
        __args[0] = java.lang.String.class;
        return MethodType.methodType(void.class, __args);
    }
    private static void invokeSetupPorts(FrameStore store){
        try {
            // Slots 3 and 4 hold the setupPorts site and its target handle.
            Linkage __cell = Linkage.cells.get(3);
            if (__cell == null) {
                try {
                    __cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"setupPorts", setupPortsType(), setupPortsHandle(), 0), null);
                } catch(LinkageError __error) {
                    __cell = Linkage.keep(3, null, __error);
                }
            }
            ((CallSite) __cell.get()).getTarget().invokeExact(store);
        } catch (Throwable $exception) {
            throw pass($exception);
        }
    }
    private static MethodType setupPortsType() {
        Class[] __args = new Class[1];
        // The receiver is the only argument, matching invokeExact(store).
        __args[0] = FrameStore.class;
        return MethodType.methodType(void.class, __args);
    }
    private static MethodHandle setupPortsHandle() {
        Linkage __cell = Linkage.cells.get(4);
        if (__cell == null) {
            try {
                // The body takes no arguments, so the no-arg type plus the receiver added by
                // findSpecial gives (FrameStore)void, equal to setupPortsType.
                __cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(FrameStore.class,"$$robo$$android_filterpacks_base_FrameStore$setupPorts",noArgVoidType(),FrameStore.class), null);
            } catch(ReflectiveOperationException __error) {
                __cell = Linkage.keep(4, null, Linkage.failure(__error));
            } catch(LinkageError __error) {
                __cell = Linkage.keep(4, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }
    private static MethodType noArgVoidType() {
        Class[] __args = new Class[0];
        return MethodType.methodType(void.class, __args);
    }
    private static void invokeProcess(FrameStore store, FilterContext context){
        try {
            // Slots 5 and 6 hold the process site and its target handle.
            Linkage __cell = Linkage.cells.get(5);
            if (__cell == null) {
                try {
                    __cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"process", processType(), processHandle(), 0), null);
                } catch(LinkageError __error) {
                    __cell = Linkage.keep(5, null, __error);
                }
            }
            ((CallSite) __cell.get()).getTarget().invokeExact(store, context);
        } catch (Throwable $exception) {
            throw pass($exception);
        }
    }
    private static MethodType processType() {
        Class[] __args = new Class[2];
        __args[0] = FrameStore.class;
        // Matches invokeExact(store, context); the receiver comes first.
        __args[1] = FilterContext.class;
        return MethodType.methodType(void.class, __args);
    }
    private static MethodHandle processHandle() {
        Linkage __cell = Linkage.cells.get(6);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(FrameStore.class,"$$robo$$android_filterpacks_base_FrameStore$process",processHandleType(),FrameStore.class), null);
            } catch(ReflectiveOperationException __error) {
                __cell = Linkage.keep(6, null, Linkage.failure(__error));
            } catch(LinkageError __error) {
                __cell = Linkage.keep(6, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }
    private static MethodType processHandleType() {
        Class[] __args = new Class[1];
        // Without the receiver; after findSpecial the handle type becomes
        // (FrameStore,FilterContext)void.
        __args[0] = FilterContext.class;
        return MethodType.methodType(void.class, __args);
    }
    private static java.lang.Object invokeInit(FrameStore store){
        try {
            Linkage __cell = Linkage.cells.get(7);
            if (__cell == null) {
                try {
                    // Uses a separate three-argument bootstrap with no target handle. Index 2 is
                    // still the MethodType checked by Linkage.site.
                    __cell = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),"initializing", initType()), null);
                } catch(LinkageError __error) {
                    __cell = Linkage.keep(7, null, __error);
                }
            }
            // The (Object) cast makes the invokeExact call return Object, which initType requires;
            // without it invokeExact would throw WrongMethodTypeException.
            return (Object) ((CallSite) __cell.get()).getTarget().invokeExact(store);
        } catch (Throwable $exception) {
            throw pass($exception);
        }
    }
    private static MethodHandle initBootstrapHandle() {
        // Slot 8 caches the bootstrapInit handle, used only by the init site in slot 7.
        Linkage __cell = Linkage.cells.get(8);
        if (__cell == null) {
            try {
                __cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch(ReflectiveOperationException __error) {
                __cell = Linkage.keep(8, null, Linkage.failure(__error));
            } catch(LinkageError __error) {
                __cell = Linkage.keep(8, null, __error);
            }
        }
        return (MethodHandle) __cell.get();
    }
    private static MethodType initBootstrapType() {
        Class[] __args = new Class[3];
        // Lookup, name and type only, with no extra handle or int, unlike bootstrapType.
        __args[0] = MethodHandles.Lookup.class;
        __args[1] = java.lang.String.class;
        __args[2] = java.lang.invoke.MethodType.class;
        return MethodType.methodType(CallSite.class, __args);
    }
    private static MethodType initType() {
        Class[] __args = new Class[1];
        __args[0] = FrameStore.class;
        // Returns Object, the value stored in __robo_data__.
        return MethodType.methodType(java.lang.Object.class, __args);
    }

    // Rethrows any throwable unchecked; the declared return type only lets callers write "throw pass(...)".
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(final Throwable $t) throws T {
        // The cast is erased, so no ClassCastException occurs and the throwable escapes as-is.
        throw (T) $t;
    }

    // Caches, per slot, either a linked call site / method handle or the linkage error it failed with.
    private static final class Linkage {

        /**
         * Indices 0 to 8, as used by the helpers above; an empty slot means linking has not been
         * attempted yet.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int slot, final Object value, final LinkageError error) {
            // Only the first value stored wins. If two threads link slot 3 at once, both build a
            // site, but only one is stored and both get that one back.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every use, so a slot never retries linking.
            if (this.error != null) {
                throw error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                // The bootstrap can return any Object, so the result is checked to be a CallSite.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType. A mismatch would make the later invokeExact
                // fail, so it is rejected here instead.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause, for example from class loading inside the lookup, is returned
            // directly.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // This is the default for other reflective failures, such as ClassNotFoundException;
            // the checks below override it.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                // For example, a NoSuchMethodException from findSpecial with no cause becomes a
                // NoSuchMethodError whose cause is that exception.
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set on a fresh error, so initCause cannot fail for having been set
            // already.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;

        }
    }
}
