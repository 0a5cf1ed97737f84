/*
 * Supplies the Parcelable.Creator for ClipDescription, rebuilding one from a Parcel or making an
 * empty array, but routes each call, and the constructor body, through call sites linked at first
 * use by Robolectric's InvokeDynamicSupport bootstrap methods. The public methods hand off to
 * static link helpers. Each helper fetches or builds a CallSite, caches it with any linkage
 * failure in the shared Linkage cell array, then invokes its target with exact argument types. The
 * targets are direct handles to the private $$robo$$ methods that hold the plain bodies.
 * Construction runs the init site before the constructor site, so per-instance data is in place
 * first.
 */
package android.content;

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

/**
 * Implements ShadowedObject, so Robolectric can read the per-instance data through $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ClipDescription$1 implements Parcelable.Creator<ClipDescription>, ShadowedObject {
    
    /** Lazily linked call sites and method handles, one cell per site, kept with any linkage error. */
    private static final class Linkage {
        /**
         * Nine cells, fixed by index: 0, 3, 5 and 7 hold the call sites for the constructor,
         * createFromParcel, newArray and init; 1 and 8 hold the two bootstrap handles; 2, 4 and 6
         * hold the direct handles to the private bodies. A cell stays null until first linked and
         * is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        
        /**
         * First writer wins: compareAndSet only fills an empty cell, and the method returns
         * whatever the cell then holds, so threads racing to link the same site all use one stored
         * result, even if each built its own.
         */
        static final Linkage keep(int i, Object value, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(value, e));
            return cells.get(i);
        }
        
        final Object value;
        
        /**
         * When set, value is null and get rethrows this same error on every later call, so a
         * failed link is never retried.
         */
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
        
        /**
         * Runs a bootstrap handle with args in the order lookup, name, type, extras, and accepts
         * the result only if it is a CallSite whose target type equals the requested type in
         * args[2]; for createFromParcel that is (ClipDescription$1, Parcel)ClipDescription. Errors
         * pass through unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static final Object site(MethodHandle bs, Object... args) {
            try {
                final Object value = bs.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error e) { 
                throw e; 
            } catch (Throwable t) { 
                throw new BootstrapMethodError(t); 
            }
        }
        
        static final Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() >= 2 && bs.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bs.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as is; otherwise NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException becomes
         * IllegalAccessError, and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is e's own cause when present, else e.
         */
        static final LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
        
        /**
         * Always throws t, cast to an unchecked type parameter, so callers can rethrow a checked
         * Throwable from invokeExact without declaring it; the RuntimeException return type only
         * lets them write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { 
            throw (T) t; 
        }
    }

    @Override
    public ClipDescription createFromParcel(Parcel source) {
        // Goes through the call site rather than calling the private body directly, so the target
        // linked by the bootstrap decides what runs.
        return linkCreateFromParcel(this, source);
    }
    
    @Override
    public ClipDescription[] newArray(int size) {
        return linkNewArray(this, size);
    }
    
    /**
     * Holds the per-instance data returned by linkInit; transient, so Java serialization skips it.
     * Null until $$robo$init runs.
     */
    public transient java.lang.Object __robo_data__;
    
    private final void $$robo$$android_content_ClipDescription_1$__constructor__(){
    }
    
    /**
     * The plain body, reached through the handle in cell 4, builds the ClipDescription with its
     * Parcel constructor.
     */
    private final ClipDescription $$robo$$android_content_ClipDescription_1$createFromParcel(Parcel source){
        return (new ClipDescription(source));
    }
    
    private final ClipDescription[] $$robo$$android_content_ClipDescription_1$newArray(int size){
        // A negative size throws NegativeArraySizeException here, and the new array's elements
        // start null.
        return (new ClipDescription[size]);
    }
    
    private void __constructor__() {
        $$robo$$android_content_ClipDescription_1$__constructor__();
    }
    
    /**
     * Init comes first, so __robo_data__ is set before the constructor call site is invoked with
     * this instance.
     */
    ClipDescription$1() {
        this.$$robo$init();
        linkConstructor(this);
    }
    
    protected void $$robo$init() {
        // The null check keeps the first value, so a second call does not run the init site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }
    
    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    private static void linkConstructor(ClipDescription$1 self) {
        Linkage site;
        Object callSite;
        // The cell read takes no lock. If the cell is empty, this thread links the site, and a
        // LinkageError from bootstrapping is stored so later constructions fail the same way. The
        // trailing 0 fills the int slot of bootstrapType.
        if ((site = Linkage.cells.get(0)) == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call's static type to match constructorType,
            // (ClipDescription$1)void, exactly, or it throws WrongMethodTypeException.
            callSite = site.get();
            ((CallSite)callSite).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // pass rethrows anything unchanged, including checked throwables from the target, so
            // the throw keyword itself is never reached.
            throw Linkage.pass(thrown);
        }
    }
    
    private static  MethodHandle bootstrapHandle() {
        Linkage site;
        if ((site = Linkage.cells.get(1)) == null) {
            try {
                // Looks up the static InvokeDynamicSupport.bootstrap with type (Lookup, String,
                // MethodType, MethodHandle, int)CallSite. A lookup failure is stored as a
                // LinkageError via failure, so every later caller gets the same error.
                site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                site = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                site = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) site.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, ClipDescription$1.class);
    }
    
    private static  MethodHandle constructorHandle() {
        Linkage site;
        if ((site = Linkage.cells.get(2)) == null) {
            try {
                // findSpecial with ClipDescription$1 as caller binds the private method without
                // virtual dispatch and adds the receiver as the first parameter, so noArgsType
                // ()void becomes (ClipDescription$1)void, matching constructorType.
                site = Linkage.keep(2, MethodHandles.lookup().findSpecial(ClipDescription$1.class, "$$robo$$android_content_ClipDescription_1$__constructor__", noArgsType(), ClipDescription$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                site = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                site = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) site.get();
    }
    
    private static MethodType noArgsType() {
        return MethodType.methodType(void.class);
    }
    
    private static ClipDescription linkCreateFromParcel(ClipDescription$1 self, Parcel source) {
        Linkage site;
        Object callSite;
        if ((site = Linkage.cells.get(3)) == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            callSite = site.get();
            // The cast to ClipDescription and the argument types make the call type
            // (ClipDescription$1, Parcel)ClipDescription, which invokeExact requires to equal the
            // target type checked in site.
            return (ClipDescription) ((CallSite)callSite).getTarget().invokeExact(self, source);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType createFromParcelType() {
        return MethodType.methodType(ClipDescription.class, ClipDescription$1.class, Parcel.class);
    }
    
    private static  MethodHandle createFromParcelHandle() {
        Linkage site;
        if ((site = Linkage.cells.get(4)) == null) {
            try {
                // As with the constructor handle, parcelType (Parcel)ClipDescription gains the
                // receiver and becomes createFromParcelType.
                site = Linkage.keep(4, MethodHandles.lookup().findSpecial(ClipDescription$1.class, "$$robo$$android_content_ClipDescription_1$createFromParcel", parcelType(), ClipDescription$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                site = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                site = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) site.get();
    }
    
    private static MethodType parcelType() {
        return MethodType.methodType(ClipDescription.class, Parcel.class);
    }
    
    private static ClipDescription[] linkNewArray(ClipDescription$1 self, int size) {
        Linkage site;
        Object callSite;
        if ((site = Linkage.cells.get(5)) == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            callSite = site.get();
            // The argument must stay an int and the result must be cast to ClipDescription[];
            // boxing or a different cast would change the call type and make invokeExact fail.
            return (ClipDescription[]) ((CallSite)callSite).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static MethodType newArrayType() {
        return MethodType.methodType(ClipDescription[].class, ClipDescription$1.class, int.class);
    }
    
    private static  MethodHandle newArrayHandle() {
        Linkage site;
        if ((site = Linkage.cells.get(6)) == null) {
            try {
                // newArrayHandleType (int)ClipDescription[] plus the receiver gives
                // (ClipDescription$1, int)ClipDescription[], which site compares against
                // newArrayType.
                site = Linkage.keep(6, MethodHandles.lookup().findSpecial(ClipDescription$1.class, "$$robo$$android_content_ClipDescription_1$newArray", newArrayHandleType(), ClipDescription$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                site = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                site = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) site.get();
    }
    
    private static MethodType newArrayHandleType() {
        return MethodType.methodType(ClipDescription[].class, int.class);
    }
    
    private static  Object linkInit(ClipDescription$1 self) {
        Linkage site;
        Object callSite;
        if ((site = Linkage.cells.get(7)) == null) {
            try {
                // Unlike the other sites, the init bootstrap gets only lookup, name and type, with
                // no target handle or int. The returned site's target type must equal initType,
                // (ClipDescription$1)Object.
                site = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                site = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            callSite = site.get();
            // Whatever the target returns becomes __robo_data__ in $$robo$init.
            return (Object) ((CallSite)callSite).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    
    private static  MethodHandle bootstrapInitHandle() {
        Linkage site;
        if ((site = Linkage.cells.get(8)) == null) {
            try {
                // bootstrapInit is looked up with the three-parameter bootstrapInitType, and its
                // failures are cached in cell 8 just as those of bootstrap are in cell 1.
                site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                site = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                site = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) site.get();
    }
    
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType initType() {
        return MethodType.methodType(Object.class, ClipDescription$1.class);
    }
}
