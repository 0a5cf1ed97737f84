/*
 * Declares the abstract history entry of a WebView and runs its constructor through lazily linked
 * call sites. A new instance first receives its __robo_data__ object from the "initializing" site,
 * then the "__constructor__" site is linked and its target is invoked with the instance. The sites
 * are created by InvokeDynamicSupport bootstrap methods located through MethodHandles lookups.
 * Five static Linkage cells store each handle, site or linkage error, and the first stored entry
 * serves every later call. Subclasses supply URL, title, icon and id through the abstract getters.
 */
package android.webkit;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * {@link WebBackForwardList} 中的一个条目。
 */
 
public abstract class WebHistoryItem implements Cloneable, ShadowedObject {
    /**
     * Per-instance object produced by the "initializing" call site and returned by $$robo$getData.
     */
    public transient Object __robo_data__;
        public WebHistoryItem() {
        // Must come first so __robo_data__ is filled before the constructor site's target runs
        // with this instance.
        $$robo$init();
        // Cell 0 caches the "__constructor__" call site; a null entry means it has not been linked
        // yet.
        Linkage linked__ = Linkage.cells.get(0);
        if (linked__ == null) {
            try {
                // Passes lookup, name, type (WebHistoryItem)void, the handle to the empty private
                // body and 0, matching bootstrapType's five parameters; site fails if the returned
                // target's type is not that exact type.
                linked__ = Linkage.keep(
                    0,
                    Linkage.site(
                        android.webkit.WebHistoryItem.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        android.webkit.WebHistoryItem.constructorType(),
                        android.webkit.WebHistoryItem.constructorHandle(),
                        0
                    ),
                    null
                );
            }
            catch (LinkageError cause__) {
                // Storing the error means every later construction rethrows it without calling the
                // bootstrap again.
                linked__ = Linkage.keep(0, null, cause__);
            }
        }
        // invokeExact requires the symbolic type (WebHistoryItem)void exactly, which this
        // statement with this as its only argument and no result supplies.
        try {
            ((CallSite) linked__.get()).getTarget().invokeExact(this);
        }
        catch (Throwable cause__) {
            // pass throws the target's throwable as it is, checked ones included; the throw
            // keyword exists only for the compiler.
            throw Linkage.pass(cause__);
        }
    }
    
