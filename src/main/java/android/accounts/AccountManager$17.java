/*
 * Builds a Runnable that passes a stored AccountManagerFuture to a stored AccountManagerCallback,
 * with both construction and run() routed through call sites from Robolectric's invokedynamic
 * support rather than called directly. The constructor stores its three arguments, creates the
 * per-instance __robo_data__ through an "initializing" call site, and then invokes a
 * "__constructor__" call site. run() invokes a "run" call site, which is linked to a handle on the
 * private method that calls callback.run(future). Each call site and handle is linked on first use
 * and cached in the static Linkage.cells array, so every instance shares the same links and a
 * failed link fails again on each later use.
 */
package android.accounts;

/**
 * The fields are package-private and are set by the constructor before any call site is invoked,
 * so a linked target already sees them filled in.
 */
public class AccountManager$17 implements Runnable, org.robolectric.internal.bytecode.ShadowedObject{
    /**
     * Holds the object returned by the "initializing" call site; it is transient, so Java
     * serialization skips it, and $$robo$getData hands it out.
     */
    public transient java.lang.Object __robo_data__;
    AccountManagerCallback callback;
    AccountManagerFuture future;
    AccountManager accountManager;
    
    /**
     * The body is empty. The fields are already assigned in the real constructor, so reaching this
     * method through constructorHandle changes no state.
     */
    private void $$robo$$android_accounts_AccountManager_17$__constructor__(AccountManager accountManager, AccountManagerCallback callback, AccountManagerFuture future){}
    
    
    /**
     * This method is the handle given to the "run" bootstrap. callback and future are used exactly
     * as stored, so a null callback throws NullPointerException here.
     */
    private final void $$robo$$android_accounts_AccountManager_17$run(){
        callback.run(future);
    }
    
    
    
    private void __constructor__(AccountManager accountManager, AccountManagerCallback callback, AccountManagerFuture future){
        $$robo$$android_accounts_AccountManager_17$__constructor__(accountManager,callback,future);
    }
    
    
    
    
    /**
     * Order matters here: the fields are set first, then $$robo$init fills __robo_data__, and only
     * then does bindConstructor run. Whatever target the "__constructor__" site ends up calling
     * therefore sees both the arguments and the data in place.
     */
    AccountManager$17(AccountManager accountManager, AccountManagerCallback callback, AccountManagerFuture future) {
        this.accountManager = accountManager;this.callback = callback;this.future = future;
        
        $$robo$init();
        bindConstructor(this
        , accountManager
        , callback
        , future);
    }
    
    
    
    
    /**
     * Each call goes through the cached "run" call site rather than the private method, so the
     * target that the bootstrap produced decides what actually runs.
     */
    @java.lang.Override public void run() {
        bindRun(this
        );
    }
    
    
    
    
    
