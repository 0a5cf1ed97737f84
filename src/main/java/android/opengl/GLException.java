/*
 * Defines an OpenGL error exception that keeps an integer error code and, when built from a code
 * alone, uses a readable error string as its message. Each public constructor first sets up
 * per-instance data through an "initializing" call site, then runs its private body through a call
 * site that Robolectric's InvokeDynamicSupport bootstraps. The message lookup and the getError
 * accessor are routed the same way. Each call site and method handle is linked on first use and
 * cached in a numbered slot of the nested Linkage table, which shares its outcome, success or
 * failure, with every later call.
 */
package android.opengl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GLException extends RuntimeException implements ShadowedObject {
    public transient java.lang.Object __robo_data__;
    private int mError;
    /**
     * Stores the code in mError, which getError later returns.
     */
    private void $$robo$$android_opengl_GLException$__constructor__(int error) {
        mError = error;
    }

    /**
     * Only the code is stored here; the message reaches the exception through the superclass
     * constructor call in the two-argument public constructor.
     */
    private void $$robo$$android_opengl_GLException$__constructor__(int error, String message) {
        mError = error;
    }

    private static final String $$robo$$android_opengl_GLException$getErrorString(int error) {
        // If GLU has no text for the code, this falls back to a hex form. For example, 255 gives
        // "Unknown error 0xff", and -1 gives "Unknown error 0xffffffff" because toHexString prints
        // the unsigned two's-complement value.
        String errorString = GLU.gluErrorString(error);
        if (errorString == null) {
            errorString = "Unknown error 0x" + Integer.toHexString(error);
        }
        return errorString;
    }

    private final int $$robo$$android_opengl_GLException$getError() {
        return mError;
    }

    private void __constructor__(int error) {
        $$robo$$android_opengl_GLException$__constructor__(error);
    }

    public GLException(int error) {
        // The message is resolved before any instance data exists, which is possible because
        // getErrorString is static and its call site takes no receiver.
        super(getErrorString(error));
        // Per-instance data must be in place before the call site runs the constructor body, so
        // the init call comes directly after super and before the dispatch.
        $$robo$init();
        constructorIntSite(this, error);
    }

    private void __constructor__(int error, String message) {
        $$robo$$android_opengl_GLException$__constructor__(error, message);
    }

    public GLException(int error, String message) {
        super(message);
        $$robo$init();
        constructorIntStringSite(this, error, message);
    }

    private static String getErrorString(int error) {
        return getErrorStringSite(error);
    }

    /**
     * Package-private accessor that dispatches through slot 8 rather than reading mError directly.
     */
    int getError() {
        return getErrorSite(this);
    }

    /**
     * The no-argument constructor only sets up the data, so mError stays 0 and the message is
     * null.
     */
    public GLException() { $$robo$init(); }
    protected void $$robo$init() {
        // The null guard means repeated calls keep the first data object and link the init site
        // only once.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the call site for the one-argument constructor body. On first use, the shared
     * bootstrap receives the name "__constructor__", the type (GLException,int)void, the private
     * body's handle and 0. A LinkageError is stored in the slot, so every later call rethrows that
     * same error. invokeExact needs the exact static types GLException and int, which the
     * parameters supply. Any throwable from the target is rethrown unchanged through pass.
     */
    private static void constructorIntSite(GLException self, int error) { Linkage linked=Linkage.cells.get(0); if(linked==null)
{try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorIntType(),constructorIntHandle(),0),null);}catch(LinkageError t){linked=Linkage.keep(0,null,t);}}try{((CallSite)linked.get()).getTarget().invokeExact(self, error);}catch(Throwable t){throw Linkage.pass(t);}}
/**
 * Slot 1 holds the bootstrap handle shared by the constructor and getError sites. A failed lookup
 * is converted by failure into a LinkageError and cached.
 */
private static MethodHandle bootstrapHandle() {Linkage linked=Linkage.cells.get(1); if(linked==null)
{try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(1,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(1,null,t);}}return (MethodHandle)linked.get();}
private static MethodType bootstrapType() {Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};return MethodType.methodType(CallSite.class, parameters);}
private static MethodType constructorIntType() {Class<?>[] parameters = {GLException.class, int.class};return MethodType.methodType(void.class, parameters);}
/**
 * findSpecial with GLException as the caller gives a non-virtual handle to the private body. Its
 * type is voidIntType with the receiver prepended, (GLException,int)void, which matches the type
 * that site checks.
 */
private static MethodHandle constructorIntHandle() {Linkage linked=Linkage.cells.get(2); if(linked==null)
{try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(GLException.class,"$$robo$$android_opengl_GLException$__constructor__",voidIntType(),GLException.class),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(2,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(2,null,t);}}return (MethodHandle)linked.get();}
private static MethodType voidIntType() {Class<?>[] parameters = {int.class};return MethodType.methodType(void.class, parameters);}

/**
 * This is the same pattern as slot 0, but for the (GLException,int,String)void body, with its
 * handle kept in slot 4.
 */