    /**
     * Only a null __robo_data__ triggers the initializing site, so calling this again keeps the
     * first object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = android.webkit.WebHistoryItem.initializingSite(this);
        }
    }
    
    @Override()
    public Object $$robo$getData() {
        // Null until $$robo$init has run for this instance.
        return __robo_data__;
    }
    
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and stores the handle, or the failure, in cell
     * 1.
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
                        android.webkit.WebHistoryItem.bootstrapType()
                    ),
                    null
                );
            }
            catch (ReflectiveOperationException cause__) {
                // failure maps the reflective exception to a LinkageError so get() can throw it
                // unchecked.
                linked__ = Linkage.keep(1, null, Linkage.failure(cause__));
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(1, null, cause__);
            }
        }
        // Rethrows the stored error when the lookup failed, giving every caller the same failure.
        return (MethodHandle) linked__.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapType() {
        // Same order as the arguments Linkage.site gets in the constructor: lookup, name, site
        // type, constructor handle, int.
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    
    private static java.lang.invoke.MethodType constructorType() {
        // The receiver is the single argument; site checks the bootstrapped target against this
        // type.
        Class<?>[] parameters = {android.webkit.WebHistoryItem.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    
    /**
     * findSpecial with this class as special caller gives a non-virtual handle to the private
     * empty body; prepending the receiver to noArgsType yields (WebHistoryItem)void, equal to
     * constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked__ = Linkage.cells.get(2);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        android.webkit.WebHistoryItem.class,
                        "$$robo$$android_webkit_WebHistoryItem$__constructor__",
                        android.webkit.WebHistoryItem.noArgsType(),
                        android.webkit.WebHistoryItem.class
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
     * Links the "initializing" site once in cell 3 via bootstrapInit, then invokes it with the
     * instance to obtain the object for __robo_data__.
     */
    private static java.lang.Object initializingSite(android.webkit.WebHistoryItem instance) {
        Linkage linked__ = Linkage.cells.get(3);
        if (linked__ == null) {
            try {
                linked__ = Linkage.keep(
                    3,
                    Linkage.site(
                        android.webkit.WebHistoryItem.bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        android.webkit.WebHistoryItem.initializingType()
                    ),
                    null
                );
            }
            catch (LinkageError cause__) {
                linked__ = Linkage.keep(3, null, cause__);
            }
        }
        try {
            // Casting to Object keeps the symbolic return type Object, matching initializingType
            // for invokeExact.
            return (Object) ((CallSite) linked__.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable cause__) {
            throw Linkage.pass(cause__);
        }
    }
    
    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once and stores the handle, or the failure, in
     * cell 4.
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
                        android.webkit.WebHistoryItem.bootstrapInitType()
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
        // Three parameters, matching the lookup, name and type that site passes for the
        // initializing call.
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    
    private static java.lang.invoke.MethodType initializingType() {
        Class<?>[] parameters = {android.webkit.WebHistoryItem.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    
    /**
     * Immutable pair holding either a resolved value or the LinkageError from resolving it.
     */
    private static final class Linkage {
        /**
         * Index 0 is the constructor site, 1 the bootstrap handle, 2 the constructor handle, 3 the
         * initializing site and 4 the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null lets only the first entry in; a thread that loses
            // discards its own and returns the stored one, so all threads share it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (error != null) {
                // Throws the identical LinkageError instance on each call.
                throw error;
            }
            return value;
        }
        
        /**
         * arguments[2] carries the expected MethodType; the result must be a CallSite whose target
         * type equals it.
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
                // are wrapped in BootstrapMethodError, a LinkageError the callers cache; Errors
                // are rethrown unchanged.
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
         * Example: an IllegalAccessException without cause yields an IllegalAccessError with the
         * same message and that exception as cause; a LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException cause__) {
            if (cause__.getCause() instanceof LinkageError) {
                return (LinkageError) cause__.getCause();
            }
            // Default for other reflective exceptions; the type checks below replace it for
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
            // Chains the underlying cause when one exists, otherwise the reflective exception
            // itself.
            synthesized__.initCause(cause__.getCause() == null ? cause__ : cause__.getCause());
            return synthesized__;
        }
        
        /**
         * Because T is erased, the cast does not check, so a checked throwable leaves without a
         * throws clause; no value is ever returned.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown__) throws T {
            throw (T) thrown__;
        }
    }
    private void __constructor__() {
        $$robo$$android_webkit_WebHistoryItem$__constructor__();
    }
    
    /**
     * Empty body located by name through findSpecial for cell 2; if renamed, cell 2 and then cell
     * 0 hold a NoSuchMethodError and every construction throws it.
     */
    private void $$robo$$android_webkit_WebHistoryItem$__constructor__() {}
    
    /**
     * 克隆WebHistoryItem并返回对象。
     * 
     * 克隆对象。
     */
    @Override()
    protected abstract android.webkit.WebHistoryItem clone();
    
    /**
     * 获取该历史记录项的URL。
     * 
     * @return 历史记录页的URL
     */
    public abstract java.lang.String getUrl();
    
    /**
     * 获取历史记录项的原始URL。
     * 
     * @return 页面的原始URL
     */
    public abstract java.lang.String getOriginalUrl();
    
    /**
     * 获取历史记录项目的标题。
     * 
     * @return 页面标题
     */
    public abstract java.lang.String getTitle();
    
    /**
     * 获取此历史项的favorite icon。
     * 
     * @return a Bitmap containing the favorite icon
     */
    public abstract android.graphics.Bitmap getFavicon();
    
    /**
     * 已废弃
     * 
     * 
     * 获取此历史项的ID。
     * 
     * @return int This history item's identifier
     */
    @java.lang.Deprecated()
    public abstract int getId();
}
