/*
 * Runnable that, when run, calls detach on the service enclosing the given wrapper. The
 * constructor and run do not execute their bodies directly: each goes through a call site obtained
 * from the Robolectric InvokeDynamicSupport bootstrap, which receives a handle to the private
 * $$robo$$ body. The seven Linkage cells hold the linked sites, handles or link errors once per
 * class, shared by all instances. Construction stores the wrapper, creates the per-instance data,
 * then invokes the constructor site.
 */
package android.service.dreams;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DreamService$DreamServiceWrapper$2 implements Runnable, ShadowedObject {
    /**
     * Holds what the init call site returned for this instance; transient, so Java serialization
     * leaves it out.
     */
    public transient Object __robo_data__;
    DreamService.DreamServiceWrapper wrapper;
    /**
     * Private constructor body passed to the bootstrap as the direct handle; its only argument is
     * unused here.
     */
    private void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_2$__constructor__(DreamService.DreamServiceWrapper wrapper) {
    }
    private final void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_2$run() {
        // Uses the stored wrapper's enclosing service; run reaches this only through the linked
        // run site.
        wrapper.this$0.detach();
    }
    private void __constructor__(DreamService.DreamServiceWrapper wrapper) {
        $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_2$__constructor__(wrapper);
    }
    DreamService$DreamServiceWrapper$2(DreamService.DreamServiceWrapper wrapper) {
        // Set before any call site is invoked, so a target reached from either site sees the
        // wrapper.
        this.wrapper = wrapper;
        // Comes before constructorSite, so the per-instance data exists when the constructor
        // site's target runs.
        $$robo$init();
        constructorSite(this, wrapper);
    }
    @Override
    public void run() {
        // All work is done by the linked run site's target, which the bootstrap built around the
        // handle from runHandle.
        runSite(this);
    }
    /**
     * Creates only the per-instance data; wrapper stays null and the constructor site is not
     * invoked.
     */
    public DreamService$DreamServiceWrapper$2() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // Guards against creating data twice; a null result from initSite leaves the field empty,
        // so a later call invokes the site again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Cell 0. First use calls the bootstrap with lookup, "__constructor__", type (self,
     * wrapper)void, the private body handle and 0; a LinkageError raised while linking is stored,
     * so each later construction throws that same error.
     */
    private static void constructorSite(DreamService$DreamServiceWrapper$2 self, DreamService.DreamServiceWrapper wrapper) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            // Casts keep the static types equal to the site type (self, wrapper)void, which
            // invokeExact demands.
            target.invokeExact((DreamService$DreamServiceWrapper$2) self, (DreamService.DreamServiceWrapper) wrapper);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or not, is rethrown as it is.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 1: handle to InvokeDynamicSupport.bootstrap, used by both the constructor and run
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is mapped to a LinkageError and cached, so get() throws
                // it now and on every later lookup.
                result = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the argument order
     * Linkage.site receives.
     */
    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[5];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        paramTypes[3] = MethodHandle.class;
        paramTypes[4] = int.class;
        return MethodType.methodType(CallSite.class, paramTypes);
    }
    private static MethodType constructorType() {
        Class<?>[] paramTypes = new Class<?>[2];
        paramTypes[0] = DreamService$DreamServiceWrapper$2.class;
        paramTypes[1] = DreamService.DreamServiceWrapper.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 2. findSpecial binds the private body with this class as caller and adds the receiver
     * in front, so (wrapper)void becomes (self, wrapper)void, equal to constructorType.
     */
    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$2.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_2$__constructor__", constructorBodyType(), DreamService$DreamServiceWrapper$2.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType constructorBodyType() {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = DreamService.DreamServiceWrapper.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 3. Same steps as the constructor site with name "run" and type (self)void; the body
     * handle comes from cell 4.
     */
    private static void runSite(DreamService$DreamServiceWrapper$2 self) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            target.invokeExact((DreamService$DreamServiceWrapper$2) self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType runType() {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = DreamService$DreamServiceWrapper$2.class;
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 4. The body's type ()void becomes (self)void once findSpecial adds the receiver,
     * matching runType.
     */
    private static MethodHandle runHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$2.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_2$run", noArgsType(), DreamService$DreamServiceWrapper$2.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType noArgsType() {
        Class<?>[] paramTypes = new Class<?>[0];
        return MethodType.methodType(void.class, paramTypes);
    }
    /**
     * Cell 5. Linked through bootstrapInit with no body handle; the target maps (self) to the
     * Object kept in __robo_data__.
     */
    private static Object initSite(DreamService$DreamServiceWrapper$2 self) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                result = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite site = ((CallSite) result.get());
            MethodHandle target = site.getTarget();
            return (Object) target.invokeExact((DreamService$DreamServiceWrapper$2) self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 6: handle to InvokeDynamicSupport.bootstrapInit, type (Lookup, String,
     * MethodType)CallSite.
     */
    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage result = cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                result = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) result.get();
    }
    private static MethodType initBootstrapType() {
        Class<?>[] paramTypes = new Class<?>[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, paramTypes);
    }
    private static MethodType initType() {
        Class<?>[] paramTypes = new Class<?>[1];
        paramTypes[0] = DreamService$DreamServiceWrapper$2.class;
        return MethodType.methodType(Object.class, paramTypes);
    }
    // Caches each linked handle or call site, or the error from linking it, once per cell.
    private final static class Linkage {
        /**
         * Seven slots, indexes 0 to 6 as used above; each starts null and is filled once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives; a racing thread whose
            // compareAndSet fails reads and returns the winner's value, so every caller sees one
            // outcome.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        Object get() {
            // A stored link error is thrown on each call, never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * arguments[2] is the requested MethodType; a site whose target type differs, such as
         * (self)Object where (self)void was asked, is rejected. Error subclasses propagate as they
         * are; other throwables become a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters and a leading Lookup, calls it, then
         * passes its result through an identity handle of the class in arguments[2]; a mismatched
         * result fails there and is rethrown as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the cause is already a LinkageError it is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return ((LinkageError) thrown.getCause());
            }
            // Starts as IncompatibleClassChangeError and is replaced by type, for example
            // IllegalAccessException becomes IllegalAccessError with the same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the reflective exception's cause if present, else the exception itself.
            error.initCause((thrown.getCause() != null ? thrown.getCause() : thrown));
            return error;
        }
        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased the cast has no run-time effect; declaring a RuntimeException
            // return lets callers write throw pass(...).
            throw ((T) thrown);
        }
    }
}
