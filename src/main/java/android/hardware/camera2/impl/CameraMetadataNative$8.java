/*
 * Provides a GetCommand that answers getValue with metadata.getMaxRegions(key), with construction
 * and each lookup routed through call sites linked by Robolectric's InvokeDynamicSupport.
 * Construction stores per-instance data from the "initializing" site and then runs the
 * "__constructor__" site. getValue goes through the "getValue" site. Every site and bootstrap
 * handle is linked lazily and kept in a static Linkage$.cells slot shared by all instances, with
 * the private $$robo$$ methods supplied as body handles. Failed links are kept as errors and
 * thrown again on every later attempt.
 */
package android.hardware.camera2.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Apart from __robo_data__ an instance carries no state, so getValue's answer comes only from its
 * arguments and from the target of the linked site.
 */
@DoNotMock("This class is final. Consider either:\n"
  + "1. Using the real class.\n"
  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$8 implements GetCommand, ShadowedObject {
    /**
     * Set from the "initializing" call site while constructing and written only when still null;
     * being transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_8$__constructor__() {
  }

/**
 * The getValue site receives this body as its handle: it returns getMaxRegions(key) from the
 * metadata, cast to T without a check, so a wrong type shows up only at the caller's use of the
 * value.
 */
private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_8$getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
          return (T) metadata.getMaxRegions(key);
      }


    /**
     * Goes straight to the empty constructor body, skipping the call site.
     */
    private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_8$__constructor__();
    }


        /**
         * $$robo$init must run first so __robo_data__ already exists when the __constructor__
         * site's target executes.
         */
        CameraMetadataNative$8() {
            $$robo$init();
            site$0(this);
        }



    /**
     * All work is delegated: site$1 hands this, cmn and key to the linked target, which yields
     * cmn.getMaxRegions(key) when it is the handle$2 body.
     */
    @Override
    public <T> T getValue(CameraMetadataNative cmn, CameraMetadataNative.Key<T> key) {
        return (T) site$1(this, cmn, key);
    }

    /**
     * Because of the null test, a second call leaves the existing data object in place and skips
     * the "initializing" site.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    /**
     * Hands back the object $$robo$init stored; nothing is linked here.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }



    

    /**
     * First use fills slot 0 by calling the bootstrap with a lookup, "__constructor__", type$1,
     * the handle$1 body and 0, in the order type$0 declares.
     */
    private static void site$0(CameraMetadataNative$8 self) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError linkageError) {
                // Errors from handle$0 or Linkage$.site are kept in slot 0, so later constructions
                // throw the same error without linking again.
                linked = Linkage$.keep(0, null, linkageError);
            }
        }
        // Linkage$.site only yields CallSite objects, so the cast holds; whatever the target
        // throws is passed on unchanged by pass, checked exceptions included.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 1 keeps InvokeDynamicSupport.bootstrap, looked up once and shared by site$0 and site$1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A Linkage$ entry can only hold a LinkageError, so the reflective exception is
                // converted by failure first.
                linked = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$0() {
        // The final MethodHandle and int slots take the body handle and the 0 supplied by site$0
        // and site$1.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * The receiver leads the parameter list because site$0 passes self explicitly:
     * (CameraMetadataNative$8)void.
     */
    private static MethodType type$1() {
        Class<?>[] classArray = new Class[]{CameraMetadataNative$8.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial with this class as caller reaches the private body without virtual dispatch and
     * adds the receiver in front, so ()void from type$2 becomes (CameraMetadataNative$8)void,
     * equal to type$1 as Linkage$.site checks.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CameraMetadataNative$8.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_8$__constructor__", type$2(), CameraMetadataNative$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Mirrors site$0 with slot 3 for the site and slot 4 for its body handle; getValue casts the
     * Object result to T.
     */
    private static Object site$1(CameraMetadataNative$8 self, CameraMetadataNative cmn, CameraMetadataNative.Key key) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "getValue", type$3(), handle$2(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self, cmn, key);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * The raw Key here is why site$1 declares a raw Key parameter.
     */
    private static MethodType type$3() {
        Class<?>[] classArray = new Class[]{CameraMetadataNative$8.class, CameraMetadataNative.class, CameraMetadataNative.Key.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * findSpecial again prepends the receiver, turning (CameraMetadataNative, Key)Object into
     * exactly type$3.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CameraMetadataNative$8.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_8$getValue", type$4(), CameraMetadataNative$8.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] classArray = new Class[]{CameraMetadataNative.class, CameraMetadataNative.Key.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Slot 5 holds the "initializing" site, linked through bootstrapInit with no extra arguments;
     * its target's return value for this instance becomes __robo_data__.
     */
    private static Object site$2(CameraMetadataNative$8 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Slot 6 keeps InvokeDynamicSupport.bootstrapInit, found with type$5, which has no handle or
     * int parameters, unlike bootstrap.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage$.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType type$6() {
        Class<?>[] classArray = new Class[]{CameraMetadataNative$8.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Static cache for this class: each of the 7 slots holds a value without an error, or a null
     * value together with the LinkageError raised while producing it.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only an empty slot is filled, so concurrent linkers may each run the bootstrap but all
         * return the one stored entry, and a filled slot is never overwritten.
         */
        static Linkage$ keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage$(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every call, so a broken link keeps failing identically.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. A
         * non-CallSite result, or one whose target type differs from args[2], is rejected here
         * instead of at invokeExact. Errors are rethrown as they are, and all other Throwables,
         * the two thrown here among them, are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object ... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first; the bootstrap's
         * result then goes through an identity handle for the class in args[2], adapting it to
         * that type.
         */
        static Object constant(MethodHandle bsm, Object ... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with the
         * same message and the exception itself as cause. A LinkageError cause is returned
         * directly, and exception types not listed become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() != null ? e.getCause() : e);
            return linkageError;
        }

        // Rethrows the throwable unchanged, bypassing checked-exception rules.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Declaring a RuntimeException return lets callers write throw pass(t) for the
            // compiler, yet this line throws t itself and never returns.
            throw (T) throwable;
        }
    }

}
