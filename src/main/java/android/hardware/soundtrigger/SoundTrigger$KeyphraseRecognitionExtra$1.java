/*
 * Builds KeyphraseRecognitionExtra objects from a Parcel and makes typed arrays of them, as a
 * Parcelable.Creator does, but each public entry point and the constructor reach their bodies only
 * through call sites linked by Robolectric's InvokeDynamicSupport. createFromParcel, newArray and
 * the constructor call static invoke* helpers. Each helper builds a CallSite the first time it
 * runs, from a bootstrap handle and a findSpecial handle to the matching private $$robo$$ body.
 * The result, or the LinkageError that linking raised, is stored in a shared static slot table.
 * The constructor fills __robo_data__ through invokeInit before it links and runs the constructor
 * site.
 */
package android.hardware.soundtrigger;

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

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$KeyphraseRecognitionExtra$1 implements Parcelable.Creator<SoundTrigger.KeyphraseRecognitionExtra>, ShadowedObject {
    /**
     * The call site's target ends in the private $$robo$$ createFromParcel body below, so any
     * behaviour Robolectric attaches to the call site applies here as well.
     */
    public SoundTrigger.KeyphraseRecognitionExtra createFromParcel(final Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    
        /**
         * The body is empty, so the constructor call site has nothing of this class's own to run
         * beyond what the bootstrap wraps around it.
         */
        private void $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$__constructor__() {
        }
        private void __constructor__() {$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$__constructor__();}

    
        /**
         * The work is done by KeyphraseRecognitionExtra.fromParcel. This body is reached only
         * through the handle cached in slot 4.
         */
        private final SoundTrigger.KeyphraseRecognitionExtra $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$createFromParcel(final Parcel parcel) {
            return SoundTrigger.KeyphraseRecognitionExtra.fromParcel(parcel);
        }

    public SoundTrigger.KeyphraseRecognitionExtra[] newArray(final int size) {
        return invokeNewArray(this, size);
    }

    
        /**
         * A size of 0 yields an empty array. A negative size throws NegativeArraySizeException,
         * which Linkage.pass rethrows unchanged to the caller of newArray.
         */
        private final SoundTrigger.KeyphraseRecognitionExtra[] $$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$newArray(final int size) {
            return new SoundTrigger.KeyphraseRecognitionExtra[size];
        }

    /**
     * The null check means invokeInit runs only while __robo_data__ is still null, so a second
     * call does not replace data that is already stored.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Transient, so this per-instance data is left out of Java serialization. It is exposed
     * through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor call site is linked
     * and invoked.
     */
    SoundTrigger$KeyphraseRecognitionExtra$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    // Lazily linked call sites, cached per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Slots 0, 3, 5 and 7 hold call sites for the constructor, createFromParcel, newArray and
         * init. Slots 1 and 8 hold bootstrap handles, and slots 2, 4 and 6 hold target handles.
         * All instances share these slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * In every Linkage the code creates, exactly one of value and error is set, and get()
         * relies on that.
         */
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first writer fill a slot. Reading the slot back makes a
         * thread that lost a race use the winner's Linkage, so every caller sees the same site or
         * error.
         */
        static Linkage keep(final int i, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return Linkage.cells.get(i);
        }
        /**
         * A cached failure is rethrown as the same error object on every later call, so linking is
         * never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * array[2] must be the MethodType that the caller passed. The target's type is compared
         * against it, so a bootstrap that returns a site of another shape fails here instead of at
         * invokeExact.
         */
        static Object site(MethodHandle methodHandle, Object... array) {
            try {
                Object callSite = methodHandle.invokeWithArguments(array);

                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }


        static Object constant(MethodHandle methodHandle, Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) array[2])
                        .invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Throwable t) {
                if (t instanceof Error) {
                    throw (Error)t;
                }
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError, that cause is returned as it is. Otherwise the
         * exception is mapped to the nearest error type, for example NoSuchMethodException("m")
         * becomes NoSuchMethodError("m").
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback for reflective exceptions that none of
            // the checks below match, such as ClassNotFoundException.
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // The cause chain keeps the underlying problem. It is ex itself when ex has no cause.
            err.initCause((ex.getCause() == null)?ex:ex.getCause());
            return err;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Because of erasure the cast is not checked, so checked throwables escape without
            // being declared. The RuntimeException return type lets callers write "throw
            // Linkage.pass(t)" so the compiler sees the method end.
            throw (T) t;
        }
    }

    private static void invokeConstructor(final SoundTrigger$KeyphraseRecognitionExtra$1 keyphraseRecognitionExtraCreator) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {
                // The trailing 0 fills the int parameter of bootstrapMethodType. The name and
                // constructorType describe the site that invokeExact will call.
                linkage = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call's static types to match constructorType exactly. Here that is
        // one creator argument and a void result.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(keyphraseRecognitionExtraCreator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * This handle is shared by the constructor, createFromParcel and newArray sites. Its own
     * failure is cached in slot 1 and rethrown to each of them.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapMethodType() {
        // The order must match InvokeDynamicSupport.bootstrap: lookup, name, type, target handle,
        // int. Linkage.site passes its arguments in this order.
        final Class<?>[] parameterArray = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType constructorType() {
        final Class<?>[] parameterArray = {SoundTrigger$KeyphraseRecognitionExtra$1.class};
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {
                // findSpecial with this class as caller binds the private body directly and adds
                // the receiver as a leading parameter. So the ()void in noArgsType becomes
                // (creator)void, which matches constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionExtra$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$__constructor__", noArgsType(), SoundTrigger$KeyphraseRecognitionExtra$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgsType() {
        final Class<?>[] parameterArray = {};
        return MethodType.methodType(Void.TYPE, parameterArray);
    }

    /**
     * Same lazy link-then-invoke pattern as invokeConstructor, using slots 3 and 4.
     */
    private static SoundTrigger.KeyphraseRecognitionExtra invokeCreateFromParcel(final SoundTrigger$KeyphraseRecognitionExtra$1 keyphraseRecognitionExtraCreator, final Parcel parcel) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(3)) == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The cast to KeyphraseRecognitionExtra is part of the exact call signature. Without
            // it, invokeExact would look for an Object return and throw WrongMethodTypeException.
            return (SoundTrigger.KeyphraseRecognitionExtra)((CallSite)linkage.get()).getTarget().invokeExact(keyphraseRecognitionExtraCreator, parcel);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelType() {
        // This is the receiver plus the Parcel. It equals the type of the slot-4 handle once
        // findSpecial has added the receiver.
        final Class<?>[] parameterArray = {SoundTrigger$KeyphraseRecognitionExtra$1.class, Parcel.class};
        return MethodType.methodType(SoundTrigger.KeyphraseRecognitionExtra.class, parameterArray);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(4)) == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionExtra$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$createFromParcel", createFromParcelHandleType(), SoundTrigger$KeyphraseRecognitionExtra$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createFromParcelHandleType() {
        // The receiver is left out because findSpecial supplies it.
        // (Parcel)KeyphraseRecognitionExtra becomes (creator, Parcel)KeyphraseRecognitionExtra.
        final Class<?>[] parameterArray = {Parcel.class};
        return MethodType.methodType(SoundTrigger.KeyphraseRecognitionExtra.class, parameterArray);
    }

    private static SoundTrigger.KeyphraseRecognitionExtra[] invokeNewArray(final SoundTrigger$KeyphraseRecognitionExtra$1 keyphraseRecognitionExtraCreator, final int size) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(5)) == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The int size goes through invokeExact as a primitive to match newArrayType. Boxing
            // it would break the exact match.
            return (SoundTrigger.KeyphraseRecognitionExtra[])((CallSite)linkage.get()).getTarget().invokeExact(keyphraseRecognitionExtraCreator, size);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArrayType() {
        final Class<?>[] parameterArray = {SoundTrigger$KeyphraseRecognitionExtra$1.class, int.class};
        return MethodType.methodType(SoundTrigger.KeyphraseRecognitionExtra[].class, parameterArray);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(6)) == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(SoundTrigger$KeyphraseRecognitionExtra$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_KeyphraseRecognitionExtra_1$newArray", newArrayHandleType(), SoundTrigger$KeyphraseRecognitionExtra$1.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType newArrayHandleType() {
        final Class<?>[] parameterArray = {int.class};
        return MethodType.methodType(SoundTrigger.KeyphraseRecognitionExtra[].class, parameterArray);
    }

    private static Object invokeInit(final SoundTrigger$KeyphraseRecognitionExtra$1 keyphraseRecognitionExtraCreator) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(7)) == null) {
            try {
                // This site uses the three-argument bootstrapInit, so no target handle or int is
                // passed. Linkage.site still reads array[2] as initType.
                linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            // The result becomes __robo_data__ through $$robo$init.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(keyphraseRecognitionExtraCreator);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(8)) == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(8, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // Lookup, String, MethodType is the shape Linkage.site supplies for the init site.
        final Class<?>[] parameterArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterArray);
    }

    private static MethodType initType() {
        final Class<?>[] parameterArray = {SoundTrigger$KeyphraseRecognitionExtra$1.class};
        // A creator in, an Object out. The Object result is the per-instance data.
        return MethodType.methodType(Object.class, parameterArray);
    }

    /**
     * This is the accessor for ShadowedObject. It returns null only if invokeInit yielded null.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
}
