/*
 * Filters a cursor-backed list by handing the work to a CursorFilterClient. performFiltering asks
 * the client for a cursor matching the constraint and wraps it with its row count, publishResults
 * passes a new cursor to the client, and convertResultToString lets the client render a cursor as
 * text. The client constructor and each of these three overrides do not run their bodies directly.
 * Instead they invoke a call site linked on first use through Robolectric's
 * InvokeDynamicSupport.bootstrap, which is given the method name, its type and a findSpecial
 * handle to the matching private $$robo$$ body; that site's target decides what runs. Call sites,
 * handles and any linking failure are cached in the eleven slots of Linkage$.cells, and
 * $$robo$init fills __robo_data__ through a separate "initializing" site.
 */
package android.widget;

import android.database.Cursor;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>The CursorFilter delegates the querying and the conversion of results
 * to its CursorFilterClient.</p>
 */
public class CursorFilter extends android.widget.Filter implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Constructor body, reached through site$0; the other three bodies dereference the mClient it
     * sets, which the no-arg constructor leaves null.
     */
    private void $$robo$$android_widget_CursorFilter$__constructor__(android.widget.CursorFilter.CursorFilterClient client) {
    {

mClient = client;
}
}

    /**
     * The cast fails with ClassCastException for a value that is not a Cursor, before the client
     * is called.
     */
    private final java.lang.CharSequence $$robo$$android_widget_CursorFilter$convertResultToString(java.lang.Object resultValue) {
{

return mClient.convertToString((Cursor) resultValue);
}
}

    /**
     * Example: a query cursor with 12 rows gives count 12 and values set to that cursor; a null
     * cursor gives count 0 and null values, so publishResults later changes nothing.
     */
    private final android.widget.Filter.FilterResults $$robo$$android_widget_CursorFilter$performFiltering(java.lang.CharSequence constraint) {
{

Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);

FilterResults results = new FilterResults();
if (cursor != null) {
	results.count = cursor.getCount();
	results.values = cursor;
} else {
	results.count = 0;
	results.values = null;
}
return results;
}
}

    private final void $$robo$$android_widget_CursorFilter$publishResults(java.lang.CharSequence constraint, android.widget.Filter.FilterResults results) {
{

Cursor oldCursor = mClient.getCursor();

// Compared by reference: null results keep the current cursor, and getting back the very cursor
// the client already holds does not call changeCursor again.
if (results.values != null && results.values != oldCursor) {
	mClient.changeCursor((Cursor) results.values);
}
}
}

    @java.lang.Override
    protected void $$robo$init() {
        // The null check keeps the first value if $$robo$init runs more than once on an object.
        if (__robo_data__ == null) __robo_data__ = site$4(this);
    }

    @java.lang.Override
    public java.lang.Object $$robo$getData() {return this.__robo_data__;}

    public transient java.lang.Object __robo_data__;

    /**
     * Sets only __robo_data__; mClient stays null.
     */
    public CursorFilter() {
        $$robo$init();
    }

    /**
     * Package-private; written only by the constructor body.
     */
    CursorFilter.CursorFilterClient mClient;

    /**
     * Calls the constructor body directly, bypassing the call site.
     */
    private void __constructor__(android.widget.CursorFilter.CursorFilterClient client) { CursorFilter.this.$$robo$$android_widget_CursorFilter$__constructor__(client);
    }

    /**
     * $$robo$init runs before site$0, so __robo_data__ is set before the constructor body is
     * dispatched.
     */
    CursorFilter(CursorFilter.CursorFilterClient client) {
        $$robo$init();
        site$0(this, client);
    }

    /**
     * Routed through site$1; what runs is the target of the call site linked there, which was
     * given the body handle.
     */
    @java.lang.Override
    public java.lang.CharSequence convertResultToString(java.lang.Object resultValue) { return site$1(this, resultValue);
    }

    @java.lang.Override
    protected android.widget.Filter.FilterResults performFiltering(java.lang.CharSequence sequence) { return site$2(this, sequence);
    }

    @java.lang.Override
    protected void publishResults(java.lang.CharSequence sequence, android.widget.Filter.FilterResults filterResults) { site$3(this,sequence, filterResults);
    }

    /**
     * Links slot 0 by calling bootstrap with this class's lookup, the name "__constructor__", type
     * (CursorFilter, CursorFilterClient)void, the body handle from handle$1 and the int 0; site
     * accepts the call site only if its target has exactly that type.
     */
    private static void site$0(android.widget.CursorFilter instance, android.widget.CursorFilter.CursorFilterClient client) {
        Linkage$ linkage = Linkage$.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(0, null, error);
            }
        }
        // As a statement, invokeExact gets a void return in its symbolic type, matching the
        // call-site type.
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, client);
        } catch (java.lang.Throwable throwable) {
            // The target's throwable, checked or not, leaves unchanged; pass never returns.
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrap shared by all four dispatching sites.
     */
    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linkage = Linkage$.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Bootstrap signature: lookup, name, call-site type, body handle and an int in, CallSite out;
     * site$0 through site$3 each pass 0 for the int.
     */
    private static java.lang.invoke.MethodType type$0() {
        java.lang.Class<?>[] parameterTypes={java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType type$1() {
        java.lang.Class<?>[] parameterTypes={CursorFilter.class, CursorFilterClient.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * findSpecial with CursorFilter as the caller binds the private body without virtual dispatch
     * and adds the receiver in front, turning type$2 into (CursorFilter, CursorFilterClient)void.
     */
    private static java.lang.invoke.MethodHandle handle$1() {
        Linkage$ linkage = Linkage$.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(CursorFilter.class, "$$robo$$android_widget_CursorFilter$__constructor__", type$2(), CursorFilter.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$2() {
        java.lang.Class<?>[] parameterTypes={CursorFilterClient.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Slot 3, name "convertResultToString", type (CursorFilter, Object)CharSequence; the
     * CharSequence cast on invokeExact must stay, since it sets the return type the exact call is
     * checked against.
     */
    private static java.lang.CharSequence site$1(android.widget.CursorFilter instance, java.lang.Object resultValue) {
        java.lang.Object value;
        Linkage$ linkage = Linkage$.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "convertResultToString", type$3(), handle$2(), 0), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(3, null, error);
            }
        }
        try {
            value = (java.lang.CharSequence) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, resultValue);
        } catch (java.lang.Throwable throwable) {
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
        return (java.lang.CharSequence) value;
    }

    private static java.lang.invoke.MethodType type$3() {
        java.lang.Class<?>[] parameterTypes={CursorFilter.class, java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.CharSequence.class, parameterTypes);
    }

    private static java.lang.invoke.MethodHandle handle$2() {
        Linkage$ linkage = Linkage$.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(CursorFilter.class, "$$robo$$android_widget_CursorFilter$convertResultToString", type$4(), CursorFilter.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$4() {
        java.lang.Class<?>[] parameterTypes={java.lang.Object.class};
        return java.lang.invoke.MethodType.methodType(java.lang.CharSequence.class, parameterTypes);
    }

    /**
     * Same scheme in slot 5 for performFiltering, with (CursorFilter, CharSequence)FilterResults;
     * a failure stored here is rethrown on each later filtering call.
     */
    private static android.widget.Filter.FilterResults site$2(android.widget.CursorFilter instance, java.lang.CharSequence constraint) {
        java.lang.Object value;
        Linkage$ linkage = Linkage$.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(5, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "performFiltering", type$5(), handle$3(), 0), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(5, null, error);
            }
        }
        try {
            value = (android.widget.Filter.FilterResults) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, constraint);
        } catch (java.lang.Throwable throwable) {
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
        return (android.widget.Filter.FilterResults) value;
    }

    private static java.lang.invoke.MethodType type$5() {
        java.lang.Class<?>[] parameterTypes={CursorFilter.class, java.lang.CharSequence.class};
        return java.lang.invoke.MethodType.methodType(android.widget.Filter.FilterResults.class, parameterTypes);
    }

    /**
     * Slot 6: the performFiltering body, typed by type$6 without the receiver.
     */
    private static java.lang.invoke.MethodHandle handle$3() {
        Linkage$ linkage = Linkage$.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(CursorFilter.class, "$$robo$$android_widget_CursorFilter$performFiltering", type$6(), CursorFilter.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$6() {
        java.lang.Class<?>[] parameterTypes={java.lang.CharSequence.class};
        return java.lang.invoke.MethodType.methodType(android.widget.Filter.FilterResults.class, parameterTypes);
    }

    /**
     * Slot 7 for publishResults; the receiver comes first, then constraint and results, as in
     * type$7.
     */
    private static void site$3(android.widget.CursorFilter instance, java.lang.CharSequence constraint, android.widget.Filter.FilterResults results) {
        Linkage$ linkage = Linkage$.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(7, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "publishResults", type$7(), handle$4(), 0), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(7, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, constraint, results);
        } catch (java.lang.Throwable throwable) {
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType type$7() {
        java.lang.Class<?>[] parameterTypes={CursorFilter.class, java.lang.CharSequence.class, android.widget.Filter.FilterResults.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    private static java.lang.invoke.MethodHandle handle$4() {
        Linkage$ linkage = Linkage$.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(CursorFilter.class, "$$robo$$android_widget_CursorFilter$publishResults", type$8(), CursorFilter.class), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType type$8() {
        java.lang.Class<?>[] parameterTypes={java.lang.CharSequence.class, android.widget.Filter.FilterResults.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Uses the other bootstrap, bootstrapInit from slot 10, which takes only lookup, name and
     * type; the "initializing" site has type (CursorFilter)Object and its result becomes
     * __robo_data__.
     */
    private static java.lang.Object site$4(android.widget.CursorFilter instance) {
        java.lang.Object value;
        Linkage$ linkage = Linkage$.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(9, Linkage$.site(handle$5(), java.lang.invoke.MethodHandles.lookup(), "initializing", type$10()), null);
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(9, null, error);
            }
        }
        try {
            value = (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable throwable) {
            throw Linkage$.<java.lang.RuntimeException>pass(throwable);
        }
        return value;
    }

    private static java.lang.invoke.MethodHandle handle$5() {
        Linkage$ linkage = Linkage$.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage$.keep(10, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", type$9()), null);
            } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage$.keep(10, null, Linkage$.failure(reflectiveOperationException));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage$.keep(10, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Three-argument bootstrap signature for bootstrapInit, without the handle and int that type$0
     * adds.
     */
    private static java.lang.invoke.MethodType type$9() {
        java.lang.Class<?>[] parameterTypes={java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType type$10() {
        java.lang.Class<?>[] parameterTypes={CursorFilter.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    /**
     * Client operations the bodies use: convertToString for convertResultToString,
     * runQueryOnBackgroundThread for performFiltering, getCursor and changeCursor for
     * publishResults.
     */
    interface CursorFilterClient extends org.robolectric.internal.bytecode.InstrumentedInterface {
        CharSequence convertToString(Cursor cursor);
        Cursor runQueryOnBackgroundThread(CharSequence constraint);
        Cursor getCursor();
        void changeCursor(Cursor cursor);
    }

    // Lazily linked call sites and method handles, one slot per index.
    private static final class Linkage$ {
        /**
         * Slots 0, 3, 5 and 7 hold the call sites for the constructor, convertResultToString,
         * performFiltering and publishResults; 2, 4, 6 and 8 their body handles; 1 the shared
         * bootstrap; 9 the "initializing" site and 10 bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(11);
        /**
         * With the shown calls, either value holds the linked object and error is null, or value
         * is null and error holds the failure.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for a slot wins; concurrent callers all get that one.
        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot and its result is ignored; the reread
            // gives a losing caller the winner's entry, an error entry included.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error object itself on every call, so each failed use shows the first
         * failure's stack trace.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the call-site MethodType every caller passes third; the target's type
         * must equal it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                // ClassCastException and WrongMethodTypeException are RuntimeExceptions, so via
                // the catch below they reach the caller as BootstrapMethodError.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a Lookup-first bootstrap of at least two parameters and converts its result to
         * the class in arguments[2] through an identity handle; a mismatch ends as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by it;
         * an InstantiationException with no cause becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The erased cast lets a checked throwable leave unwrapped; the RuntimeException
            // return type lets callers write throw pass(t).
            throw (T) throwable;
        }
    }
}
