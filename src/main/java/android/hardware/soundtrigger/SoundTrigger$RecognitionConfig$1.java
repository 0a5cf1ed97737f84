/*
 * Acts as the Parcelable.Creator for SoundTrigger.RecognitionConfig, with the constructor and both
 * creator methods reached through Robolectric call sites instead of direct calls. createFromParcel
 * and newArray hand off to static call helpers. Each helper builds a CallSite on first use, using
 * a bootstrap handle from InvokeDynamicSupport and a findSpecial handle on the private $$robo$$
 * method that holds the real body. Every site, handle or linkage failure is stored once in a slot
 * of Linkage.cells, so later calls reuse it. The constructor must run $$robo$init before its
 * constructor site so that __robo_data__ is already filled.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SoundTrigger$RecognitionConfig$1 implements Parcelable.Creator<SoundTrigger.RecognitionConfig>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site; it is set at most once, by
   * $$robo$init, and is read back through $$robo$getData.
   */
  public transient Object __robo_data__;
      /**
       * Real body of createFromParcel. It is reached only as the target of the call site built in
       * callCreateFromParcel, which passes this instance as the receiver.
       */
      private final SoundTrigger.RecognitionConfig $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$createFromParcel(Parcel parcel){ return SoundTrigger.RecognitionConfig.fromParcel(parcel);};
      /**
       * Real body of newArray; a negative size makes the array allocation throw
       * NegativeArraySizeException.
       */
      private final SoundTrigger.RecognitionConfig[] $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$newArray(int size){ return new SoundTrigger.RecognitionConfig[size];}
    private void __constructor__() { $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$__constructor__(); }
  private void $$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$__constructor__(){}
  /**
   * Order matters: $$robo$init fills __robo_data__ first, then the constructor site runs with this
   * instance as its only argument, matching constructorType.
   */
  SoundTrigger$RecognitionConfig$1() { $$robo$init(); invokeConstructor(SoundTrigger$RecognitionConfig$1.this); }
  @Override
public SoundTrigger.RecognitionConfig createFromParcel(Parcel parcel) { return callCreateFromParcel(this, parcel); }
  @Override
