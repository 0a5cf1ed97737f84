/*
 * Lays out child views at fixed pixel positions: each child's LayoutParams carries an x and y
 * offset. Measuring sizes the layout to the furthest right and bottom child edges plus padding,
 * and layout places each visible child at the padding plus its offset, at its measured size. Every
 * constructor and overridden entry point calls a static helper. On first use, that helper links a
 * CallSite through Robolectric's InvokeDynamicSupport bootstrap, handing it a handle to the
 * matching private $$robo$$ method, and then calls the site's target with invokeExact. Call sites,
 * method handles and linking errors share one Linkage table of 36 cells: indices 0 to 24 belong to
 * the layout and 25 to 35 to LayoutParams.
 */
package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A layout that arranges its children at specific locations. The child's
 * location is defined by the x and y attributes in the
 * AbsoluteLayout_Layout attributes. These coordinates are relative to the
 * top left corner of the AbsoluteLayout, offset by its padding.
 */
@Deprecated
@RemoteViews.RemoteView
public class AbsoluteLayout extends ViewGroup implements ShadowedObject {
    /**
     * Per-object value made by createRoboData and set once by $$robo$init. It is returned by
     * $$robo$getData, and being transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Chains through the two-, three- and four-argument constructors first, so one call here runs
     * invokeConstructor four times, innermost first: the four-argument overload, then three, then
     * two, then this one-argument overload.
     */
    public AbsoluteLayout(Context context) {
        this(context, null);
        // The chained four-argument constructor has already set __robo_data__, so this call finds
        // the field non-null and does nothing.
        $$robo$init();
        invokeConstructor(this, context);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        $$robo$init();
        invokeConstructor(this, context, attrs);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        $$robo$init();
        invokeConstructor(this, context, attrs, defStyleAttr);
    }

