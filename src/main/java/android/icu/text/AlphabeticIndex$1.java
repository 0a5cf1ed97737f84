/*
 * Orders AlphabeticIndex.Record values by comparing their names with the owning index's
 * collatorOriginal, with both the constructor and compare routed through Robolectric's
 * InvokeDynamicSupport. Each entry point gets a lazily built CallSite from the static Linkage
 * table and runs its target with invokeExact, and the $$robo$$ methods are the default targets.
 * Construction sets outer, then fills __robo_data__ through an "initializing" call site, then runs
 * the constructor site. Linkage slots belong to the class and are shared by all instances, so each
 * slot keeps one value or error once stored.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlphabeticIndex$1 implements Comparator, ShadowedObject{
/**
 * Order matters: outer is set first because the default compare body reads outer.collatorOriginal,
 * then shadow data is created, and only then does the constructor call site run.
 */
AlphabeticIndex$1(AlphabeticIndex outer) {
		this.outer = outer;
		$$robo$init();
		callConstructor(this, outer);
	}


@SuppressWarnings("unused")
    private void __constructor__(AlphabeticIndex outer) {
// Forwards to the $$robo$$ body, which is the method the constructor call site is linked to by
// default.
$$robo$$android_icu_text_AlphabeticIndex_1$__constructor__(outer);
}

private void $$robo$$android_icu_text_AlphabeticIndex_1$__constructor__(AlphabeticIndex outer) {
}

@Override
public int compare(Object o1, Object o2) {
// The casts throw ClassCastException for any argument that is not a Record, before any call site
// is linked.
return compare((AlphabeticIndex.Record) o1, (AlphabeticIndex.Record) o2);
}

	public int compare(		final AlphabeticIndex.Record o1,
		final AlphabeticIndex.Record o2) {
		// The result comes from whatever target slot 3's call site holds, not from a direct call
		// to the body.
		return callCompare(this,o1,o2);
	}


@SuppressWarnings("unused")
    private final int $$robo$$android_icu_text_AlphabeticIndex_1$compare(
        final AlphabeticIndex.Record o1,
        final AlphabeticIndex.Record o2) {
        // The sign follows the collator: negative when o1's name sorts first and zero when the
        // names collate equal, so two records with the same name compare as equal.
        return this.outer.collatorOriginal.compare((Object) o1.name, (Object) o2.name);
    }

	
/**
 * Owning index; the compare body reads its collatorOriginal.
 */
AlphabeticIndex outer;

private static void callConstructor(AlphabeticIndex$1 self, AlphabeticIndex index) {
Linkage linkage = Linkage.cells.get(0);
if (linkage == null) {
try {
// Bootstrap arguments are the lookup, the name, the expected MethodType (checked by Linkage.site),
// the direct handle to the body, and the int 0.
linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
} catch (LinkageError e) {
// A link failure is cached in the slot, so every later construction rethrows that same error and
// does not retry.
linkage = Linkage.keep(0, null, e);
}
}
try {
((CallSite) linkage.get()).getTarget().invokeExact(self, index);
} catch (Throwable t) {
// Rethrows anything the target throws, checked exceptions included, without wrapping.
throw Linkage.silentlyThrow(t);
}
}

