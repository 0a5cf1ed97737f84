/*
 * Gives each TimeZone$1 instance a __robo_data__ object produced through a lazily linked
 * "initializing" call site. The constructor calls $$robo$init, which fills the field only while it
 * is null. On first use, initializeData links cell 0 by invoking
 * InvokeDynamicSupport.bootstrapInit, whose handle is cached in cell 1, and then calls the site's
 * target with the instance. Linkage keeps each link, or the error that stopped it, for all later
 * calls.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimeZone$1 implements ShadowedObject {
    /**
     * Transient, so Java serialization skips it; read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    public TimeZone$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first object on repeated calls; a null result lets the call
        // site run again.
        if (__robo_data__ == null) __robo_data__ = initializeData(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

private static Object initializeData(TimeZone$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
    try {
       // Passes only the lookup, name and (TimeZone$1)Object type; site checks that the returned
       // target has exactly that type, which the (Object) cast on invokeExact below relies on.
       linkage = Linkage.keep(0, Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initializeType()), null);
    } catch (LinkageError exception) {
       linkage = Linkage.keep(0, null, exception);
    }
    }
    try {
    return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
    // pass rethrows the target's throwable unchanged, checked exceptions included.
    throw Linkage.pass(throwable);
    }
}private static MethodHandle initBootstrapHandle() {
    // A failed bootstrapInit lookup is turned into a LinkageError by failure and cached, so every
    // later call rethrows the same error without looking up again.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(1, 
       MethodHandles.lookup()
      .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType())
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(1, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(1, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}private static MethodType initializeType() {
    return MethodType.methodType(Object.class, TimeZone$1.class);
}
    // Lazily linked call sites and handles, one cell per linkage point; a failure is kept and rethrown on each use.
    private final static class Linkage {
    /**
     * Two cells: 0 for the init call site and 1 for the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
    }
    static Linkage keep(int index, Object value, LinkageError error) {
    Linkage linkage = new Linkage(value, error);
    // Only the first stored Linkage wins; a thread that loses the race returns the winner's.
    cells.compareAndSet(index, null, linkage);
    return cells.get(index);
    }
    Object get() {
    if(error != null) throw this.error;
    return value;
    }
    static Object site(MethodHandle bootstrap, Object... args) {
    try {
    Object ret = bootstrap.invokeWithArguments(args);
    if(! (CallSite.class.isInstance(ret))) throw new ClassCastException();
    if (!CallSite.class.cast(ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
    return CallSite.class.cast(ret);
    } catch (Error error) { throw error;
    } catch (Throwable throwable) {
    throw new BootstrapMethodError(throwable);
    }
    }
    static Object constant(MethodHandle bootstrap, Object... args) {
    try {
    if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error t) { throw t;
    } catch (Throwable t) { 
    throw new BootstrapMethodError(t);
    }
    }
    static LinkageError failure(ReflectiveOperationException exception) {
    // A LinkageError cause is reused directly; other exceptions are mapped by type to a matching
    // LinkageError, with the cause attached.
    if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
    LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
    if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
    if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
    if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
    error.initCause(exception.getCause() == null ? exception : exception.getCause());
    return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
