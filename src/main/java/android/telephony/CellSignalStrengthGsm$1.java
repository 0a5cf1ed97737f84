/*
 * Supplies the Parcelable.Creator for CellSignalStrengthGsm, where construction, createFromParcel
 * and newArray each run through a lazily linked call site instead of calling their bodies
 * directly. A static site method per entry point links the site once through
 * InvokeDynamicSupport.bootstrap, handing it a handle to the private prefixed body, and afterwards
 * only fetches the cached site and invokes its target. A nine-slot static array in Linkage holds
 * every linked site, looked-up handle or linking error, keeping only the first result stored in
 * each slot. Construction first sets __robo_data__ from the bootstrapInit site and then goes
 * through the constructor site.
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
 * The class acts as both Creator and ShadowedObject; the transient __robo_data__ field on the same
 * line holds per-instance data set once by $$robo$init and exposed by $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CellSignalStrengthGsm$1 implements Parcelable.Creator<CellSignalStrengthGsm>, ShadowedObject {public transient java.lang.Object __robo_data__;

/**
 * Empty body; the constructor site receives its handle, so construction performs no work here.
 */
private void $$robo$$android_telephony_CellSignalStrengthGsm_1$__constructor__() {
  {
  }
}

/**
 * Creates the result with the CellSignalStrengthGsm constructor taking the parcel and a null
 * second argument; createFromParcelHandle looks this name up, so renaming it leads to a cached
 * NoSuchMethodError.
 */
private final CellSignalStrengthGsm $$robo$$android_telephony_CellSignalStrengthGsm_1$createFromParcel(Parcel in) { return new CellSignalStrengthGsm(in, null); }

/**
 * Allocates a null-filled array of the given length, throwing NegativeArraySizeException for a
 * negative size; newArrayHandle finds it by name.
 */
private final CellSignalStrengthGsm[] $$robo$$android_telephony_CellSignalStrengthGsm_1$newArray(int size) { return new CellSignalStrengthGsm[size]; }


private void __constructor__() {
  $$robo$$android_telephony_CellSignalStrengthGsm_1$__constructor__();
}

/**
 * $$robo$init must run before siteConstructor so the per-instance data exists before the
 * constructor site executes.
 */
CellSignalStrengthGsm$1() {
  $$robo$init();
  siteConstructor(this);
}

/**
 * Forwards to siteCreateFromParcel, so the linked site's target decides what runs.
 */
@Override
public CellSignalStrengthGsm createFromParcel(Parcel parcel) { return siteCreateFromParcel(this, parcel); }

/**
 * Forwards to siteNewArray and slot 5 in the same way.
 */
@Override
public CellSignalStrengthGsm[] newArray(int i) { return siteNewArray(this, i); }

/**
 * Null check keeps the first value; a later call does not invoke the init site again.
 */
protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = siteInit(this); } }

