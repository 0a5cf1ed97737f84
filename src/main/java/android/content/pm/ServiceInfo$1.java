/*
 * Supplies the Parcelable.Creator for Signature: createFromParcel rebuilds a Signature from a
 * Parcel and newArray makes a typed array. Neither public method runs its body directly; each goes
 * through a CallSite built by Robolectric's InvokeDynamicSupport bootstrap methods. On first use,
 * a static link method looks up the bootstrap handle and the private $$robo$$ body with
 * MethodHandles, builds the site and stores it in a numbered slot of Linked.keepers, and later
 * calls reuse that slot. The constructor runs $$robo$init before linkConstructor, so __robo_data__
 * is filled through the "initializing" site first. A failure while linking is cached as a
 * LinkageError and rethrown on every later call.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock check reports any attempt to mock this type, showing the message text
 * given here.
 */
@DoNotMock(value =
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ServiceInfo$1 implements Parcelable.Creator<ServiceInfo>, ShadowedObject
{
	/**
	 * Holds the object returned by the "initializing" call site. It stays null until $$robo$init
	 * runs, and transient keeps it out of Java serialization.
	 */
	public transient Object __robo_data__;

	private void $$robo$$android_content_pm_ServiceInfo_1$__constructor__()
	{
	}

	/**
	 * Target of the createFromParcel call site. handleCreateFromParcel finds it with findSpecial,
	 * and the public createFromParcel reaches it through the handle stored in slot 4.
	 */
	private final ServiceInfo $$robo$$android_content_pm_ServiceInfo_1$createFromParcel(Parcel source)
	{
		return new ServiceInfo(source, null);
	}

	private final ServiceInfo[] $$robo$$android_content_pm_ServiceInfo_1$newArray(int size)
	{
		// A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and
		// every element starts as null.
		return new ServiceInfo[size];
	}

	/**
	 * Runs the empty body directly, without going through the call site in slot 0.
	 */
	private void __constructor__()
	{
		$$robo$$android_content_pm_ServiceInfo_1$__constructor__();
	}

	ServiceInfo$1()
	{
		// This call must come before linkConstructor so that __robo_data__ is already set when the
		// __constructor__ call site runs.
		$$robo$init();
		linkConstructor(this);
	}

	@Override
	public ServiceInfo createFromParcel(Parcel parcel)
	{
		// Delegates to the call site in slot 3. The first call also links that site, so a
		// bootstrap failure surfaces here and again on every later call.
		return linkCreateFromParcel(this, parcel);
	}

	@Override
	public ServiceInfo[] newArray(int i)
	{
		// Takes the same path through slot 5, and the int is passed unchanged to the linked
		// target.
		return linkNewArray(this, i);
	}
	
	protected void $$robo$init()
	{
	    // The null check makes a repeat call keep the first value instead of invoking the site
	    // again; if the site returned null, the next call tries again.
	    if ( __robo_data__ == null )
	    {
	      __robo_data__ = linkInit(this);
	    }
	}
	
	public java.lang.Object $$robo$getData()
	{
		return __robo_data__;
	}

    @SuppressWarnings("unused")
    private static void linkConstructor(final ServiceInfo$1 self)
    {
        // Slot 0 caches the __constructor__ call site, and a null read means it is not linked yet.
        // Two threads may both link it, but keep lets only the first result stand.
        Linked linked = Linked.keepers.get(0);
        if (linked == null)
        {
            try
            {
                // These arguments match bootstrap_type: the lookup, the name, the call site type
                // (ServiceInfo$1)void, the handle to the private body, and the int 0.
                linked = Linked.keep
                (
                	0,
                    Linked.site
                    (
                    	bootstrap(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__",
                        siteConstructor(),
                        handleConstructor(),
                        0
                    ),
                    null
                );
            }
            catch(LinkageError e)
            {
                // bootstrap() or handleConstructor() rethrow their own cached LinkageError, and
                // site wraps any non-Error bootstrap failure in BootstrapMethodError. Either way
                // the error is cached in slot 0, so later calls fail the same way without
                // relinking.
                linked = Linked.keep(0, null, e);
            }
        }
        // getTarget is read on every call, so a site whose target changes is followed. invokeExact
        // needs the target to have exactly the type (ServiceInfo$1)void, which site has already
        // checked.
        try
        {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e)
        {
            // pass rethrows the original throwable unwrapped, whether it is checked or not. The
            // throw keyword only satisfies the compiler, since pass never returns.
            throw Linked.pass(e);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches the handle in slot 1, where the
     * constructor, createFromParcel and newArray sites share it.
     */
    private static java.lang.invoke.MethodHandle bootstrap()
    {
        Linked linked = Linked.keepers.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrap_type()), null);
            }
            catch (ReflectiveOperationException e)
            {
                // failure turns the reflective exception into the matching LinkageError so that it
                // can be cached and thrown from get.
                linked = Linked.keep(1, null, Linked.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linked.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    
    private static java.lang.invoke.MethodType bootstrap_type()
    {
        // This type matches the five arguments that site passes: Lookup, String, MethodType,
        // MethodHandle and int.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
    }
	
    private static java.lang.invoke.MethodType siteConstructor()
    {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { ServiceInfo$1.class });
    }
	
	/**
	 * findSpecial, with ServiceInfo$1 as the special caller, binds the private body without
	 * virtual dispatch. The handle type gains the receiver, so ()void from handleConstructor_type
	 * becomes (ServiceInfo$1)void, equal to siteConstructor as site requires.
	 */
	private static java.lang.invoke.MethodHandle handleConstructor()
    {
        Linked linked = Linked.keepers.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ServiceInfo$1.class, "$$robo$$android_content_pm_ServiceInfo_1$__constructor__", handleConstructor_type(), ServiceInfo$1.class), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = Linked.keep(2, null, Linked.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linked.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
	
    private static java.lang.invoke.MethodType handleConstructor_type()
    {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] {});
    }

    @SuppressWarnings({ "unused", "cast" })
	private static ServiceInfo linkCreateFromParcel(final ServiceInfo$1 self, final Parcel source)
    {
        // Uses the same lazy linking as linkConstructor, in slot 3, with the shared bootstrap and
        // the handle from slot 4.
        Linked linked = Linked.keepers.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep
                (
                	3,
                    Linked.site
                    (
                    	bootstrap(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "createFromParcel",
                        siteCreateFromParcel(),
                        handleCreateFromParcel(),
                        0
                    ),
                    null
                );
            }
            catch(LinkageError e)
            {
                linked = Linked.keep(3, null, e);
            }
        }
        try
        {
            // The cast gives invokeExact the return type ServiceInfo that siteCreateFromParcel
            // declares. Without it the call would be typed as returning Object and would throw
            // WrongMethodTypeException.
            return (ServiceInfo)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, source);
        }
        catch (Throwable e)
        {
            throw Linked.pass(e);
        }
    }

    private static java.lang.invoke.MethodType siteCreateFromParcel()
    {
        return java.lang.invoke.MethodType.methodType(ServiceInfo.class, new Class[] { ServiceInfo$1.class, Parcel.class });
    }
	
	private static java.lang.invoke.MethodHandle handleCreateFromParcel()
    {
        Linked linked = Linked.keepers.get(4);
        if (linked == null)
        {
            try
            {
                // Once the receiver is added, the handle type is (ServiceInfo$1,
                // Parcel)ServiceInfo, which matches siteCreateFromParcel.
                linked = Linked.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ServiceInfo$1.class, "$$robo$$android_content_pm_ServiceInfo_1$createFromParcel", type_createFromParcel(), ServiceInfo$1.class), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = Linked.keep(4, null, Linked.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linked.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
	
    private static java.lang.invoke.MethodType type_createFromParcel()
    {
        return java.lang.invoke.MethodType.methodType(ServiceInfo.class, new Class[] { Parcel.class });
    }

    @SuppressWarnings({ "unused", "cast" })
	private static ServiceInfo[] linkNewArray(final ServiceInfo$1 self, final int size)
    {
        // Slot 5 holds the newArray site, which is linked the same way as slot 3.
        Linked linked = Linked.keepers.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep
                (
                	5,
                    Linked.site
                    (
                    	bootstrap(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "newArray",
                        siteNewArray(),
                        handleNewArray(),
                        0
                    ),
                    null
                );
            }
            catch(LinkageError e)
            {
                linked = Linked.keep(5, null, e);
            }
        }
        try
        {
            // The cast and the int argument make the invokeExact type (ServiceInfo$1,
            // int)ServiceInfo[], the type that siteNewArray declares.
            return (ServiceInfo[])((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, size);
        }
        catch (Throwable e)
        {
            throw Linked.pass(e);
        }
    }

    private static java.lang.invoke.MethodType siteNewArray()
    {
        return java.lang.invoke.MethodType.methodType(ServiceInfo[].class, new Class[] { ServiceInfo$1.class, int.class });
    }
	
	private static java.lang.invoke.MethodHandle handleNewArray()
    {
        Linked linked = Linked.keepers.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ServiceInfo$1.class, "$$robo$$android_content_pm_ServiceInfo_1$newArray", type_newArray(), ServiceInfo$1.class), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = Linked.keep(6, null, Linked.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linked.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
	
    private static java.lang.invoke.MethodType type_newArray()
    {
        return java.lang.invoke.MethodType.methodType(ServiceInfo[].class, new Class[] { int.class });
    }

    /**
     * Links the "initializing" site in slot 7 with bootstrapInit. That bootstrap takes only the
     * lookup, name and type, so no handle or int follows them.
     */
    private static java.lang.Object linkInit(final ServiceInfo$1 self)
    {
        Linked linked = Linked.keepers.get(7);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep
                (
                	7,
                    Linked.site
                    (
                    	bootstrapInit(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "initializing",
                        siteInit()
                    ),
                    null
                );
            }
            catch(LinkageError e)
            {
                linked = Linked.keep(7, null, e);
            }
        }
        try
        {
            // $$robo$init stores this result in __robo_data__.
            return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e)
        {
            throw Linked.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapInit()
    {
        Linked linked = Linked.keepers.get(8);
        if (linked == null)
        {
            try
            {
                // Slot 8 caches InvokeDynamicSupport.bootstrapInit, a separate method from the one
                // held in slot 1.
                linked = Linked.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInit_type()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = Linked.keep(8, null, Linked.failure(e));
            }
            catch (LinkageError e)
            {
                linked = Linked.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapInit_type()
    {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class });
    }
	
    private static java.lang.invoke.MethodType siteInit()
    {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class[] { ServiceInfo$1.class });
    }
	
    /** Caches each linked call site or method handle, or the error raised while linking it. */
    private static final class Linked
    {
        /**
         * The array has nine slots, indexed 0 to 8. Slots 0, 3, 5 and 7 hold the constructor,
         * createFromParcel, newArray and init sites, and slots 1, 2, 4, 6 and 8 hold handles. The
         * atomic array lets threads publish entries without locks.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linked> keepers = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        private final Object value;
        /**
         * This is non-null only for a failed link; in that case value is null and get throws this
         * error instead.
         */
        private final LinkageError error;

        Linked(Object value, LinkageError error)
        {
         	this.value = value;
         	this.error = error;
        }
        
        private static Linked keep(final int id, Object value, LinkageError e)
        {
        	// compareAndSet lets only the first entry for a slot stick. A thread that loses the
        	// race drops its own result, even a success, and the get below returns the winner, so
        	// every thread uses one outcome.
        	keepers.compareAndSet(id, null, new Linked(value, e)); 
        	return keepers.get(id);
        }
        
        Object get()
        {
        	// Throwing the same error object every time means a failed link is never retried.
        	if ( error != null )
            	throw error;
        	return value;
        }
        
        /** Arguments are the lookup, the name, the call site type and any extra bootstrap arguments. */
        static Object site(final java.lang.invoke.MethodHandle bsm, final Object... to)
        {
        	try
        	{
        		final Object site = bsm.invokeWithArguments(to);
        		// A bootstrap that returns anything other than a CallSite is rejected here, and
        		// the catch below wraps this ClassCastException as a BootstrapMethodError.
        		if ( !(site instanceof java.lang.invoke.CallSite) )
        			throw new ClassCastException();
        		// to[2] is the call site type, and the target must match it exactly. This keeps
        		// the later invokeExact calls from failing on a type mismatch.
        		if ( !((java.lang.invoke.CallSite)site).getTarget().type().equals(to[2]) )
        			throw new java.lang.invoke.WrongMethodTypeException();
        		return site;
        	}
        	catch(Error e)
        	{
        		// Errors, including LinkageErrors from the bootstrap, pass through unwrapped.
        		throw e;
        	}
        	catch(Throwable t)
        	{
        		throw new BootstrapMethodError(t);
        	}
        }

        /** Arguments are the lookup, the name, the constant's class and any extra bootstrap arguments. */
        static Object constant(final java.lang.invoke.MethodHandle bsm, final Object... to)
        {
        	try
        	{
        		// The bootstrap must take at least a Lookup followed by one more argument.
        		if ( bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
        			throw new BootstrapMethodError();
        		// Invoking the identity handle for the class in to[2] with the bootstrap's result
        		// converts that result to that class, by casting or unboxing. A mismatch throws
        		// ClassCastException, which is then wrapped as BootstrapMethodError.
        		return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)to[2]).invoke(bsm.invokeWithArguments(to)); 
        	}
        	catch(Error e)
        	{
        		throw e;
        	}
        	catch(Throwable t)
        	{
        		throw new BootstrapMethodError(t);
        	}
        }
        
        static LinkageError failure(final ReflectiveOperationException cause)
        {
        	// A LinkageError already carried as the cause is returned as it is.
        	if ( cause.getCause() instanceof LinkageError )
        		return (LinkageError)cause.getCause(); 
        	
        	// IncompatibleClassChangeError is the fallback, and the checks below replace it by
        	// exception type. For example, a NoSuchMethodException from findSpecial becomes a
        	// NoSuchMethodError with the same message.
        	LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        	if ( cause instanceof IllegalAccessException )
        		error = new IllegalAccessError(cause.getMessage());
        	if ( cause instanceof NoSuchMethodException )
        		error = new NoSuchMethodError(cause.getMessage());
        	if ( cause instanceof NoSuchFieldException )
        		error = new NoSuchFieldError(cause.getMessage());
        	// The new error's cause is the inner cause when there is one, and otherwise the
        	// reflective exception itself.
        	error.initCause(cause.getCause() == null ? cause :cause.getCause());
        	return error;
        }
        
        @SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
        {
        	// The cast is erased, so it is unchecked at run time and any throwable, including a
        	// checked one, leaves without being wrapped. The declared RuntimeException return
        	// value is never produced.
        	throw (T)t;
        }
	}
}
