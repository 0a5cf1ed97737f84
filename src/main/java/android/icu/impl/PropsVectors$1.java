/*
 * Sorts row offsets into a PropsVectors value array by comparing the values stored in those rows,
 * column by column. The comparison starts at column 2 and wraps around to columns 0 and 1. The
 * public constructor and compare do not run their bodies directly. Each goes through a static
 * helper that links a CallSite with Robolectric's InvokeDynamicSupport bootstrap, passing a
 * findSpecial handle to the matching private $$robo$$ method, and then invokes that site's target.
 * Linked sites, handles and linking errors are cached per slot in Linkage$.cells, which every
 * instance shares, and later calls reuse the first result stored in a slot.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PropsVectors$1 implements Comparator<Integer>, ShadowedObject {
/**
 * Holds the object returned by the init call site; $$robo$getData returns it, and $$robo$init
 * fills it only while it is still null.
 */
public transient Object __robo_data__;

private void $$robo$$android_icu_impl_PropsVectors_1$__constructor__(PropsVectors vectors) {}

  /**
   * Rows are start offsets into propsVectors.v, and exactly columns values are compared, beginning
   * at column 2; the first unequal pair decides the sign. With columns=4 the order is 2,3,0,1: for
   * rows 0 and 4, v[2]=5 equals v[6]=5, then v[3]=1 is less than v[7]=9, so the result is -1.
   */
  private final int $$robo$$android_icu_impl_PropsVectors_1$compare(Integer row1, Integer row2) {
        int channel = 2; 
        // Counts the comparisons still to make, so each column is read once even though the scan
        // does not start at column 0.
        int count = propsVectors.columns; 
        int valueIndex1=row1, valueIndex2=row2; 
        for(;;) { 
	    if(propsVectors.v[valueIndex1+channel]!=propsVectors.v[valueIndex2+channel]) { 
	        return propsVectors.v[valueIndex1+channel]<propsVectors.v[valueIndex2+channel] ? -1 : 1; 
	    } 
	    // Wraps to column 0 so that columns 0 and 1 are checked after the later columns.
	    if(++channel==propsVectors.columns) { 
	        channel=0; 
	    } 
	    if(--count<=0) { 
	        break; 
	    } 
	} 
	// All columns matched, so the two rows sort as equal.
	return 0; 
  }

private void __constructor__(PropsVectors vectors) {
$$robo$$android_icu_impl_PropsVectors_1$__constructor__(vectors);
}

  PropsVectors propsVectors;
   /**
    * The field is assigned first, so it is already set when the init and constructor call sites
    * run.
    */
   PropsVectors$1(PropsVectors vectors) {
propsVectors = vectors;
$$robo$init();
invokeConstructor(this, vectors);
}

   @Override
   public int compare(Integer row1, Integer row2) {
return invokeCompare(this, row1, row2);
}

    public PropsVectors$1() {
       $$robo$init();
   }
   

protected void $$robo$init() {
// The null check keeps the first data object if init is reached more than once.
if (this.__robo_data__ == null) {
__robo_data__ = invokeInit(this);
}
}

public Object $$robo$getData() {
return __robo_data__;
}


  



