/*
 * Acts as the Parcelable.Creator for ParcelUuid. It rebuilds a UUID from two longs read off a
 * Parcel and makes ParcelUuid arrays. Construction, createFromParcel and newArray do not run their
 * logic directly: each goes through a CallSite built on first use by an InvokeDynamicSupport
 * bootstrap method, and the private $$robo$$ method is passed to that bootstrap as the handle. The
 * nested Linkage class caches each bootstrap handle, method handle and CallSite in one static slot
 * per index, shared by all instances. It caches a link failure the same way, so every later call
 * rethrows the same LinkageError.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelUuid$1 implements Parcelable.Creator<ParcelUuid>, ShadowedObject {
   /**
    * Holds the object returned by linkInit. It is set once by $$robo$init and stays null until
    * then. Being transient, it is skipped by Java serialization.
    */
   public transient Object __robo_data__;
   
   /**
    * Empty constructor body. constructorHandle binds this method with findSpecial, and
    * linkConstructor supplies it to the bootstrap method.
    */
   private void $$robo$$android_os_ParcelUuid_1$__constructor__(){}
   /**
    * Reads the most significant long first and then the least significant, so the writer must use
    * the same order. For example, longs 1 then 2 give UUID 00000000-0000-0001-0000-000000000002.
    */
   private final android.os.ParcelUuid $$robo$$android_os_ParcelUuid_1$createFromParcel(
            android.os.Parcel parcel) {
        final long msb = parcel.readLong();
        final long lsb = parcel.readLong();
        return new ParcelUuid(new UUID(msb, lsb));
    }
   /**
    * Every entry of the new array is null, and a negative size throws NegativeArraySizeException.
    */
   private final android.os.ParcelUuid[] $$robo$$android_os_ParcelUuid_1$newArray(int size) {
        return new ParcelUuid[size];
    }
    private void __constructor__(){ $$robo$$android_os_ParcelUuid_1$__constructor__(); } 
   /**
    * $$robo$init runs before linkConstructor, so __robo_data__ is already filled when the
    * constructor call site is invoked.
    */
   ParcelUuid$1() {
		$$robo$init();
		linkConstructor(this);
	}
    @Override
    public ParcelUuid createFromParcel(
             Parcel in) {
        // Dispatches through the call site cached in slot 3 instead of calling the private body
        // directly.
        return linkCreateFromParcel( this, in);
    }

    @Override
    public ParcelUuid[] newArray(
             int size) {
        // Dispatches through the call site cached in slot 5.
        return linkNewArray( this, size);
    }
   protected void $$robo$init() {
	   // The null check makes repeated calls keep the first object instead of linking again.
	   if (__robo_data__ == null) { 
		__robo_data__ = linkInit( this);
	}
}
   public Object $$robo$getData() 
{ return __robo_data__; } 
   /**
    * Slot 0 caches a CallSite built from the bootstrap handle, the name "__constructor__", the
    * call type, the private body handle and the int 0. invokeExact requires the target to have
    * exactly the type (ParcelUuid$1)void. Any throwable is rethrown unchanged through pass.
    */
   private static void linkConstructor(ParcelUuid$1 _instance) { Linkage linked = Linkage.cells.get(0); if ( linked == null) { try { linked = Linkage.keep( 0, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch ( LinkageError error) { linked = Linkage.keep( 0, null, error); } } try { ( (CallSite) linked.get()).getTarget().invokeExact(_instance); } catch ( Throwable throwable) { throw Linkage.pass(throwable); } } 
   /**
    * Slot 1 caches the static bootstrap method. A reflective failure is converted by failure into
    * a LinkageError, which is cached and then thrown by get on every call.
    */
   private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if ( linked == null) { try { linked = Linkage.keep( 1, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch ( ReflectiveOperationException reflectError) { linked = Linkage.keep( 1, null, Linkage.failure(reflectError)); } catch ( LinkageError linkError) { linked = Linkage.keep( 1, null, linkError); } } return (MethodHandle) linked.get(); } 
   /**
    * These parameters match the arguments site passes: lookup, name, call type, target handle and
    * an int.
    */
   private static MethodType bootstrapType() { Class[] params = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE}; return MethodType.methodType( CallSite.class, params); } 
   /**
    * The receiver is an explicit first parameter because the call site is invoked with the
    * instance as an argument.
    */
   private static MethodType constructorType() { Class[] params = new Class[]{ ParcelUuid$1.class}; return MethodType.methodType( Void.TYPE, params); } 
   /**
    * findSpecial with this class as the caller binds exactly this private method, with no virtual
    * dispatch. It prepends the receiver to the method type, giving (ParcelUuid$1)void.
    */
   private static MethodHandle constructorHandle() { Linkage linked = Linkage.cells.get(2); if ( linked == null) { try { linked = Linkage.keep( 2, MethodHandles.lookup().findSpecial( ParcelUuid$1.class, "$$robo$$android_os_ParcelUuid_1$__constructor__", voidNoArgsType(), ParcelUuid$1.class), null); } catch ( ReflectiveOperationException reflectError) { linked = Linkage.keep( 2, null, Linkage.failure(reflectError)); } catch ( LinkageError linkError) { linked = Linkage.keep( 2, null, linkError); } } return (MethodHandle) linked.get(); } 
   private static MethodType voidNoArgsType() { Class[] params = new Class[0]; return MethodType.methodType( Void.TYPE, params); } 
   /**
    * Slot 3 uses the same lazy pattern as linkConstructor. The cast to ParcelUuid is needed for
    * invokeExact to see the declared return type.
    */
   private static ParcelUuid linkCreateFromParcel(ParcelUuid$1 _instance, Parcel parcel) { Linkage linked = Linkage.cells.get(3); if ( linked == null) { try { linked = Linkage.keep( 3, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null); } catch ( LinkageError error) { linked = Linkage.keep( 3, null, error); } } try { return (ParcelUuid) ( (CallSite) linked.get()).getTarget().invokeExact(_instance, parcel); } catch ( Throwable throwable) { throw Linkage.pass(throwable); } } 
   /**
    * site compares the bootstrapped target's type with this type, so any mismatch throws
    * WrongMethodTypeException.
    */
   private static MethodType createFromParcelType() { Class[] params = new Class[]{ ParcelUuid$1.class, Parcel.class}; return MethodType.methodType( ParcelUuid.class, params); } 
   private static MethodHandle createFromParcelHandle() { Linkage linked = Linkage.cells.get(4); if ( linked == null) { try { linked = Linkage.keep( 4, MethodHandles.lookup().findSpecial( ParcelUuid$1.class, "$$robo$$android_os_ParcelUuid_1$createFromParcel", createFromParcelImplType(), ParcelUuid$1.class), null); } catch ( ReflectiveOperationException reflectError) { linked = Linkage.keep( 4, null, Linkage.failure(reflectError)); } catch ( LinkageError linkError) { linked = Linkage.keep( 4, null, linkError); } } return (MethodHandle) linked.get(); } 
   /**
    * The receiver is omitted here because findSpecial adds it, turning (Parcel)ParcelUuid into
    * (ParcelUuid$1,Parcel)ParcelUuid.
    */
   private static MethodType createFromParcelImplType() { Class[] params = new Class[]{  Parcel.class}; return MethodType.methodType( ParcelUuid.class, params); } 
   /**
    * Slot 5 links newArray. The int is passed unboxed to match the (ParcelUuid$1,int)ParcelUuid[]
    * call type.
    */
   private static ParcelUuid[] linkNewArray(ParcelUuid$1 _instance, int size) { Linkage linked = Linkage.cells.get(5); if ( linked == null) { try { linked = Linkage.keep( 5, Linkage.site( bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null); } catch ( LinkageError error) { linked = Linkage.keep( 5, null, error); } } try { return (ParcelUuid[]) ((CallSite)linked.get()).getTarget().invokeExact(_instance, size);
 } catch ( Throwable throwable) { throw Linkage.pass(throwable); } } 
   private static MethodType newArrayType() { Class[] params = new Class[]{ ParcelUuid$1.class, Integer.TYPE}; return MethodType.methodType( ParcelUuid[].class, params); } 
   /**
    * Slot 6 caches the handle to the private newArray body, with the receiver prepended by
    * findSpecial.
    */
   private static MethodHandle newArrayHandle() { Linkage linked = Linkage.cells.get(6); if ( linked == null) { try { linked = Linkage.keep( 6, MethodHandles.lookup().findSpecial( ParcelUuid$1.class, "$$robo$$android_os_ParcelUuid_1$newArray", newArrayImplType(), ParcelUuid$1.class), null);
 } catch ( ReflectiveOperationException reflectError) { linked = Linkage.keep( 6, null, Linkage.failure(reflectError)); } catch ( LinkageError linkError) { linked = Linkage.keep( 6, null, linkError); } } return (MethodHandle) linked.get(); } 
   private static MethodType newArrayImplType() { Class[] params = new Class[]{ Integer.TYPE}; return MethodType.methodType( ParcelUuid[].class, params); } 
   /**
    * Slot 7 links "initializing" through bootstrapInit, passing no target handle. The object it
    * returns becomes __robo_data__.
    */
   private static Object linkInit(ParcelUuid$1 _instance) { Linkage linked = Linkage.cells.get(7); if ( linked == null) { try { linked = Linkage.keep( 7, Linkage.site( bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null); } catch ( LinkageError error) { linked = Linkage.keep( 7, null, error); } } try { return (Object) ( (CallSite) linked.get()).getTarget().invokeExact(_instance); } catch ( Throwable throwable) { throw Linkage.pass(throwable); } } 
   /**
    * Slot 8 caches the bootstrapInit handle. Its failures are cached like those of
    * bootstrapHandle.
    */
   private static MethodHandle bootstrapInitHandle() { Linkage linked = Linkage.cells.get(8); if ( linked == null) { try { linked = Linkage.keep( 8, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
 } catch ( ReflectiveOperationException reflectError) { linked = Linkage.keep( 8, null, Linkage.failure(reflectError)); } catch ( LinkageError linkError) { linked = Linkage.keep( 8, null, linkError); } } return (MethodHandle) linked.get(); } 
   /**
    * Takes three parameters, matching the lookup, name and type that linkInit passes to site.
    */
   private static MethodType bootstrapInitType() { Class[] params = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType( CallSite.class, params); } 
   private static MethodType initType() { Class[] params = new Class[]{ ParcelUuid$1.class}; return MethodType.methodType( Object.class, params); } 
   /**
    * The array has nine slots, one for each index 0 to 8 used above. keep uses compareAndSet and
    * returns whatever the slot then holds, so threads racing on first use all get the entry stored
    * first. In site, args[2] is the call type, because args[0] is the lookup and args[1] is the
    * name. Errors pass through unchanged, and other throwables are wrapped in
    * BootstrapMethodError.
    */
   private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 9); final Object value; final LinkageError error; Linkage(Object linked, LinkageError linkageError) { this.value = linked; this.error = linkageError; } static Linkage keep(int i, Object object, LinkageError linkageError) { Linkage linked = new Linkage( object, linkageError); cells.compareAndSet( i, null, linked); return cells.get(i); } Object get() { if ( this.error != null) { throw this.error; } else { return this.value; } } static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments( args); if ( !(result instanceof CallSite)) { throw new ClassCastException(); } else if ( !( ((CallSite) result).getTarget().type().equals( args[ 2]))) { throw new WrongMethodTypeException(); } else { return result; } } catch ( Error error) { throw error; } catch ( Throwable thrown) { throw new java.lang.BootstrapMethodError( thrown); } } static Object constant(MethodHandle bootstrap, Object... args) { try { if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0) != MethodHandles.Lookup.class) { throw new java.lang.BootstrapMethodError(); } else { return MethodHandles.identity((Class)args[ 2]).invoke(bootstrap.invokeWithArguments( args)); } } catch ( Error error) { throw error; } catch ( Throwable thrown) { throw new java.lang.BootstrapMethodError( thrown); } } static LinkageError failure(ReflectiveOperationException reflect) { LinkageError linkageError = null; if ( reflect.getCause() instanceof LinkageError) { linkageError = (LinkageError)reflect.getCause(); } else { linkageError = new java.lang.IncompatibleClassChangeError(reflect.getMessage());
 // Starting from IncompatibleClassChangeError, the error becomes IllegalAccessError,
 // NoSuchMethodError or NoSuchFieldError to match the exception. Its cause is the reflective cause
 // if there is one, otherwise the exception itself.
 if ( reflect instanceof IllegalAccessException) { linkageError = new java.lang.IllegalAccessError(reflect.getMessage()); } if ( reflect instanceof NoSuchMethodException) { linkageError = new java.lang.NoSuchMethodError(reflect.getMessage()); } if ( reflect instanceof NoSuchFieldException) { linkageError = new java.lang.NoSuchFieldError(reflect.getMessage()); } ( linkageError).initCause(reflect.getCause() == null ? reflect : reflect.getCause()); } return linkageError; } 
   /** Rethrows any throwable unchecked; the declared return type only lets callers write {@code throw}. */
   @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; } } 
}