    public AbsoluteLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Java requires super first. $$robo$init follows at once so the per-object data exists
        // before invokeConstructor reaches the linked body.
        super(context, attrs, defStyleAttr, defStyleRes);
        $$robo$init();
        invokeConstructor(this, context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Goes through cells 9 (site) and 10 (handle) to the $$robo$$ onMeasure body.
        callOnMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Goes through cells 11 and 12 to the body that returns WRAP_CONTENT params at position
        // (0, 0).
        return callGenerateDefaultLayoutParams(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Goes through cells 13 and 14 to the $$robo$$ onLayout body, which places each child.
        callOnLayout(this, changed, l, t, r, b);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Goes through cells 15 and 16 to the body that builds LayoutParams from XML attributes,
        // using this layout's context.
        return callGenerateLayoutParams(this, attrs);
    }

    // Override to allow type-checking of LayoutParams.
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Goes through cells 17 and 18 to an instanceof test against AbsoluteLayout.LayoutParams.
        return callCheckLayoutParams(this, p);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Goes through cells 19 and 20. The overload is chosen by the static type of p, so this
        // reaches the copying body, not the AttributeSet one.
        return callGenerateLayoutParams(this, p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Goes through cells 21 and 22 to a body that always answers false.
        return callShouldDelayChildPressedState(this);
    }

    /**
     * Implicitly runs ViewGroup's no-argument constructor and sets up the per-object data, but
     * calls no invokeConstructor, so no linked constructor body runs.
     */
    public AbsoluteLayout() {
        $$robo$init();
    }

    /**
     * Per-child layout information associated with AbsoluteLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams implements ShadowedObject {
        /**
         * Per-object value from createRoboData, set once by $$robo$init and returned by
         * $$robo$getData. Being transient keeps it out of Java serialization.
         */
        public transient Object __robo_data__;
        /**
         * The horizontal, or X, location of the child within the view group.
         */
        public int x;
        /**
         * The vertical, or Y, location of the child within the view group.
         */
        public int y;

        /**
         * Creates a new set of layout parameters with the specified values.
         *
         * @param width  Width of the view, in pixels or one of the special
         *               values {@link #FILL_PARENT} and {@link #WRAP_CONTENT}.
         * @param height Height of the view, in pixels or one of the special
         *               values {@link #FILL_PARENT} and {@link #WRAP_CONTENT}.
         * @param x      the X location of the child
         * @param y      the Y location of the child
         */
        public LayoutParams(int width, int height, int x, int y) {
            // Width and height are stored by the superclass. x and y are assigned only by the
            // linked $$robo$$ body that invokeConstructor reaches below.
            super(width, height);
            $$robo$init();
            invokeConstructor(this, width, height, x, y);
        }

        /**
         * Creates a new set of layout parameters from the supplied attributes.
         *
         * @param c     the application environment
         * @param attrs the set of attributes from which to extract the layout
         *              parameters values
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            // The superclass reads width and height from attrs. x and y are read by the linked
            // $$robo$$ body, which takes layout_x and layout_y from the same attrs.
            super(c, attrs);
            $$robo$init();
            invokeConstructor(this, c, attrs);
        }

        /**
         * Copy constructor. Clones the width and height values of the source.
         *
         * @param source The layout params to copy from.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            // The $$robo$$ body this overload links to is empty, so it reads neither x nor y from
            // source, even when source is an AbsoluteLayout.LayoutParams. Both keep Java's default
            // of 0.
            super(source);
            $$robo$init();
            invokeConstructor(this, source);
        }

        // Debugging
        @Override
        public String debug(String output) {
            // Goes through cells 32 and 33 to the $$robo$$ debug body, which appends this object's
            // fields to output.
            return callDebug(this, output);
        }

        /**
         * Zero width and height with x and y at their default of 0. No linked constructor body
         * runs.
         */
        public LayoutParams() {
            super(0, 0);
            $$robo$init();
        }

        private void __constructor__(int width, int height, int x, int y) {
            $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(width, height, x, y);
        }

        private void $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(int width, int height, int x,
                int y) {
            // Stores the offsets as given, with no range check. A negative x or y is kept and
            // later places the child left of, or above, the padded origin.
            this.x = x;
            this.y = y;
        }

        private void __constructor__(Context c, AttributeSet attrs) {
            $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(c, attrs);
        }

        private void $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(Context c, AttributeSet attrs) {
            // Resolves attrs against the AbsoluteLayout_Layout styleable. The two index constants
            // read below select entries within that resolved array.
            TypedArray a = c.obtainStyledAttributes(attrs,
                    com.android.internal.R.styleable.AbsoluteLayout_Layout);

            // Converts the dimension to whole pixels and falls back to 0 when the attribute is
            // absent. For example, layout_x="10dp" at a density of 2 gives x = 20.
            x = a.getDimensionPixelOffset(
                    com.android.internal.R.styleable.AbsoluteLayout_Layout_layout_x, 0);
            y = a.getDimensionPixelOffset(
                    com.android.internal.R.styleable.AbsoluteLayout_Layout_layout_y, 0);

            // Hands the TypedArray back for reuse. It must come after both reads, and a must not
            // be touched afterwards.
            a.recycle();
        }

        private void __constructor__(ViewGroup.LayoutParams source) {
            $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(source);
        }

        private void $$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__(ViewGroup.LayoutParams source) {
        }

        private final String $$robo$$android_widget_AbsoluteLayout_LayoutParams$debug(String output) {
            // For example, with width 100, height 50, x 10 and y 20 and an empty output, this
            // yields "Absolute.LayoutParams={width=100, height=50 x=10 y=20}". Note there is no
            // comma before x.
            return output + "Absolute.LayoutParams={width="
                    + sizeToString(width) + ", height=" + sizeToString(height)
                    + " x=" + x + " y=" + y + "}";
        }

        @Override
        protected void $$robo$init() {
            // The null guard makes createRoboData run at most once per object, even if more than
            // one constructor path calls this.
            if (this.__robo_data__ == null) {
                this.__robo_data__ = createRoboData(this);
            }
        }

        @Override
        public Object $$robo$getData() {
            return this.__robo_data__;
        }

        private static void invokeConstructor(AbsoluteLayout.LayoutParams instance, int width, int height, int x,
                int y) {
            // Reads cell 25. If it is empty, this builds the site from the bootstrap handle, this
            // class's lookup, the name "__constructor__", the site type and the target handle,
            // with the trailing 0 filling the bootstrap's int parameter. A stored LinkageError
            // coming from bootstrapHandle() or the target-handle helper is caught below and cached
            // here as well.
            Linkage linked = Linkage.cells.get(25);
            if (linked == null) {
                try {
                    linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            __constructor__siteTypeSizeAndPosition(), sizeAndPositionConstructorHandle(), 0), null);
                } catch (LinkageError error) {
                    // Caches the failure, so every later call rethrows this same error through
                    // get() instead of trying to link again.
                    linked = Linkage.keep(25, null, error);
                }
            }
            // invokeExact needs the call's static type, (LayoutParams, int, int, int, int)
            // returning void, to equal the target's type exactly. Linkage.site has already checked
            // the target against that site type.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(instance, width, height, x, y);
            } catch (Throwable thrown) {
                // Rethrows whatever the target threw, including checked exceptions, unchanged. The
                // throw keyword only satisfies the compiler, since pass never returns.
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Cell 26 holds this class's own handle to InvokeDynamicSupport.bootstrap, separate
            // from the outer class's cell 1. Reflection failures are turned into a LinkageError by
            // failure before being cached.
            Linkage linked = Linkage.cells.get(26);
            if (linked == null) {
                try {
                    linked = Linkage.keep(26, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(26, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(26, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapMethodType() {
            // Parameter order (Lookup, String, MethodType, MethodHandle, int) must match the order
            // of the arguments that Linkage.site passes after the bootstrap handle.
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
        }

        private static MethodType __constructor__siteTypeSizeAndPosition() {
            // The receiver comes first, followed by width, height, x and y. Linkage.site compares
            // the linked target's type with this one.
            return MethodType.methodType(Void.TYPE, AbsoluteLayout.LayoutParams.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
        }

        private static MethodHandle sizeAndPositionConstructorHandle() {
            Linkage linked = Linkage.cells.get(27);
            if (linked == null) {
                try {
                    // findSpecial with LayoutParams as the caller reaches the private method
                    // without virtual dispatch and adds the receiver as the first parameter. The
                    // handle's type therefore equals the site type above.
                    linked = Linkage.keep(27, MethodHandles.lookup().findSpecial(AbsoluteLayout.LayoutParams.class, "$$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__", methodTypeSizeAndPosition(), AbsoluteLayout.LayoutParams.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(27, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(27, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType methodTypeSizeAndPosition() {
            // Leaves out the receiver, which findSpecial adds back.
            return MethodType.methodType(Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
        }

        private static void invokeConstructor(AbsoluteLayout.LayoutParams instance, Context context, AttributeSet attrs) {
            // Same pattern as the size-and-position overload, using cell 28 for the site and cell
            // 29 for the target handle.
            Linkage linked = Linkage.cells.get(28);
            if (linked == null) {
                try {
                    linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            __constructor__siteTypeContextAttributeSet(), contextAttributeSetConstructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(28, null, error);
                }
            }
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType __constructor__siteTypeContextAttributeSet() {
            // The receiver is followed by Context and AttributeSet. This must equal the target
            // type that findSpecial yields.
            return MethodType.methodType(Void.TYPE, AbsoluteLayout.LayoutParams.class, Context.class, AttributeSet.class);
        }

        private static MethodHandle contextAttributeSetConstructorHandle() {
            Linkage linked = Linkage.cells.get(29);
            if (linked == null) {
                try {
                    // Looks up the $$robo$$ overload taking (Context, AttributeSet). The method
                    // type alone separates it from the other two constructor bodies of the same
                    // name.
                    linked = Linkage.keep(29, MethodHandles.lookup().findSpecial(AbsoluteLayout.LayoutParams.class, "$$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__", methodTypeContextAttributeSet(), AbsoluteLayout.LayoutParams.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(29, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(29, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType methodTypeContextAttributeSet() {
            return MethodType.methodType(Void.TYPE, Context.class, AttributeSet.class);
        }

        private static void invokeConstructor(AbsoluteLayout.LayoutParams instance, ViewGroup.LayoutParams source) {
            // Uses cell 30 for the site and cell 31 for the handle to the copying body.
            Linkage linked = Linkage.cells.get(30);
            if (linked == null) {
                try {
                    linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                            __constructor__siteTypeSource(), sourceConstructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(30, null, error);
                }
            }
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(instance, source);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType __constructor__siteTypeSource() {
            // Declared on ViewGroup.LayoutParams, so any params subtype passed in matches this
            // exact type once the call's static type is ViewGroup.LayoutParams.
            return MethodType.methodType(Void.TYPE, AbsoluteLayout.LayoutParams.class, ViewGroup.LayoutParams.class);
        }

        private static MethodHandle sourceConstructorHandle() {
            Linkage linked = Linkage.cells.get(31);
            if (linked == null) {
                try {
                    linked = Linkage.keep(31, MethodHandles.lookup().findSpecial(AbsoluteLayout.LayoutParams.class, "$$robo$$android_widget_AbsoluteLayout_LayoutParams$__constructor__", methodTypeSource(), AbsoluteLayout.LayoutParams.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(31, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(31, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType methodTypeSource() {
            return MethodType.methodType(Void.TYPE, ViewGroup.LayoutParams.class);
        }

        private static String callDebug(AbsoluteLayout.LayoutParams instance, String output) {
            // Cells 32 and 33 hold the debug site and handle.
            Linkage linked = Linkage.cells.get(32);
            if (linked == null) {
                try {
                    linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "debug",
                            debugSiteType(), debugHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(32, null, error);
                }
            }
            try {
                // The (String) cast is part of the invokeExact call type and must match the String
                // return in debugSiteType. A different cast would fail with
                // WrongMethodTypeException.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance, output);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodType debugSiteType() {
            return MethodType.methodType(String.class, AbsoluteLayout.LayoutParams.class, String.class);
        }

        private static MethodHandle debugHandle() {
            Linkage linked = Linkage.cells.get(33);
            if (linked == null) {
                try {
                    linked = Linkage.keep(33, MethodHandles.lookup().findSpecial(AbsoluteLayout.LayoutParams.class, "$$robo$$android_widget_AbsoluteLayout_LayoutParams$debug", debugMethodType(), AbsoluteLayout.LayoutParams.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(33, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(33, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType debugMethodType() {
            return MethodType.methodType(String.class, String.class);
        }

        private static Object createRoboData(AbsoluteLayout.LayoutParams instance) {
            // Cell 34 holds a site from bootstrapInit, linked under the name "initializing" with
            // only a lookup, a name and a type, with no target handle. Its target turns the
            // instance into the per-object data value.
            Linkage linked = Linkage.cells.get(34);
            if (linked == null) {
                try {
                    linked = Linkage.keep(34, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                            initializingSiteType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(34, null, error);
                }
            }
            try {
                return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        private static MethodHandle bootstrapInitHandle() {
            // Cell 35 caches the handle to InvokeDynamicSupport.bootstrapInit, found the same way
            // as the main bootstrap handle.
            Linkage linked = Linkage.cells.get(35);
            if (linked == null) {
                try {
                    linked = Linkage.keep(35, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitMethodType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(35, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(35, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapInitMethodType() {
            // The three-parameter bootstrap type matches the three arguments createRoboData
            // passes, so array[2] inside Linkage.site is still the site type.
            return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        }

        private static MethodType initializingSiteType() {
            // Takes the instance and returns Object, matching the (Object) cast in createRoboData.
            return MethodType.methodType(Object.class, AbsoluteLayout.LayoutParams.class);
        }
    }

    private void __constructor__(final Context context) {
        $$robo$$android_widget_AbsoluteLayout$__constructor__(context);
    }

    /**
     * Does nothing. The ViewGroup constructor, already run through super, has done all of the
     * layout's setup, and the other three bodies below are empty in the same way.
     */
    private void $$robo$$android_widget_AbsoluteLayout$__constructor__(Context context) {
    }

    private void __constructor__(final Context context, final AttributeSet set) {
        $$robo$$android_widget_AbsoluteLayout$__constructor__(context, set);
    }

    private void $$robo$$android_widget_AbsoluteLayout$__constructor__(Context context, AttributeSet attrs) {
    }

    private void __constructor__(final Context context, final AttributeSet set, final int defStyleAttr) {
        $$robo$$android_widget_AbsoluteLayout$__constructor__(context, set, defStyleAttr);
    }

    private void $$robo$$android_widget_AbsoluteLayout$__constructor__(Context context, AttributeSet attrs, int defStyleAttr) {
    }

    private void __constructor__(final Context context, final AttributeSet set, final int defStyleAttr, final int defStyleRes) {
        $$robo$$android_widget_AbsoluteLayout$__constructor__(context, set, defStyleAttr, defStyleRes);
    }

    private void $$robo$$android_widget_AbsoluteLayout$__constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    }

    /**
     * Sizes the layout to hold every visible child at its offset. For example, a child at x=10
     * measuring 50 wide and another at x=100 measuring 20 wide give extents of 60 and 120, so
     * maxWidth is 120. With left and right padding of 8 each, that becomes 136 before the minimum
     * and the spec are applied.
     */
    private final void $$robo$$android_widget_AbsoluteLayout$onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;

        // Find out how big everyone wants to be
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Find rightmost and bottom-most child
        for (int i = 0; i < count; i++) {
            // Skips GONE children. INVISIBLE ones still count toward the size.
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childRight;
                int childBottom;

                // The cast assumes each child's params are AbsoluteLayout.LayoutParams.
                // ViewGroup's checkLayoutParams and generateLayoutParams keep that true for
                // children it adds, and anything else throws ClassCastException here.
                LayoutParams lp
                        = (LayoutParams) child.getLayoutParams();

                // The right edge is the offset plus the measured width, measured before padding.
                // The padding is added once, to the total, below.
                childRight = lp.x + child.getMeasuredWidth();
                childBottom = lp.y + child.getMeasuredHeight();

                // The maximum starts at 0, so children placed wholly at negative offsets never
                // shrink the size below zero.
                maxWidth = Math.max(maxWidth, childRight);
                maxHeight = Math.max(maxHeight, childBottom);
            }
        }

        // Account for padding too
        maxWidth += mPaddingLeft + mPaddingRight;
        // Adding both sides' padding leaves room for the padded origin used in onLayout, plus
        // matching space on the far side.
        maxHeight += mPaddingTop + mPaddingBottom;

        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        // getSuggestedMinimum* covers the minimum size and the background's minimum, whichever is
        // larger.
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // resolveSizeAndState applies the spec. With EXACTLY, the spec size wins. With AT_MOST 100
        // and a wanted width of 136, the result is 100 with MEASURED_STATE_TOO_SMALL set. No child
        // state is merged because 0 is passed.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
                resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    private final ViewGroup.LayoutParams $$robo$$android_widget_AbsoluteLayout$generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    /**
     * Ignores changed, l, t, r and b. Positions are computed in the layout's own coordinates from
     * padding and each child's offset.
     */
    private final void $$robo$$android_widget_AbsoluteLayout$onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp =
                        (LayoutParams) child.getLayoutParams();

                // For example, paddingLeft 8 with x=10 puts the child's left edge at 18. A
                // measured width of 50 puts its right edge at 68.
                int childLeft = mPaddingLeft + lp.x;
                int childTop = mPaddingTop + lp.y;
                // Uses the measured sizes, so onMeasure must have run on this child first. The
                // child is never clipped or resized to fit the layout.
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }

    private final ViewGroup.LayoutParams $$robo$$android_widget_AbsoluteLayout$generateLayoutParams(AttributeSet attrs) {
        // Uses this layout's context to resolve the layout_x and layout_y dimensions inside the
        // LayoutParams constructor.
        return new LayoutParams(this.getContext(), attrs);
    }

    private final boolean $$robo$$android_widget_AbsoluteLayout$checkLayoutParams(ViewGroup.LayoutParams p) {
        // Also false for null, so ViewGroup replaces null or foreign params through
        // generateLayoutParams(p).
        return p instanceof LayoutParams;
    }

    private final ViewGroup.LayoutParams $$robo$$android_widget_AbsoluteLayout$generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps p's width and height. x and y come out as 0, as the copy constructor leaves them.
        return new LayoutParams(p);
    }

    private final boolean $$robo$$android_widget_AbsoluteLayout$shouldDelayChildPressedState() {
        // Returning false lets children show their pressed state without the delay used for
        // scrolling containers.
        return false;
    }

    @Override
    protected void $$robo$init() {
        // The null guard matters for the layout: the chained constructors call this up to four
        // times, but createRoboData runs only on the first call.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = createRoboData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Each call site and method handle is linked on first use and cached in its own cell.
    private static void invokeConstructor(AbsoluteLayout instance, Context context) {
        // Reads cell 0. If it is empty, this builds the site from the bootstrap handle, this
        // class's lookup, the name "__constructor__", the site type and the target handle, with
        // the trailing 0 filling the bootstrap's int parameter. A stored LinkageError from either
        // helper call is caught below and cached in cell 0 as well.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        __constructor__siteTypeContext(), contextConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Caches the failure so later calls rethrow it through get(). Errors that are not
                // LinkageErrors are not cached, so a later call tries to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, context);
        } catch (Throwable thrown) {
            // Rethrows unchanged, even checked throwables. pass never returns, so the throw only
            // satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which every site in the layout class except
        // createRoboData shares.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        // Must list the parameters in the order Linkage.site passes them: lookup, name, site type,
        // target handle, int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType __constructor__siteTypeContext() {
        // The receiver is followed by Context. invokeExact at the call requires exactly these
        // static types.
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Context.class);
    }

    private static MethodHandle contextConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with AbsoluteLayout as the caller reaches the private body directly
                // and adds the receiver parameter, so the handle's type equals the site type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$__constructor__", methodTypeContext(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType methodTypeContext() {
        return MethodType.methodType(Void.TYPE, Context.class);
    }

    private static void invokeConstructor(AbsoluteLayout instance, Context context, AttributeSet attrs) {
        // Cells 3 and 4 hold the site and handle for the (Context, AttributeSet) constructor.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        __constructor__siteTypeContextAttributeSet(), contextAttributeSetConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType __constructor__siteTypeContextAttributeSet() {
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Context.class, AttributeSet.class);
    }

    private static MethodHandle contextAttributeSetConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$__constructor__", methodTypeContextAttributeSet(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType methodTypeContextAttributeSet() {
        return MethodType.methodType(Void.TYPE, Context.class, AttributeSet.class);
    }

    private static void invokeConstructor(AbsoluteLayout instance, Context context, AttributeSet attrs, int defStyleAttr) {
        // Cells 5 and 6 hold the site and handle for the constructor that adds defStyleAttr.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        __constructor__siteTypeContextAttributeSetInt(), contextAttributeSetIntConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs, defStyleAttr);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType __constructor__siteTypeContextAttributeSetInt() {
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Context.class, AttributeSet.class, Integer.TYPE);
    }

    private static MethodHandle contextAttributeSetIntConstructorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$__constructor__", methodTypeContextAttributeSetInt(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType methodTypeContextAttributeSetInt() {
        return MethodType.methodType(Void.TYPE, Context.class, AttributeSet.class, Integer.TYPE);
    }

    private static void invokeConstructor(AbsoluteLayout instance, Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Cells 7 and 8 hold the site and handle for the four-argument constructor, the first one
        // to run in any chain.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        __constructor__siteTypeContextAttributeSetIntInt(), contextAttributeSetIntIntConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, context, attrs, defStyleAttr, defStyleRes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType __constructor__siteTypeContextAttributeSetIntInt() {
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Context.class, AttributeSet.class, Integer.TYPE, Integer.TYPE);
    }

    private static MethodHandle contextAttributeSetIntIntConstructorHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$__constructor__", methodTypeContextAttributeSetIntInt(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType methodTypeContextAttributeSetIntInt() {
        return MethodType.methodType(Void.TYPE, Context.class, AttributeSet.class, Integer.TYPE, Integer.TYPE);
    }

    private static void callOnMeasure(AbsoluteLayout instance, int widthMeasureSpec, int heightMeasureSpec) {
        // Cells 9 and 10. The site type adds the receiver before the two measure specs.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onMeasure",
                        onMeasureSiteType(), onMeasureHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, widthMeasureSpec, heightMeasureSpec);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onMeasureSiteType() {
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Integer.TYPE, Integer.TYPE);
    }

    private static MethodHandle onMeasureHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$onMeasure", onMeasureMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onMeasureMethodType() {
        return MethodType.methodType(Void.TYPE, Integer.TYPE, Integer.TYPE);
    }

    private static ViewGroup.LayoutParams callGenerateDefaultLayoutParams(AbsoluteLayout instance) {
        // Cells 11 and 12. The (ViewGroup.LayoutParams) cast at the call sets the return type
        // invokeExact checks.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "generateDefaultLayoutParams",
                        generateDefaultLayoutParamsSiteType(), generateDefaultLayoutParamsHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (ViewGroup.LayoutParams) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType generateDefaultLayoutParamsSiteType() {
        return MethodType.methodType(ViewGroup.LayoutParams.class, AbsoluteLayout.class);
    }

    private static MethodHandle generateDefaultLayoutParamsHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$generateDefaultLayoutParams", generateDefaultLayoutParamsMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType generateDefaultLayoutParamsMethodType() {
        // An empty parameter array gives a no-argument type returning ViewGroup.LayoutParams.
        // findSpecial then adds the receiver.
        return MethodType.methodType(ViewGroup.LayoutParams.class, new Class[0]);
    }

    private static void callOnLayout(AbsoluteLayout instance, boolean changed, int l, int t, int r, int b) {
        // Cells 13 and 14. The boolean and four ints must keep their exact primitive types for
        // invokeExact.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLayout",
                        onLayoutSiteType(), onLayoutHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, changed, l, t, r, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onLayoutSiteType() {
        return MethodType.methodType(Void.TYPE, AbsoluteLayout.class, Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
    }

    private static MethodHandle onLayoutHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$onLayout", onLayoutMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onLayoutMethodType() {
        return MethodType.methodType(Void.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
    }

    private static ViewGroup.LayoutParams callGenerateLayoutParams(AbsoluteLayout instance, AttributeSet attrs) {
        // Cells 15 and 16, for the AttributeSet overload. Its method type is what tells it apart
        // from the same-named overload in cells 19 and 20.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "generateLayoutParams",
                        generateLayoutParamsAttrsSiteType(), generateLayoutParamsAttrsHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (ViewGroup.LayoutParams) ((CallSite) linked.get()).getTarget().invokeExact(instance, attrs);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType generateLayoutParamsAttrsSiteType() {
        return MethodType.methodType(ViewGroup.LayoutParams.class, AbsoluteLayout.class, AttributeSet.class);
    }

    private static MethodHandle generateLayoutParamsAttrsHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$generateLayoutParams", generateLayoutParamsAttrsMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType generateLayoutParamsAttrsMethodType() {
        return MethodType.methodType(ViewGroup.LayoutParams.class, AttributeSet.class);
    }

    private static boolean callCheckLayoutParams(AbsoluteLayout instance, ViewGroup.LayoutParams params) {
        // Cells 17 and 18. The (boolean) cast makes the call type return a primitive boolean,
        // matching Boolean.TYPE in the site type.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "checkLayoutParams",
                        checkLayoutParamsSiteType(), checkLayoutParamsHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, params);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType checkLayoutParamsSiteType() {
        return MethodType.methodType(Boolean.TYPE, AbsoluteLayout.class, ViewGroup.LayoutParams.class);
    }

    private static MethodHandle checkLayoutParamsHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$checkLayoutParams", checkLayoutParamsMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(18, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType checkLayoutParamsMethodType() {
        return MethodType.methodType(Boolean.TYPE, ViewGroup.LayoutParams.class);
    }

    private static ViewGroup.LayoutParams callGenerateLayoutParams(AbsoluteLayout instance, ViewGroup.LayoutParams params) {
        // Cells 19 and 20, for the ViewGroup.LayoutParams overload.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "generateLayoutParams",
                        generateLayoutParamsParamsSiteType(), generateLayoutParamsParamsHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (ViewGroup.LayoutParams) ((CallSite) linked.get()).getTarget().invokeExact(instance, params);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType generateLayoutParamsParamsSiteType() {
        return MethodType.methodType(ViewGroup.LayoutParams.class, AbsoluteLayout.class, ViewGroup.LayoutParams.class);
    }

    private static MethodHandle generateLayoutParamsParamsHandle() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$generateLayoutParams", generateLayoutParamsParamsMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(20, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType generateLayoutParamsParamsMethodType() {
        return MethodType.methodType(ViewGroup.LayoutParams.class, ViewGroup.LayoutParams.class);
    }

    private static boolean callShouldDelayChildPressedState(AbsoluteLayout instance) {
        // Cells 21 and 22. This is a receiver-only site returning a primitive boolean.
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "shouldDelayChildPressedState",
                        shouldDelayChildPressedStateSiteType(), shouldDelayChildPressedStateHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType shouldDelayChildPressedStateSiteType() {
        return MethodType.methodType(Boolean.TYPE, AbsoluteLayout.class);
    }

    private static MethodHandle shouldDelayChildPressedStateHandle() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, MethodHandles.lookup().findSpecial(AbsoluteLayout.class, "$$robo$$android_widget_AbsoluteLayout$shouldDelayChildPressedState", shouldDelayChildPressedStateMethodType(), AbsoluteLayout.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(22, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType shouldDelayChildPressedStateMethodType() {
        return MethodType.methodType(Boolean.TYPE, new Class[0]);
    }

    private static Object createRoboData(AbsoluteLayout instance) {
        // Cell 23 holds the "initializing" site built from bootstrapInit, with no target handle
        // passed.
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                        initializingSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 24 caches the handle to InvokeDynamicSupport.bootstrapInit for the layout class.
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(24, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitMethodType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingSiteType() {
        return MethodType.methodType(Object.class, AbsoluteLayout.class);
    }

    // Holds a linked value or the error met while linking it; cells are set once.
    private static final class Linkage {
        /**
         * Shared by the layout and its nested LayoutParams, so their cell indices must never
         * overlap. Atomic access lets threads race to fill a cell without losing the first value
         * stored.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            // The size must exceed the highest index used, 35. A larger index would throw
            // IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<Linkage>(36);
        }

        /**
         * In every call shown, exactly one of value and error is non-null, which get relies on.
         */
        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int n, final Object value, final LinkageError linkageError) {
            // compareAndSet stores only into an empty cell. If two threads link at once, both get
            // back whichever Linkage landed first, and the loser's site is dropped.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, linkageError));
            return Linkage.cells.get(n);
        }

        /**
         * Expects the array to hold lookup, name, site type and then any extra arguments, the same
         * order as the bootstrap's parameters after the handle itself.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the site type. A target whose type differs would make every later
                // invokeExact fail, so the mismatch is reported while linking instead.
                if (!((CallSite) made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through as they are. The ClassCastException and
                // WrongMethodTypeException above are not Errors, so they land in the next catch
                // and become a BootstrapMethodError, a LinkageError that callers cache.
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        Object get() {
            // A failed link throws the same stored error on every call, never a fresh one.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Maps a reflection failure onto the matching linkage error. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already wrapped inside is returned directly instead of being wrapped
            // again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback for reflection failures not matched by
            // the three checks below.
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return linkageError;
        }

        /**
         * Throws t unchanged. Because T is erased, a checked throwable escapes without being
         * declared, and the RuntimeException return type lets callers write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