public SoundTrigger.RecognitionConfig[] newArray(int size) { return callNewArray(this, size); }
  /**
   * The null check keeps this from calling the initializing site again once data is set, for
   * example if it runs more than once on the same instance.
   */
  protected void $$robo$init() {
if (__robo_data__ == null) __robo_data__ = callInitializing(SoundTrigger$RecognitionConfig$1.this);
  }
  public Object $$robo$getData(){ return __robo_data__;}
  /**
   * Uses slot 0. If building the site fails, the LinkageError is stored in the slot, and
   * Linked.get rethrows it on this and every later call.
   */
  private static void invokeConstructor(SoundTrigger$RecognitionConfig$1 _instance_) {
        Linkage.Linked linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow bootstrapType: lookup, site name, site type, target handle and
                // the int 0; site also checks that the returned target has constructorType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's type to be exactly (SoundTrigger$RecognitionConfig$1)void,
        // which the site check in Linkage.site guarantees.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(_instance_);
        } catch (final Throwable thrown) {
            // pass rethrows any Throwable, checked or not, unchanged; the outer throw only tells
            // the compiler the method ends here.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Uses slot 1, which is shared by the constructor, createFromParcel and newArray sites, so the
     * bootstrap method is looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage.Linked linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // A lookup failure such as NoSuchMethodException is turned into the matching
                // LinkageError by failure before it is stored.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException roe) {
                linked = Linkage.keep(1, null, Linkage.failure(roe));
            } catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType constructorType() {
        final Class<?>[] parameters = { SoundTrigger$RecognitionConfig$1.class };
        return MethodType.methodType(Void.TYPE, parameters);
    }
    /**
     * Uses slot 2. findSpecial with this class as the special caller binds straight to the private
     * body, without virtual dispatch. The handle type becomes
     * (SoundTrigger$RecognitionConfig$1)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage.Linked linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SoundTrigger$RecognitionConfig$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$__constructor__", voidNoArgsType(), SoundTrigger$RecognitionConfig$1.class), null);
            } catch (final ReflectiveOperationException roe) {
                linked = Linkage.keep(2, null, Linkage.failure(roe));
            } catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType voidNoArgsType() {
        final Class<?>[] parameters = {};
        return MethodType.methodType(Void.TYPE, parameters);
    }
    /**
     * Uses slot 3 for the site and slot 4, through createFromParcelHandle, for its target. The
     * parcel is passed through untouched.
     */
    private static SoundTrigger.RecognitionConfig callCreateFromParcel(SoundTrigger$RecognitionConfig$1 _instance_, Parcel parcel) {
        Linkage.Linked linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast sets the call's symbolic return type to RecognitionConfig, which
            // invokeExact needs to match the site type exactly.
            return (SoundTrigger.RecognitionConfig) ((CallSite) linked.get()).getTarget().invokeExact(_instance_, parcel);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Site type with the receiver as an explicit first parameter. createFromParcelMethodType
     * leaves the receiver out, because findSpecial adds it, so the two end up equal.
     */
    private static MethodType createFromParcelType() {
        final Class<?>[] parameters = { SoundTrigger$RecognitionConfig$1.class, Parcel.class };
        return MethodType.methodType(SoundTrigger.RecognitionConfig.class, parameters);
    }
    private static MethodHandle createFromParcelHandle() {
        Linkage.Linked linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SoundTrigger$RecognitionConfig$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$createFromParcel", createFromParcelMethodType(), SoundTrigger$RecognitionConfig$1.class), null);
            } catch (final ReflectiveOperationException roe) {
                linked = Linkage.keep(4, null, Linkage.failure(roe));
            } catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType createFromParcelMethodType() {
        final Class<?>[] parameters = { Parcel.class };
        return MethodType.methodType(SoundTrigger.RecognitionConfig.class, parameters);
    }
    /**
     * Uses slot 5 for the site and slot 6 for its target. size stays a primitive int along the
     * whole path, so no boxing occurs.
     */
    private static SoundTrigger.RecognitionConfig[] callNewArray(SoundTrigger$RecognitionConfig$1 _instance_, int size) {
        Linkage.Linked linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (SoundTrigger.RecognitionConfig[]) ((CallSite) linked.get()).getTarget().invokeExact(_instance_, size);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType newArraySiteType() {
        final Class<?>[] parameters = { SoundTrigger$RecognitionConfig$1.class, Integer.TYPE };
        return MethodType.methodType(SoundTrigger.RecognitionConfig[].class, parameters);
    }
    /**
     * Same pattern as createFromParcelHandle. The resulting handle type
     * (SoundTrigger$RecognitionConfig$1,int)RecognitionConfig[] equals newArraySiteType.
     */
    private static MethodHandle newArrayHandle() {
        Linkage.Linked linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SoundTrigger$RecognitionConfig$1.class, "$$robo$$android_hardware_soundtrigger_SoundTrigger_RecognitionConfig_1$newArray", newArrayMethodType(), SoundTrigger$RecognitionConfig$1.class), null);
            } catch (final ReflectiveOperationException roe) {
                linked = Linkage.keep(6, null, Linkage.failure(roe));
            } catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType newArrayMethodType() {
        final Class<?>[] parameters = { Integer.TYPE };
        return MethodType.methodType(SoundTrigger.RecognitionConfig[].class, parameters);
    }
    /**
     * Uses slot 7. Unlike the other sites, this one goes through bootstrapInit with only lookup,
     * name and type, and takes no target handle. Its result becomes __robo_data__.
     */
    private static Object callInitializing(SoundTrigger$RecognitionConfig$1 _instance_) {
        Linkage.Linked linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(_instance_);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Uses slot 8. It looks up bootstrapInit, whose three-parameter type is given by
     * bootstrapInitType.
     */
    private static MethodHandle initHandle() {
        Linkage.Linked linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (final ReflectiveOperationException roe) {
                linked = Linkage.keep(8, null, Linkage.failure(roe));
            } catch (final LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType initializingType() {
        final Class<?>[] parameters = { SoundTrigger$RecognitionConfig$1.class };
        return MethodType.methodType(Object.class, parameters);
    }
    // Caches each linked call site or handle, or the linkage error it failed with, per slot.
    private static final class Linkage   {
        /**
         * Nine slots, indices 0 to 8. Each one is owned by exactly one helper above, and a slot
         * stays null until its first successful or failed link.
         */
        static final AtomicReferenceArray<Linkage.Linked> cells = new AtomicReferenceArray<>(9);
        /**
         * Holds either a linked value or the LinkageError that linking raised; the helpers above
         * store one of the two with the other null.
         */
        static final class Linked {
                    final Object value;
                    final LinkageError error;

                    Linked(Object value, LinkageError error) {
                        this.value = value;
                        this.error = error;
                    }

                    /**
                     * Rethrows the stored error on each read, so a failed link fails the same way
                     * every time instead of retrying.
                     */
                    Object get() {
                        if (this.error != null) {
                            throw this.error;
                        }
                        return this.value;
                    }
                }

        /**
         * compareAndSet fills the slot only while it is empty. If two threads link the same slot
         * at once, the first to store wins, both return that same Linked, and the loser's value is
         * dropped.
         */
        static Linked keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linked(value, error));
            return cells.get(cell);
        }
        
        /**
         * arguments[2] is the site's MethodType. For example, the createFromParcel site must
         * return a target of type (SoundTrigger$RecognitionConfig$1,Parcel)RecognitionConfig, or
         * WrongMethodTypeException is raised. Errors pass through as they are; any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * If the exception's cause is already a LinkageError, that cause is returned. Otherwise
         * the error kind follows the exception: NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException becomes
         * IllegalAccessError, and anything else becomes IncompatibleClassChangeError. Each keeps
         * the same message.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(exception.getMessage());
            }
            // The cause becomes the original cause when there is one, and otherwise the exception
            // itself, so no stack trace is lost.
            linkage.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return linkage;
        }
        /**
         * The unchecked cast to T lets checked exceptions leave methods that declare none. The
         * method never returns normally, so callers write throw pass(...) only to satisfy flow
         * analysis.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
