/*
 * Supplies the Parcelable.Creator for ServiceState, routing createFromParcel, newArray and
 * construction through CallSites built by Robolectric's InvokeDynamicSupport bootstraps. Each real
 * body is a private method. Its findSpecial handle goes to the bootstrap, and the returned call
 * site's target is then invoked with the instance and arguments. The constructor first obtains
 * per-instance data from an init call site, then runs the constructor call site. Every handle and
 * call site is resolved on first use and cached per class in a static AtomicReferenceArray of
 * Linkage slots, and a cached failure is rethrown on each later access.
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

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class ServiceState$1 implements Parcelable.Creator<ServiceState>, ShadowedObject
{
    /**
     * Holds the init call site's result for this instance; transient excludes it from Java
     * serialization.
     */
    public transient Object __robo_data__;

    /*######################################## CONSTRUCTORS ########################################*/

    ServiceState$1()
    {
        // Ordering matters here: the data field is filled before the constructor call site
        // receives this instance.
        $$robo$init();
        linkConstructor(this);
    }

    /*##################################### SHADOW CONSTRUCTORS ####################################*/

    private void __constructor__()
    {
        $$robo$$android_telephony_ServiceState_1$__constructor__();
    }

    private void $$robo$$android_telephony_ServiceState_1$__constructor__()
    {
    }

    /*######################################## MEMBER ACCESS #######################################*/

    @Override
    public ServiceState createFromParcel(Parcel in)
    {
        // Dispatches via the cached call site; the target's exceptions come back through pass
        // without wrapping.
        return linkCreateFromParcel(this, in);
    }

    /**
     * Target body: reads a ServiceState straight from the parcel with the one-argument
     * constructor. Resolved by linkCreateFromParcel$1 via findSpecial.
     */
    private final ServiceState $$robo$$android_telephony_ServiceState_1$createFromParcel(Parcel in)
    {
        return new ServiceState(
                in
        );
    }

    @Override
    public ServiceState[] newArray(int size)
    {
        // Dispatches through the call site in the newArray slot, like createFromParcel.
        return linkNewArray(this, size);
    }

    private final ServiceState[] $$robo$$android_telephony_ServiceState_1$newArray(int size)
    {
        // size 0 returns an empty array; a negative size raises NegativeArraySizeException, passed
        // to the caller unchanged.
        return new ServiceState[size];
    }

    /*################################## INSTRUMENTATION DATA ######################################*/

    protected void $$robo$init()
    {
        // Links and runs init once per instance, as long as the stored result is non-null.
        if (__robo_data__ == null)
        {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    /*####################################### LINKAGE METHODS ######################################*/

    private static MethodHandle bootstrapHandle()
    {
        // First use resolves InvokeDynamicSupport.bootstrap with findStatic; later calls read the
        // cached handle or error.
        Linkage linked = linkage.get(LINKED_BOOTSTRAP_HANDLE);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_BOOTSTRAP_HANDLE, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()
                ), null);
            }
            catch (ReflectiveOperationException e)
            {
                // Converts the checked reflective exception into a LinkageError so it can be
                // cached and thrown unchecked.
                linked = keep(LINKED_BOOTSTRAP_HANDLE, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_BOOTSTRAP_HANDLE, null, e);
            }
        }
        // Throws the stored error on each call, so a failed resolution is never retried.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // The parameter order matches the arguments given to callSite: lookup, name, type, body
        // handle, then the int 0.
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }
        );
    }

    private static void linkConstructor(ServiceState$1 instance)
    {
        Linkage linked = linkage.get(LINKED_CONSTRUCTOR);
        if (linked == null)
        {
            try
            {
                // Racing threads may both bootstrap, but only the first Linkage kept is used by
                // all callers.
                linked = keep(LINKED_CONSTRUCTOR, callSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        linkConstructorType(),
                        linkConstructor$1(),
                        0
                ), null);
            }
            catch (LinkageError e)
            {
                // Bootstrap failures arrive as BootstrapMethodError, a LinkageError, and are
                // cached in the slot.
                linked = keep(LINKED_CONSTRUCTOR, null, e);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable e)
        {
            // Checked and unchecked throwables from the constructor target pass through unwrapped.
            throw pass(e);
        }
    }

    private static MethodType linkConstructorType()
    {
        // callSite requires the bootstrap's target to have exactly this receiver-first type.
        return MethodType.methodType(
                void.class,
                new Class<?>[] { ServiceState$1.class }
        );
    }

    private static ServiceState linkCreateFromParcel(ServiceState$1 instance, Parcel in)
    {
        Linkage linked = linkage.get(LINKED_CREATE_FROM_PARCEL0);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_CREATE_FROM_PARCEL0, callSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "createFromParcel",
                        linkCreateFromParcelType0(),
                        linkCreateFromParcel$1(),
                        0
                ), null);
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_CREATE_FROM_PARCEL0, null, e);
            }
        }
        try
        {
            // invokeExact needs this precise signature, including the ServiceState cast, to match
            // the target type.
            return (ServiceState) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        }
        catch (Throwable e)
        {
            throw pass(e);
        }
    }

    private static MethodType linkCreateFromParcelType0()
    {
        // Example: (ServiceState$1, Parcel)ServiceState equals linkCreateFromParcelType1's
        // (Parcel)ServiceState plus the receiver that findSpecial adds.
        return MethodType.methodType(
                ServiceState.class,
                new Class<?>[] { ServiceState$1.class, Parcel.class }
        );
    }

    private static ServiceState[] linkNewArray(ServiceState$1 instance, int size)
    {
        Linkage linked = linkage.get(LINKED_NEW_ARRAY1);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_NEW_ARRAY1, callSite(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "newArray",
                        linkNewArrayType1(),
                        linkNewArray$1(),
                        0
                ), null);
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_NEW_ARRAY1, null, e);
            }
        }
        try
        {
            return (ServiceState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        }
        catch (Throwable e)
        {
            throw pass(e);
        }
    }

    private static MethodType linkNewArrayType1()
    {
        return MethodType.methodType(
                ServiceState[].class,
                new Class<?>[] { ServiceState$1.class, int.class }
        );
    }

    /**
     * Calls the init bootstrap with "initializing" and the type below, with no body handle. Its
     * target maps the instance to the value kept in __robo_data__.
     */
    private static Object linkInit(ServiceState$1 instance)
    {
        Linkage linked = linkage.get(LINKED_INIT);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_INIT, callSite(
                        bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        linkInitType()
                ), null);
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_INIT, null, e);
            }
        }
        try
        {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable e)
        {
            throw pass(e);
        }
    }

    private static MethodType linkInitType()
    {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] { ServiceState$1.class }
        );
    }

    private static LinkageError linkageError(ReflectiveOperationException e)
    {
        // A LinkageError cause is reused as is, keeping its precise type.
        if (e.getCause() instanceof LinkageError)
        {
            return (LinkageError) e.getCause();
        }
        // The fallback is IncompatibleClassChangeError, replaced below for access, method and
        // field failures. Example: an IllegalAccessException becomes an IllegalAccessError with
        // the same message, with the exception as its cause when it has none of its own.
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        error = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : error;
        error = e instanceof NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : error;
        error = e instanceof NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : error;
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    private static MethodHandle bootstrapInitHandle()
    {
        Linkage linked = linkage.get(LINKED_BOOTSTRAP_INIT_HANDLE);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_BOOTSTRAP_INIT_HANDLE, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()
                ), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = keep(LINKED_BOOTSTRAP_INIT_HANDLE, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_BOOTSTRAP_INIT_HANDLE, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType()
    {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }
        );
    }

    private static MethodHandle linkConstructor$1()
    {
        Linkage linked = linkage.get(LINKED_CONSTRUCTOR$1);
        if (linked == null)
        {
            try
            {
                // findSpecial with ServiceState$1 as the special caller binds the private method
                // and prepends the receiver, so ()void becomes (ServiceState$1)void, matching
                // linkConstructorType.
                linked = keep(LINKED_CONSTRUCTOR$1, MethodHandles.lookup().findSpecial(
                        ServiceState$1.class,
                        "$$robo$$android_telephony_ServiceState_1$__constructor__",
                        linkConstructorType$1(),
                        ServiceState$1.class
                ), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = keep(LINKED_CONSTRUCTOR$1, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_CONSTRUCTOR$1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkConstructorType$1()
    {
        return MethodType.methodType(
                void.class,
                new Class<?>[] { }
        );
    }

    private static MethodHandle linkCreateFromParcel$1()
    {
        Linkage linked = linkage.get(LINKED_CREATE_FROM_PARCEL1);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_CREATE_FROM_PARCEL1, MethodHandles.lookup().findSpecial(
                        ServiceState$1.class,
                        "$$robo$$android_telephony_ServiceState_1$createFromParcel",
                        linkCreateFromParcelType1(),
                        ServiceState$1.class
                ), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = keep(LINKED_CREATE_FROM_PARCEL1, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_CREATE_FROM_PARCEL1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkCreateFromParcelType1()
    {
        return MethodType.methodType(
                ServiceState.class,
                new Class<?>[] { Parcel.class }
        );
    }

    private static MethodHandle linkNewArray$1()
    {
        Linkage linked = linkage.get(LINKED_NEW_ARRAY2);
        if (linked == null)
        {
            try
            {
                linked = keep(LINKED_NEW_ARRAY2, MethodHandles.lookup().findSpecial(
                        ServiceState$1.class,
                        "$$robo$$android_telephony_ServiceState_1$newArray",
                        linkNewArrayType2(),
                        ServiceState$1.class
                ), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = keep(LINKED_NEW_ARRAY2, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_NEW_ARRAY2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkNewArrayType2()
    {
        return MethodType.methodType(
                ServiceState[].class,
                new Class<?>[] { int.class }
        );
    }

    /*######################################## FOUNDATION ##########################################*/

    private static final class Linkage
    {
        /**
         * Exactly one of these is supplied by keep: the value when linking worked, the error when
         * it failed.
         */
        final Object value; final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value; this.error = error;
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }
    }

    /**
     * The indexes 0 through 8 name the slots, and linkages sizes the array, so a new slot must use
     * an unused index and raise linkages.
     */
    private static final int
            LINKED_BOOTSTRAP_HANDLE = 1,
            LINKED_CONSTRUCTOR = 0,
            LINKED_CREATE_FROM_PARCEL0 = 3,
            LINKED_NEW_ARRAY1 = 5,
            LINKED_INIT = 7,
            LINKED_BOOTSTRAP_INIT_HANDLE = 8,
            LINKED_CONSTRUCTOR$1 = 2,
            LINKED_CREATE_FROM_PARCEL1 = 4,
            LINKED_NEW_ARRAY2 = 6,
            linkages = 9;

    /**
     * Shared across all instances; a null entry marks a slot that has not been linked yet.
     */
    private static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<Linkage>(linkages);

    private static Object callSite(MethodHandle bootstrap, Object... parameters)
    {
        try
        {
            // The bootstrap receives the parameters in order; index 2 is the call-site MethodType
            // in each call made here.
            Object made = bootstrap.invokeWithArguments(parameters);
            // A wrong result type or target type raises a runtime exception that is wrapped in
            // BootstrapMethodError below; Errors escape as they are.
            if (!(made instanceof CallSite))
            {
                throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(parameters[2]))
            {
                throw new WrongMethodTypeException();
            }
            return made;
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new BootstrapMethodError(e);
        }
    }

    private static Object constant(MethodHandle bootstrap, Object...  parameters)
    {
        try
        {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new BootstrapMethodError(e);
        }
    }

    private static Linkage keep(int linking, Object created, LinkageError error)
    {
        // Only the first Linkage to fill an empty slot is stored, and the read-back makes every
        // racing caller use that same one.
        linkage.compareAndSet(linking, null, new Linkage(created, error));
        return linkage.get(linking);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        // The erased, unchecked cast converts nothing. Declaring RuntimeException as the return
        // type lets call sites write throw pass(e) as a terminating statement.
        throw (T) thrown;
    }
}
