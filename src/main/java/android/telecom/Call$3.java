/*
 * Defers a Call.Callback.onChildrenChanged notification by packaging the callback, the call and
 * the child list into a Runnable. Construction, run() and data setup each go through a call site
 * that an InvokeDynamicSupport bootstrap method builds once and that is cached in Linkage.cells.
 * The target of that site decides what actually executes; the private body methods are only handed
 * to the bootstrap as method handles. The constructor sets the fields first, then the data slot,
 * and only then calls the constructor site, so that site sees both already populated.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Call$3 implements Runnable, ShadowedObject {
    Call outer;
    /**
     * Holds the object returned by the "initializing" call site. It is transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    Call.Callback callback;
    Call call;
    List children;

    /**
     * Handed to the bootstrap as the run handle in cell 4. It dereferences callback, so an
     * instance built with the no-argument constructor throws NullPointerException if this body is
     * reached.
     */
    private final void $$robo$$android_telecom_Call_3$run() {
        this.callback.onChildrenChanged(this.call, this.children);
    }

    private void __constructor__(Call outer, Call.Callback callback, Call call, List children) {
        this.$$robo$$android_telecom_Call_3$__constructor__(outer, callback, call, children);
    }

    /**
     * Empty body whose handle sits in cell 2. Its (Call, Callback, Call, List)void type, with the
     * receiver that findSpecial prepends, equals constructorType exactly.
     */
    private void $$robo$$android_telecom_Call_3$__constructor__(Call outer, Call.Callback callback, Call call, List children) {
    }

    Call$3(Call outer, Call.Callback callback, Call call, List children) {
        this.outer = outer;
        this.callback = callback;
        this.call = call;
        this.children = children;
        // Runs after the four fields are assigned, so the data slot exists before the linked
        // constructor call below.
        this.$$robo$init();
        // If linking this site ever failed, every later construction rethrows the same cached
        // LinkageError.
        linkConstructor(this, outer, callback, call, children);
    }

    @Override
    public void run() {
        // Whatever target the run call site holds is what executes; cells 3 and 4 are filled on
        // the first call.
        linkRun(this);
    }

    /**
     * Leaves callback, call and children null; only the data slot is prepared.
     */
    public Call$3() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first stored object.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }

    }

    public Object $$robo$getData() {
        // Returns whatever linkInit produced, which could itself be null.
        return this.__robo_data__;
    }

    /**
     * Fills cell 0 lazily by asking the bootstrap for a "__constructor__" site with the lookup,
     * name, expected type, body handle and int 0, then caches the site or the error. Racing
     * threads may both bootstrap, but keep stores only the first result and both continue with it.
     */
    private static void linkConstructor(Call$3 receiver$, Call outer, Call.Callback callback, Call call, List children) {
        Linkage link$ = (Linkage)Linkage.cells.get(0);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
            } catch (LinkageError error) {
                link$ = Linkage.keep(0, null, error);
            }
        }

        try {
            // get() throws a cached LinkageError, which the catch below passes on unchanged.
            CallSite callSite = (CallSite)link$.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact needs the static argument types to match constructorType exactly; this
            // method's declared parameter types supply that match.
            target.invokeExact(receiver$, outer, callback, call, children);
        } catch (Throwable thrown) {
            // pass throws thrown itself, so checked exceptions from the target escape undeclared;
            // the throw keyword only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the constructor and run sites. A lookup failure
     * is converted by failure and cached just like a success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link$ = (Linkage)Linkage.cells.get(1);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType bootstrapType() {
        // These match, in order, what site passes after the bootstrap handle: lookup, name, type,
        // body handle, int.
        Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorType() {
        Class[] ptypes = new Class[]{Call$3.class, Call.class, Call.Callback.class, Call.class, List.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * findSpecial with Call$3 as caller binds this exact private method with no virtual dispatch;
     * the result is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage link$ = (Linkage)Linkage.cells.get(2);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$3.class, "$$robo$$android_telecom_Call_3$__constructor__", constructorTargetType(), Call$3.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType constructorTargetType() {
        // Omits the receiver because findSpecial adds Call$3 as the leading parameter.
        Class[] ptypes = new Class[]{Call.class, Call.Callback.class, Call.class, List.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Same pattern as linkConstructor, using cell 3 for the site, cell 4 for the body, name "run"
     * and type (Call$3)void.
     */
    private static void linkRun(Call$3 receiver$) {
        Linkage link$ = (Linkage)Linkage.cells.get(3);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (LinkageError)null);
            } catch (LinkageError error) {
                link$ = Linkage.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)link$.get();
            MethodHandle target = callSite.getTarget();
            target.invokeExact(receiver$);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class[] ptypes = new Class[]{Call$3.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    private static MethodHandle runHandle() {
        Linkage link$ = (Linkage)Linkage.cells.get(4);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$3.class, "$$robo$$android_telecom_Call_3$run", runTargetType(), Call$3.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType runTargetType() {
        // With the receiver prepended, the handle type is (Call$3)void, equal to runType as site
        // requires.
        Class[] ptypes = new Class[0];
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * The cell 5 site comes from the three-argument init bootstrap and gets no body handle; its
     * result becomes the instance's data object.
     */
    private static Object linkInit(Call$3 receiver$) {
        Linkage link$ = (Linkage)Linkage.cells.get(5);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
            } catch (LinkageError error) {
                link$ = Linkage.keep(5, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)link$.get();
            MethodHandle target = callSite.getTarget();
            // The cast gives the call a symbolic return type of Object, matching initType; without
            // it invokeExact throws WrongMethodTypeException.
            return (Object)target.invokeExact(receiver$);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 is resolved like cell 1, but for bootstrapInit with the three-parameter type.
        Linkage link$ = (Linkage)Linkage.cells.get(6);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType initBootstrapType() {
        Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initType() {
        Class[] ptypes = new Class[]{Call$3.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Caches each linked handle or call site (or the linkage error) once per cell.
    private static final class Linkage {
        private final Object value;
        /**
         * When error is non-null, value is null and get() throws instead of returning.
         */
        private final LinkageError error;
        /**
         * Seven slots, indexes 0 to 6, each starting null and written at most once.
         */
        private static final AtomicReferenceArray cells;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so a slower thread's result is dropped
            // and the read returns the winner's entry.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every lookup, so the link is never retried.
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // For the constructor site this is bootstrap(lookup, "__constructor__",
                // constructorType(), handle, 0).
                Object made = bsm.invokeWithArguments(args);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // args[2] is the expected MethodType; a site whose target type differs, for
                    // example (Call$3)Object where (Call$3)void is expected, is rejected.
                    if(!((CallSite)made).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                // Errors pass through unchanged. Anything else is wrapped in BootstrapMethodError,
                // a LinkageError subclass, so callers' LinkageError catch caches it.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                MethodType type = bsm.type();
                if(type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle target = MethodHandles.identity((Class)args[2]);
                    return target.invoke(bsm.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is.
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                // This is the default. The checks below pick a matching error by type, for example
                // NoSuchMethodException becomes NoSuchMethodError with the same message, and the
                // cause is set to the exception's own cause, or to the exception when it has none.
                Object cause = new IncompatibleClassChangeError(e.getMessage());
                if(e instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(e.getMessage());
                }

                if(e instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(e.getMessage());
                }

                if(e instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)cause).initCause(e.getCause() == null?e:e.getCause());
                return (LinkageError)cause;
            }
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Seven cells cover indexes 0 through 6, the highest one used.
            cells = new AtomicReferenceArray(7);
        }
    }
}
