/*
 * Supplies a per-code-point integer property whose value is the joining type reported by
 * UBiDiProps.INSTANCE, with calls routed through Robolectric's InvokeDynamicSupport. The
 * package-private constructor and getValue run no logic themselves: each hands off to a static
 * ...Site helper. On first use, that helper asks InvokeDynamicSupport.bootstrap for a CallSite
 * wrapping the matching private $$robo$$ method, then invokes its target. Bootstrap handles,
 * target handles and call sites are cached once per class in Linkage.cells, so all instances share
 * them and later calls skip resolution. $$robo$init runs before constructorSite so __robo_data__
 * is already set when the constructor call site fires.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$17 extends UCharacterProperty.BiDiIntProperty implements ShadowedObject
{
    /**
     * Per-instance data produced by the initializing call site; set by $$robo$init and exposed
     * unchanged through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing property object stored by the package-private constructor; the joining-type lookup
     * below does not read it.
     */
    UCharacterProperty owner;
    
    /**
     * Empty body; constructorHandle finds it by this exact name and passes it to the bootstrap as
     * the constructor target.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_17$__constructor__(final UCharacterProperty property) {}
    
    /**
     * Real lookup reached through getValueSite: returns UBiDiProps.INSTANCE's joining type for
     * code point ch, with no range check here.
     */
    private final int $$robo$$android_icu_impl_UCharacterProperty_17$getValue(final int ch) {
        return UBiDiProps.INSTANCE.getJoiningType(ch);
    }
    
    private void __constructor__(final UCharacterProperty property) {
        this.$$robo$$android_icu_impl_UCharacterProperty_17$__constructor__(property);
    }
    
    /**
     * Order matters: the enclosing-instance super call, then owner, then __robo_data__ via
     * $$robo$init, and only then constructorSite, so the call site receives an instance whose data
     * is already in place.
     */
    UCharacterProperty$17(final UCharacterProperty property) {
        property.super();
        this.owner = property;
        this.$$robo$init();
        constructorSite(this, property);
    }
    
    @Override
    int getValue(final int ch) {
        // Every lookup goes through the cached call site rather than the private body, so the
        // target chosen by the bootstrap decides what runs.
        return getValueSite(this, ch);
    }
    
    /**
     * Binds to UCharacterProperty.INSTANCE as enclosing instance and only fills __robo_data__; it
     * skips constructorSite and leaves owner unset.
     */
    public UCharacterProperty$17() {
        UCharacterProperty.INSTANCE.super();
        this.$$robo$init();
    }
    
    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless: non-null data is kept, while a null result
        // lets a later call try the initializing site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializingSite(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Cell 0 holds the constructor CallSite, bootstrapped with name __constructor__,
     * constructorType, constructorHandle and a trailing int argument of 0. A LinkageError is
     * cached in the cell, so every later call rethrows that same error instead of retrying.
     */
    private static void constructorSite(final UCharacterProperty$17 instance, final UCharacterProperty property) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static types (UCharacterProperty$17, UCharacterProperty)void
        // from constructorType; any throwable leaves unchanged through Linkage.pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance, property);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle. Reflective failures become a
     * LinkageError via Linkage.failure and are cached; get() rethrows them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Must match bootstrap's signature exactly, (Lookup, String, MethodType, MethodHandle,
        // int) returning CallSite, or findStatic fails.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }
    
    private static MethodType constructorType() {
        // Receiver comes first, because the call site is invoked statically with the instance as
        // an argument.
        return MethodType.methodType(Void.TYPE, new Class[] { UCharacterProperty$17.class, UCharacterProperty.class });
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver, giving (UCharacterProperty$17,
                // UCharacterProperty)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$17.class, "$$robo$$android_icu_impl_UCharacterProperty_17$__constructor__", constructorHandleType(), UCharacterProperty$17.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorHandleType() {
        // Leaves out the receiver, which findSpecial adds to the handle type.
        return MethodType.methodType(Void.TYPE, new Class[] { UCharacterProperty.class });
    }
    
    /**
     * Cell 3 follows the constructorSite pattern for getValue; the int cast matches the
     * (UCharacterProperty$17, int)int type that Linkage.site checked.
     */
    private static int getValueSite(final UCharacterProperty$17 instance, final int ch) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueType(), getValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(instance, ch);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType getValueType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { UCharacterProperty$17.class, Integer.TYPE });
    }
    
    private static MethodHandle getValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$17.class, "$$robo$$android_icu_impl_UCharacterProperty_17$getValue", getValueHandleType(), UCharacterProperty$17.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType getValueHandleType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE });
    }
    
    /**
     * Cell 5 uses bootstrapInit with only a name and a type and no target handle, so the returned
     * object comes wholly from InvokeDynamicSupport.
     */
    private static Object initializingSite(final UCharacterProperty$17 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[] { UCharacterProperty$17.class });
    }
    
    // Caches each resolved call site or handle, together with any linkage failure, per cell.
    private static final class Linkage
    {
        /**
         * Seven slots, indices 0 to 6, one per site or handle above; null means not yet resolved.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps the first stored entry when threads race, and each caller reads back
         * that winner, so all threads share one handle or one error.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * array[2] is the requested MethodType, so a result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is reused as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError, with the original cause, or the
         * exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError ex2;
            if (ex.getCause() instanceof LinkageError) {
                ex2 = (LinkageError)ex.getCause();
            } else {
                ex2 = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    ex2 = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    ex2 = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    ex2 = new NoSuchFieldError(ex.getMessage());
                }
                ex2.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return ex2;
        }
        
        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
