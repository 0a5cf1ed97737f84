/*
 * Provides a FrameFormat whose base type, target, sample size, dimensions, object class and
 * metadata can be changed after construction, with each public constructor and setter running
 * through a Robolectric call site instead of running its body directly. Each of those public
 * methods passes its arguments to a static link helper. On first use the helper looks up the
 * matching private body with findSpecial, hands it to InvokeDynamicSupport.bootstrap together with
 * a name and a site type, and caches the returned CallSite in a shared slot of Linkage.cells.
 * Later calls reuse that slot and invoke the site's current target. Both constructors call
 * $$robo$init before their linked body, so __robo_data__ is filled from a separate bootstrapInit
 * site first.
 */
package android.filterfw.core;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData; the fields the
 * private bodies write, such as mBaseType, mDimensions and mSize, are inherited from FrameFormat.
 */
public class MutableFrameFormat extends FrameFormat implements ShadowedObject {
  /**
   * Per-instance value returned by the bootstrapInit call site; $$robo$init sets it, and transient
   * leaves it out of Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_filterfw_core_MutableFrameFormat$__constructor__() {}

  private void $$robo$$android_filterfw_core_MutableFrameFormat$__constructor__(int baseType, int target) {}

  /**
   * The sample size is derived from the base type, so a custom value from setBytesPerSample is
   * overwritten here; call setBytesPerSample after setBaseType to keep it.
   */
  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setBaseType(int baseType) {
    mBaseType = baseType;
    mBytesPerSample = bytesPerSampleOf(baseType);
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setTarget(int target) {
    mTarget = target;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setBytesPerSample(int bytesPerSample) {
    mBytesPerSample = bytesPerSample;
    // Stores -1 in mSize along with the new sample size, the same value each setDimensions
    // overload stores after it changes the dimensions.
    mSize = -1;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setDimensions(int[] dimensions) {
    // Copies the array so later writes to the caller's array do not alter this format; a null
    // argument leaves mDimensions null rather than throwing.
    mDimensions = dimensions == null ? null : Arrays.copyOf(dimensions, dimensions.length);
    mSize = -1;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setDimensions(int size) {
    // Builds a fresh one-element array, so nothing is shared with the caller; a size of 1
    // describes a scalar.
    int[] dimensions = new int[1];
    dimensions[0] = size;
    mDimensions = dimensions;
    mSize = -1;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setDimensions(int width, int height) {
    int[] dimensions = new int[2];
    dimensions[0] = width;
    dimensions[1] = height;
    mDimensions = dimensions;
    mSize = -1;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setDimensions(int width, int height, int depth) {
    int[] dimensions = new int[3];
    dimensions[0] = width;
    dimensions[1] = height;
    dimensions[2] = depth;
    mDimensions = dimensions;
    mSize = -1;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setDimensionCount(int count) {
    // Allocates a zero-filled array of the given length and discards earlier sizes; a count of 0
    // gives an empty array, and a negative count throws NegativeArraySizeException.
    mDimensions = new int[count];
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setObjectClass(Class objectClass) {
    mObjectClass = objectClass;
  }

  private final void $$robo$$android_filterfw_core_MutableFrameFormat$setMetaValue(String key, Object value) {
    // Creates the metadata map on the first put only, so a format that never receives metadata
    // keeps mMetaData null.
    if (mMetaData == null) {
      mMetaData = new KeyValueMap();
    }
    mMetaData.put(key, value);
  }

  private void __constructor__() {
    $$robo$$android_filterfw_core_MutableFrameFormat$__constructor__();
  }

  public MutableFrameFormat() {
    // Runs $$robo$init before the linked constructor body, so __robo_data__ is already set when
    // that body, or whatever target the bootstrap installed, runs.
    $$robo$init();
    linkConstructor(this);
  }

  private void __constructor__(int baseType, int target) {
    $$robo$$android_filterfw_core_MutableFrameFormat$__constructor__(baseType, target);
  }

  public MutableFrameFormat(int baseType, int target) {
    // FrameFormat's two-argument constructor runs first; the same baseType and target are then
    // passed again to the linked body, after $$robo$init.
    super(baseType, target);
    $$robo$init();
    linkConstructorWithTypeAndTarget(this, baseType, target);
  }

  /**
   * Sets the base-type for values in this frame format. For valid arguments see the BASE_TYPE_*
   * (e.g. {@link #BASE_TYPE_BYTE}) constants.
   */
  public void setBaseType(int baseType) {
    // Dispatches through the site cached in slot 5, whose private body also derives
    // mBytesPerSample from baseType.
    linkSetBaseType(this, baseType);
  }

  /**
   * Sets the target type for this frame format. For valid arguments see the TARGET_* (e.g. {@link
   * #TARGET_GPU}) constants.
   */
  public void setTarget(int target) {
    linkSetTarget(this, target);
  }

  /**
   * Sets the number of bytes per sample. This can be used to specify how much space a single value
   * of the specified base-type uses. This is useful for primitives, such as int.
   */
  public void setBytesPerSample(int bytesPerSample) {
    linkSetBytesPerSample(this, bytesPerSample);
  }

  /**
   * Sets the dimensions of the frame. The frame may have any number of dimensions, such as scalars
   * (just one dimension), one-dimensional arrays (such as a vector, transform, etc.), two
   * dimensional images, as well as 3 and more dimensional arrays.
   *
   * <p>This method copies the dimensions array.
   */
  public void setDimensions(int[] dimensions) {
    linkSetDimensionsArray(this, dimensions);
  }

  /**
   * Sets the dimensions of the frame to be a one-dimensional array of the specified size.
   *
   * <p>This method can also be used to set a scalar value, by setting size to one.
   */
  public void setDimensions(int size) {
    linkSetDimensionsSingle(this, size);
  }

  /**
   * Sets the dimensions of the frame to a two dimensional matrix with the given width and height.
   * This is typically used for setting the size of images.
   */
  public void setDimensions(int width, int height) {
    linkSetDimensionsWH(this, width, height);
  }

  /**
   * Stores width, height and depth in that order as a fresh three-element array, through the site
   * in slot 17.
   */
  public void setDimensions(int width, int height, int depth) {
    linkSetDimensionsWHD(this, width, height, depth);
  }

  /**
   * Set the number of dimensions for this format. Use this if you only want to set the number of
   * dimensions (e.g. if they are not known in advance), but not their sizes. If you do know the
   * dimensions, use {@link #setDimensions(int[])} instead. Any previously specified dimensions are
   * replaced by a new zero-filled array of the given count.
   */
  public void setDimensionCount(int count) {
    linkSetDimensionCount(this, count);
  }

  /**
   * Sets the object class for this format. When attached to a frame, the frame will be of the type
   * specified.
   */
  public void setObjectClass(Class objectClass) {
    linkSetObjectClass(this, objectClass);
  }

  /**
   * Routes through slot 23 to the private body, which creates the metadata map on first use.
   */
  public void setMetaValue(String key, Object value) {
    linkSetMetaValue(this, key, value);
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first value: once __robo_data__ is set, later calls do not run the
    // init site again. If the site returns null, the next call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(MutableFrameFormat self) {
    // Slot 0 holds the constructor site. When the slot is empty, the site is built from the
    // bootstrap handle, this class's lookup, the name __constructor__, the site type
    // (MutableFrameFormat)void, the handle of the private no-argument body and an int 0 for the
    // last bootstrap parameter.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A LinkageError while linking is cached as well, so every later construction rethrows the
        // same error instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the call's static type to match the target exactly, here
    // (MutableFrameFormat)void; any Throwable from the target, checked or not, is rethrown
    // unchanged through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches a handle to InvokeDynamicSupport.bootstrap, which every linker except linkInit
    // shares; a failed lookup is stored as a LinkageError and thrown by get on every later call.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the five arguments given to site: lookup, method name, site type, target handle and
    // an int.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds exactly this private body, with no
        // virtual dispatch. The handle's type gains the receiver in front, so ()void becomes
        // (MutableFrameFormat)void, equal to constructorSiteType.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$__constructor__", constructorType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkConstructorWithTypeAndTarget(MutableFrameFormat self, int baseType, int target) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Uses twoIntSiteType, (MutableFrameFormat,int,int)void, which linkSetDimensionsWH also
        // uses; the two sites stay separate because each has its own slot and its own handle.
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", twoIntSiteType(),
                constructorWithTypeAndTargetHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, baseType, target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType twoIntSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorWithTypeAndTargetHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$__constructor__", twoIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType twoIntType() {
    Class<?>[] parameters = {int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkSetBaseType(MutableFrameFormat self, int baseType) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Worked example: setBaseTypeHandle has type (MutableFrameFormat,int)void, which is
        // oneIntType (int)void with the receiver added. That equals oneIntSiteType, the type site
        // checks the returned target against.
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setBaseType", oneIntSiteType(),
                setBaseTypeHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, baseType);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by five sites: setBaseType, setTarget, setBytesPerSample, setDimensions(int) and
   * setDimensionCount.
   */
  private static MethodType oneIntSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setBaseTypeHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setBaseType", oneIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Receiver-free type for findSpecial lookups. findSpecial adds the receiver, which is why the
   * site types list MutableFrameFormat first and these types do not.
   */
  private static MethodType oneIntType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkSetTarget(MutableFrameFormat self, int target) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setTarget", oneIntSiteType(),
                setTargetHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setTargetHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setTarget", oneIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void linkSetBytesPerSample(MutableFrameFormat self, int bytesPerSample) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setBytesPerSample", oneIntSiteType(),
                setBytesPerSampleHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, bytesPerSample);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setBytesPerSampleHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setBytesPerSample", oneIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void linkSetDimensionsArray(MutableFrameFormat self, int[] dimensions) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        // The int[] reaches the private body as the same reference; that body makes the copy.
        linked = Linkage.keep(11,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDimensions", intArraySiteType(),
                setDimensionsArrayHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, dimensions);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType intArraySiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, int[].class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setDimensionsArrayHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setDimensions", intArrayType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intArrayType() {
    Class<?>[] parameters = {int[].class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkSetDimensionsSingle(MutableFrameFormat self, int size) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        // Shares oneIntSiteType and the name setDimensions with other sites, but uses its own slot
        // 13 and the handle from slot 14.
        linked = Linkage.keep(13,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDimensions", oneIntSiteType(),
                setDimensionsSingleHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setDimensionsSingleHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setDimensions", oneIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void linkSetDimensionsWH(MutableFrameFormat self, int width, int height) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDimensions", twoIntSiteType(),
                setDimensionsWHHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, width, height);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setDimensionsWHHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setDimensions", twoIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * invokeExact passes the three ints in width, height, depth order, matching threeIntSiteType
   * (MutableFrameFormat,int,int,int)void.
   */
  private static void linkSetDimensionsWHD(MutableFrameFormat self, int width, int height, int depth) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDimensions", threeIntSiteType(),
                setDimensionsWHDHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, width, height, depth);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType threeIntSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setDimensionsWHDHandle() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setDimensions", threeIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(18, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType threeIntType() {
    Class<?>[] parameters = {int.class, int.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkSetDimensionCount(MutableFrameFormat self, int count) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDimensionCount", oneIntSiteType(),
                setDimensionCountHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, count);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle setDimensionCountHandle() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setDimensionCount", oneIntType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(20, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static void linkSetObjectClass(MutableFrameFormat self, Class objectClass) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setObjectClass", classSiteType(),
                setObjectClassHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, objectClass);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType classSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, Class.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setObjectClassHandle() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setObjectClass", classType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(22, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType classType() {
    Class<?>[] parameters = {Class.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void linkSetMetaValue(MutableFrameFormat self, String key, Object value) {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setMetaValue", metaValueSiteType(),
                setMetaValueHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    // key and value have the exact static types String and Object, so the call matches
    // metaValueSiteType without conversion; a null key or value is passed on to the body
    // unchanged.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, key, value);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType metaValueSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class, String.class, Object.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle setMetaValueHandle() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24,
            MethodHandles.lookup()
                .findSpecial(MutableFrameFormat.class,
                    "$$robo$$android_filterfw_core_MutableFrameFormat$setMetaValue", metaValueType(),
                    MutableFrameFormat.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(24, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType metaValueType() {
    Class<?>[] parameters = {String.class, Object.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object linkInit(MutableFrameFormat self) {
    // Slot 25 holds a site made by InvokeDynamicSupport.bootstrapInit from only the lookup, the
    // name initializing and the type (MutableFrameFormat)Object; unlike the other sites, no target
    // handle or int is passed.
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    try {
      // The cast fixes the call's return type at Object, which matches initSiteType as invokeExact
      // requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        // Slot 26 caches bootstrapInit, whose type (Lookup,String,MethodType)CallSite has no
        // handle or int parameter.
        linked = Linkage.keep(26,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(26, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {MutableFrameFormat.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Caches each lazily linked call site or method handle, or its linkage error, in a slot. */
  private static final class Linkage {
    /**
     * 27 slots, one for each cached item: 13 call sites, 12 target handles (every site but the
     * init site has one) and 2 bootstrap handles. A new linked method needs new indices and a
     * larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(27);
    /**
     * Each Linkage built here carries either a value or an error; get throws the error when it is
     * set and otherwise returns the value.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a slot wins; later ones are discarded.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, and the read that follows returns whichever
      // Linkage won, so threads racing on first use all end up with the same site or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every call, so a failed lookup or bootstrap is never
        // retried.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the lookup, [1] the name and [2] the expected MethodType, which the
        // returned site's target type must equal exactly.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          // A result that is not a CallSite throws ClassCastException here, and the Throwable
          // branch below wraps it in BootstrapMethodError.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception type
      // picks the error, falling back to IncompatibleClassChangeError. For example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
      // whose cause is that exception.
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
      // The cause is the exception's own cause when it has one and the exception itself otherwise,
      // so the lookup's stack trace stays reachable.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable leaves unchanged whatever its type; callers
      // write throw pass(...) only so the compiler sees the branch end, since pass never returns
      // normally.
      throw (T) thrown;
    }
  }
}
