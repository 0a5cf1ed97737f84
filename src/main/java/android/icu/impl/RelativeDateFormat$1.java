/*
 * Orders RelativeDateFormat.URelativeString entries by ascending offset. The public constructor
 * and compare forward to static helpers that link a CallSite through Robolectric's
 * InvokeDynamicSupport bootstrap. Each helper passes a findSpecial handle to the matching private
 * $$robo$$ body and then calls the site's target. Construction sets relativeDateFormat, then fills
 * __robo_data__ through the init site, then runs the constructor site. Every site, handle and
 * linking error is cached once per slot in Linkage$.cells, which all instances share.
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

public class RelativeDateFormat$1 implements Comparator<RelativeDateFormat.URelativeString>, ShadowedObject {
/**
 * Filled from the init call site only while null; exposed through $$robo$getData.
 */
public transient Object __robo_data__;

private void $$robo$$android_icu_impl_RelativeDateFormat_1$__constructor__(RelativeDateFormat format) {}

  /**
   * Neither argument may be null, since offset is read directly. Values are compared with <
   * instead of being subtracted, so extreme offsets cannot overflow. For offsets -1 and 2 the
   * result is -1, for 2 and -1 it is 1, and for 2 and 2 it is 0.
   */
  private final int $$robo$$android_icu_impl_RelativeDateFormat_1$compare(RelativeDateFormat.URelativeString o1, RelativeDateFormat.URelativeString o2) {
            if (o1.offset == o2.offset) {
                return 0;
            } else if (o1.offset < o2.offset) {
                return -1;
            } else {
                return 1;
            }
  }

private void __constructor__(RelativeDateFormat format) {
$$robo$$android_icu_impl_RelativeDateFormat_1$__constructor__(format);
}

  RelativeDateFormat relativeDateFormat;
   /**
    * Assigns the format before $$robo$init and the constructor site run, so both see it already
    * set.
    */
   RelativeDateFormat$1(RelativeDateFormat format) {
relativeDateFormat = format;
$$robo$init();
invokeConstructor(this, format);
}

   @Override
   public int compare(RelativeDateFormat.URelativeString o1, RelativeDateFormat.URelativeString o2) {
// Goes through the compare call site instead of calling the private body directly.
return invokeCompare(this, o1, o2);
}

    public RelativeDateFormat$1() {
       $$robo$init();
   }
   

protected void $$robo$init() {
// Keeps the data object from the first init if this runs again.
if (this.__robo_data__ == null) {
__robo_data__ = invokeInit(this);
}
}

public Object $$robo$getData() {
return __robo_data__;
}


  



