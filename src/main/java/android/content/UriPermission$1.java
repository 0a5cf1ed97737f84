/*
 * Supplies the Parcelable.Creator for UriPermission: createFromParcel builds a UriPermission from
 * a Parcel, and newArray allocates an array of the requested size. The constructor and both public
 * methods do not run their bodies directly. Each goes through a CallSite returned by a bootstrap
 * method in Robolectric's InvokeDynamicSupport, which is handed a handle to the private $$robo$$
 * body, and then invokes the site's target exactly. Sites, handles and link errors are cached per
 * slot in the static Linkage.cells array, which all instances and threads share. The first stored
 * result in a slot is reused, and a stored error is replayed on later calls. Construction runs the
 * init site first, keeping its result in __robo_data__, and then runs the constructor site.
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

@DoNotMock(
  "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class,"
    + " adding a Robolectric Builder for it.\n3. If it cannot function on the JVM,"
    + " adding or enhancing a Robolectric Shadow for it"
)
public class UriPermission$1 implements Parcelable.Creator<UriPermission>, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site. It is set at most once per
     * instance by $$robo$init and read back by $$robo$getData; being transient, Java serialization
     * skips it.
     */
    public transient java.lang.Object __robo_data__;
    private void $$robo$$android_content_UriPermission_1$__constructor__() {
    }
    /**
     * Real body of createFromParcel, reached through the call site linked in linkCreateFromParcel;
     * all reading is left to UriPermission's Parcel constructor.
     */
    private final android.content.UriPermission    $$robo$$android_content_UriPermission_1$createFromParcel(android.os.Parcel in) {
        return new UriPermission(in); }
    /**
     * Real body of newArray; it returns an array of nulls, and a negative size throws
     * NegativeArraySizeException, which reaches the caller unchanged through Linkage.pass.
     */
    private final android.content.UriPermission[]    $$robo$$android_content_UriPermission_1$newArray(int size) {
        return new UriPermission[size]; }
    private void                                   __constructor__() { $$robo$$android_content_UriPermission_1$__constructor__(); }
    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the
     * constructor call site is invoked.
     */
    UriPermission$1() {
        $$robo$init();
        linkConstructor(this);
    }
    /**
     * Routes through linkCreateFromParcel, so whatever target the bootstrap method bound runs, not
     * necessarily the private body.
     */
    @Override
    public android.content.UriPermission                                      createFromParcel(android.os.Parcel in) { return linkCreateFromParcel(this, in); }

    @Override
    public android.content.UriPermission[]                                    newArray(int size) { return linkNewArray(this, size); }

    /**
     * The null check links and runs the init site only once per instance and keeps a later call
     * from replacing the stored data.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }
    public java.lang.Object $$robo$getData() { return __robo_data__; }



    /**
     * Cell 0 caches the constructor call site. A LinkageError from bootstrapHandle or
     * constructorHandle, including one they replay from their own cells, is caught and stored here
     * as well, so this path then fails the same way on every later call.
     */
    private static void linkConstructor(UriPermission$1  self){
        Linkage linkage=Linkage.cells.get(0);
        if(linkage == null){
            try {
                linkage=Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage=Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call type (UriPermission$1)void to equal the target's type
        // exactly; Linkage.site has already checked this at link time.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap, which the constructor,
     * createFromParcel and newArray sites share; a ReflectiveOperationException is turned into a
     * LinkageError by failure before it is cached.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linkage=Linkage.cells.get(1);
        if(linkage == null){
            try {
                linkage=Linkage.keep(1, (Object)MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage=Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage=Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Must match the five arguments Linkage.site passes on: lookup, name, site type, target handle
     * and the int 0.
     */
    private static MethodType bootstrapType(){
        Class<?>[]parameters=new Class[5];
        parameters[0]=MethodHandles.Lookup.class;
        parameters[1]=String.class;
        parameters[2]=MethodType.class;
        parameters[3]=MethodHandle.class;
        parameters[4]=Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType(){
        Class<?>[]parameters=new Class[1];
        parameters[0]=UriPermission$1.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial prepends the receiver, so a method of type ()void yields a handle of type
     * (UriPermission$1)void, which equals constructorType; the lookup made inside this class can
     * reach the private method.
     */
    private static MethodHandle constructorHandle(){
        Linkage linkage=Linkage.cells.get(2);
        if(linkage == null){
            try {
                linkage=Linkage.keep(2, (Object)MethodHandles.lookup().findSpecial(UriPermission$1.class, "$$robo$$android_content_UriPermission_1$__constructor__", noArgsVoidType(), UriPermission$1.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage=Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage=Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgsVoidType(){
        Class<?>[]parameters=new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same pattern on cells 3 and 4: the handle type (Parcel)UriPermission plus the receiver gives
     * (UriPermission$1, Parcel)UriPermission, the site type.
     */
    private static UriPermission linkCreateFromParcel(UriPermission$1  self,Parcel  in){
        Linkage linkage=Linkage.cells.get(3);
        if(linkage == null){
            try {
                linkage=Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage=Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast fixes the exact call's return type as UriPermission, which invokeExact
            // requires to match the target.
            return (UriPermission)((CallSite)linkage.get()).getTarget().invokeExact(self, in);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType(){
        Class<?>[]parameters=new Class[2];
        parameters[0]=UriPermission$1.class;
        parameters[1]=Parcel.class;
        return MethodType.methodType(UriPermission.class, parameters);
    }

    private static MethodHandle createFromParcelHandle(){
        Linkage linkage=Linkage.cells.get(4);
        if(linkage == null){
            try {
                linkage=Linkage.keep(4, (Object)MethodHandles.lookup().findSpecial(UriPermission$1.class, "$$robo$$android_content_UriPermission_1$createFromParcel", createFromParcelType(), UriPermission$1.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage=Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage=Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createFromParcelType(){
        Class<?>[]parameters=new Class[1];
        parameters[0]=Parcel.class;
        return MethodType.methodType(UriPermission.class, parameters);
    }

    /**
     * Same pattern on cells 5 and 6, with the site type (UriPermission$1, int)UriPermission[].
     */
    private static UriPermission[] linkNewArray(UriPermission$1  self,int  size){
        Linkage linkage=Linkage.cells.get(5);
        if(linkage == null){
            try {
                linkage=Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage=Linkage.keep(5, null, error);
            }
        }
        try {
            // size stays a primitive int here; boxing it would change the call type and make
            // invokeExact throw WrongMethodTypeException.
            return (UriPermission[])((CallSite)linkage.get()).getTarget().invokeExact(self, size);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType(){
        Class<?>[]parameters=new Class[2];
        parameters[0]=UriPermission$1.class;
        parameters[1]=Integer.TYPE;
        return MethodType.methodType(UriPermission[].class, parameters);
    }

    private static MethodHandle newArrayHandle(){
        Linkage linkage=Linkage.cells.get(6);
        if(linkage == null){
            try {
                linkage=Linkage.keep(6, (Object)MethodHandles.lookup().findSpecial(UriPermission$1.class, "$$robo$$android_content_UriPermission_1$newArray", newArrayType(), UriPermission$1.class), null);
            } catch (ReflectiveOperationException cause) {
                linkage=Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage=Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType newArrayType(){
        Class<?>[]parameters=new Class[1];
        parameters[0]=Integer.TYPE;
        return MethodType.methodType(UriPermission[].class, parameters);
    }

    /**
     * Cells 7 and 8 use the separate bootstrapInit, passing only the lookup, "initializing" and
     * (UriPermission$1)Object, with no target handle or int.
     */
    private static Object linkInit(UriPermission$1  self){
        Linkage linkage=Linkage.cells.get(7);
        if(linkage == null){
            try {
                linkage=Linkage.keep(7, (Object)Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linkage=Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle(){
        Linkage linkage=Linkage.cells.get(8);
        if(linkage == null){
            try {
                linkage=Linkage.keep(8, (Object)MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException cause) {
                linkage=Linkage.keep(8, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage=Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType(){
        Class<?>[]parameters=new Class[3];
        parameters[0]=MethodHandles.Lookup.class;
        parameters[1]=String.class;
        parameters[2]=MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType(){
        Class<?>[]parameters=new Class[1];
        parameters[0]=UriPermission$1.class;
        return MethodType.methodType(Object.class, parameters);
    }
    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slots 0 to 8: constructor site, bootstrap handle and constructor handle;
         * createFromParcel site and handle; newArray site and handle; init site; bootstrapInit
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value=object;
            this.error=linkageError;
        }

        // The first result stored for a cell wins; later ones are dropped.
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(object, linkageError));
            // Reads the cell again, so a thread that lost the race returns the winner's Linkage
            // and all callers see one object.
            return Linkage.cells.get(n);
        }

        Object get() {
            // A cached error is thrown on every call, so a failed link is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // objectArray[2] is the requested site type in every caller; a result that is not
                // a CallSite, or a target of a different type, is rejected below.
                Object object=methodHandle.invokeWithArguments((Object[])objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors pass through unwrapped. An Error that is not a LinkageError escapes the
                // callers' catch and leaves the cell null, so the next call tries to link again.
                throw error;
            }
            catch (Throwable throwable) {
                // Other throwables, including the ClassCastException and WrongMethodTypeException
                // above, become a BootstrapMethodError, which is a LinkageError the callers cache.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)objectArray[2])).invoke(methodHandle.invokeWithArguments((Object[])objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a lookup failure to a LinkageError; for example, a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception, and any other subtype
         * falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            Throwable throwable = reflectiveOperationException.getCause();
            if (throwable instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the exception itself, so
            // the original stack trace is kept.
            if (throwable == null) {
                throwable = reflectiveOperationException;
            }
            error.initCause(throwable);
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast to T lets a checked exception leave without a throws clause;
            // callers write throw Linkage.pass(thrown) so the method has no path that needs a
            // return.
            throw (T) throwable;
        }
    }

}
