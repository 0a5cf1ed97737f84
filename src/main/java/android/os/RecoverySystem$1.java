/*
 * A broadcast receiver that, on any broadcast, opens the ConditionVariable handed to its
 * one-argument constructor, waking threads blocked on it. Neither the constructor body nor
 * onReceive runs directly. Each is reached through a CallSite built by
 * InvokeDynamicSupport.bootstrap, which receives a private method handle to the real body, and the
 * site's target is then invoked. The per-instance data comes from a site built by bootstrapInit.
 * Linkage keeps each site or handle in its own slot of a shared seven-cell array, so each lookup
 * succeeds once per class, and a failed lookup is stored and rethrown on every later use.
 */
package android.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RecoverySystem$1 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Set once by $$robo$init from the initializing call site and returned by $$robo$getData;
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Assigned only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    ConditionVariable mWaitCond;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches through the call site in slot 3, so whatever target the bootstrap chose runs
        // instead of a direct call to the body.
        callOnReceive(this, context, intent);
    }

    public RecoverySystem$1() {
        $$robo$init();
    }

    RecoverySystem$1(ConditionVariable conditionVariable) {
        // Stored before $$robo$init and the constructor call site run, so any target they reach
        // already sees the condition.
        this.mWaitCond = conditionVariable;
        $$robo$init();
        callConstructor(this, conditionVariable);
    }

    private void $$robo$$android_os_RecoverySystem_1$__constructor__(ConditionVariable conditionVariable) {
    }

    private void __constructor__(ConditionVariable conditionVariable) {
        $$robo$$android_os_RecoverySystem_1$__constructor__(conditionVariable);
    }

    /**
     * Body whose handle is passed to the onReceive bootstrap; it ignores the context and intent
     * and only releases waiters.
     */
    private final void $$robo$$android_os_RecoverySystem_1$onReceive(Context context, Intent intent) {
        this.mWaitCond.open();
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    @Override
    protected void $$robo$init() {
        // Only the first call fills the field; later calls keep the existing data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a linkage failure is kept and rethrown on each use.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onReceive
         * site, 4 onReceive body handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static Linkage keep(int i, Object v, LinkageError e) {
            // compareAndSet against null lets the first writer win; a thread that loses the race
            // reads back the winner, so all threads share one Linkage per slot, including a stored
            // failure.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        Object get() {
            // The same stored error instance is thrown on every call, so one failed link fails
            // every later use the same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the call-site MethodType; e.g. for slot 0 it is (RecoverySystem$1,
                // ConditionVariable)void, and the returned site's target must have exactly that
                // type.
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and anything else
         * becomes IncompatibleClassChangeError. Each keeps the message and takes e's cause, or e
         * itself, as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError le;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            } else {
                le = le2;
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * The unchecked cast lets any Throwable, checked or not, be rethrown unwrapped. The
         * RuntimeException return type only lets callers write throw in front of the call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static void callConstructor(RecoverySystem$1 self, ConditionVariable conditionVariable) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup is created in this class so the bootstrap can reach private members.
                // The trailing 0 fills the int fifth parameter of the bootstrap type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, conditionVariable);
        } catch (Throwable th) {
            // Anything the target throws reaches the caller unchanged.
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the static bootstrap of type (Lookup, String, MethodType, MethodHandle,
                // int)CallSite, built by bootstrapMethodType.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type: the receiver first, then the constructor argument, returning void.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = RecoverySystem$1.class;
        parameters[1] = ConditionVariable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller yields a handle to the private body with
                // the receiver prepended, (RecoverySystem$1, ConditionVariable)void, matching the
                // constructor site type.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecoverySystem$1.class, "$$robo$$android_os_RecoverySystem_1$__constructor__", constructorTargetType(), RecoverySystem$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = ConditionVariable.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void callOnReceive(RecoverySystem$1 self, Context context, Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Resolves slot 1 and slot 4 before building the site. If either lookup fails, its
                // stored LinkageError is caught here and also stored in slot 3.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveSiteType(), onReceiveHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, intent);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onReceiveSiteType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = RecoverySystem$1.class;
        parameters[1] = Context.class;
        parameters[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Same findSpecial pattern as slot 2, giving (RecoverySystem$1, Context,
                // Intent)void to match onReceiveSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecoverySystem$1.class, "$$robo$$android_os_RecoverySystem_1$onReceive", onReceiveTargetType(), RecoverySystem$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onReceiveTargetType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Context.class;
        parameters[1] = Intent.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object callInitializing(RecoverySystem$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, with no body handle and no
                // int flag.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (Object) cast keeps the call's type at exactly (RecoverySystem$1)Object, which
            // invokeExact requires; without it a WrongMethodTypeException would be thrown.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Same caching as slot 1, but for bootstrapInit with the three-parameter type from
                // initBootstrapMethodType.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapMethodType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = RecoverySystem$1.class;
        // The receiver is the only argument, and the result is the object stored in __robo_data__.
        return MethodType.methodType(Object.class, parameters);
    }
}
