/*
 * A Runnable whose run hands a stored connection and conference to a stored
 * RemoteConnection.Callback's onConferenceChanged. Both the four-argument constructor and run
 * dispatch through call sites that are linked on first use. A static helper looks up a Robolectric
 * InvokeDynamicSupport bootstrap and asks it for a CallSite whose target must match an expected
 * type, then invokes that target exactly. The private $$robo$$ methods hold the bodies and are
 * handed to the bootstrap as handles. Linked sites, handles and LinkageError failures live in
 * static Linkage cells shared by all instances, so the first stored result is reused and a failure
 * is rethrown on every later call.
 */
package android.telecom;

import java.lang.invoke.CallSite;

import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnection$15 implements Runnable, ShadowedObject {
/**
 * Body reached through the run call site. It reads the fields when it executes, so the callback
 * sees whatever values they hold at that moment.
 */
private final void $$robo$$android_telecom_RemoteConnection_15$run(  ) {
         val$callback.onConferenceChanged(val$connection, val$conference); 
}

/**
 * Forwards its four arguments unchanged to the private constructor body below.
 */
private void __constructor__( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, RemoteConference conference ) {
 $$robo$$android_telecom_RemoteConnection_15$__constructor__( outer, callback, connection, conference ); 
}

/**
 * Constructor body that cell 2's handle points at. It does nothing, so all field setup happens in
 * the four-argument constructor before dispatch.
 */
private void $$robo$$android_telecom_RemoteConnection_15$__constructor__( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, RemoteConference conference ) {}

 /**
  * These fields are set only by the four-argument constructor, so an instance made by the
  * no-argument constructor holds null in each.
  */
 RemoteConnection this$0 ;
 RemoteConnection.Callback val$callback ;
 RemoteConnection val$connection ;
 RemoteConference val$conference ;

   /**
    * Stores all four values, then sets the per-instance data, then dispatches to the linked
    * constructor site. Whatever target that site has therefore already sees the populated fields
    * and the result of linkInit.
    */
   RemoteConnection$15( RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, RemoteConference conference ) {
      this.this$0 = outer;
      this.val$callback = callback;
      this.val$connection = connection;
      this.val$conference = conference;
      $$robo$init();
      
      RemoteConnection$15.__constructor__( this, outer, callback, connection, conference );
   }

   @Override
   public void run(  ) {
 // Delegates to the static dispatcher, which links cell 3 on its first call and then invokes the
 // bootstrap's target with this instance as its only argument.
 RemoteConnection$15.run( this ); 
}

/**
 * Only sets up per-instance data; it skips the constructor dispatch and leaves every field null.
 */
public  RemoteConnection$15(){
 $$robo$init(); 
}
 /**
  * Per-instance value returned by linkInit; transient, so Java serialization skips it.
  */
 public transient 
 java.lang.Object  __robo_data__  ;protected void  $$robo$init() {
 // linkInit runs only while the field is null, so a second call keeps the first value. If linkInit
 // returns null, the next call invokes it again.
 if ( __robo_data__ == null){ __robo_data__ = linkInit ( this);}  } public java.lang.Object  $$robo$getData() {
 return  __robo_data__; 
}
 private static void __constructor__( RemoteConnection$15 that , RemoteConnection outer , RemoteConnection.Callback callback , RemoteConnection connection , RemoteConference conference ) {
 // Cell 0 caches the constructor call site. On a miss, the bootstrap gets the name
 // "__constructor__", constructorType(), the private body's handle and a trailing int, and keep
 // stores either the site or the LinkageError. invokeExact needs the static call shape (five
 // arguments, void result) to equal the site's type, which site already checked. Any throwable
 // from the target is rethrown unchanged through pass.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 0 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
 linked = Linkage.keep( 0, Linkage.site( bootstrap, own, "__constructor__", constructorType(), constructorHandle(), 0 ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 0, null, error ); } } try {
 ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that, outer, callback, connection, conference ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodHandle bootstrapHandle() {
 // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and run
 // sites. A failed lookup is turned into a LinkageError by failure and cached.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 1 );
 if ( linked == null ) { try {
 final java.lang.Class< ? > helperType = org.robolectric.internal.bytecode.InvokeDynamicSupport.class;
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findStatic( helperType, "bootstrap", bootstrapType() );
 linked = Linkage.keep( 1, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 1, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 1, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType bootstrapType() {
 // Must match bootstrap's declared signature for findStatic to succeed: Lookup, String,
 // MethodType, MethodHandle and int in that order, returning CallSite, the same order in which the
 // dispatchers pass site's arguments.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[5];
 parameterTypes[ 0 ] = java.lang.invoke.MethodHandles.Lookup.class;
 parameterTypes[ 1 ] = java.lang.String.class;
 parameterTypes[ 2 ] = java.lang.invoke.MethodType.class;
 parameterTypes[ 3 ] = java.lang.invoke.MethodHandle.class;
 parameterTypes[ 4 ] = int.class;
 return java.lang.invoke.MethodType.methodType ( CallSite.class, parameterTypes ); } private static java.lang.invoke.MethodType constructorType() {
 // Expected type of the constructor site: the receiver, then the four constructor arguments, with
 // a void result. site rejects a bootstrap result whose target type differs.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[5];
 parameterTypes[ 0 ] = RemoteConnection$15.class;
 parameterTypes[ 1 ] = RemoteConnection.class;
 parameterTypes[ 2 ] = RemoteConnection.Callback.class;
 parameterTypes[ 3 ] = RemoteConnection.class;
 parameterTypes[ 4 ] = RemoteConference.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.invoke.MethodHandle constructorHandle() {
 // Cell 2 caches a findSpecial handle to the private constructor body. findSpecial prepends the
 // receiver, giving (RemoteConnection$15, RemoteConnection, Callback, RemoteConnection,
 // RemoteConference)void, which equals constructorType().
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 2 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findSpecial( RemoteConnection$15.class, "$$robo$$android_telecom_RemoteConnection_15$__constructor__", roboConstructorType(), RemoteConnection$15.class );
 linked = Linkage.keep( 2, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 2, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 2, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType roboConstructorType() {
 // Lists the body's declared parameters without the receiver, because findSpecial adds the
 // receiver itself.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[4];
 parameterTypes[ 0 ] = RemoteConnection.class;
 parameterTypes[ 1 ] = RemoteConnection.Callback.class;
 parameterTypes[ 2 ] = RemoteConnection.class;
 parameterTypes[ 3 ] = RemoteConference.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static void run( RemoteConnection$15 that ) {
 // Same lazy pattern with cell 3 and the name "run". The target receives only the instance, so its
 // type must be exactly runType().
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 3 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = bootstrapHandle();
 linked = Linkage.keep( 3, Linkage.site( bootstrap, own, "run", runType(), runHandle(), 0 ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 3, null, error ); } } try {
 ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodType runType() {
 // (RemoteConnection$15)void, the receiver-prefixed type of the zero-argument run body that
 // runHandle finds.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[1];
 parameterTypes[ 0 ] = RemoteConnection$15.class;
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.invoke.MethodHandle runHandle() {
 // Cell 4 caches the findSpecial handle to the private run body. A NoSuchMethodException here
 // becomes a cached NoSuchMethodError through failure.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 4 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup caller = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle handle = caller.findSpecial( RemoteConnection$15.class, "$$robo$$android_telecom_RemoteConnection_15$run", noArgVoidType(), RemoteConnection$15.class );
 linked = Linkage.keep( 4, handle, null ); }
 catch ( final java.lang.ReflectiveOperationException ex ) { linked = Linkage.keep( 4, null, Linkage.failure( ex ) ); }
 catch ( final LinkageError error ) { linked = Linkage.keep( 4, null, error ); } } return ( java.lang.invoke.MethodHandle ) linked.get(); } private static java.lang.invoke.MethodType noArgVoidType() {
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[0];
 return java.lang.invoke.MethodType.methodType ( void.class, parameterTypes ); } private static java.lang.Object linkInit( RemoteConnection$15 that ) {
 // Cell 5 caches the init site, built by bootstrapInit from only the lookup, name and type, so
 // site's args[2] check compares against initType(). The cast to Object gives invokeExact the
 // Object return type that initType() requires.
 final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells = Linkage.cells;
 Linkage linked = cells.get( 5 );
 if ( linked == null ) { try {
 final java.lang.invoke.MethodHandles.Lookup own = java.lang.invoke.MethodHandles.lookup();
 final java.lang.invoke.MethodHandle bootstrap = initHandle();
 linked = Linkage.keep( 5, Linkage.site( bootstrap, own, "initializing", initType() ), null ); } catch ( final LinkageError error ) { linked = Linkage.keep( 5, null, error ); } } try {
 return ( java.lang.Object ) ( ( java.lang.invoke.CallSite ) linked.get() ).getTarget().invokeExact( that ); } catch ( final Throwable th ) { throw Linkage.< RuntimeException > pass( th ); }  } private static java.lang.invoke.MethodHandle initHandle() {
 // Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, found with the three-parameter
 // type below.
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
 // Takes the instance and returns an Object, which becomes __robo_data__.
 final java.lang.Class< ? >[] parameterTypes = new java.lang.Class< ? >[1];
 parameterTypes[ 0 ] = RemoteConnection$15.class;
 return java.lang.invoke.MethodType.methodType ( java.lang.Object.class, parameterTypes ); }
 // Lazily linked call sites and method handles, one cell per site; a failed link is cached as its error.
 private static final class Linkage {
 /**
  * Holds a CallSite for cells 0, 3 and 5 and a MethodHandle for cells 1, 2, 4 and 6; it is null
  * when error is set.
  */
 final 
 java.lang.Object value ;
 /**
  * Non-null marks a failed link; get throws it instead of returning value.
  */
 final  java.lang.LinkageError error;

 /**
  * Seven slots, indexed 0 to 6 by the dispatchers above. The array is static, so links are shared
  * by every instance.
  */
 static final java.util.concurrent.atomic.AtomicReferenceArray< Linkage > cells =  new java.util.concurrent.atomic.AtomicReferenceArray< Linkage >( 7 );

 Linkage ( java.lang.Object value, java.lang.LinkageError error ) {
 this .value = value; this .error = error;
  }
 /**
  * Publishes only into an empty slot, then returns the slot's content. A thread that loses a race
  * drops its own Linkage and uses the winner's, and nothing stored is ever replaced.
  */
 static Linkage keep ( int index, java.lang.Object value, java.lang.LinkageError error ) {
 Linkage linkage = new Linkage( value, error );
 cells.compareAndSet( index, null, linkage ); return cells.get( index );
  }
 /**
  * Throws the same cached error object on every call, so a failed link never retries.
  */
 java.lang.Object get () {
 if ( error != null ) { throw error; } else { return value; }
  }
 /**
  * args follow the bootstrap's parameter order, so args[2] is the expected MethodType. For the run
  * site that type is (RemoteConnection$15)void, and a target of any other type fails the equality
  * check. Errors pass through as thrown; other throwables become BootstrapMethodError, which
  * callers catch as LinkageError and cache.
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
  * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
  * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
  * NoSuchFieldError, and anything else to IncompatibleClassChangeError. Each keeps ex's message
  * and takes ex's cause, or ex itself, as its cause.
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
     // With T inferred as RuntimeException, the cast is unchecked and erased, so checked
     // exceptions leave unwrapped. The method never returns; callers write throw only to satisfy
     // flow analysis.
     throw ( T ) ex; } }}
