/*
 * Defines an image button, an ImageView that makes itself focusable, tells the framework it does
 * not handle alpha itself, and reports its own class name to accessibility services. Each
 * constructor body and both overrides run through lazily linked java.lang.invoke call sites. These
 * sites come from InvokeDynamicSupport bootstrap methods and point at private $$robo$$ methods
 * that hold the real logic. Each constructor first sets up per-instance data through $$robo$init
 * and only then dispatches its body. Linked sites, method handles and linking failures are cached
 * in the shared static CallLinkage cells, indexed 0 to 14, so each is resolved at most once per
 * class.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Displays a button with an image (instead of text) that can be pressed or clicked by the user.
 */
@RemoteViews.RemoteView
public class ImageButton extends ImageView implements ShadowedObject {
    /**
     * Creates a new image button with default styling.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     */
    public ImageButton(Context context) {
      // Delegation runs the four-argument constructor first. For new ImageButton(ctx), the order
      // is super, then the bodies of the 4-, 3-, 2- and finally 1-argument constructors, each
      // dispatched through its own call site.
      this(context, null);
      // Initialize bookkeeping fields before invoking the constructor, so shadows can use them.
      $$robo$init();
      // Dispatches to the empty one-argument body. The focusable setup already ran in the
      // four-argument constructor reached through the chain.
      callConstructor1(this, context);
    }

    /**
     * Calls the matching private body directly, without going through the cached call site.
     */
    private void __constructor__(Context context) {
        $$robo$$android_widget_ImageButton$__constructor__(context);
    }