private static void constructorIntStringSite(GLException self, int error, String message) { Linkage linked=Linkage.cells.get(3); if(linked==null)
{try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorIntStringType(),constructorIntStringHandle(),0),null);}catch(LinkageError t){linked=Linkage.keep(3,null,t);}}try{((CallSite)linked.get()).getTarget().invokeExact(self, error, message);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodType constructorIntStringType() {Class<?>[] parameters = {GLException.class, int.class, String.class};return MethodType.methodType(void.class, parameters);}
private static MethodHandle constructorIntStringHandle() {Linkage linked=Linkage.cells.get(4); if(linked==null)
{try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(GLException.class,"$$robo$$android_opengl_GLException$__constructor__",intStringType(),GLException.class),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(4,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(4,null,t);}}return (MethodHandle)linked.get();}
private static MethodType intStringType() {Class<?>[] parameters = {int.class, String.class};return MethodType.methodType(void.class, parameters);}

/**
 * The static path uses bootstrapStatic from slot 6 and a findStatic handle from slot 7, so the
 * type (int)String has no receiver. The cast to String must appear at the call for invokeExact to
 * match.
 */
private static String getErrorStringSite(int error) { Linkage linked=Linkage.cells.get(5); if(linked==null)
{try{linked=Linkage.keep(5,Linkage.site(staticBootstrapHandle(),MethodHandles.lookup(),"getErrorString",intToStringType(),getErrorStringHandle(),0),null);}catch(LinkageError t){linked=Linkage.keep(5,null,t);}}try{return (String)((CallSite)linked.get()).getTarget().invokeExact(error);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle staticBootstrapHandle() {Linkage linked=Linkage.cells.get(6); if(linked==null)
{try{linked=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapStatic",bootstrapType()),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(6,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(6,null,t);}}return (MethodHandle)linked.get();}
private static MethodType intToStringType() {Class<?>[] parameters = {int.class};return MethodType.methodType(String.class, parameters);}
private static MethodHandle getErrorStringHandle() {Linkage linked=Linkage.cells.get(7); if(linked==null)
{try{linked=Linkage.keep(7,MethodHandles.lookup().findStatic(GLException.class,"$$robo$$android_opengl_GLException$getErrorString",intToStringType()),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(7,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(7,null,t);}}return (MethodHandle)linked.get();}

/**
 * Slots 8 and 9 link getError. The handle's noArgIntType plus the receiver gives (GLException)int,
 * which is the type the site requires.
 */
private static int getErrorSite(GLException self) { Linkage linked=Linkage.cells.get(8); if(linked==null)
{try{linked=Linkage.keep(8,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"getError",getErrorType(),getErrorHandle(),0),null);}catch(LinkageError t){linked=Linkage.keep(8,null,t);}}try{return (int)((CallSite)linked.get()).getTarget().invokeExact(self);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodType getErrorType() {Class<?>[] parameters = {GLException.class};return MethodType.methodType(int.class, parameters);}
private static MethodHandle getErrorHandle() {Linkage linked=Linkage.cells.get(9); if(linked==null)
{try{linked=Linkage.keep(9,MethodHandles.lookup().findSpecial(GLException.class,"$$robo$$android_opengl_GLException$getError",noArgIntType(),GLException.class),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(9,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(9,null,t);}}return (MethodHandle)linked.get();}
private static MethodType noArgIntType() {Class<?>[] parameters = {};return MethodType.methodType(int.class, parameters);}

/**
 * Slot 10 links the "initializing" site using bootstrapInit with only the lookup, name and type,
 * with no target handle. The Object it returns becomes __robo_data__.
 */
private static Object initSite(GLException self) { Linkage linked=Linkage.cells.get(10); if(linked==null)
{try{linked=Linkage.keep(10,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",objectOfSelfType()),null);}catch(LinkageError t){linked=Linkage.keep(10,null,t);}}try{return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);}catch(Throwable t){throw Linkage.pass(t);}}
private static MethodHandle bootstrapInitHandle() {Linkage linked=Linkage.cells.get(11); if(linked==null)
{try{linked=Linkage.keep(11,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException t){linked=Linkage.keep(11,null,Linkage.failure(t));}catch(LinkageError t){linked=Linkage.keep(11,null,t);}}return (MethodHandle)linked.get();}
private static MethodType bootstrapInitType() {Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};return MethodType.methodType(CallSite.class, parameters);}
private static MethodType objectOfSelfType() {Class<?>[] parameters = {GLException.class};return MethodType.methodType(Object.class, parameters);}

    // Lazily linked call sites and handles, one cell per slot; the first stored result (or error) wins.
    private static final class Linkage {
        /**
         * There are twelve slots, numbered 0 to 11, and each is used by exactly one method in this
         * class.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot. A thread that loses the race gets
         * the winner's entry back, so a failure stored first stays in place even if a later
         * attempt would succeed.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * The cached error is thrown again on every call, not just the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType, so a call site whose target type differs is
         * rejected. Errors pass through unchanged, and any other throwable from the bootstrap is
         * wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the later checks
         * override the earlier ones, so for example a NoSuchMethodException becomes a
         * NoSuchMethodError whose cause is the original exception. Any unmatched type becomes an
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
            // Because of erasure, the cast does not check the type, so the original throwable
            // propagates unchanged. The RuntimeException return type lets callers write "throw
            // pass(t)".
            throw (T) t;
        }
    }
}
