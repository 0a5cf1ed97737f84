/*
 * A ListPreference dialog click listener. A tap on an entry stores that entry's index in the
 * owning preference, forwards the click to the owner as a positive-button press, then dismisses
 * the dialog. The public constructor and onClick do not run those bodies directly. Each goes
 * through a CallSite built by Robolectric's InvokeDynamicSupport, which is handed a handle to the
 * matching private $$robo$$ method. Sites, bootstrap handles and body handles are linked lazily on
 * first use and cached, with any linking error, in the shared Linkage$.cells array at fixed
 * indexes. Each constructor calls $$robo$init first, so __robo_data__ is filled before any linked
 * body runs.
 */
package android.preference;

import android.content.DialogInterface;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Satisfies ShadowedObject through $$robo$getData, which hands out the per-instance __robo_data__
 * value.
 */
public class ListPreference$1 implements android.content.DialogInterface.OnClickListener, ShadowedObject {
    /**
     * Holds the value returned by the initializing call site; transient keeps it out of Java
     * serialization, and null means $$robo$init has not stored anything yet.
     */
    @SuppressWarnings("unused") public transient java.lang.Object __robo_data__;
    /**
     * The preference that receives the clicked index and the forwarded click; it is assigned
     * before $$robo$init, so it is in place before any linked body runs, and the no-argument
     * constructor leaves it null.
     */
    ListPreference owner;

    /**
     * Body reached through the constructor site in cell 0; it is empty, so construction amounts to
     * the owner assignment and the init step.
     */
    private void $$robo$$android_preference_ListPreference_1$__constructor__(android.preference.ListPreference listPreference) {
    }

    /**
     * Body reached through the site in cell 3. A tap on the third entry gives i = 2:
     * mClickedDialogEntryIndex becomes 2, the owner's onClick then runs with BUTTON_POSITIVE, and
     * the dialog is closed last.
     */
    private final void $$robo$$android_preference_ListPreference_1$onClick(android.content.DialogInterface dialogInterface, int i) {
        // Stored before the owner's onClick so the chosen index is already set when that handler
        // runs.
        owner.mClickedDialogEntryIndex = i;
        owner.onClick(dialogInterface, android.content.DialogInterface.BUTTON_POSITIVE);
        dialogInterface.dismiss();
    }

    private void __constructor__(android.preference.ListPreference listPreference) {
        $$robo$$android_preference_ListPreference_1$__constructor__(listPreference);
    }

    /**
     * Order matters here: owner first, then __robo_data__, then the linked constructor body.
     */
    ListPreference$1(android.preference.ListPreference listPreference) {
        owner = listPreference;
        $$robo$init();
        invokeConstructor(this, listPreference);
    }

    /**
     * Runs no body itself; whatever the call site in cell 3 targets executes for this receiver,
     * dialog and which.
     */
    @Override
    public void onClick(android.content.DialogInterface dialog, int which) { invokeOnClick(this, dialog, which); }

    /**
     * Runs only the init step: owner stays null and the constructor call site is neither linked
     * nor called from here.
     */
    public ListPreference$1() {
        $$robo$init();
    }

