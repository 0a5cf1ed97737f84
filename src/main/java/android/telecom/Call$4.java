/*
 * Defers a Call.Callback.onDetailsChanged notification by capturing the callback, the call and a
 * Call.Details value in a Runnable. Each of construction, run() and data setup goes through a call
 * site from an InvokeDynamicSupport bootstrap method, resolved on first use and cached in
 * Linkage.cells. The site's target decides what runs, and the private bodies reach the bootstrap
 * only as method handles. The constructor assigns the fields, then fills the data slot, then
 * invokes the constructor site, so that site sees both already set.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Call$4 implements Runnable, ShadowedObject {
    Call outer;
    /**
     * Filled by the "initializing" call site; marked transient, so Java serialization leaves it
     * out.
     */
    public transient Object __robo_data__;
    Call.Callback callback;
    Call call;
    Call.Details details;

    /**
     * Its handle in cell 4 is given to the bootstrap. Because it calls through callback, an
     * instance made with the no-argument constructor throws NullPointerException if this body
     * runs.
     */
    private final void $$robo$$android_telecom_Call_4$run() {
        this.callback.onDetailsChanged(this.call, this.details);
    }

    private void __constructor__(Call outer, Call.Callback callback, Call call, Call.Details details) {
        this.$$robo$$android_telecom_Call_4$__constructor__(outer, callback, call, details);
    }

    /**
     * Empty body cached as a handle in cell 2. With the receiver prepended by findSpecial, its
     * type becomes (Call$4, Call, Callback, Call, Details)void, identical to constructorType.
     */
    private void $$robo$$android_telecom_Call_4$__constructor__(Call outer, Call.Callback callback, Call call, Call.Details details) {
    }

    Call$4(Call outer, Call.Callback callback, Call call, Call.Details details) {
        this.outer = outer;
        this.callback = callback;
        this.call = call;
        this.details = details;
        // Placed after the field assignments so the data slot is set before the constructor site
        // is invoked.
        this.$$robo$init();
        // If the first link attempt failed, this rethrows the same stored LinkageError on every
        // later construction.
        linkConstructor(this, outer, callback, call, details);
    }

    @Override
    public void run() {
        // The target stored in the run call site is what executes; cells 3 and 4 are populated on
        // the first call.
        linkRun(this);
    }

    /**
     * Only prepares the data slot; callback, call and details stay null.
     */
    public Call$4() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Checking for null means a second call keeps the object stored by the first.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }

    }

    public Object $$robo$getData() {
        // Returns linkInit's result as stored, which may itself be null.
        return this.__robo_data__;
    }

    /**
     * Lazily fills cell 0 by calling the bootstrap with lookup, "__constructor__",
     * constructorType, the body handle and int 0, then stores the site or the error. Concurrent
     * callers may each bootstrap, but keep retains only the first result and all of them use it.
     */
    private static void linkConstructor(Call$4 receiver$, Call outer, Call.Callback callback, Call call, Call.Details details) {
        Linkage link$ = (Linkage)Linkage.cells.get(0);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
            } catch (LinkageError error) {
                link$ = Linkage.keep(0, null, error);
            }
        }

        try {
            // get() throws any cached LinkageError, which the catch below passes on as is.
            CallSite callSite = (CallSite)link$.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact demands an exact type match with constructorType, which this method's
            // declared parameter types provide.
            target.invokeExact(receiver$, outer, callback, call, details);
        } catch (Throwable thrown) {
            // pass throws thrown unchanged, letting checked exceptions escape without a throws
            // clause; the throw keyword is there for the compiler.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle used by both the constructor and run sites. A reflective
     * failure is mapped by failure and cached just as a success would be.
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
        // These line up with what site passes after the bootstrap handle: lookup, name, type, body
        // handle, int.
        Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorType() {
        Class[] ptypes = new Class[]{Call$4.class, Call.class, Call.Callback.class, Call.class, Call.Details.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * findSpecial with Call$4 as caller binds this private method directly, skipping virtual
     * dispatch; cell 2 caches the result.
     */
    private static MethodHandle constructorHandle() {
        Linkage link$ = (Linkage)Linkage.cells.get(2);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$4.class, "$$robo$$android_telecom_Call_4$__constructor__", constructorTargetType(), Call$4.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType constructorTargetType() {
        // The receiver is left out because findSpecial supplies Call$4 as the first parameter.
        Class[] ptypes = new Class[]{Call.class, Call.Callback.class, Call.class, Call.Details.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Mirrors linkConstructor, with cell 3 for the site, cell 4 for the body, name "run" and type
     * (Call$4)void.
     */
    private static void linkRun(Call$4 receiver$) {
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
        Class[] ptypes = new Class[]{Call$4.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    private static MethodHandle runHandle() {
        Linkage link$ = (Linkage)Linkage.cells.get(4);
        if(link$ == null) {
            try {
                link$ = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$4.class, "$$robo$$android_telecom_Call_4$run", runTargetType(), Call$4.class), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                link$ = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                link$ = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)link$.get();
    }

    private static MethodType runTargetType() {
        // No parameters, so after findSpecial adds the receiver the handle type is (Call$4)void,
        // which matches runType as site checks.
        Class[] ptypes = new Class[0];
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * Cell 5 takes its site from the three-argument init bootstrap, which gets no body handle; the
     * returned object becomes the instance's data.
     */
    private static Object linkInit(Call$4 receiver$) {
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
            // Casting to Object makes the symbolic return type match initType; otherwise
            // invokeExact throws WrongMethodTypeException.
            return (Object)target.invokeExact(receiver$);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 is handled the same way as cell 1, but looks up bootstrapInit with the
        // three-parameter type.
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
        Class[] ptypes = new Class[]{Call$4.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Caches each linked handle or call site (or the linkage error) once per cell.
    private static final class Linkage {
        private final Object value;
        /**
         * A non-null error means value is null and get() throws rather than returns.
         */
        private final LinkageError error;
        /**
         * Holds seven slots, indexes 0 to 6; each starts null and is written at most once.
         */
        private static final AtomicReferenceArray cells;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so a losing thread's entry is
            // discarded and the winner's entry is read back.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        Object get() {
            // Once a failure is stored it is rethrown on every lookup; linking is never attempted
            // again.
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                // For the run site this amounts to bootstrap(lookup, "run", runType(),
                // runHandle(), 0).
                Object made = bsm.invokeWithArguments(args);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    // args[2] carries the expected MethodType, so a site whose target type
                    // differs, for example (Call$4)Object against (Call$4)void, is refused.
                    if(!((CallSite)made).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                // Errors are rethrown unchanged. Other throwables, including the two checks above,
                // are wrapped in BootstrapMethodError, a LinkageError subclass, so the callers'
                // LinkageError catch stores it.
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
            // A cause that is already a LinkageError is returned directly.
            if(e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                // This is the fallback. The type checks below swap in a closer match, for example
                // IllegalAccessException becomes IllegalAccessError with the same message, and the
                // error's cause is e's cause, or e itself when it has none.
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
