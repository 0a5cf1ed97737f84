/*
 * Supplies the Parcelable.Creator for CellSignalStrengthCdma, routing construction,
 * createFromParcel and newArray each through a call site that is linked on first use and then
 * reused. Each public entry calls a static site method. On its first call that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite, passing a direct handle to the matching private
 * prefixed body, and then invokes the site's target with the receiver and arguments. Linked sites,
 * looked-up handles and linking errors share Linkage's nine-slot static cache, where only the
 * first stored result per slot is kept. The constructor fills __robo_data__ through the
 * bootstrapInit site before it runs the constructor site.
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The class implements both Creator and ShadowedObject; __robo_data__, declared on the same line,
 * is transient per-instance data that $$robo$init sets once and $$robo$getData returns.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CellSignalStrengthCdma$1 implements Parcelable.Creator<CellSignalStrengthCdma>, ShadowedObject {public transient java.lang.Object __robo_data__;

/**
 * Empty body that constructorHandle binds by name, so construction through the site runs nothing
 * here.
 */
private void $$robo$$android_telephony_CellSignalStrengthCdma_1$__constructor__() {
  {
  }
}

/**
 * Builds the result with the CellSignalStrengthCdma constructor taking the parcel and a null
 * second argument; createFromParcelHandle finds this method by its exact name, so renaming it
 * makes linking fail with NoSuchMethodError.
 */
private final CellSignalStrengthCdma $$robo$$android_telephony_CellSignalStrengthCdma_1$createFromParcel(Parcel in) { return new CellSignalStrengthCdma(in, null); }

/**
 * Returns an array of the given length filled with nulls; a negative size throws
 * NegativeArraySizeException; newArrayHandle looks it up by name.
 */
private final CellSignalStrengthCdma[] $$robo$$android_telephony_CellSignalStrengthCdma_1$newArray(int size) { return new CellSignalStrengthCdma[size]; }


private void __constructor__() {
  $$robo$$android_telephony_CellSignalStrengthCdma_1$__constructor__();
}

/**
 * Order matters: $$robo$init runs first so __robo_data__ is already set when the constructor site
 * is linked and invoked with this.
 */
CellSignalStrengthCdma$1() {
  $$robo$init();
  siteConstructor(this);
}

/**
 * Hands this and the parcel to siteCreateFromParcel, so what runs is the linked site's target
 * rather than a direct call to the private body.
 */
@Override
public CellSignalStrengthCdma createFromParcel(Parcel parcel) { return siteCreateFromParcel(this, parcel); }

/**
 * Same routing as createFromParcel, through the newArray site in slot 5.
 */
@Override
public CellSignalStrengthCdma[] newArray(int i) { return siteNewArray(this, i); }

