/*
 * Wraps an IBinder token as a package-manager key set. Two key sets are equal only when both hold
 * the very same token object, and the token is written to and read from a Parcel. The IBinder
 * constructor and each public method forward to a static call* helper. On first use that helper
 * builds a CallSite through an InvokeDynamicSupport bootstrap, aimed at the matching private
 * $$robo$$ method that holds the real logic, and then invokes the site's target. Linked sites,
 * method handles and linking errors are cached in the shared 18-slot Linkage.cells array, one slot
 * each, so later calls reuse the first stored result. Every constructor calls $$robo$init before
 * anything else so __robo_data__ is filled from the initializing call site.
 */
package android.content.pm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Representation of a {@link PackageManager} KeySet
 */ public class KeySet implements Parcelable, ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site; set by $$robo$init and read
     * through $$robo$getData. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Binder whose object identity defines this key set; the IBinder constructor guarantees it is
     * non-null, while the no-argument constructor leaves it unset.
     */
    private IBinder token;
    /**
     * Parcel factory; not final and assigned only in __staticInitializer__, so it is null until
     * that method has run.
     */
    public static Parcelable.Creator<KeySet> CREATOR;

    static
    {
        // Class setup is handed to RobolectricInternals here; the CREATOR assignment itself sits
        // in __staticInitializer__ rather than in this block.
        RobolectricInternals.classInitializing(KeySet.class);
    }

    /**
     * Holds the constructor logic, reached from callConstructor's call site and from
     * __constructor__; rejecting null here is what lets equals, hashCode and writeToParcel use the
     * token without checks.
     */
    private void $$robo$$android_content_pm_KeySet$__constructor__(IBinder token)
    {
        if (token == null) {
            throw new NullPointerException("null value for KeySet IBinder token");
        } else {
            this.token = token;
        }
    }

    private final IBinder $$robo$$android_content_pm_KeySet$getToken()
    {
        return this.token;
    }

    private final boolean $$robo$$android_content_pm_KeySet$equals(Object other)
    {
        if (other instanceof KeySet) {
            KeySet keySet = (KeySet)other;
            // Compares references, not binder.equals: two key sets built from the same IBinder
            // instance are equal, two wrapping distinct binder objects are not, and a null or
            // non-KeySet argument falls through to false.
            return this.token == keySet.token;
        } else {
            return false;
        }
    }

    private final int $$robo$$android_content_pm_KeySet$hashCode()
    {
        // Matches equals: identical token references always give identical hash codes.
        return this.token.hashCode();
    }

    private static final KeySet $$robo$$android_content_pm_KeySet$readFromParcel(Parcel in)
    {
        // Reads back the binder that writeToParcel wrote; if the parcel yields null, the
        // constructor throws NullPointerException instead of building an empty key set.
        IBinder token = in.readStrongBinder();
        return new KeySet(token);
    }

    private final void $$robo$$android_content_pm_KeySet$writeToParcel(Parcel out, int flags)
    {
        // The flags argument is not consulted; the token is the only thing written.
        out.writeStrongBinder(this.token);
    }

    private final int $$robo$$android_content_pm_KeySet$describeContents()
    {
        // Zero means no Parcelable.CONTENTS_FILE_DESCRIPTOR bit is set.
        return 0;
    }

    static void __staticInitializer__()
    {
        CREATOR = new KeySet$1();
    }

    private void __constructor__(IBinder binder)
    {
        // Calls the constructor logic directly, without going through any call site.
        this.$$robo$$android_content_pm_KeySet$__constructor__(binder);
    }

    public KeySet(IBinder binder)
    {
        // Runs first so __robo_data__ is already set when callConstructor dispatches; the token is
        // then stored by the $$robo$$ constructor method behind call site slot 0.
        this.$$robo$init();
        callConstructor(this, binder);
    }

    public IBinder getToken()
    {
        return callGetToken(this);
    }

    @Override
    public boolean equals(Object other)
    {
        // Dispatches through call site slot 5, whose target is the $$robo$$ equals method bound to
        // the receiver passed in.
        return callEquals(this, other);
    }

    @Override
    public int hashCode()
    {
        return callHashCode(this);
    }

    static KeySet readFromParcel(Parcel parcel)
    {
        // Static, so it goes through the bootstrapStatic site in slot 9, which takes no receiver
        // argument.
        return callReadFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        callWriteToParcel(this, parcel, flags);
    }

    @Override
    public int describeContents()
    {
        return callDescribeContents(this);
    }

    public KeySet()
    {
        // Sets up __robo_data__ only; it skips the constructor call site, so the token stays null.
        this.$$robo$init();
    }

    protected void $$robo$init()
    {
        // The null check stops a repeat call from replacing data that is already in place.
        if (this.__robo_data__ == null)
        {
            this.__robo_data__ = initializing(this);
        }
    }

    public Object $$robo$getData()
    {
        return this.__robo_data__;
    }

    // Each call* method links its Robolectric call site once and then dispatches through it.
    private static void callConstructor(KeySet keySet, IBinder binder)
    {
        // Slot 0 holds either the constructor CallSite or the LinkageError raised while building
        // it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
        {
            try
            {
                // Bootstrap arguments are the lookup, the site name, the site type (KeySet,
                // IBinder)void, the target handle and 0; Linkage.site rejects any site whose
                // target type differs from that site type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                // Caches the failure, so every later call rethrows the same error from
                // linked.get() without trying to link again.
                linked = Linkage.keep(0, (Object)null, error);
            }
        }

        // invokeExact needs the static argument and return types to equal the target type exactly;
        // site() has already checked that the target is (KeySet, IBinder)void.
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(keySet, binder);
        }
        catch (Throwable thrown)
        {
            // pass rethrows any Throwable, checked or not, unchanged; it never returns, so this
            // throw is never reached.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by every
        // instance-method site in this class.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                // Reflective lookup failures are turned into LinkageErrors by failure() so they
                // can be cached in the slot like any other linking error.
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        // Bootstrap shape: lookup, name, site type, target handle and an int, returning a
        // CallSite; bootstrapStaticHandle looks up bootstrapStatic with the same shape.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType()
    {
        // The site type puts the receiver first, since the call site is invoked as a static call
        // with the instance as an ordinary argument.
        Class<?>[] parameters = new Class<?>[] {KeySet.class, IBinder.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
        {
            try
            {
                // findSpecial with KeySet as caller binds exactly this private method with no
                // virtual dispatch, and the handle takes the receiver first. So constructorType
                // (IBinder)void becomes (KeySet, IBinder)void, the same as constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$__constructor__", constructorType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(2, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType constructorType()
    {
        Class<?>[] parameters = new Class<?>[] {IBinder.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static IBinder callGetToken(KeySet keySet)
    {
        // Slot 3 caches the getToken site and slot 4 its target handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "getToken", getTokenSiteType(), getTokenHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(3, (Object)null, error);
            }
        }

        try
        {
            // The cast fixes invokeExact's return type to IBinder; without it the call would
            // expect Object and fail to match (KeySet)IBinder.
            return (IBinder)((CallSite)linked.get()).getTarget().invokeExact(keySet);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getTokenSiteType()
    {
        Class<?>[] parameters = new Class<?>[] {KeySet.class};
        return MethodType.methodType(IBinder.class, parameters);
    }

    private static MethodHandle getTokenHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$getToken", getTokenType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(4, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType getTokenType()
    {
        // Empty parameter list: findSpecial supplies the receiver, giving (KeySet)IBinder to match
        // getTokenSiteType.
        Class<?>[] parameters = new Class<?>[] {};
        return MethodType.methodType(IBinder.class, parameters);
    }

    private static boolean callEquals(KeySet keySet, Object other)
    {
        // Slots 5 and 6 serve equals: the site here, its target handle in equalsHandle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "equals", equalsSiteType(), equalsHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(5, (Object)null, error);
            }
        }

        try
        {
            // The (boolean) cast gives invokeExact a primitive return; an Object return would not
            // match (KeySet, Object)boolean.
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact(keySet, other);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType equalsSiteType()
    {
        // The second parameter is Object, not KeySet, so any argument, including null, reaches the
        // $$robo$$ equals method.
        Class<?>[] parameters = new Class<?>[] {KeySet.class, Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle equalsHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$equals", equalsType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(6, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType equalsType()
    {
        Class<?>[] parameters = new Class<?>[] {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static int callHashCode(KeySet keySet)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
        {
            try
            {
                // hashCode and describeContents share intSiteType (KeySet)int, yet each keeps its
                // own slot because their targets differ.
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "hashCode", intSiteType(), hashCodeHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(7, (Object)null, error);
            }
        }

        try
        {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(keySet);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intSiteType()
    {
        Class<?>[] parameters = new Class<?>[] {KeySet.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle hashCodeHandle()
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$hashCode", intType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(8, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(8, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType intType()
    {
        // The ()int shape is used by both the hashCode and describeContents handles; findSpecial
        // turns it into (KeySet)int.
        Class<?>[] parameters = new Class<?>[] {};
        return MethodType.methodType(int.class, parameters);
    }

    private static KeySet callReadFromParcel(Parcel parcel)
    {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
        {
            try
            {
                // Uses bootstrapStatic from slot 10 instead of bootstrap, and the site type
                // (Parcel)KeySet has no receiver because the target is static.
                linked = Linkage.keep(9, Linkage.site(bootstrapStaticHandle(), new Object[]{MethodHandles.lookup(), "readFromParcel", readFromParcelType(), readFromParcelHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(9, (Object)null, error);
            }
        }

        try
        {
            return (KeySet)((CallSite)linked.get()).getTarget().invokeExact(parcel);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapStaticHandle()
    {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(10, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(10, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType readFromParcelType()
    {
        // Serves both as the site type and as the findStatic type, since a static handle adds no
        // receiver.
        Class<?>[] parameters = new Class<?>[] {Parcel.class};
        return MethodType.methodType(KeySet.class, parameters);
    }

    private static MethodHandle readFromParcelHandle()
    {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
        {
            try
            {
                // findStatic rather than findSpecial, because the target method is static.
                linked = Linkage.keep(11, MethodHandles.lookup().findStatic(KeySet.class, "$$robo$$android_content_pm_KeySet$readFromParcel", readFromParcelType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(11, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(11, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static void callWriteToParcel(KeySet keySet, Parcel parcel, int flags)
    {
        // Slots 12 and 13 serve writeToParcel: the site here, its target handle in
        // writeToParcelHandle.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "writeToParcel", writeToParcelSiteType(), writeToParcelHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(12, (Object)null, error);
            }
        }

        // flags goes through as an int; a boxed Integer would not match (KeySet, Parcel, int)void.
        try
        {
            ((CallSite)linked.get()).getTarget().invokeExact(keySet, parcel, flags);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType writeToParcelSiteType()
    {
        Class<?>[] parameters = new Class<?>[] {KeySet.class, Parcel.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle writeToParcelHandle()
    {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(13, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$writeToParcel", writeToParcelType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(13, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(13, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType writeToParcelType()
    {
        Class<?>[] parameters = new Class<?>[] {Parcel.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static int callDescribeContents(KeySet keySet)
    {
        // Slots 14 and 15 serve describeContents: the site here, its handle in
        // describeContentsHandle.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "describeContents", intSiteType(), describeContentsHandle(), 0}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(14, (Object)null, error);
            }
        }

        try
        {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(keySet);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle describeContentsHandle()
    {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(15, MethodHandles.lookup().findSpecial(KeySet.class, "$$robo$$android_content_pm_KeySet$describeContents", intType(), KeySet.class), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(15, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(15, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static Object initializing(KeySet keySet)
    {
        // Slot 16 is built by bootstrapInit with only lookup, name and type, since no KeySet
        // method is passed as the target here.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
        {
            try
            {
                linked = Linkage.keep(16, Linkage.site(bootstrapInitHandle(), new Object[]{MethodHandles.lookup(), "initializing", initializingType()}), (LinkageError)null);
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(16, (Object)null, error);
            }
        }

        try
        {
            // The result becomes __robo_data__ through $$robo$init.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(keySet);
        }
        catch (Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle()
    {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
        {
            try
            {
                // Slot 17 caches the bootstrapInit handle, used only by the initializing site.
                linked = Linkage.keep(17, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = Linkage.keep(17, (Object)null, Linkage.failure(error));
            }
            catch (LinkageError error)
            {
                linked = Linkage.keep(17, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType()
    {
        // Three-parameter shape, matching the lookup, name and type passed in initializing.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType()
    {
        Class<?>[] parameters = new Class<?>[] {KeySet.class};
        // Takes the instance and returns its data object.
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches, per slot, either the linked value or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Eighteen slots, indexes 0 to 17, each tied to one item: for example 0 and 2 for the
         * constructor site and handle, 1, 10 and 17 for the three bootstrap handles, 16 for the
         * initializing site.
         */
        static final AtomicReferenceArray<KeySet.Linkage> cells = new AtomicReferenceArray<>(18);
        /**
         * In every entry the helpers store, exactly one of value and error is set: a linked site
         * or handle, or the error that stopped it.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static KeySet.Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet from null keeps the first stored entry: if two threads link one slot
            // at once, the later result is dropped and both return what cells.get reads, so all
            // callers share one value or error.
            cells.compareAndSet(cell, null, new KeySet.Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cached failure is thrown again on each access, the same LinkageError object every
            // time.
            if (this.error != null)
            {
                throw this.error;
            }
            else
            {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object ... arguments)
        {
            try
            {
                // In every call here arguments[2] is the site MethodType, which the target type is
                // checked against below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    // A result that is not a CallSite is raised as ClassCastException, which the
                    // catch below wraps in BootstrapMethodError.
                    throw new ClassCastException();
                }
                else if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                {
                    // Example: a target typed (KeySet)int for a site declared (KeySet)IBinder
                    // lands here and surfaces as BootstrapMethodError.
                    throw new WrongMethodTypeException();
                }
                else
                {
                    return made;
                }
            }
            catch (Error error)
            {
                // Errors pass through unwrapped; LinkageErrors among them are caught and cached by
                // the call* helpers, while any other Error escapes uncached.
                throw error;
            }
            catch (Throwable thrown)
            {
                // BootstrapMethodError is itself a LinkageError, so the call* helpers cache it in
                // the slot.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap and passes its result through an identity handle of the class in
         * arguments[2], which checks the value's type; bootstraps with fewer than two parameters
         * or a first parameter other than Lookup are rejected.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                else
                {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A lookup failure that already wraps a LinkageError is returned as that same error.
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError)thrown.getCause();
            }
            else
            {
                // Default mapping that the checks below override; for example a
                // NoSuchMethodException becomes a NoSuchMethodError with the same message, while
                // kinds not listed stay IncompatibleClassChangeError.
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException)
                {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException)
                {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException)
                {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the exception's own cause when present, otherwise the exception
                // itself, so the failed lookup's details stay reachable.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Declared to return RuntimeException so callers can write throw pass(thrown) and keep
         * their methods well formed, even though it always throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast to T is erased and checks nothing, so any Throwable, checked ones included,
            // is thrown as it is, without wrapping.
            throw (T) thrown;
        }
    }
}