    // Caches each linked call site or handle, or the error from linking it, by cell index.
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        Linkage$(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs an entry only into an empty cell, so when two threads link the
         * same cell the later result is dropped and both return the stored entry; every caller
         * then shares one site per cell.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage$(value, error)); return cells.get(cell); }
        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * onClick site, 4 onClick body handle, 5 initializing site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
                new AtomicReferenceArray<>(7);
        /**
         * Calls a bootstrap method with args laid out as lookup, name, call type, then extras, and
         * accepts only a CallSite whose target type equals args[2], the requested call type.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                // For the constructor site args[2] is (ListPreference$1, ListPreference)void, so a
                // target with any other signature is rejected.
                if (!((java.lang.invoke.CallSite) out).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return out;
            } catch (java.lang.Error t) {
                throw t;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class))
                    throw new java.lang.BootstrapMethodError();

                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error t) {
                throw t;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        /**
         * Rethrows t unchanged, checked or not, through an unchecked generic cast; the
         * RuntimeException return type lets callers write throw pass(t) so the compiler sees the
         * path end.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t; }
        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is, IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, anything else
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException x) {
            if (x.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) x.getCause();
            java.lang.LinkageError out = new java.lang.IncompatibleClassChangeError(x.getMessage());
            if (x instanceof java.lang.IllegalAccessException) out = new java.lang.IllegalAccessError(x.getMessage());
            if (x instanceof java.lang.NoSuchMethodException) out = new java.lang.NoSuchMethodError(x.getMessage());
            if (x instanceof java.lang.NoSuchFieldException) out = new java.lang.NoSuchFieldError(x.getMessage());
            // The cause is the exception's own cause, or the exception itself; a
            // NoSuchMethodException with no cause yields a NoSuchMethodError caused by that
            // exception.
            out.initCause(x.getCause() == null ? x : x.getCause());
            return out;
        }
    }

    /**
     * Keeps the first non-null result of the initializing site; later calls leave it alone, while
     * a null result lets a later call try again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * On first use, links cell 0 by giving the bootstrap method the lookup, the name
     * __constructor__, the call type, the body handle and 0. It then invokes the site's target
     * with the receiver and owner.
     */
    private static void invokeConstructor(ListPreference$1 receiver, ListPreference listPreference) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A linking failure is cached as well, so every later construction rethrows the
                // same error.
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, listPreference);
        } catch (Throwable t) {
            // Exceptions from the body reach the caller unwrapped.
            throw Linkage$.pass(t);
        }
    }


    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor and onClick sites
     * both use it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Lookup exceptions are converted to LinkageError so the cached entry can hold
                // them.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Five parameters (lookup, name, call type, target handle, int) returning CallSite, matching
     * the five arguments that invokeConstructor and invokeOnClick pass to site.
     */
    private static MethodType bootstrapType(){
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
    }


    /**
     * The call type puts the receiver ahead of the real constructor argument.
     */
    private static MethodType constructorType(){
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{ ListPreference$1.class, ListPreference.class});
    }


    /**
     * findSpecial with this class as caller yields a handle on the private body that takes the
     * receiver first, so its type equals constructorType and passes the check in site.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ListPreference$1.class,
                        "$$robo$$android_preference_ListPreference_1$__constructor__", constructorTargetType(), ListPreference$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * The body's signature without the receiver; findSpecial prepends it.
     */
    private static MethodType constructorTargetType(){
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{ ListPreference.class});
    }


    /**
     * Same pattern as invokeConstructor, with the site in cell 3 and the body handle in cell 4.
     */
    private static void invokeOnClick(ListPreference$1 receiver, DialogInterface dialog, int which) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, dialog, which);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    private static MethodType onClickType(){
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{ ListPreference$1.class, DialogInterface.class, int.class});
    }


    private static MethodHandle onClickHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ListPreference$1.class, "$$robo$$android_preference_ListPreference_1$onClick",
                        onClickTargetType(), ListPreference$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    private static MethodType onClickTargetType(){
        return java.lang.invoke.MethodType.methodType(void.class, new Class[]{ DialogInterface.class, int.class});
    }


    /**
     * Links the site in cell 5 through bootstrapInit, which receives only lookup, name and type,
     * and returns whatever its target produces for the receiver.
     */
    private static java.lang.Object invokeInitializing(ListPreference$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast makes the exact call type match initializingType's Object return,
            // as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }


    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 6.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }


    /**
     * Three parameters only; unlike bootstrapType, there is no target handle or int.
     */
    private static MethodType bootstrapInitType(){
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
    }


    /**
     * The target takes the receiver and returns the value that $$robo$init stores in
     * __robo_data__.
     */
    private static MethodType initializingType(){
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class[]{ ListPreference$1.class});
    }
}
