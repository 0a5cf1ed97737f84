/*
 * Gives every thread its own Handler while sending both construction and the per-thread factory
 * through call sites that InvokeDynamicSupport links at run time. The constructor first fills
 * __robo_data__ through the initializing site, then runs the empty constructor body through the
 * constructor site. initialValue reaches the private body that builds the Handler through its own
 * site. The nested Linkage class keeps each site and bootstrap handle in one slot of a shared
 * static array, so once a link is stored, every instance and thread reuses it. A failed link is
 * stored as well, and its error is rethrown on every later use.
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

/** Per-thread {@link Handler}, instrumented by Robolectric so calls dispatch through invokedynamic sites. */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StrictMode$3 extends ThreadLocal<Handler> implements ShadowedObject {
    /**
     * Empty body bound by constructorHandle and passed to the bootstrap as the target handle of
     * the constructor site.
     */
    private void $$robo$$android_os_StrictMode_3$__constructor__() { }
    /**
     * Factory body bound by initialValueHandle; it builds a fresh Handler each time it runs, which
     * ThreadLocal triggers on a thread's first get when no value was set.
     */
    private final Handler $$robo$$android_os_StrictMode_3$initialValue() {
        return new Handler();
    }
    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already filled when whatever
     * target the constructor site chose executes.
     */
    private void __constructor__(){$$robo$$android_os_StrictMode_3$__constructor__();}StrictMode$3(){$$robo$init();invokeConstructor(this/*android.os.StrictMode$3*/);}
    /**
     * Overrides ThreadLocal's factory so the per-thread value comes from the initialValue call
     * site instead of a direct call to the body.
     */
    @Override
    protected Handler initialValue(){return invokeInitialValue(this/*android.os.StrictMode$3*/);}
    /**
     * Per-instance data returned by the initializing site; transient, so default Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    protected void $$robo$init() {
	// The null check stops a repeated $$robo$init from replacing data already set; if the site
	// returned null, a later call asks again.
	if (__robo_data__ == null) {
	    __robo_data__ = invokeInitializing(this/*android.os.StrictMode$3*/);
	}
    }
    /**
     * Returns what $$robo$init stored, or null if that never ran.
     */
    public Object $$robo$getData() { return __robo_data__; }
    
    
    
    /**
     * On first use, links cell 0 by calling InvokeDynamicSupport.bootstrap with lookup, the name
     * "__constructor__", type (StrictMode$3)void, the constructor body handle and 0, then invokes
     * the site's target on self.
     */
    private static void invokeConstructor (StrictMode$3 self) {
        Linkage site$ = Linkage.cells.get(0);
        // Any LinkageError here, including errors cached by bootstrapHandle or constructorHandle
        // and the BootstrapMethodError that site wraps failures in, is cached in cell 0, so later
        // constructions fail the same way without retrying.
        if (site$ == null)
            try { site$ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(0, null, error$); }
        // With no result used, invokeExact is typed (StrictMode$3)void, which site already checked
        // against constructorType; exceptions from the target, checked ones included, escape
        // unwrapped through pass.
        try { ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    /**
     * Finds and caches in cell 1 the static bootstrap shared by the constructor and initialValue
     * sites.
     */
    private static MethodHandle bootstrapHandle () {
        Linkage site$ = Linkage.cells.get(1);
        if (site$ == null) try {
            // A failed lookup is converted by failure, so get below throws, for example,
            // NoSuchMethodError when no bootstrap with this exact signature exists.
            site$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(1, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(1, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    /**
     * findStatic matches by full type, so this must equal bootstrap's declared signature: Lookup,
     * name, site type, target handle and int, returning CallSite.
     */
    private static MethodType bootstrapType () {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    
    private static MethodType constructorType () {
        return MethodType.methodType(void.class, StrictMode$3.class);
    }
    
    /**
     * findSpecial with StrictMode$3 as caller binds the private body directly, without virtual
     * dispatch; MethodHandles.lookup() taken inside the class has the private access this needs.
     */
    private static MethodHandle constructorHandle () {
       Linkage site$ = Linkage.cells.get(2);
        if (site$ == null) try {
            site$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(StrictMode$3.class, "$$robo$$android_os_StrictMode_3$__constructor__", noArgsVoidType(), StrictMode$3.class), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(2, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(2, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    private static MethodType noArgsVoidType () {
        return MethodType.methodType(void.class);
    }
    
    /**
     * Same steps as invokeConstructor, on cell 3, for the initialValue site of type
     * (StrictMode$3)Handler.
     */
    private static Handler invokeInitialValue (StrictMode$3 self) {
        Linkage site$ = Linkage.cells.get(3);
        if (site$ == null)
            try { site$ = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initialValue", initialValueType(), initialValueHandle(), 0), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(3, null, error$); }
        // The (Handler) cast fixes the return type that invokeExact checks, so it has to stay
        // equal to initialValueType's return type or the call throws WrongMethodTypeException.
        try { return (Handler) ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    private static MethodType initialValueType () {
        return MethodType.methodType(Handler.class, StrictMode$3.class);
    }
    
    private static MethodHandle initialValueHandle () {
       Linkage site$ = Linkage.cells.get(4);
        if (site$ == null) try {
            // noArgsHandlerType is the body's type without its receiver; findSpecial adds
            // StrictMode$3 as the first parameter.
            site$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(StrictMode$3.class, "$$robo$$android_os_StrictMode_3$initialValue", noArgsHandlerType(), StrictMode$3.class), null);
        } catch (ReflectiveOperationException error$) { site$ = Linkage.keep(4, null, Linkage.failure(error$)); }
        catch (LinkageError error$) { site$ = Linkage.keep(4, null, error$); }
        return (MethodHandle) site$.get();
    }
    
    private static MethodType noArgsHandlerType () {
        return MethodType.methodType(Handler.class);
    }
    
    /**
     * Links cell 5 through bootstrapInit, which takes only lookup, name and type, and returns what
     * the target yields for self; $$robo$init stores that as __robo_data__.
     */
    private static Object invokeInitializing (StrictMode$3 self) {
        Linkage site$ = Linkage.cells.get(5);
        if (site$ == null)
            try { site$ = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); }
            catch (LinkageError error$) { site$ = Linkage.keep(5, null, error$); }
        // The (Object) cast keeps the exact call type at (StrictMode$3)Object, matching
        // initializingType.
        try { return (Object) ((CallSite) site$.get()).getTarget().invokeExact(self); }
        catch (Throwable error$) { throw Linkage.<RuntimeException>pass(error$); }
    }
    
    /**
     * Cell 6 holds bootstrapInit apart from cell 1 because its signature takes three parameters,
     * not five.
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
        return MethodType.methodType(Object.class, StrictMode$3.class);
    }
    
    /**
     * Caches one link result per index: 0 constructor site, 1 bootstrap, 2 constructor body, 3
     * initialValue site, 4 initialValue body, 5 initializing site, 6 bootstrapInit.
     */
    private static final class Linkage {
        /**
         * Static, so links are shared by all instances; its size of 7 covers indices 0 to 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        
        Linkage (Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first stored
         * Linkage wins and every caller gets that one back, even if its own result differed.
         */
        static Linkage keep (int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * Rethrows the cached error on each call, so a failed link is never retried while the
         * class is loaded.
         */
        Object get () {
            if (error != null)
                throw error;
            return value;
        }
        
        /**
         * Runs the bootstrap on args in order, then requires a CallSite whose target type equals
         * args[2], the requested site type; Errors pass through and other throwables become
         * BootstrapMethodError, so callers need catch only LinkageError.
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
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * it is; otherwise NoSuchMethodException gives NoSuchMethodError, IllegalAccessException
         * gives IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError, all with the same message.
         */
        static LinkageError failure (ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            // The cause is the exception's own cause when it has one, else the exception itself; a
            // NoSuchMethodException with no cause yields a NoSuchMethodError caused by it.
            result.initCause(error.getCause() != null ? error.getCause() : error);
            return result;
        }
        
        /**
         * Throws error unchanged; the unchecked cast to T, inferred as RuntimeException at each
         * call, lets checked exceptions escape without wrapping, and the return type lets callers
         * write throw to end the path.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass (Throwable error) throws T { throw (T) error; }
    }
}
