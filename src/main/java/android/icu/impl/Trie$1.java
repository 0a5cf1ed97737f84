/*
 * Gives each instance a per-instance data object and has no other state or behavior. The
 * constructor calls $$robo$init. While __robo_data__ is still null, that runs initSite, which
 * links a call site once through InvokeDynamicSupport.bootstrapInit and invokes its target with
 * the instance. The nested Linkage class stores the call site and the bootstrap handle in a
 * two-slot atomic array, or the LinkageError that resolving them raised. The first outcome is kept
 * for all later calls and threads.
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

public class Trie$1 implements ShadowedObject {
    /**
     * Holds initSite's result. It is set only while it is null and skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Links cell 0 on the first call with the name "initializing" and the type (Trie$1)Object.
     * Every call then invokes the stored site's target with self.
     */
    private static Object initSite(Trie$1 self) {
        
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(Trie$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", Trie$1.initType()), (LinkageError) null);
            } catch (LinkageError linking) {
                // The error is stored so later calls rethrow it rather than link again.
                linked = Linkage.keep(0, null, linking);
            }
        }
        try {
            // The Object cast makes the call type match (Trie$1)Object exactly, as invokeExact
            // requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            // Rethrows the target's throwable as it is, checked exceptions included.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Resolves the static bootstrapInit with type (Lookup, String, MethodType)CallSite into cell
     * 1. Reflective failures become the matching LinkageError and are stored instead.
     */
    private static MethodHandle bootstrapHandle() {
        
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType bootstrap = Trie$1.bootstrapType();
                MethodHandle handle = caller.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrap);
                linked = Linkage.keep(1, handle, (LinkageError) null);
            } catch (ReflectiveOperationException linking) {
                linked = Linkage.keep(1, null, Linkage.failure(linking));
            } catch (LinkageError linking) {
                linked = Linkage.keep(1, null, linking);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initType() {
        
        Class<?>[] parameters = { Trie$1.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static final class Linkage {
        /**
         * Slot 0 holds the init call site and slot 1 the bootstrap handle. Each slot is written at
         * most once.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int id, Object value, LinkageError error) {
            // Only an empty slot accepts a value. The read-back returns the stored Linkage even to
            // a thread that lost the race.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }
        
        /**
         * Throws the stored error if linking failed, otherwise returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2].
         * Errors other than that are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error bootstrapping) {
                throw bootstrapping;
            } catch (Throwable bootstrapping) {
                throw new BootstrapMethodError(bootstrapping);
            }
        }
        
        /**
         * Needs a bootstrap taking a Lookup first and at least two parameters. It casts the result
         * to the Class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bootstrapping) {
                throw bootstrapping;
            } catch (Throwable bootstrapping) {
                throw new BootstrapMethodError(bootstrapping);
            }
        }
        
        /**
         * Returns a LinkageError cause as it is. Otherwise the most specific matching Error is
         * chosen, defaulting to IncompatibleClassChangeError, with the deepest available cause
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException linking) {
            if (linking.getCause() instanceof LinkageError) {
                return (LinkageError) linking.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(linking.getMessage());
            if (linking instanceof IllegalAccessException) {
                error = new IllegalAccessError(linking.getMessage());
            }
            if (linking instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(linking.getMessage());
            }
            if (linking instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(linking.getMessage());
            }
            error.initCause(linking.getCause() == null ? linking : linking.getCause());
            return error;
        }
        
        /**
         * The unchecked cast lets a checked throwable escape without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    
    public Trie$1() {
        
        // The instance's data is set during construction, before the object is returned.
        this.$$robo$init();
    }
    
    protected void $$robo$init() {
        // The null check makes repeated calls keep the first data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = Trie$1.initSite(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
}
