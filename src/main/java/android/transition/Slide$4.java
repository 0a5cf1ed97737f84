/*
 * Computes the X position Slide$4 reports for a view: the view's current X translation plus its
 * parent's width. Every entry point goes through call sites bootstrapped lazily by Robolectric's
 * InvokeDynamicSupport. The constructor runs the superclass constructor, then $$robo$init to fill
 * __robo_data__ through the "initializing" site, then the constructor site bound to an empty
 * private body. getGoneX forwards to linkGetGoneX, whose site wraps a findSpecial handle to the
 * private arithmetic method. Sites and handles are cached per slot in the static Linkage.cells
 * table shared by all instances, and a stored linkage error is rethrown on each later use.
 */
package android.transition;

import android.view.View;
import android.view.ViewGroup;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Slide$4 extends Slide.CalculateSlideHorizontal implements ShadowedObject {
    /**
     * Set once by the "initializing" call site and read back through $$robo$getData; transient, so
     * Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_transition_Slide_4$__constructor__();
    }

    
                    private void $$robo$$android_transition_Slide_4$__constructor__() {}

    /**
     * The superclass is constructed first, __robo_data__ is filled next, and the constructor call
     * site runs last, so its target can rely on the data being present.
     */
    Slide$4(){ super(null);$$robo$init();linkConstructor(this); }
    @Override
    public float getGoneX(ViewGroup viewGroup, View view) {
        // Never calls the private body directly; the bootstrapped call site chooses the target
        // that produces the value.
        return linkGetGoneX(this, viewGroup, view);
    }

    
                    /**
                     * Example: translationX 40 in a parent 600 wide gives 40 + 600 = 640; an
                     * untranslated view gives exactly the parent width, and a zero-width parent
                     * returns the translation unchanged.
                     */
                    private final float $$robo$$android_transition_Slide_4$getGoneX(ViewGroup viewGroup, View view) {
                return view.getTranslationX() + viewGroup.getWidth();
            }

    @Override
    protected void $$robo$init() {
        // The null check keeps the init site from running again once it has produced a value; a
        // null result leaves the next call free to run it again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked on first use from the lookup, the name __constructor__, the site type, the
     * private body handle and flag 0. A LinkageError during linking is stored instead, so every
     * later construction fails the same way without relinking.
     */
    private static void linkConstructor(Slide$4 instance) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError lse) {
                cell = Linkage.keep(0, null, lse);
            }
        }
        // The call type seen by invokeExact is (Slide$4)void and must equal the site type, or the
        // call throws.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // Propagates any throwable from the target unchanged, checked ones included.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap. A ReflectiveOperationException
     * is first turned into a LinkageError by failure, so get only ever rethrows LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ime) {
                cell = Linkage.keep(1, null, Linkage.failure(ime));
            } catch (LinkageError lse) {
                cell = Linkage.keep(1, null, lse);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Has to match the bootstrap's real signature of (lookup, name, site type, target handle,
        // int flag) returning CallSite, or findStatic cannot find it.
        Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType constructorType() {
        Class<?>[] p = { Slide$4.class };
        return MethodType.methodType(void.class, p);
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                // findSpecial binds the private method without virtual dispatch and adds the
                // receiver as the first parameter, giving (Slide$4)void, the same type as
                // constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(Slide$4.class, "$$robo$$android_transition_Slide_4$__constructor__", noArgsType(), Slide$4.class), null);
            } catch (ReflectiveOperationException ime) {
                cell = Linkage.keep(2, null, Linkage.failure(ime));
            } catch (LinkageError lse) {
                cell = Linkage.keep(2, null, lse);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] p = { };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cell 3 follows the constructor's pattern. The float cast fixes the invokeExact call type at
     * (Slide$4, ViewGroup, View)float, which must equal getGoneXType.
     */
    private static float linkGetGoneX(Slide$4 instance, ViewGroup viewGroup, View view) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getGoneX", getGoneXType(), getGoneXHandle(), 0), null);
            } catch (LinkageError lse) {
                cell = Linkage.keep(3, null, lse);
            }
        }
        try {
            return (float)((CallSite) cell.get()).getTarget().invokeExact(instance, viewGroup, view);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType getGoneXType() {
        Class<?>[] p = { Slide$4.class, ViewGroup.class, View.class };
        return MethodType.methodType(float.class, p);
    }

    private static MethodHandle getGoneXHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                // After the receiver is prepended, the handle's type is (Slide$4, ViewGroup,
                // View)float, the type Linkage.site checks the call site target against.
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(Slide$4.class, "$$robo$$android_transition_Slide_4$getGoneX", getGoneXImplType(), Slide$4.class), null);
            } catch (ReflectiveOperationException ime) {
                cell = Linkage.keep(4, null, Linkage.failure(ime));
            } catch (LinkageError lse) {
                cell = Linkage.keep(4, null, lse);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType getGoneXImplType() {
        Class<?>[] p = { ViewGroup.class, View.class };
        return MethodType.methodType(float.class, p);
    }

    private static Object linkInit(Slide$4 instance) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                // The init site gets no target handle; bootstrapInit alone decides the
                // (Slide$4)Object target that supplies __robo_data__.
                cell = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError lse) {
                cell = Linkage.keep(5, null, lse);
            }
        }
        try {
            return (Object)((CallSite) cell.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ime) {
                cell = Linkage.keep(6, null, Linkage.failure(ime));
            } catch (LinkageError lse) {
                cell = Linkage.keep(6, null, lse);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType initType() {
        Class<?>[] p = { Slide$4.class };
        return MethodType.methodType(Object.class, p);
    }

    // Lazily linked call sites and handles, one cell per site; the first stored result or error wins.
    private static final class Linkage {
        /**
         * A separate table from Slide$3's, since each class has its own Linkage. Slots 0, 3 and 5
         * are call sites, 1 and 6 are bootstrap handles, and 2 and 4 are private body handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the slot is still empty, then returns whatever the slot holds, so
         * concurrent linkers all use the first stored site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every read, so a failed slot stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and checks the result against args[2], the expected site type.
         * Errors propagate unchanged, while the ClassCastException, the WrongMethodTypeException
         * or any other exception is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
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
         * An existing LinkageError cause is returned unchanged. Otherwise the error type follows
         * the exception type, defaulting to IncompatibleClassChangeError. Example: an
         * IllegalAccessException without a cause becomes an IllegalAccessError caused by that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException rope) {
            if (rope.getCause() instanceof LinkageError) {
                return (LinkageError) rope.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(rope.getMessage());
            if (rope instanceof IllegalAccessException) {
                le = new IllegalAccessError(rope.getMessage());
            }
            if (rope instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(rope.getMessage());
            }
            if (rope instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(rope.getMessage());
            }
            le.initCause(rope.getCause() == null ? rope : rope.getCause());
            return le;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Erasure turns the cast into a no-op, so the throwable leaves unchanged and
            // unchecked. Callers use throw on the result only to end the path for the compiler.
            throw (T) t;
        }
    }
}
