/*
 * A per-thread Integer tied to a CloseableLock, starting at zero in each thread. Its constructor
 * and initialValue are sent through call sites linked on first use by Robolectric's
 * InvokeDynamicSupport bootstrap methods. Each entry point hands off to a static invoke method,
 * which builds a CallSite from a bootstrap handle, a MethodType and a direct handle to the private
 * $$robo$$ body, then calls the site's target. Each linked site, handle or linking error is kept
 * in its own slot of Linkage.cells, so a slot links once and a failure repeats on every later
 * call. Both constructors fill __robo_data__ through the initializing call site.
 */
package android.hardware.camera2.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CloseableLock$1 extends ThreadLocal<Integer> implements ShadowedObject
{
    /**
     * Set at most once by $$robo$init and handed out by $$robo$getData; it is not serialized.
     */
    public transient java.lang.Object __robo_data__;
    android.hardware.camera2.utils.CloseableLock owner;

    /**
     * Empty body that the constructor call site receives as its direct handle through
     * constructorHandle.
     */
    private void $$robo$$android_hardware_camera2_utils_CloseableLock_1$__constructor__(final android.hardware.camera2.utils.CloseableLock lock) {
    }
    
    private final java.lang.Integer $$robo$$android_hardware_camera2_utils_CloseableLock_1$initialValue() {
        // Direct handle target for the initialValue call site, so a thread's first get sees 0 when
        // the site runs this body.
        return 0;
    }

    private void __constructor__(final android.hardware.camera2.utils.CloseableLock lock) {
        $$robo$$android_hardware_camera2_utils_CloseableLock_1$__constructor__(lock);
    }
    
    CloseableLock$1(final android.hardware.camera2.utils.CloseableLock lock) {
        super();
        this.owner = lock;
        // Runs before invokeConstructor, so __robo_data__ is already set when the linked
        // constructor target runs.
        this.$$robo$init();
        invokeConstructor(this, lock);
    }

    @java.lang.Override
    protected java.lang.Integer initialValue() {
        // ThreadLocal calls this on a thread's first get without a prior set; the result comes
        // from the call site in cell 3, not from a plain return.
        return invokeInitialValue(this);
    }
    
    /**
     * Leaves owner null and skips the constructor call site; only __robo_data__ is filled.
     */
    public CloseableLock$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first value instead of linking and calling
        // the initializing site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__; 
    } 

    private static void invokeConstructor(final CloseableLock$1 target, final android.hardware.camera2.utils.CloseableLock lock) {
        // Cell 0 holds the constructor call site; a null slot means nothing has linked it yet, and
        // racing threads may both link it, with keep storing only the first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The five arguments are lookup, name, type, direct handle and 0, matching
                // bootstrapType, and site checks the returned target against the type in position
                // 2.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                // Only LinkageError is cached, since site wraps every non-Error throwable in
                // BootstrapMethodError; other Errors propagate and leave the slot empty for a
                // retry.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        
        // invokeExact needs the target to be exactly (CloseableLock$1, CloseableLock)void, which
        // the type check in site guarantees.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, lock);
        }
        catch (Throwable callThrowable) {
            // Written as throw so the compiler sees the method end, though pass never returns
            // normally.
            throw Linkage.pass(callThrowable);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap; both the constructor
                // and initialValue sites share it.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective lookup failures are turned into the matching LinkageError so get can
                // rethrow them unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        final Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType constructorType() {
        final Class[] parameters = { CloseableLock$1.class, CloseableLock.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private body without virtual dispatch and adds the
                // receiver, so the handle type becomes (CloseableLock$1, CloseableLock)void, equal
                // to constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CloseableLock$1.class, "$$robo$$android_hardware_camera2_utils_CloseableLock_1$__constructor__", constructorSpecialType(), CloseableLock$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorSpecialType() {
        // The receiver is left out here because findSpecial adds it.
        final Class[] parameters = { CloseableLock.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }
    
    private static java.lang.Integer invokeInitialValue(final CloseableLock$1 target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initialValue", initialValueType(), initialValueHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        
        try {
            // The Integer cast makes the call's return type match (CloseableLock$1)Integer
            // exactly, as invokeExact requires.
            return (java.lang.Integer)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable callThrowable) {
            throw Linkage.pass(callThrowable);
        }
    }
    
    private static MethodType initialValueType() {
        final Class[] parameters = { CloseableLock$1.class };
        return MethodType.methodType(Integer.class, parameters);
    }
    
    private static MethodHandle initialValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CloseableLock$1.class, "$$robo$$android_hardware_camera2_utils_CloseableLock_1$initialValue", initialValueSpecialType(), CloseableLock$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initialValueSpecialType() {
        final Class[] parameters = new Class[0];
        return MethodType.methodType(Integer.class, parameters);
    }
    
    private static java.lang.Object invokeInitializing(final CloseableLock$1 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // This bootstrap takes only lookup, name and type, so no direct handle or trailing
                // 0 is passed.
                linked = Linkage.keep(5, Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        
        try {
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable callThrowable) {
            throw Linkage.pass(callThrowable);
        }
    }
    
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initializingBootstrapType() {
        final Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initializingType() {
        final Class[] parameters = { CloseableLock$1.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    // Caches each linked call site or handle (or the error from linking it) in a fixed cell.
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int index, final Object value, final LinkageError linkageError) {
            // compareAndSet keeps whichever Linkage reaches the slot first, success or error; a
            // later value is dropped and the caller gets the stored one.
            Linkage.cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return Linkage.cells.get(index);
        }
        
        Object get() {
            final LinkageError error = this.error;
            if (error != null) {
                // A cached error is thrown again on each call, so a failed link never retries.
                throw error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object made = methodHandle.invokeWithArguments(args);
                if (made instanceof CallSite) {
                    // args[2] is the MethodType the caller asked for; a site with a different
                    // target type would break the later invokeExact.
                    if (((CallSite)made).getTarget().type().equals(args[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                else {
                    // Both this and the WrongMethodTypeException above are not Errors, so the
                    // catch below wraps them in BootstrapMethodError.
                    throw new ClassCastException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // A LinkageError already set as the cause is returned as is, with no new wrapper.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                // IncompatibleClassChangeError is the default; the checks below replace it for
                // access, method and field lookup failures, e.g. NoSuchMethodException becomes
                // NoSuchMethodError.
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // The new error has no cause yet, so initCause is allowed; it records the root
                // cause when there is one, else the exception itself.
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }
        
        // Rethrows any throwable, checked ones included, without wrapping it.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is erased, so a checked throwable passes through a caller that
            // declares none.
            throw (T) t;
        }
        
        static {
            // Seven slots, one for each index from 0 to 6 used by the lookup methods above.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
