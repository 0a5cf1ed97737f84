/*
 * Supplies the Parcelable.Creator for PreciseDataConnectionState, but createFromParcel and
 * newArray do not run their bodies directly: each is dispatched through a CallSite obtained from
 * Robolectric's InvokeDynamicSupport bootstrap methods. Each real body sits in a private method. A
 * findSpecial handle to that method is passed to the bootstrap, and the returned call site's
 * target is invoked with the instance and the arguments. Construction first fills per-instance
 * data through a separate init bootstrap, then invokes the constructor call site. Handles and call
 * sites are resolved lazily and cached per class in a static AtomicReferenceArray of Linkage
 * slots, where a failed lookup is stored as an error and rethrown on every later use.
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
 * Also implements ShadowedObject, whose $$robo$getData accessor exposes the per-instance data that
 * construction fills in.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class PreciseDataConnectionState$1 implements Parcelable.Creator<PreciseDataConnectionState>,
        ShadowedObject
{
    /**
     * Set by $$robo$init from the init call site's result; transient keeps it out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    /*######################################## CONSTRUCTORS ########################################*/

    PreciseDataConnectionState$1()
    {
        // Init runs first, so __robo_data__ is already set when the linked constructor target is
        // invoked with this instance.
        $$robo$init();
        linkConstructor(this);
    }

    /*##################################### SHADOW CONSTRUCTORS ####################################*/

    private void __constructor__()
    {
        $$robo$$android_telephony_PreciseDataConnectionState_1$__constructor__();
    }

    private void $$robo$$android_telephony_PreciseDataConnectionState_1$__constructor__()
    {
    }

    /*######################################## MEMBER ACCESS #######################################*/

    @Override
    public PreciseDataConnectionState createFromParcel(Parcel in)
    {
        // Goes through the cached createFromParcel call site instead of calling the private body;
        // anything the target throws reaches the caller unchanged through pass.
        return linkCreateFromParcel(this, in);
    }

    /**
     * Body reached through the call site: builds the state from the parcel, passing null as the
     * constructor's second argument. Its handle is resolved by linkCreateFromParcel$1.
     */
    private final PreciseDataConnectionState $$robo$$android_telephony_PreciseDataConnectionState_1$createFromParcel(Parcel in)
    {
        return new PreciseDataConnectionState(
                in,
                null
        );
    }

    @Override
    public PreciseDataConnectionState[] newArray(int size)
    {
        // Same dispatch pattern as createFromParcel, using the call site cached in the newArray
        // slot.
        return linkNewArray(this, size);
    }

    private final PreciseDataConnectionState[] $$robo$$android_telephony_PreciseDataConnectionState_1$newArray(int size)
    {
        // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException,
        // which pass lets through to the newArray caller as is.
        return new PreciseDataConnectionState[size];
    }

    /*################################## INSTRUMENTATION DATA ######################################*/

    protected void $$robo$init()
    {
        // The guard links and runs init at most once per instance while the field holds a non-null
        // result.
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
        // Reads the cached handle to InvokeDynamicSupport.bootstrap; the first use resolves it
        // with findStatic and stores either the handle or the failure.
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
                // Reflective failures are turned into the matching LinkageError, so a failed slot
                // holds an Error that Linkage.get can throw without a checked declaration.
                linked = keep(LINKED_BOOTSTRAP_HANDLE, null, linkageError(e));
            }
            catch (LinkageError e)
            {
                linked = keep(LINKED_BOOTSTRAP_HANDLE, null, e);
            }
        }
        // Rethrows the cached error on every call; a failed lookup is not retried.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        // The five parameters are lookup, member name, call-site type, handle to the real body,
        // and an int. The link methods pass them in that order, with 0 as the int.
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }
        );
    }

    private static void linkConstructor(PreciseDataConnectionState$1 instance)
    {
        Linkage linked = linkage.get(LINKED_CONSTRUCTOR);
        if (linked == null)
        {
            try
            {
                // Two threads racing here may each build a call site, but keep stores only the
                // first, and both then invoke that one.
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
                // callSite reports bootstrap failures as BootstrapMethodError, which is a
                // LinkageError, so they are cached here like any other link failure.
                linked = keep(LINKED_CONSTRUCTOR, null, e);
            }
        }
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable e)
        {
            // pass rethrows the target's throwable unwrapped, checked ones included.
            throw pass(e);
        }
    }

    private static MethodType linkConstructorType()
    {
        // Receiver-first type. callSite rejects any call site whose target type differs from this
        // one.
        return MethodType.methodType(
                void.class,
                new Class<?>[] { PreciseDataConnectionState$1.class }
        );
    }

    private static PreciseDataConnectionState linkCreateFromParcel(PreciseDataConnectionState$1 instance, Parcel in)
    {
        // Same lazy link-then-invoke sequence as linkConstructor, in the createFromParcel slot,
        // with the instance and parcel as arguments.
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
            return (PreciseDataConnectionState) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        }
        catch (Throwable e)
        {
            throw pass(e);
        }
    }

    private static MethodType linkCreateFromParcelType0()
    {
        // Example: the type (PreciseDataConnectionState$1, Parcel)PreciseDataConnectionState is
        // the (Parcel) type from linkCreateFromParcelType1 with the receiver that findSpecial
        // prepends, so the body handle fits this call site.
        return MethodType.methodType(
                PreciseDataConnectionState.class,
                new Class<?>[] { PreciseDataConnectionState$1.class, Parcel.class }
        );
    }

    private static PreciseDataConnectionState[] linkNewArray(PreciseDataConnectionState$1 instance, int size)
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
            // invokeExact requires this exact static signature; the cast to
            // PreciseDataConnectionState[] is part of it.
            return (PreciseDataConnectionState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        }
        catch (Throwable e)
        {
            throw pass(e);
        }
    }

    private static MethodType linkNewArrayType1()
    {
        return MethodType.methodType(
                PreciseDataConnectionState[].class,
                new Class<?>[] { PreciseDataConnectionState$1.class, int.class }
        );
    }

    /**
     * Uses the three-argument init bootstrap with the name "initializing" and no body handle. Its
     * target takes the instance and returns the object stored in __robo_data__.
     */
    private static Object linkInit(PreciseDataConnectionState$1 instance)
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
                new Class<?>[] { PreciseDataConnectionState$1.class }
        );
    }

    private static LinkageError linkageError(ReflectiveOperationException e)
    {
        // A cause that is already a LinkageError is returned directly, so its original type
        // survives.
        if (e.getCause() instanceof LinkageError)
        {
            return (LinkageError) e.getCause();
        }
        // Starts from IncompatibleClassChangeError, and the next three lines override it for
        // specific exception types. Example: a NoSuchMethodException with no cause becomes a
        // NoSuchMethodError with the same message, and that exception becomes its cause.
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
                // Using findSpecial with this class as the special caller reaches the private
                // method and adds the receiver as the first parameter, so ()void becomes
                // (PreciseDataConnectionState$1)void, matching linkConstructorType.
                linked = keep(LINKED_CONSTRUCTOR$1, MethodHandles.lookup().findSpecial(
                        PreciseDataConnectionState$1.class,
                        "$$robo$$android_telephony_PreciseDataConnectionState_1$__constructor__",
                        linkConstructorType$1(),
                        PreciseDataConnectionState$1.class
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
                        PreciseDataConnectionState$1.class,
                        "$$robo$$android_telephony_PreciseDataConnectionState_1$createFromParcel",
                        linkCreateFromParcelType1(),
                        PreciseDataConnectionState$1.class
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
                PreciseDataConnectionState.class,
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
                        PreciseDataConnectionState$1.class,
                        "$$robo$$android_telephony_PreciseDataConnectionState_1$newArray",
                        linkNewArrayType2(),
                        PreciseDataConnectionState$1.class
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
                PreciseDataConnectionState[].class,
                new Class<?>[] { int.class }
        );
    }

    /*######################################## FOUNDATION ##########################################*/

    private static final class Linkage
    {
        /**
         * keep always passes one of these as null: the value on success, the error on failure.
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
     * These are slot indexes into linkage, 0 through 8, and linkages is the array length. A new
     * slot needs a unique index and a larger linkages.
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
     * Static, so every instance shares it. A null slot means that entry has not been linked yet.
     */
    private static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<Linkage>(linkages);

    private static Object callSite(MethodHandle bootstrap, Object... parameters)
    {
        try
        {
            // parameters[2] is the expected call-site MethodType in every call made here, and it
            // is compared with the target type below.
            Object made = bootstrap.invokeWithArguments(parameters);
            // A non-CallSite result or a type mismatch throws a runtime exception, which the catch
            // below wraps in BootstrapMethodError; Errors from the bootstrap propagate unwrapped.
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
        // compareAndSet fills only an empty slot, so the first stored Linkage wins. Reading the
        // slot back returns that winner, which may not be the one just built.
        linkage.compareAndSet(linking, null, new Linkage(created, error));
        return linkage.get(linking);
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        // The cast to T is erased and unchecked, so nothing is converted. The RuntimeException
        // return type exists only so callers can write throw pass(e) and the compiler sees that
        // path end.
        throw (T) thrown;
    }
}