public Object $$robo$getData() { return __robo_data__; }

 /**
  * Slot 0 holds the __constructor__ site of type (CellSignalStrengthGsm$1)void, bootstrapped with
  * the lookup, name, type, the empty body's handle and 0.
  */
 private static void siteConstructor(CellSignalStrengthGsm$1 caller) {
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
			 // Errors from bootstrapHandle, constructorHandle or site all land here and are
			 // cached, so later constructions rethrow them without relinking.
			 linked$ = Linkage.keep(0, null, error$);
		 }
	 }
	 try {
		 MethodHandle target$ = ((CallSite) linked$.get()).getTarget();
		 // For invokeExact the call's type, void with one CellSignalStrengthGsm$1 argument, must
		 // equal the target's type, which site verified when linking.
		 target$.invokeExact(caller);
		 return;
	 }
	 catch (Throwable throwable$) {
		 // Rethrown without wrapping, so callers see the target's own exception, checked or not.
		 throw Linkage.pass(throwable$);
	 }
 }

 /**
  * Slot 1: a failed findStatic is turned into a LinkageError and cached, so every later site link
  * sees that same error.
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
  * Parameter order must match the argument list Linkage.site passes: lookup, name, site type,
  * handle, int.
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
	 return MethodType.methodType(void.class, CellSignalStrengthGsm$1.class);
 }

 /**
  * Slot 2: findSpecial prepends the receiver to noArgsType, giving (CellSignalStrengthGsm$1)void
  * to match constructorType; the special caller makes the private body callable without virtual
  * dispatch.
  */
 private static MethodHandle constructorHandle() {
	 Linkage linked$ = Linkage.cells.get(2);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(2, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthGsm$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthGsm_1$__constructor__",
							 noArgsType(),
							 CellSignalStrengthGsm$1.class), null);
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
  * Slot 3 links createFromParcel; casting the result to CellSignalStrengthGsm fixes the
  * invokeExact type at (CellSignalStrengthGsm$1,Parcel)CellSignalStrengthGsm.
  */
 private static CellSignalStrengthGsm siteCreateFromParcel(CellSignalStrengthGsm$1 caller,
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
		 return (CellSignalStrengthGsm) target$.invokeExact(caller, in);
	 }
	 catch (Throwable throwable$) {
		 throw Linkage.pass(throwable$);
	 }
 }

 private static MethodType createFromParcelSiteType() {
	 Class<?>[] types$ = new Class<?>[2];
	 types$[0] = CellSignalStrengthGsm$1.class;
	 types$[1] = Parcel.class;
	 return MethodType.methodType(CellSignalStrengthGsm.class, types$);
 }

 /**
  * Slot 4: the receiver plus parcelType (Parcel)CellSignalStrengthGsm yields exactly
  * createFromParcelSiteType, as the type check in site requires.
  */
 private static MethodHandle createFromParcelHandle() {
	 Linkage linked$ = Linkage.cells.get(4);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(4, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthGsm$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthGsm_1$createFromParcel",
							 parcelType(),
							 CellSignalStrengthGsm$1.class), null);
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
	 return MethodType.methodType(CellSignalStrengthGsm.class, types$);
 }

 /**
  * Slot 5 links newArray and passes size through as given.
  */
 private static CellSignalStrengthGsm[] siteNewArray(CellSignalStrengthGsm$1 caller,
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
		 return (CellSignalStrengthGsm[]) target$.invokeExact(caller, size);
	 }
	 catch (Throwable throwable$) {
		 throw Linkage.pass(throwable$);
	 }
 }

 private static MethodType newArraySiteType() {
	 Class<?>[] types$ = new Class<?>[2];
	 types$[0] = CellSignalStrengthGsm$1.class;
	 types$[1] = int.class;
	 return MethodType.methodType(CellSignalStrengthGsm[].class, types$);
 }

 /**
  * Slot 6: adding the receiver to intArgType gives newArraySiteType.
  */
 private static MethodHandle newArrayHandle() {
	 Linkage linked$ = Linkage.cells.get(6);
	 if (linked$ == null) {
		 try {
			 linked$ = Linkage.keep(6, MethodHandles.lookup()
					 .findSpecial(
							 CellSignalStrengthGsm$1.class,
							 "$$robo$$android_telephony_CellSignalStrengthGsm_1$newArray",
							 intArgType(),
							 CellSignalStrengthGsm$1.class), null);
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
	 return MethodType.methodType(CellSignalStrengthGsm[].class, types$);
 }

 /**
  * Slot 7 links the initializing site through bootstrapInit with lookup, name and type
  * (CellSignalStrengthGsm$1)Object only; its return value becomes __robo_data__.
  */
 private static Object siteInit(CellSignalStrengthGsm$1 caller) {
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
  * Slot 8 mirrors slot 1 for bootstrapInit and its three-parameter type.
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
	 return MethodType.methodType(Object.class, CellSignalStrengthGsm$1.class);
 }

 // Caches each linked call site or method handle, or the error from linking it, by slot.
 private static final class Linkage {
	 /**
	  * One slot per index 0 to 8 used above; a new site would need its own index within the
	  * array's length.
	  */
	 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

	 final Object value;

	 /**
	  * A non-null error makes get throw rather than return value.
	  */
	 final LinkageError error;

	 Linkage(Object value, LinkageError error) {
		 this.value = value;
		 this.error = error;
	 }

	 /**
	  * Only an empty slot is written, so when threads race the loser discards its own entry and
	  * returns the stored one.
	  */
	 static Linkage keep(int index, Object value, LinkageError error) {
		 cells.compareAndSet(index, null, new Linkage(value, error));
		 return cells.get(index);
	 }

	 /**
	  * The cached error is thrown as the same object each time, so a failure is reported
	  * identically on every use.
	  */
	 Object get() {
		 if (error != null) {
			 throw error;
		 }
		 return value;
	 }

	 /**
	  * The bootstrap result must be a CallSite whose target type equals arguments[2]. Errors
	  * propagate as they are, and every other throwable becomes a BootstrapMethodError, which is a
	  * LinkageError the callers cache.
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
	  * Returns a LinkageError cause directly; otherwise it picks IllegalAccessError,
	  * NoSuchMethodError or NoSuchFieldError by exception class, else
	  * IncompatibleClassChangeError. For example, an IllegalAccessException without cause becomes
	  * an IllegalAccessError carrying its message, with the exception as cause.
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
	  * Throws its argument under a cast to T so checked exceptions pass undeclared; it never
	  * returns, and the declared RuntimeException only lets callers write throw pass(...).
	  */
	 static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		 throw (T) thrown;
	 }
 }
}
