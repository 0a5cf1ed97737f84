/*
 * Wraps one callback notification as a Runnable that tells a Call.Callback a call's canned text
 * responses have loaded, passing the stored call and response list to onCannedTextResponsesLoaded.
 * The four-argument constructor stores its arguments in fields. It then runs $$robo$init, which
 * fills __robo_data__ through an "initializing" call site, and passes the same arguments through a
 * "__constructor__" call site whose target is the empty private method. run() goes through a "run"
 * call site whose target is the private method that invokes the callback. Every call site and
 * method handle is linked lazily and cached in a static seven-cell Linkage array shared by all
 * instances, so a linking error is stored and rethrown on later calls.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public
class Call$5
    implements
    Runnable,
    ShadowedObject
{

    /**
     * Target of the constructor call site, bound in cell 2. Its body is empty because the
     * constructor has already assigned every field before that call site is reached.
     */
    private
    void
    $$robo$$android_telecom_Call_5$__constructor__(
        Call outer,
        Call.Callback callback,
        Call call,
        List cannedTextResponses)
    {
    }


    /**
     * Reached only through the run call site in cell 3, and it reads the fields. It therefore
     * needs an instance built with the four-argument constructor, because the no-argument one
     * leaves callback null and this call would throw NullPointerException.
     */
    private final
    void
    $$robo$$android_telecom_Call_5$run()
    {
        callback.onCannedTextResponsesLoaded(
            call, cannedTextResponses);
    }


    private
    void
    __constructor__(
        Call outer,
        Call.Callback callback,
        Call call,
        List cannedTextResponses)
    {

        $$robo$$android_telecom_Call_5$__constructor__( outer , callback , call , cannedTextResponses );

    }

    /**
     * The listener notified by run. The Call handed to it is the separate call field, not outer.
     */
    Call.Callback callback;

    Call call;

    List cannedTextResponses;

    Call outer;

    /**
     * Fields are assigned first so that the init and constructor call sites, and anything they
     * reach, see a fully populated object. The same four arguments are then forwarded to
     * constructorSite.
     */
    Call$5(
        Call outer,
        Call.Callback callback,
        Call call,
        List cannedTextResponses)
    {
        super();
        {
            this.outer=outer;
            this.callback=callback;
            this.call=call;
            this.cannedTextResponses=cannedTextResponses;
            
            // Runs before constructorSite, so __robo_data__ is already filled when the constructor
            // call site executes.
            $$robo$init();
            {
                constructorSite( /*this*/this, outer, callback, call, cannedTextResponses);
            }
        }
        
    }

    /**
     * Dispatches through the cached run call site instead of calling the private implementation
     * directly, so whatever target that call site holds is what actually runs.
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
     * Sets up only __robo_data__ and leaves callback, call, cannedTextResponses and outer null.
     */
    public
    Call$5()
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
        // Because of the null check, a second call keeps the existing value instead of obtaining
        // another from initSite.
        if (null == __robo_data__) {
            __robo_data__ = initSite( /*this*/this );
        }
        
    }

    /**
     * Filled by the initializing call site and returned by $$robo$getData. Being transient, it is
     * left out of Java serialization.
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
         * Holds one cell per lazily linked item: 0 constructor site, 1 bootstrap handle, 2
         * constructor implementation, 3 run site, 4 run implementation, 5 init site, 6 init
         * bootstrap handle. Being static, the cells are shared by every instance.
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

            // Only the first writer for a cell wins. If two threads link the same cell at once,
            // the loser's Linkage is dropped and both return the stored one, so every caller uses
            // a single call site or handle.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
            
        }

        Object get()
        {

            // A cached error is rethrown on every call, so a cell that failed to link never
            // retries.
            if (error != null) throw error;
            return value;
            
        }

        /**
         * Expects args as lookup, name and MethodType, followed by any extra bootstrap values, and
         * passes them all to the bootstrap handle. The result must be a CallSite whose target type
         * equals args[2]; for run that is (Call$5)void. Errors propagate unchanged, while the
         * ClassCastException, the WrongMethodTypeException and any other exception are wrapped in
         * BootstrapMethodError, so callers catching LinkageError can cache them.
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
         * Turns a lookup failure into the matching LinkageError. A NoSuchMethodException with
         * message m becomes NoSuchMethodError(m), IllegalAccessException becomes
         * IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. A LinkageError already carried as the cause is
         * returned as is.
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

            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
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
     * Links cell 0 on first use with the name "__constructor__", the five-argument site type, the
     * private constructor handle and a trailing 0. Failures from bootstrapHandle or
     * constructorHandle surface here as LinkageError and are cached in cell 0 as well.
     */
    private static
    void
    constructorSite(Call$5 instance, Call outer, Call.Callback callback, Call call, List cannedTextResponses)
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

        // invokeExact needs the argument and return types to equal constructorType exactly,
        // (Call$5, Call, Call.Callback, Call, List)void. Any mismatch throws
        // WrongMethodTypeException.
        try { ((CallSite) linkage0.get())
            .getTarget().invokeExact(instance, outer, callback, call, cannedTextResponses);
        } catch (Throwable t) {
          // Anything thrown by the target reaches the caller unwrapped. The throw keyword only
          // satisfies the compiler, since pass never returns.
          throw Linkage.pass(t);
        }


    }

    private static
    MethodHandle
    bootstrapHandle()
    {

        // Looks up the static InvokeDynamicSupport.bootstrap with bootstrapType and caches the
        // handle in cell 1. Reflective failures are converted by Linkage.failure before they are
        // cached.
        Linkage linkage1 = Linkage.cells.get( 1 );

        if (linkage1 == null) {
            try {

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
        // Parameter order must match the values that site passes: lookup, name, site type,
        // implementation handle and the int.
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static
    MethodType
    constructorType()
    {
        // The receiver comes first because the call site target is invoked with the instance as
        // its first argument.
        return MethodType.methodType(void.class,
            Call$5.class, Call.class, Call.Callback.class, Call.class, List.class);
    }

    private static
    MethodHandle
    constructorHandle()
    {

        Linkage linkage2 = Linkage.cells.get( 2 );

        if (linkage2 == null) {
            try {

                // findSpecial with Call$5 as the special caller binds the private method
                // non-virtually and prepends the receiver. The handle's type is
                // constructorImplType with Call$5 added in front, which equals constructorType.
                linkage2 = Linkage.keep(
                    2, MethodHandles.lookup().findSpecial(Call$5.class,
                    "$$robo$$android_telecom_Call_5$__constructor__", constructorImplType(),
                    Call$5.class), null);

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
        return MethodType.methodType(void.class,
            Call.class, Call.Callback.class, Call.class, List.class);
    }

    private static
    void
    runSite(Call$5 instance)
    {


        Linkage linkage3 = Linkage.cells.get( 3 );

        if (linkage3 == null) {
            try {

                // Uses the same bootstrap as the constructor site, but with the name "run" and the
                // run implementation handle.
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
            Call$5.class);
    }

    private static
    MethodHandle
    runImplHandle()
    {

        Linkage linkage4 = Linkage.cells.get( 4 );

        if (linkage4 == null) {
            try {

                linkage4 = Linkage.keep(
                    4, MethodHandles.lookup().findSpecial(Call$5.class,
                    "$$robo$$android_telecom_Call_5$run", runImplType(),
                    Call$5.class), null);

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
        // The parameter list is empty; findSpecial adds the Call$5 receiver, giving (Call$5)void
        // to match runSiteType.
        return MethodType.methodType(void.class);
    }

    private static
    Object
    initSite(Call$5 instance)
    {


        // Cell 5 uses the three-parameter bootstrapInit, so only the lookup, the name
        // "initializing" and the site type are passed, making args[2] equal to (Call$5)Object.
        Linkage linkage5 = Linkage.cells.get( 5 );

        if (linkage5 == null) {
            try {

                linkage5 = Linkage.keep(
                    5, Linkage.site(initBootstrapHandle(),
                    MethodHandles.lookup(), "initializing", initSiteType()), null);

            } catch (LinkageError e) {
                linkage5 = Linkage.keep(5, null, e);
            }
        }

        // The Object cast makes the call's return type match the site type exactly, which
        // invokeExact requires.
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
            Call$5.class);
    }

}
