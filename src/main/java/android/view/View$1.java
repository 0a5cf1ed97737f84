/*
 * Matches a View whose next-forward-focus id equals an id captured at construction. Each apply
 * call, each instance initialization and the two-argument constructor is routed through a
 * Robolectric call site that is linked by hand on first use. Each public entry point calls a
 * static call* helper, which links its cell in Linkage.cells once from InvokeDynamicSupport's
 * bootstrap methods plus a findSpecial handle to the private implementation method, then invokes
 * the site's current target with exact types. Linked values and link failures are cached per cell
 * and shared by all instances, so a failed link fails the same way on every later call.
 * $$robo$init creates the per-instance data in __robo_data__ before any dispatched call runs.
 */
package android.view;

import com.android.internal.util.Predicate;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class View$1 implements Predicate<View>, ShadowedObject {

    /**
     * Dispatches through the Robolectric call site to the original implementation or its shadow.
     */
    @Override
    public boolean apply(View candidate) {
        // The call site decides whether the private implementation or a shadow answers; when it
        // routes to the implementation, the result is the id comparison in
        // $$robo$$android_view_View_1$apply.
        return callApply(this, candidate);
    }

    /**
     * This is the id each candidate's mNextFocusForwardId is compared against; the two-argument
     * constructor sets it.
     */
    int id;
    View view;

    /**
     * Creates the Robolectric data for this instance once.
     */
    protected void $$robo$init() {
        // The null check makes repeated calls harmless: both constructors call this, and only the
        // first call per instance reaches callInit.
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns null until $$robo$init has run for this instance.
        return __robo_data__;
    }

    /**
     * Marked transient, so Java serialization of this object leaves the Robolectric data out.
     */
    public transient Object __robo_data__;

    /**
     * Constructor used by Robolectric without the original constructor logic.
     */
    public View$1() {
        // Only the Robolectric data is created here, so id stays 0; if the call site routes apply
        // to the implementation, it then matches candidates whose mNextFocusForwardId is 0.
        $$robo$init();
    }

    /**
     * Original constructor body.
     */
    private void $$robo$$android_view_View_1$__constructor__(View outerView, int idToMatch) {

    }

    private void __constructor__(View outerView, int idToMatch) {
        // Passes both arguments unchanged to the private constructor body.
        $$robo$$android_view_View_1$__constructor__(outerView, idToMatch);
    }

    View$1(View outerView, int idToMatch) {
        // The fields are stored before initialization and the dispatched constructor call, so the
        // captured id is in place whatever the call site does with that call.
        this.view = outerView;
        this.id = idToMatch;
        $$robo$init();
        // Runs after $$robo$init, so the call site's target sees this instance with its
        // Robolectric data already created.
        callConstructor(this, outerView, idToMatch);
    }

    /**
     * Original implementation: matches a view whose next forward focus id is the captured id.
     */
    private final boolean $$robo$$android_view_View_1$apply(View candidate) {
        // Example: with id 42, a candidate whose mNextFocusForwardId is 42 gives true and one with
        // 7 gives false; a null candidate throws NullPointerException.
        return candidate.mNextFocusForwardId == id;
    }

    /**
     * Resolves the Robolectric bootstrap method for method call sites.
     */
    private static MethodHandle bootstrap() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which the apply and
        // constructor sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // link keeps whichever value reached the cell first, so a thread that loses a
                // concurrent race still returns the winner's handle.
                linked = Linkage.link(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                // Reflective failures become a LinkageError that is cached, so later calls rethrow
                // it without repeating the lookup.
                linked = Linkage.link(1, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(1, null, linkageError);
            }
        }
        // get throws the cached error instead of returning when linking failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are lookup, name, site type, implementation handle and an int, the same
        // order in which callSite passes its objects array for the method sites.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Resolves the Robolectric bootstrap method for the initialization call site.
     */
    private static MethodHandle initBootstrap() {
        // Cell 6 holds InvokeDynamicSupport.bootstrapInit, which only callInit uses.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.link(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(6, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // The init bootstrap takes just lookup, name and type, with no implementation handle or
        // int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Resolves the handle to the original constructor body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with View$1 as the special caller binds exactly this private method
                // without virtual dispatch. The handle takes the receiver first, giving (View$1,
                // View, int)void, which equals constructorSiteType.
                linked = Linkage.link(2,
                        MethodHandles.lookup().findSpecial(View$1.class,
                                "$$robo$$android_view_View_1$__constructor__", constructorType(), View$1.class),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(2, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        // The receiver is left out here because findSpecial prepends it to the handle's type.
        Class<?>[] parameters = {View.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first to match the handle from constructorHandle; callSite rejects a
        // site whose target type differs from this.
        Class<?>[] parameters = {View$1.class, View.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Resolves the handle to the original apply implementation.
     */
    private static MethodHandle applyHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Uses the same findSpecial binding as the constructor handle, giving (View$1,
                // View)boolean, which equals applySiteType.
                linked = Linkage.link(4,
                        MethodHandles.lookup().findSpecial(View$1.class, "$$robo$$android_view_View_1$apply",
                                applyType(), View$1.class),
                        null);
            } catch (ReflectiveOperationException reflectiveError) {
                linked = Linkage.link(4, null, Linkage.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                linked = Linkage.link(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType applyType() {
        Class<?>[] parameters = {View.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodType applySiteType() {
        Class<?>[] parameters = {View$1.class, View.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {View$1.class};
        // The init site takes the instance and returns the Object that $$robo$init stores in
        // __robo_data__.
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object callInit(View$1 target) {
        // Cell 5 holds the init call site once it is linked.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit receives the name "initializing" and initSiteType; callSite then
                // checks that the returned target has exactly that type.
                linked = Linkage.link(5,
                        Linkage.callSite(initBootstrap(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                // Only LinkageError is caught and cached here. callSite turns bootstrap failures
                // into BootstrapMethodError, which is a LinkageError. Other Errors propagate and
                // leave the cell empty, so the next call retries.
                linked = Linkage.link(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast gives invokeExact the symbolic type (View$1)Object, which matches
            // initSiteType exactly; any other return type would throw WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable throwable) {
            // rethrow passes the target's throwable on unchanged, whether checked or not; the
            // leading throw tells the compiler the method cannot fall through.
            throw Linkage.rethrow(throwable);
        }
    }

    private static boolean callApply(View$1 target, View candidate) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The apply site is linked with the shared bootstrap handle, the name "apply",
                // applySiteType, the handle to the private implementation and the int 0.
                linked = Linkage.link(3,
                        Linkage.callSite(bootstrap(), MethodHandles.lookup(), "apply", applySiteType(),
                                applyHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linked = Linkage.link(3, null, linkageError);
            }
        }
        try {
            // The (boolean) cast makes the symbolic type (View$1, View)boolean, exactly
            // applySiteType, as invokeExact requires.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target, candidate);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    private static void callConstructor(View$1 target, View outerView, int idToMatch) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Cell 0 holds the constructor site, linked from the shared bootstrap handle and
                // the private constructor-body handle.
                linked = Linkage.link(0,
                        Linkage.callSite(bootstrap(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linked = Linkage.link(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, outerView, idToMatch);
        } catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Lazily linked call sites and method handles, one cell each; a failed link keeps its error.
     */
    private static final class Linkage {

        /**
         * The seven cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * apply site, 4 apply handle, 5 init site, 6 init bootstrap handle. A cell stays null
         * until it is first linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * Holds the linked handle or call site; it is null when error is set.
         */
        final Object value;

        /**
         * Non-null when linking failed; get throws this same instance every time.
         */
        final LinkageError error;

        Linkage(Object method, LinkageError error) {
            this.value = method;
            this.error = error;
        }

        static Linkage link(int index, Object method, LinkageError error) {
            // compareAndSet fills only an empty cell, so the first Linkage stored, whether success
            // or failure, stays for the life of the class.
            cells.compareAndSet(index, null, new Linkage(method, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object callSite(MethodHandle handle, Object... objects) {
            try {
                // objects holds the lookup, name and site type followed by any extra bootstrap
                // arguments, so objects[2] is the requested site type.
                final Object callsite = handle.invokeWithArguments(objects);
                if (callsite instanceof CallSite) {
                    // Example: for the apply site, a target of type (View$1, View)boolean passes
                    // and any other type is rejected.
                    if (!((CallSite) callsite).getTarget().type().equals(objects[2]))
                        throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
                return callsite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // The WrongMethodTypeException and ClassCastException thrown above are not Errors,
                // so they are wrapped here in a BootstrapMethodError, as are checked exceptions
                // from the bootstrap method.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2
                        && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error newError) {
                throw newError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            // This is the fallback for reflective failures that none of the checks below match.
            LinkageError newError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                newError = new IllegalAccessError(exception.getMessage());
            // Example: a findSpecial lookup that throws NoSuchMethodException yields a
            // NoSuchMethodError with the same message and that exception as its cause.
            if (exception instanceof NoSuchMethodException)
                newError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                newError = new NoSuchFieldError(exception.getMessage());
            // The exception's own cause becomes the error's cause when present; otherwise the
            // exception itself does.
            newError.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return newError;
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            // The cast to T is unchecked, so a checked exception leaves without a throws clause at
            // the call site. The RuntimeException return type is never produced; it only lets
            // callers write throw in front of the call.
            throw (T) throwable;
        }
    }
}
