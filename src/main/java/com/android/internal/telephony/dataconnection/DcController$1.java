/*
 * Stores each carrier network change flag into the owning DcController's mExecutingCarrierChange
 * field, but sends the call, the two-argument constructor and per-instance setup through call
 * sites made by Robolectric's InvokeDynamicSupport bootstrap methods. When first used, each call
 * site or method handle is built and cached in one of seven Linkage slots, and later calls reuse
 * it. A linkage failure is cached as well and rethrown on every later use. The two-argument
 * constructor assigns dcController before it runs the init and constructor call sites, so any
 * target they reach already sees the field.
 */
package com.android.internal.telephony.dataconnection;

import android.os.Looper;
import android.telephony.PhoneStateListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Listener that records carrier network changes on the owning controller. */
public class DcController$1 extends PhoneStateListener implements ShadowedObject {
    /**
     * Holds what the init call site returned for this instance; null means setup has not run or
     * returned null. It is transient, so serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Sets up Robolectric data only; dcController stays null on this path.
     */
    public DcController$1() {
        $$robo$init();
    }

    /**
     * Does no work itself: carrierChangeSite runs whatever target the cached call site holds,
     * passing this instance and the flag.
     */
    @Override
    public void onCarrierNetworkChange(boolean active) {
        carrierChangeSite(this, active);
    }

    /**
     * Passes its arguments straight to the empty private body.
     */
    private void __constructor__(DcController dcController,Looper looper){
        $$robo$$com_android_internal_telephony_dataconnection_DcController_1$__constructor__(dcController, looper);
    }
    /**
     * The order matters: the field is set after super(looper) and before $$robo$init and
     * constructorSite, so neither of them sees a null controller.
     */
    DcController$1(DcController dcController,Looper looper){
        super(looper);
        this.dcController = dcController;
        $$robo$init();
        constructorSite(this, dcController, looper);
    }
    private void $$robo$$com_android_internal_telephony_dataconnection_DcController_1$__constructor__(DcController dcController,Looper looper){}
    private final void $$robo$$com_android_internal_telephony_dataconnection_DcController_1$onCarrierNetworkChange(boolean active) {
        dcController.mExecutingCarrierChange = active;
    }

    DcController dcController;

