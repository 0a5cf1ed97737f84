/*
 * AsyncResult holds a user object, a result and an exception, and forMessage attaches one to a
 * Message by putting it in place of message.obj. The two forMessage overloads and the
 * three-argument constructor do not run their bodies directly. Each goes through a private static
 * site method that, on first use, links a CallSite through a bootstrap method from Robolectric's
 * InvokeDynamicSupport and then invokes that site's target, which is built from a handle to the
 * matching $$robo$$ body method. Handles, call sites and linking errors are cached in ten slots of
 * one static AtomicReferenceArray, so linking results are shared by every caller. Both
 * constructors first call $$robo$init, which fills __robo_data__ through the "initializing" site;
 * $$robo$getData exposes that value.
 */
package android.os;

import org.robolectric.internal.bytecode.ShadowedObject;

public class AsyncResult implements ShadowedObject{

    /**
     * Reads message.obj before overwriting it, so the new AsyncResult keeps the caller's object as
     * userObj. For example, if obj is "tag", the result has userObj "tag" and message.obj now
     * points to the result. A null message fails with NullPointerException on the first read.
     */
    private static final AsyncResult $$robo$$android_os_AsyncResult$forMessage(Message message, Object result, Throwable exception) {
        AsyncResult ar = new AsyncResult (message.obj, result, exception);
        message.obj = ar;
        return ar;
    }

    /**
     * Same as the three-argument body, but result and exception are both null, so only the
     * previous message.obj is carried over.
     */
    private static final AsyncResult $$robo$$android_os_AsyncResult$forMessage(Message message) {
        AsyncResult ar = new AsyncResult (message.obj, null, null);
        message.obj = ar;
        return ar;
    }

    /**
     * Reached through constructorHandle and the "__constructor__" call site, after $$robo$init has
     * already run in the public constructor.
     */
    private void $$robo$$android_os_AsyncResult$__constructor__(Object userObj, Object result, Throwable exception) {
        this.userObj = userObj;
        this.result = result;
        this.exception = exception;
    }

    /**
     * Wraps the message's current obj as userObj together with the given
     * result and exception, and stores the new AsyncResult back in message.obj.
     */
    public static AsyncResult forMessage(Message m, Object result, Throwable exception) {
        // Runs whatever target the linked site holds, not the body method directly.
        return forMessageSite(m, result, exception);
    }

    /**
     * Goes through its own slots 3 and 4, so linking it does not depend on the three-argument
     * overload having been used.
     */
    public static AsyncResult forMessage(Message m) {
        return forMessageOnlySite(m);
    }

    /**
     * Forwards straight to the body without going through a call site.
     */
    private void __constructor__(Object userObj, Object result, Throwable exception) {
        $$robo$$android_os_AsyncResult$__constructor__(userObj, result, exception);
    }

    public AsyncResult (Object userObj, Object result, Throwable exception) {
        // Must come before the constructor site so __robo_data__ is already filled when the body
        // runs.
        android.os.AsyncResult.this.$$robo$init();
        android.os.AsyncResult.constructorSite(android.os.AsyncResult.this, userObj, result, exception);
    }

    /**
     * Set by the constructor body. When created by forMessage, this is the object that message.obj
     * held before.
     */
    public Object userObj;
    public Throwable exception;
    public Object result;

    /**
     * Only initializes the data field; userObj, exception and result stay null.
     */
    public AsyncResult() {
        AsyncResult.this.$$robo$init();
    }


