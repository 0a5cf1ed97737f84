/*
 * Supplies the default half of an Android list and spinner adapter: it keeps a DataSetObservable
 * for observers and answers the view-type, enabled and empty queries with fixed defaults, leaving
 * getView and getCount to subclasses. Every public method except $$robo$getData, and the
 * constructor too, goes through a static link method. On first use that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite, handing it the method name, the call's MethodType
 * and a handle to the matching private $$robo$$ body, and later calls reuse that site. Each linked
 * site, or the error linking raised, is stored once in a shared Linkage cell and cached in a
 * volatile static field, so a failure repeats on every later call. Construction first fetches
 * per-instance data through a separate bootstrapInit site, then runs the constructor site.
 */
package android.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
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
 * Subclasses supply getView and getCount; each default here is reached only through its call site,
 * so the real behaviour is whatever target the bootstrap installed, with the private body as the
 * handle it was given.
 */
public abstract class BaseAdapter implements ListAdapter, SpinnerAdapter, ShadowedObject {
    /**
     * Per-instance data returned by the bootstrapInit call site; it is set once in $$robo$init and
     * handed out by $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Shared by the register, unregister and notify bodies; it stays null until the constructor
     * body has run through its call site.
     */
    private DataSetObservable mDataSetObservable;

    /**
     * The constructor's real work; linkConstructor reaches it only through the handle built in
     * linkage3Handle.
     */
    private void $$robo$$android_widget_BaseAdapter$__constructor__() {
        this.mDataSetObservable = new DataSetObservable();
    }

    private void __constructor__() {
        $$robo$$android_widget_BaseAdapter$__constructor__();
    }

