/*
 * Holds an amount paired with a TimeUnit on top of Measure, and sends both constructors and
 * getTimeUnit through method-handle call sites instead of running their bodies directly. Each
 * public entry calls a static dispatcher. On first use, the dispatcher asks InvokeDynamicSupport's
 * bootstrap for a CallSite, passing a handle to the matching private $$robo$$ method, stores the
 * result in a shared Linkage cell, and then invokes the site's current target. Constructors run
 * the superclass constructor, then $$robo$init to fill __robo_data__ through the "initializing"
 * call site, and only then dispatch. Linkage results, failures included, are cached per cell for
 * all instances.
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

public class TimeUnitAmount
extends
    Measure implements ShadowedObject {
    /**
     * Per-instance object returned by the "initializing" call site; it is transient, so Java
     * serialization leaves it out, and it is read back through $$robo$getData.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_icu_util_TimeUnitAmount$__constructor__(final Number number, final TimeUnit timeUnit) {
        
    }

    private void $$robo$$android_icu_util_TimeUnitAmount$__constructor__(final double number, final TimeUnit timeUnit) {
        
    }

    /**
     * Target handle for getTimeUnit (cell 6); the cast throws ClassCastException if the unit held
     * by Measure is not a TimeUnit.
     */
    private final TimeUnit $$robo$$android_icu_util_TimeUnitAmount$getTimeUnit() {
        return ((TimeUnit)(getUnit()));
    }

    private void __constructor__(final Number amount, final TimeUnit timeUnit) {
        $$robo$$android_icu_util_TimeUnitAmount$__constructor__(amount, timeUnit);
    }

    public TimeUnitAmount(final Number amount, final TimeUnit timeUnit) {
        super(amount, timeUnit);
        // Runs before the dispatch, so __robo_data__ is already set when the call-site target
        // runs.
        $$robo$init();
        callConstructor(this,(amount),(timeUnit));
    }

    private void __constructor__(final double number, final TimeUnit timeUnit) {
        $$robo$$android_icu_util_TimeUnitAmount$__constructor__(number, timeUnit);
    }

    public TimeUnitAmount(final double number, final TimeUnit timeUnit) {
        // The superclass gets a boxed Double, while the dispatched call below keeps the primitive
        // double to match the (TimeUnitAmount, double, TimeUnit)void site type.
        super(new Double(number), timeUnit);
        $$robo$init();
        callDoubleConstructor(this,(number),(timeUnit));
    }
    
    public TimeUnit getTimeUnit() {
        return callGetTimeUnit(this);
    }

    /**
     * Only sets up __robo_data__; unlike the other constructors it dispatches nothing.
     */
    public TimeUnitAmount() {
        super();
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls keep the first object, so the call site runs once
        // per instance unless it returned null.
        if (__robo_data__ == null) __robo_data__ = initializeData(this);
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

/**
 * Links cell 0 on first call, giving the bootstrap the lookup, the name "__constructor__", the
 * expected type, the handle from constructorHandle and 0. A LinkageError while linking is stored
 * in the cell, so every later call rethrows it instead of retrying.
 */
private static void callConstructor(TimeUnitAmount instance,Number number,TimeUnit timeUnit) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0), null);
    } catch (LinkageError exception) {
       linkage = Linkage.keep(0, null, exception);
    }
    }
    try {
    ((CallSite)linkage.get()).getTarget().invokeExact(instance,number,timeUnit);
    } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
    }
}private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the static bootstrap handle shared by the constructor and getTimeUnit sites; a
    // lookup failure is turned into a LinkageError by failure and stays cached.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(1, 
       MethodHandles.lookup()
      .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType())
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(1, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(1, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType bootstrapType() {
    // Must match the arguments given to Linkage.site after the handle: lookup, name, MethodType,
    // target handle and an int, returning a CallSite.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}
private static MethodType constructorType() {
    return MethodType.methodType(void.class,TimeUnitAmount.class,Number.class,TimeUnit.class);
}private static MethodHandle constructorHandle() {
    // findSpecial binds to this class's private method and prepends the receiver, so (Number,
    // TimeUnit)void becomes (TimeUnitAmount, Number, TimeUnit)void, equal to constructorType as
    // Linkage.site requires.
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(2, 
       MethodHandles.lookup()
      .findSpecial(TimeUnitAmount.class, "$$robo$$android_icu_util_TimeUnitAmount$__constructor__", constructorNumberType(), TimeUnitAmount.class)
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(2, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(2, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType constructorNumberType() {
    return MethodType.methodType(void.class, Number.class, TimeUnit.class);
}private static void callDoubleConstructor(TimeUnitAmount instance,double number,TimeUnit timeUnit) {
    // Same linking and dispatch as callConstructor, using cell 3 and the double-taking handle from
    // cell 4.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",doubleConstructorType(),doubleConstructorHandle(),0), null);
    } catch (LinkageError exception) {
       linkage = Linkage.keep(3, null, exception);
    }
    }
    try {
    ((CallSite)linkage.get()).getTarget().invokeExact(instance,number,timeUnit);
    } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
    }
}
private static MethodType doubleConstructorType() {
    return MethodType.methodType(void.class,TimeUnitAmount.class,double.class,TimeUnit.class);
}private static MethodHandle doubleConstructorHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(4, 
       MethodHandles.lookup()
      .findSpecial(TimeUnitAmount.class, "$$robo$$android_icu_util_TimeUnitAmount$__constructor__", doubleConstructorSpecialType(), TimeUnitAmount.class)
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(4, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(4, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType doubleConstructorSpecialType() {
    return MethodType.methodType(void.class, double.class, TimeUnit.class);
}private static TimeUnit callGetTimeUnit(TimeUnitAmount instance) {
    // The (TimeUnit) cast on invokeExact gives the call the exact descriptor
    // (TimeUnitAmount)TimeUnit; without it the exact-type check would throw
    // WrongMethodTypeException.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"getTimeUnit",getTimeUnitType(),getTimeUnitHandle(),0), null);
    } catch (LinkageError exception) {
       linkage = Linkage.keep(5, null, exception);
    }
    }
    try {
    return (TimeUnit)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
    }
}private static MethodType getTimeUnitType() {
    return MethodType.methodType(TimeUnit.class, TimeUnitAmount.class);
}private static MethodHandle getTimeUnitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(6, 
       MethodHandles.lookup()
      .findSpecial(TimeUnitAmount.class, "$$robo$$android_icu_util_TimeUnitAmount$getTimeUnit", getTimeUnitSpecialType(), TimeUnitAmount.class)
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(6, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(6, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType getTimeUnitSpecialType() {
    return MethodType.methodType(TimeUnit.class);
}private static Object initializeData(TimeUnitAmount instance) {
    // Links cell 7 through the three-argument bootstrapInit with no target handle; the (Object)
    // cast keeps the invokeExact descriptor equal to initializeType.
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initializeType()), null);
    } catch (LinkageError exception) {
       linkage = Linkage.keep(7, null, exception);
    }
    }
    try {
    return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
    throw Linkage.pass(throwable);
    }
}private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
    try {
       linkage = Linkage.keep(8, 
       MethodHandles.lookup()
      .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType())
      , null);
    } catch (ReflectiveOperationException exception) {
       linkage = Linkage.keep(8, null, Linkage.failure(exception));
    } catch (LinkageError exception) {
       linkage = Linkage.keep(8, null, exception);
    }
    }
    return (MethodHandle) linkage.get();
}private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}private static MethodType initializeType() {
    return MethodType.methodType(Object.class, TimeUnitAmount.class);
}
    // Lazily linked call sites and handles, one cell per linkage point; a failure is kept and rethrown on each use.
    private final static class Linkage {
    /**
     * Nine cells, indexed 0 to 8, one per dispatcher or handle getter above; static, so each link
     * is made once and shared by all instances.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
    }
    static Linkage keep(int index, Object value, LinkageError error) {
    Linkage linkage = new Linkage(value, error);
    // compareAndSet lets only the first writer fill a cell; a thread that loses the race gets the
    // winner's Linkage from the following get, so all callers see one value.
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
    // Rejects a bootstrap result that is not a CallSite, or whose target type differs from
    // args[2], the requested MethodType (args[0] is the lookup, args[1] the name).
    if(! (CallSite.class.isInstance(ret))) throw new ClassCastException();
    if (!CallSite.class.cast(ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
    return CallSite.class.cast(ret);
    } catch (Error error) { throw error;
    } catch (Throwable throwable) {
    // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
    // BootstrapMethodError, which callers then cache as a LinkageError.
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
    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their matching errors and anything
     * else to IncompatibleClassChangeError, with the exception's cause, or the exception itself,
     * attached.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
    if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
    LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
    if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
    if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
    if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
    error.initCause(exception.getCause() == null ? exception : exception.getCause());
    return error;
    }
    /**
     * Rethrows any throwable unchanged, checked ones included, since the cast to T is unchecked;
     * the RuntimeException return type lets callers write throw pass(...) so the compiler treats
     * the path as ended.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
