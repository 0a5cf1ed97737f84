/*
 * Acts as the Parcelable.Creator for ActivityManager.RunningServiceInfo. It rebuilds an instance
 * from a Parcel and allocates typed arrays, and every public entry point goes through a lazily
 * linked call site instead of calling its body directly. The constructor first fills the
 * per-instance data slot through a call site from InvokeDynamicSupport.bootstrapInit, then runs
 * the constructor body through one from InvokeDynamicSupport.bootstrap. createFromParcel and
 * newArray work the same way: a static helper links a call site once, handing the bootstrap a
 * handle to the matching private $$robo$$ method, and then invokes its target with the instance.
 * Every call site, handle and link failure lives in one static array shared by all instances.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
public class ActivityManager$RunningServiceInfo$1 implements Parcelable.Creator<ActivityManager.RunningServiceInfo>,ShadowedObject {
/**
 * Holds what initData returned. $$robo$init sets it only while it is still null, and
 * $$robo$getData hands it out. Because it is transient, Java serialization skips it.
 */
public transient Object __robo_data__;

private void $$robo$$android_app_ActivityManager_RunningServiceInfo_1$__constructor__() {
}

private final ActivityManager.RunningServiceInfo $$robo$$android_app_ActivityManager_RunningServiceInfo_1$createFromParcel(Parcel source) {

    return new ActivityManager.RunningServiceInfo(source, null);
}


/**
 * A size of 0 yields an empty array. A negative size throws NegativeArraySizeException, which
 * reaches the caller unchanged through Linkage.pass.
 */
private final ActivityManager.RunningServiceInfo[] $$robo$$android_app_ActivityManager_RunningServiceInfo_1$newArray(int size) { return new ActivityManager.RunningServiceInfo[size];
}

private void __constructor__() {
    $$robo$$android_app_ActivityManager_RunningServiceInfo_1$__constructor__();
}

/**
 * The order matters: the data slot is filled before construct runs the body's call site, so that
 * target already sees __robo_data__ set.
 */
ActivityManager$RunningServiceInfo$1() { $$robo$init(); construct(this);
}


@Override
public ActivityManager.RunningServiceInfo createFromParcel(Parcel parcel) {
return createFromParcel(this, parcel);
}


@Override
public ActivityManager.RunningServiceInfo[] newArray(int size) {
return newArray(this, size);
}

/**
 * The null check means a second call keeps the first value; only a null result from initData leads
 * to another attempt.
 */
protected void $$robo$init() {
    if (__robo_data__ == null) { __robo_data__ = initData(); }
}

public Object $$robo$getData() { return __robo_data__;
}

/**
 * Links cell 0 on first use. bootstrapHandle supplies the bootstrap, constructorHandle supplies
 * the private body, and callSite requires the target type (RunningServiceInfo$1)void. If two
 * threads link at once, keep stores only the first result and both go on with it.
 */
