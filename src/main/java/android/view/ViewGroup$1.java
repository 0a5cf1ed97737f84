/*
 * Builds an ActionMode subclass whose constructor and each of its title, subtitle, custom-view,
 * menu, menu-inflater, invalidate and finish overrides run through a java.lang.invoke CallSite
 * instead of calling their own bodies directly. Each public override passes its receiver and
 * arguments to a static link method. On first use, that method asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite, handing it a findSpecial handle to the matching
 * private $$robo$$ body, and then calls the site's target with invokeExact. Built sites, handles
 * and linkage failures are stored in the shared static Linkage.cells array, one fixed index per
 * item, so later calls reuse them. The constructor runs $$robo$init before the constructor site,
 * so __robo_data__ is set before that site runs.
 */
package android.view;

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
 * The annotation message is the text Error Prone shows when a test tries to mock this type, and it
 * lists the alternatives to mocking.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ViewGroup$1 extends ActionMode implements ShadowedObject {
    /**
     * Per-instance value returned by the "initializing" call site, stored once by $$robo$init and
     * handed out by $$robo$getData; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body. constructorHandle binds a findSpecial handle to it, and that handle
     * is what the bootstrap receives for the constructor site.
     */
    private void $$robo$$android_view_ViewGroup_1$__constructor__() {
    }

    /**
     * Empty body for setTitle(CharSequence), reached through the handle in cell 4; the int
     * overload below is a separate method with its own handle in cell 6.
     */
    private final void $$robo$$android_view_ViewGroup_1$setTitle(CharSequence title) {
    }

    private final void $$robo$$android_view_ViewGroup_1$setTitle(int resId) {
    }

    private final void $$robo$$android_view_ViewGroup_1$setSubtitle(CharSequence subtitle) {
    }

    private final void $$robo$$android_view_ViewGroup_1$setSubtitle(int resId) {
    }

    private final void $$robo$$android_view_ViewGroup_1$setCustomView(View view) {
    }

    private final void $$robo$$android_view_ViewGroup_1$invalidate() {
    }

    private final void $$robo$$android_view_ViewGroup_1$finish() {
    }

    /**
     * The getter bodies return null. Any non-null result from the public getters must come from
     * whatever target the bootstrap installs on the call site, not from these bodies.
     */
    private final Menu $$robo$$android_view_ViewGroup_1$getMenu() {
        return null;
    }

    private final CharSequence $$robo$$android_view_ViewGroup_1$getTitle() {
        return null;
    }

    private final CharSequence $$robo$$android_view_ViewGroup_1$getSubtitle() {
        return null;
    }

    private final View $$robo$$android_view_ViewGroup_1$getCustomView() {
        return null;
    }

    private final MenuInflater $$robo$$android_view_ViewGroup_1$getMenuInflater() {
        return null;
    }

    /**
     * Calls the constructor body directly, without going through cells 0 and 2 or the bootstrap.
     */
    private void __constructor__() {
        $$robo$$android_view_ViewGroup_1$__constructor__();
    }

    /**
     * Order matters here. super() runs first, then $$robo$init fills __robo_data__, and only then
     * does the constructor call site run. The null check in $$robo$init means an earlier call made
     * during super() is not repeated.
     */
    ViewGroup$1() {
        super();

        $$robo$init();
        $$robo$linkConstructor(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every public override only forwards. The static link method takes the instance as an
        // explicit first argument, because the call site types list the receiver as their first
        // parameter.
        $$robo$linkSetTitleCharSequence(this, title);
    }

    @Override
    public void setTitle(int resId) {
        $$robo$linkSetTitleInt(this, resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        $$robo$linkSetSubtitleCharSequence(this, subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        $$robo$linkSetSubtitleInt(this, resId);
    }

    @Override
    public void setCustomView(View view) {
        $$robo$linkSetCustomView(this, view);
    }

    @Override
    public void invalidate() {
        $$robo$linkInvalidate(this);
    }

    @Override
    public void finish() {
        $$robo$linkFinish(this);
    }

    @Override
    public Menu getMenu() {
        // The getter overrides return whatever the call site target returns, cast to the declared
        // type inside the link method.
        return $$robo$linkGetMenu(this);
    }

    @Override
    public CharSequence getTitle() {
        return $$robo$linkGetTitle(this);
    }

    @Override
    public CharSequence getSubtitle() {
        return $$robo$linkGetSubtitle(this);
    }

    @Override
    public View getCustomView() {
        return $$robo$linkGetCustomView(this);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return $$robo$linkGetMenuInflater(this);
    }

    @Override
    protected void $$robo$init() {
        // The null check means the initializing site is invoked at most once per instance while
        // the field stays non-null, even if $$robo$init is called more than once.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = $$robo$linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * This is the pattern shared by every link method. Read the cell; if it is empty, build the
     * CallSite from the bootstrap handle, this class's lookup, the method name, the call-site
     * type, the target handle and the int 0, then store it. A LinkageError is stored in place of
     * the site, so every later call rethrows that same error without retrying the bootstrap.
     */
    private static void $$robo$linkConstructor(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(0);
        // Two threads can both find the cell empty and both build a site. keep keeps only the
        // first one stored, and both threads go on with that one.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", voidSelfType(),
                        constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // This catch also covers a BootstrapMethodError from Linkage.site and a stored
                // error rethrown by bootstrapHandle or constructorHandle, because both are
                // LinkageErrors.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not, so exceptions from
            // the target reach the caller without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the one bootstrap handle shared by all link methods except
     * $$robo$linkInitializing. A lookup failure is converted into a LinkageError and stored, so
     * later callers get the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The types follow the argument order used by Linkage.site: Lookup, name, call-site type,
     * target handle and an int, with a CallSite returned.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Call-site type for void methods with no arguments. The receiver is a parameter here because
     * the site is invoked statically with the instance.
     */
    private static MethodType voidSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with ViewGroup$1 as the special caller gives a non-virtual handle to the private
     * body. The handle's type has the receiver prepended to voidType, which gives
     * (ViewGroup$1)void and matches voidSelfType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$__constructor__", voidType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the body itself, without the receiver; findSpecial adds the receiver.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern using cells 3 and 4. The overloads share the name "setTitle", so they are told
     * apart only by the call-site type: (ViewGroup$1, CharSequence)void here and (ViewGroup$1,
     * int)void in cell 5.
     */
    private static void $$robo$linkSetTitleCharSequence(ViewGroup$1 mode, CharSequence title) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setTitle", voidSelfCharSequenceType(),
                        setTitleCharSequenceHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        // The argument count and static types (ViewGroup$1, CharSequence) must match
        // voidSelfCharSequenceType exactly. Passing a String-typed expression here would change
        // the symbolic type and fail invokeExact.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode, title);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Also used for setSubtitle(CharSequence), since both have the same shape.
     */
    private static MethodType voidSelfCharSequenceType() {
        Class<?>[] parameters = {ViewGroup$1.class, CharSequence.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setTitleCharSequenceHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$setTitle",
                        voidCharSequenceType(), ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidCharSequenceType() {
        Class<?>[] parameters = {CharSequence.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * int overload of setTitle, using cells 5 (site) and 6 (handle).
     */
    private static void $$robo$linkSetTitleInt(ViewGroup$1 mode, int resId) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setTitle", voidSelfIntType(),
                        setTitleIntHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode, resId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by setTitle(int) and setSubtitle(int).
     */
    private static MethodType voidSelfIntType() {
        Class<?>[] parameters = {ViewGroup$1.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setTitleIntHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$setTitle", voidIntType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidIntType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern with cells 7 and 8. It reuses voidSelfCharSequenceType and voidCharSequenceType
     * from setTitle, but it has its own handle to the setSubtitle body.
     */
    private static void $$robo$linkSetSubtitleCharSequence(ViewGroup$1 mode, CharSequence subtitle) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setSubtitle",
                        voidSelfCharSequenceType(), setSubtitleCharSequenceHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode, subtitle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle setSubtitleCharSequenceHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$setSubtitle",
                        voidCharSequenceType(), ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * int overload of setSubtitle, using cells 9 and 10.
     */
    private static void $$robo$linkSetSubtitleInt(ViewGroup$1 mode, int resId) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setSubtitle", voidSelfIntType(),
                        setSubtitleIntHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode, resId);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle setSubtitleIntHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$setSubtitle", voidIntType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * setCustomView uses cells 11 and 12, with type (ViewGroup$1, View)void.
     */
    private static void $$robo$linkSetCustomView(ViewGroup$1 mode, View view) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setCustomView", voidSelfViewType(),
                        setCustomViewHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidSelfViewType() {
        Class<?>[] parameters = {ViewGroup$1.class, View.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setCustomViewHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$setCustomView", voidViewType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidViewType() {
        Class<?>[] parameters = {View.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * invalidate uses cells 13 and 14. It reuses voidSelfType from the constructor, but it is a
     * separate site because the name and target differ.
     */
    private static void $$robo$linkInvalidate(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "invalidate", voidSelfType(),
                        invalidateHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle invalidateHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$invalidate", voidType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * finish uses cells 15 and 16, with the same (ViewGroup$1)void shape as invalidate.
     */
    private static void $$robo$linkFinish(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "finish", voidSelfType(),
                        finishHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle finishHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$finish", voidType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * getMenu uses cells 17 and 18, with call-site type (ViewGroup$1)Menu.
     */
    private static Menu $$robo$linkGetMenu(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMenu", menuSelfType(),
                        getMenuHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            // With invokeExact, the (Menu) cast sets the symbolic return type. Removing it or
            // casting to another type would not match menuSelfType and would throw
            // WrongMethodTypeException.
            return (Menu) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType menuSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(Menu.class, parameters);
    }

    private static MethodHandle getMenuHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$getMenu", menuType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(18, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType menuType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Menu.class, parameters);
    }

    /**
     * getTitle uses cells 19 and 20, with type (ViewGroup$1)CharSequence. getSubtitle shares that
     * type but has its own cells.
     */
    private static CharSequence $$robo$linkGetTitle(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getTitle", charSequenceSelfType(),
                        getTitleHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (CharSequence) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType charSequenceSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(CharSequence.class, parameters);
    }

    private static MethodHandle getTitleHandle() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$getTitle", charSequenceType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(20, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType charSequenceType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(CharSequence.class, parameters);
    }

    /**
     * getSubtitle uses cells 21 and 22, with a handle to its own private body.
     */
    private static CharSequence $$robo$linkGetSubtitle(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSubtitle", charSequenceSelfType(),
                        getSubtitleHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (CharSequence) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle getSubtitleHandle() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$getSubtitle",
                        charSequenceType(), ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(22, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * getCustomView uses cells 23 and 24, with type (ViewGroup$1)View.
     */
    private static View $$robo$linkGetCustomView(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getCustomView", viewSelfType(),
                        getCustomViewHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (View) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType viewSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(View.class, parameters);
    }

    private static MethodHandle getCustomViewHandle() {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$getCustomView", viewType(),
                        ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(24, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType viewType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(View.class, parameters);
    }

    /**
     * getMenuInflater uses cells 25 and 26, with type (ViewGroup$1)MenuInflater.
     */
    private static MenuInflater $$robo$linkGetMenuInflater(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMenuInflater",
                        menuInflaterSelfType(), getMenuInflaterHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (MenuInflater) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType menuInflaterSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(MenuInflater.class, parameters);
    }

    private static MethodHandle getMenuInflaterHandle() {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        MethodHandles.lookup()
                        .findSpecial(ViewGroup$1.class, "$$robo$$android_view_ViewGroup_1$getMenuInflater",
                        menuInflaterType(), ViewGroup$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(26, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType menuInflaterType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(MenuInflater.class, parameters);
    }

    /**
     * Builds its site from a different bootstrap, bootstrapInit, and passes only the lookup, the
     * name "initializing" and the type. There is no target handle and no int, which matches the
     * three-parameter initBootstrapType. It uses cells 27 (site) and 28 (bootstrap).
     */
    private static Object $$robo$linkInitializing(ViewGroup$1 mode) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", objectSelfType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            // The (Object) cast is needed so the symbolic type is (ViewGroup$1)Object and equals
            // objectSelfType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(mode);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once and caches it in cell 28, which is the last
     * index of the 29-slot array.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(28, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the three arguments that $$robo$linkInitializing passes to Linkage.site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType objectSelfType() {
        Class<?>[] parameters = {ViewGroup$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily linked call sites and method handles, one cell each; a cell keeps either the
     * linked value or the linkage error that is rethrown on every later use.
     */
    private static final class Linkage {
        /**
         * Indexes 0 through 28 are each taken by exactly one site, handle or bootstrap, so the
         * size 29 must grow if a new cell is added. A null slot means "not linked yet".
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        /**
         * Exactly one of value and error is meaningful. A failed entry stores a null value with a
         * non-null error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet replaces only a null slot, so the first stored entry wins and is never
         * overwritten. For example, if thread A stores a site and thread B then stores a failure,
         * B's failure is dropped and both threads get A's site from the returned cells.get(cell).
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored error object on every call. A failed cell therefore keeps
         * failing for the life of the class and never retries linkage.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments holds the lookup, name, call-site type and any static arguments, in that
         * order. The result must be a CallSite whose target type equals the requested type;
         * otherwise invokeExact in the caller could not match it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected call site type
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
         * Turns a reflective lookup failure into the LinkageError that the same failure would
         * produce at link time. A LinkageError cause is returned as is. Otherwise the error
         * defaults to IncompatibleClassChangeError and is narrowed by type. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is that exception.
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
            // The error was made with only a message, so its cause is still unset, and this single
            // initCause call cannot throw IllegalStateException.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, and the cast is erased. The
            // original throwable is thrown as is, and the compiler does not require checked
            // exceptions to be declared.
            throw (T) thrown;
        }
    }
}