    /**
     * Order matters: the instance data must exist before the constructor call site runs, because
     * that site receives this same receiver.
     */
    public BaseAdapter() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Forwards to the linked site; the private body below answers false, meaning item ids are not
     * promised to stay the same across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return linkHasStableIds(this);
    }

    /**
     * Default body passed to the bootstrap as the hasStableIds implementation.
     */
    private final boolean $$robo$$android_widget_BaseAdapter$hasStableIds() {
        return false;
    }

    /**
     * The receiver and observer travel to the call site together, matching the two-parameter type
     * built in linkage11Type.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        linkRegisterDataSetObserver(this, observer);
    }

    /**
     * Adds the observer to the shared observable; notifyChanged and notifyInvalidated later call
     * back every observer registered here.
     */
    private final void $$robo$$android_widget_BaseAdapter$registerDataSetObserver(DataSetObserver observer) {
        this.mDataSetObservable.registerObserver(observer);
    }

    /**
     * Linked with the same call type as register, but to a different body handle
     * (linkage15Handle).
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        linkUnregisterDataSetObserver(this, observer);
    }

    /**
     * Removes the observer from the shared observable so later notifications no longer reach it.
     */
    private final void $$robo$$android_widget_BaseAdapter$unregisterDataSetObserver(DataSetObserver observer) {
        this.mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Subclasses call this after their data changes so that registered observers refresh.
     */
    public void notifyDataSetChanged() {
        linkNotifyDataSetChanged(this);
    }

    /**
     * Fans the change out to every observer held by the shared observable.
     */
    private final void $$robo$$android_widget_BaseAdapter$notifyDataSetChanged() {
        this.mDataSetObservable.notifyChanged();
    }

    /**
     * Linked with the same void(BaseAdapter) type as notifyDataSetChanged, but through its own
     * site and body handle.
     */
    public void notifyDataSetInvalidated() {
        linkNotifyDataSetInvalidated(this);
    }

    /**
     * Tells every registered observer that the data is no longer valid, as opposed to merely
     * changed.
     */
    private final void $$robo$$android_widget_BaseAdapter$notifyDataSetInvalidated() {
        this.mDataSetObservable.notifyInvalidated();
    }

    /**
     * The default body answers true, which agrees with isEnabled answering true for every
     * position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return linkAreAllItemsEnabled(this);
    }

    /**
     * Constant default; a subclass that disables some rows must override both this and isEnabled
     * so the two stay consistent.
     */
    private final boolean $$robo$$android_widget_BaseAdapter$areAllItemsEnabled() {
        return true;
    }

    /**
     * The int position is passed unboxed; the call type from linkage23Type declares it as int,
     * which invokeExact requires.
     */
    @Override
    public boolean isEnabled(int position) {
        return linkIsEnabled(this, position);
    }

    /**
     * Ignores the position, so any value, even a negative or out-of-range one, yields true.
     */
    private final boolean $$robo$$android_widget_BaseAdapter$isEnabled(int position) {
        return true;
    }

    /**
     * Drop-down rows default to the same views as the main list.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return linkGetDropDownView(this, position, convertView, parent);
    }

    /**
     * Calls the subclass's getView with the same three arguments, so convertView recycling works
     * the same way for drop-downs.
     */
    private final View $$robo$$android_widget_BaseAdapter$getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * The default body answers 0 for every position, the only valid type when getViewTypeCount
     * answers 1.
     */
    @Override
    public int getItemViewType(int position) {
        return linkGetItemViewType(this, position);
    }

    /**
     * Types must fall in the range 0 to getViewTypeCount() minus 1; 0 fits the default count of 1.
     */
    private final int $$robo$$android_widget_BaseAdapter$getItemViewType(int position) {
        return 0;
    }

    /**
     * Paired with getItemViewType; a subclass with several row layouts must override both.
     */
    @Override
    public int getViewTypeCount() {
        return linkGetViewTypeCount(this);
    }

    /**
     * One view type means every row can reuse any recycled convertView.
     */
    private final int $$robo$$android_widget_BaseAdapter$getViewTypeCount() {
        return 1;
    }

    /**
     * Emptiness comes from the subclass's getCount rather than from any stored state.
     */
    @Override
    public boolean isEmpty() {
        return linkIsEmpty(this);
    }

    /**
     * For example, a getCount of 0 gives true and a getCount of 3 gives false.
     */
    private final boolean $$robo$$android_widget_BaseAdapter$isEmpty() {
        return getCount() == 0;
    }

    /**
     * Protected and guarded by the null check, so running it again, for instance from a subclass,
     * keeps the first data rather than fetching new data.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    /**
     * Returns whatever $$robo$init stored; null only if no call site has produced data for this
     * instance.
     */
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Same pattern as every link method here: link once, cache the Linkage in a volatile field,
     * then invoke the site's current target.
     */
    private static void linkConstructor(BaseAdapter receiver) {
        // Racing threads may both link, but Linkage.keep lets only the first result into the cell,
        // and every thread then reads that one.
        if (linkage0 == null) {
            try {
                // Arguments for the bootstrap, in order: lookup, method name, call type with the
                // receiver first, the body handle, and a trailing 0.
                linkage0 = Linkage.keep(0,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "__constructor__", linkage2Type(), linkage3Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                // A linking failure is kept like a success, so every later call rethrows the same
                // error instead of linking again.
                linkage0 = Linkage.keep(0, null, linkage);
            }
        }
        // invokeExact demands the exact type void(BaseAdapter); link has already checked that the
        // target has this type.
        try {
            ((CallSite) linkage0.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            // Rethrows anything the target throws, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap method once and shares the handle with
     * every adapter link method.
     */
    private static java.lang.invoke.MethodHandle linkage1Bootstrap() {
        if (linkage1 == null) {
            try {
                // The lookup must match the five-parameter signature built in linkage4Type, or it
                // fails with a reflective exception.
                linkage1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", linkage4Type()), null);
            } catch (ReflectiveOperationException linkage) {
                // A reflective exception becomes the LinkageError subtype chosen in
                // Linkage.failure before it is stored.
                linkage1 = Linkage.keep(1, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage1 = Linkage.keep(1, null, linkage);
            }
        }
        // Throws the stored error if the bootstrap lookup failed, which aborts whichever link
        // method asked for it.
        return (MethodHandle) linkage1.get();
    }

    /**
     * Lookup, name, MethodType, MethodHandle and int, the same order in which the link methods
     * pass their arguments.
     */
    private static MethodType linkage4Type() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    /**
     * Shared by constructor, notifyDataSetChanged and notifyDataSetInvalidated, each of which
     * takes only the receiver and returns nothing.
     */
    private static MethodType linkage2Type() {
        return MethodType.methodType(void.class, new Class<?>[]{BaseAdapter.class});
    }

    /**
     * Builds the handle to the constructor body that the bootstrap receives as its fourth
     * argument.
     */
    private static java.lang.invoke.MethodHandle linkage3Handle() {
        if (linkage3 == null) {
            try {
                // findSpecial with BaseAdapter as the special caller binds this exact private body
                // rather than choosing by virtual dispatch.
                linkage3 = Linkage.keep(3, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$__constructor__", linkage5Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage3 = Linkage.keep(3, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage3 = Linkage.keep(3, null, linkage);
            }
        }
        return (MethodHandle) linkage3.get();
    }

    /**
     * A body handle's type leaves out the receiver; findSpecial adds it as the leading parameter.
     */
    private static MethodType linkage5Type() {
        return MethodType.methodType(void.class, new Class<?>[0]);
    }

    /**
     * Links hasStableIds with the boolean(BaseAdapter) type, which areAllItemsEnabled and isEmpty
     * reuse.
     */
    private static boolean linkHasStableIds(BaseAdapter receiver) {
        if (linkage6 == null) {
            try {
                linkage6 = Linkage.keep(6,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "hasStableIds", linkage7Type(), linkage8Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage6 = Linkage.keep(6, null, linkage);
            }
        }
        try {
            // The (boolean) cast makes the call's return type match the site's exactly; a boxed
            // result type would fail invokeExact.
            return (boolean) ((CallSite) linkage6.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    private static MethodType linkage7Type() {
        return MethodType.methodType(boolean.class, new Class<?>[]{BaseAdapter.class});
    }

    /**
     * Handle for the hasStableIds body, cached in its own slot 8.
     */
    private static java.lang.invoke.MethodHandle linkage8Handle() {
        if (linkage8 == null) {
            try {
                linkage8 = Linkage.keep(8, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$hasStableIds", linkage9Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage8 = Linkage.keep(8, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage8 = Linkage.keep(8, null, linkage);
            }
        }
        return (MethodHandle) linkage8.get();
    }

    /**
     * No-argument boolean type, shared by the hasStableIds, areAllItemsEnabled and isEmpty bodies.
     */
    private static MethodType linkage9Type() {
        return MethodType.methodType(boolean.class, new Class<?>[0]);
    }

    /**
     * Sites 10 and 14 share the call type from linkage11Type but name different methods and
     * bodies.
     */
    private static void linkRegisterDataSetObserver(BaseAdapter receiver, DataSetObserver observer) {
        if (linkage10 == null) {
            try {
                linkage10 = Linkage.keep(10,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "registerDataSetObserver", linkage11Type(), linkage12Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage10 = Linkage.keep(10, null, linkage);
            }
        }
        try {
            ((CallSite) linkage10.get()).getTarget().invokeExact(receiver, observer);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Receiver first, then the observer; the order must match invokeExact's arguments.
     */
    private static MethodType linkage11Type() {
        return MethodType.methodType(void.class, new Class<?>[]{BaseAdapter.class, DataSetObserver.class});
    }

    /**
     * Handle for the register body, cached in slot 12.
     */
    private static java.lang.invoke.MethodHandle linkage12Handle() {
        if (linkage12 == null) {
            try {
                linkage12 = Linkage.keep(12, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$registerDataSetObserver", linkage13Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage12 = Linkage.keep(12, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage12 = Linkage.keep(12, null, linkage);
            }
        }
        return (MethodHandle) linkage12.get();
    }

    /**
     * Body type without the receiver, shared by the register and unregister bodies.
     */
    private static MethodType linkage13Type() {
        return MethodType.methodType(void.class, new Class<?>[]{DataSetObserver.class});
    }

    /**
     * Links unregisterDataSetObserver under its own name so the bootstrap can tell it apart from
     * register.
     */
    private static void linkUnregisterDataSetObserver(BaseAdapter receiver, DataSetObserver observer) {
        if (linkage14 == null) {
            try {
                linkage14 = Linkage.keep(14,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "unregisterDataSetObserver", linkage11Type(), linkage15Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage14 = Linkage.keep(14, null, linkage);
            }
        }
        try {
            ((CallSite) linkage14.get()).getTarget().invokeExact(receiver, observer);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Reuses linkage13Type because unregister takes the same single observer parameter.
     */
    private static java.lang.invoke.MethodHandle linkage15Handle() {
        if (linkage15 == null) {
            try {
                linkage15 = Linkage.keep(15, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$unregisterDataSetObserver", linkage13Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage15 = Linkage.keep(15, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage15 = Linkage.keep(15, null, linkage);
            }
        }
        return (MethodHandle) linkage15.get();
    }

    /**
     * Site 16 has the same type as the constructor site but the name notifyDataSetChanged and its
     * own body.
     */
    private static void linkNotifyDataSetChanged(BaseAdapter receiver) {
        if (linkage16 == null) {
            try {
                linkage16 = Linkage.keep(16,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "notifyDataSetChanged", linkage2Type(), linkage17Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage16 = Linkage.keep(16, null, linkage);
            }
        }
        try {
            ((CallSite) linkage16.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * linkage5Type fits here because the notify body takes no arguments and returns nothing.
     */
    private static java.lang.invoke.MethodHandle linkage17Handle() {
        if (linkage17 == null) {
            try {
                linkage17 = Linkage.keep(17, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$notifyDataSetChanged", linkage5Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage17 = Linkage.keep(17, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage17 = Linkage.keep(17, null, linkage);
            }
        }
        return (MethodHandle) linkage17.get();
    }

    /**
     * Invalidation gets a separate site (18), so its behaviour can differ from the change
     * notification.
     */
    private static void linkNotifyDataSetInvalidated(BaseAdapter receiver) {
        if (linkage18 == null) {
            try {
                linkage18 = Linkage.keep(18,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "notifyDataSetInvalidated", linkage2Type(), linkage19Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage18 = Linkage.keep(18, null, linkage);
            }
        }
        try {
            ((CallSite) linkage18.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Handle for the invalidation body, cached in slot 19.
     */
    private static java.lang.invoke.MethodHandle linkage19Handle() {
        if (linkage19 == null) {
            try {
                linkage19 = Linkage.keep(19, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$notifyDataSetInvalidated", linkage5Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage19 = Linkage.keep(19, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage19 = Linkage.keep(19, null, linkage);
            }
        }
        return (MethodHandle) linkage19.get();
    }

    /**
     * Reuses the boolean(BaseAdapter) call type from hasStableIds.
     */
    private static boolean linkAreAllItemsEnabled(BaseAdapter receiver) {
        if (linkage20 == null) {
            try {
                linkage20 = Linkage.keep(20,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "areAllItemsEnabled", linkage7Type(), linkage21Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage20 = Linkage.keep(20, null, linkage);
            }
        }
        try {
            return (boolean) ((CallSite) linkage20.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Handle for the areAllItemsEnabled body, cached in slot 21.
     */
    private static java.lang.invoke.MethodHandle linkage21Handle() {
        if (linkage21 == null) {
            try {
                linkage21 = Linkage.keep(21, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$areAllItemsEnabled", linkage9Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage21 = Linkage.keep(21, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage21 = Linkage.keep(21, null, linkage);
            }
        }
        return (MethodHandle) linkage21.get();
    }

    /**
     * The only boolean site that carries a position, so it needs the extra int in linkage23Type.
     */
    private static boolean linkIsEnabled(BaseAdapter receiver, int position) {
        if (linkage22 == null) {
            try {
                linkage22 = Linkage.keep(22,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "isEnabled", linkage23Type(), linkage24Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage22 = Linkage.keep(22, null, linkage);
            }
        }
        try {
            // position must stay an int here; widening or boxing it would break invokeExact.
            return (boolean) ((CallSite) linkage22.get()).getTarget().invokeExact(receiver, position);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Call type boolean(BaseAdapter, int), used only by isEnabled.
     */
    private static MethodType linkage23Type() {
        return MethodType.methodType(boolean.class, new Class<?>[]{BaseAdapter.class, int.class});
    }

    /**
     * Handle for the isEnabled body, whose type is given by linkage25Type.
     */
    private static java.lang.invoke.MethodHandle linkage24Handle() {
        if (linkage24 == null) {
            try {
                linkage24 = Linkage.keep(24, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$isEnabled", linkage25Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage24 = Linkage.keep(24, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage24 = Linkage.keep(24, null, linkage);
            }
        }
        return (MethodHandle) linkage24.get();
    }

    private static MethodType linkage25Type() {
        return MethodType.methodType(boolean.class, new Class<?>[]{int.class});
    }

    /**
     * The call type has four parameters, so the site's target must take the receiver, position,
     * convertView and parent in that order.
     */
    private static View linkGetDropDownView(BaseAdapter receiver, int position, View convertView, ViewGroup parent) {
        if (linkage26 == null) {
            try {
                linkage26 = Linkage.keep(26,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "getDropDownView", linkage27Type(), linkage28Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage26 = Linkage.keep(26, null, linkage);
            }
        }
        try {
            // The (View) cast fixes the return type for invokeExact; the value is whatever View
            // the target returns.
            return (View) ((CallSite) linkage26.get()).getTarget().invokeExact(receiver, position, convertView, parent);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * The receiver precedes the three getView-style parameters.
     */
    private static MethodType linkage27Type() {
        return MethodType.methodType(View.class, new Class<?>[]{BaseAdapter.class, int.class, View.class, ViewGroup.class});
    }

    /**
     * Handle for the drop-down body, which in turn calls getView.
     */
    private static java.lang.invoke.MethodHandle linkage28Handle() {
        if (linkage28 == null) {
            try {
                linkage28 = Linkage.keep(28, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$getDropDownView", linkage29Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage28 = Linkage.keep(28, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage28 = Linkage.keep(28, null, linkage);
            }
        }
        return (MethodHandle) linkage28.get();
    }

    private static MethodType linkage29Type() {
        return MethodType.methodType(View.class, new Class<?>[]{int.class, View.class, ViewGroup.class});
    }

    /**
     * Returns int; the (int) cast below keeps invokeExact's type exact.
     */
    private static int linkGetItemViewType(BaseAdapter receiver, int position) {
        if (linkage30 == null) {
            try {
                linkage30 = Linkage.keep(30,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "getItemViewType", linkage31Type(), linkage32Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage30 = Linkage.keep(30, null, linkage);
            }
        }
        try {
            return (int) ((CallSite) linkage30.get()).getTarget().invokeExact(receiver, position);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Call type int(BaseAdapter, int), used only by getItemViewType.
     */
    private static MethodType linkage31Type() {
        return MethodType.methodType(int.class, new Class<?>[]{BaseAdapter.class, int.class});
    }

    /**
     * Handle for the getItemViewType body, cached in slot 32.
     */
    private static java.lang.invoke.MethodHandle linkage32Handle() {
        if (linkage32 == null) {
            try {
                linkage32 = Linkage.keep(32, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$getItemViewType", linkage33Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage32 = Linkage.keep(32, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage32 = Linkage.keep(32, null, linkage);
            }
        }
        return (MethodHandle) linkage32.get();
    }

    private static MethodType linkage33Type() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class});
    }

    /**
     * Takes only the receiver, unlike getItemViewType, so it needs a separate call type.
     */
    private static int linkGetViewTypeCount(BaseAdapter receiver) {
        if (linkage34 == null) {
            try {
                linkage34 = Linkage.keep(34,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "getViewTypeCount", linkage35Type(), linkage36Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage34 = Linkage.keep(34, null, linkage);
            }
        }
        try {
            return (int) ((CallSite) linkage34.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    private static MethodType linkage35Type() {
        return MethodType.methodType(int.class, new Class<?>[]{BaseAdapter.class});
    }

    /**
     * Handle for the getViewTypeCount body, cached in slot 36.
     */
    private static java.lang.invoke.MethodHandle linkage36Handle() {
        if (linkage36 == null) {
            try {
                linkage36 = Linkage.keep(36, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$getViewTypeCount", linkage37Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage36 = Linkage.keep(36, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage36 = Linkage.keep(36, null, linkage);
            }
        }
        return (MethodHandle) linkage36.get();
    }

    private static MethodType linkage37Type() {
        return MethodType.methodType(int.class, new Class<?>[0]);
    }

    /**
     * Links isEmpty; its body calls getCount on the receiver.
     */
    private static boolean linkIsEmpty(BaseAdapter receiver) {
        if (linkage38 == null) {
            try {
                linkage38 = Linkage.keep(38,
                    Linkage.link(linkage1Bootstrap(), MethodHandles.lookup(), "isEmpty", linkage7Type(), linkage39Handle(), 0),
                    null);
            } catch (LinkageError linkage) {
                linkage38 = Linkage.keep(38, null, linkage);
            }
        }
        try {
            return (boolean) ((CallSite) linkage38.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * Handle for the isEmpty body, which uses the shared no-argument boolean type.
     */
    private static java.lang.invoke.MethodHandle linkage39Handle() {
        if (linkage39 == null) {
            try {
                linkage39 = Linkage.keep(39, MethodHandles.lookup().findSpecial(BaseAdapter.class, "$$robo$$android_widget_BaseAdapter$isEmpty", linkage9Type(), BaseAdapter.class), null);
            } catch (ReflectiveOperationException linkage) {
                linkage39 = Linkage.keep(39, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage39 = Linkage.keep(39, null, linkage);
            }
        }
        return (MethodHandle) linkage39.get();
    }

    /**
     * Unlike the other sites, this one passes no body handle and no trailing 0; link still checks
     * the target against args[2], the type from linkage42Type.
     */
    private static Object linkInitializing(BaseAdapter receiver) {
        if (linkage40 == null) {
            try {
                linkage40 = Linkage.keep(40,
                    Linkage.link(linkage41Bootstrap(), MethodHandles.lookup(), "initializing", linkage42Type()),
                    null);
            } catch (LinkageError linkage) {
                linkage40 = Linkage.keep(40, null, linkage);
            }
        }
        try {
            return (Object) ((CallSite) linkage40.get()).getTarget().invokeExact(receiver);
        } catch (Throwable linkage) {
            throw Linkage.pass(linkage);
        }
    }

    /**
     * A second bootstrap, bootstrapInit, used only for the initializing site; it is cached in slot
     * 41.
     */
    private static java.lang.invoke.MethodHandle linkage41Bootstrap() {
        if (linkage41 == null) {
            try {
                linkage41 = Linkage.keep(41, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", linkage43Type()), null);
            } catch (ReflectiveOperationException linkage) {
                linkage41 = Linkage.keep(41, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                linkage41 = Linkage.keep(41, null, linkage);
            }
        }
        return (MethodHandle) linkage41.get();
    }

    /**
     * Three parameters only, matching the shorter argument list that linkInitializing passes.
     */
    private static MethodType linkage43Type() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The site takes the receiver and returns an Object, which becomes __robo_data__.
     */
    private static MethodType linkage42Type() {
        return MethodType.methodType(Object.class, new Class<?>[]{BaseAdapter.class});
    }

    /**
     * Each field caches the Linkage from its cell so later calls skip the atomic array; volatile
     * makes a cached value written by one thread visible to others.
     */
    private static volatile Linkage linkage0;
    private static volatile Linkage linkage1;
    private static volatile Linkage linkage3;
    private static volatile Linkage linkage6;
    private static volatile Linkage linkage8;
    private static volatile Linkage linkage10;
    private static volatile Linkage linkage12;
    private static volatile Linkage linkage14;
    private static volatile Linkage linkage15;
    private static volatile Linkage linkage16;
    private static volatile Linkage linkage17;
    private static volatile Linkage linkage18;
    private static volatile Linkage linkage19;
    private static volatile Linkage linkage20;
    private static volatile Linkage linkage21;
    private static volatile Linkage linkage22;
    private static volatile Linkage linkage24;
    private static volatile Linkage linkage26;
    private static volatile Linkage linkage28;
    private static volatile Linkage linkage30;
    private static volatile Linkage linkage32;
    private static volatile Linkage linkage34;
    private static volatile Linkage linkage36;
    private static volatile Linkage linkage38;
    private static volatile Linkage linkage39;
    private static volatile Linkage linkage40;
    private static volatile Linkage linkage41;

    // Holds a linked call site or method handle, or the error that linking it raised; the first result per cell wins.
    private static final class Linkage {
        /**
         * One slot per site index; the indices used here run from 0 to 41, within the 44 slots.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(44);
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so the first value or error stored wins and
         * every caller gets that stored Linkage back, not its own.
         */
        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        /**
         * On a failed link this throws the same stored error object on every call, so callers see
         * one consistent failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments; args[2] must be the call's MethodType,
         * since the returned site's target is checked against it.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // A bootstrap returning something other than a CallSite is reported through the
                // catch below as a BootstrapMethodError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // For example, if linkConstructor's site had a target of type boolean(BaseAdapter)
                // instead of void(BaseAdapter), linking fails here rather than at invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError that keep can store; a cause that
         * is already a LinkageError is reused as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it for the
            // three more specific exception types, so a NoSuchMethodException becomes a
            // NoSuchMethodError.
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(exception.getMessage());
            }
            // The cause chain points at the underlying cause when there is one, and otherwise at
            // the reflective exception itself.
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw".
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
