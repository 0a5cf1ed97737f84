/*
 * Implements a Property over ChangeBounds.ViewBounds whose set stores a PointF as the bounds'
 * bottom-right corner. Construction, set and get each reach a private body through a CallSite that
 * is linked lazily rather than by a direct call. On first use, a bootstrap method from
 * InvokeDynamicSupport builds the site and its target type is checked. The site, or the
 * LinkageError raised while building it, is then cached in a slot of Linkage$.cells for reuse. The
 * constructor fills __robo_data__ through an initializing site before running the linked
 * constructor body.
 */
package android.transition;

import android.graphics.PointF;
import android.util.Property;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ChangeBounds$3 extends Property<ChangeBounds.ViewBounds, PointF> implements ShadowedObject {

    /**
     * Target of the constructor call site (site$0 via handle$1); it is empty, so no state is set
     * beyond what the Property superclass call and data setup do.
     */
    private void $$robo$$android_transition_ChangeBounds_3$__constructor__(Class valueType, String name) {
    }

    /**
     * Body reached from set through site$1 and handle$2; it writes the point as the bounds'
     * bottom-right corner via ViewBounds.setBottomRight.
     */
    private final void $$robo$$android_transition_ChangeBounds_3$set(ChangeBounds.ViewBounds viewBounds, PointF bottomRight) {
        viewBounds.setBottomRight(bottomRight);
    }

    /**
     * Body reached from get through site$2 and handle$3.
     */
    private final PointF $$robo$$android_transition_ChangeBounds_3$get(ChangeBounds.ViewBounds viewBounds) {
        return null;
    }

    private void __constructor__(Class valueType, String name) {
        $$robo$$android_transition_ChangeBounds_3$__constructor__(valueType, name);
    }

    /**
     * Superclass call first, then $$robo$init so __robo_data__ exists before site$0 runs the
     * linked constructor body with the same arguments.
     */
    ChangeBounds$3(Class valueType, String name) {
        super(valueType, name);
        $$robo$init();
        site$0(this, valueType, name);
    }

    @Override
    public void set(ChangeBounds.ViewBounds bounds, PointF point) {
        // Goes through the CallSite in slot 3; exceptions from the target surface unchanged via
        // Linkage$.pass.
        site$1(this, bounds, point);
    }

    @Override
    public PointF get(ChangeBounds.ViewBounds bounds) {
        // Goes through the CallSite in slot 5.
        return site$2(this, bounds);
    }

    public ChangeBounds$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Guarded by null so the data is fetched from site$3 at most once per instance; repeated
        // calls leave it unchanged.
        if (__robo_data__ == null) {
             {
                __robo_data__ = site$3(this);
            }
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Instance data exposed through $$robo$getData and written once by $$robo$init; transient, so
     * it is left out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Cached linkage outcome: callers store either a resolved value (a CallSite or MethodHandle)
     * or the LinkageError that stopped it, never both.
     */
    private static final class Linkage$ {
        /**
         * Nine slots: site$0 uses 0, handle$0 uses 1, handle$1 uses 2, site$1 uses 3, handle$2
         * uses 4, site$2 uses 5, handle$3 uses 6, site$3 uses 7 and handle$4 uses 8. No slot is
         * overwritten once filled.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(9);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // cached lookup
        static Linkage$ keep(int n, Object value, LinkageError error) {
            // If another thread filled slot n first, compareAndSet leaves its entry in place and
            // cells.get returns that winner, so every caller sees one shared outcome.
            cells.compareAndSet(n, null, new Linkage$(value, error));
            return cells.get(n);
        }

        Object get() {
            // A cached error is thrown again on each access, so a failed link is never retried.
            if (error != null) {
                throw(error);
            }
            return value;
        }

        /**
         * Calls the bootstrap with args in the order lookup, name, expected type, then extras, and
         * insists on a CallSite result. Error subclasses escape as they are, and every other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle BSM, Object... args) {
            try {
                Object result = BSM.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares the target's type against args[2]; for site$2 that is type$5,
                // (ChangeBounds$3, ViewBounds)PointF, which keeps the later invokeExact consistent
                // with the site.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle BSM, Object... args) {
            try {
                if (BSM.type().parameterCount() < 2 ||
                    BSM.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = BSM.invokeWithArguments(args);

                return MethodHandles.identity((Class<?>)args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a failed reflective lookup. An underlying LinkageError cause is reused
         * directly. Otherwise the exception is mapped to IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by its type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ret = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ret = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ret = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the underlying cause when there is one, otherwise the reflective exception,
            // so stack traces still show the root problem.
            ret.initCause((e.getCause() == null) ? e : e.getCause());
            return ret;
        }

        /**
         * The unchecked generic cast lets checked Throwables be rethrown as they are, with no
         * wrapper. The declared RuntimeException return exists only so callers can write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Slot 0: the shared bootstrap links the name __constructor__ with type$1 and handle$1, and
     * the site's target is then invoked on self.
     */
    private static void site$0(ChangeBounds$3 self, Class valueType, String name) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, valueType, name);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once into slot 1; site$0, site$1 and site$2 reuse
     * it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup()
                  .findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch  (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
          }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the five
     * arguments that site$0, site$1 and site$2 supply.
     */
    private static MethodType type$0() {
        Class<?>[] paramClasses = new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class,
          MethodHandle.class,
          Integer.TYPE
        };

        return MethodType.methodType(CallSite.class, paramClasses);
    }

    /**
     * The receiver plus the constructor's Class and String arguments, returning void.
     */
    private static MethodType type$1() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds$3.class,
          Class.class,
          String.class
        };

        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    /**
     * findSpecial, with this class as the special caller, binds the private constructor body
     * directly. The receiver is prepended to type$2, which yields type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup()
                  .findSpecial(ChangeBounds$3.class, "$$robo$$android_transition_ChangeBounds_3$__constructor__", type$2(), ChangeBounds$3.class), null);
            } catch  (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
          }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] paramClasses = new Class<?>[] {
          Class.class,
          String.class
        };

        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    /**
     * Mirrors site$0 on slot 3: the name set, type$3, and handle$2 pointing at the setBottomRight
     * body.
     */
    private static void site$1(ChangeBounds$3 self, ChangeBounds.ViewBounds bounds, PointF point) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "set", type$3(), handle$2(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, bounds, point);
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$3() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds$3.class,
          ChangeBounds.ViewBounds.class,
          PointF.class
        };

        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    /**
     * Binds the private set body into slot 4; lookup failures are mapped by failure and cached.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup()
                  .findSpecial(ChangeBounds$3.class, "$$robo$$android_transition_ChangeBounds_3$set", type$4(), ChangeBounds$3.class), null);
            } catch  (ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
          }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds.ViewBounds.class,
          PointF.class
        };

        return MethodType.methodType(Void.TYPE, paramClasses);
    }

    /**
     * Slot 5 links the name get with type$5 and handle$3 as the implementation.
     */
    private static PointF site$2(ChangeBounds$3 self, ChangeBounds.ViewBounds bounds) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "get", type$5(), handle$3(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The (PointF) cast makes the exact call's return type PointF, which type$5 requires;
            // an uncast call would be typed as returning Object.
            return ((PointF) ((CallSite) linked.get()).getTarget().invokeExact(self, bounds));
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    private static MethodType type$5() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds$3.class,
          ChangeBounds.ViewBounds.class
        };

        return MethodType.methodType(PointF.class, paramClasses);
    }

    /**
     * Binds the private get body into slot 6.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup()
                  .findSpecial(ChangeBounds$3.class, "$$robo$$android_transition_ChangeBounds_3$get", type$6(), ChangeBounds$3.class), null);
            } catch  (ReflectiveOperationException e) {
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
          }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds.ViewBounds.class
        };

        return MethodType.methodType(PointF.class, paramClasses);
    }

    /**
     * Slot 7 is linked by a separate bootstrap, handle$4, given only lookup, the name initializing
     * and type$8, with no implementation handle. Its result is stored in __robo_data__.
     */
    private static Object site$3(ChangeBounds$3 self) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(7, null, e);
            }
        }
        try {
            // The (Object) cast keeps the exact invocation typed (ChangeBounds$3)Object, matching
            // type$8.
            return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(self));
        } catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once into slot 8; only site$3 uses it.
     */
    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, MethodHandles.lookup()
                  .findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch  (ReflectiveOperationException e) {
                linked = Linkage$.keep(8, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(8, null, e);
            }
          }
        return (MethodHandle) linked.get();
    }

    /**
     * Three-parameter bootstrap type that matches the arguments site$3 hands to site().
     */
    private static MethodType type$7() {
        Class<?>[] paramClasses = new Class<?>[] {
          MethodHandles.Lookup.class,
          String.class,
          MethodType.class
        };

        return MethodType.methodType(CallSite.class, paramClasses);
    }

    private static MethodType type$8() {
        Class<?>[] paramClasses = new Class<?>[] {
          ChangeBounds$3.class
        };

        return MethodType.methodType(Object.class, paramClasses);
    }
}
