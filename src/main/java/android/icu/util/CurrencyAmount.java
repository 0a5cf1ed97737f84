/*
 * CurrencyAmount is a Measure whose unit is a Currency. Each of its two value constructors runs
 * the superclass constructor, then $$robo$init to fill __robo_data__, then invokes a call site
 * that InvokeDynamicSupport.bootstrap links for the matching private method. getCurrency is
 * dispatched the same way. Every call site, bootstrap handle and target handle is linked once, on
 * first use, and cached in a fixed slot of Linkage.cells. If linking fails, the LinkageError is
 * stored in that slot instead, and every later use rethrows it without linking again.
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

public class CurrencyAmount extends Measure implements ShadowedObject {

	private void $$robo$$android_icu_util_CurrencyAmount$__constructor__(Number number, Currency currency)
	{
	}

	private void $$robo$$android_icu_util_CurrencyAmount$__constructor__(double number, Currency currency)
	{
	}
	/**
	 * The cast holds for objects built by the two value constructors, because both pass a Currency
	 * to Measure as the unit.
	 */
	private final Currency $$robo$$android_icu_util_CurrencyAmount$getCurrency()
	{
		return (Currency)getUnit();
	}
	private void __constructor__(Number number, Currency currency) {
		$$robo$$android_icu_util_CurrencyAmount$__constructor__(number,currency);
	}
	public CurrencyAmount(Number number, Currency currency)
	{
		super(number, currency);
		// Runs before the dispatch, so __robo_data__ is already set when the linked target is
		// invoked.
		$$robo$init();
		callConstructorNumber(this, number, currency);
	}
	private void __constructor__(double number, Currency currency) {
		$$robo$$android_icu_util_CurrencyAmount$__constructor__(number,currency);
	}
	public CurrencyAmount(double number, Currency currency)
	{
		// The primitive is boxed for Measure, while the dispatch below still passes the unboxed
		// double.
		super(new Double(number), currency);
		$$robo$init();
		callConstructorDouble(this, number, currency);
	}
	public Currency getCurrency()
	{
		return callGetCurrency(this);
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Transient, so Java serialization leaves it out; $$robo$init fills it and $$robo$getData
	 * returns it.
	 */
	public transient Object __robo_data__;
	/**
	 * Only fills __robo_data__; no call site is involved.
	 */
	public CurrencyAmount() {
		super();
		$$robo$init();
	}

	private static void callConstructorNumber(CurrencyAmount __shadowed__, Number number, Currency currency) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				// The arguments after the bootstrap handle become the bootstrap call: lookup,
				// name, expected type, the private target handle and a trailing 0. A LinkageError
				// is cached in slot 0, so later calls fail the same way instead of relinking.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorNumberType(), constructorNumberHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the exact type (CurrencyAmount,Number,Currency)void, which
		// Linkage.site has already checked. pass rethrows any Throwable from the target unchanged,
		// checked ones included.
		try { ((CallSite)linked.get()).getTarget().invokeExact(__shadowed__, number, currency); } catch (Throwable t) { throw Linkage.<RuntimeException> pass(t); }
	}
	private static MethodHandle bootstrapHandle()
	{
		// On failure the error is stored and the block is left. The read after it then rethrows
		// the stored error, or returns a handle that another thread stored first.
		linkage:
		{
			final Linkage bootstrapHandle = Linkage.cells.get(1);
			if (bootstrapHandle != null) return (MethodHandle)bootstrapHandle.get();
			try
			{
				return (MethodHandle)Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get();
			}
			catch (final ReflectiveOperationException e)
			{
				Linkage.keep(1, null, Linkage.failure(e));
				break linkage;
			}
			catch (LinkageError error)
			{
				Linkage.keep(1, null, error);
				break linkage;
			}
		}
		return (MethodHandle)Linkage.cells.get(1).get();
	}
	private static java.lang.invoke.MethodType bootstrapType()
	{
		// Matches the five values passed to Linkage.site after the handle: Lookup, String,
		// MethodType, MethodHandle and int.
		return java.lang.invoke.MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}
	private static MethodType constructorNumberType()
	{
		return java.lang.invoke.MethodType.methodType(void.class, CurrencyAmount.class, Number.class, Currency.class);
	}
	private static MethodHandle constructorNumberHandle()
	{
		linkage:
		{
			final Linkage constructorNumberHandle = Linkage.cells.get(2);
			if (constructorNumberHandle != null) return (MethodHandle)constructorNumberHandle.get();
			try
			{
				// findSpecial with CurrencyAmount as the special caller binds to this class's
				// private method without virtual dispatch. It prepends the receiver, so the handle
				// type becomes (CurrencyAmount,Number,Currency)void, equal to
				// constructorNumberType.
				return (MethodHandle)Linkage.keep(2, MethodHandles.lookup().findSpecial(CurrencyAmount.class, "$$robo$$android_icu_util_CurrencyAmount$__constructor__", constructorNumberTargetType(), CurrencyAmount.class), null).get();
			}
			catch (final ReflectiveOperationException e)
			{
				Linkage.keep(2, null, Linkage.failure(e));
				break linkage;
			}
			catch (LinkageError error)
			{
				Linkage.keep(2, null, error);
				break linkage;
			}
		}
		return (MethodHandle)Linkage.cells.get(2).get();
	}
	private static MethodType constructorNumberTargetType()
	{
		// The receiver is left out here because findSpecial adds it.
		return java.lang.invoke.MethodType.methodType(void.class, Number.class, Currency.class);
	}
	private static void callConstructorDouble(CurrencyAmount __shadowed__, double number, Currency currency) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				// Same linking as slot 0, but the double stays primitive, so the site type is
				// (CurrencyAmount,double,Currency)void.
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorDoubleType(), constructorDoubleHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try { ((CallSite)linked.get()).getTarget().invokeExact(__shadowed__, number, currency); } catch (Throwable t) { throw Linkage.<RuntimeException> pass(t); }
	}
	private static MethodType constructorDoubleType()
	{
		return java.lang.invoke.MethodType.methodType(void.class, CurrencyAmount.class, double.class, Currency.class);
	}
	private static MethodHandle constructorDoubleHandle()
	{
		linkage:
		{
			final Linkage constructorDoubleHandle = Linkage.cells.get(4);
			if (constructorDoubleHandle != null) return (MethodHandle)constructorDoubleHandle.get();
			try
			{
				return (MethodHandle)Linkage.keep(4, MethodHandles.lookup().findSpecial(CurrencyAmount.class, "$$robo$$android_icu_util_CurrencyAmount$__constructor__", constructorDoubleTargetType(), CurrencyAmount.class), null).get();
			}
			catch (final ReflectiveOperationException e)
			{
				Linkage.keep(4, null, Linkage.failure(e));
				break linkage;
			}
			catch (LinkageError error)
			{
				Linkage.keep(4, null, error);
				break linkage;
			}
		}
		return (MethodHandle)Linkage.cells.get(4).get();
	}
	private static MethodType constructorDoubleTargetType()
	{
		return java.lang.invoke.MethodType.methodType(void.class, double.class, Currency.class);
	}
	private static Currency callGetCurrency(CurrencyAmount __shadowed__) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getCurrency", getCurrencyType(), getCurrencyHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(5, null, error);
			}
		}
		// Casting the invokeExact result to Currency sets the call's return type to Currency,
		// matching getCurrencyType; a cast to Object would fail the exact type check.
		try { return (Currency)((CallSite)linked.get()).getTarget().invokeExact(__shadowed__); } catch (Throwable t) { throw Linkage.<RuntimeException> pass(t); }
	}
	private static MethodType getCurrencyType()
	{
		return java.lang.invoke.MethodType.methodType(Currency.class, CurrencyAmount.class);
	}
	private static MethodHandle getCurrencyHandle()
	{
		linkage:
		{
			final Linkage getCurrencyHandle = Linkage.cells.get(6);
			if (getCurrencyHandle != null) return (MethodHandle)getCurrencyHandle.get();
			try
			{
				return (MethodHandle)Linkage.keep(6, MethodHandles.lookup().findSpecial(CurrencyAmount.class, "$$robo$$android_icu_util_CurrencyAmount$getCurrency", getCurrencyTargetType(), CurrencyAmount.class), null).get();
			}
			catch (final ReflectiveOperationException e)
			{
				Linkage.keep(6, null, Linkage.failure(e));
				break linkage;
			}
			catch (LinkageError error)
			{
				Linkage.keep(6, null, error);
				break linkage;
			}
		}
		return (MethodHandle)Linkage.cells.get(6).get();
	}
	private static MethodType getCurrencyTargetType()
	{
		return java.lang.invoke.MethodType.methodType(Currency.class);
	}
	@Override
	protected void $$robo$init() {
		// The null check makes repeated calls, from any constructor, fill the data only once per
		// instance.
		if (__robo_data__ == null) {
			__robo_data__ = callInitializing(this);
		}
	}
		private static Object callInitializing(CurrencyAmount __shadowed__) {
			Linkage linked = Linkage.cells.get(7);
			if (linked == null)
			{
				try
				{
					// The init bootstrap takes only lookup, name and type, with no target handle,
					// matching bootstrapInitType.
					linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
				}
				catch (LinkageError error)
				{
					linked = Linkage.keep(7, null, error);
				}
			}
			try { return (Object)((CallSite)linked.get()).getTarget().invokeExact(__shadowed__); } catch (Throwable t) { throw Linkage.<RuntimeException> pass(t); }
		}
		private static MethodHandle bootstrapInitHandle()
		{
			linkage:
			{
				final Linkage bootstrapHandle = Linkage.cells.get(8);
				if (bootstrapHandle != null) return (MethodHandle)bootstrapHandle.get();
				try
				{
					return (MethodHandle)Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null).get();
				}
				catch (final ReflectiveOperationException e)
				{
					Linkage.keep(8, null, Linkage.failure(e));
					break linkage;
				}
				catch (LinkageError error)
				{
					Linkage.keep(8, null, error);
					break linkage;
				}
			}
			return (MethodHandle)Linkage.cells.get(8).get();
		}
		private static java.lang.invoke.MethodType bootstrapInitType()
		{
			return java.lang.invoke.MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		}
		private static MethodType initializingType()
		{
			return java.lang.invoke.MethodType.methodType(Object.class, CurrencyAmount.class);
		}
	// Per-slot cache of linked call sites and method handles, or the error that linking raised.
	private static final class Linkage {
		/**
		 * Nine slots: 0, 3 and 5 hold the constructor and getCurrency call sites, and 2, 4 and 6
		 * their target handles. Slot 1 holds the bootstrap handle, 7 the initializing site and 8
		 * the init bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		private final Object value;
		private final LinkageError error;

		private Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int i, Object value, LinkageError error) {
			// Only the first entry stored in a slot is kept. The returned value is whatever the
			// slot holds, which may be another thread's entry rather than the one just built.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}
		Object get() {
			// A stored error is thrown again on every read, so a failed link never yields a null
			// target.
			if (error != null) throw error;
			else return value;
		}
		static Object site(java.lang.invoke.MethodHandle mh, Object... args) {
			try {
				Object cs = mh.invokeWithArguments(args);
				// A ClassCastException thrown here, like any non-Error below, is wrapped in
				// BootstrapMethodError by the last catch.
				if (!(cs instanceof CallSite)) throw new ClassCastException();
				// args[2] is the MethodType passed after the lookup and name. A call site whose
				// target type differs would make the later invokeExact fail, so it is rejected
				// here.
				if (!(((CallSite) cs).getTarget().type().equals(args[2]))) throw new WrongMethodTypeException();
				return cs;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(java.lang.invoke.MethodHandle mh, Object... args) {
			try {
				if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		private static LinkageError failure(ReflectiveOperationException e) {
			// If the reflective exception already wraps a LinkageError, that error is reused as
			// is.
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof java.lang.IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			// For example, a NoSuchMethodException becomes a NoSuchMethodError with the same
			// message; any exception not matched here becomes an IncompatibleClassChangeError.
			if (e instanceof java.lang.NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if (e instanceof java.lang.NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			// The cause is the original cause when present, otherwise the reflective exception
			// itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			// The cast to T is erased, so the original Throwable is thrown unchanged while javac
			// sees no checked exception. Callers write throw pass(t), and no RuntimeException is
			// ever returned.
			throw (T) error;
		}
	}
}
