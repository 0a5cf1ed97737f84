/*
 * Holds a shape's width and height and sends the constructor and the seven shape operations other
 * than draw through call sites that are linked the first time they are used. Each such member
 * calls a static invoke helper. On first use, that helper asks InvokeDynamicSupport.bootstrap for
 * a CallSite, passing a handle to the matching private $$robo$$ body, and then calls the site's
 * target with invokeExact. The nested Linkage class keeps every call site and handle, or the error
 * met while making it, in one of nineteen shared cells, so only the first stored result for a cell
 * is ever used, across all instances and threads. The constructor runs $$robo$init before its own
 * call site, so __robo_data__ is set first.
 */
package android.graphics.drawable.shapes;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Defines a generic shape that can be drawn.
 */
public abstract class Shape implements Cloneable, ShadowedObject {
    /**
     * Per-instance object returned by the init call site. $$robo$init sets it, and $$robo$getData
     * exposes it. Being transient, Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Both sizes start at 0. Through resize they are clamped so they never go below 0, though a
     * NaN can still get through.
     */
    private float mWidth;
    private float mHeight;
    private void $$robo$$android_graphics_drawable_shapes_Shape$__constructor__() {
    }
    private final float $$robo$$android_graphics_drawable_shapes_Shape$getWidth() {
        return mWidth;
    }
    private final float $$robo$$android_graphics_drawable_shapes_Shape$getHeight() {
        return mHeight;
    }
    /**
     * Abstract, so each concrete shape supplies its own drawing. It is the only shape operation
     * with no invoke helper or call site.
     */
    public abstract void draw(android.graphics.Canvas canvas, android.graphics.Paint paint);
    /**
     * Clamps negative sizes to 0, then stores and reports them only when they differ from the
     * current ones. Example: resize(-5, 10) on a 0 by 0 shape stores 0 by 10 and calls onResize(0,
     * 10); repeating the same call changes nothing and skips onResize.
     */
    private final void $$robo$$android_graphics_drawable_shapes_Shape$resize(float width, float height) {
        if (width < 0.0f) {
            width = 0.0f;
        }
        if (height < 0.0f) {
            height = 0.0f;
        }
        // A NaN argument passes the clamps above, since NaN < 0 is false. It also makes this test
        // true on every call, because NaN != NaN, so onResize then runs each time.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            // Calls the overridable onResize after both fields are stored, so a subclass override
            // sees the new sizes through getWidth and getHeight.
            onResize(width, height);
        }
    }
    private final boolean $$robo$$android_graphics_drawable_shapes_Shape$hasAlpha() {
        return true;
    }
    private final void $$robo$$android_graphics_drawable_shapes_Shape$onResize(float w, float h) {
    }
    private final void $$robo$$android_graphics_drawable_shapes_Shape$getOutline(android.graphics.Outline outline) {
    }
    /**
     * Object.clone makes a shallow field copy, so the copy has the same width, height and
     * __robo_data__ reference. Because the class implements Cloneable, super.clone does not throw
     * here.
     */
    private final android.graphics.drawable.shapes.Shape $$robo$$android_graphics_drawable_shapes_Shape$clone() throws CloneNotSupportedException {
        return (android.graphics.drawable.shapes.Shape) super.clone();
    }
    /**
     * Create a new shape.
     */
    private void __constructor__() {
        $$robo$$android_graphics_drawable_shapes_Shape$__constructor__();
    }
    public Shape() {
        // Sets __robo_data__ before the constructor call site runs, so the object is already in
        // place when the linked constructor body executes.
        $$robo$init();
        invokeConstructor(this);
    }
    /**
     * Returns the width of the shape.
     * @return  the shape's width
     */
    public float getWidth() {
        // The float comes from whatever target the bootstrap linked; the handle offered to it is
        // the private getWidth body, which reads mWidth.
        return (float) invokeGetWidth(this);
    }
    /**
     * Returns the height of the shape.
     * @return  the shape's height
     */
    public float getHeight() {
        return (float) invokeGetHeight(this);
    }
    /**
     * Resizes the shape.
     * @param width new width
     * @param height new height
     */
    public void resize(float width, float height) {
        // No clamping happens in this method; it lives in the private resize body that is handed
        // to the call site.
        invokeResize(this, width, height);
    }
    /**
     * Indicates whether the shape has an alpha channel.
     * @return  true if the current shape has an alpha channel; false otherwise
     */
    public boolean hasAlpha() {
        // The private body offered to the bootstrap answers true for every shape.
        return (boolean) invokeHasAlpha(this);
    }
    /**
     * Sub-classes can override this method to resize their shape
     * objects.
     */
    protected void onResize(float w, float h) {
        // A subclass that overrides this replaces the delegation, so the onResize call site runs
        // only when this base method itself is reached.
        invokeOnResize(this, w, h);
    }
    /**
     * Fills in an Outline for this shape; the default leaves it untouched.
     */
    public void getOutline(android.graphics.Outline outline) {
        // The private body offered to the bootstrap is empty and leaves the outline as it was
        // passed.
        invokeGetOutline(this, outline);
    }
    /** {@inheritDoc} */
    public android.graphics.drawable.shapes.Shape clone() throws java.lang.CloneNotSupportedException {
        // The declared CloneNotSupportedException reaches callers only if the linked target throws
        // it, passed through unchanged by Linkage.pass.
        return invokeClone(this);
    }
    /**
     * Called first from the constructor. The null check keeps the first object, so a later call
     * does not replace it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }
    /**
     * Stays null if the init call site returned null; in that case the next $$robo$init call
     * invokes that site again.
     */
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Same pattern as every invoke helper below. Read the cell; if it is empty, link a site named
     * after the method with the full call type (receiver first), the private-body handle and a
     * trailing 0, then store it. A LinkageError raised during linking is stored instead, so later
     * calls rethrow it without trying again.
     */
    private static void invokeConstructor(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If bootstrapHandle() or constructorHandle() throws its own stored error, the
                // catch below copies that same error into cell 0 as well.
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target's type to be exactly (Shape)void, which Linkage.link has
        // already checked. A stored error thrown by get() also lands in this catch and is rethrown
        // unchanged.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            // pass rethrows the same Throwable without a checked-exception wrapper. The throw
            // keyword is there only so the compiler sees the block end.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 1 holds the one bootstrap handle shared by all eight method call sites. A
     * ReflectiveOperationException is turned into a LinkageError by failure so that it can be
     * stored and rethrown.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, bootstrapHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Once the lookup has failed, this throws the same stored error on every later call.
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle bootstrapHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // The name and the type must match the static method declared in InvokeDynamicSupport
        // exactly; otherwise findStatic throws NoSuchMethodException, which the caller converts.
        return lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Order matters: lookup, name, call-site type, target handle, int. These are the same five
        // values, in this order, that the invoke helpers pass to Linkage.link.
        java.lang.Class[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    /**
     * Call-site type for the constructor. The receiver is an explicit first parameter because the
     * helper invokes the target statically with the instance.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 2 caches the handle to the private constructor body. The caching and error handling are
     * the same as in bootstrapHandle.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, constructorHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle constructorHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // findSpecial with Shape as the special caller binds this private body directly, without
        // virtual dispatch. The handle takes the receiver first, so its type is (Shape)void even
        // though noArgVoidType lists no parameters; this is what lets it match constructorType.
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$__constructor__", noArgVoidType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType noArgVoidType() {
        java.lang.Class[] parameters = new java.lang.Class[]{};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Uses cell 3 for the site and cell 4 for the handle, following the pattern described at
     * invokeConstructor.
     */
    private static float invokeGetWidth(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getWidth", shapeToFloatType(), getWidthHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (float) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Shared by the getWidth and getHeight sites: (Shape)float.
     */
    private static java.lang.invoke.MethodType shapeToFloatType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class};
        return java.lang.invoke.MethodType.methodType(float.class, parameters);
    }
    /**
     * Cell 4 caches the findSpecial handle to the private getWidth body.
     */
    private static java.lang.invoke.MethodHandle getWidthHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, getWidthHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle getWidthHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // Declared as ()float; findSpecial adds the Shape receiver, giving the (Shape)float that
        // link checks.
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$getWidth", noArgFloatType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType noArgFloatType() {
        java.lang.Class[] parameters = new java.lang.Class[]{};
        return java.lang.invoke.MethodType.methodType(float.class, parameters);
    }
    /**
     * Uses cell 5 for the site and cell 6 for the handle; it shares shapeToFloatType with
     * getWidth.
     */
    private static float invokeGetHeight(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getHeight", shapeToFloatType(), getHeightHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (float) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 6 caches the handle to the private getHeight body.
     */
    private static java.lang.invoke.MethodHandle getHeightHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, getHeightHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle getHeightHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$getHeight", noArgFloatType(), android.graphics.drawable.shapes.Shape.class);
    }
    /**
     * Uses cell 7 for the site and cell 8 for the handle. Both floats go to the target without any
     * change at this level.
     */
    private static void invokeResize(android.graphics.drawable.shapes.Shape instance, float width, float height) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "resize", shapeFloatFloatType(), resizeHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, width, height);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Shared by the resize and onResize sites: (Shape, float, float)void.
     */
    private static java.lang.invoke.MethodType shapeFloatFloatType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class, float.class, float.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 8 caches the handle to the private resize body, the one that clamps and compares.
     */
    private static java.lang.invoke.MethodHandle resizeHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, resizeHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(8, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle resizeHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // floatFloatType plus the receiver added by findSpecial gives shapeFloatFloatType.
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$resize", floatFloatType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType floatFloatType() {
        java.lang.Class[] parameters = new java.lang.Class[]{float.class, float.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Uses cell 9 for the site and cell 10 for the handle; the result type is boolean rather than
     * float.
     */
    private static boolean invokeHasAlpha(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "hasAlpha", shapeToBooleanType(), hasAlphaHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static java.lang.invoke.MethodType shapeToBooleanType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class};
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
    /**
     * Cell 10 caches the handle to the private hasAlpha body.
     */
    private static java.lang.invoke.MethodHandle hasAlphaHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, hasAlphaHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(10, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle hasAlphaHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$hasAlpha", noArgBooleanType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType noArgBooleanType() {
        java.lang.Class[] parameters = new java.lang.Class[]{};
        return java.lang.invoke.MethodType.methodType(boolean.class, parameters);
    }
    /**
     * Uses cell 11 for the site and cell 12 for the handle, with the same call type as resize.
     */
    private static void invokeOnResize(android.graphics.drawable.shapes.Shape instance, float width, float height) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onResize", shapeFloatFloatType(), onResizeHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, width, height);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 12 caches the handle to the private, empty onResize body.
     */
    private static java.lang.invoke.MethodHandle onResizeHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, onResizeHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(12, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle onResizeHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$onResize", floatFloatType(), android.graphics.drawable.shapes.Shape.class);
    }
    /**
     * Uses cell 13 for the site and cell 14 for the handle. The outline argument is passed through
     * as given.
     */
    private static void invokeGetOutline(android.graphics.drawable.shapes.Shape instance, android.graphics.Outline outline) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getOutline", shapeOutlineType(), getOutlineHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, outline);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Receiver first, then the Outline: (Shape, Outline)void.
     */
    private static java.lang.invoke.MethodType shapeOutlineType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class, android.graphics.Outline.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Cell 14 caches the handle to the private getOutline body.
     */
    private static java.lang.invoke.MethodHandle getOutlineHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, getOutlineHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(14, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle getOutlineHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$getOutline", outlineType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType outlineType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.Outline.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }
    /**
     * Uses cell 15 for the site and cell 16 for the handle. The result is cast back to Shape,
     * matching the type that link checked.
     */
    private static android.graphics.drawable.shapes.Shape invokeClone(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "clone", shapeToShapeType(), cloneHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (android.graphics.drawable.shapes.Shape) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static java.lang.invoke.MethodType shapeToShapeType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class};
        return java.lang.invoke.MethodType.methodType(android.graphics.drawable.shapes.Shape.class, parameters);
    }
    /**
     * Cell 16 caches the handle to the private clone body that calls super.clone.
     */
    private static java.lang.invoke.MethodHandle cloneHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, cloneHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(16, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle cloneHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        return lookup.findSpecial(android.graphics.drawable.shapes.Shape.class, "$$robo$$android_graphics_drawable_shapes_Shape$clone", noArgShapeType(), android.graphics.drawable.shapes.Shape.class);
    }
    private static java.lang.invoke.MethodType noArgShapeType() {
        java.lang.Class[] parameters = new java.lang.Class[]{};
        return java.lang.invoke.MethodType.methodType(android.graphics.drawable.shapes.Shape.class, parameters);
    }
    /**
     * Unlike the method sites, this one uses the bootstrapInit handle from cell 18 and passes only
     * lookup, name and type, with no target handle and no trailing int.
     */
    private static java.lang.Object invokeInit(android.graphics.drawable.shapes.Shape instance) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.link(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", shapeToObjectType()), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            // Its result becomes __robo_data__ through $$robo$init.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Cell 18 caches the bootstrapInit handle. Failures are converted and stored in the same way
     * as for the other handles.
     */
    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, initHandleLink(), null);
            } catch (java.lang.ReflectiveOperationException thrown) {
                linked = Linkage.keep(18, null, Linkage.failure(thrown));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodHandle initHandleLink() throws java.lang.ReflectiveOperationException {
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        // A three-parameter bootstrap, so its type comes from initBootstrapType rather than
        // bootstrapType.
        return lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType shapeToObjectType() {
        java.lang.Class[] parameters = new java.lang.Class[]{android.graphics.drawable.shapes.Shape.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    /**
     * Caches each linked call site and method handle, or the error met while linking it, in its own cell.
     */
    private static final class Linkage {
        /**
         * Nineteen cells, indexes 0 to 18, and each is read and written by exactly one helper in
         * Shape. Adding another linked member needs a new index and a larger array.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<android.graphics.drawable.shapes.Shape.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(19);
        /**
         * Every stored Linkage has either a value or an error; the other one is passed as null.
         */
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value_, java.lang.LinkageError error_) {
            value = value_;
            error = error_;
        }
        /**
         * compareAndSet fills only an empty cell, so when threads race, the first stored Linkage
         * wins. Re-reading the cell then gives every caller that same one, and a loser's newly
         * linked value or error is dropped.
         */
        static android.graphics.drawable.shapes.Shape.Linkage keep(int cell, java.lang.Object value_, java.lang.LinkageError error_) {
            cells.compareAndSet(cell, null, new Linkage(value_, error_));
            return cells.get(cell);
        }
        /**
         * Throws the stored error instance itself, not a new one, on every call after a failed
         * link.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes the bootstrap with the pieces spread as its arguments. In every call above,
         * pieces[2] is the call-site MethodType, and the target must equal it exactly for the
         * later invokeExact to work; for getWidth, for example, that is (Shape)float.
         */
        static java.lang.Object link(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... pieces) {
            try {
                final java.lang.Object made = bootstrap.invokeWithArguments(pieces);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(pieces[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... pieces) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) pieces[2]).invoke(bootstrap.invokeWithArguments(pieces));
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError already set as the cause is returned as it is. Otherwise the error type
         * follows the exception's class, with later checks winning and
         * IncompatibleClassChangeError as the fallback. Example: NoSuchMethodException("x") with
         * no cause becomes NoSuchMethodError("x"), whose cause is that exception.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error_) {
            if (error_.getCause() instanceof java.lang.LinkageError) {
                return ((java.lang.LinkageError) error_.getCause());
            }
            java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(error_.getMessage());
            if (error_ instanceof java.lang.IllegalAccessException) {
                linkageError = new java.lang.IllegalAccessError(error_.getMessage());
            }
            if (error_ instanceof java.lang.NoSuchMethodException) {
                linkageError = new java.lang.NoSuchMethodError(error_.getMessage());
            }
            if (error_ instanceof java.lang.NoSuchFieldException) {
                linkageError = new java.lang.NoSuchFieldError(error_.getMessage());
            }
            // Uses the exception's own cause when there is one, so the underlying failure is the
            // one chained.
            final java.lang.Throwable cause = error_.getCause() == null ? error_ : error_.getCause();
            linkageError.initCause(cause);
            return linkageError;
        }
        /**
         * T is inferred at each call site as an unchecked type, so the unchecked cast lets the
         * original Throwable be rethrown unchanged. The method never returns; its RuntimeException
         * return type only allows callers to write throw pass(...).
         */
        static <T extends java.lang.Throwable > java.lang.RuntimeException pass(java.lang.Throwable error_) throws T {
            throw (T) error_;
        }
    }
}