private static MethodHandle bootstrapHandle() {
Linkage linkage = Linkage.cells.get(1);
if (linkage == null) {
try {
// Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor and
// compare sites reuse.
linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(1, null,e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType typeBootstrap() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,MethodType.class, MethodHandle.class, int.class);
}

private static MethodType constructorType() {
return MethodType.methodType(void.class, AlphabeticIndex$1.class, AlphabeticIndex.class);
}

private static MethodHandle constructorHandle() {
Linkage linkage = Linkage.cells.get(2);
if (linkage == null) {
try {
// findSpecial with this class as caller binds exactly this private body, with no virtual dispatch.
linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AlphabeticIndex$1.class, "$$robo$$android_icu_text_AlphabeticIndex_1$__constructor__", roboConstructorType(), AlphabeticIndex$1.class), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(2, null, e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType roboConstructorType() {
return MethodType.methodType(void.class, AlphabeticIndex.class);
}

private static int callCompare(AlphabeticIndex$1 self, AlphabeticIndex.Record first, AlphabeticIndex.Record second) {
Linkage linkage = Linkage.cells.get(3);
if (linkage == null) {
try {
linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compare", compareType(), compareHandle(), 0), null);
} catch (LinkageError e) {
linkage = Linkage.keep(3, null, e);
}
}
try {
// The (int) cast makes the invokeExact call type (AlphabeticIndex$1, Record, Record)int, which
// must equal compareType; Linkage.site has already checked the target against that type.
return (int) ((CallSite) linkage.get()).getTarget().invokeExact(self, first, second);
} catch (Throwable t) {
throw Linkage.silentlyThrow(t);
}
}

private static MethodType compareType() {
return MethodType.methodType(int.class, AlphabeticIndex$1.class, AlphabeticIndex.Record.class, AlphabeticIndex.Record.class);
}

private static MethodHandle compareHandle() {
Linkage linkage = Linkage.cells.get(4);
if (linkage == null) {
try {
linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AlphabeticIndex$1.class, "$$robo$$android_icu_text_AlphabeticIndex_1$compare", roboCompareType(), AlphabeticIndex$1.class), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(4, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(4, null, e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType roboCompareType() {
return MethodType.methodType(int.class, AlphabeticIndex.Record.class, AlphabeticIndex.Record.class);
}

/**
 * Sets only the shadow data: outer stays null and no constructor call site runs.
 */
public  AlphabeticIndex$1() {
$$robo$init();
}

protected void $$robo$init() {
// The null check keeps the first data object if initialization runs more than once for an
// instance.
if (this.__robo_data__ == null) {
this.__robo_data__ = initData(this);
}
}

public Object $$robo$getData() {
return this.__robo_data__;
}

private static Object initData(AlphabeticIndex$1 self) {
Linkage linkage = Linkage.cells.get(5);
if (linkage == null) {
try {
// This site takes only three bootstrap arguments: the lookup, the name "initializing" and the
// (AlphabeticIndex$1)Object type.
linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
} catch (LinkageError e) {
linkage = Linkage.keep(5, null, e);
}
}
try {
return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
} catch (Throwable t) {
throw Linkage.silentlyThrow(t);
}
}

private static MethodHandle initHandle() {
Linkage linkage = Linkage.cells.get(6);
if (linkage == null) {
try {
linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(6, null, Linkage.failure(e));
} catch (LinkageError e) {
linkage = Linkage.keep(6, null, e);
}
}
return (MethodHandle) linkage.get();
}

private static MethodType bootstrapInitType() {
return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

private static MethodType initType() {
return MethodType.methodType(Object.class, AlphabeticIndex$1.class);
}

/**
 * Being transient, it is left out of Java serialization.
 */
public transient Object __robo_data__;

// Lazily linked values, one slot per call site; the first stored result wins.
private static final class Linkage {
final Object value;
final LinkageError error;
static final AtomicReferenceArray<Linkage> cells;

static {
// Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 compare site, 4
// compare handle, 5 init site, 6 init handle.
cells = new AtomicReferenceArray<>(7);
}

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(int index, Object next, LinkageError error) {
Linkage created = new Linkage(next, error);
// The slot is set only while it is still null, and the slot is read back afterwards, so a thread
// that loses the race gets the winner's value and all callers share it.
Linkage.cells.compareAndSet(index, null, created);
return Linkage.cells.get(index);
}

Object get() {
if (this.error != null) {
throw this.error;
}
return this.value;
}

static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object site = bootstrap.invokeWithArguments(arguments);
if (!(site instanceof CallSite)) {
throw new ClassCastException();
} else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return site;
} catch (Error fail) {
throw fail;
} catch (Throwable fail2) {
// Errors pass through unchanged, and any other Throwable becomes a BootstrapMethodError.
throw new BootstrapMethodError(fail2);
}
}

@SuppressWarnings({"unused", "RedundantSuppression"})
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
// Runs the bootstrap and passes its result through an identity handle on the Class in
// arguments[2], which converts the value to that type.
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error fail) {
throw fail;
} catch (Throwable fail2) {
throw new BootstrapMethodError(fail2);
}
}

static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof LinkageError) {
return (LinkageError) e.getCause();
}

LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
failure = new IllegalAccessError(e.getMessage());
}
if (e instanceof NoSuchMethodException) {
failure = new NoSuchMethodError(e.getMessage());
}
if (e instanceof NoSuchFieldException) {
failure = new NoSuchFieldError(e.getMessage());
}
// For example, NoSuchMethodException becomes NoSuchMethodError, and the new error's cause is e's
// own cause when there is one, otherwise e.
return (LinkageError) failure.initCause(e.getCause() == null ? e : e.getCause());
}

static <T extends Throwable> RuntimeException silentlyThrow(Throwable throwable) throws T{
// The unchecked cast to T lets checked throwables escape undeclared, and the RuntimeException
// return type lets callers write throw.
throw (T) throwable;
}
}
}
