/*
 * Serves as the Parcelable.Creator for OperationResult, but neither creator method nor the
 * constructor runs its body directly: each goes through a Robolectric call site. Each public entry
 * calls a static call* helper. On first use, that helper asks an InvokeDynamicSupport bootstrap
 * for a CallSite, passing the matching private $$robo$$ method as the handle, and then invokes the
 * site's current target. Lookups and sites are cached in nine shared Linkage cells, so later calls
 * and other threads reuse the first stored outcome, including a stored failure. The constructor
 * fills __robo_data__ through its own init site before the constructor site runs.
 */
package android.security.keymaster;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class OperationResult$1 implements Parcelable.Creator<OperationResult>, ShadowedObject {
    /**
     * Per-instance state returned by the init call site; set by $$robo$init and handed out by
     * $$robo$getData. It is transient, so Java serialization does not carry it.
     */
    public transient Object __robo_data__;

    /**
     * Handle for the constructor call site; constructorHandle finds it by name, so renaming it
     * makes linkage fail with a NoSuchMethodError cached in cell 2.
     */
    private void $$robo$$android_security_keymaster_OperationResult_1$__constructor__() {
    }

    /**
     * Decoding body that builds the result from the parcel. It is reached only through the call
     * site in callCreateFromParcel, whose target is whatever the bootstrap's CallSite holds.
     */
    private final OperationResult $$robo$$android_security_keymaster_OperationResult_1$createFromParcel( Parcel in ) {
        return new OperationResult(in);
    }

    /**
     * Allocates an array of size null slots; a negative size throws NegativeArraySizeException,
     * which pass() rethrows unchanged to the caller of newArray.
     */
    private final OperationResult[] $$robo$$android_security_keymaster_OperationResult_1$newArray( int size ) {
        return new OperationResult[size];
    }

    private void __constructor__() {
        $$robo$$android_security_keymaster_OperationResult_1$__constructor__( );
    }

    OperationResult$1() {
        // Init runs first, so __robo_data__ is set before the constructor site is linked and
        // called.
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public OperationResult createFromParcel( Parcel source ) {
        // Links and invokes the call site built around the private createFromParcel body instead
        // of decoding here.
        return callCreateFromParcel(this, source);
    }

    @Override
    public OperationResult[] newArray( int size ) {
        return callNewArray(this, size);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor( OperationResult$1 self  ) {
        // Cell 0 holds the constructor CallSite or the LinkageError from linking it; once filled,
        // it is never replaced.
        Linkage linked = Linkage . cells . get( 0 ) ;
        if ( linked  ==  null ) {
            try {
                // Arguments are lookup, name, type, handle and 0, matching bootstrapType's five
                // parameters; site() checks the returned target against args[2], the
                // (OperationResult$1)void type.
                linked = Linkage . keep( 0 ,  Linkage . site( bootstrapHandle( ) ,  MethodHandles . lookup ( ) ,  "__constructor__" ,  constructorType ( ) ,  constructorHandle ( ) ,  0 ) ,  null ) ;
            }
            catch ( LinkageError error ) {
                // A failure in bootstrapHandle, constructorHandle or the bootstrap itself arrives
                // here as a LinkageError and is cached, so every later construction rethrows the
                // same error without retrying.
                linked = Linkage . keep( 0 ,  null ,  error ) ;
            }
        }
        // invokeExact needs the call's static type, (OperationResult$1)void, to equal the target's
        // type exactly; site() has already checked that equality.
        try {
            ((CallSite) linked . get ( )). getTarget ( ) . invokeExact ( self ) ;
        }
        catch ( Throwable target ) {
            // pass() rethrows any Throwable unchanged, checked or not; its RuntimeException return
            // type only lets this be written as a throw statement.
            throw Linkage . pass ( target ) ;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked =  Linkage . cells . get ( 1 ) ;
        if ( linked   ==   null ) {
            try {
                // Cell 1 caches the static bootstrap handle shared by the constructor,
                // createFromParcel and newArray sites; the init site uses cell 8 instead.
                linked =  Linkage . keep ( 1 , MethodHandles . lookup ( ) . findStatic ( InvokeDynamicSupport.class, "bootstrap" , bootstrapType ( ) ) , null ) ;
            } catch ( ReflectiveOperationException target ) {
                 // A missing or inaccessible bootstrap method becomes the matching LinkageError
                 // through failure(), e.g. NoSuchMethodException to NoSuchMethodError.
                 linked =  Linkage . keep ( 1 , null , Linkage . failure ( target ) ) ;
            }
            catch ( LinkageError target ) {
                 linked =  Linkage . keep ( 1 , null , target ) ;
            }
        }
        // Throws the cached error instead of returning when the lookup failed.
        return ((MethodHandle) linked . get ( )) ;
        }

    private static MethodType bootstrapType() {
        // Lookup, name, type, handle and an int; this must match the bootstrap's declared
        // signature, or findStatic fails.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
        }

    private static MethodType constructorType() {
        Class<?>[] parameters = { OperationResult$1.class };
        return MethodType.methodType(Void.TYPE, parameters);
        }

    private static MethodHandle constructorHandle() {
        Linkage linked =  Linkage . cells . get ( 2 ) ;
        if ( linked   ==   null ) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch; prepending the receiver to noArgVoidType gives
                // (OperationResult$1)void, the same type as constructorType.
                linked =  Linkage . keep ( 2 ,  MethodHandles.lookup ( ) . findSpecial ( OperationResult$1.class,"$$robo$$android_security_keymaster_OperationResult_1$__constructor__" ,  noArgVoidType ( ) ,  OperationResult$1.class ) ,  null ) ;
            }
            catch ( ReflectiveOperationException target ) {
                linked =  Linkage . keep ( 2 ,  null ,  Linkage . failure ( target ) ) ;
            }
            catch ( LinkageError target ) {
                linked =  Linkage . keep ( 2 ,  null ,  target ) ;
            }
        }
        return ((MethodHandle) linked . get ( )) ;
        }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Void.TYPE, parameters);
        }

    private static OperationResult callCreateFromParcel( OperationResult$1 self , Parcel source  ) {
        Linkage linked = Linkage . cells . get ( 3 ) ;
        if ( linked  ==  null ) {
            try {
                // Same linking scheme as the constructor, using cells 3 and 4 and the site type
                // (OperationResult$1, Parcel)OperationResult.
                linked = Linkage . keep ( 3 , Linkage . site( bootstrapHandle( ) , MethodHandles . lookup ( ) , "createFromParcel" , createFromParcelSiteType ( ) , createFromParcelHandle ( ) , 0 ) , null ) ;
            }
            catch ( LinkageError error ) {
                linked = Linkage . keep ( 3 , null , error ) ;
            }
        }
        try {
            // The cast to OperationResult keeps the call's type equal to the site type, as
            // invokeExact requires.
            return ((OperationResult) ((CallSite) linked . get ( )) . getTarget ( ) . invokeExact ( self , source )) ;
        }
        catch(Throwable target) {
            throw Linkage . pass (target) ;
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = { OperationResult$1.class , Parcel.class };
        return MethodType.methodType(OperationResult.class, parameters);
        }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked =  Linkage . cells . get ( 4 ) ;
        if ( linked   ==   null ) {
            try {
                // Resolves the private decoding body; with the receiver added, its
                // (Parcel)OperationResult type becomes createFromParcelSiteType.
                linked =  Linkage . keep ( 4 ,  MethodHandles.lookup ( ) . findSpecial ( OperationResult$1.class,"$$robo$$android_security_keymaster_OperationResult_1$createFromParcel" ,  createFromParcelType ( ) ,  OperationResult$1.class ) ,  null ) ;
            }
            catch ( ReflectiveOperationException target ) {
                linked =  Linkage . keep ( 4 ,  null ,  Linkage . failure( target ) ) ;
            }
            catch ( LinkageError target ) {
                linked =  Linkage . keep ( 4 ,  null ,  target ) ;
            }
        }
        return ((MethodHandle) linked . get ( )) ;
        }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(OperationResult.class, parameters);
        }

    private static OperationResult[] callNewArray( OperationResult$1 self  , int size) {
        Linkage linked =  Linkage . cells . get ( 5 ) ;
        if ( linked   ==   null ) {
            try {
                // Cells 5 and 6 serve newArray, with site type (OperationResult$1,
                // int)OperationResult[].
                linked =  Linkage . keep ( 5 ,  Linkage . site ( bootstrapHandle ( ) ,  MethodHandles . lookup ( ) ,  "newArray" ,  newArraySiteType ( ) ,  newArrayHandle ( ) ,  0 ) ,  null ) ;
            }
            catch( LinkageError error ) {
                linked =  Linkage . keep ( 5 ,  null ,  error ) ;
            }
        }
        try{
            // Casting to OperationResult[] and passing size as an int keep the call type equal to
            // the site type.
            return ((OperationResult[]) ((CallSite) linked . get ( )) . getTarget ( ) . invokeExact ( self ,size )) ;
        }
        catch(Throwable target) {
            throw Linkage . pass ( target ) ;
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = { OperationResult$1.class , Integer.TYPE };
        return MethodType.methodType(OperationResult[].class, parameters);
        }

    private static MethodHandle newArrayHandle() {
        Linkage linked =  Linkage . cells . get ( 6 ) ;
        if ( linked   ==   null ) {
            try {
                linked =  Linkage . keep ( 6 ,  MethodHandles.lookup ( ) . findSpecial ( OperationResult$1.class,"$$robo$$android_security_keymaster_OperationResult_1$newArray" ,  newArrayType ( ) ,  OperationResult$1.class ) ,  null ) ;
            }
            catch ( ReflectiveOperationException target ) {
                linked =  Linkage . keep ( 6,  null ,  Linkage . failure ( target ) ) ;
            }
            catch(LinkageError target) {
                linked =  Linkage . keep ( 6 ,  null ,  target ) ;
            }
        }
        return ((MethodHandle) linked . get ( )) ;
        }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(OperationResult[].class, parameters);
        }

    private static Object callInit( OperationResult$1 self  ) {
        Linkage linked =  Linkage . cells . get ( 7 ) ;
        if ( linked   ==   null ) {
            try {
                // The init site takes only lookup, name and type, so it uses the three-parameter
                // bootstrapInit handle from cell 8 rather than the shared bootstrap in cell 1.
                linked =  Linkage . keep ( 7 ,  Linkage . site(initHandle ( ) ,  MethodHandles . lookup ( ) ,  "initializing" , initType ( ) ) ,  null ) ;
            }
            catch( LinkageError error ) {
                linked =  Linkage . keep ( 7 ,  null ,  error ) ;
            }
        }
        try {
            return ((Object) ((CallSite) linked . get ( )) . getTarget ( ) . invokeExact ( self )) ;
        }
        catch(Throwable target) {
            throw Linkage . pass ( target ) ;
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked =  Linkage . cells . get ( 8 ) ;
        if ( linked   ==   null ) {
            try {
                // Resolved against initBootstrapType; a signature mismatch is cached as
                // NoSuchMethodError.
                linked =  Linkage . keep( 8 , MethodHandles . lookup ( ) . findStatic ( InvokeDynamicSupport.class, "bootstrapInit" , initBootstrapType ( ) ) , null ) ;
            }
            catch ( ReflectiveOperationException target ) {
                linked =  Linkage . keep ( 8 ,  null ,  Linkage . failure( target ) ) ;
            }
            catch(LinkageError target) {
                linked =  Linkage . keep ( 8 ,  null ,  target ) ;
            }
        }
        return ((MethodHandle) linked . get ( )) ;
        }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
        }

    private static MethodType initType() {
        Class<?>[] parameters = { OperationResult$1.class };
        return MethodType.methodType(Object.class, parameters);
        }

    private static final class Linkage {
        /**
         * One slot per cached item: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
         * createFromParcel, 5 and 6 newArray, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells =  new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first writer for a slot succeeds; a thread that loses the race drops its
            // own entry.
            cells.compareAndSet(i, null, new Linkage(value, error));
            // Reads the slot back, so every thread uses the winning entry even if its own lookup
            // had a different outcome.
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on each access, so one failed link makes that
                // member fail for as long as the class stays loaded.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Every caller passes lookup, name and type first, so args[2] is always the
                // requested MethodType.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, which would
                // otherwise fail later inside invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                // Non-Error failures, including the ClassCastException and
                // WrongMethodTypeException above, become BootstrapMethodError, a LinkageError, so
                // the callers' catch blocks cache them.
                throw new BootstrapMethodError(fail);
            }
        }

        /**
         * For a bootstrap that yields a value rather than a call site: it requires at least two
         * parameters with Lookup first, then converts the result to the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on the identity handle casts the bootstrap's result to that class; a
                // mismatch throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fail) {
                throw fail;
            } catch (Throwable fail) {
                throw new BootstrapMethodError(fail);
            }
        }

         static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, defaulting to IncompatibleClassChangeError.
            if (!(e.getCause() instanceof LinkageError)) {
                LinkageError le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(e.getMessage());
                }
                // Keeps the underlying cause when there is one, else the exception itself, so the
                // reflective failure still shows in stack traces.
                le.initCause(e.getCause() == null ? e : e.getCause());
                return le;
            }
            return (LinkageError) e.getCause();
        }

         static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast erases to Throwable, so a checked exception escapes without being
            // declared.
            throw (T) t;
        }
    }
}