    protected void $$robo$init() {
        // The null check lets repeated calls keep the first value instead of linking and invoking
        // the init site again.
        if (__robo_data__ == null) {
            __robo_data__ = android.os.AsyncResult.initSite(android.os.AsyncResult.this);
        }
    }
    /**
     * Returns whatever the init site produced, which may be null if that site returned null.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the call site. On first use it gets the static bootstrap (slot 1) and the
     * target handle (slot 2), then passes lookup, name, type, handle and 0 to the bootstrap.
     */
    private static android.os.AsyncResult forMessageSite(android.os.Message message, java.lang.Object result, java.lang.Throwable exception) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = android.os.AsyncResult.staticBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle mh = android.os.AsyncResult.forMessageHandle();
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) CallSiteLinker.callSite(bootstrap, lookup, "forMessage", android.os.AsyncResult.forMessageType(), mh, 0);
                // keep returns whatever is in the slot after its compare-and-set, so a thread that
                // loses a linking race uses the winner's call site.
                linker = CallSiteLinker.keep(0, callSite, null);
            } catch (java.lang.LinkageError e) {
                // A LinkageError is cached rather than retried, so every later call rethrows the
                // same error from get().
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linker.get();
            java.lang.invoke.MethodHandle handle = callSite.getTarget();
            // invokeExact needs the handle type to match exactly. CallSiteLinker.callSite already
            // checked that the target type equals forMessageType.
            return (android.os.AsyncResult) handle.invokeExact(message, result, exception);
        } catch (Throwable t) {
            // pass rethrows t unchanged, including checked exceptions. The throw only satisfies
            // the method's return rules, because pass never returns normally.
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Shared by both forMessage sites. A lookup failure is turned into a LinkageError by failure
     * and cached in slot 1.
     */
    private static java.lang.invoke.MethodHandle staticBootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapStatic", android.os.AsyncResult.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    /**
     * Matches the five arguments given at the static and constructor sites: Lookup, name,
     * MethodType, target handle and an int.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class[] ptypes = new java.lang.Class[5];
        ptypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        ptypes[1] = java.lang.String.class;
        ptypes[2] = java.lang.invoke.MethodType.class;
        ptypes[3] = java.lang.invoke.MethodHandle.class;
        ptypes[4] = int.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }
    /**
     * Used both to find the body and as the call-site type. If the two disagree, callSite throws
     * WrongMethodTypeException.
     */
    private static java.lang.invoke.MethodType forMessageType() {
        java.lang.Class[] ptypes = new java.lang.Class[3];
        ptypes[0] = android.os.Message.class;
        ptypes[1] = java.lang.Object.class;
        ptypes[2] = java.lang.Throwable.class;
        return java.lang.invoke.MethodType.methodType(android.os.AsyncResult.class, ptypes);
    }
    private static java.lang.invoke.MethodHandle forMessageHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                // findStatic can reach the private body because MethodHandles.lookup() is called
                // inside this class and has private access.
                linker = CallSiteLinker.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(android.os.AsyncResult.class, "$$robo$$android_os_AsyncResult$forMessage", android.os.AsyncResult.forMessageType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(2, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    /**
     * Same pattern as forMessageSite, but uses slot 3 for the call site and slot 4 for the target
     * handle.
     */
    private static android.os.AsyncResult forMessageOnlySite(android.os.Message message) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = android.os.AsyncResult.staticBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle mh = android.os.AsyncResult.forMessageOnlyHandle();
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) CallSiteLinker.callSite(bootstrap, lookup, "forMessage", android.os.AsyncResult.forMessageOnlyType(), mh, 0);
                linker = CallSiteLinker.keep(3, callSite, null);
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linker.get();
            java.lang.invoke.MethodHandle handle = callSite.getTarget();
            return (android.os.AsyncResult) handle.invokeExact(message);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    /**
     * Its single Message parameter is what tells the one-argument body apart from the
     * three-argument body, which has the same name.
     */
    private static java.lang.invoke.MethodType forMessageOnlyType() {
        java.lang.Class[] ptypes = new java.lang.Class[1];
        ptypes[0] = android.os.Message.class;
        return java.lang.invoke.MethodType.methodType(android.os.AsyncResult.class, ptypes);
    }
    private static java.lang.invoke.MethodHandle forMessageOnlyHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                // Same method name as the three-argument handle; the one-parameter type selects
                // the other overload.
                linker = CallSiteLinker.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(android.os.AsyncResult.class, "$$robo$$android_os_AsyncResult$forMessage", android.os.AsyncResult.forMessageOnlyType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(4, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    /**
     * Uses the instance bootstrap (slot 6) instead of the static one. The site type carries the
     * receiver as its first parameter.
     */
    private static void constructorSite(android.os.AsyncResult self, java.lang.Object userObj, java.lang.Object result, java.lang.Throwable exception) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = android.os.AsyncResult.instanceBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle mh = android.os.AsyncResult.constructorHandle();
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) CallSiteLinker.callSite(bootstrap, lookup, "__constructor__", android.os.AsyncResult.constructorType(), mh, 0);
                linker = CallSiteLinker.keep(5, callSite, null);
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linker.get();
            java.lang.invoke.MethodHandle handle = callSite.getTarget();
            // The handle returns void, so its result is not used.
            handle.invokeExact(self, userObj, result, exception);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle instanceBootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                // Same five-parameter bootstrap type as the static bootstrap, but resolves
                // InvokeDynamicSupport.bootstrap instead of bootstrapStatic.
                linker = CallSiteLinker.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", android.os.AsyncResult.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(6, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    /**
     * Leading AsyncResult stands for the receiver. This makes it equal to the type findSpecial
     * produces from constructorBodyType, which lacks the receiver, and callSite requires that
     * equality.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class[] ptypes = new java.lang.Class[4];
        ptypes[0] = android.os.AsyncResult.class;
        ptypes[1] = java.lang.Object.class;
        ptypes[2] = java.lang.Object.class;
        ptypes[3] = java.lang.Throwable.class;
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                // findSpecial with this class as caller binds to this exact private method. It
                // does not use virtual dispatch, and it prepends AsyncResult as the receiver
                // parameter.
                linker = CallSiteLinker.keep(7, java.lang.invoke.MethodHandles.lookup().findSpecial(android.os.AsyncResult.class, "$$robo$$android_os_AsyncResult$__constructor__", android.os.AsyncResult.constructorBodyType(), android.os.AsyncResult.class), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(7, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(7, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    private static java.lang.invoke.MethodType constructorBodyType() {
        java.lang.Class[] ptypes = new java.lang.Class[3];
        ptypes[0] = java.lang.Object.class;
        ptypes[1] = java.lang.Object.class;
        ptypes[2] = java.lang.Throwable.class;
        return java.lang.invoke.MethodType.methodType(void.class, ptypes);
    }
    /**
     * This site has no target handle, so it uses the three-argument bootstrap with the name
     * "initializing". Its MethodType is still args[2] for the type check in callSite.
     */
    private static java.lang.Object initSite(android.os.AsyncResult self) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandle bootstrap = android.os.AsyncResult.initBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) CallSiteLinker.callSite(bootstrap, lookup, "initializing", android.os.AsyncResult.initType());
                linker = CallSiteLinker.keep(8, callSite, null);
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) linker.get();
            java.lang.invoke.MethodHandle handle = callSite.getTarget();
            // The value returned here becomes __robo_data__ for this instance.
            return (java.lang.Object) handle.invokeExact(self);
        } catch (Throwable t) {
            throw CallSiteLinker.<RuntimeException>pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrapInit, whose type lacks the handle and int
                // parameters of the other bootstraps.
                linker = CallSiteLinker.keep(9, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", android.os.AsyncResult.initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(9, null, CallSiteLinker.failure(e));
            } catch (java.lang.LinkageError e) {
                linker = CallSiteLinker.keep(9, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class[] ptypes = new java.lang.Class[3];
        ptypes[0] = java.lang.invoke.MethodHandles.Lookup.class;
        ptypes[1] = java.lang.String.class;
        ptypes[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, ptypes);
    }
    /**
     * Maps the instance to its data object. This matches the cast to Object at the invoke.
     */
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class[] ptypes = new java.lang.Class[1];
        ptypes[0] = android.os.AsyncResult.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ptypes);
    }
    /**
     * transient keeps this field out of Java serialization. It is filled once per instance by
     * $$robo$init.
     */
    public transient java.lang.Object __robo_data__;

    /** Caches, per cell, a linked call site or method handle, or the error raised while linking it. */
    private static final class CallSiteLinker {
        /**
         * Ten slots: 0 forMessage site, 1 static bootstrap, 2 its target, 3 one-argument site, 4
         * its target, 5 constructor site, 6 instance bootstrap, 7 constructor target, 8 init site,
         * 9 init bootstrap.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(10);

         /**
          * Callers in this class pass either a value with a null error, or a null value with an
          * error.
          */
         final java.lang.Object value;
         final java.lang.LinkageError error;
    
        CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        public static CallSiteLinker keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet installs the entry only if the slot is still empty. Reading back means
            // two threads that link slot 0 at once both return the first entry stored.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }
        public java.lang.Object get() {
            // Throws the same cached error object on every call, so a slot that failed to link
            // fails the same way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * args must follow the bootstrap order, with args[2] as the MethodType that the target
         * must match.
         */
        public static java.lang.Object callSite(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    // This ClassCastException is not an Error, so the catch below wraps it in
                    // BootstrapMethodError, as it does the WrongMethodTypeException.
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error e) {
                // Errors, including LinkageErrors from the bootstrap, pass through unwrapped.
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, treats args[2] as
         * a Class, and converts the bootstrap's result to that type through an identity handle.
         */
        public static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) ||
                        (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.Class type = (java.lang.Class) args[2];
                return java.lang.invoke.MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        public static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            } else {
                java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
                if (e instanceof java.lang.IllegalAccessException) {
                    le = new java.lang.IllegalAccessError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchMethodException) {
                    le = new java.lang.NoSuchMethodError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchFieldException) {
                    le = new java.lang.NoSuchFieldError(e.getMessage());
                }
                // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
                // with the same message, and its cause is that exception.
                le.initCause((e.getCause() == null) ? e : e.getCause());
                return le;
            }
        }
        /** Rethrows any throwable without declaring it as checked. */
        @SuppressWarnings("unchecked")
        public static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            // T is erased, so the cast does no check at run time, and the original throwable,
            // checked or not, reaches the caller.
            throw (T) t;
        }
    }    
}
