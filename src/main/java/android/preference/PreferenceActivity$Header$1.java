/*
 * Implements the Parcelable.Creator for PreferenceActivity.Header, but each public entry point
 * reaches its private body through a CallSite linked on first use instead of calling it directly.
 * The constructor first fills __robo_data__ through an "initializing" site, then runs the
 * constructor body through a "__constructor__" site. createFromParcel and newArray forward to
 * static helpers that link their own site and invoke its target. Sites and handles are kept per
 * slot in the shared Linkage.cells array, so the first stored result for a slot, whether a linked
 * value or a linkage error, is what every later call uses.
 */
package android.preference;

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
public class PreferenceActivity$Header$1 implements Parcelable.Creator<PreferenceActivity.Header>, ShadowedObject {

    /**
     * Empty constructor body, reached through the handle built in constructorHandle;
     * __constructor__ also calls it directly.
     */
    private void $$robo$$android_preference_PreferenceActivity_Header_1$__constructor__() {
    }
    /**
     * Body behind the createFromParcel site: reads the Header through Header's Parcel constructor.
     */
    private final PreferenceActivity.Header $$robo$$android_preference_PreferenceActivity_Header_1$createFromParcel(Parcel source) {
      return new PreferenceActivity.Header(source);
    }
    /**
     * Body behind the newArray site: returns an array of nulls of the given length, and a negative
     * size throws NegativeArraySizeException.
     */
    private final PreferenceActivity.Header[] $$robo$$android_preference_PreferenceActivity_Header_1$newArray(int size) {
      return new PreferenceActivity.Header[size];
    }

    /**
     * Runs the constructor body directly, bypassing the linked site in callConstructor.
     */
    private void __constructor__() {
        $$robo$$android_preference_PreferenceActivity_Header_1$__constructor__();
    }

    /**
     * On first use links slot 0. bootstrapHandle is invoked with this class's lookup, the name
     * "__constructor__", a (PreferenceActivity$Header$1)void site type, the body handle and a
     * trailing 0, and Linkage.site checks the result. A LinkageError raised while linking is
     * cached in slot 0 in place of the site.
     */
    private static void callConstructor(PreferenceActivity$Header$1 target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Statement-form invokeExact has a void return type, so the call type is exactly
        // (PreferenceActivity$Header$1)void and matches the site; any Throwable from the target
        // goes to pass.
        try
        {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        }
        catch (Throwable t)
        {
            // pass throws t unwrapped, so checked exceptions escape although this method declares
            // none; the throw never completes because pass always throws first.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap once and keeps it in slot 1. A failed
     * lookup is turned into a LinkageError by failure and cached, so each later call rethrows that
     * same error instead of retrying.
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
        // Must match the five values every site helper passes to Linkage.site after the handle:
        // lookup, name, site type, body handle and 0.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, new Class[] { PreferenceActivity$Header$1.class });
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch. The handle takes the receiver first, giving (PreferenceActivity$Header$1)void,
     * which equals constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PreferenceActivity$Header$1.class, "$$robo$$android_preference_PreferenceActivity_Header_1$__constructor__", noArgType(), PreferenceActivity$Header$1.class), null);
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
     * Uses the same pattern as callConstructor, in slot 3, with the body handle from slot 4.
     */
    private static PreferenceActivity.Header createFromParcel(PreferenceActivity$Header$1 target, Parcel source) {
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
            // The cast to Header gives invokeExact the return type Header, matching the site type
            // (PreferenceActivity$Header$1, Parcel)Header; without the cast the return type would
            // be Object and the call would throw WrongMethodTypeException.
            return (PreferenceActivity.Header) ((CallSite) linked.get()).getTarget().invokeExact(target, source);
        }
        catch (Throwable t)
        {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(PreferenceActivity.Header.class, new Class[] { PreferenceActivity$Header$1.class, Parcel.class });
    }

