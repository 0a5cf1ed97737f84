/*
 * Composites an overlay image onto a copy of a source image inside a quad region. It is a filter
 * with RGBA GPU inputs "source" and "overlay", a Quad input "box", and an "image" output shaped
 * like "source". Each public lifecycle method hands off to a static invoke helper, which lazily
 * builds a CallSite through InvokeDynamicSupport and calls its target with the instance. The
 * bootstrap is passed a findSpecial handle on the matching private $$robo$$ method that holds the
 * filter logic. Handles, call sites and link failures are cached per slot in the shared
 * Linkage.cells array, and only the first stored result for a slot is kept. prepare must run
 * before process, because process uses the shader program that prepare creates.
 */
package android.filterpacks.imageproc;

import android.filterfw.core.Filter;
import android.filterfw.core.FilterContext;
import android.filterfw.core.Frame;
import android.filterfw.core.FrameFormat;
import android.filterfw.core.ShaderProgram;
import android.filterfw.format.ImageFormat;
import android.filterfw.format.ObjectFormat;
import android.filterfw.geometry.Quad;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DrawOverlayFilter extends Filter implements ShadowedObject{

  /**
   * Per-instance data returned by invokeInit; $$robo$init sets it and leaves it alone once it is
   * non-null.
   */
  public transient Object __robo_data__;
  
  /**
   * Identity shader built in prepare and reused by each process call; it stays null until prepare
   * runs.
   */
  private ShaderProgram mProgram;

  /**
   * Empty body, so the constructor call site reached through invokeConstructor links to a method
   * that does nothing beyond what super(name) already did.
   */
  private void $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$__constructor__(String name){
}

  private void __constructor__(String name) {
    $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$__constructor__(name);
  }

  /**
   * Order matters: super(name) runs first, then $$robo$init fills __robo_data__, and only then is
   * the constructor call site invoked, so its target sees the data already attached.
   */
  public DrawOverlayFilter(String name) {
              super(name);
  $$robo$init();
  invokeConstructor(this, name);}

  /**
   * The port setup itself lives in the private $$robo$$ setupPorts method, reached through
   * call-site slot 3.
   */
  public void setupPorts() {
    invokeSetupPorts(this);  }

  private final void $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$setupPorts(){
    // Both image inputs share one format: RGBA pixels on the GPU target.
    FrameFormat maskFormat = ImageFormat.create(ImageFormat.COLORSPACE_RGBA,
             FrameFormat.TARGET_GPU);
    addMaskedInputPort("source", maskFormat);
    addMaskedInputPort("overlay", maskFormat);
    // The box port carries a Quad object in simple memory rather than an image.
    addMaskedInputPort("box", ObjectFormat.fromClass(Quad.class, FrameFormat.TARGET_SIMPLE));
    // The output format follows whatever frame arrives on source, so the composite has the
    // source's size and layout.
    addOutputBasedOnInput("image", "source");
  }

  public FrameFormat getOutputFormat(String portName, FrameFormat inputFormat) {
    return invokeGetOutputFormat(this, portName, inputFormat);  }

  /**
   * Returns the input format unchanged whatever the port name, matching the output that
   * addOutputBasedOnInput ties to source.
   */
  private final FrameFormat $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$getOutputFormat(String portName, FrameFormat inputFormat){
    return inputFormat;
  }

  public void prepare(FilterContext context) {
    invokePrepare(this, context);  }

  private final void $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$prepare(FilterContext context){
    // Built anew on each prepare call; if process is called before any prepare, mProgram is null
    // and process throws NullPointerException.
    mProgram = ShaderProgram.createIdentity(context);
  }

  public void process(FilterContext env) {
    invokeProcess(this, env);  }

  private final void $$robo$$android_filterpacks_imageproc_DrawOverlayFilter$process(FilterContext env){
    // Get input frames
    Frame mask = pullInput("source");
    Frame overlay = pullInput("overlay");
    Frame box = pullInput("box");

    // The cast throws ClassCastException if the box frame holds anything other than a Quad.
    Quad bounds = (Quad)box.getObjectValue();
    // Translation comes before scaling: a corner at (0.5, 0.25) becomes (1.5, 1.25), then (3.0,
    // 2.5).
    bounds = bounds.translated(1.0f, 1.0f).scaled(2.0f);
    // Limits where the program draws to the transformed quad.
    mProgram.setTargetRegion(bounds);

    // Create output frame
    Frame output = env.getFrameManager().newFrame(mask.getFormat());
    // Copies the source pixels first so the overlay drawn next lands on top of them; without this,
    // the area outside the quad would not show the source.
    output.setDataFromFrame(mask);

    // Process
    mProgram.process(overlay, output);

    // Push output
    pushOutput("image", output);

    // Release pushed frame
    output.release();
  }

/**
 * Beyond the implicit superclass constructor, this only runs $$robo$init; it skips
 * invokeConstructor and passes no name.
 */
public DrawOverlayFilter() {
    $$robo$init();
  }

  /**
   * The null check makes repeat calls harmless: data already attached is never replaced.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use. The bootstrap gets the lookup, the name "__constructor__", the site
   * type (DrawOverlayFilter, String)void, the handle on the empty $$robo$$ constructor method, and
   * 0.
   */
  private static void invokeConstructor(DrawOverlayFilter instance, String name) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
          try {
            site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
          }
          catch (LinkageError link) {
            // A LinkageError is stored in the slot, so every later call rethrows that same error
            // instead of retrying the link.
            site = Linkage.keep(0, null, link);
          }
        }
        // invokeExact needs arguments that exactly match the site type, hence the casts; any
        // Throwable from the target is rethrown unchanged by pass, checked ones included.
        try {
          ((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance, (String)name);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1 and shares it among the five call
   * sites that pass a target handle. A lookup failure is converted by failure and then rethrown
   * from get on every call.
   */
  private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
          try {
            site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(1, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(1, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  /**
   * The signature bootstrap must have: lookup, name, site type, target handle and an int,
   * returning a CallSite.
   */
  private static MethodType bootstrapType() {
        Class<?>[] type = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, type);
      }

  /**
   * The site type puts the receiver first; constructorShadowType omits it because findSpecial adds
   * the receiver to the handle itself.
   */
  private static MethodType constructorType() {
        Class<?>[] type = { DrawOverlayFilter.class, String.class };
        return MethodType.methodType(void.class, type);
      }

  /**
   * findSpecial with DrawOverlayFilter as the special caller binds the private method directly,
   * without virtual dispatch, giving a handle of type (DrawOverlayFilter, String)void.
   */
  private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
          try {
            site = Linkage.keep(2, MethodHandles.lookup().findSpecial(DrawOverlayFilter.class, "$$robo$$android_filterpacks_imageproc_DrawOverlayFilter$__constructor__", constructorShadowType(), DrawOverlayFilter.class), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(2, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(2, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  private static MethodType constructorShadowType() {
        Class<?>[] type = { String.class };
        return MethodType.methodType(void.class, type);
      }

  /**
   * Same pattern as invokeConstructor, for slot 3 with site type (DrawOverlayFilter)void.
   */
  private static void invokeSetupPorts(DrawOverlayFilter instance) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
          try {
            site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setupPorts", setupPortsType(), setupPortsHandle(), 0), null);
          }
          catch (LinkageError link) {
            site = Linkage.keep(3, null, link);
          }
        }
        try {
          ((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  private static MethodType setupPortsType() {
        Class<?>[] type = { DrawOverlayFilter.class };
        return MethodType.methodType(void.class, type);
      }

  private static MethodHandle setupPortsHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) {
          try {
            site = Linkage.keep(4, MethodHandles.lookup().findSpecial(DrawOverlayFilter.class, "$$robo$$android_filterpacks_imageproc_DrawOverlayFilter$setupPorts", voidNoArgType(), DrawOverlayFilter.class), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(4, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(4, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  /**
   * Used by setupPortsHandle; findSpecial prepends the receiver, so the resulting handle is
   * (DrawOverlayFilter)void and matches setupPortsType.
   */
  private static MethodType voidNoArgType() {
        Class<?>[] type = {};
        return MethodType.methodType(void.class, type);
      }

  /**
   * Slot 5. The target's result is cast back to FrameFormat because invokeExact requires the
   * (DrawOverlayFilter, String, FrameFormat)FrameFormat site type exactly.
   */
  private static FrameFormat invokeGetOutputFormat(DrawOverlayFilter instance, String portName, FrameFormat inputFormat) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
          try {
            site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getOutputFormat", getOutputFormatSiteType(), getOutputFormatHandle(), 0), null);
          }
          catch (LinkageError link) {
            site = Linkage.keep(5, null, link);
          }
        }
        try {
          return (FrameFormat)((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance, (String)portName, (FrameFormat)inputFormat);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  private static MethodType getOutputFormatSiteType() {
        Class<?>[] type = { DrawOverlayFilter.class, String.class, FrameFormat.class };
        return MethodType.methodType(FrameFormat.class, type);
      }

  private static MethodHandle getOutputFormatHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
          try {
            site = Linkage.keep(6, MethodHandles.lookup().findSpecial(DrawOverlayFilter.class, "$$robo$$android_filterpacks_imageproc_DrawOverlayFilter$getOutputFormat", getOutputFormatType(), DrawOverlayFilter.class), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(6, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(6, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  /**
   * The handle type without the receiver must match the private method's parameter list. Otherwise
   * findSpecial throws NoSuchMethodException, which failure turns into NoSuchMethodError.
   */
  private static MethodType getOutputFormatType() {
        Class<?>[] type = { String.class, FrameFormat.class };
        return MethodType.methodType(FrameFormat.class, type);
      }

  /**
   * Slot 7 for prepare; it shares runSiteType with process, since both take only a FilterContext
   * besides the instance.
   */
  private static void invokePrepare(DrawOverlayFilter instance, FilterContext context) {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
          try {
            site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "prepare", runSiteType(), prepareHandle(), 0), null);
          }
          catch (LinkageError link) {
            site = Linkage.keep(7, null, link);
          }
        }
        try {
          ((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance, (FilterContext)context);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  private static MethodType runSiteType() {
        Class<?>[] type = { DrawOverlayFilter.class, FilterContext.class };
        return MethodType.methodType(void.class, type);
      }

  /**
   * Slot 8. Like processHandle in slot 10, it uses filterContextType, and a lookup failure here
   * only surfaces on the first prepare call.
   */
  private static MethodHandle prepareHandle() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
          try {
            site = Linkage.keep(8, MethodHandles.lookup().findSpecial(DrawOverlayFilter.class, "$$robo$$android_filterpacks_imageproc_DrawOverlayFilter$prepare", filterContextType(), DrawOverlayFilter.class), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(8, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(8, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  private static MethodType filterContextType() {
        Class<?>[] type = { FilterContext.class };
        return MethodType.methodType(void.class, type);
      }

  /**
   * Slot 9; reuses the bootstrap in slot 1 and the site type built for prepare.
   */
  private static void invokeProcess(DrawOverlayFilter instance, FilterContext env) {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
          try {
            site = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "process", runSiteType(), processHandle(), 0), null);
          }
          catch (LinkageError link) {
            site = Linkage.keep(9, null, link);
          }
        }
        try {
          ((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance, (FilterContext)env);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  private static MethodHandle processHandle() {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
          try {
            site = Linkage.keep(10, MethodHandles.lookup().findSpecial(DrawOverlayFilter.class, "$$robo$$android_filterpacks_imageproc_DrawOverlayFilter$process", filterContextType(), DrawOverlayFilter.class), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(10, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(10, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  /**
   * Slot 11 links a separate call site named "initializing" through bootstrapInit, with no target
   * handle; its target's Object result becomes __robo_data__.
   */
  private static Object invokeInit(DrawOverlayFilter instance) {
        Linkage site = Linkage.cells.get(11);
        if (site == null) {
          try {
            site = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
          }
          catch (LinkageError link) {
            site = Linkage.keep(11, null, link);
          }
        }
        try {
          return (Object)((CallSite)site.get()).getTarget().invokeExact((DrawOverlayFilter)instance);
        }
        catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
      }

  /**
   * Slot 12, the last of the 13 cells, resolves InvokeDynamicSupport.bootstrapInit, whose type has
   * no handle or int parameter.
   */
  private static MethodHandle bootstrapInitHandle() {
        Linkage site = Linkage.cells.get(12);
        if (site == null) {
          try {
            site = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
          }
          catch (ReflectiveOperationException link) {
            site = Linkage.keep(12, null, Linkage.failure(link));
          }
          catch (LinkageError link) {
            site = Linkage.keep(12, null, link);
          }
        }
        return (MethodHandle)site.get();
      }

  private static MethodType bootstrapInitType() {
        Class<?>[] type = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, type);
      }

  private static MethodType initSiteType() {
        Class<?>[] type = { DrawOverlayFilter.class };
        return MethodType.methodType(Object.class, type);
      }

  /**
   * Caches one link result per call site: either a value (a CallSite or a MethodHandle) or the
   * LinkageError raised while producing it. Each helper uses its own fixed slot from 0 to 12, and
   * a filled slot never changes.
   */
  private final static class Linkage {
        /**
         * Sized to exactly the 13 slot indices used above; an index past 12 would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(13);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
          // compareAndSet keeps only the first result when threads race. A losing thread's result
          // is dropped and it returns the winner's, so all callers share one CallSite.
          cells.compareAndSet(index, null, new Linkage(value, error));
          return cells.get(index);
        }

        /**
         * Rethrows a cached failure on every access, so a slot that failed to link fails the same
         * way each time.
         */
        Object get() {
          if (error != null) {
            throw error;
          }
          return value;
        }

        static Object constant(MethodHandle handle, Object ... params) {
          try {
            if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != MethodHandles.Lookup.class)) {
              throw new BootstrapMethodError();
            }
            Object value = handle.invokeWithArguments(params);
            return MethodHandles.identity((Class<?>)params[2]).invoke(value);
          }
          catch (Error error) {
            throw error;
          }
          catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
        }

        /**
         * Runs the bootstrap with params (lookup, name, type, and so on) and checks that the
         * returned CallSite's target has exactly params[2], the requested site type. A mismatch or
         * a non-CallSite result is wrapped in BootstrapMethodError, which the invoke helpers cache
         * as a LinkageError.
         */
        static Object site(MethodHandle handle, Object ... params) {
          try {
            Object value = handle.invokeWithArguments(params);
            if (!(value instanceof CallSite)) {
              throw new ClassCastException();
            }
            MethodHandle target = ((CallSite)value).getTarget();
            if (!target.type().equals(params[2])) {
              throw new WrongMethodTypeException();
            }
            return value;
          }
          catch (Error error) {
            // Errors pass through unwrapped, so an Error that is not a LinkageError escapes the
            // helpers' catch and is not cached.
            throw error;
          }
          catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
        }

        /**
         * Maps reflective lookup failures to a LinkageError. A cause that already is one is
         * returned as is; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the exception
         * type.
         */
        static LinkageError failure(ReflectiveOperationException link) {
          if (link.getCause() instanceof LinkageError) {
            return (LinkageError)link.getCause();
          }
          LinkageError linkage = new IncompatibleClassChangeError(link.getMessage());
          if (link instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(link.getMessage());
          }
          if (link instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(link.getMessage());
          }
          if (link instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(link.getMessage());
          }
          // Chains the underlying cause, or the exception itself when it has none, so the stack
          // trace reaches the original lookup failure.
          linkage.initCause((link.getCause() == null) ? link : link.getCause());
          return linkage;
        }

        /**
         * Throws its argument without wrapping. The unchecked cast to T lets checked exceptions
         * escape without a throws clause, and the RuntimeException return type lets callers write
         * throw pass(...) so their catch block visibly ends there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T) thrown;
        }
      }
}
