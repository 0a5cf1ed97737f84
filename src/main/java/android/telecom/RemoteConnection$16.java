/*
 * A Runnable whose run passes a stored connection and extras Bundle to a stored
 * RemoteConnection.Callback's onExtrasChanged. Construction and run both go through call sites
 * linked lazily from Robolectric's InvokeDynamicSupport. Each site's target is checked against an
 * expected type and then invoked exactly, while the private $$robo$$ methods hold the real bodies
 * as handles given to the bootstrap. Seven static Linkage cells hold the linked sites, the handles
 * or their LinkageError, so every instance reuses the first stored result and keeps rethrowing a
 * cached failure. Per-instance data from a separate init site is fetched before the constructor
 * dispatch.
 */
package android.telecom;

import android.os.Bundle;

import java.lang.invoke.CallSite;

import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$16 implements Runnable, ShadowedObject {
/**
 * Body behind the run call site. It reads the fields at execution time, so later changes to them
 * are what the callback receives.
 */
private final void $$robo$$android_telecom_RemoteConnection_16$run(  ) {
         val$callback.onExtrasChanged(val$connection, val$extras); 
}

/**
 * Passes its four arguments straight to the private constructor body.
 */
private void __constructor__( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, Bundle extras ) {
 $$robo$$android_telecom_RemoteConnection_16$__constructor__( outer, callback, connection, extras ); 
}

/**
 * Target of cell 2's handle; its body is empty, so all fields are assigned by the four-argument
 * constructor before dispatch.
 */
private void $$robo$$android_telecom_RemoteConnection_16$__constructor__( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, Bundle extras ) {}

 /**
  * Only the four-argument constructor assigns these fields; the no-argument constructor leaves
  * each one null.
  */
 RemoteConnection this$0 ;
 RemoteConnection.Callback val$callback ;
 RemoteConnection val$connection ;
 Bundle val$extras ;

   /**
    * The order matters: fields first, then $$robo$init, then the constructor site. The linked
    * target therefore runs against a fully populated object with its data already set.
    */
   RemoteConnection$16( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, Bundle extras ) {
      this.this$0 = outer;
      this.val$callback = callback;
      this.val$connection = connection;
      this.val$extras = extras;
      $$robo$init();
      
      RemoteConnection$16.__constructor__( this, outer, callback, connection, extras );
   }

   @Override
   public void run(  ) {
 // Hands this instance to the static dispatcher, which links cell 3 once and then invokes the
 // site's current target.
 RemoteConnection$16.run( this ); 
}

/**
 * Sets only the per-instance data; no constructor site is invoked and the fields stay null.
 */
public  RemoteConnection$16(){
 $$robo$init(); 
}
 /**
  * Value produced by linkInit for this object; transient, so serialization omits it.
  */
 public transient 
 java.lang.Object  __robo_data__  ;protected void  $$robo$init() {
 // The null check makes repeated calls keep the first value, although a null result from linkInit
 // is fetched again next time.
 if ( __robo_data__ == null){ __robo_data__ = linkInit ( this);}  } public java.lang.Object  $$robo$getData() {
 return  __robo_data__; 
}
 private static void __constructor__( RemoteConnection$16 that , RemoteConnection outer , RemoteConnection.Callback callback , RemoteConnection connection , Bundle extras ) {
 // Cell 0 holds the constructor site. On first use, the bootstrap gets "__constructor__",
 // constructorType(), the private body's handle and a trailing int, and the outcome, whether a
 // site or a LinkageError, is stored by keep. invokeExact then requires the five-argument void
 // call to match the site's type exactly. Target throwables escape unwrapped through pass.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 0 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
 linked = Linkage.keep( 0, Linkage.site( bootstrap, own, "__constructor__", constructorType(), constructorHandle(), 0 ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 0, null, error ); } } try {
 ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that, outer, callback, connection, extras ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodHandle bootstrapHandle() {
 // Cell 1 holds the InvokeDynamicSupport.bootstrap handle used by cells 0 and 3. Reflective
 // failures are mapped by failure and cached, so they recur on each call.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 1 );
 if ( linked == null ) { try {
 final java.lang.Class< ? > helperType = org.robolectric.internal.bytecode.InvokeDynamicSupport.class;
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findStatic( helperType, "bootstrap", bootstrapType() );
 linked = Linkage.keep( 1, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 1, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 1, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType bootstrapType() {
 // Mirrors bootstrap's parameter list, which findStatic must match: Lookup, String, MethodType,
 // MethodHandle, int, returning CallSite.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[5];
 parameterTypes[ 0 ] = java.lang.invoke.MethodHandles.Lookup.class;
 parameterTypes[ 1 ] = java.lang.String.class;
 parameterTypes[ 2 ] = java.lang.invoke.MethodType.class;
 parameterTypes[ 3 ] = java.lang.invoke.MethodHandle.class;
 parameterTypes[ 4 ] = int.class;
 return java.lang.invoke.MethodType.methodType ( CallSite.class, parameterTypes ); } private static java.lang.invoke.MethodType constructorType() {
 // Expected site type (RemoteConnection$16, RemoteConnection, Callback, RemoteConnection,
 // Bundle)void. site throws if the bootstrap's target differs.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[5];
 parameterTypes[ 0 ] = RemoteConnection$16.class;
 parameterTypes[ 1 ] = RemoteConnection.class;
 parameterTypes[ 2 ] = RemoteConnection.Callback.class;
 parameterTypes[ 3 ] = RemoteConnection.class;
 parameterTypes[ 4 ] = Bundle.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.invoke.MethodHandle constructorHandle() {
 // Cell 2 holds a findSpecial handle to the private constructor body. The receiver is added in
 // front of the four declared parameters, so the handle's type equals constructorType().
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 2 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findSpecial( RemoteConnection$16.class, "$$robo$$android_telecom_RemoteConnection_16$__constructor__", roboConstructorType(), RemoteConnection$16.class );
 linked = Linkage.keep( 2, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 2, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 2, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType roboConstructorType() {
 // Only the declared parameters of the body; findSpecial supplies the receiver position.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[4];
 parameterTypes[ 0 ] = RemoteConnection.class;
 parameterTypes[ 1 ] = RemoteConnection.Callback.class;
 parameterTypes[ 2 ] = RemoteConnection.class;
 parameterTypes[ 3 ] = Bundle.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static void run( RemoteConnection$16 that ) {
 // Same pattern on cell 3 with the name "run"; the single-argument invokeExact relies on the site
 // type being runType().
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 3 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
 linked = Linkage.keep( 3, Linkage.site( bootstrap, own, "run", runType(), runHandle(), 0 ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 3, null, error ); } } try {
 ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodType runType() {
 // Receiver-only void type, matching the handle that runHandle obtains for a zero-argument method.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[1];
 parameterTypes[ 0 ] = RemoteConnection$16.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.invoke.MethodHandle runHandle() {
 // Cell 4 holds the findSpecial handle to the private run body. A lookup failure is cached as the
 // LinkageError that failure produces.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 4 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findSpecial( RemoteConnection$16.class, "$$robo$$android_telecom_RemoteConnection_16$run", noArgVoidType(), RemoteConnection$16.class );
 linked = Linkage.keep( 4, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 4, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 4, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType noArgVoidType() {
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[0];
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.Object linkInit( RemoteConnection$16 that ) {
 // Cell 5 holds the init site from bootstrapInit, which gets only lookup, name and initType(). The
 // Object cast makes the invokeExact call shape (RemoteConnection$16)Object, as initType()
 // requires.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 5 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = initHandle();
 linked = Linkage.keep( 5, Linkage.site( bootstrap, own, "initializing", initType() ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 5, null, error ); } } try {
 return ( java.lang.Object ) ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodHandle initHandle() {
 // Cell 6 holds the bootstrapInit handle, found with the three-parameter type below.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 6 );
 if ( linked == null ) { try {
 final java.lang.Class< ? > helperType = org.robolectric.internal.bytecode.InvokeDynamicSupport.class;
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findStatic( helperType, "bootstrapInit", initBootstrapType() );
 linked = Linkage.keep( 6, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 6, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 6, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType initBootstrapType() {
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[3];
 parameterTypes[ 0 ] = java.lang.invoke.MethodHandles.Lookup.class;
 parameterTypes[ 1 ] = java.lang.String.class;
 parameterTypes[ 2 ] = java.lang.invoke.MethodType.class;
 return java.lang.invoke.MethodType.methodType ( CallSite.class, parameterTypes ); } private static java.lang.invoke.MethodType initType() {
 // Takes the instance and returns Object; the result is stored in __robo_data__.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[1];
 parameterTypes[ 0 ] = RemoteConnection$16.class;
 return java.lang.invoke.MethodType.methodType ( java.lang.Object.class, parameterTypes ); }
 // Lazily linked call sites and method handles, one cell per site; a failed link is cached as its error.
 private static final class Linkage {
 /**
  * A CallSite in cells 0, 3 and 5, or a MethodHandle in cells 1, 2, 4 and 6; null when linking
  * failed.
  */
 final 
 java.lang.Object value ;
 /**
  * When set, get throws this instead of returning value.
  */
 final  java.lang.LinkageError error;

 /**
  * Static slots 0 to 6, one per dispatcher above, shared by all instances of this class.
  */
 static final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells =  new java.util.concurrent.atomic.AtomicReferenceArray< Linkage >( 7 );

 Linkage ( java.lang.Object value, java.lang.LinkageError error ) {
 this .value = value; this .error = error;
  }
 /**
  * compareAndSet writes only into an empty slot, so concurrent linkers all end up with the first
  * stored Linkage and later results never overwrite it.
  */
 static Linkage keep ( int index, java.lang.Object value, java.lang.LinkageError error ) {
 Linkage linkage = new Linkage( value, error );
 cells.compareAndSet( index, null, linkage ); return cells.get( index );
  }
 /**
  * Rethrows the identical cached error each time; a failed slot is never relinked.
  */
 java.lang.Object get () {
 if ( error != null ) { throw error; } else { return value; }
  }
 /**
  * args[2] is the expected MethodType, for example (RemoteConnection$16)void for the run site. A
  * non-CallSite result or a mismatched target type is wrapped in BootstrapMethodError, as is any
  * other non-Error throwable, which lets dispatchers cache it as a LinkageError.
  */
 static java.lang.Object site( java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args ) {
     try {
       java.lang.Object out = bootstrap.invokeWithArguments( args ); 
       if ( ! ( out instanceof java.lang.invoke.CallSite ) ) { throw new java.lang.ClassCastException(); } 
       if ( ! ( ( java.lang.invoke.CallSite ) out ).getTarget().type().equals( args[ 2 ] ) ) { throw new java.lang.invoke.WrongMethodTypeException(); }         return out; 
   }
     catch ( java.lang.Error th ) { throw th; }
     catch ( java.lang.Throwable th ) { throw new java.lang.BootstrapMethodError( th ); } }

 static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
          if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
              throw new java.lang.BootstrapMethodError();
          }
          Class<?> type = (Class<?>) args[2];
          java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity(type);
          java.lang.Object out = bootstrap.invokeWithArguments(args);
          return identity.invoke(out);
      }
      catch (java.lang.Error th) { throw th; }
      catch (java.lang.Throwable th) { throw new java.lang.BootstrapMethodError(th);
      } }
 /**
  * Maps lookup failures to errors: a LinkageError cause is reused as is, IllegalAccessException
  * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
  * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
  * IncompatibleClassChangeError. Each has ex's cause, or ex, attached.
  */
 static java.lang.LinkageError failure( ReflectiveOperationException ex ) {
     if ( ex.getCause() instanceof LinkageError ) { return ( LinkageError ) ex.getCause(); }
 LinkageError ret = new java.lang.IncompatibleClassChangeError( ex.getMessage() );
 if ( ex instanceof IllegalAccessException ) { ret = new java.lang.IllegalAccessError( ex.getMessage() ); }
 if ( ex instanceof java.lang.NoSuchMethodException ) { ret = new java.lang.NoSuchMethodError( ex.getMessage() ); }
 if ( ex instanceof java.lang.NoSuchFieldException ) { ret = new java.lang.NoSuchFieldError( ex.getMessage() ); }        
 ret.initCause( ex.getCause() == null ? ex : ex.getCause() ); return ret; }

 // Rethrows any throwable unchecked.
 static < T extends Throwable > RuntimeException pass( java.lang.Throwable ex ) throws T {
     // The cast to T is erased and unchecked, so a checked throwable escapes without a wrapper.
     // The declared RuntimeException return is never produced and only lets callers write throw.
     throw ( T ) ex; } }}
