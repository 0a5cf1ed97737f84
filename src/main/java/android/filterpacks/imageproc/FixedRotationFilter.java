/*
 * Rotates RGBA GPU image frames by quarter turns as a filter stage, using a shader program to
 * resample the input through a rotated source quad. Each public entry point (the named
 * constructor, setupPorts, getOutputFormat, process) sends its call through a lazily built call
 * site whose bootstrap comes from Robolectric's InvokeDynamicSupport, and the matching private
 * $$robo$$ method is handed to that bootstrap as a handle. Resolved call sites and handles, or the
 * LinkageError raised while resolving them, are cached per slot in Linkage$.cells, so each slot is
 * resolved at most once. The shader program is created on the first non-zero rotation and reused
 * on later calls.
 */
package android.filterpacks.imageproc;

import android.filterfw.core.Filter;
import android.filterfw.core.FilterContext;
import android.filterfw.core.Frame;
import android.filterfw.core.FrameFormat;
import android.filterfw.core.GenerateFieldPort;
import android.filterfw.core.MutableFrameFormat;
import android.filterfw.core.ShaderProgram;
import android.filterfw.format.ImageFormat;
import android.filterfw.geometry.Point;
import android.filterfw.geometry.Quad;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FixedRotationFilter extends Filter implements ShadowedObject {

    /**
     * Rotation in degrees, exposed as a field port with a default; process divides it by 90 and
     * rounds, so it need not be an exact multiple of 90.
     */
    @GenerateFieldPort(name = "rotation", hasDefault = true)
    private int mRotation;

    /**
     * Identity shader created lazily in process and kept for every later frame; only its source
     * region changes per call.
     */
    private ShaderProgram mProgram;

    
    /**
     * super(name) runs first, then the robo data is set up, and only then does site$0 run the body
     * that assigns the field defaults.
     */
    public FixedRotationFilter(String name) {
        super(name);
        $$robo$init();
        site$0(this, name);
    }

    /**
     * Forwards to the $$robo$$ constructor body; "__constructor__" is also the name site$0 gives
     * its call site.
     */
    private void __constructor__(final String name){
        $$robo$$android_filterpacks_imageproc_FixedRotationFilter$__constructor__(name);
    }

    /**
     * Resets the rotation to 0, which makes process pass frames through, and clears the cached
     * shader.
     */
    private void $$robo$$android_filterpacks_imageproc_FixedRotationFilter$__constructor__(final String name){
        this.mRotation = 0;
        this.mProgram = null;
    }


    @Override
    public void setupPorts() {
        site$1(this);
    }

    /**
     * The input must be RGBA on the GPU target, and the output port's format is derived from
     * whatever arrives on "image".
     */
    private final void $$robo$$android_filterpacks_imageproc_FixedRotationFilter$setupPorts() {
        addMaskedInputPort("image", ImageFormat.create(ImageFormat.COLORSPACE_RGBA, FrameFormat.TARGET_GPU));
        addOutputBasedOnInput("image", "image");
    }

    @Override
    public FrameFormat getOutputFormat(String portName, FrameFormat inputFormat) {
        return site$2(this, portName, inputFormat);
    }

    /**
     * Reports the input format unchanged for the output port, including for quarter-turn rotations
     * where process swaps the frame's dimensions.
     */
    private final FrameFormat $$robo$$android_filterpacks_imageproc_FixedRotationFilter$getOutputFormat(String portName, FrameFormat inputFormat) {
        return inputFormat;
    }

    
    @Override
    public void process(FilterContext env) {
        site$3(this, env);
    }

    /**
     * Pulls one frame, and either forwards it untouched or renders a rotated copy into a newly
     * allocated frame and pushes that.
     */
    private final void $$robo$$android_filterpacks_imageproc_FixedRotationFilter$process(final FilterContext env){

        Frame input = pullInput("image");
        // Only an exact 0 takes this shortcut; 360 reaches the shader with the identity quad and
        // produces a full copy.
        if(mRotation==0) {
            pushOutput("image",input);
            return;
        }

        FrameFormat inputFormat = input.getFormat();

        // Creating the program needs the FilterContext, so it cannot be built in the constructor.
        if(mProgram==null)
            mProgram = ShaderProgram.createIdentity(env);

        // Starts from a copy so the input frame's format object is not changed when width and
        // height are swapped below.
        MutableFrameFormat outputFormat = inputFormat.mutableCopy();

        int inputWidth = inputFormat.getWidth();
        int inputHeight = inputFormat.getHeight();

        Quad quad;
        // Unit-square corners in texture space; each Quad below lists them in a different order,
        // so the shader samples the source from rotated corners.
        Point p0 = new Point(0,0);
        Point p1 = new Point(1,0);
        Point p2 = new Point(0,1);
        Point p3 = new Point(1,1);
        // Rounds to quarter turns; the quad picks the source corners for each output corner
        switch( (Math.round(mRotation/90f))%4 ) {
            // Covers every result other than 1, 2 or 3: for example 10 gives round(0.11)=0, 360
            // gives 4%4=0, and -90 gives round(-1.0)=-1 and -1%4=-1, all rendered with the
            // unrotated quad and unchanged dimensions.
            default:
                quad = new Quad(p0,p1,p2,p3);
                break;
            // 90 degrees gives round(1.0)=1, and 45 also lands here since Math.round(0.5f) is 1.
            case 1:
                quad = new Quad(p2,p0,p3,p1);
                // A quarter turn swaps the sides, so a 640x480 input yields a 480x640 output
                // frame.
                outputFormat.setDimensions(inputHeight, inputWidth);
                break;
            case 2:
                // A half turn keeps the size; 180 gives round(2.0)=2, and 135 rounds 1.5 up to 2.
                quad = new Quad(p3, p2, p1, p0);
                break;
            case 3:
                quad = new Quad(p1,p3,p0,p2);
                outputFormat.setDimensions(inputHeight, inputWidth);
                break;
        }

        // The output frame is allocated from the outputFormat just built, so its dimensions
        // already reflect any swap.
        Frame output = env.getFrameManager().newFrame(outputFormat);

        // The region is set on every call because the cached program keeps the region from the
        // previous frame and the rotation may have changed since.
        mProgram.setSourceRegion(quad);

        mProgram.process(input,output);

        pushOutput("image",output);
        // Drops this method's reference to the frame obtained from newFrame once it has been
        // pushed downstream.
        output.release();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes a second call, from either constructor, a no-op.
        if (__robo_data__ == null) {
            __robo_data__ = site$4(this);
        }
    }

    /**
     * Only sets up robo data; the fields keep the Java defaults 0 and null, the same values the
     * named constructor's body assigns.
     */
    public FixedRotationFilter() {
        $$robo$init();
    }

    /**
     * Per-instance object produced by the "initializing" call site; transient, so it is left out
     * of serialization.
     */
    public transient java.lang.Object __robo_data__;
    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 on first use via InvokeDynamicSupport.bootstrap, passing the name
     * "__constructor__", the site type, and the handle of the private constructor body, then
     * invokes the site's current target.
     */
    private static void site$0(FixedRotationFilter target, String name) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError is stored in the slot, so every later construction rethrows the
                // same error instead of retrying.
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (final LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        }
        try {
            // The target is read on every call rather than cached here, so a retargeted call site
            // takes effect immediately.
            final java.lang.Object ok = ((java.lang.invoke.CallSite)cell.get()).getTarget();
            java.lang.invoke.MethodHandle _cached = (java.lang.invoke.MethodHandle)ok;
            _cached.invokeExact(target, name);
        } catch (Throwable th) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw Linkage$.<java.lang.RuntimeException>pass(th);
        }
    }

    /**
     * Slot 1 holds the static bootstrap method shared by all four method call sites.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ cell;
        cell = Linkage$.cells.get(1);
        Class<?> supportClass;
        if (cell == null) {
            try {
                supportClass = InvokeDynamicSupport.class;
                // A failed lookup becomes a LinkageError via failure, so the slot can always
                // record it as an error.
                cell = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(supportClass, "bootstrap", type$0()), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(1, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    /**
     * Bootstrap signature: lookup, name, type, implementation handle and an int flag, returning a
     * CallSite.
     */
    private static java.lang.invoke.MethodType type$0() {
        Class<?> handleClass;
        Class<?> methodTypeClass;
        Class<?> stringClass;
        Class<?> lookupClass;
        lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        stringClass = java.lang.String.class;
        methodTypeClass = java.lang.invoke.MethodType.class;
        handleClass = java.lang.invoke.MethodHandle.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, lookupClass, stringClass, methodTypeClass, handleClass, int.class);
    }

    /**
     * Call-site type with the receiver first: (FixedRotationFilter, String) returns void.
     */
    private static java.lang.invoke.MethodType type$1() {
        Class<?> stringClass;
        Class<?> filterClass;
        filterClass = android.filterpacks.imageproc.FixedRotationFilter.class;
        stringClass = java.lang.String.class;
        return java.lang.invoke.MethodType.methodType(void.class, filterClass, stringClass);
    }

    /**
     * Slot 2 holds a handle to the private constructor body, bound without virtual dispatch
     * through findSpecial.
     */
    private static java.lang.invoke.MethodHandle handle$1() {
        Linkage$ cell;
        cell = Linkage$.cells.get(2);
        Class<?> owner;
        if (cell == null) {
            try {
                owner = android.filterpacks.imageproc.FixedRotationFilter.class;
                // findSpecial prepends the receiver, so the (String)void of type$2 becomes
                // (FixedRotationFilter, String)void and matches type$1, which Linkage$.site
                // requires.
                cell = Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_filterpacks_imageproc_FixedRotationFilter$__constructor__", type$2(), android.filterpacks.imageproc.FixedRotationFilter.class), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    private static java.lang.invoke.MethodType type$2() {
        Class<?> stringClass;
        stringClass = java.lang.String.class;
        return java.lang.invoke.MethodType.methodType(void.class, stringClass);
    }

    /**
     * Same linking pattern as site$0, for setupPorts in slot 3 with the handle from slot 4.
     */
    private static void site$1(FixedRotationFilter target) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "setupPorts", type$3(), handle$2(), 0), null);
            } catch (final LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        }
        try {
            final java.lang.Object ok = ((java.lang.invoke.CallSite)cell.get()).getTarget();
            java.lang.invoke.MethodHandle _cached = (java.lang.invoke.MethodHandle)ok;
            _cached.invokeExact(target);
        } catch (Throwable th) {
            throw Linkage$.<java.lang.RuntimeException>pass(th);
        }
    }

    /**
     * The receiver is the only argument, since setupPorts takes none.
     */
    private static java.lang.invoke.MethodType type$3() {
        Class<?> filterClass;
        filterClass = android.filterpacks.imageproc.FixedRotationFilter.class;
        return java.lang.invoke.MethodType.methodType(void.class, filterClass);
    }

    /**
     * Slot 4: handle to the private setupPorts body; type$4 is ()void before the receiver is
     * prepended.
     */
    private static java.lang.invoke.MethodHandle handle$2() {
        Linkage$ cell;
        cell = Linkage$.cells.get(4);
        Class<?> owner;
        if (cell == null) {
            try {
                owner = android.filterpacks.imageproc.FixedRotationFilter.class;
                cell = Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_filterpacks_imageproc_FixedRotationFilter$setupPorts", type$4(), android.filterpacks.imageproc.FixedRotationFilter.class), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(void.class);
    }

    /**
     * Slot 5: links getOutputFormat and returns the FrameFormat its target produces.
     */
    private static android.filterfw.core.FrameFormat site$2(FixedRotationFilter target, String portName, FrameFormat inputFormat) {
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "getOutputFormat", type$5(), handle$3(), 0), null);
            } catch (final LinkageError error) {
                cell = Linkage$.keep(5, null, error);
            }
        }
        try {
            final java.lang.Object ok = ((java.lang.invoke.CallSite)cell.get()).getTarget();
            java.lang.invoke.MethodHandle _cached = (java.lang.invoke.MethodHandle)ok;
            android.filterfw.core.FrameFormat value = (android.filterfw.core.FrameFormat)_cached.invokeExact(target, portName, inputFormat);
            return value;
        } catch (Throwable th) {
            throw Linkage$.<java.lang.RuntimeException>pass(th);
        }
    }

    /**
     * Site type (FixedRotationFilter, String, FrameFormat) returning FrameFormat.
     */
    private static java.lang.invoke.MethodType type$5() {
        Class<?> formatParamClass;
        Class<?> formatReturnClass;
        Class<?> stringClass;
        Class<?> filterClass;
        filterClass = android.filterpacks.imageproc.FixedRotationFilter.class;
        stringClass = java.lang.String.class;
        formatReturnClass = android.filterfw.core.FrameFormat.class;
        formatParamClass = android.filterfw.core.FrameFormat.class;
        return java.lang.invoke.MethodType.methodType(formatReturnClass, filterClass, stringClass, formatParamClass);
    }

    /**
     * Slot 6: handle to the private getOutputFormat body.
     */
    private static java.lang.invoke.MethodHandle handle$3() {
        Linkage$ cell;
        cell = Linkage$.cells.get(6);
        Class<?> owner;
        if (cell == null) {
            try {
                owner = android.filterpacks.imageproc.FixedRotationFilter.class;
                cell = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_filterpacks_imageproc_FixedRotationFilter$getOutputFormat", type$6(), android.filterpacks.imageproc.FixedRotationFilter.class), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(6, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    /**
     * Receiver-less form of type$5, as findSpecial expects.
     */
    private static java.lang.invoke.MethodType type$6() {
        Class<?> formatParamClass;
        Class<?> formatReturnClass;
        Class<?> stringClass;
        stringClass = java.lang.String.class;
        formatReturnClass = android.filterfw.core.FrameFormat.class;
        formatParamClass = android.filterfw.core.FrameFormat.class;
        return java.lang.invoke.MethodType.methodType(formatReturnClass, stringClass, formatParamClass);
    }

    /**
     * Slots 7 and 8: links and runs process for one FilterContext.
     */
    private static void site$3(FixedRotationFilter target, FilterContext context) {
        Linkage$ cell = Linkage$.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage$.keep(7, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "process", type$7(), handle$4(), 0), null);
            } catch (final LinkageError error) {
                cell = Linkage$.keep(7, null, error);
            }
        }
        try {
            final java.lang.Object ok = ((java.lang.invoke.CallSite)cell.get()).getTarget();
            java.lang.invoke.MethodHandle _cached = (java.lang.invoke.MethodHandle)ok;
            _cached.invokeExact(target, context);
        } catch (Throwable th) {
            throw Linkage$.<java.lang.RuntimeException>pass(th);
        }
    }

    /**
     * Site type (FixedRotationFilter, FilterContext) returning void.
     */
    private static java.lang.invoke.MethodType type$7() {
        Class<?> contextClass;
        Class<?> filterClass;
        filterClass = android.filterpacks.imageproc.FixedRotationFilter.class;
        contextClass = android.filterfw.core.FilterContext.class;
        return java.lang.invoke.MethodType.methodType(void.class, filterClass, contextClass);
    }

    /**
     * Slot 8: handle to the private process body.
     */
    private static java.lang.invoke.MethodHandle handle$4() {
        Linkage$ cell;
        cell = Linkage$.cells.get(8);
        Class<?> owner;
        if (cell == null) {
            try {
                owner = android.filterpacks.imageproc.FixedRotationFilter.class;
                cell = Linkage$.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_filterpacks_imageproc_FixedRotationFilter$process", type$8(), android.filterpacks.imageproc.FixedRotationFilter.class), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(8, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(8, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    /**
     * Receiver-less form of type$7.
     */
    private static java.lang.invoke.MethodType type$8() {
        Class<?> contextClass;
        contextClass = android.filterfw.core.FilterContext.class;
        return java.lang.invoke.MethodType.methodType(void.class, contextClass);
    }

    /**
     * Slot 9: yields the object stored in __robo_data__, using the bootstrapInit method from slot
     * 10.
     */
    private static java.lang.Object site$4(FixedRotationFilter target) {
        Linkage$ cell = Linkage$.cells.get(9);
        if (cell == null) {
            try {
                // Passes only lookup, name and type; arguments[2] is still the MethodType that
                // Linkage$.site checks.
                cell = Linkage$.keep(9, Linkage$.site(handle$5(), java.lang.invoke.MethodHandles.lookup(), "initializing", type$10()), null);
            } catch (final LinkageError error) {
                cell = Linkage$.keep(9, null, error);
            }
        }
        try {
            final java.lang.Object ok = ((java.lang.invoke.CallSite)cell.get()).getTarget();
            java.lang.invoke.MethodHandle _cached = (java.lang.invoke.MethodHandle)ok;
            java.lang.Object value = _cached.invokeExact(target);
            return (java.lang.Object)value;
        } catch (Throwable th) {
            throw Linkage$.<java.lang.RuntimeException>pass(th);
        }
    }

    /**
     * Slot 10: the static bootstrapInit method, resolved the same way as slot 1.
     */
    private static java.lang.invoke.MethodHandle handle$5() {
        Linkage$ cell;
        cell = Linkage$.cells.get(10);
        Class<?> supportClass;
        if (cell == null) {
            try {
                supportClass = InvokeDynamicSupport.class;
                cell = Linkage$.keep(10, java.lang.invoke.MethodHandles.lookup().findStatic(supportClass, "bootstrapInit", type$9()), null);
            } catch (final java.lang.ReflectiveOperationException e) {
                cell = Linkage$.keep(10, null, Linkage$.failure(e));
            } catch (final LinkageError error) {
                cell = Linkage$.keep(10, null, error);
            }
        }
        final java.lang.Object resolved;
        resolved = cell.get();
        return (java.lang.invoke.MethodHandle)resolved;
    }

    /**
     * bootstrapInit takes no implementation handle or flag, unlike type$0.
     */
    private static java.lang.invoke.MethodType type$9() {
        Class<?> methodTypeClass;
        Class<?> stringClass;
        Class<?> lookupClass;
        lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        stringClass = java.lang.String.class;
        methodTypeClass = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, lookupClass, stringClass, methodTypeClass);
    }

    /**
     * The call site takes the filter and returns an Object.
     */
    private static java.lang.invoke.MethodType type$10() {
        Class<?> filterClass;
        filterClass = android.filterpacks.imageproc.FixedRotationFilter.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, filterClass);
    }

    // Caches each resolved call site or handle, or the linkage error raised while resolving it.
    private static final class Linkage$ {

        /**
         * Eleven slots, indices 0 to 10, one for each site$N and handle$N cache used above.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells;

        final java.lang.Object value;

        final LinkageError error;

        /**
         * Exactly one of value and error is meaningful; the other is null.
         */
        Linkage$(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static {
            cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(11);
        }

        /**
         * compareAndSet keeps the first entry stored, so when threads race to link a slot, every
         * one of them gets the same winning entry back.
         */
        static Linkage$ keep(final int index, final java.lang.Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every access, so a slot that failed to link never
         * yields a null target.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle with the given arguments, accepting only a CallSite whose target
         * type equals the requested type.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                java.lang.Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // arguments[2] is the MethodType in both argument layouts, for example
                // (FixedRotationFilter, FilterContext)void for process.
                if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (java.lang.Error exception) {
                throw exception;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs a bootstrap for a constant value and casts the result to the class given in
         * arguments[2].
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // identity(Class).invoke casts the bootstrap result to that class, so a value of
                // the wrong type fails here.
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error exception) {
                throw exception;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException cause) {
            LinkageError error;
            // A LinkageError already wrapped inside the exception is returned as it is, with no
            // new error built.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the inner cause when present, otherwise the reflective
            // exception itself, so NoSuchMethodException with no cause becomes a NoSuchMethodError
            // caused by that exception.
            error.initCause(((cause.getCause() == null) ? cause : cause.getCause()));
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable is thrown unchecked; the RuntimeException
         * return type only lets callers write throw pass(th).
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable error) throws T {
            throw (T) error;
        }
    }
}
