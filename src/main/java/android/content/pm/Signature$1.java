/*
 * Supplies the Parcelable.Creator for Signature: createFromParcel builds a Signature from a Parcel
 * and newArray returns a typed array. Neither public method runs its body directly; each goes
 * through a CallSite linked by Robolectric's InvokeDynamicSupport bootstrap methods. On first use,
 * a static link method finds the bootstrap handle and the private $$robo$$ body with
 * MethodHandles, builds the site and keeps it in a numbered slot of Linked.keepers for all later
 * calls. The constructor calls $$robo$init before linkConstructor, so __robo_data__ comes from the
 * "initializing" site first. A linking failure is stored as a LinkageError and rethrown on each
 * later call.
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
public class Signature$1 implements Parcelable.Creator<Signature>, ShadowedObject
{
	/**
	 * Holds the object that the "initializing" call site returns. It is null until $$robo$init
	 * runs, and transient excludes it from Java serialization.
	 */
	public transient Object __robo_data__;

	private void $$robo$$android_content_pm_Signature_1$__constructor__()
	{
	}

	/**
	 * Target of the createFromParcel call site. handleCreateFromParcel binds it with findSpecial,
	 * and the public createFromParcel reaches it through the handle in slot 4.
	 */
	private final Signature $$robo$$android_content_pm_Signature_1$createFromParcel(Parcel source)
	{
		return new Signature(source, null);
	}

	private final Signature[] $$robo$$android_content_pm_Signature_1$newArray(int size)
	{
		// A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and
		// every element starts as null.
		return new Signature[size];
	}

	/**
	 * Runs the empty body directly, without passing through the call site in slot 0.
	 */
	private void __constructor__()
	{
		$$robo$$android_content_pm_Signature_1$__constructor__();
	}

	Signature$1()
	{
		// This call has to precede linkConstructor so that __robo_data__ is set before the
		// __constructor__ call site is invoked.
		$$robo$init();
		linkConstructor(this);
	}

	@Override
	public Signature createFromParcel(Parcel parcel)
	{
		// Hands off to the call site in slot 3. The first call links that site as well, so a
		// bootstrap failure appears here and again on every later call.
		return linkCreateFromParcel(this, parcel);
	}

	@Override
	public Signature[] newArray(int i)
	{
		// Follows the same path through slot 5, and the int goes to the linked target unchanged.
		return linkNewArray(this, i);
	}
	
	protected void $$robo$init()
	{
	    // Because of the null check, a repeat call keeps the first value rather than invoking the
	    // site again; a null result from the site means the next call tries again.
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
    private static void linkConstructor(final Signature$1 self)
    {
        // Slot 0 caches the __constructor__ call site, and null means it has not been linked yet.
        // Racing threads may both link it, but keep keeps only the first result.
        Linked linked = Linked.keepers.get(0);
        if (linked == null)
        {
            try
            {
                // These arguments follow bootstrap_type: the lookup, the name, the call site type
                // (Signature$1)void, the handle to the private body, and the int 0.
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
                // site wraps any non-Error bootstrap failure in BootstrapMethodError. Either
                // result is stored in slot 0, so later calls fail the same way without relinking.
                linked = Linked.keep(0, null, e);
            }
        }
        // getTarget is read on each call, so a change to a site's target is followed. invokeExact
        // needs the target to have exactly the type (Signature$1)void, which site already
        // verified.
        try
        {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable e)
        {
            // pass rethrows the original throwable unwrapped, checked or not. The throw keyword
            // only satisfies the compiler, because pass never returns.
            throw Linked.pass(e);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches the handle in slot 1, where the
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
                // failure maps the reflective exception to the matching LinkageError so that it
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
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { Signature$1.class });
    }
	
	/**
	 * findSpecial, with Signature$1 as the special caller, binds the private body without virtual
	 * dispatch. The receiver is prepended to the handle type, so ()void from
	 * handleConstructor_type becomes (Signature$1)void, equal to siteConstructor as site requires.
	 */
	private static java.lang.invoke.MethodHandle handleConstructor()
    {
        Linked linked = Linked.keepers.get(2);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(Signature$1.class, "$$robo$$android_content_pm_Signature_1$__constructor__", handleConstructor_type(), Signature$1.class), null);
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
	private static Signature linkCreateFromParcel(final Signature$1 self, final Parcel source)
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
            // The cast sets the invokeExact return type to Signature, as siteCreateFromParcel
            // declares. Without the cast the call would be typed as returning Object and would
            // throw WrongMethodTypeException.
            return (Signature)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, source);
        }
        catch (Throwable e)
        {
            throw Linked.pass(e);
        }
    }

    private static java.lang.invoke.MethodType siteCreateFromParcel()
    {
        return java.lang.invoke.MethodType.methodType(Signature.class, new Class[] { Signature$1.class, Parcel.class });
    }
	
	private static java.lang.invoke.MethodHandle handleCreateFromParcel()
    {
        Linked linked = Linked.keepers.get(4);
        if (linked == null)
        {
            try
            {
                // With the receiver prepended, the handle type is (Signature$1, Parcel)Signature,
                // which matches siteCreateFromParcel.
                linked = Linked.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(Signature$1.class, "$$robo$$android_content_pm_Signature_1$createFromParcel", type_createFromParcel(), Signature$1.class), null);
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
        return java.lang.invoke.MethodType.methodType(Signature.class, new Class[] { Parcel.class });
    }

    @SuppressWarnings({ "unused", "cast" })
	private static Signature[] linkNewArray(final Signature$1 self, final int size)
    {
        // Slot 5 holds the newArray site, which is linked just as slot 3 is.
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
            // The cast and the int argument make the invokeExact type (Signature$1,
            // int)Signature[], the type declared by siteNewArray.
            return (Signature[])((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, size);
        }
        catch (Throwable e)
        {
            throw Linked.pass(e);
        }
    }

    private static java.lang.invoke.MethodType siteNewArray()
    {
        return java.lang.invoke.MethodType.methodType(Signature[].class, new Class[] { Signature$1.class, int.class });
    }
	
	private static java.lang.invoke.MethodHandle handleNewArray()
    {
        Linked linked = Linked.keepers.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linked.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(Signature$1.class, "$$robo$$android_content_pm_Signature_1$newArray", type_newArray(), Signature$1.class), null);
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
        return java.lang.invoke.MethodType.methodType(Signature[].class, new Class[] { int.class });
    }

    /**
     * Links the "initializing" site in slot 7 with bootstrapInit. That bootstrap takes only the
     * lookup, name and type, so no handle or int is passed after them.
     */
    private static java.lang.Object linkInit(final Signature$1 self)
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
            // $$robo$init stores the returned object in __robo_data__.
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
                // Slot 8 caches InvokeDynamicSupport.bootstrapInit, a different method from the
                // one held in slot 1.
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
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class[] { Signature$1.class });
    }
	
    /** Caches each linked call site or method handle, or the error raised while linking it. */
    private static final class Linked
    {
        /**
         * The array has nine slots, numbered 0 to 8. Slots 0, 3, 5 and 7 hold the constructor,
         * createFromParcel, newArray and init sites, and slots 1, 2, 4, 6 and 8 hold handles. The
         * atomic array lets threads publish entries without locking.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linked> keepers = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        private final Object value;
        /**
         * This is set only when linking failed; value is then null and get throws this error
         * instead.
         */
        private final LinkageError error;

        Linked(Object value, LinkageError error)
        {
         	this.value = value;
         	this.error = error;
        }
        
        private static Linked keep(final int id, Object value, LinkageError e)
        {
        	// compareAndSet keeps only the first entry written to a slot. A thread that loses the
        	// race drops its own result, even a success, and the get below returns the winning
        	// entry, so every thread sees one outcome.
        	keepers.compareAndSet(id, null, new Linked(value, e)); 
        	return keepers.get(id);
        }
        
        Object get()
        {
        	// The same error object is thrown on every call, so a failed link is never retried.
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
        		// A bootstrap result that is not a CallSite is rejected here, and this
        		// ClassCastException is wrapped as a BootstrapMethodError below.
        		if ( !(site instanceof java.lang.invoke.CallSite) )
        			throw new ClassCastException();
        		// to[2] is the call site type, and the target must equal it exactly. This prevents
        		// later invokeExact calls from failing on a type mismatch.
        		if ( !((java.lang.invoke.CallSite)site).getTarget().type().equals(to[2]) )
        			throw new java.lang.invoke.WrongMethodTypeException();
        		return site;
        	}
        	catch(Error e)
        	{
        		// Errors, including LinkageErrors from the bootstrap, are rethrown without
        		// wrapping.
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
        		// The bootstrap must accept at least a Lookup followed by one more argument.
        		if ( bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
        			throw new BootstrapMethodError();
        		// Invoking the identity handle for the class in to[2] with the bootstrap result
        		// converts that result to that class, by casting or unboxing. A mismatch throws
        		// ClassCastException, which becomes a BootstrapMethodError below.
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
        	// A LinkageError already carried as the cause is returned unchanged.
        	if ( cause.getCause() instanceof LinkageError )
        		return (LinkageError)cause.getCause(); 
        	
        	// IncompatibleClassChangeError is the default, and the checks below replace it by
        	// exception type. For example, an IllegalAccessException from findSpecial becomes an
        	// IllegalAccessError with the same message.
        	LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        	if ( cause instanceof IllegalAccessException )
        		error = new IllegalAccessError(cause.getMessage());
        	if ( cause instanceof NoSuchMethodException )
        		error = new NoSuchMethodError(cause.getMessage());
        	if ( cause instanceof NoSuchFieldException )
        		error = new NoSuchFieldError(cause.getMessage());
        	// The cause is set to the inner cause if there is one, and otherwise to the reflective
        	// exception itself.
        	error.initCause(cause.getCause() == null ? cause :cause.getCause());
        	return error;
        }
        
        @SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
        {
        	// The cast to T is erased and unchecked at run time, so any throwable, including a
        	// checked one, escapes without wrapping. The declared RuntimeException return value is
        	// never produced.
        	throw (T)t;
        }
	}
}
