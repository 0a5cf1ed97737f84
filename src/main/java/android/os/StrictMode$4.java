/*
 * Keeps one StrictMode.AndroidBlockGuardPolicy per thread, with the constructor body, the factory
 * and per-instance setup each reached through a call site linked by InvokeDynamicSupport instead
 * of a direct call. Construction asks the initializing site for __robo_data__ before running the
 * constructor site. The first get on a thread goes through the initialValue site to the private
 * body that builds the policy. All links live in the nested Linkage's static array, filled lazily
 * and shared by all instances. A lookup or bootstrap failure is cached there and rethrown
 * unchanged on every later attempt.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Per-thread {@link StrictMode.AndroidBlockGuardPolicy}, instrumented by Robolectric so calls dispatch through invokedynamic sites. */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StrictMode$4 extends ThreadLocal<StrictMode.AndroidBlockGuardPolicy> implements ShadowedObject {
    /**
     * Empty body that constructorHandle binds and the constructor site receives as its target
     * handle.
     */
    private void $$robo$$android_os_StrictMode_4$__constructor__() { }
    /**
     * Factory body reached through initialValueHandle; it builds a new policy, passing 0 to its
     * constructor, each time ThreadLocal needs a first value for a thread.
     */
    private final StrictMode.AndroidBlockGuardPolicy $$robo$$android_os_StrictMode_4$initialValue() {
        return new StrictMode.AndroidBlockGuardPolicy(0);
    }
    /**
     * The order matters: $$robo$init fills __robo_data__ before invokeConstructor runs the
     * constructor site's target.
     */
    private void __constructor__(){$$robo$$android_os_StrictMode_4$__constructor__();}StrictMode$4(){$$robo$init();invokeConstructor(this/*android.os.StrictMode$4*/);}
    /**
     * Delegates ThreadLocal's factory to the initialValue call site rather than calling the
     * private body.
     */
    @Override
    protected StrictMode.AndroidBlockGuardPolicy initialValue(){return invokeInitialValue(this/*android.os.StrictMode$4*/);}
    /**
     * Object obtained from the initializing site for this instance; transient, so default
     * serialization leaves it out.
     */
    public transient Object __robo_data__;
    protected void $$robo$init() {
	// Only an empty field is filled, so repeated calls keep the first non-null result.
	if (__robo_data__ == null) {
	    __robo_data__ = invokeInitializing(this/*android.os.StrictMode$4*/);
	}
    }
    /**
     * Exposes the value stored by $$robo$init; null until that has stored a non-null result.
     */
    public Object $$robo$getData() { return __robo_data__; }
    
    
    
    /**
     * First use builds cell 0 by calling bootstrap with lookup, "__constructor__", type
     * (StrictMode$4)void, the constructor body handle and 0; each call then invokes the stored
     * site's target on self.
     */
    private static void invokeConstructor (StrictMode$4 self) {
        Linkage site$ = Linkage.cells.get(0);
        // Errors from bootstrapHandle, constructorHandle or site are all LinkageErrors and are
        // cached in cell 0, so construction keeps failing with the same error.
        if (site$ == null)
            try { site$ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(0, null, error$); }
        // The statement form fixes the invokeExact type at (StrictMode$4)void; pass rethrows
        // whatever the target throws without wrapping it.
        try { ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    /**
     * Cell 1 caches the five-parameter bootstrap used by both the constructor and the initialValue
     * sites.
     */
    private static MethodHandle bootstrapHandle () {
        Linkage site$ = Linkage.cells.get(1);
        if (site$ == null) try {
            // A reflective failure is turned into the matching LinkageError before caching, so
            // every caller sees a LinkageError rather than a checked exception.
            site$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(1, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(1, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    /**
     * findStatic needs this exact type: Lookup, String, MethodType, MethodHandle and int in,
     * CallSite out.
     */
    private static MethodType bootstrapType () {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    
    private static MethodType constructorType () {
        return MethodType.methodType(void.class, StrictMode$4.class);
    }
    
    /**
     * findSpecial with StrictMode$4 as the special caller yields a handle to this class's private
     * body, with no override lookup; the lookup made inside the class has the private access this
     * needs.
     */
    private static MethodHandle constructorHandle () {
       Linkage site$ = Linkage.cells.get(2);
        if (site$ == null) try {
            // noArgsVoidType leaves out the receiver, which findSpecial prepends, giving
            // (StrictMode$4)void to match constructorType.
            site$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$4.class, "$$robo$$android_os_StrictMode_4$__constructor__", noArgsVoidType(), StrictMode$4.class), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(2, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(2, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    private static MethodType noArgsVoidType () {
        return MethodType.methodType(void.class);
    }
    
    /**
     * Builds cell 3 the same way as cell 0, but with name "initialValue" and type
     * (StrictMode$4)AndroidBlockGuardPolicy.
     */
    private static StrictMode.AndroidBlockGuardPolicy invokeInitialValue (StrictMode$4 self) {
        Linkage site$ = Linkage.cells.get(3);
        if (site$ == null)
            try { site$ = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initialValue", initialValueType(), initialValueHandle(), 0), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(3, null, error$); }
        // The cast to AndroidBlockGuardPolicy sets the return type invokeExact checks; it has to
        // match initialValueType, or the call throws WrongMethodTypeException.
        try { return (StrictMode.AndroidBlockGuardPolicy) ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    private static MethodType initialValueType () {
        return MethodType.methodType(StrictMode.AndroidBlockGuardPolicy.class, StrictMode$4.class);
    }
    
    /**
     * Caches in cell 4 a direct handle to the private factory body, passed to the bootstrap as the
     * site's target handle.
     */
    private static MethodHandle initialValueHandle () {
       Linkage site$ = Linkage.cells.get(4);
        if (site$ == null) try {
            // With the receiver prepended, the handle type becomes
            // (StrictMode$4)AndroidBlockGuardPolicy, equal to initialValueType.
            site$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$4.class, "$$robo$$android_os_StrictMode_4$initialValue", noArgsPolicyType(), StrictMode$4.class), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(4, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(4, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    private static MethodType noArgsPolicyType () {
        return MethodType.methodType(StrictMode.AndroidBlockGuardPolicy.class);
    }
    
    /**
     * Builds cell 5 from bootstrapInit using only lookup, "initializing" and (StrictMode$4)Object,
     * with no target handle, and returns the site's result for self.
     */
    private static Object invokeInitializing (StrictMode$4 self) {
        Linkage site$ = Linkage.cells.get(5);
        if (site$ == null)
            try { site$ = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(5, null, error$); }
        // The (Object) cast keeps the exact call type equal to initializingType.
        try { return (Object) ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    /**
     * Cell 6 caches bootstrapInit; its three-parameter type in initBootstrapType must match for
     * findStatic to succeed.
     */
    private static MethodHandle initHandle () {
        Linkage site$ = Linkage.cells.get(6);
        if (site$ == null) try {
            site$ = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(6, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(6, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    private static MethodType initBootstrapType () {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType initializingType () {
        return MethodType.methodType(Object.class, StrictMode$4.class);
    }
    
    /**
     * Array-backed cache of link results indexed 0 to 6: constructor site, bootstrap, constructor
     * body, initialValue site, initialValue body, initializing site, bootstrapInit.
     */
    private static final class Linkage {
        /**
         * One static array per class, so all instances and threads share each link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        
        Linkage (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * The first entry stored at index wins; a racing thread's own result is dropped and it
         * returns the stored entry, so all callers use one link.
         */
        static Linkage keep (int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A cached error is thrown again on every call, so a failed link stays failed.
         */
        Object get () {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Invokes the bootstrap with args, and rejects a result that is not a CallSite or whose
         * target type differs from args[2], the site type. Non-Error failures are wrapped in
         * BootstrapMethodError so the callers' LinkageError handlers cache them.
         */
        static Object site (MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (! (result instanceof CallSite)) throw new ClassCastException();
                if (! ((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error$) { throw error$;
            } catch (Throwable error$) { throw new BootstrapMethodError(error$); }
        }
        
        static Object constant (MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error$) { throw error$;
            } catch (Throwable error$) { throw new BootstrapMethodError(error$); }
        }
        
        /**
         * Converts a reflective failure to a LinkageError: a LinkageError cause is reused as it
         * is, the three specific lookup exceptions get their matching Error, and any other becomes
         * IncompatibleClassChangeError with the same message.
         */
        static LinkageError failure (ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            // The cause is the exception's own cause if it has one, else the exception itself; an
            // IllegalAccessException with no cause gives an IllegalAccessError caused by it.
            result.initCause(error.getCause() != null ? error.getCause() : error);
            return result;
        }
        
        /**
         * Rethrows any Throwable as it is; T inferred as RuntimeException hides checked exceptions
         * from the compiler, and callers write throw before it so their paths end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass (Throwable error) throws T { throw (T) error; }
    }
}