        /**
         * Only sets up __robo_data__; callback, future and accountManager stay null.
         */
        public AccountManager$17(){
            $$robo$init();
        }
        
        
        /**
         * Runs the "initializing" site only while __robo_data__ is null, so calling this again
         * keeps the first object.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = initData(this
        );
            }
        }
        public java.lang.Object $$robo$getData(){
            return __robo_data__;
        }
        
        /**
         * Reads cell 0 and, if it is empty, links it through Linkage.site with the bootstrap
         * handle, a lookup in this class, the name, the expected type and the target handle. Only
         * LinkageError is caught for caching, but site wraps other non-Error failures in
         * BootstrapMethodError, which is a LinkageError, so those get cached too.
         */
        private static void bindConstructor(AccountManager$17 receiver,AccountManager accountManager,AccountManagerCallback callback,AccountManagerFuture future) {
            
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(0))==null) {
                // The trailing 0 fills the int slot that bootstrapType declares.
                try {linked = AccountManager$17.Linkage.keep(0,AccountManager$17.Linkage.site(AccountManager$17.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",AccountManager$17.constructorType(),AccountManager$17.constructorHandle(),0),null);}
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(0, null, failure);} 
            }
            // invokeExact needs the static argument types to equal constructorType exactly.
            // Anything the target throws, checked or not, is rethrown unchanged by Linkage.pass.
            try {((java.lang.invoke.CallSite)linked.get()).getTarget()
                    .invokeExact(receiver,accountManager,callback,future);
            } catch (Throwable thrown) {throw AccountManager$17.Linkage.pass(thrown);} 
            
        }

        
        /**
         * Cell 1 caches the static bootstrap method, which the constructor and run sites share. A
         * ReflectiveOperationException from findStatic is turned into a LinkageError by
         * Linkage.failure so that it can be stored.
         */
        private static java.lang.invoke.MethodHandle bootstrapHandle() {
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(1))==null) {
                try {linked = AccountManager$17.Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",AccountManager$17.bootstrapType()),null);}
                catch (ReflectiveOperationException re) {linked = AccountManager$17.Linkage.keep(1,null,AccountManager$17.Linkage.failure(re));} 
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(1, null, failure);} 
            }
            return ((java.lang.invoke.MethodHandle)linked.get());
        }

        private static java.lang.invoke.MethodType bootstrapType() {
            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,new Class[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class});
        }

        private static java.lang.invoke.MethodType constructorType() {
            return java.lang.invoke.MethodType.methodType(void.class,new Class[]{AccountManager$17.class,AccountManager.class,AccountManagerCallback.class,AccountManagerFuture.class});
        }

        /**
         * findSpecial with this class as the caller gives a handle to the private method without
         * virtual dispatch. The handle's type gains the receiver as its first parameter, so
         * (AccountManager, AccountManagerCallback, AccountManagerFuture)void becomes
         * (AccountManager$17, AccountManager, AccountManagerCallback, AccountManagerFuture)void,
         * which equals constructorType.
         */
        private static java.lang.invoke.MethodHandle constructorHandle() {
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(2))==null) {
                try {linked = AccountManager$17.Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(AccountManager$17.class,"$$robo$$android_accounts_AccountManager_17$__constructor__",AccountManager$17.constructorImplType(),AccountManager$17.class),null);}
                catch (ReflectiveOperationException re) {linked = AccountManager$17.Linkage.keep(2,null,AccountManager$17.Linkage.failure(re));} 
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(2, null, failure);} 
            }
            return ((java.lang.invoke.MethodHandle)linked.get());
        }
        
        private static java.lang.invoke.MethodType constructorImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{AccountManager.class,AccountManagerCallback.class,AccountManagerFuture.class});
        
        }

        
        /**
         * Follows the same pattern as bindConstructor, using cells 3 and 4 and the type
         * (AccountManager$17)void. Linkage.site rejects any bootstrap result whose target has a
         * different type.
         */
        private static void bindRun(AccountManager$17 receiver) {
            
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(3))==null) {
                try {linked = AccountManager$17.Linkage.keep(3,AccountManager$17.Linkage.site(AccountManager$17.bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"run",AccountManager$17.runType(),AccountManager$17.runHandle(),0),null);}
                
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(3, null, failure);}
                 
            }
            try {((java.lang.invoke.CallSite)linked.get()).getTarget()
                    .invokeExact(receiver);
            } catch (Throwable thrown) {throw AccountManager$17.Linkage.pass(thrown);}
             
            
        }

        

        private static java.lang.invoke.MethodType runType() {
            return java.lang.invoke.MethodType.methodType(void.class,new Class[]{AccountManager$17.class});
        }

        private static java.lang.invoke.MethodHandle runHandle() {
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(4))==null) {
                try {linked = AccountManager$17.Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findSpecial(AccountManager$17.class,"$$robo$$android_accounts_AccountManager_17$run",AccountManager$17.runImplType(),AccountManager$17.class),null);}
                catch (ReflectiveOperationException re) {linked = AccountManager$17.Linkage.keep(4,null,AccountManager$17.Linkage.failure(re));} 
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(4, null, failure);} 
            }
            return ((java.lang.invoke.MethodHandle)linked.get());
        }

        /**
         * The parameter list is empty because findSpecial adds the receiver, which turns this into
         * runType.
         */
        private static java.lang.invoke.MethodType runImplType() {
            return java.lang.invoke.MethodType.methodType(void.class, new Class[]{});
        }
        /**
         * Uses cell 5 and the separate bootstrapInit method, with no target handle and no int
         * argument. The site's target has the type (AccountManager$17)Object, and its result
         * becomes __robo_data__.
         */
        private static Object initData(AccountManager$17 receiver) {
            
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(5))==null) {
                try {linked = AccountManager$17.Linkage.keep(5,AccountManager$17.Linkage.site(AccountManager$17.initBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",AccountManager$17.initType()),null);}
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(5, null, failure);}
                 
            }
            try {return(Object)((java.lang.invoke.CallSite)linked.get()).getTarget()
                   .invokeExact(receiver);
            } catch (Throwable thrown) {throw AccountManager$17.Linkage.pass(thrown);}
        }

        /**
         * Cell 6 caches the three-parameter bootstrapInit, whose type initBootstrapType gives as
         * (Lookup, String, MethodType)CallSite.
         */
        private static java.lang.invoke.MethodHandle initBootstrapHandle() {
            
            Linkage linked = null;
            if ((linked = AccountManager$17.Linkage.cells.get(6))==null) {
                try {linked = AccountManager$17.Linkage.keep(6,java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",AccountManager$17.initBootstrapType()),null);}
                catch (ReflectiveOperationException re) {linked = AccountManager$17.Linkage.keep(6,null,AccountManager$17.Linkage.failure(re));} 
                catch (LinkageError failure) {linked = AccountManager$17.Linkage.keep(6, null, failure);} 
            }
            return ((java.lang.invoke.MethodHandle)linked.get());
        }

        private static java.lang.invoke.MethodType initBootstrapType() {return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,new Class[]{java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class});}

        private static java.lang.invoke.MethodType initType() {
            return java.lang.invoke.MethodType.methodType(Object.class,new Class[]{AccountManager$17.class});
        }

        // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
        private static final class Linkage {Linkage(Object value, LinkageError error) {this.value = value;this.error = error;}
        /**
         * compareAndSet keeps only the first Linkage stored in a cell. A thread that loses a race
         * discards its own result and returns the winner's, so all callers share one link,
         * including a stored failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {cells.compareAndSet(cell,null,new Linkage(value,error));return cells.get(cell);}
        /**
         * get rethrows the stored error each time instead of linking again. site passes args to
         * the bootstrap in the order lookup, name, type, then any extras, so args[2] is always the
         * expected MethodType.
         */
        Object get() {if (error != null) {throw error;}return value;} static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {try {
        Object made;if (!((made = bootstrap.invokeWithArguments(args)) instanceof java.lang.invoke.CallSite))throw new ClassCastException();
        // A bootstrap that returns something other than a CallSite, or a site whose target type
        // differs from args[2], fails here. Both exceptions are caught below and wrapped in
        // BootstrapMethodError, while Errors pass through unchanged.
        if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2]))throw new java.lang.invoke.WrongMethodTypeException();return made;
        } catch (Error error) {throw error;}
        catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}}
         static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args){
         try {if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
         return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));} catch (Error error) {throw error;} catch (Throwable thrown) {throw new BootstrapMethodError(thrown);}}
         /**
          * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
          * Otherwise, for example, a NoSuchMethodException with no cause becomes a
          * NoSuchMethodError whose cause is that exception, and kinds not listed fall back to
          * IncompatibleClassChangeError.
          */
         static LinkageError failure(ReflectiveOperationException re) {
         if (re.getCause() instanceof LinkageError) return(LinkageError)re.getCause();
         LinkageError error = new IncompatibleClassChangeError(re.getMessage());
         if (re instanceof IllegalAccessException) error = new IllegalAccessError(re.getMessage());
         if (re instanceof NoSuchMethodException) error = new NoSuchMethodError(re.getMessage());
         if (re instanceof NoSuchFieldException) error = new NoSuchFieldError(re.getMessage());
         error.initCause(re.getCause() == null ? re : re.getCause());
         return error;}
          /**
           * The cast to the type variable is unchecked, so the throwable leaves unchanged whether
           * checked or not. The RuntimeException return type lets callers write throw pass(t) so
           * the compiler's flow analysis is satisfied.
           */
          static<T extends Throwable> RuntimeException pass(Throwable thrown) throws T {throw (T) thrown;}
          /**
           * There are seven cells, indices 0 to 6: constructor site, bootstrap handle, constructor
           * handle, run site, run handle, init site and init bootstrap handle. Because they are
           * static, all instances share them.
           */
          static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
          final Object value;
          final LinkageError error;}

    
}