    /**
     * Creates a new image button with styling from the theme base attributes.
     *
     * @param context The Context the view is running in, through which it can access the current
     *                theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the image button.
     */
    public ImageButton(Context context, AttributeSet attrs) {
      // Passes the theme attribute imageButtonStyle as the default style, so themed button styling
      // applies when the XML gives none.
      this(context, attrs, com.android.internal.R.attr.imageButtonStyle);
      // Initialize bookkeeping fields before invoking the constructor, so shadows can use them.
      $$robo$init();
      // Here $$robo$init has already run inside the chained four-argument constructor, so the call
      // above only finds __robo_data__ set and returns.
      callConstructor2(this, context, attrs);
    }

    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$android_widget_ImageButton$__constructor__(context, attrs);
    }

    /**
     * Creates a new image button with styling from the theme base attributes and a style
     * resource.
     *
     * @param context  The Context the view is running in, through which it can access the current
     *                 theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the image button.
     * @param defStyle The default style to apply to this image button.
     */
    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
      // A defStyleRes of 0 supplies no fallback style resource, so only the theme attribute and
      // the XML attributes take effect.
      this(context, attrs, defStyle, /* defStyleRes= */ 0);
      // Initialize bookkeeping fields before invoking the constructor, so shadows can use them.
      $$robo$init();
      callConstructor3(this, context, attrs, defStyle);
    }

    private void __constructor__(Context context, AttributeSet attrs, int defStyle) {
        $$robo$$android_widget_ImageButton$__constructor__(context, attrs, defStyle);
    }

    /**
     * Creates a new image button with the given style attribute and style resource.
     *
     * @param context      The Context the view is running in, through which it can access the
     *                     current theme, resources, etc.
     * @param attrs        The attributes of the XML tag that is inflating the image button.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource that supplies defaults values for the view.
     * @param defStyleRes  A resource identifier of a style resource that supplies
     *                     default values for the view.
     */
    public ImageButton(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes
    ) {
      // Every public constructor except the no-argument one ends up here, so the superclass is set
      // up exactly once per instance before any body runs.
      super(context, attrs, defStyleAttr, defStyleRes);
      // Initialize bookkeeping fields before invoking the constructor, so shadows can use them.
      $$robo$init();
      // This is the first constructor body to run, and the only one whose target does any work.
      callConstructor4(this, context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Calls the four-argument body directly, skipping the call site and its cached link.
     */
    private void __constructor__(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes
    ) {
        $$robo$$android_widget_ImageButton$__constructor__(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The one-, two- and three-argument bodies are empty because all of their work happens through
     * delegation to the four-argument constructor.
     */
    private void $$robo$$android_widget_ImageButton$__constructor__(Context context) {}

    private void $$robo$$android_widget_ImageButton$__constructor__(Context context, AttributeSet attrs) {}

    private void $$robo$$android_widget_ImageButton$__constructor__(
        Context context, AttributeSet attrs, int defStyleAttr) {}

    /**
     * Target of the four-argument call site, reached through a handle found with findSpecial on
     * ImageButton.
     */
    private void $$robo$$android_widget_ImageButton$__constructor__(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      // Lets the button take focus by default, so it can be reached with keyboard or directional
      // navigation.
      setFocusable(true);
    }

    /**
     * Returning false tells the view system that this view does not apply the alpha itself, so the
     * framework applies it when drawing.
     */
    private final boolean $$robo$$android_widget_ImageButton$onSetAlpha(int alpha) { return false; }

    /**
     * Returns "android.widget.ImageButton", so accessibility services treat this view as a button
     * rather than as its ImageView parent.
     */
    private final CharSequence $$robo$$android_widget_ImageButton$getAccessibilityClassName() {
      return ImageButton.class.getName();
    }
    @Override
    protected boolean onSetAlpha(int alpha) {
        // Goes through the cached call site in cell 9 instead of calling the body directly, so
        // whatever target InvokeDynamicSupport installs decides the result.
        return callOnSetAlpha(this, alpha);
    }

    /**
     * Routed through the call site in cell 11, whose target defaults to the private body returning
     * this class's name.
     */
    @Override public CharSequence getAccessibilityClassName() {
        return callGetAccessibilityClassName(this);
    }

    /**
     * The null check makes $$robo$init idempotent, so the repeated calls from chained constructors
     * fetch the data only once, from the call site in cell 13. The field is transient, so Java
     * serialization skips it. The no-argument constructor only sets this data and dispatches no
     * constructor body.
     */
    public transient Object __robo_data__; @Override protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = callInitializing(this); } @Override public Object $$robo$getData() { return __robo_data__; }public ImageButton() { $$robo$init(); }

    private static void callConstructor1(ImageButton self, Context context) {
            // Cell 0 caches the linked site. If two threads link at once, keep returns the first
            // value stored. A LinkageError, including one cached by bootstrapHandle, is stored
            // too, so later calls rethrow the same error instead of retrying the link.
            CallLinkage linked = CallLinkage.cells.get(0); if (linked == null) try { linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType1(), constructorTarget1(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(0, null, error); }

            // invokeExact needs the target type to be exactly (ImageButton, Context)void. site has
            // already checked this against constructorSiteType1 at link time. Any Throwable from
            // the body is rethrown unchanged, checked ones included.
            try { (( (CallSite) linked.get()) .getTarget()) .invokeExact(self, context); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        private static MethodHandle bootstrapHandle() {
            // Shared by every non-init call site. A failed lookup becomes a LinkageError through
            // failure and is cached in cell 1, so later links see the same error.
            CallLinkage linked = CallLinkage.cells.get(1); if (linked == null) try { linked = CallLinkage.keep(1, MethodHandles.lookup() .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(1, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(1, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType bootstrapType() {
            Class <?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup .class, String.class, MethodType.class, MethodHandle.class, int.class
            };

            // Matches the bootstrap arguments: lookup, site name, site type, target handle, and an
            // int that every call here passes as 0.
            return MethodType.methodType(CallSite.class, parameters);
        }

        /**
         * The receiver comes first because a findSpecial handle takes the instance as its leading
         * argument.
         */
        private static MethodType constructorSiteType1() {
            Class <?>[] parameters = new Class<?>[] {
                ImageButton .class, Context.class
            };

            return MethodType.methodType(void.class, parameters);
        }

        private static MethodHandle constructorTarget1() {
            // findSpecial with ImageButton as the special caller calls the private body without
            // virtual dispatch. The resulting handle type is (ImageButton, Context)void, the same
            // as the site type.
            CallLinkage linked = CallLinkage.cells.get(2); if (linked == null) try { linked = CallLinkage.keep(2, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$__constructor__", constructorTargetType1(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(2, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(2, null, error); };

            return (MethodHandle) linked .get();
        }

        /**
         * Leaves out the receiver, which findSpecial adds to the front of the handle type.
         */
        private static MethodType constructorTargetType1() {
            Class <?>[] parameters = new Class<?>[] {Context .class};

            return MethodType.methodType(void.class, parameters);
        }

    private static void callConstructor2(ImageButton self, Context context, AttributeSet attrs) {
            // Same pattern as callConstructor1, using cell 3 for the site and cell 4 for its
            // target handle.
            CallLinkage linked = CallLinkage.cells .get(3); if (linked == null) try { linked = CallLinkage.keep(3, CallLinkage .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType2(), constructorTarget2(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(3, null, error); }

            try { (( (CallSite) linked.get()) .getTarget()) .invokeExact(self, context, attrs); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        /**
         * Must equal the target handle's full type, or site rejects the call site with
         * WrongMethodTypeException.
         */
        private static MethodType constructorSiteType2() {
            Class <?>[] parameters = new Class<?>[] {
                ImageButton .class, Context.class, AttributeSet.class
            };

            return MethodType.methodType(void.class, parameters);
        }

        private static MethodHandle constructorTarget2() {
            // Resolves the overload that takes (Context, AttributeSet), because the target type
            // tells apart the four bodies that share one name.
            CallLinkage linked = CallLinkage.cells.get(4); if (linked == null) try { linked = CallLinkage.keep(4, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$__constructor__", constructorTargetType2(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(4, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(4, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType constructorTargetType2() {
            Class <?>[] parameters = new Class<?>[] {
                Context .class, AttributeSet.class
            };

            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Same pattern, using cells 5 and 6. The int is the default style attribute passed down the
     * constructor chain.
     */
    private static void callConstructor3(
            ImageButton self, Context context,
            AttributeSet attrs, int defStyleAttr
        ) {
            CallLinkage linked = CallLinkage.cells .get(5); if (linked == null) try { linked = CallLinkage.keep(5, CallLinkage .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType3(), constructorTarget3(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(5, null, error); }

            try { (( (CallSite) linked.get()) .getTarget()) .invokeExact(self, context, attrs, defStyleAttr); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        private static MethodType constructorSiteType3() {
            Class <?>[] parameters = new Class<?>[] {
                ImageButton .class, Context.class, AttributeSet.class, int.class
            };

            return MethodType.methodType(void.class, parameters);
        }

        private static MethodHandle constructorTarget3() {
            // Picks the three-argument body by the type (Context, AttributeSet, int).
            CallLinkage linked = CallLinkage.cells.get(6); if (linked == null) try { linked = CallLinkage.keep(6, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$__constructor__", constructorTargetType3(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(6, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(6, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType constructorTargetType3() {
            Class <?>[] parameters = new Class<?>[] {
                Context .class, AttributeSet.class, int.class
            };

            return MethodType.methodType(void.class, parameters);
        }

    private static void callConstructor4(
            ImageButton self, Context context,
            AttributeSet attrs, int defStyleAttr, int defStyleRes
        ) {
            // Cells 7 and 8 hold this site and its target. This is the only constructor site whose
            // default target changes state, by calling setFocusable.
            CallLinkage linked = CallLinkage.cells .get(7); if (linked == null) try { linked = CallLinkage.keep(7, CallLinkage .site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType4(), constructorTarget4(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(7, null, error); }

            try { (( (CallSite) linked.get()) .getTarget()) .invokeExact(self, context, attrs, defStyleAttr, defStyleRes); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        /**
         * Both ints are declared as int.class, so the exact type match also holds for the
         * primitive parameters.
         */
        private static MethodType constructorSiteType4() {
            Class <?>[] parameters = new Class<?>[] {
                ImageButton .class, Context.class,
                AttributeSet.class, int.class, int.class
            };

            return MethodType.methodType(void.class, parameters);
        }

        private static MethodHandle constructorTarget4() {
            CallLinkage linked = CallLinkage.cells.get(8); if (linked == null) try { linked = CallLinkage.keep(8, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$__constructor__", constructorTargetType4(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(8, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(8, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType constructorTargetType4() {
            Class <?>[] parameters = new Class<?>[] {
                Context .class, AttributeSet.class, int.class, int.class
            };

            return MethodType.methodType(void.class, parameters);
        }

    private static boolean callOnSetAlpha(ImageButton self, int alpha) {
            // Uses cell 9 for the site and cell 10 for the handle to the alpha body. The site name
            // "onSetAlpha" is passed to the bootstrap method.
            CallLinkage linked = CallLinkage.cells.get(9); if (linked == null) try { linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSetAlpha", onSetAlphaSiteType(), onSetAlphaTarget(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(9, null, error); }

            // The (boolean) cast is needed for invokeExact to see a return type of boolean.
            // Without it the call would fail with WrongMethodTypeException.
            try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, alpha); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        private static MethodType onSetAlphaSiteType() {
            // The int parameter carries the requested alpha value through unchanged.
            Class <?>[] parameters = new Class<?>[] {ImageButton .class, int.class};

            return MethodType.methodType(boolean.class, parameters);
        }

        private static MethodHandle onSetAlphaTarget() {
            // Resolves the private body that returns false, by the type (int)boolean.
            CallLinkage linked = CallLinkage.cells .get(10); if (linked == null) try { linked = CallLinkage.keep(10, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$onSetAlpha", onSetAlphaTargetType(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(10, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(10, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType onSetAlphaTargetType() {
            Class <?>[] parameters = new Class<?>[] {int.class};

            return MethodType.methodType(boolean.class, parameters);
        }

    private static CharSequence callGetAccessibilityClassName(ImageButton self) {
            CallLinkage linked = CallLinkage.cells .get(11); if (linked == null) try { linked = CallLinkage.keep(11, CallLinkage .site(bootstrapHandle(), MethodHandles.lookup(), "getAccessibilityClassName", getAccessibilityClassNameSiteType(), getAccessibilityClassNameTarget(), 0), null); } catch (LinkageError error) { linked = CallLinkage.keep(11, null, error); }

            // The CharSequence cast fixes the symbolic return type for invokeExact so it matches
            // the site type (ImageButton)CharSequence.
            try { return (CharSequence) (( (CallSite) linked.get()) .getTarget()) .invokeExact(self); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        private static MethodType getAccessibilityClassNameSiteType() {
            Class <?>[] parameters = new Class<?>[] {ImageButton .class};

            return MethodType.methodType(CharSequence.class, parameters);
        }

        private static MethodHandle getAccessibilityClassNameTarget() {
            // Cell 12 caches the handle to the body that returns the class name.
            CallLinkage linked = CallLinkage.cells .get(12); if (linked == null) try { linked = CallLinkage.keep(12, MethodHandles.lookup() .findSpecial(ImageButton .class, "$$robo$$android_widget_ImageButton$getAccessibilityClassName", getAccessibilityClassNameTargetType(), ImageButton .class), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(12, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(12, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType getAccessibilityClassNameTargetType() {
            // An empty parameter array gives the type ()CharSequence, and findSpecial adds the
            // ImageButton receiver to the front.
            Class <?>[] parameters = new Class<?>[] {};

            return MethodType.methodType(CharSequence.class, parameters);
        }

    private static Object callInitializing(ImageButton self) {
            // This site uses bootstrapInit with only a lookup, a name and a type, so no target
            // handle is passed. site checks the result against initializingSiteType, which is
            // arguments[2].
            CallLinkage linked = CallLinkage.cells .get(13); if (linked == null) try { linked = CallLinkage.keep(13, CallLinkage .site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); } catch (LinkageError error) { linked = CallLinkage.keep(13, null, error); }

            // Whatever the linked target returns becomes __robo_data__, which $$robo$getData then
            // exposes.
            try { return (Object) (( (CallSite) linked.get()) .getTarget()) .invokeExact(self); }

            catch (Throwable thrown) { throw CallLinkage.pass(thrown); }
        }

        private static MethodHandle initBootstrapHandle() {
            // Cell 14 caches the init bootstrap handle, or a LinkageError if the lookup fails.
            CallLinkage linked = CallLinkage.cells.get(14); if (linked == null) try { linked = CallLinkage.keep(14, MethodHandles.lookup() .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException error) { linked = CallLinkage.keep(14, null, CallLinkage.failure(error)); } catch (LinkageError error) { linked = CallLinkage.keep(14, null, error); };

            return (MethodHandle) linked .get();
        }

        private static MethodType initBootstrapType() {
            // Three parameters, because the init bootstrap gets no target handle or int argument.
            Class <?>[] parameters = new Class<?>[] {MethodHandles.Lookup .class, String.class, MethodType.class};

            return MethodType.methodType(CallSite.class, parameters);
        }

        /**
         * The site takes the instance and returns an untyped data object.
         */
        private static MethodType initializingSiteType() {
            Class <?>[] parameters = new Class<?>[] {ImageButton .class};

            return MethodType.methodType(Object.class, parameters);
        }

    /**
     * Holds the link cache as fifteen atomic cells. keep uses compareAndSet, so a cell is written
     * once and stays fixed. get rethrows a stored error on every use. site invokes a bootstrap and
     * requires a CallSite whose target type equals arguments[2]. Errors pass through, and any
     * other Throwable is wrapped in BootstrapMethodError. constant requires a Lookup as the
     * bootstrap's first parameter and casts the result to the class in arguments[2]. failure maps
     * reflective exceptions to the matching LinkageError subtype. pass rethrows any Throwable
     * unchecked through a generic cast, and its RuntimeException return type lets callers write
     * throw pass(x).
     */
    private static final class CallLinkage { private static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(15); final Object value; final LinkageError error; CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; } private static CallLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallLinkage(value, error)); return cells.get(cell); } Object get() { if (error != null) throw error; return value; } private static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) { try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException(); return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } } private static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError(); return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); } } private static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause(); LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage()); error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; } @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; } }
}