    /**
     * Uses slot 0. On the first call it asks the bootstrap handle for a call site named
     * "__constructor__", passing the exact type, the target handle and 0. A LinkageError is stored
     * so that later calls rethrow it without retrying. invokeExact needs the target type to be
     * exactly (DcController$1, DcController, Looper)void, and Linkage.pass rethrows anything the
     * target throws unchanged.
     */
    private static void constructorSite(DcController$1 instance,DcController dcController,Looper looper){
        Linkage linked = Linkage.cells.get(0);
        if(linked==null){
            try{
                linked = Linkage.keep(0,Linkage.callSite(DcController$1.bootstrapHandle(),MethodHandles.lookup(),"__constructor__",DcController$1.constructorType(),DcController$1.constructorHandle(),0),null);
            }catch(LinkageError e){
                linked = Linkage.keep(0,null,e);
            }
        }
        try{
            ((CallSite)linked.get()).getTarget().invokeExact(instance,dcController,looper);
        }catch(Throwable t){
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 2. findSpecial adds the receiver as a leading parameter, so (DcController,
     * Looper)void becomes (DcController$1, DcController, Looper)void, matching constructorType.
     * Reflective failures are turned into LinkageErrors before they are cached.
     */
    private static MethodHandle constructorHandle(){
        Linkage linked = Linkage.cells.get(2);
        if(linked==null){
            try{
                linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(DcController$1.class, "$$robo$$com_android_internal_telephony_dataconnection_DcController_1$__constructor__", DcController$1.constructorTargetType(), DcController$1.class),null);
            }catch(ReflectiveOperationException e){
                linked = Linkage.keep(2,null,Linkage.failure(e));
            }catch(LinkageError e){
                linked = Linkage.keep(2,null,e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type has no receiver; constructorType is the same type with DcController$1 put first.
     */
    private static MethodType constructorTargetType(){
        Class[] ptypes = new Class[2];
        ptypes[0] = DcController.class;
        ptypes[1] = Looper.class;
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    private static MethodType constructorType(){
        Class[] ptypes = new Class[3];
        ptypes[0] = DcController$1.class;
        ptypes[1] = DcController.class;
        ptypes[2] = Looper.class;
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Same pattern as constructorSite, using slot 3 and the type (DcController$1, boolean)void.
     * The first use links the call site and later calls reuse it.
     */
    private static void carrierChangeSite(DcController$1 instance,boolean active){
        Linkage linked = Linkage.cells.get(3);
        if(linked==null){
            try{
                linked = Linkage.keep(3,Linkage.callSite(DcController$1.bootstrapHandle(),MethodHandles.lookup(),"onCarrierNetworkChange",DcController$1.carrierChangeType(),DcController$1.carrierChangeHandle(),0),null);
            }catch(LinkageError e){
                linked = Linkage.keep(3,null,e);
            }
        }
        try{
            ((CallSite)linked.get()).getTarget().invokeExact(instance,active);
        }catch(Throwable t){
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 4 and points at the private body that writes the flag into the controller.
     */
    private static MethodHandle carrierChangeHandle(){
        Linkage linked = Linkage.cells.get(4);
        if(linked==null){
            try{
                linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(DcController$1.class, "$$robo$$com_android_internal_telephony_dataconnection_DcController_1$onCarrierNetworkChange", DcController$1.carrierChangeTargetType(), DcController$1.class),null);
            }catch(ReflectiveOperationException e){
                linked = Linkage.keep(4,null,Linkage.failure(e));
            }catch(LinkageError e){
                linked = Linkage.keep(4,null,e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType carrierChangeTargetType(){
        Class[] ptypes = new Class[1];
        ptypes[0] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * The receiver-first form of carrierChangeTargetType, and the exact type that invokeExact uses
     * in carrierChangeSite.
     */
    private static MethodType carrierChangeType(){
        Class[] ptypes = new Class[2];
        ptypes[0] = DcController$1.class;
        ptypes[1] = Boolean.TYPE;
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Uses slot 6. It resolves the static bootstrapInit, whose type (Lookup, String,
     * MethodType)CallSite carries no target handle, unlike the main bootstrap.
     */
    private static MethodHandle initBootstrapHandle(){
        Linkage linked = Linkage.cells.get(6);
        if(linked==null){
            try{
                linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", DcController$1.initBootstrapType()),null);
            }catch(ReflectiveOperationException e){
                linked = Linkage.keep(6,null,Linkage.failure(e));
            }catch(LinkageError e){
                linked = Linkage.keep(6,null,e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType(){
        Class[] ptypes = new Class[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initType(){
        Class[] ptypes = new Class[1];
        ptypes[0] = DcController$1.class;
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Uses slot 5. Linkage.callSite gets only three arguments here, but args[2] is still the
     * MethodType, so the target-type check still holds.
     */
    private static Object initSite(DcController$1 instance){
        Linkage linked = Linkage.cells.get(5);
        if(linked==null){
            try{
                linked = Linkage.keep(5,Linkage.callSite(DcController$1.initBootstrapHandle(),MethodHandles.lookup(),"initializing",DcController$1.initType()),null);
            }catch(LinkageError e){
                linked = Linkage.keep(5,null,e);
            }
        }
        try{
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        }catch(Throwable t){
            throw Linkage.pass(t);
        }
    }

    /**
     * The null guard keeps existing data from being replaced. If initSite returns null, the next
     * call runs setup again.
     */
    @Override
    protected void $$robo$init(){
        if(this.__robo_data__==null){
            this.__robo_data__=initSite(this);
        }
    }
    @Override
    public Object $$robo$getData(){
        return __robo_data__;
    }

    /**
     * Uses slot 1. The type built by bootstrapType matches the five arguments that constructorSite
     * and carrierChangeSite pass.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linked = Linkage.cells.get(1);
        if(linked==null){
            try{
                linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", DcController$1.bootstrapType()),null);
            }catch(ReflectiveOperationException e){
                linked = Linkage.keep(1,null,Linkage.failure(e));
            }catch(LinkageError e){
                linked = Linkage.keep(1,null,e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Caches, in slots 0 to 6, one result or one failure per call site or method handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value,LinkageError linkageError){
            super();
            this.value = value;
            this.error = linkageError;
        }
        /**
         * compareAndSet means that when threads race, the first value stored wins. Every caller
         * gets that stored value, not necessarily the one it built.
         */
        static Linkage keep(int i,Object value,LinkageError linkageError){
            Linkage.cells.compareAndSet(i,null,new Linkage(value,linkageError));
            return Linkage.cells.get(i);
        }
        /**
         * A cached failure throws the same error object on every call, so a broken link never
         * links again.
         */
        Object get(){
            if(this.error==null){
                return this.value;
            }
            throw this.error;
        }
        /**
         * Any bootstrap result that is not a CallSite, or whose target type does not match, is
         * rejected. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError. That is itself a LinkageError, which is why callers catch only
         * LinkageError.
         */
        static Object callSite(MethodHandle methodHandle,Object... args){
            Object value;
            try{
                value = methodHandle.invokeWithArguments(args);
                if(!(value instanceof CallSite)){
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller asked for; a call site with any other
                // target type is refused.
                if(!((CallSite)value).getTarget().type().equals(args[2])){
                    throw new WrongMethodTypeException();
                }
                return value;
            }catch(Error e){
                throw e;
            }catch(Throwable t){
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires the handle to have at least two parameters with a Lookup first. The identity
         * handle for the class in args[2] then adapts the handle's result to that class. A
         * mismatch throws ClassCastException, which ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle,Object... args){
            try{
                if(methodHandle.type().parameterCount()<2||methodHandle.type().parameterType(0)!=MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(methodHandle.invokeWithArguments(args));
            }catch(Error e){
                throw e;
            }catch(Throwable t){
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * T is erased, so the cast does nothing and th is rethrown as it is, even when it is a
         * checked exception. The return type lets callers write throw Linkage.pass(t), but the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T{
            throw (T) th;
        }
        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match
         * the exception type. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message, and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException){
            Throwable linkageError;
            LinkageError linkageError2;
            if(reflectiveOperationException.getCause() instanceof LinkageError){
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if(reflectiveOperationException instanceof IllegalAccessException){
                linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if(reflectiveOperationException instanceof NoSuchMethodException){
                linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if(reflectiveOperationException instanceof NoSuchFieldException){
                linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            LinkageError linkageError3 = linkageError2;
            if(reflectiveOperationException.getCause()==null){
                linkageError = reflectiveOperationException;
            }else{
                linkageError = reflectiveOperationException.getCause();
            }
            linkageError3.initCause(linkageError);
            return linkageError2;
        }
    }

    /**
     * Parameter order is lookup, name, call type, target handle and an int flag, the same order
     * the call sites pass their arguments.
     */
    private static MethodType bootstrapType(){
        Class[] ptypes = new Class[5];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        ptypes[3] = MethodHandle.class;
        ptypes[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, ptypes);
    }
}
