/*
 * Routes SearchView's item-click listener through lazily linked call sites: the constructor and
 * onItemClick do not run their bodies directly. Instead they invoke the target of a CallSite built
 * on first use by InvokeDynamicSupport.bootstrap, which is given a lookup, a name, the expected
 * type and a handle to the private body. A separate "initializing" site supplies the per-instance
 * object kept in __robo_data__. The nested Linkage class caches each handle and site, or the error
 * that linking raised, in a shared seven-slot array.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SearchView$9 implements AdapterView.OnItemClickListener, ShadowedObject {
    /**
     * Per-instance object from the "initializing" site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    SearchView searchView;

    private void $$robo$$android_widget_SearchView_9$__constructor__(SearchView searchView) {
    }

    /**
     * Target body of the click site. It forwards only the position, so an instance made by the
     * no-argument constructor, whose searchView stays null, throws NullPointerException if this
     * runs.
     */
    private final void $$robo$$android_widget_SearchView_9$onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.searchView.onItemClicked(position, 0, null);
    }

    private void __constructor__(SearchView searchView) {
        $$robo$$android_widget_SearchView_9$__constructor__(searchView);
    }

    /**
     * searchView is set first because the routed constructor body is empty; the init data is then
     * fetched before the constructor site runs.
     */
    SearchView$9(SearchView searchView) {
        this.searchView = searchView;
        $$robo$init();
        constructorSite(this, searchView);
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onItemClickSite(this, adapterView, view, position, id);
    }

    public SearchView$9() {
        $$robo$init();
    }

    /**
     * Only a null field triggers the site, so the first non-null result is kept; a null result
     * means the next call asks again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 holds the site, and a linking failure is cached there too, so every later
     * construction rethrows that same error rather than retrying. invokeExact below needs the call
     * type (SearchView$9, SearchView)void, which Linkage.site has already checked against the
     * target.
     */
    private static void constructorSite(SearchView$9 shadowed, SearchView searchView) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(shadowed, searchView);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1. A reflective failure becomes the matching LinkageError via failure and is
     * cached, so get rethrows it on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SearchView$9.class, SearchView.class});
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch and
     * prepends the receiver. This turns (SearchView)void into (SearchView$9, SearchView)void,
     * exactly constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SearchView$9.class, "$$robo$$android_widget_SearchView_9$__constructor__", constructorHandleType(), SearchView$9.class), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SearchView.class});
    }

    /**
     * Same steps as constructorSite, using cells 3 and 4 and the five-parameter click type.
     */
    private static void onItemClickSite(SearchView$9 shadowed, AdapterView adapterView, View view, int position, long id) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onItemClick", onItemClickType(), onItemClickHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(shadowed, adapterView, view, position, id);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onItemClickType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SearchView$9.class, AdapterView.class, View.class, Integer.TYPE, Long.TYPE});
    }

    private static MethodHandle onItemClickHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SearchView$9.class, "$$robo$$android_widget_SearchView_9$onItemClick", onItemClickHandleType(), SearchView$9.class), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType onItemClickHandleType() {
        return MethodType.methodType(Void.TYPE, new Class[]{AdapterView.class, View.class, Integer.TYPE, Long.TYPE});
    }

    private static Object initSite(SearchView$9 shadowed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The Object cast keeps the invokeExact call type equal to the site type
            // (SearchView$9)Object.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(shadowed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{SearchView$9.class});
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; a thread that loses the race gets
         * the stored entry back, so all threads share one site.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType, passed after lookup and name, and the built target
         * must have exactly that type. Errors pass through unchanged, while any other throwable,
         * including the two thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... args) {
            try {
                Object value = methodHandle.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite) value).getTarget().type();
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError caused by that exception, and reflective
         * exceptions of other kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Callers write throw Linkage.pass(...) so the compiler sees the branch end; no value
            // is ever returned.
            throw (T) thrown;
        }
    }
}
