/*
 * Holds no state or behaviour of its own beyond the per-instance data object that every
 * ShadowedObject exposes. The constructor fills that data once through an "initializing" call site
 * bootstrapped by Robolectric's InvokeDynamicSupport. The bootstrap handle and the linked call
 * site are cached in the two slots of the nested Linkage table, and whatever first outcome is
 * stored, site or LinkageError, is reused by every later instance.
 */
package android.opengl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GLSurfaceView$1 implements ShadowedObject {
    public transient java.lang.Object __robo_data__;

    /**
     * Construction does nothing except set up the data object.
     */
    public GLSurfaceView$1() { $$robo$init(); }
    protected void $$robo$init() {
        // The guard keeps the first data object if $$robo$init is called again.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the call site, which is built from the slot 1 bootstrap with the name
     * "initializing" and the type (GLSurfaceView$1)Object. A linking error is stored and then
     * rethrown on every later construction. The Object cast is needed for invokeExact to match the
     * return type.
     */
    private static Object initializingSite(GLSurfaceView$1 self) { Linkage linked=Linkage.cells.get(0); if(linked==null)
{try{linked=Linkage.keep(0,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",objectOfSelfType()),null);}catch(LinkageError t){linked=Linkage.keep(0,null,t);}}try{return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);}catch(Throwable t){throw Linkage.pass(t);}}
/**
 * The lookup of bootstrapInit is cached in slot 1. A reflective failure is converted into its
 * matching LinkageError before it is stored.
 */
private static MethodHandle bootstrapInitHandle() {Linkage linked=Linkage.cells.get(1); if(linked==null)
{try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(1,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(1,null,t);}}return (MethodHandle)linked.get();}
private static MethodType bootstrapInitType() {Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};return MethodType.methodType(CallSite.class, parameters);}
private static MethodType objectOfSelfType() {Class<?>[] parameters = {GLSurfaceView$1.class};return MethodType.methodType(Object.class, parameters);}

    // Lazily linked call sites and handles, one cell per slot; the first stored result (or error) wins.
    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet succeeds, so threads that race here all end up with the
         * same stored entry.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The site is checked to be a CallSite whose target type equals args[2], the requested
         * type. Errors are rethrown as they are, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception is mapped by type,
         * for example an IllegalAccessException becomes an IllegalAccessError, and the mapped
         * error keeps the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            // The erased cast rethrows the throwable unchanged without declaring it.
            throw (T) t;
        }
    }
}