private static void invokeConstructor(RelativeDateFormat$1 receiver, RelativeDateFormat format) {
// Cell 0 caches the linked constructor site or its linking error.
Linkage$ holder = Linkage$.cells.get(0);
if (holder == null) {
try {
// Links under the name __constructor__ with the (RelativeDateFormat$1, RelativeDateFormat)void
// type, the private constructor handle and an int 0, the five arguments bootstrapType describes.
holder = Linkage$.keep(0, Linkage$.site(RelativeDateFormat$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", RelativeDateFormat$1.constructorType(), RelativeDateFormat$1.constructorHandle(), 0), null);
} catch (LinkageError error) {
// The failure is stored, so later constructions rethrow it instead of retrying the link.
holder = Linkage$.keep(0, null, error);
}
}
// get rethrows a cached linking error before the target is reached.
try {
((CallSite) holder.get()).getTarget().invokeExact(receiver, format);
} catch(Throwable badness) {
// Rethrows whatever the target throws, unwrapped, even a checked throwable.
throw Linkage$.pass(badness);
}
}

private static MethodHandle bootstrapHandle() {
Linkage$ holder = Linkage$.cells.get(1);
if (holder == null) {
try {
// Looks up the static bootstrap once; a reflective failure is turned into a LinkageError and
// cached.
holder = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", RelativeDateFormat$1.bootstrapType()), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(1, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(1, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType bootstrapType() {
// Lookup, name, site type, target handle and int, in the order InvokeDynamicSupport.bootstrap is
// looked up with.
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
}

private static MethodType constructorType() {
return MethodType.methodType(Void.TYPE, RelativeDateFormat$1.class, RelativeDateFormat.class);
}

private static MethodHandle constructorHandle() {
Linkage$ holder = Linkage$.cells.get(2);
if (holder == null) {
try {
// findSpecial adds the receiver as the first parameter, turning (RelativeDateFormat)void into
// (RelativeDateFormat$1, RelativeDateFormat)void to match constructorType.
holder = Linkage$.keep(2, MethodHandles.lookup().findSpecial(RelativeDateFormat$1.class, "$$robo$$android_icu_impl_RelativeDateFormat_1$__constructor__", RelativeDateFormat$1.constructorHandleType(), RelativeDateFormat$1.class), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(2, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(2, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType constructorHandleType() {
return MethodType.methodType(Void.TYPE, RelativeDateFormat.class);
}

private static int invokeCompare(RelativeDateFormat$1 receiver, RelativeDateFormat.URelativeString o1, RelativeDateFormat.URelativeString o2) {
Linkage$ holder = Linkage$.cells.get(3);
if (holder == null) {
try {
// Cell 3 holds the compare site, linked with compareSiteType and the handle from compareHandle.
holder = Linkage$.keep(3, Linkage$.site(RelativeDateFormat$1.bootstrapHandle(), MethodHandles.lookup(), "compare", RelativeDateFormat$1.compareSiteType(), RelativeDateFormat$1.compareHandle(), 0), null);
} catch (LinkageError error) {
holder = Linkage$.keep(3, null, error);
}
}
try {
// The (int) cast fixes the call's return type as int, so the invokeExact call type equals
// compareSiteType.
return (int) ((CallSite) holder.get()).getTarget().invokeExact(receiver, o1, o2);
} catch(Throwable badness) {
throw Linkage$.pass(badness);
}
}

private static MethodType compareSiteType() {
return MethodType.methodType(Integer.TYPE, RelativeDateFormat$1.class, RelativeDateFormat.URelativeString.class, RelativeDateFormat.URelativeString.class);
}

private static MethodHandle compareHandle() {
Linkage$ holder = Linkage$.cells.get(4);
if (holder == null) {
try {
// The two-argument lookup type plus the prepended receiver gives exactly the three-parameter
// compare site type.
holder = Linkage$.keep(4, MethodHandles.lookup().findSpecial(RelativeDateFormat$1.class, "$$robo$$android_icu_impl_RelativeDateFormat_1$compare", RelativeDateFormat$1.compareType(), RelativeDateFormat$1.class), null);
} catch (ReflectiveOperationException error) {
holder = Linkage$.keep(4, null, Linkage$.failure(error));
} catch (LinkageError error) {
holder = Linkage$.keep(4, null, error);
}
}
return (MethodHandle) holder.get();
}

private static MethodType compareType() {
return MethodType.methodType(Integer.TYPE, RelativeDateFormat.URelativeString.class, RelativeDateFormat.URelativeString.class);
}

private static Object invokeInit(RelativeDateFormat$1 receiver) {
Linkage$ holder = Linkage$.cells.get(5);
if (holder == null) {
try {
// bootstrapInit takes only lookup, name and type, so no target handle is passed for init.
holder = Linkage$.keep(5, Linkage$.site(RelativeDateFormat$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", RelativeDateFormat$1.initType()), null);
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
// Cell 6 caches the init bootstrap handle, or the error from finding it.
holder = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", RelativeDateFormat$1.initBootstrapType()), null);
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
return MethodType.methodType(Object.class, RelativeDateFormat$1.class);
}

// Caches each linked call site or handle, or the error from linking it, in its own cell.
private static final class Linkage$ {
/**
 * One slot per linked item, indexes 0 to 6, matching the get calls above.
 */
static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

final Object value;

/**
 * Non-null only for a failed link; value is null then.
 */
final LinkageError error;

Linkage$(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage$ keep(int cell, Object value, LinkageError error) {
// Only an empty cell is written. A losing thread discards its own result and returns the winner's,
// so all callers share one entry.
cells.compareAndSet(cell, null, new Linkage$(value, error));
return cells.get(cell);
}

/**
 * Each call on a failed entry throws the same error object.
 */
Object get() {
if (this.error != null) {
throw this.error;
}
return this.value;
}

static Object site(MethodHandle bootstrapMethod, Object... args) {
try {
// args holds the lookup, the name, the MethodType and any extra bootstrap arguments, in that
// order.
Object result = bootstrapMethod.invokeWithArguments(args);
if (!(result instanceof CallSite)) {
throw new ClassCastException();
}
// The target type must equal the requested MethodType, or the caller's invokeExact would fail on
// it.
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
// Reuses a LinkageError cause directly. Otherwise IncompatibleClassChangeError is the default,
// replaced by the error matching an access, method or field failure.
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
// Keeps the underlying cause if there is one, otherwise the reflective exception itself.
result.initCause(e.getCause() == null ? e : e.getCause());
return result;
}

/**
 * The unchecked cast to T throws any throwable without declaring it; the RuntimeException return
 * type exists so callers can write throw.
 */
static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
throw (T) exception;
}
}
}