/**
 * Assigns only while the field is still null, so repeated calls keep the first value produced by
 * the init site.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = siteInit(this); } }

public Object $$robo$getData() { return __robo_data__; }

 /**
  * Slot 0 links a site named __constructor__ of type (CellSignalStrengthCdma$1)void, giving the
  * bootstrap the lookup, name, type, the empty body's handle and the int 0.
  */
 private static void siteConstructor(CellSignalStrengthCdma$1 caller) {
	 Linkage linked$ = Linkage.cells.get(0);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(0, Linkage.site(
					 bootstrapHandle(),
					 MethodHandles.lookup(),
					 "__constructor__",
					 constructorType(),
					 constructorHandle(),
					 0), null);
		 }
		 catch (LinkageError error$) {
			 // This also catches errors rethrown from bootstrapHandle or constructorHandle, and
			 // caches them so every later construction rethrows the same error without retrying.
			 linked$ = Linkage.keep(0, null, error$);
		 }
	 }
	 try {
		 // get rethrows a cached error; the CallSite cast holds because site rejects any other
		 // bootstrap result.
		 MethodHandle target$ = ((CallSite) linked$.get()).getTarget();
		 // invokeExact needs an exact type match; a statement call with one receiver argument has
		 // type (CellSignalStrengthCdma$1)void, which site already checked against the target.
		 target$.invokeExact(caller);
		 return;
	 }
	 catch (Throwable throwable$) {
		 // pass rethrows whatever was thrown unchanged, checked exceptions included; the throw
		 // only marks the path as ending, since pass never returns.
		 throw Linkage.pass(throwable$);
	 }
 }

 /**
  * Slot 1 resolves the static InvokeDynamicSupport.bootstrap; reflective failures are turned into
  * LinkageErrors by failure so they are cached and rethrown like other linking errors.
  */
 private static MethodHandle bootstrapHandle() {
	 Linkage linked$ = Linkage.cells.get(1);
	 if (linked$ == null) {
		 try {
			 MethodHandles.Lookup lookup$ = MethodHandles.lookup();
			 MethodType type$ = bootstrapType();
			 linked$ = Linkage.keep(1, lookup$.findStatic(InvokeDynamicSupport.class, "bootstrap", type$), null);
		 }
		 catch (ReflectiveOperationException throwable$) {
			 linked$ = Linkage.keep(1, null, Linkage.failure(throwable$));
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(1, null, error$);
		 }
	 }
	 return (MethodHandle) linked$.get();
 }

 /**
  * Five parameters in the order Linkage.site passes them: lookup, name, site type, direct handle
  * and int, with a CallSite result.
  */
 private static MethodType bootstrapType() {
	 Class<?>[] types$ = new Class<?>[5];
	 types$[0] = MethodHandles.Lookup.class;
	 types$[1] = String.class;
	 types$[2] = MethodType.class;
	 types$[3] = MethodHandle.class;
	 types$[4] = int.class;
	 return MethodType.methodType(CallSite.class, types$);
 }

 private static MethodType constructorType() {
	 return MethodType.methodType(void.class, CellSignalStrengthCdma$1.class);
 }

 /**
  * Slot 2: findSpecial with this class as special caller binds the private body without virtual
  * dispatch and prepends the receiver, so noArgsType ()void becomes
  * (CellSignalStrengthCdma$1)void, equal to constructorType.
  */
 private static MethodHandle constructorHandle() {
	 Linkage linked$ = Linkage.cells.get(2);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(2, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthCdma$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthCdma_1$__constructor__",
							 noArgsType(),
							 CellSignalStrengthCdma$1.class), null);
		 }
		 catch (ReflectiveOperationException throwable$) {
			 linked$ = Linkage.keep(2, null, Linkage.failure(throwable$));
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(2, null, error$);
		 }
	 }
	 return (MethodHandle) linked$.get();
 }

 private static MethodType noArgsType() {
	 Class<?>[] types$ = new Class<?>[0];
	 return MethodType.methodType(void.class, types$);
 }

 /**
  * Slot 3 follows the siteConstructor pattern under the name createFromParcel; the cast on the
  * result gives invokeExact the exact type
  * (CellSignalStrengthCdma$1,Parcel)CellSignalStrengthCdma.
  */
 private static CellSignalStrengthCdma siteCreateFromParcel(CellSignalStrengthCdma$1 caller,
     Parcel in) {
	 Linkage linked$ = Linkage.cells.get(3);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(3, Linkage.site(
					 bootstrapHandle(),
					 MethodHandles.lookup(),
					 "createFromParcel",
					 createFromParcelSiteType(),
					 createFromParcelHandle(),
					 0), null);
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(3, null, error$);
		 }
	 }
	 try {
		 MethodHandle target$ = ((CallSite) linked$.get()).getTarget();
		 return (CellSignalStrengthCdma) target$.invokeExact(caller, in);
	 }
	 catch (Throwable throwable$) {
		 throw Linkage.pass(throwable$);
	 }
 }

 private static MethodType createFromParcelSiteType() {
	 Class<?>[] types$ = new Class<?>[2];
	 types$[0] = CellSignalStrengthCdma$1.class;
	 types$[1] = Parcel.class;
	 return MethodType.methodType(CellSignalStrengthCdma.class, types$);
 }

 /**
  * Slot 4: parcelType (Parcel)CellSignalStrengthCdma plus the receiver findSpecial adds equals
  * createFromParcelSiteType, which the type check in site requires.
  */
 private static MethodHandle createFromParcelHandle() {
	 Linkage linked$ = Linkage.cells.get(4);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(4, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthCdma$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthCdma_1$createFromParcel",
							 parcelType(),
							 CellSignalStrengthCdma$1.class), null);
		 }
		 catch (ReflectiveOperationException throwable$) {
			 linked$ = Linkage.keep(4, null, Linkage.failure(throwable$));
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(4, null, error$);
		 }
	 }
	 return (MethodHandle) linked$.get();
 }

 private static MethodType parcelType() {
	 Class<?>[] types$ = new Class<?>[1];
	 types$[0] = Parcel.class;
	 return MethodType.methodType(CellSignalStrengthCdma.class, types$);
 }

 /**
  * Slot 5 links newArray; size is passed on as given, so any range rule is applied by the site's
  * target.
  */
 private static CellSignalStrengthCdma[] siteNewArray(CellSignalStrengthCdma$1 caller,
     int size) {
	 Linkage linked$ = Linkage.cells.get(5);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(5, Linkage.site(
					 bootstrapHandle(),
					 MethodHandles.lookup(),
					 "newArray",
					 newArraySiteType(),
					 newArrayHandle(),
					 0), null);
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(5, null, error$);
		 }
	 }
	 try {
		 MethodHandle target$ = ((CallSite) linked$.get()).getTarget();
		 return (CellSignalStrengthCdma[]) target$.invokeExact(caller, size);
	 }
	 catch (Throwable throwable$) {
		 throw Linkage.pass(throwable$);
	 }
 }

 private static MethodType newArraySiteType() {
	 Class<?>[] types$ = new Class<?>[2];
	 types$[0] = CellSignalStrengthCdma$1.class;
	 types$[1] = int.class;
	 return MethodType.methodType(CellSignalStrengthCdma[].class, types$);
 }

 /**
  * Slot 6: intArgType (int)CellSignalStrengthCdma[] gains the receiver and so matches
  * newArraySiteType.
  */
 private static MethodHandle newArrayHandle() {
	 Linkage linked$ = Linkage.cells.get(6);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(6, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthCdma$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthCdma_1$newArray",
							 intArgType(),
							 CellSignalStrengthCdma$1.class), null);
		 }
		 catch (ReflectiveOperationException throwable$) {
			 linked$ = Linkage.keep(6, null, Linkage.failure(throwable$));
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(6, null, error$);
		 }
	 }
	 return (MethodHandle) linked$.get();
 }

 private static MethodType intArgType() {
	 Class<?>[] types$ = new Class<?>[1];
	 types$[0] = int.class;
	 return MethodType.methodType(CellSignalStrengthCdma[].class, types$);
 }

 /**
  * Slot 7 uses bootstrapInit with only lookup, the name initializing and type
  * (CellSignalStrengthCdma$1)Object, with no direct handle; the result becomes __robo_data__.
  */
 private static Object siteInit(CellSignalStrengthCdma$1 caller) {
	 Linkage linked$ = Linkage.cells.get(7);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(7, Linkage.site(
					 bootstrapInitHandle(),
					 MethodHandles.lookup(),
					 "initializing",
					 initSiteType()), null);
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(7, null, error$);
		 }
	 }
	 try {
		 MethodHandle target$ = ((CallSite) linked$.get()).getTarget();
		 return (Object) target$.invokeExact(caller);
	 }
	 catch (Throwable throwable$) {
		 throw Linkage.pass(throwable$);
	 }
 }

 /**
  * Slot 8 is resolved like slot 1, but for the three-parameter bootstrapInit.
  */
 private static MethodHandle bootstrapInitHandle() {
	 Linkage linked$ = Linkage.cells.get(8);
	 if (linked$ == null) {
		 try {
			 MethodHandles.Lookup lookup$ = MethodHandles.lookup();
			 MethodType type$ = bootstrapInitType();
			 linked$ = Linkage.keep(8, lookup$.findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$), null);
		 }
		 catch (ReflectiveOperationException throwable$) {
			 linked$ = Linkage.keep(8, null, Linkage.failure(throwable$));
		 }
		 catch (LinkageError error$) {
			 linked$ = Linkage.keep(8, null, error$);
		 }
	 }
	 return (MethodHandle) linked$.get();
 }

 private static MethodType bootstrapInitType() {
	 Class<?>[] types$ = new Class<?>[3];
	 types$[0] = MethodHandles.Lookup.class;
	 types$[1] = String.class;
	 types$[2] = MethodType.class;
	 return MethodType.methodType(CallSite.class, types$);
 }

 private static MethodType initSiteType() {
	 return MethodType.methodType(Object.class, CellSignalStrengthCdma$1.class);
 }

 // Caches each linked call site or method handle, or the error from linking it, by slot.
 private static final class Linkage {
	 /**
	  * Slots 0 to 8 are used by the methods above; an index of 9 or more would throw
	  * IndexOutOfBoundsException.
	  */
	 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

	 final Object value;

	 /**
	  * When non-null, get throws this instead of returning value.
	  */
	 final LinkageError error;

	 Linkage(Object value, LinkageError error) {
		 this.value = value;
		 this.error = error;
	 }

	 /**
	  * compareAndSet writes only into an empty slot, and re-reading the slot returns the winner's
	  * entry to a thread that lost a race, so all callers share one result.
	  */
	 static Linkage keep(int index, Object value, LinkageError error) {
		 cells.compareAndSet(index, null, new Linkage(value, error));
		 return cells.get(index);
	 }

	 /**
	  * Each call throws the same cached error object, so one linking failure repeats identically
	  * on every later use.
	  */
	 Object get() {
		 if (error != null) {
			 throw error;
		 }
		 return value;
	 }

	 /**
	  * arguments[2] is the expected MethodType; a non-CallSite result or a target of another type
	  * is rejected. Errors pass through unchanged, and anything else, including those two
	  * exceptions, is wrapped in BootstrapMethodError, a LinkageError that callers cache.
	  */
	 static Object site(MethodHandle bootstrap, Object... arguments) {
		 try {
			 Object result$ = bootstrap.invokeWithArguments(arguments);
			 if (!(result$ instanceof CallSite)) {
				 throw new ClassCastException();
			 }
			 if (!((CallSite) result$).getTarget().type().equals(arguments[2])) {
				 throw new WrongMethodTypeException();
			 }
			 return result$;
		 }
		 catch (Error error) {
			 throw error;
		 }
		 catch (Throwable throwable) {
			 throw new BootstrapMethodError(throwable);
		 }
	 }

	 static Object constant(MethodHandle bootstrap, Object... arguments) {
		 try {
			 boolean valid$ = (bootstrap.type().parameterCount() >= 2);
			 if (!valid$ || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				 throw new BootstrapMethodError();
			 }
			 MethodHandle identity$ = MethodHandles.identity((Class<?>) arguments[2]);
			 return identity$.invoke(bootstrap.invokeWithArguments(arguments));
		 }
		 catch (Error error) {
			 throw error;
		 }
		 catch (Throwable throwable) {
			 throw new BootstrapMethodError(throwable);
		 }
	 }

	 /**
	  * A LinkageError cause is returned as is; otherwise the error type follows the exception
	  * class and defaults to IncompatibleClassChangeError. For example, a NoSuchMethodException
	  * with no cause becomes a NoSuchMethodError with its message and that exception as cause.
	  */
	 static LinkageError failure(ReflectiveOperationException reflective) {
		 if (reflective.getCause() instanceof LinkageError) {
			 return (LinkageError) reflective.getCause();
		 }
		 LinkageError error$ = new IncompatibleClassChangeError(reflective.getMessage());
		 if (reflective instanceof IllegalAccessException) {
			 error$ = new IllegalAccessError(reflective.getMessage());
		 }
		 if (reflective instanceof NoSuchMethodException) {
			 error$ = new NoSuchMethodError(reflective.getMessage());
		 }
		 if (reflective instanceof NoSuchFieldException) {
			 error$ = new NoSuchFieldError(reflective.getMessage());
		 }
		 error$.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
		 return error$;
	 }

	 /**
	  * Casting to the inferred type parameter lets a checked Throwable leave undeclared; the
	  * RuntimeException return type exists only so callers can write throw pass(...).
	  */
	 static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		 throw (T) thrown;
	 }
 }
}
