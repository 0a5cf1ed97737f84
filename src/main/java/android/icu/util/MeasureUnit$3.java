/*
 * Implements the factory that turns a type and subtype string pair into a TimeUnit, but routes its
 * constructor body, its create method and its per-instance data setup through call sites made by
 * Robolectric's InvokeDynamicSupport bootstrap methods instead of calling them directly. The
 * nested Linkage class holds seven lazily filled cells shared by all instances: cells 0, 3 and 5
 * hold call sites, and cells 1, 2, 4 and 6 hold the method handles used to build them. Each cell
 * is set at most once by compareAndSet, and a link failure stored in a cell is rethrown on every
 * later use. Construction sets the instance data before running the constructor call site.
 */
package android.icu.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MeasureUnit$3 implements MeasureUnit.Factory, ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData, filled from the initializing call site in cell
     * 5.
     */
    public transient Object __robo_data__;
    
    /**
     * Empty constructor body, reached only through the handle in cell 2 and the call site in cell
     * 0.
     */
    private void $$robo$$android_icu_util_MeasureUnit_3$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_icu_util_MeasureUnit_3$__constructor__();
    }

    /**
     * Initialization comes first so that __robo_data__ is already set when the constructor call
     * site's target runs.
     */
    MeasureUnit$3() {
        this.$$robo$init();
        linkConstructor(this);
    }

    @Override
    public MeasureUnit create(final String type, final String subType) {
        return linkCreate(this, type, subType);
    }

    /**
     * Builds a fresh TimeUnit from the type and subType arguments as given.
     */
    private final MeasureUnit $$robo$$android_icu_util_MeasureUnit_3$create(final String type, final String subType) {
        return new TimeUnit(type, subType);
    }

    protected void $$robo$init() {
        // The null check makes repeated calls run the initializing call site only once per
        // instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void linkConstructor(final MeasureUnit$3 self) {
        // Two threads may both see an empty cell and both link; keep installs only the first
        // result, and both then read the same cell.
        if (Linkage.cells.get(0) == null) {
            try {
                // The bootstrap receives the lookup, the name, the type (MeasureUnit$3)void, the
                // target handle and 0, in that order; site then checks the returned target against
                // that type.
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError error2) {
                // Only LinkageError is stored here, so later calls rethrow the same error instead
                // of linking again.
                Linkage.keep(0, null, error2);
            }
        }
        try {
            ((CallSite)Linkage.cells.get(0).get()).getTarget().invokeExact(self);
        }
        catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the static bootstrap handle, which both the constructor and create links
        // use.
        if (Linkage.cells.get(1) == null) {
            try {
                Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A reflective failure is first turned into a LinkageError so it can be stored.
                Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error2) {
                Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle)Linkage.cells.get(1).get();
    }
    
    /**
     * The signature must match InvokeDynamicSupport.bootstrap exactly, or findStatic fails and
     * failure reports a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = MethodHandle.class;
        array[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType constructorType() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = MeasureUnit$3.class;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    private static MethodHandle constructorHandle() {
        if (Linkage.cells.get(2) == null) {
            try {
                // findSpecial with MeasureUnit$3 as caller gives a non-virtual handle whose type
                // puts the receiver before noArgsType, giving (MeasureUnit$3)void.
                Linkage.keep(2, MethodHandles.lookup().findSpecial(MeasureUnit$3.class, "$$robo$$android_icu_util_MeasureUnit_3$__constructor__", noArgsType(), MeasureUnit$3.class), null);
            }
            catch (ReflectiveOperationException error) {
                Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error2) {
                Linkage.keep(2, null, error2);
            }
        }
        return (MethodHandle)Linkage.cells.get(2).get();
    }
    
    private static MethodType noArgsType() {
        final Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }
    
    private static MeasureUnit linkCreate(final MeasureUnit$3 self, final String type, final String subType) {
        if (Linkage.cells.get(3) == null) {
            try {
                Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "create", createSiteType(), createHandle(), 0), null);
            }
            catch (LinkageError error2) {
                Linkage.keep(3, null, error2);
            }
        }
        try {
            // The cast is part of the exact call type (MeasureUnit$3,String,String)MeasureUnit,
            // which must equal the site's type or invokeExact throws WrongMethodTypeException.
            return (MeasureUnit)((CallSite)Linkage.cells.get(3).get()).getTarget().invokeExact(self, type, subType);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Same as createType with the receiver prepended, matching the handle that findSpecial returns
     * in cell 4.
     */
    private static MethodType createSiteType() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = MeasureUnit$3.class;
        array[1] = String.class;
        array[2] = String.class;
        return MethodType.methodType(MeasureUnit.class, array);
    }
    
    private static MethodHandle createHandle() {
        if (Linkage.cells.get(4) == null) {
            try {
                Linkage.keep(4, MethodHandles.lookup().findSpecial(MeasureUnit$3.class, "$$robo$$android_icu_util_MeasureUnit_3$create", createType(), MeasureUnit$3.class), null);
            }
            catch (ReflectiveOperationException error) {
                Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error2) {
                Linkage.keep(4, null, error2);
            }
        }
        return (MethodHandle)Linkage.cells.get(4).get();
    }
    
    private static MethodType createType() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = String.class;
        array[1] = String.class;
        return MethodType.methodType(MeasureUnit.class, array);
    }
    
    private static Object linkInit(final MeasureUnit$3 self) {
        if (Linkage.cells.get(5) == null) {
            try {
                // bootstrapInit takes only the lookup, the name and the type, with no target
                // handle or int.
                Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch (LinkageError error2) {
                Linkage.keep(5, null, error2);
            }
        }
        try {
            // The Object cast keeps the call type at (MeasureUnit$3)Object, matching initSiteType.
            return (Object)((CallSite)Linkage.cells.get(5).get()).getTarget().invokeExact(self);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle initHandle() {
        if (Linkage.cells.get(6) == null) {
            try {
                Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error2) {
                Linkage.keep(6, null, error2);
            }
        }
        return (MethodHandle)Linkage.cells.get(6).get();
    }
    
    /**
     * Must match the parameters of InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodType initBootstrapType() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType initSiteType() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = MeasureUnit$3.class;
        return MethodType.methodType(Object.class, array);
    }
    
    /** Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown. */
    private static final class Linkage {
        /**
         * Fixed at seven cells, indexes 0 to 6, each owned by one method above.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            // compareAndSet installs only into an empty cell; the returned entry may be one
            // another thread installed first.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return Linkage.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                // A stored link error is thrown again on every use of the cell.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // Here array holds lookup, name, type and any extra arguments, so array[2] is the
                // requested MethodType.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    // This exception and the one below are not Errors, so the Throwable catch
                    // wraps them in BootstrapMethodError, which callers then store as a
                    // LinkageError.
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors, LinkageErrors included, pass through unwrapped.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The bootstrap handle must take at least two parameters and have Lookup first.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke converts the bootstrap result to the class in array[2], so a result of
                // the wrong type fails with ClassCastException and is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is, without a new wrapper.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the default; for example, a NoSuchMethodException
            // with no cause becomes a NoSuchMethodError whose cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // The cast to T is unchecked and erased, so t is thrown as it is; the RuntimeException
            // return type only lets callers write throw.
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
