/*
 * Wraps one callback notification as a Runnable that reports a changed video call to a
 * Call.Callback by calling onVideoCallChanged with the stored call and VideoCall. The
 * four-argument constructor saves its arguments in fields. It then runs $$robo$init, which fills
 * __robo_data__ once through an "initializing" call site, and forwards the arguments to a
 * "__constructor__" call site bound to an empty private method. run() reaches the callback only
 * through a "run" call site bound to a private implementation. The bootstrap handles,
 * implementation handles and call sites are resolved on first use and cached in a static
 * seven-cell Linkage array shared across instances, where a linking error is also kept and
 * rethrown on later calls.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public
class Call$6
    implements
    Runnable,
    ShadowedObject
{

    /**
     * Bound in cell 2 as the constructor call site's target. Nothing happens here, since the
     * fields were set directly in the constructor beforehand.
     */
    private
    void
    $$robo$$android_telecom_Call_6$__constructor__(
        Call outer,
        Call.Callback callback,
        Call call,
        InCallService.VideoCall videoCall)
    {
    }


    /**
     * Runs only via the cell 3 call site. If the object came from the no-argument constructor,
     * callback is still null and this call throws NullPointerException.
     */
    private final
    void
    $$robo$$android_telecom_Call_6$run()
    {
        callback.onVideoCallChanged(call, videoCall);
    }


    private
    void
    __constructor__(
        Call outer,
        Call.Callback callback,
        Call call,
        InCallService.VideoCall videoCall)
    {

        $$robo$$android_telecom_Call_6$__constructor__( outer , callback , call , videoCall );

    }

    Call.Callback callback;

    Call call;

    /**
     * Passed unchanged to the callback as the new video call and not inspected here, so a null
     * value reaches onVideoCallChanged as null.
     */
    InCallService.VideoCall videoCall;

    Call outer;

    /**
     * Assigning the fields before $$robo$init and constructorSite means code reached through those
     * call sites sees them set. The four arguments are then passed on unchanged.
     */
    Call$6(
        Call outer,
        Call.Callback callback,
        Call call,
        InCallService.VideoCall videoCall)
    {
        super();
        {
            this.outer=outer;
            this.callback=callback;
            this.call=call;
            this.videoCall=videoCall;
            
            // Must come before constructorSite so that __robo_data__ exists before the constructor
            // call site runs.
            $$robo$init();
            {
                constructorSite( /*this*/this, outer, callback, call, videoCall);
            }
        }
        
    }

    /**
     * Goes through the cached run call site rather than the private method, so whichever target
     * that call site holds is the code that runs.
     */
    public
    void
    run()
    {
        {
            runSite( /*this*/this );
        }
        
    }


    /**
     * Initializes only __robo_data__; the other fields stay null.
     */
    public
    Call$6()
    {
        super();
        {
            
            $$robo$init();
        }
        
    }


    protected
    void
    $$robo$init()
    {
        // The guard leaves an existing value in place, so calling this twice requests data from
        // initSite only once.
        if (null == __robo_data__) {
            __robo_data__ = initSite( /*this*/this );
        }
        
    }

    /**
     * Holds whatever the initializing call site returns; $$robo$getData exposes it, and transient
     * excludes it from Java serialization.
     */
    public transient Object __robo_data__;

    public
    Object
    $$robo$getData()
    {
        return __robo_data__;
    }

    // Caches each linked call site or method handle, or the error from linking it, by cell index.
    private static
    final class Linkage
    {

        /**
         * Cell indexes are fixed by the lookup methods: 0 constructor site, 1 and 6 the two
         * bootstrap handles, 2 and 4 the private implementation handles, 3 run site, 5 init site.
         */
        static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {

            this.value = value;
            this.error = error;
            
        }

        static Linkage keep(int index, Object value, LinkageError error)
        {

            // compareAndSet from null means a concurrent second linker cannot overwrite the stored
            // entry, and re-reading the cell returns whichever Linkage won.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
            
        }

        Object get()
        {

            // An entry with an error never yields its value, so every later use of that cell fails
            // with the same error object.
            if (error != null) throw error;
            return value;
            
        }

        /**
         * args[2] is the requested site type, which the returned target must equal; for the
         * constructor site that is (Call$6, Call, Call.Callback, Call,
         * InCallService.VideoCall)void. Anything other than an Error, including the two checks'
         * own exceptions, becomes a BootstrapMethodError so callers can cache it as a
         * LinkageError.
         */
        static Object site(MethodHandle handle, Object... args)
        {

            try {
              Object site = handle.invokeWithArguments(args);
              if (!(site instanceof CallSite))
                throw new ClassCastException();
              if (!((CallSite) site).getTarget().type()
                    .equals(args[2]))
                throw new WrongMethodTypeException();
              return site;
            } catch (Error e) {
              throw e;
            } catch (Throwable t) {
              throw new BootstrapMethodError(t);
            }
            
        }

        static Object constant(MethodHandle handle, Object... args)
        {

            try {
              if (handle.type().parameterCount() < 2 ||
                  handle.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
              return MethodHandles.identity((Class<?>) args[2])
                  .invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
              throw e;
            } catch (Throwable t) {
              throw new BootstrapMethodError(t);
            }
            
        }

        /**
         * Maps reflective lookup exceptions to their LinkageError counterparts while keeping the
         * message; for example, IllegalAccessException "m" becomes IllegalAccessError("m").
         * Unrecognized types fall back to IncompatibleClassChangeError, and a LinkageError found
         * as the cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException cause)
        {

            if (cause.getCause() instanceof LinkageError)
              return (LinkageError) cause.getCause();

            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
              failure = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
              failure = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
              failure = new NoSuchFieldError(cause.getMessage());

            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
            
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {

            throw (T) t;
            
        }

    }

    /**
     * On the first call, cell 0 is linked with the name "__constructor__", constructorType, the
     * private constructor handle and the int 0. Because bootstrapHandle and constructorHandle run
     * inside the try, their cached errors are stored in cell 0 too.
     */
    private static
    void
    constructorSite(Call$6 instance, Call outer, Call.Callback callback, Call call, InCallService.VideoCall videoCall)
    {


        Linkage linkage0 = Linkage.cells.get( 0 );

        if (linkage0 == null) {
            try {

                linkage0 = Linkage.keep(
                    0, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "__constructor__", constructorType(),
                    constructorHandle(), 0), null);

            } catch (LinkageError e) {
                linkage0 = Linkage.keep(0, null, e);
            }
        }

        // invokeExact checks the static types of these arguments against the target's type
        // exactly, so each argument is declared with the type listed in constructorType.
        try { ((CallSite) linkage0.get())
            .getTarget().invokeExact(instance, outer, callback, call, videoCall);
        } catch (Throwable t) {
          // Rethrows the target's exception unwrapped; pass never returns, and the throw keeps the
          // compiler satisfied.
          throw Linkage.pass(t);
        }


    }

    private static
    MethodHandle
    bootstrapHandle()
    {

        Linkage linkage1 = Linkage.cells.get( 1 );

        if (linkage1 == null) {
            try {

                // Binds the static InvokeDynamicSupport.bootstrap method as cell 1, shared by the
                // constructor and run sites.
                linkage1 = Linkage.keep(
                    1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                    "bootstrap", bootstrapType()), null);

            } catch (ReflectiveOperationException e) {
                linkage1 = Linkage.keep(
                    1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage1 = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage1.get();

    }

    private static
    MethodType
    bootstrapType()
    {
        // Matches the five values that site passes to this bootstrap: lookup, name, site type,
        // implementation handle and int.
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static
    MethodType
    constructorType()
    {
        return MethodType.methodType(void.class,
            Call$6.class, Call.class, Call.Callback.class, Call.class, InCallService.VideoCall.class);
    }

    private static
    MethodHandle
    constructorHandle()
    {

        Linkage linkage2 = Linkage.cells.get( 2 );

        if (linkage2 == null) {
            try {

                // A findSpecial lookup with Call$6 as the special caller returns a non-virtual
                // handle whose first parameter is the receiver, so its type becomes
                // constructorType.
                linkage2 = Linkage.keep(
                    2, MethodHandles.lookup().findSpecial(Call$6.class,
                    "$$robo$$android_telecom_Call_6$__constructor__", constructorImplType(),
                    Call$6.class), null);

            } catch (ReflectiveOperationException e) {
                linkage2 = Linkage.keep(
                    2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage2 = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) linkage2.get();

    }

    private static
    MethodType
    constructorImplType()
    {
        // Omits the receiver, which findSpecial prepends.
        return MethodType.methodType(void.class,
            Call.class, Call.Callback.class, Call.class, InCallService.VideoCall.class);
    }

    private static
    void
    runSite(Call$6 instance)
    {


        Linkage linkage3 = Linkage.cells.get( 3 );

        if (linkage3 == null) {
            try {

                // Same bootstrap as cell 0, linked under the name "run" with the run
                // implementation handle.
                linkage3 = Linkage.keep(
                    3, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "run", runSiteType(),
                    runImplHandle(), 0), null);

            } catch (LinkageError e) {
                linkage3 = Linkage.keep(3, null, e);
            }
        }

        try { ((CallSite) linkage3.get())
            .getTarget().invokeExact(instance);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }


    }

    private static
    MethodType
    runSiteType()
    {
        return MethodType.methodType(void.class,
            Call$6.class);
    }

    private static
    MethodHandle
    runImplHandle()
    {

        Linkage linkage4 = Linkage.cells.get( 4 );

        if (linkage4 == null) {
            try {

                linkage4 = Linkage.keep(
                    4, MethodHandles.lookup().findSpecial(Call$6.class,
                    "$$robo$$android_telecom_Call_6$run", runImplType(),
                    Call$6.class), null);

            } catch (ReflectiveOperationException e) {
                linkage4 = Linkage.keep(
                    4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage4 = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) linkage4.get();

    }

    private static
    MethodType
    runImplType()
    {
        // The receiver added by findSpecial turns this into (Call$6)void, equal to runSiteType as
        // site requires.
        return MethodType.methodType(void.class);
    }

    private static
    Object
    initSite(Call$6 instance)
    {


        Linkage linkage5 = Linkage.cells.get( 5 );

        if (linkage5 == null) {
            try {

                // Links through bootstrapInit, passing only the lookup, "initializing" and
                // (Call$6)Object, with no implementation handle.
                linkage5 = Linkage.keep(
                    5, Linkage.site(initBootstrapHandle(),
                    MethodHandles.lookup(), "initializing", initSiteType()), null);

            } catch (LinkageError e) {
                linkage5 = Linkage.keep(5, null, e);
            }
        }

        // Casting to Object keeps the invocation's return type identical to the site type, as
        // invokeExact demands.
        try { return (Object) ((CallSite) linkage5.get())
            .getTarget().invokeExact(instance);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }


    }

    private static
    MethodHandle
    initBootstrapHandle()
    {

        Linkage linkage6 = Linkage.cells.get( 6 );

        if (linkage6 == null) {
            try {

                linkage6 = Linkage.keep(
                    6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                    "bootstrapInit", initBootstrapType()), null);

            } catch (ReflectiveOperationException e) {
                linkage6 = Linkage.keep(
                    6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage6 = Linkage.keep(6, null, e);
            }
        }

        return (MethodHandle) linkage6.get();

    }

    private static
    MethodType
    initBootstrapType()
    {
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static
    MethodType
    initSiteType()
    {
        return MethodType.methodType(Object.class,
            Call$6.class);
    }

}
