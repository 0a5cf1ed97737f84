/*
 * Serves as the Parcelable.Creator for AudioState: createFromParcel rebuilds an AudioState from a
 * byte flag and two ints, and newArray allocates an empty typed array. The constructor, both
 * creator methods and per-instance setup each go through a static link helper. On first use, that
 * helper gets a CallSite from InvokeDynamicSupport.bootstrap (bootstrapInit for setup), handing it
 * the private body method's handle, and then invokes the site's target. Resolved sites, handles
 * and linkage errors are kept in the shared Linkage.cells array by fixed slot, nine in all. The
 * constructor runs $$robo$init before its linked body.
 */
package android.telecom;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AudioState$1 implements Parcelable.Creator<AudioState>, ShadowedObject {
    /**
     * Empty body behind the constructor; linking it still has to succeed, or the constructor
     * throws the cached LinkageError.
     */
    private void
             $$robo$$android_telecom_AudioState_1$__constructor__() {

        }
    
    /**
     * Body behind createFromParcel, found by this exact name in createFromParcelHandle.
     */
    private final android.telecom.AudioState
             $$robo$$android_telecom_AudioState_1$createFromParcel(android.os.Parcel in) {
            // Reads one byte and then two ints, in that fixed order, so the parcel must have been
            // written in the same order or every value shifts. Any nonzero byte gives true: byte 2
            // with ints 1 and 5 passes true, 1, 5 to the AudioState constructor.
            return new android.telecom.AudioState(
                    in.readByte() != 0,     // isMuted
                    in.readInt(),           // route
                    in.readInt());          // supportedRouteMask
        }
    
    /**
     * Body behind newArray, found by this exact name in newArrayHandle.
     */
    private final android.telecom.AudioState[]
             $$robo$$android_telecom_AudioState_1$newArray(int size) {
            // Size 3 yields three null slots; a negative size throws NegativeArraySizeException
            // here, and pass carries it out unchanged.
            return new android.telecom.AudioState[size];
        }
    private void
             __constructor__() {
            $$robo$$android_telecom_AudioState_1$__constructor__();
        }
    
    /**
     * Package-private. super, then $$robo$init so __robo_data__ is set, then the linked empty
     * body.
     */
    AudioState$1() {
            super();
        $$robo$init();
        linkConstructor(this);
        }
    /**
     * Delegates through the slot-3 call site; whatever the target returns or throws reaches the
     * caller unchanged.
     */
    public android.telecom.AudioState
             createFromParcel(android.os.Parcel in) {
            return linkCreateFromParcel(this, in);
        }
    /**
     * Delegates through the slot-5 call site, with the same result and exception handling as
     * createFromParcel.
     */
    public android.telecom.AudioState[]
             newArray(int size) {
            return linkNewArray(this, size);
        }

        /**
         * Per-instance value from linkInit; transient keeps it out of Java serialization.
         */
        public transient Object __robo_data__;

        /**
         * Repeated calls keep the first non-null value; a null result lets the next call link and
         * invoke again.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = linkInit(this);
            }
        }

        /**
         * Satisfies ShadowedObject by returning the value stored in $$robo$init.
         */
        @Override
        public Object $$robo$getData() {
            return __robo_data__;
        }

        /**
         * Slot 0 caches the constructor CallSite, built from the lookup, the name, the type
         * (AudioState$1)void, the body handle and a literal 0. A LinkageError raised while linking
         * is cached, including one rethrown from slot 1 or 2, so later constructions fail at once
         * without retrying.
         */
        private static void linkConstructor(android.telecom.AudioState$1 _this_) {
            Linkage _L_ = Linkage.cells.get(0);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(0, null, _T_);
                }
            }
            // invokeExact with only the receiver and no result matches the (AudioState$1)void type
            // that Linkage.site has already checked.
            try {
                ((java.lang.invoke.CallSite)_L_.get()).getTarget().invokeExact(_this_);
            } catch (Throwable _T_) {
                // pass rethrows the target's exception untouched; it never returns.
                throw Linkage.<RuntimeException>pass(_T_);
            }
        }

        /**
         * Slot 1 holds the bootstrap handle shared by the constructor, createFromParcel and
         * newArray sites; a ReflectiveOperationException is converted by Linkage.failure before it
         * is cached.
         */
        private static java.lang.invoke.MethodHandle bootstrapHandle() {
            Linkage _L_ = Linkage.cells.get(1);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException _T_) {
                    _L_ = Linkage.keep(1, null, Linkage.failure(_T_));
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(1, null, _T_);
                }
            }
            return (java.lang.invoke.MethodHandle)_L_.get();
        }

        /**
         * The order must match the positional arguments given to Linkage.site: lookup, name, type,
         * handle, int.
         */
        private static java.lang.invoke.MethodType bootstrapType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
                java.lang.Integer.TYPE
            };

            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, _T_);

        }

        private static java.lang.invoke.MethodType constructorType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                android.telecom.AudioState$1.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, _T_);

        }

        /**
         * Slot 2. findSpecial with this class as owner and caller binds the private body directly;
         * its ()void type gains the receiver to become (AudioState$1)void.
         */
        private static java.lang.invoke.MethodHandle constructorHandle() {
            Linkage _L_ = Linkage.cells.get(2);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.telecom.AudioState$1.class, "$$robo$$android_telecom_AudioState_1$__constructor__", privateConstructorType(), android.telecom.AudioState$1.class), null);
                } catch (ReflectiveOperationException _T_) {
                    _L_ = Linkage.keep(2, null, Linkage.failure(_T_));
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(2, null, _T_);
                }
            }
            return (java.lang.invoke.MethodHandle)_L_.get();
        }

        private static java.lang.invoke.MethodType privateConstructorType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {};

            return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, _T_);

        }

        /**
         * Slot 3, the same scheme as linkConstructor, with the expected type (AudioState$1,
         * Parcel)AudioState.
         */
        private static android.telecom.AudioState linkCreateFromParcel(android.telecom.AudioState$1 _this_, android.os.Parcel parcel) {
            Linkage _L_ = Linkage.cells.get(3);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(3, null, _T_);
                }
            }
            try {
                // The AudioState cast sets the symbolic return type, so invokeExact matches the
                // site's type exactly.
                android.telecom.AudioState _T_ = (android.telecom.AudioState)((java.lang.invoke.CallSite)_L_.get()).getTarget().invokeExact(_this_, parcel);
                return _T_;
            } catch (Throwable _T_) {
                throw Linkage.<RuntimeException>pass(_T_);
            }
        }

        private static java.lang.invoke.MethodType createFromParcelType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                android.telecom.AudioState$1.class,
                android.os.Parcel.class
            };

            return java.lang.invoke.MethodType.methodType(android.telecom.AudioState.class, _T_);

        }

        /**
         * Slot 4. (Parcel)AudioState becomes (AudioState$1, Parcel)AudioState once findSpecial
         * prepends the receiver.
         */
        private static java.lang.invoke.MethodHandle createFromParcelHandle() {
            Linkage _L_ = Linkage.cells.get(4);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.telecom.AudioState$1.class, "$$robo$$android_telecom_AudioState_1$createFromParcel", privateCreateFromParcelType(), android.telecom.AudioState$1.class), null);
                } catch (ReflectiveOperationException _T_) {
                    _L_ = Linkage.keep(4, null, Linkage.failure(_T_));
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(4, null, _T_);
                }
            }
            return (java.lang.invoke.MethodHandle)_L_.get();
        }

        private static java.lang.invoke.MethodType privateCreateFromParcelType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                android.os.Parcel.class
            };

            return java.lang.invoke.MethodType.methodType(android.telecom.AudioState.class, _T_);

        }

        /**
         * Slot 5, the same scheme, with the expected type (AudioState$1, int)AudioState[]; the int
         * stays primitive, so invokeExact passes it without boxing.
         */
        private static android.telecom.AudioState[] linkNewArray(android.telecom.AudioState$1 _this_, int size) {
            Linkage _L_ = Linkage.cells.get(5);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(5, null, _T_);
                }
            }
            try {
                android.telecom.AudioState[] _T_ = (android.telecom.AudioState[])((java.lang.invoke.CallSite)_L_.get()).getTarget().invokeExact(_this_, size);
                return _T_;
            } catch (Throwable _T_) {
                throw Linkage.<RuntimeException>pass(_T_);
            }
        }

        private static java.lang.invoke.MethodType newArrayType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                android.telecom.AudioState$1.class,
                java.lang.Integer.TYPE
            };

            return java.lang.invoke.MethodType.methodType(android.telecom.AudioState[].class, _T_);

        }

        /**
         * Slot 6. (int)AudioState[] becomes (AudioState$1, int)AudioState[] after findSpecial adds
         * the receiver.
         */
        private static java.lang.invoke.MethodHandle newArrayHandle() {
            Linkage _L_ = Linkage.cells.get(6);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.telecom.AudioState$1.class, "$$robo$$android_telecom_AudioState_1$newArray", privateNewArrayType(), android.telecom.AudioState$1.class), null);
                } catch (ReflectiveOperationException _T_) {
                    _L_ = Linkage.keep(6, null, Linkage.failure(_T_));
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(6, null, _T_);
                }
            }
            return (java.lang.invoke.MethodHandle)_L_.get();
        }

        private static java.lang.invoke.MethodType privateNewArrayType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                java.lang.Integer.TYPE
            };

            return java.lang.invoke.MethodType.methodType(android.telecom.AudioState[].class, _T_);

        }

        /**
         * Slot 7 uses the bootstrapInit handle and only three arguments, with no body handle or
         * int.
         */
        private static java.lang.Object linkInit(android.telecom.AudioState$1 _this_) {
            Linkage _L_ = Linkage.cells.get(7);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(7, null, _T_);
                }
            }
            try {
                // The inner Object cast fixes the symbolic return type to Object, matching
                // initType exactly.
                java.lang.Object _T_ = (java.lang.Object)(Object)((java.lang.invoke.CallSite)_L_.get()).getTarget().invokeExact(_this_);
                return _T_;
            } catch (Throwable _T_) {
                throw Linkage.<RuntimeException>pass(_T_);
            }
        }

        /**
         * Slot 8 caches the bootstrapInit handle, with failures converted and cached as in
         * bootstrapHandle.
         */
        private static java.lang.invoke.MethodHandle initBootstrapHandle() {
            Linkage _L_ = Linkage.cells.get(8);
            if (_L_ == null) {
                try {
                    _L_ = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                } catch (ReflectiveOperationException _T_) {
                    _L_ = Linkage.keep(8, null, Linkage.failure(_T_));
                } catch (LinkageError _T_) {
                    _L_ = Linkage.keep(8, null, _T_);
                }
            }
            return (java.lang.invoke.MethodHandle)_L_.get();
        }

        private static java.lang.invoke.MethodType initBootstrapType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, _T_);

        }

        private static java.lang.invoke.MethodType initType() {

            java.lang.Class<?>[] _T_ = new java.lang.Class<?>[] {
                android.telecom.AudioState$1.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.Object.class, _T_);

        }

        // Lazily resolved call sites and handles, cached once per slot; a linkage failure is cached and rethrown.
        private static final class Linkage {
            /**
             * Nine slots: 0 to 2 for the constructor site, bootstrap and body; 3 and 4 for
             * createFromParcel; 5 and 6 for newArray; 7 and 8 for init. The array is static, so
             * all instances share it.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(9);
            /**
             * The callers here store either a value with a null error, or a null value with an
             * error.
             */
            final Object value;
            final LinkageError error;
            Linkage(final Object value, final LinkageError error) {
                this.value = value;
                this.error = error;
            }
            /**
             * The first entry to reach an empty slot wins. Racing threads may each run a lookup or
             * bootstrap, but all of them use the single stored entry, and a cached failure stays
             * for good.
             */
            static Linkage keep(final int cell, final Object value, final LinkageError error) {
                cells.compareAndSet(cell, null, new Linkage(value, error));
                return cells.get(cell);
            }
            /**
             * Rethrows the identical cached LinkageError on every call.
             */
            Object get() {
                if (error != null) throw error;
                return value;
            }
            /**
             * arguments[2] is the expected MethodType. Errors are rethrown as they are; other
             * throwables, including the two raised here, are wrapped in BootstrapMethodError so
             * that the callers' LinkageError catch handles them.
             */
            static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
                try {
                    final Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                    if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                    return result;
                } catch (Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new BootstrapMethodError(e);
                }
            }
            static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } catch (Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new BootstrapMethodError(e);
                }
            }
            /**
             * An existing LinkageError cause is returned unchanged; otherwise the exception type
             * picks the error. For example, an IllegalAccessException becomes an
             * IllegalAccessError, and unmatched types give an IncompatibleClassChangeError.
             */
            static LinkageError failure(final ReflectiveOperationException cause) {
                if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
                LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
                e.initCause(cause.getCause() == null ? cause : cause.getCause());
                return e;
            }
            // Rethrows any throwable without declaring it.
            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass(Throwable _T_) throws T {
                // The erased unchecked cast lets a checked exception leave the method without
                // being declared.
                throw (T)_T_;
            }
        }
}