private static void invokeConstructor(PropsVectors$1 receiver, PropsVectors vectors) {
// Cell 0 holds the linked constructor site, or the error raised while linking it.
Linkage$ holder = Linkage$.cells.get(0);
if (holder == null) {
try {
// The bootstrap receives the lookup, the name __constructor__, the (PropsVectors$1,
// PropsVectors)void site type, the direct handle to the private body and an int 0, as
// bootstrapType requires.
holder = Linkage$.keep(0, Linkage$.site(PropsVectors$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", PropsVectors$1.constructorType(), PropsVectors$1.constructorHandle(), 0), null);
} catch (LinkageError error) {
// A failed link is cached as well, so every later construction rethrows the same error instead of
// linking again.
holder = Linkage$.keep(0, null, error);
}
}
// invokeExact needs the argument and return types to match the site type exactly; here they are
// (PropsVectors$1, PropsVectors)void.
try {
((CallSite) holder.get()).getTarget().invokeExact(receiver, vectors);
} catch(Throwable badness) {
throw Linkage$.pass(badness);
}
}

private static MethodHandle bootstrapHandle() {
Linkage$ holder = Linkage$.cells.get(1);
if (holder == null) {
try {
holder = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", PropsVectors$1.bootstrapType()), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(1, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(1, null, error);
}
}
// get throws the cached LinkageError if the lookup failed.
return (MethodHandle) holder.get();
}

private static MethodType bootstrapType() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}

private static MethodType constructorType() {
return MethodType.methodType(Void.TYPE, PropsVectors$1.class, PropsVectors.class);
}

private static MethodHandle constructorHandle() {
Linkage$ holder = Linkage$.cells.get(2);
if (holder == null) {
try {
// findSpecial prepends the receiver, so this (PropsVectors)void handle becomes (PropsVectors$1,
// PropsVectors)void, which is the type site checks against constructorType.
holder = Linkage$.keep(2, MethodHandles.lookup().findSpecial(PropsVectors$1.class, "$$robo$$android_icu_impl_PropsVectors_1$__constructor__", PropsVectors$1.constructorHandleType(), PropsVectors$1.class), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(2, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(2, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType constructorHandleType() {
return MethodType.methodType(Void.TYPE, PropsVectors.class);
}

private static int invokeCompare(PropsVectors$1 receiver, Integer row1, Integer row2) {
Linkage$ holder = Linkage$.cells.get(3);
if (holder == null) {
try {
holder = Linkage$.keep(3, Linkage$.site(PropsVectors$1.bootstrapHandle(), MethodHandles.lookup(), "compare", PropsVectors$1.compareSiteType(), PropsVectors$1.compareHandle(), 0), null);
} catch (LinkageError error) {
holder = Linkage$.keep(3, null, error);
}
}
try {
// The (int) cast keeps the call's return type as int, matching compareSiteType as invokeExact
// requires.
return (int) ((CallSite) holder.get()).getTarget().invokeExact(receiver, row1, row2);
} catch(Throwable badness) {
throw Linkage$.pass(badness);
}
}

private static MethodType compareSiteType() {
return MethodType.methodType(Integer.TYPE, PropsVectors$1.class, Integer.class, Integer.class);
}

private static MethodHandle compareHandle() {
Linkage$ holder = Linkage$.cells.get(4);
if (holder == null) {
try {
// The (Integer, Integer)int lookup type becomes (PropsVectors$1, Integer, Integer)int once the
// receiver is prepended.
holder = Linkage$.keep(4, MethodHandles.lookup().findSpecial(PropsVectors$1.class, "$$robo$$android_icu_impl_PropsVectors_1$compare", PropsVectors$1.compareType(), PropsVectors$1.class), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(4, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(4, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType compareType() {
return MethodType.methodType(Integer.TYPE, Integer.class, Integer.class);
}

private static Object invokeInit(PropsVectors$1 receiver) {
Linkage$ holder = Linkage$.cells.get(5);
if (holder == null) {
try {
// The init site uses the three-argument bootstrapInit with no target handle.
holder = Linkage$.keep(5, Linkage$.site(PropsVectors$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", PropsVectors$1.initType()), null);
} catch (LinkageError error) {
holder = Linkage$.keep(5, null, error);
}
}
try {
return (Object) ((CallSite) holder.get()).getTarget().invokeExact(receiver);
} catch(Throwable badness) {
throw Linkage$.pass(badness);
}
}

private static MethodHandle initBootstrapHandle() {
Linkage$ holder = Linkage$.cells.get(6);
if (holder == null) {
try {
holder = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", PropsVectors$1.initBootstrapType()), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(6, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(6, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType initBootstrapType() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodType initType() {
return MethodType.methodType(Object.class, PropsVectors$1.class);
}

// Caches each linked call site or handle, or the error from linking it, in its own cell.
private static final class Linkage$ {
/**
 * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare site, 4
 * compare handle, 5 init site, 6 init bootstrap handle.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

final Object value;

/**
 * Set only when linking failed, in which case value is null.
 */
final LinkageError error;

Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage$ keep(int cell, Object value, LinkageError error) {
// compareAndSet stores only into an empty cell, so if threads race, the first stored result wins
// and every caller reads that same one back.
cells.compareAndSet(cell, null, new Linkage$(value, error));
return cells.get(cell);
}

Object get() {
if (this.error != null) {
throw this.error;
}
return this.value;
}

static Object site(MethodHandle bootstrapMethod, Object... args) {
try {
Object result = bootstrapMethod.invokeWithArguments(args);
if (!(result instanceof CallSite)) {
throw new ClassCastException();
}
// args[2] is the requested MethodType. A site whose target type differs is rejected, because
// invokeExact at the caller would throw on it.
if (((CallSite) result).getTarget().type().equals(args[2])) {
return result;
}
throw new WrongMethodTypeException();
} catch (Error badness) {
throw badness;
} catch (Throwable other) {
throw new BootstrapMethodError(other);
}
}

static Object constant(MethodHandle bootstrapMethod, Object... args) {
try {
if ((bootstrapMethod.type().parameterCount() >= 2) && (bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class)) {
return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
}
throw new BootstrapMethodError();
} catch (Error badness) {
throw badness;
} catch (Throwable other) {
throw new BootstrapMethodError(other);
}
}

static LinkageError failure(ReflectiveOperationException e) {
// A LinkageError cause is returned as is. Otherwise the exception is mapped to IllegalAccessError,
// NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError when none applies,
// keeping the cause.
if (e.getCause() instanceof LinkageError) {
return (LinkageError) e.getCause();
}
LinkageError result = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
result = new IllegalAccessError(e.getMessage());
}
if (e instanceof java.lang.NoSuchMethodException) {
result = new NoSuchMethodError(e.getMessage());
}
if (e instanceof java.lang.NoSuchFieldException) {
result = new NoSuchFieldError(e.getMessage());
}
result.initCause(e.getCause() == null ? e : e.getCause());
return result;
}

/**
 * Throws its argument under an unchecked type parameter, so checked throwables leave methods that
 * do not declare them; the return type only lets callers write throw.
 */
static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
throw (T) exception;
}
}
}
