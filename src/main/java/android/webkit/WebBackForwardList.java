/*
 * Declares the abstract back/forward history list of a WebView and runs its constructor through
 * lazily linked call sites. Construction first fills __robo_data__ through the "initializing"
 * site, then links the "__constructor__" site and invokes its target with the new instance. Both
 * sites are built by bootstrap methods on InvokeDynamicSupport, which are found through
 * MethodHandles lookups. Every handle, site or linkage error is stored in one of five static
 * Linkage cells, and the first stored entry is reused by all later calls. Subclasses supply the
 * history data through the abstract accessors.
 */
package android.webkit;

import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * WebView的后退/前进历史记录列表。
 */
 
public abstract class WebBackForwardList implements Cloneable, Serializable, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; being transient, Java
     * serialization skips it, so a deserialized list has it null.
     */
    public transient Object __robo_data__;
        public WebBackForwardList() {
        // Runs before the constructor site is used, so __robo_data__ is already set when that
        // site's target receives this instance.
        $$robo$init();
        // Cell 0 caches the "__constructor__" call site; null means no thread has stored it yet.
        Linkage linked__ = Linkage.cells.get(0);
        if (linked__ == null) {
            try {
                // The bootstrap gets lookup, name, type (WebBackForwardList)void, the handle of
                // the empty private body and 0, which are the five parameters of bootstrapType;
                // site rejects a CallSite whose target type differs.
                linked__ = Linkage.keep(
                    0,
                    Linkage.site(
                        android.webkit.WebBackForwardList.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        android.webkit.WebBackForwardList.constructorType(),
                        android.webkit.WebBackForwardList.constructorHandle(),
                        0
                    ),
                    null
                );
            }
            catch (LinkageError cause__) {
                // A failure is cached as well, so each later construction rethrows the same error
                // instead of running the bootstrap again.
                linked__ = Linkage.keep(0, null, cause__);
            }
        }
        // invokeExact needs the symbolic type to be exactly (WebBackForwardList)void, which this
        // statement form with this as the only argument and no result provides.
        try {
            ((CallSite) linked__.get()).getTarget().invokeExact(this);
        }
        catch (Throwable cause__) {
            // pass rethrows whatever the target threw, checked throwables included, without
            // wrapping; the throw keyword only satisfies the compiler.
            throw Linkage.pass(cause__);
        }
    }
    
    /**
     * Runs the initializing target only while __robo_data__ is null, so repeated calls keep the
     * first stored object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = android.webkit.WebBackForwardList.initializingSite(this);
        }
    }
    
    /**
     * Returns whatever $$robo$init stored, or null if it has not run for this instance.
     */
    @Override()
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Resolves the static InvokeDynamicSupport.bootstrap handle once and caches it in cell 1 for
     * linking the constructor site.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked__ = Linkage.cells.get(1);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
                        android.webkit.WebBackForwardList.bootstrapType()
                    ),
                    null
                );
            }
            catch (ReflectiveOperationException cause__) {
                // Reflective lookup failures become the matching LinkageError so get() can rethrow
                // them as unchecked errors.
                linked__ = Linkage.keep(1, null, Linkage.failure(cause__));
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(1, null, cause__);
            }
        }
        // Throws the cached error when the lookup failed, so every caller sees that same failure.
        return (MethodHandle) linked__.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapType() {
        // Order mirrors the arguments given to Linkage.site in the constructor: lookup, name, site
        // type, constructor handle, int.
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    
    private static java.lang.invoke.MethodType constructorType() {
        // The instance is the only argument; site compares this type with the bootstrapped
        // target's type.
        Class<?>[] parameters = {android.webkit.WebBackForwardList.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    
    /**
     * findSpecial with this class as special caller yields a non-virtual handle to the private
     * empty body; its type is noArgsType with the receiver prepended, (WebBackForwardList)void,
     * equal to constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked__ = Linkage.cells.get(2);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        android.webkit.WebBackForwardList.class,
                        "$$robo$$android_webkit_WebBackForwardList$__constructor__",
                        android.webkit.WebBackForwardList.noArgsType(),
                        android.webkit.WebBackForwardList.class
                    ),
                    null
                );
            }
            catch (ReflectiveOperationException cause__) {
                linked__ = Linkage.keep(2, null, Linkage.failure(cause__));
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(2, null, cause__);
            }
        }
        return (MethodHandle) linked__.get();
    }
    
    private static java.lang.invoke.MethodType noArgsType() {
        Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Links the "initializing" site in cell 3 through the three-argument bootstrapInit and calls
     * it with the instance to get the object kept in __robo_data__.
     */
    private static java.lang.Object initializingSite(android.webkit.WebBackForwardList instance) {
        Linkage linked__ = Linkage.cells.get(3);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    3,
                    Linkage.site(
                        android.webkit.WebBackForwardList.bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        android.webkit.WebBackForwardList.initializingType()
                    ),
                    null
                );
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(3, null, cause__);
            }
        }
        try {
            // The (Object) cast keeps the symbolic return type Object, so the call matches
            // initializingType exactly.
            return (Object) ((CallSite) linked__.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable cause__) {
            throw Linkage.pass(cause__);
        }
    }
    
    /**
     * Resolves and caches in cell 4 the static InvokeDynamicSupport.bootstrapInit handle used by
     * initializingSite.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked__ = Linkage.cells.get(4);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    4,
                    MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        android.webkit.WebBackForwardList.bootstrapInitType()
                    ),
                    null
                );
            }
            catch (ReflectiveOperationException cause__) {
                linked__ = Linkage.keep(4, null, Linkage.failure(cause__));
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(4, null, cause__);
            }
        }
        return (MethodHandle) linked__.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapInitType() {
        // Matches the three arguments site receives for the initializing call: lookup, name and
        // type.
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    
    private static java.lang.invoke.MethodType initializingType() {
        Class<?>[] parameters = {android.webkit.WebBackForwardList.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    
    /**
     * Immutable holder for either a resolved value or the LinkageError raised while resolving it.
     */
    private static final class Linkage {
        /**
         * Index 0 holds the constructor site, 1 the bootstrap handle, 2 the constructor handle, 3
         * the initializing site and 4 the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first entry; a thread that loses the race drops
            // its own and returns the winner's, so all callers share one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null) {
                // The same LinkageError object is rethrown on every call.
                throw error;
            }
            return value;
        }
        
        /**
         * arguments[2] is the expected MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result__;
            try {
                result__ = bootstrap.invokeWithArguments(arguments);
                if (!(result__ instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result__).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error thrown__) {
                throw thrown__;
            }
            catch (Throwable cause__) {
                // ClassCastException, WrongMethodTypeException and any other non-Error throwable
                // become a BootstrapMethodError, which is a LinkageError and is therefore cached
                // by the callers; Errors pass through unchanged.
                throw new BootstrapMethodError(cause__);
            }
            return result__;
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object value__;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result__ = null;
                result__ = bootstrap.invokeWithArguments(arguments);
                value__ = MethodHandles.identity((Class<?>) arguments[2]).invoke(result__);
            }
            catch (Error thrown__) {
                throw thrown__;
            }
            catch (Throwable cause__) {
                throw new BootstrapMethodError(cause__);
            }
            return value__;
        }
        
        /**
         * Example: a NoSuchMethodException without cause becomes a NoSuchMethodError with the same
         * message and that exception as cause; a cause that is already a LinkageError is returned
         * as is.
         */
        static LinkageError failure(ReflectiveOperationException cause__) {
            if (cause__.getCause() instanceof LinkageError) {
                return (LinkageError) cause__.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the type checks below replace it for
            // access, method and field failures.
            LinkageError synthesized__ = new IncompatibleClassChangeError(cause__.getMessage());
            if (cause__ instanceof IllegalAccessException) {
                synthesized__ = new IllegalAccessError(cause__.getMessage());
            }
            if (cause__ instanceof NoSuchMethodException) {
                synthesized__ = new NoSuchMethodError(cause__.getMessage());
            }
            if (cause__ instanceof NoSuchFieldException) {
                synthesized__ = new NoSuchFieldError(cause__.getMessage());
            }
            synthesized__.initCause(cause__.getCause() == null ? cause__ : cause__.getCause());
            return synthesized__;
        }
        
        /**
         * The erased cast to T lets a checked throwable escape without a throws clause; the method
         * never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown__) throws T {
            throw (T) thrown__;
        }
    }
    private void __constructor__() {
        $$robo$$android_webkit_WebBackForwardList$__constructor__();
    }
    
    /**
     * Empty body found by name through findSpecial for cell 2; renaming it stores a
     * NoSuchMethodError there, then in cell 0, and every construction fails.
     */
    private void $$robo$$android_webkit_WebBackForwardList$__constructor__() {}
    
    /**
     * 克隆WebBackForwardList并返回对象。
     * 
     * 克隆对象。
     */
    @Override()
    protected abstract android.webkit.WebBackForwardList clone();
    
    /**
     * 返回此列表中当前项的索引。
     */
    public abstract int getCurrentIndex();
    
    /**
     * 获取历史记录列表的大小。
     * 
     * 历史记录列表的大小。
     */
    public abstract int getSize();
    
    /**
     * 返回此列表中给定索引处的历史记录项。
     * 
     * @param index 此列表中WebHistoryItem的索引。
     */
    public abstract android.webkit.WebHistoryItem getItemAtIndex(int index);
    
    /**
     * 返回当前项目的历史记录项。
     * 
     * The current history item.
     */
    public abstract android.webkit.WebHistoryItem getCurrentItem();
}
