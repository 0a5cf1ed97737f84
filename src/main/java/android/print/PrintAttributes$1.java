/*
 * Implements the Parcelable.Creator for PrintAttributes, routing construction, createFromParcel
 * and newArray through CallSites that are bootstrapped lazily rather than calling the private
 * bodies directly. Construction first stores the result of an "initializing" site in __robo_data__
 * and only then invokes the "__constructor__" site. Each static helper reads its slot in
 * Linkage.cells, links the site or handle when the slot is empty, and invokes the cached target
 * with exact types. A slot keeps the first stored result, so a linkage failure is cached and
 * rethrown on each later use.
 */
package android.print;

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

@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PrintAttributes$1 implements Parcelable.Creator<PrintAttributes>, ShadowedObject {

    /**
     * Empty constructor body; the slot 2 handle and __constructor__ both reach it.
     */
    private void $$robo$$android_print_PrintAttributes_1$__constructor__() {
    }
    /**
     * Body behind the createFromParcel site: builds the result with PrintAttributes' two-argument
     * constructor, passing the parcel and null.
     */
    private final PrintAttributes $$robo$$android_print_PrintAttributes_1$createFromParcel(Parcel source) {
      return new PrintAttributes(source, null);
    }
    /**
     * Body behind the newArray site: returns a length-size array of nulls; a negative size throws
     * NegativeArraySizeException.
     */
    private final PrintAttributes[] $$robo$$android_print_PrintAttributes_1$newArray(int size) {
      return new PrintAttributes[size];
    }

    /**
     * Invokes the constructor body directly, not through the site linked in callConstructor.
     */
    private void __constructor__() {
        $$robo$$android_print_PrintAttributes_1$__constructor__();
    }

    /**
     * Slot 0 is linked on first use by invoking the bootstrap with this class's lookup,
     * "__constructor__", the (PrintAttributes$1)void type, the body handle and 0. If linking
     * throws a LinkageError, that error is cached in the slot instead.
     */
    private static void callConstructor(PrintAttributes$1 target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // As a statement, invokeExact has a void return type, giving exactly
        // (PrintAttributes$1)void, the site's type.
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t)
        {
            // Throws t unwrapped through pass; the throw never completes because pass always
            // throws first.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 keeps the static InvokeDynamicSupport.bootstrap handle. A reflective lookup failure
     * is mapped by failure to a LinkageError and cached, so it is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(1, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(1, null, _le);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter list matching the arguments each helper gives Linkage.site: lookup, name, site
        // type, body handle and 0.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, new Class[] { PrintAttributes$1.class });
    }

    /**
     * findSpecial with this class as special caller gives a non-virtual handle to the private
     * body, with the receiver as first parameter: (PrintAttributes$1)void, equal to
     * constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PrintAttributes$1.class, "$$robo$$android_print_PrintAttributes_1$__constructor__", noArgType(), PrintAttributes$1.class), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(2, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(2, null, _le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() {
        return MethodType.methodType(void.class, new Class[] { });
    }

    /**
     * Slot 3 site linked like callConstructor, using the body handle from slot 4.
     */
    private static PrintAttributes createFromParcel(PrintAttributes$1 target, Parcel source) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            // Casting to PrintAttributes fixes the exact call type to (PrintAttributes$1,
            // Parcel)PrintAttributes; without the cast the return type would be Object and
            // invokeExact would throw WrongMethodTypeException.
            return (PrintAttributes) ((CallSite) linked.get()).getTarget().invokeExact(target, source);
        }
        catch (Throwable t)
        {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(PrintAttributes.class, new Class[] { PrintAttributes$1.class, Parcel.class });
    }

    /**
     * Slot 4; the receiver prepended to (Parcel)PrintAttributes yields (PrintAttributes$1,
     * Parcel)PrintAttributes, which Linkage.site compares against the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PrintAttributes$1.class, "$$robo$$android_print_PrintAttributes_1$createFromParcel", createFromParcelType(), PrintAttributes$1.class), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(4, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(4, null, _le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(PrintAttributes.class, new Class[] { Parcel.class });
    }

    /**
     * Uses slot 5 for the site and slot 6 for the body handle; the int size is passed unboxed to
     * keep the call type (PrintAttributes$1, int)PrintAttributes[] exact.
     */
    private static PrintAttributes[] newArray(PrintAttributes$1 target, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (PrintAttributes[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size);
        }
        catch (Throwable t)
        {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(PrintAttributes[].class, new Class[] { PrintAttributes$1.class, int.class });
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PrintAttributes$1.class, "$$robo$$android_print_PrintAttributes_1$newArray", newArrayType(), PrintAttributes$1.class), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(6, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(6, null, _le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(PrintAttributes[].class, new Class[] { int.class });
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Result of the "initializing" site; being transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Assigns only when null, so the first value stays; the constructor calls this before running
     * the constructor site.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = androidPrintPrintAttributesCreator(this);
        }
    }

    /**
     * Slot 7 uses bootstrapInit, which takes just lookup, name and type, so Linkage.site receives
     * three arguments and checks the site against arguments[2], (PrintAttributes$1)Object.
     */
    private static Object androidPrintPrintAttributesCreator(PrintAttributes$1 target) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
                    "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try
        {
            return ((CallSite) linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t)
        {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 8 keeps the bootstrapInit handle, looked up and cached like slot 1.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(8, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(8, null, _le);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { PrintAttributes$1.class });
    }

    /**
     * The data object is created before the constructor site runs, so __robo_data__ is set by the
     * time the body executes.
     */
    PrintAttributes$1() {
        $$robo$init();
        callConstructor(this);
    }
    /**
     * The site type has the instance as its first parameter, so this passes itself explicitly.
     */
    @Override
    public PrintAttributes createFromParcel(Parcel source) {
        return createFromParcel(this, source);
    }
    @Override
    public PrintAttributes[] newArray(int size) {
        return newArray(this, size);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot for each of the nine sites and handles, 0 through 8; compareAndSet in keep
         * fills each slot once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 9 );

        final Object value;
        final LinkageError error;

        Linkage( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot's current entry is returned
         * either way. When two threads link at once, both continue with whichever entry was stored
         * first.
         */
        static Linkage keep(int i, Object value, LinkageError error ) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A stored error is thrown again on each call rather than linking anew.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * site type each helper passes third. Errors are rethrown as they are; the
         * WrongMethodTypeException and ClassCastException raised here, and any other non-Error,
         * become the cause of a BootstrapMethodError.
         */
        static Object site( MethodHandle bootstrap, Object... arguments ) {
            try {
                Object site = bootstrap.invokeWithArguments( arguments );

                if ( site instanceof CallSite ) {
                    if ( !((CallSite)site).getTarget().type().equals( arguments[2] ) ) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }

                return site;
            } catch ( Error err ) {
                throw err;
            } catch ( Throwable thrown ) {
                throw new BootstrapMethodError( thrown );
            }
        }

        /**
         * Checks that the bootstrap has at least two parameters and takes a Lookup first, then
         * runs it and converts the result to class arguments[2] through an identity handle.
         */
        static Object constant( MethodHandle bootstrap, Object... arguments ) {
            try {
                if ( bootstrap.type().parameterCount() < 2
                     || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity( (Class<?>)arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            } catch ( Error err ) {
                throw err;
            } catch ( Throwable thrown ) {
                throw new BootstrapMethodError( thrown );
            }
        }

        /**
         * A LinkageError cause is handed back unchanged. Otherwise the error type follows the
         * exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
         * exceptions, and IncompatibleClassChangeError for anything else.
         */
        static LinkageError failure( ReflectiveOperationException x ) {
            if ( x.getCause() instanceof LinkageError ) {
                return (LinkageError)x.getCause();   // rethrow original
            } else {
                LinkageError err = new IncompatibleClassChangeError( x.getMessage() );

                if ( x instanceof IllegalAccessException ) {
                    err = new IllegalAccessError( x.getMessage() );
                }

                if ( x instanceof NoSuchMethodException ) {
                    err = new NoSuchMethodError( x.getMessage() );
                }

                if ( x instanceof NoSuchFieldException ) {
                    err = new NoSuchFieldError( x.getMessage() );
                }

                // Uses the exception's own cause when it has one, otherwise the exception itself.
                err.initCause( x.getCause() != null ? x.getCause() : x );
                return err;
            }
        }

        /**
         * Throwing through an unchecked cast to T lets checked exceptions pass callers that
         * declare none; returning RuntimeException lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( Throwable throwable ) throws T {
            throw (T) throwable;
        }
    }
}