    /**
     * Slot 4; adding the receiver turns createFromParcelType (Parcel)Header into
     * (PreferenceActivity$Header$1, Parcel)Header, the site type checked in Linkage.site.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PreferenceActivity$Header$1.class, "$$robo$$android_preference_PreferenceActivity_Header_1$createFromParcel", createFromParcelType(), PreferenceActivity$Header$1.class), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(4, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(4, null, _le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(PreferenceActivity.Header.class, new Class[] { Parcel.class });
    }

    /**
     * Site in slot 5, handle in slot 6; size stays a primitive int so the exact call type
     * (PreferenceActivity$Header$1, int)Header[] matches newArraySiteType.
     */
    private static PreferenceActivity.Header[] newArray(PreferenceActivity$Header$1 target, int size) {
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
            return (PreferenceActivity.Header[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size);
        }
        catch (Throwable t)
        {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(PreferenceActivity.Header[].class, new Class[] { PreferenceActivity$Header$1.class, int.class });
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PreferenceActivity$Header$1.class, "$$robo$$android_preference_PreferenceActivity_Header_1$newArray", newArrayType(), PreferenceActivity$Header$1.class), null);
            } catch (ReflectiveOperationException _er) {
                linked = Linkage.keep(6, null, Linkage.failure(_er));
            } catch (LinkageError _le) {
                linked = Linkage.keep(6, null, _le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(PreferenceActivity.Header[].class, new Class[] { int.class });
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Holds the object returned by the "initializing" site; transient, so Java serialization skips
     * it.
     */
    public transient Object __robo_data__;

    /**
     * Sets __robo_data__ only while it is null, so a repeated call keeps the first value; the
     * constructor calls this before the constructor body runs.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = androidPreferencePreferenceActivityHeaderCreator(this);
        }
    }

    /**
     * Links slot 7 through bootstrapInit, which takes only lookup, name and type. Linkage.site
     * therefore gets three arguments, and arguments[2], (PreferenceActivity$Header$1)Object, is
     * the type the returned site must have.
     */
    private static Object androidPreferencePreferenceActivityHeaderCreator(PreferenceActivity$Header$1 target) {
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
     * Finds and caches bootstrapInit in slot 8 in the same way bootstrapHandle does for slot 1.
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
        return MethodType.methodType(Object.class, new Class[] { PreferenceActivity$Header$1.class });
    }

    /**
     * Order matters: the data object exists before the constructor site runs, so the body already
     * sees __robo_data__ set.
     */
    PreferenceActivity$Header$1() {
        $$robo$init();
        callConstructor(this);
    }
    /**
     * Passes the receiver explicitly, because the site type puts the instance first.
     */
    @Override
    public PreferenceActivity.Header createFromParcel(Parcel source) {
        return createFromParcel(this, source);
    }
    @Override
    public PreferenceActivity.Header[] newArray(int size) {
        return newArray(this, size);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots, 0 through 8, one for each site or handle above; a slot is written at most
         * once, since keep replaces only null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 9 );

        final Object value;
        final LinkageError error;

        Linkage( Object value, LinkageError error ) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a new entry only if slot i is still null, then returns whatever the slot holds.
         * Threads that link at the same time therefore all use the first stored result, and the
         * others' values or errors are dropped.
         */
        static Linkage keep(int i, Object value, LinkageError error ) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached error is thrown on every call, so a failed link fails each later use the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with the arguments spread, then requires a CallSite whose target
         * type equals arguments[2]. For example, createFromParcel passes
         * (PreferenceActivity$Header$1, Parcel)Header, and a site of any other type fails. Errors
         * pass through unchanged; the WrongMethodTypeException and ClassCastException thrown here,
         * and any other non-Error, are wrapped in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and Lookup first, invokes it, and
         * passes the result through an identity handle of class arguments[2], which casts or
         * converts it to that class.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and any other exception becomes
         * IncompatibleClassChangeError.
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

                // The cause is the exception's own cause when it has one, else the exception
                // itself.
                err.initCause( x.getCause() != null ? x.getCause() : x );
                return err;
            }
        }

        /**
         * The unchecked cast to T lets any Throwable, checked ones included, leave callers that
         * declare none; the RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass( Throwable throwable ) throws T {
            throw (T) throwable;
        }
    }
}
