/*
 * Each instance gets a data object when it is built, and the object comes from a dynamically
 * linked call site. The constructor calls $$robo$init, and on first use initializingSite links an
 * "initializing" site through the InvokeDynamicSupport.bootstrapInit handle, then invokes the
 * site's target with the instance. The site and the handle live in Linkage cells 0 and 1, which
 * all instances share. A failed link is cached too, so every later call rethrows the same error.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AbstractThreadedSyncAdapter$1 implements ShadowedObject{

    public AbstractThreadedSyncAdapter$1() { $$robo$init(); }

    /**
     * The null check keeps the first object, so a second call does not replace it; the field is
     * transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
/**
 * The site type is (AbstractThreadedSyncAdapter$1)Object, and Linkage.site checks the returned
 * target against it. invokeExact needs the Object cast to match that type exactly, and pass
 * rethrows whatever the target throws unchanged.
 */
private static java.lang.Object initializingSite(AbstractThreadedSyncAdapter$1 self) { Linkage linkage = Linkage.cells.get(0); if (linkage == null) { try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError e) { linkage = Linkage.keep(0, null, e); } } try { return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable e) { throw Linkage.pass(e);
}
}

/**
 * The three-argument bootstrap type has no handle or int parameter. A ReflectiveOperationException
 * becomes a LinkageError and is cached in cell 1, so get throws it on this call and on every later
 * one.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { linkage = Linkage.keep(1, null, e);
} }return (java.lang.invoke.MethodHandle) linkage.get(); }

private static java.lang.invoke.MethodType bootstrapType() { return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, MethodType.class); }
private static java.lang.invoke.MethodType initializingType() { return java.lang.invoke.MethodType.methodType(java.lang.Object.class, AbstractThreadedSyncAdapter$1.class); }

    // Lazily links call sites and method handles once per cell, remembering linkage failures.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet writes only into an empty cell, so when threads race the first result wins
         * and every caller gets that one back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }

        Object get() { if (error != null) { throw error; } return value; }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                // arguments[2] is the requested MethodType, because the arguments start with the
                // lookup and then the name.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception; a cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
            if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
            if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so a checked Throwable escapes without a throws clause;
         * the RuntimeException return type only lets callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
