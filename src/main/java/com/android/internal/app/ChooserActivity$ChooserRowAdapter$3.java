/*
 * Long-click listener for one cell of a chooser row: a long click looks up the resolve info for
 * the item index the row holder stores for this column and asks the activity to show app details
 * for it. The constructor body and onLongClick run through call sites made by Robolectric's
 * InvokeDynamicSupport bootstrap, which receives the private $$robo$$ methods as method handles.
 * The nested Linkage$ class builds each call site and handle on first use and caches it, or its
 * linkage error, in seven shared slots. Per-instance Robolectric data is fetched through a
 * separate initializing bootstrap and held in __robo_data__.
 */
package com.android.internal.app;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChooserActivity$ChooserRowAdapter$3 implements View.OnLongClickListener, ShadowedObject {
    /**
     * Filled by $$robo$init from the initializing call site while still null; $$robo$getData
     * returns it.
     */
    public transient Object __robo_data__;
    /**
     * Captured holder, column and adapter; the long-click body reads all three, so they are set
     * before any dispatch.
     */
    ChooserActivity.RowViewHolder val$holder;
    int val$column;
    ChooserActivity.ChooserRowAdapter this$1;

    /**
     * Empty constructor body; the constructor assigns the captured fields itself before the
     * constructor site reaches this.
     */
    private void $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_3$__constructor__(ChooserActivity.ChooserRowAdapter adapter,
            ChooserActivity.RowViewHolder holder, int column) {}

    /**
     * Long-click body, reached only through the onLongClick call site. It maps the column to an
     * adapter position through the holder, gets that position's resolve info from
     * mChooserListAdapter and passes it to showAppDetails; with itemIndices {8, 9} and column 0 it
     * asks for resolveInfoForPosition(8, true). A column outside itemIndices throws
     * ArrayIndexOutOfBoundsException.
     */
    private final boolean $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_3$onLongClick(View v) {
        this$1.this$0.showAppDetails(this$1.mChooserListAdapter.resolveInfoForPosition(val$holder.itemIndices[val$column],
                true));
        // Always true, which under the View.OnLongClickListener contract reports the long click as
        // consumed.
        return true;
    }

    private void __constructor__(ChooserActivity.ChooserRowAdapter adapter, ChooserActivity.RowViewHolder holder, int column) {
        $$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_3$__constructor__(adapter, holder, column);
    }

    /**
     * Assigning fields, then initializing data, then dispatching the body means $$robo$init and
     * site$0 both see the captured adapter, holder and column.
     */
    ChooserActivity$ChooserRowAdapter$3(ChooserActivity.ChooserRowAdapter adapter, ChooserActivity.RowViewHolder holder,
            int column) {
        this$1 = adapter;
        val$holder = holder;
        val$column = column;
        $$robo$init();
        site$0(this, adapter, holder, column);
    }

    @Override
    public boolean onLongClick(View view) {
        // The view is forwarded unchanged and the boolean result comes back from whatever target
        // the call site holds.
        return site$1(this, view);
    }

    /**
     * Sets up only the Robolectric data; adapter and holder stay null, column stays 0, and no
     * constructor body is dispatched.
     */
    public ChooserActivity$ChooserRowAdapter$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Called from both constructors; the null check keeps data that is already held from being
        // fetched again.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor body through the Robolectric invokedynamic bootstrap.
    private static void site$0(ChooserActivity$ChooserRowAdapter$3 self, ChooserActivity.ChooserRowAdapter adapter,
            ChooserActivity.RowViewHolder holder, int column) {
        // Slot 0 holds the constructor site, built on first use from the bootstrap handle (slot
        // 1), "__constructor__", the type (self, adapter, holder, int)void and the body handle
        // (slot 2).
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // Failures, including those rethrown from handle$0 or handle$1, are cached, so
                // later constructions rethrow the same error without retrying.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // get() rethrows a cached linkage error; the argument types here match type$1 exactly, as
        // invokeExact requires.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, adapter, holder, column);
        } catch (Throwable thrown) {
            // Whatever the target throws, checked or unchecked, is rethrown as it is.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once; the constructor and onLongClick sites share it
     * through slot 1.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they
                // cache and throw like other linkage failures.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Lookup, name and call type, then the target handle and an int argument.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {ChooserActivity$ChooserRowAdapter$3.class, ChooserActivity.ChooserRowAdapter.class,
                ChooserActivity.RowViewHolder.class, int.class};
        // The explicit receiver comes first because the site is called statically with self as an
        // argument.
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as the special caller, binds to the private constructor body
     * without virtual dispatch and puts the receiver first, turning type$2 (adapter, holder,
     * int)void into (self, adapter, holder, int)void, equal to type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ChooserActivity$ChooserRowAdapter$3.class,
                        "$$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_3$__constructor__",
                        type$2(), ChooserActivity$ChooserRowAdapter$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {ChooserActivity.ChooserRowAdapter.class, ChooserActivity.RowViewHolder.class,
                int.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Dispatches onLongClick through the Robolectric invokedynamic bootstrap.
    private static boolean site$1(ChooserActivity$ChooserRowAdapter$3 self, View view) {
        // Slot 3 holds the onLongClick site, built like the constructor site but with the body
        // handle from slot 4 and the type (self, View)boolean.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "onLongClick", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (boolean) cast fixes the call's return type to boolean, matching type$3 as
            // invokeExact requires.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, view);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {ChooserActivity$ChooserRowAdapter$3.class, View.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ChooserActivity$ChooserRowAdapter$3.class,
                        "$$robo$$com_android_internal_app_ChooserActivity_ChooserRowAdapter_3$onLongClick", type$4(),
                        ChooserActivity$ChooserRowAdapter$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {View.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    // Obtains the Robolectric per-instance data through the initializing bootstrap.
    private static Object site$2(ChooserActivity$ChooserRowAdapter$3 self) {
        // Slot 5 holds the initializing site, made by the three-argument bootstrapInit from slot 6
        // with no target handle.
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
            // The (Object) cast gives the call the Object return type that type$6 declares, which
            // invokeExact needs.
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
        Class<?>[] parameters = {ChooserActivity$ChooserRowAdapter$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each resolved call site or handle, or the linkage error raised while resolving it.
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onLongClick
         * site, 4 onLongClick body handle, 5 initializing site, 6 bootstrapInit handle. Only keep
         * writes a slot, and only when it is null.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first stored result wins; a thread that loses the race returns the winner's
            // entry, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown on each access, so a failed slot is never resolved again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0..2] are lookup, name and call type; any target handle and int follow
                // them into the bootstrap.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested call type, or the invokeExact at the
                // call point would fail.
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
            // An existing LinkageError cause is returned directly. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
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
            // The chained cause is the underlying cause if present, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException where this is thrown and the cast is erased, so no
            // run-time check happens; the return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