private static void construct(ActivityManager$RunningServiceInfo$1 self) {
        Linkage __constructor__Constant = Linkage.cells.get(0);
        if (__constructor__Constant == null) {
            try {
                __constructor__Constant = Linkage.keep(0, Linkage.callSite(bootstrapHandle(),MethodHandles.lookup(),"__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // A LinkageError from any step, including one rethrown from cell 1 or 2, is stored
                // in cell 0. Every later construction then throws that same error without
                // relinking.
                __constructor__Constant = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) __constructor__Constant.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass rethrows any throwable, checked or not, without wrapping it, so the caller sees
            // exactly what the target threw.
            throw Linkage.pass(thrown);
        }
    }


/**
 * Cell 1 is shared by the constructor, createFromParcel and newArray sites, so one failed lookup
 * here makes all three fail.
 */
private static MethodHandle bootstrapHandle() {
    Linkage bootstrapConstant = Linkage.cells.get(1);
    if (bootstrapConstant == null) {
        try {
            bootstrapConstant = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);
        } catch (ReflectiveOperationException e) {
            bootstrapConstant = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            bootstrapConstant = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle) bootstrapConstant.get();
}

private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class,
new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
}

/**
 * findSpecial on a no-argument void method yields a handle whose first parameter is the receiver,
 * which gives exactly this type.
 */
private static MethodType constructorType() {
    return MethodType.methodType( void.class, ActivityManager$RunningServiceInfo$1.class);
}

private static MethodHandle constructorHandle()  {
    Linkage constructorConstant = Linkage.cells.get(2);
    if (constructorConstant == null) {
        try {
            constructorConstant = Linkage.keep(2,
                    MethodHandles.lookup().findSpecial(ActivityManager$RunningServiceInfo$1.class,"$$robo$$android_app_ActivityManager_RunningServiceInfo_1$__constructor__",MethodType.methodType(void.class),ActivityManager$RunningServiceInfo$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                constructorConstant = Linkage.keep(2, null, Linkage.failure(e));
            }
            catch (LinkageError e) {
                constructorConstant = Linkage.keep(2, null, e);
            }
         }
    return (MethodHandle) constructorConstant.get();
}

/**
 * The result cast and the (self, parcel) argument types must match createFromParcelType exactly,
 * or invokeExact throws WrongMethodTypeException.
 */
private static ActivityManager.RunningServiceInfo createFromParcel(ActivityManager$RunningServiceInfo$1 self, Parcel parcel) {
    Linkage createFromParcelConstant = Linkage.cells.get(3);
    if (createFromParcelConstant == null) {
        try {
            createFromParcelConstant =Linkage.keep(3,
                    Linkage.callSite(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
                    null);
        } catch (LinkageError e) {
            createFromParcelConstant = Linkage.keep(3, null, e);
        }
    }
    try {
        return (ActivityManager.RunningServiceInfo) ((CallSite) createFromParcelConstant.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * callSite compares the bootstrap's target against this type. It equals parcelType,
 * (Parcel)RunningServiceInfo, with the receiver class added in front.
 */
private static MethodType createFromParcelType() {
return MethodType.methodType(
        ActivityManager.RunningServiceInfo.class,
        ActivityManager$RunningServiceInfo$1.class,
        Parcel.class);
   }

private static MethodHandle createFromParcelHandle() {
    Linkage createFromParcelConstant = Linkage.cells.get(4);
    if (createFromParcelConstant == null) {
        try { createFromParcelConstant = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    ActivityManager$RunningServiceInfo$1.class,
                    "$$robo$$android_app_ActivityManager_RunningServiceInfo_1$createFromParcel",
                    parcelType(),
                    ActivityManager$RunningServiceInfo$1.class
            ), null);
        }
        catch (ReflectiveOperationException e) {
            createFromParcelConstant = Linkage.keep(4, null, Linkage.failure(e));
        }
        catch (LinkageError e) {
            createFromParcelConstant = Linkage.keep(4, null, e);
        }
    }
    return (MethodHandle) createFromParcelConstant.get();
}



private static MethodType parcelType() {
return MethodType.methodType(
        ActivityManager.RunningServiceInfo.class,android.os.Parcel.class);
   }

    
private static ActivityManager.RunningServiceInfo[] newArray(ActivityManager$RunningServiceInfo$1 self, int size) {
    Linkage newArrayConstant  = Linkage.cells.get(5);
    if (newArrayConstant == null) {
        try {
            newArrayConstant = Linkage.keep(5,
                    Linkage.callSite(bootstrapHandle(),MethodHandles.lookup(),"newArray", newArrayType(), newArrayHandle(),0), null);
        }
        catch (LinkageError e) { newArrayConstant = Linkage.keep(5, null, e);}
    }
    try {
        return (ActivityManager.RunningServiceInfo[]) ((CallSite) newArrayConstant.get()).getTarget().invokeExact(self, size);
    } catch (Throwable thrown) { throw Linkage.pass(thrown); }

}

private static MethodType newArrayType() {
    return MethodType.methodType(
            ActivityManager.RunningServiceInfo[].class,ActivityManager$RunningServiceInfo$1.class, int.class);
}
    
private static MethodHandle newArrayHandle() {
        Linkage newArrayConstant = Linkage.cells.get(6);
        if (newArrayConstant == null) {
            try {
                newArrayConstant = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                    ActivityManager$RunningServiceInfo$1.class,
                    "$$robo$$android_app_ActivityManager_RunningServiceInfo_1$newArray",
                    sizeArrayType(),
                    ActivityManager$RunningServiceInfo$1.class
                 ), null);
            }
            catch (ReflectiveOperationException e) { newArrayConstant = Linkage.keep(6, null, Linkage.failure(e)); }
            catch (LinkageError e) { newArrayConstant = Linkage.keep(6, null, e); }
        }
        return (MethodHandle) newArrayConstant.get();
}

private static MethodType sizeArrayType() {
    return MethodType.methodType(
        ActivityManager.RunningServiceInfo[].class,
        int.class);
}

 

/**
 * The site comes from bootstrapInit with only a lookup, the name "initializing" and a type, with
 * no target handle. callSite therefore still finds the expected type at args[2].
 */
private Object initData() {
    Linkage value = Linkage.cells.get(7);
    if (value == null) {
        try {
            value = Linkage.keep(7, Linkage.callSite(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initDataType()),null);
        } catch (LinkageError e) {
            value = Linkage.keep(7,null,e);
        }
    }
    try {
        return ((CallSite) value.get()).getTarget().invokeExact(
                this);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapInitHandle()  {
    Linkage value = Linkage.cells.get(8);
    if (value  == null) {
        try {
            value = Linkage.keep(8,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit", bootstrapInitType()),null);
        } catch (ReflectiveOperationException e) {
            value = Linkage.keep(8, null, Linkage.failure(e)) ;
        } catch (LinkageError e) {
            value = Linkage.keep(8, null, e);
        }
    }
    return (MethodHandle) value.get();
}

private static MethodType bootstrapInitType() {
    return MethodType.methodType(
            CallSite.class,
            new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class });
}

private static MethodType initDataType() {
    return MethodType.methodType(

            Object.class, ActivityManager$RunningServiceInfo$1.class);
   }


// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown on every use.
private static final class Linkage {
/**
 * There are nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
 * createFromParcel site and body, 5 and 6 newArray site and body, 7 init site, 8 init bootstrap.
 */
static final AtomicReferenceArray<Linkage> cells= new AtomicReferenceArray<>(9);
final Object value; final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value; this.error = error;
}

/**
 * compareAndSet fills only an empty slot, so under a race the first stored result wins, whether
 * success or failure. Each caller gets that stored entry back, not necessarily its own.
 */
static Linkage keep(int index, Object value, LinkageError error) {
cells.compareAndSet(index, null, new Linkage(value,error));

return cells.get(index);}

Object get() {
if (error != null) throw error;
return value;
}

/**
 * Runs the bootstrap with args in order, then requires a CallSite whose target type equals
 * args[2]. For example, a constructor target typed (RunningServiceInfo$1)Object would be rejected.
 */
static Object callSite(MethodHandle bootstrap, Object ...args) {
try {
Object callSite = bootstrap.invokeWithArguments(args);
if (!(callSite instanceof CallSite)) throw new ClassCastException();
if (! ((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
return callSite;
} catch (Error e) {
throw e;
} catch (Throwable e) {
throw new BootstrapMethodError(e);
}
}


static Object constant(MethodHandle bootstrap, Object ...args) {
try {
    if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
    }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
} catch (Error e) {
    throw e;
} catch (Throwable e) {
    throw new BootstrapMethodError(e);
}
}


/**
 * A LinkageError cause is returned as it is. Otherwise the access, method and field exceptions map
 * to their Error counterparts, and anything else becomes IncompatibleClassChangeError with the
 * same message. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
 * whose cause is that exception.
 */
static LinkageError failure(ReflectiveOperationException cause) {
if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
e.initCause(cause.getCause() == null ? cause : cause.getCause());
return e;}

/**
 * T is inferred as RuntimeException at each use, so checked throwables escape without a throws
 * clause. The return type exists only so callers can write throw pass(t).
 */
static<T extends Throwable> RuntimeException pass(Throwable t) throws T {
throw (T) t; }
}}
