/*
 * Reports the calendar adapter's selected day to the owning delegate's date-change listener
 * whenever the adapter's data changes. The constructor, onChanged and the shadow-data initialiser
 * do not run their bodies directly. Each goes through a static helper that links a CallSite
 * through org.robolectric's InvokeDynamicSupport bootstrap methods and then invokes its target,
 * which reaches the private $$robo$$-prefixed body through a findSpecial handle. Every instance
 * shares the sites and handles cached in the static Linkage.cells array, one slot each. Only the
 * first result stored in a slot is kept, and a linking failure is cached and rethrown instead of
 * retried.
 */
package android.widget;

import android.database.DataSetObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CalendarViewLegacyDelegate$1 extends DataSetObserver
		implements
			ShadowedObject
{
	// Looked up by name through findSpecial
	private void $$robo$$android_widget_CalendarViewLegacyDelegate_1$__constructor__(CalendarViewLegacyDelegate delegate)
	{
	}

	// Looked up by name through findSpecial
	private final void $$robo$$android_widget_CalendarViewLegacyDelegate_1$onChanged()
	{
		// The listener is optional; with none set, a data change is ignored and the adapter is
		// never queried.
		if(delegate.mOnDateChangeListener != null) 
		{
			Calendar selectedDay = delegate.mAdapter.getSelectedDay();
			// Calendar.MONTH is zero-based, so a selection in March reaches the listener as month
			// 2, while YEAR and DAY_OF_MONTH pass through unchanged; mDelegator, not this
			// observer, is reported as the source view.
			delegate.mOnDateChangeListener.onSelectedDayChange(delegate.mDelegator, selectedDay.get(Calendar.YEAR), selectedDay.get(Calendar.MONTH), selectedDay.get(Calendar.DAY_OF_MONTH));
		}
	}

	private void __constructor__(CalendarViewLegacyDelegate delegate)
	{
		$$robo$$android_widget_CalendarViewLegacyDelegate_1$__constructor__(delegate);
	}

	/**
	 * Owning delegate read by the onChanged body; the one-argument constructor sets it and the
	 * no-argument constructor leaves it null.
	 */
	CalendarViewLegacyDelegate delegate;

	CalendarViewLegacyDelegate$1(CalendarViewLegacyDelegate delegate)
	{
		// Assigned before any call site runs, so the linked constructor body and later callbacks
		// see it; shadow data is then attached before the constructor site is invoked.
		this.delegate = delegate;
		$$robo$init();
		constructorSite(this, delegate);
	}

	@Override
	public void onChanged()
	{
		// Uses slot 3's call site, whose target runs the private onChanged body with this observer
		// as receiver.
		onChangedSite(this);
	}

	/**
	 * Per-instance shadow data, filled by $$robo$init and read back through $$robo$getData;
	 * transient, so Java serialization skips it.
	 */
	public transient Object __robo_data__;
	public CalendarViewLegacyDelegate$1()
	{
		$$robo$init();
	}
	protected void $$robo$init()
	{
		// initSite runs only while the field is null, so a second call keeps the data from the
		// first.
		if(__robo_data__ == null)__robo_data__ = initSite(this);
	}
	public Object $$robo$getData()
	{
		return __robo_data__;
	}

	// Caches linked call sites and method handles, or the error from linking them, per cell
	private static final class Linkage
	{
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet fills only an empty slot, so when two threads link one slot at once
			// the first stored Linkage wins and both read it back; a stored failure is never
			// replaced.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// A cached failure rethrows the same error object on every later call.
			if(error != null) throw error;
			return value;
		}

		/**
		 * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
		 * onChanged site, 4 onChanged body handle, 5 init site, 6 init bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

		static Object site(MethodHandle bootstrapMethod, Object... info)
		{
			try
			{
				Object result = bootstrapMethod.invokeWithArguments(info);
				if(!(result instanceof CallSite)) throw new ClassCastException();
				// info[2] is the expected MethodType; for onChanged the target must be exactly
				// (CalendarViewLegacyDelegate$1)void, or a WrongMethodTypeException is raised and
				// wrapped below.
				if(!((CallSite)result).getTarget().type().equals(info[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch(Error e) {
				throw e;
			}
			catch(Throwable t) {
				// Errors pass through unchanged, and any other throwable, including the two raised
				// above, becomes a BootstrapMethodError.
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrapMethod, Object... info)
		{
			try
			{
				if(bootstrapMethod.type().parameterCount() < 2
					|| bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)info[2])
					.invoke(bootstrapMethod.invokeWithArguments(info));
			}
			catch(Error e) {
				throw e;
			}
			catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Returns an existing LinkageError cause as-is; otherwise maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to their matching errors and anything
		 * else to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e)
		{
			if(e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException)
				result = new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException)
				result = new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException)
				result = new NoSuchFieldError(e.getMessage());
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception.
			result.initCause(e.getCause() != null ? e.getCause() : e);
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T
		{
			// The unchecked cast lets a checked throwable leave a method that declares none; the
			// RuntimeException return type only lets callers write throw Linkage.pass(t) so the
			// branch visibly ends.
			throw (T) t;
		}
	}

	private static void constructorSite(CalendarViewLegacyDelegate$1 receiver, CalendarViewLegacyDelegate delegate)
	{
		CallSite site;
		Linkage linked = Linkage.cells.get(0);
		if(linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
					constructorType(), constructorHandle(), 0), null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			site = (CallSite)linked.get();
			// invokeExact needs the static argument types to be exactly
			// CalendarViewLegacyDelegate$1 and CalendarViewLegacyDelegate, which the declared
			// parameters supply.
			site.getTarget().invokeExact(receiver, delegate);
		}
		catch(Throwable t) {
			// Rethrows whatever linking or the target threw, without wrapping.
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if(linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrap", bootstrapType()), null);
			}
			catch(ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType()
	{
		Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, p);
	}

	private static MethodType constructorType()
	{
		Class<?>[] p = { CalendarViewLegacyDelegate$1.class, CalendarViewLegacyDelegate.class };
		return MethodType.methodType(void.class, p);
	}

	private static MethodHandle constructorHandle()
	{
		Linkage linked = Linkage.cells.get(2);
		if(linked == null)
		{
			try
			{
				// findSpecial with this class as caller binds the private body without virtual
				// dispatch and prepends the receiver, turning (CalendarViewLegacyDelegate)void
				// into the (CalendarViewLegacyDelegate$1, CalendarViewLegacyDelegate)void type the
				// site check expects.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CalendarViewLegacyDelegate$1.class,
					"$$robo$$android_widget_CalendarViewLegacyDelegate_1$__constructor__", constructorImplType(), CalendarViewLegacyDelegate$1.class), null);
			}
			catch(ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType constructorImplType()
	{
		Class<?>[] p = { CalendarViewLegacyDelegate.class };
		return MethodType.methodType(void.class, p);
	}

	private static void onChangedSite(CalendarViewLegacyDelegate$1 receiver)
	{
		CallSite site;
		Linkage linked = Linkage.cells.get(3);
		if(linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChanged",
					onChangedType(), onChangedHandle(), 0), null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			site = (CallSite)linked.get();
			site.getTarget().invokeExact(receiver);
		}
		catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType onChangedType()
	{
		Class<?>[] p = { CalendarViewLegacyDelegate$1.class };
		return MethodType.methodType(void.class, p);
	}

	private static MethodHandle onChangedHandle()
	{
		Linkage linked = Linkage.cells.get(4);
		if(linked == null)
		{
			try
			{
				// The prepended receiver turns ()void into (CalendarViewLegacyDelegate$1)void,
				// matching onChangedType.
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CalendarViewLegacyDelegate$1.class,
					"$$robo$$android_widget_CalendarViewLegacyDelegate_1$onChanged", onChangedImplType(), CalendarViewLegacyDelegate$1.class), null);
			}
			catch(ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType onChangedImplType()
	{
		Class<?>[] p = {  };
		return MethodType.methodType(void.class, p);
	}

	private static Object initSite(CalendarViewLegacyDelegate$1 receiver)
	{
		CallSite site;
		Linkage linked = Linkage.cells.get(5);
		if(linked == null)
		{
			try
			{
				// The init bootstrap takes only lookup, name and type, so no target handle or int
				// is passed.
				linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing",
					initType()), null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try
		{
			site = (CallSite)linked.get();
			// The (Object) cast gives the call the static return type Object, which invokeExact
			// needs to match the site's (CalendarViewLegacyDelegate$1)Object type.
			return (Object)site.getTarget().invokeExact(receiver);
		}
		catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle initHandle()
	{
		Linkage linked = Linkage.cells.get(6);
		if(linked == null)
		{
			try
			{
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
					"bootstrapInit", initBootstrapType()), null);
			}
			catch(ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType initBootstrapType()
	{
		Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, p);
	}

	private static MethodType initType()
	{
		Class<?>[] p = { CalendarViewLegacyDelegate$1.class };
		return MethodType.methodType(Object.class, p);
	}

}
