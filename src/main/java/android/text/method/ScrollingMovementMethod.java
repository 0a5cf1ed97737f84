/*
 * Provides a movement method that scrolls a TextView's content. Its key-action, touch and focus
 * handlers each lead to a private body that calls the matching scroll helper of BaseMovementMethod
 * or hands the event to Touch. The scrolling, touch, focus, constructor and getInstance entry
 * points do not call their bodies directly. Each goes through a static *Site method that, on first
 * use, builds a CallSite by invoking a Robolectric InvokeDynamicSupport bootstrap with the method
 * name, the call type and a handle to the private body, then invokes the site's target with
 * invokeExact. Sites, handles and link failures are cached in the shared Linkage.cells array at
 * fixed indices, so the first stored result is reused and a stored failure is rethrown on every
 * later call. Construction fills the per-instance __robo_data__ through its own init site before
 * running the constructor site.
 */
package android.text.method;

import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Besides the movement behaviour, implements ShadowedObject through $$robo$init and
 * $$robo$getData, which store and expose one per-instance data object.
 */
public class ScrollingMovementMethod extends BaseMovementMethod implements
    MovementMethod, ShadowedObject {
    /**
     * Shared instance handed out by getInstance; it stays null until the first getInstance call
     * creates it.
     */
    static private ScrollingMovementMethod sInstance;

    /**
     * Empty constructor body; the constructor reaches it only through constructorSite and the
     * handle cached in cell 2, so setup added here would run after __robo_data__ is filled.
     */
    private void $$robo$$android_text_method_ScrollingMovementMethod$__constructor__() {
    }

    /**
     * Calls the empty body directly, without going through any call site.
     */
    private void __constructor__() {
        $$robo$$android_text_method_ScrollingMovementMethod$__constructor__();
    }

    /**
     * Order matters: $$robo$init stores __robo_data__ before constructorSite links and runs the
     * body, so the data already exists when the site's target executes.
     */
    public ScrollingMovementMethod() {
        $$robo$init();
        constructorSite(this);
    }

    @Override
    protected boolean left(TextView widget, Spannable buffer) {
        // Goes through the call site in cell 3 instead of calling the body below, so the target
        // chosen by the bootstrap decides what runs, and its boolean is returned as is.
        return leftSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$left(TextView widget, Spannable buffer) {
        // Asks the BaseMovementMethod helper to scroll left by an amount of 1; its boolean says
        // whether the helper handled the action.
        return scrollLeft(widget, buffer, 1);
    }

    @Override
    protected boolean right(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 5; the result is whatever the linked target
        // returns.
        return rightSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$right(TextView widget, Spannable buffer) {
        // Scrolls right by an amount of 1 through the base-class helper.
        return scrollRight(widget, buffer, 1);
    }

    @Override
    protected boolean up(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 7.
        return upSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$up(TextView widget, Spannable buffer) {
        // Scrolls up by an amount of 1 through the base-class helper.
        return scrollUp(widget, buffer, 1);
    }

    @Override
    protected boolean down(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 9.
        return downSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$down(TextView widget, Spannable buffer) {
        // Scrolls down by an amount of 1 through the base-class helper.
        return scrollDown(widget, buffer, 1);
    }

    @Override
    protected boolean pageUp(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 11.
        return pageUpSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$pageUp(TextView widget, Spannable buffer) {
        // Page scrolling takes no amount; the base-class helper works out the page size from the
        // widget.
        return scrollPageUp(widget, buffer);
    }

    @Override
    protected boolean pageDown(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 13.
        return pageDownSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$pageDown(TextView widget, Spannable buffer) {
        return scrollPageDown(widget, buffer);
    }

    @Override
    protected boolean top(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 15; home also lands here, through its own site
        // first.
        return topSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$top(TextView widget, Spannable buffer) {
        return scrollTop(widget, buffer);
    }

    @Override
    protected boolean bottom(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 17; end also lands here, through its own site
        // first.
        return bottomSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$bottom(TextView widget, Spannable buffer) {
        return scrollBottom(widget, buffer);
    }

    @Override
    protected boolean lineStart(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 19.
        return lineStartSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$lineStart(TextView widget, Spannable buffer) {
        return scrollLineStart(widget, buffer);
    }

    @Override
    protected boolean lineEnd(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 21.
        return lineEndSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$lineEnd(TextView widget, Spannable buffer) {
        return scrollLineEnd(widget, buffer);
    }

    @Override
    protected boolean home(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 23.
        return homeSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$home(TextView widget, Spannable buffer) {
        // Calls the protected top method, not the top body, so a home action passes through two
        // call sites in turn: cell 23 for home, then cell 15 for top.
        return top(widget, buffer);
    }

    @Override
    protected boolean end(TextView widget, Spannable buffer) {
        // Routed through the call site in cell 25.
        return endSite(this, widget, buffer);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$end(TextView widget, Spannable buffer) {
        // Calls the protected bottom method, so an end action passes through cell 25 and then cell
        // 17.
        return bottom(widget, buffer);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        // Routed through the call site in cell 27, which has a four-argument type because of the
        // MotionEvent.
        return touchEventSite(this, widget, text, event);
    }

    private final boolean $$robo$$android_text_method_ScrollingMovementMethod$onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        // All touch handling is handed to Touch.onTouchEvent, and its boolean is returned as the
        // answer to whether the event was used.
        return Touch.onTouchEvent(widget, text, event);
    }

    @Override
    public void onTakeFocus(TextView widget, Spannable text, int dir) {
        // Routed through the call site in cell 29; nothing is returned because focus handling is
        // void.
        takeFocusSite(this, widget, text, dir);
    }

    private final void $$robo$$android_text_method_ScrollingMovementMethod$onTakeFocus(TextView widget, Spannable text, int dir) {
        // getLayout can be null when the widget has no layout yet; both branches check it, so
        // focus then causes no scroll at all.
        Layout layout = widget.getLayout();

        // Bit 2 of the direction scrolls to the top, bit 1 to the bottom.
        if (layout != null && (dir & 2) != 0) {
            widget.scrollTo(widget.getScrollX(), layout.getLineTop(0));
        }

        if (layout != null && (dir & 1) != 0) {
            // Total top and bottom padding is the height that text cannot use; the widget height
            // minus this is the visible text height.
            int padding = widget.getTotalPaddingTop() +
                          widget.getTotalPaddingBottom();
            int line = layout.getLineCount() - 1;

            // getLineTop(lineCount) is the bottom edge of the last line, and subtracting the
            // visible height puts that edge at the view's bottom. With 10 lines of 20 px,
            // getLineTop(10) is 200; height 120 minus padding 20 leaves 100, so y = 100. Text
            // shorter than the view gives a negative y, such as 40 - 100 = -60, passed to scrollTo
            // as is. When dir has both bits set (3), this scroll runs after the top scroll and
            // wins.
            widget.scrollTo(widget.getScrollX(),
                            layout.getLineTop(line + 1) -
                            (widget.getHeight() - padding));
        }
    }

    public static MovementMethod getInstance() {
        // Goes through the static call site in cell 31, which is linked with the static bootstrap
        // rather than the instance one.
        return getInstanceSite();
    }

    private static final MovementMethod $$robo$$android_text_method_ScrollingMovementMethod$getInstance() {
        // Creates the shared instance on the first call; later calls return the stored one.
        if (sInstance == null)
            sInstance = new ScrollingMovementMethod();

        return sInstance;
    }

/**
 * Per-instance data slot filled by $$robo$init; transient keeps it out of Java serialization.
 */
public transient java.lang.Object __robo_data__;
@Override
protected void $$robo$init() {
  // The null check makes repeated $$robo$init calls keep the first stored value; initSite runs
  // again only while the slot is still null.
  if (__robo_data__ == null) {
    __robo_data__ = initSite(this);
  }
}
@Override
public java.lang.Object $$robo$getData() {
  // Returns the slot, which is null until $$robo$init has stored a non-null value.
  return __robo_data__;
}

    /**
     * Links on first use. It reads cell 0 and, if the cell is empty, builds a CallSite from the
     * bootstrap handle (cell 1), the name "__constructor__", the type
     * (ScrollingMovementMethod)void, the body handle (cell 2) and a trailing 0. A LinkageError
     * from any of these steps is stored instead, so later calls rethrow it from get() without
     * trying again. The target is then called with invokeExact, which needs the exact static call
     * type.
     */
    private static void constructorSite(final ScrollingMovementMethod receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep returns whatever the cell holds after its compare-and-set, so if another
                // thread stored first, this call uses that thread's site or error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        // get() throws a cached LinkageError here, and the catch below passes it on unchanged
        // along with anything the target throws.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (final Throwable thrown) {
            // pass rethrows the original Throwable, checked or not; the surrounding throw exists
            // only so the compiler sees the method end.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrap, looked up once and cached in cell 1. It is shared
     * by the constructor site and every instance-method site, so a lookup failure makes all of
     * them fail with the same cached error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                // The lookup throws a checked exception on failure; failure turns it into a
                // LinkageError so it can be cached like any other link error.
                linked = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters to match the arguments site passes in order: the lookup, the name, the
        // call type, the body handle and the int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorSiteType() {
        // The call type carries the receiver as its first parameter, because the site is invoked
        // with the object as an ordinary argument.
        return MethodType.methodType(Void.TYPE, ScrollingMovementMethod.class);
    }

    /**
     * Non-virtual handle to the private constructor body, cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                // With ScrollingMovementMethod as the special caller, findSpecial binds the
                // private method without virtual dispatch and adds the receiver as the first
                // parameter. The handle type is therefore (ScrollingMovementMethod)void, the same
                // as constructorSiteType.
                linked = Linkage.keep(2, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$__constructor__", noArgsVoidType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(2, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsVoidType() {
        return MethodType.methodType(Void.TYPE);
    }

    /**
     * Same linking pattern as constructorSite, using cell 3 for the site and cell 4 for the body
     * handle. A failure in bootstrapHandle or leftHandle is also caught here and cached in cell 3.
     */
    private static boolean leftSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "left", receiverBooleanSiteType(), leftHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(3, null, thrown);
            }
        }
        try {
            // The (boolean) cast fixes invokeExact's call type to return boolean; a different cast
            // or argument type would not match the site type and would throw
            // WrongMethodTypeException.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call type shared by all ten key-action sites: receiver, widget and buffer in, boolean out.
     */
    private static MethodType receiverBooleanSiteType() {
        return MethodType.methodType(Boolean.TYPE, ScrollingMovementMethod.class, TextView.class, Spannable.class);
    }

    /**
     * Caches in cell 4 a non-virtual handle to the private left body.
     */
    private static MethodHandle leftHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(4, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$left", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(4, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The handle type omits the receiver because findSpecial adds it, so the handle's full type
     * equals receiverBooleanSiteType and passes the check in site.
     */
    private static MethodType viewBooleanType() {
        return MethodType.methodType(Boolean.TYPE, TextView.class, Spannable.class);
    }

    /**
     * Site for right, cached in cell 5, with its body handle in cell 6.
     */
    private static boolean rightSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "right", receiverBooleanSiteType(), rightHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(5, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private right body, cached in cell 6.
     */
    private static MethodHandle rightHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(6, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$right", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(6, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for up, cached in cell 7, with its body handle in cell 8.
     */
    private static boolean upSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "up", receiverBooleanSiteType(), upHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(7, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private up body, cached in cell 8.
     */
    private static MethodHandle upHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(8, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$up", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(8, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for down, cached in cell 9, with its body handle in cell 10.
     */
    private static boolean downSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "down", receiverBooleanSiteType(), downHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(9, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private down body, cached in cell 10.
     */
    private static MethodHandle downHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(10, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$down", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(10, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(10, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for pageUp, cached in cell 11, with its body handle in cell 12.
     */
    private static boolean pageUpSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pageUp", receiverBooleanSiteType(), pageUpHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(11, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private pageUp body, cached in cell 12.
     */
    private static MethodHandle pageUpHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(12, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$pageUp", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(12, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(12, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for pageDown, cached in cell 13, with its body handle in cell 14.
     */
    private static boolean pageDownSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pageDown", receiverBooleanSiteType(), pageDownHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(13, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private pageDown body, cached in cell 14.
     */
    private static MethodHandle pageDownHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(14, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$pageDown", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(14, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(14, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for top, cached in cell 15, with its body handle in cell 16.
     */
    private static boolean topSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "top", receiverBooleanSiteType(), topHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(15, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private top body, cached in cell 16.
     */
    private static MethodHandle topHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(16, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$top", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(16, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(16, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for bottom, cached in cell 17, with its body handle in cell 18.
     */
    private static boolean bottomSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "bottom", receiverBooleanSiteType(), bottomHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(17, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private bottom body, cached in cell 18.
     */
    private static MethodHandle bottomHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(18, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$bottom", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(18, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(18, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for lineStart, cached in cell 19, with its body handle in cell 20.
     */
    private static boolean lineStartSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "lineStart", receiverBooleanSiteType(), lineStartHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(19, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private lineStart body, cached in cell 20.
     */
    private static MethodHandle lineStartHandle() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(20, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$lineStart", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(20, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(20, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for lineEnd, cached in cell 21, with its body handle in cell 22.
     */
    private static boolean lineEndSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "lineEnd", receiverBooleanSiteType(), lineEndHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(21, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private lineEnd body, cached in cell 22.
     */
    private static MethodHandle lineEndHandle() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(22, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$lineEnd", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(22, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(22, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for home, cached in cell 23, with its body handle in cell 24.
     */
    private static boolean homeSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "home", receiverBooleanSiteType(), homeHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(23, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private home body, cached in cell 24.
     */
    private static MethodHandle homeHandle() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(24, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$home", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(24, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(24, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site for end, cached in cell 25, with its body handle in cell 26.
     */
    private static boolean endSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable buffer) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "end", receiverBooleanSiteType(), endHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(25, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, buffer);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the private end body, cached in cell 26.
     */
    private static MethodHandle endHandle() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(26, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$end", viewBooleanType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(26, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(26, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Touch site in cell 27, with its body handle in cell 28. Its call type adds MotionEvent, so
     * it cannot reuse the key-action type.
     */
    private static boolean touchEventSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable text, final MotionEvent event) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTouchEvent", touchSiteType(), touchEventHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(27, null, thrown);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, text, event);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Receiver, widget, text and event in, boolean out.
     */
    private static MethodType touchSiteType() {
        return MethodType.methodType(Boolean.TYPE, ScrollingMovementMethod.class, TextView.class, Spannable.class, MotionEvent.class);
    }

    private static MethodHandle touchEventHandle() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(28, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$onTouchEvent", touchHandleType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(28, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(28, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same as touchSiteType without the receiver, which findSpecial adds.
     */
    private static MethodType touchHandleType() {
        return MethodType.methodType(Boolean.TYPE, TextView.class, Spannable.class, MotionEvent.class);
    }

    /**
     * Focus site in cell 29, with its body handle in cell 30. The target returns void, so the
     * invokeExact result is not cast or returned.
     */
    private static void takeFocusSite(final ScrollingMovementMethod receiver, final TextView widget, final Spannable text, final int dir) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTakeFocus", takeFocusSiteType(), takeFocusHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(29, null, thrown);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, widget, text, dir);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType takeFocusSiteType() {
        // Integer.TYPE is the primitive int, matching the int dir parameter exactly as invokeExact
        // requires.
        return MethodType.methodType(Void.TYPE, ScrollingMovementMethod.class, TextView.class, Spannable.class, Integer.TYPE);
    }

    private static MethodHandle takeFocusHandle() {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(30, lookup.findSpecial(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$onTakeFocus", takeFocusHandleType(), ScrollingMovementMethod.class), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(30, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(30, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Receiver-free form of takeFocusSiteType, for findSpecial to complete.
     */
    private static MethodType takeFocusHandleType() {
        return MethodType.methodType(Void.TYPE, TextView.class, Spannable.class, Integer.TYPE);
    }

    /**
     * Static site in cell 31: there is no receiver, so it uses the static bootstrap from cell 32
     * and a findStatic handle from cell 33 rather than findSpecial.
     */
    private static MovementMethod getInstanceSite() {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(staticBootstrapHandle(), MethodHandles.lookup(), "getInstance", getInstanceType(), getInstanceHandle(), 0), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(31, null, thrown);
            }
        }
        try {
            // The (MovementMethod) cast makes the call type ()MovementMethod, matching
            // getInstanceType exactly.
            return (MovementMethod) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrapStatic, cached in cell 32. It takes the same
     * five-parameter type as the instance bootstrap.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(32, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(32, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(32, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getInstanceType() {
        // Used both as the site type and as the findStatic type, since a static handle gains no
        // receiver parameter.
        return MethodType.methodType(MovementMethod.class);
    }

    /**
     * Handle to the private static getInstance body, cached in cell 33.
     */
    private static MethodHandle getInstanceHandle() {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(33, lookup.findStatic(ScrollingMovementMethod.class, "$$robo$$android_text_method_ScrollingMovementMethod$getInstance", getInstanceType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(33, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(33, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Init site in cell 34, built from the bootstrapInit handle in cell 35 with only the lookup,
     * the name "initializing" and the type. No body handle is passed, so the returned object comes
     * entirely from that site's target.
     */
    private static Object initSite(final ScrollingMovementMethod receiver) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(34, null, thrown);
            }
        }
        try {
            // The (Object) cast keeps invokeExact's return type identical to initSiteType's Object
            // return.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to InvokeDynamicSupport.bootstrapInit, cached in cell 35; it is the only bootstrap
     * with three parameters.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            try {
                linked = Linkage.keep(35, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(35, null, Linkage.failure(ex));
            } catch (final LinkageError thrown) {
                linked = Linkage.keep(35, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters to match the three arguments initSite passes: the lookup, the name and
        // the type.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initSiteType() {
        // Takes the receiver and returns the object stored in __robo_data__.
        return MethodType.methodType(Object.class, ScrollingMovementMethod.class);
    }

    /**
     * Holds one cached linking result per cell, shared by all instances and threads, plus the
     * helpers that build call sites and convert or rethrow errors.
     */
    private static final class Linkage
    {
        /**
         * Fixed-size array indexed by cell number; an empty slot means that item has not been
         * linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * The linked CallSite or MethodHandle; the calls here always store either a value or an
         * error, never both.
         */
        final Object value;
        /**
         * The LinkageError from a failed link, thrown again on each get().
         */
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell, so the first stored entry wins and later
         * ones are discarded. Re-reading the cell gives each racing caller that same winner: if
         * one thread's link failed and another's succeeded, whichever stored first decides the
         * outcome for all later calls.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        /**
         * Makes a cached failure permanent: every use of a failed cell throws the same error
         * object instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Spreads edge as the bootstrap's arguments, so edge[0] is the lookup, edge[1] the name
         * and edge[2] the requested MethodType. It accepts the result only if it is a CallSite
         * whose target type equals that MethodType, so the later invokeExact calls cannot fail on
         * a type mismatch.
         */
        static Object site(final MethodHandle bootstrap, final Object... edge) {
            try {
                final Object made = bootstrap.invokeWithArguments(edge);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Equality is exact: a target of type
                // (ScrollingMovementMethod,TextView,Spannable)boolean does not match a site type
                // that differs in any parameter or in the return type.
                if (((CallSite)made).getTarget().type().equals(edge[2])) {
                    return made;
                }
                // WrongMethodTypeException and the ClassCastException above are not Errors, so the
                // last catch wraps them in BootstrapMethodError, a LinkageError that callers cache
                // in their cell.
                throw new WrongMethodTypeException();
            }
            catch (final Error thrown) {
                // Errors pass through unchanged. Callers cache only LinkageError, so another
                // Error, such as running out of memory, leaves the cell empty and the next call
                // retries the link.
                throw thrown;
            }
            catch (final Throwable thrown2) {
                throw new BootstrapMethodError(thrown2);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, or throws
         * BootstrapMethodError. It then invokes it with edge and converts the result to the class
         * in edge[2] through an identity handle, so invoke applies the usual casting or unboxing,
         * for example from Integer to int.
         */
        static Object constant(final MethodHandle bootstrap, final Object... edge) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object ret = bootstrap.invokeWithArguments(edge);
                return MethodHandles.identity((Class<?>)edge[2]).invoke(ret);
            }
            catch (final Error thrown) {
                throw thrown;
            }
            catch (final Throwable thrown2) {
                throw new BootstrapMethodError(thrown2);
            }
        }
        
        /**
         * Converts a checked reflection failure into the matching LinkageError. If the cause is
         * already a LinkageError, that cause is returned as is. Otherwise IllegalAccessException
         * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
         * NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, each carrying the exception's message.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                out = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself. A findSpecial call naming an absent method with no cause gives a
            // NoSuchMethodError whose cause is the NoSuchMethodException.
            out.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return out;
        }
        
        /**
         * Throws its argument unchanged while declaring only an inferred T, which callers infer as
         * a RuntimeException, so checked Throwables from invokeExact escape without a throws
         * clause. The cast is unchecked and erased, so no conversion happens, and the method never
         * actually returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
        
        static {
            // 36 cells cover indices 0 to 35: a site and a body handle for the constructor and
            // each of the fourteen instance methods, the instance bootstrap, plus getInstance's
            // site, static bootstrap and handle, and the init site with its bootstrap.
            cells = new AtomicReferenceArray<Linkage>(36);
        }
    }
}
