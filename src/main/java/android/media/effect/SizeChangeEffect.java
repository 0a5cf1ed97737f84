/*
 * Runs an image effect whose output texture takes the size that the filter produces, not the input
 * size. The constructor and apply pass their arguments to site$0 and site$1. Each of these links a
 * call site once, through the bootstrap handle from handle$0, aiming it at a private $$robo$$ body
 * method that handle$1 or handle$2 finds, and then invokes its target. $$robo$init gets the
 * per-instance data object from site$2. All handles, call sites and linking errors are stored in
 * Linkage$.cells, one slot each, and later calls reuse them.
 */
package android.media.effect;

import android.filterfw.core.Frame;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SizeChangeEffect extends SingleFilterEffect implements ShadowedObject {
    /**
     * Holds the object returned by the initializing call site in site$2 and is read back by
     * $$robo$getData. It is transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_media_effect_SizeChangeEffect$__constructor__(EffectContext context, String name,
            Class filterClass, String inputName, String outputName, Object... finalParameters) {
    }

    /**
     * Body that the apply call site is linked to through handle$2, a findSpecial handle, so it
     * runs without virtual dispatch. All GL frame work happens between beginGLEffect and
     * endGLEffect.
     */
    private final void $$robo$$android_media_effect_SizeChangeEffect$apply(int inputTexId, int width, int height,
            int outputTexId) {
        beginGLEffect();
        Frame inputFrame = frameFromTexture(inputTexId, width, height);
        // The filter's input port is named by mInputName. The result is a new frame, separate from
        // both textures.
        Frame resultFrame = mFunction.executeWithArgList(mInputName, inputFrame);
        // The output size comes from the result frame, not from width and height, because this
        // effect may change the size. For example, a 640x480 input that the filter scales to
        // 320x240 yields a 320x240 output frame, so setDataFromFrame copies into a frame that
        // matches.
        int outputWidth = resultFrame.getFormat().getWidth();
        int outputHeight = resultFrame.getFormat().getHeight();
        Frame outputFrame = frameFromTexture(outputTexId, outputWidth, outputHeight);
        outputFrame.setDataFromFrame(resultFrame);
        // All three frames are released before endGLEffect, so none outlives the GL effect scope
        // opened by beginGLEffect.
        inputFrame.release();
        outputFrame.release();
        resultFrame.release();
        endGLEffect();
    }

    private void __constructor__(EffectContext context, String name, Class filterClass, String inputName,
            String outputName, Object... finalParameters) {
        $$robo$$android_media_effect_SizeChangeEffect$__constructor__(context, name, filterClass, inputName,
                outputName, finalParameters);
    }

    /**
     * The superclass constructor runs first, then $$robo$init creates the data object, and only
     * then does site$0 dispatch the constructor call. That call carries the same arguments,
     * including the varargs array as a single Object[].
     */
    public SizeChangeEffect(EffectContext context, String name, Class filterClass, String inputName,
            String outputName, Object... finalParameters) {
        super(context, name, filterClass, inputName, outputName, finalParameters);
        $$robo$init();
        site$0(this, context, name, filterClass, inputName, outputName, finalParameters);
    }

    @Override
    public void apply(int inputTexId, int width, int height, int outputTexId) {
        site$1(this, inputTexId, width, height, outputTexId);
    }

    /**
     * Only sets up the data object. It runs no filter set-up and no dispatched constructor call.
     */
    public SizeChangeEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means a repeated call keeps the first data object instead of asking
        // site$2 for a new one.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor call through the Robolectric bootstrap.
    private static void site$0(SizeChangeEffect self, EffectContext context, String name, Class filterClass,
            String inputName, String outputName, Object[] finalParameters) {
        // Slot 0 holds the constructor call site. A null slot means it has not been linked yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Links by calling the bootstrap with the lookup, the name "__constructor__", the
                // expected call type with the receiver first, the body handle and an int.
                // Linkage$.site then checks the returned target against that type.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // A linking failure is cached as well, so every later constructor call rethrows
                // the same error and does not try to link again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types at this call to match type$1 exactly.
        // Linkage$.site has already checked that the target has that type.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, name, filterClass, inputName, outputName,
                    finalParameters);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, propagates unchanged.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Slot 1 caches the static bootstrap method of InvokeDynamicSupport. Both the constructor
        // and apply sites share it.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Converts a reflective lookup failure into the matching LinkageError before
                // caching it, so the slot only ever holds a LinkageError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {SizeChangeEffect.class, EffectContext.class, String.class, Class.class, String.class,
                String.class, Object[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with SizeChangeEffect as the special caller binds the private body
                // method directly. The returned handle takes the receiver as an extra first
                // parameter, which turns type$2 into the shape of type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(SizeChangeEffect.class,
                        "$$robo$$android_media_effect_SizeChangeEffect$__constructor__", type$2(),
                        SizeChangeEffect.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {EffectContext.class, String.class, Class.class, String.class, String.class,
                Object[].class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches apply() through the Robolectric bootstrap.
    private static void site$1(SizeChangeEffect self, int inputTexId, int width, int height, int outputTexId) {
        // Slot 3 holds the apply call site. It is linked the same way as the constructor site but
        // against handle$2 and type$3.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "apply", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, inputTexId, width, height, outputTexId);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {SizeChangeEffect.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(SizeChangeEffect.class, "$$robo$$android_media_effect_SizeChangeEffect$apply",
                        type$4(), SizeChangeEffect.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Obtains the shadow data object for a new instance.
    private static Object site$2(SizeChangeEffect self) {
        // Slot 5 holds the initializing site. Its bootstrap, bootstrapInit, takes only the lookup,
        // the name and the type, so no body handle or int is passed.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast gives invokeExact a return type of Object, which type$6 needs for
            // the exact match.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {SizeChangeEffect.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Seven slots, one for each cached item: three call sites and four method handles.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry stored in a slot win. A thread that loses a race
         * throws away its own result and returns the stored one.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value, or throws the cached error each time it is asked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType that the caller expects. A result that is not a CallSite,
         * or whose target type differs, fails here. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * If the cause is already a LinkageError it is returned as is. Otherwise the exception
         * type picks the error: for example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast is unchecked, and callers infer T as RuntimeException. A checked throwable
            // therefore escapes without being declared, and the method never returns normally.
            throw (T) thrown;
        }
    }
}
