/*
 * Provides immutable text with attachable markup whose public constructors, subSequence and
 * valueOf do not run their bodies directly but go through lazily linked call sites. Each entry
 * point calls a link method. On first use, that method invokes a Robolectric InvokeDynamicSupport
 * bootstrap handle with a lookup, the method name, the call-site type and a handle to the private
 * $$robo$$ implementation. It then caches the resulting CallSite in a slot of Linkage.cells and
 * invokes its target. Per-instance __robo_data__ comes from a separate initializing call site, set
 * by $$robo$init before either argument-taking constructor uses its call site. The twelve cells
 * are shared by all instances, and each is filled at most once.
 */
package android.text;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * This is the class for text whose content is immutable but to which
 * markup objects can be attached and detached.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class SpannedString
extends SpannableStringInternal implements CharSequence, GetChars, Spanned, ShadowedObject
{
    
    /**
     * Covers the whole text, so for "abc" the superclass gets the range 0 to 3; a null text fails
     * in text.length() before any linking happens.
     */
    public SpannedString(CharSequence text) {
        super(text, 0, text.length());
        // Runs before linkConstructor, so the data is in place by the time the call site in slot 0
        // is invoked with this instance.
        $$robo$init();
        linkConstructor(this, text);
    }

    /** @hide */
    private SpannedString(CharSequence text, int start, int end) {
        // Reached from the subSequence implementation; keeps the same order as the public
        // constructor but links through slot 3, whose type carries the two range bounds.
        super(text, start, end);
        $$robo$init();
        linkConstructor(this, text, start, end);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Dispatches through the call site in slot 5; the private implementation behind it builds
        // a fresh SpannedString rather than returning this one.
        return linkSubSequence(this, start, end);
    }

    /**
     * Returns the source itself if it already is a SpannedString, otherwise a new
     * SpannedString copied from it.
     */
    public static SpannedString valueOf(CharSequence source) {
        // Uses the static call site in slot 7, bootstrapped with bootstrapStatic because there is
        // no receiver to pass.
        return linkValueOf(source);
    }
 
    /**
     * Implementation handle for the one-argument constructor call site; its empty body leaves all
     * handling of the text to the superclass constructor.
     */
    private void $$robo$$android_text_SpannedString$__constructor__(CharSequence text) {
    }

    private void $$robo$$android_text_SpannedString$__constructor__(
        CharSequence text, int start, int end) {
    }

    /**
     * Implementation behind subSequence: for "hello" and the range 1 to 3 it builds a new
     * SpannedString over "el" through the private range constructor.
     */
    private final CharSequence $$robo$$android_text_SpannedString$subSequence(int start, int end) {
      return new SpannedString(this, start, end);
    }

    private static final SpannedString $$robo$$android_text_SpannedString$valueOf(CharSequence source) {
      // An existing SpannedString is returned as is because its content cannot change; any other
      // CharSequence, such as a String, is wrapped in a new one, and a null source fails in the
      // constructor's text.length().
      if (source instanceof SpannedString) {
        return (SpannedString) source;
      } else {
        return new SpannedString(source);
      }
    }

    private void __constructor__(CharSequence text) {
        $$robo$$android_text_SpannedString$__constructor__(text);
    }

    private void __constructor__(
        CharSequence text, int start, int end) {
        $$robo$$android_text_SpannedString$__constructor__(text, start, end);
    }

    /**
     * Skips the linked constructor call entirely: only the superclass no-argument constructor and
     * the data initialization run.
     */
    public SpannedString() {
        
        super();
        $$robo$init();
    }
        /** Caches each linked call site or method handle, or the error from linking it, in its own cell. */
        private static final class Linkage {
            /**
             * Twelve slots, one per linked call site or handle; each link method below reads and
             * fills its own fixed index.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                    new java.util.concurrent.atomic.AtomicReferenceArray<>(12);
            final Object value;
            final LinkageError error;
    
            Linkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }
    
            static Linkage keep(int slot, Object value, LinkageError error) {
                // Only the first store into a slot wins; a thread that loses the race gets the
                // other thread's Linkage, so every caller ends up using the same entry.
                cells.compareAndSet(slot, null, new Linkage(value, error));
                return cells.get(slot);
            }
    
            Object get() {
                // A failed link is cached like a success, so every later call rethrows the same
                // error instead of retrying the lookup.
                if (error != null) {
                    throw error;
                }
                return value;
            }
    
            static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
                try {
                    // The arguments are ordered lookup, name, type and then any extras, so
                    // arguments[2] is the requested MethodType; the target must equal it because
                    // callers invoke it with invokeExact.
                    Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof java.lang.invoke.CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!((java.lang.invoke.CallSite) result)
                            .getTarget()
                            .type()
                            .equals(arguments[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
    
            static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    Object value = bootstrap.invokeWithArguments(arguments);
                    return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
    
            /**
             * Maps a reflective lookup failure to the matching linkage error:
             * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
             * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other, such as
             * ClassNotFoundException, to IncompatibleClassChangeError; a cause that already is a
             * LinkageError is returned as is.
             */
            static LinkageError failure(ReflectiveOperationException e) {
                if (e.getCause() instanceof LinkageError) {
                    return (LinkageError) e.getCause();
                }
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // Attaches the underlying cause, or the exception itself when there is none, so
                // the original failure stays visible.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
    
            /**
             * Rethrows any throwable unchanged without wrapping; at the call sites T is inferred
             * as RuntimeException, so the checked Throwable from invokeExact need not be declared.
             * The return type only lets callers write throw, which Java requires to see that the
             * path ends.
             */
            static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
                throw (T) throwable;
            }
        }
    /**
     * Links slot 0 on first use by running the bootstrap from slot 1 with the implementation
     * handle from slot 2. It caches either the call site or the LinkageError raised, then invokes
     * the target with the instance and the text.
     */
    private static void linkConstructor(SpannedString self, CharSequence text) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
        try {
        // The trailing 0 fills the int parameter that linkBootstrapType declares last.
        linked = Linkage.keep(0, Linkage.site(
        linkBootstrap(),
        java.lang.invoke.MethodHandles.lookup(),
        "__constructor__",
        linkConstructorType(),
        linkConstructorImplementation(),
        0), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
        }
        }
        try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self,
        text);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in slot 1, shared by the constructor
     * and subSequence call sites; lookup exceptions go through Linkage.failure so the cell only
     * ever stores a LinkageError.
     */
    private static java.lang.invoke.MethodHandle linkBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
    java.lang.invoke.MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrap",
        linkBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
                int.class);
    }
    /**
     * Receiver first, then the constructor's argument; this must equal the target type that
     * Linkage.site checks.
     */
    private static java.lang.invoke.MethodType linkConstructorType() {
    return java.lang.invoke.MethodType.methodType(void.class,
                SpannedString.class,
                CharSequence.class);
    }
    private static java.lang.invoke.MethodHandle linkConstructorImplementation() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with SpannedString as the caller binds the private method with no
                // virtual dispatch, and the handle takes the receiver as an extra first argument,
                // giving (SpannedString, CharSequence)void.
                linked = Linkage.keep(2,
    java.lang.invoke.MethodHandles.lookup().findSpecial(
        SpannedString.class,
        "$$robo$$android_text_SpannedString$__constructor__",
        linkConstructorImplementationType(),
        SpannedString.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkConstructorImplementationType() {
    return java.lang.invoke.MethodType.methodType(void.class,
                CharSequence.class);
    }
    /**
     * Same scheme as the one-argument version, using slots 3 and 4 and a type extended by the two
     * int bounds.
     */
    private static void linkConstructor(SpannedString self, CharSequence text, int start, int end) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
        try {
        linked = Linkage.keep(3, Linkage.site(
        linkBootstrap(),
        java.lang.invoke.MethodHandles.lookup(),
        "__constructor__",
        linkConstructorType0(),
        linkConstructorImplementation0(),
        0), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
        }
        }
        try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self,
        text,
        start,
        end);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodType linkConstructorType0() {
    return java.lang.invoke.MethodType.methodType(void.class,
                SpannedString.class,
                CharSequence.class,
                int.class,
                int.class);
    }
    private static java.lang.invoke.MethodHandle linkConstructorImplementation0() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
    java.lang.invoke.MethodHandles.lookup().findSpecial(
        SpannedString.class,
        "$$robo$$android_text_SpannedString$__constructor__",
        linkConstructorImplementationType0(),
        SpannedString.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkConstructorImplementationType0() {
    return java.lang.invoke.MethodType.methodType(void.class,
                CharSequence.class,
                int.class,
                int.class);
    }
    /**
     * Call site in slot 5 with its implementation handle in slot 6.
     */
    private static CharSequence linkSubSequence(SpannedString self, int start, int end) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
        try {
        linked = Linkage.keep(5, Linkage.site(
        linkBootstrap(),
        java.lang.invoke.MethodHandles.lookup(),
        "subSequence",
        linkSubSequenceType0(),
        linkSubSequenceImplementation0(),
        0), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
        }
        }
        try {
        // The cast to CharSequence fixes the return type of this invokeExact call, which must
        // match the call-site type exactly or the call throws.
        return (CharSequence) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self,
        start,
        end);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodType linkSubSequenceType0() {
    return java.lang.invoke.MethodType.methodType(CharSequence.class,
                SpannedString.class,
                int.class,
                int.class);
    }
    private static java.lang.invoke.MethodHandle linkSubSequenceImplementation0() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
    java.lang.invoke.MethodHandles.lookup().findSpecial(
        SpannedString.class,
        "$$robo$$android_text_SpannedString$subSequence",
        linkSubSequenceImplementationType0(),
        SpannedString.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkSubSequenceImplementationType0() {
    return java.lang.invoke.MethodType.methodType(CharSequence.class,
                int.class,
                int.class);
    }
    /**
     * Uses bootstrapStatic from slot 8 and a findStatic handle from slot 9, so the call-site type
     * has no receiver: (CharSequence)SpannedString.
     */
    private static SpannedString linkValueOf(CharSequence text) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
        try {
        linked = Linkage.keep(7, Linkage.site(
        linkBootstrapStatic(),
        java.lang.invoke.MethodHandles.lookup(),
        "valueOf",
        linkValueOfType(),
        linkValueOfImplementation(),
        0), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
        }
        }
        try {
        return (SpannedString) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(text);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle linkBootstrapStatic() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
    java.lang.invoke.MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrapStatic",
        linkBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkValueOfType() {
    return java.lang.invoke.MethodType.methodType(SpannedString.class,
                CharSequence.class);
    }
    private static java.lang.invoke.MethodHandle linkValueOfImplementation() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
    java.lang.invoke.MethodHandles.lookup().findStatic(
        SpannedString.class,
        "$$robo$$android_text_SpannedString$valueOf",
        linkValueOfImplementationType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(9, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkValueOfImplementationType() {
    return java.lang.invoke.MethodType.methodType(SpannedString.class,
                CharSequence.class);
    }
    /**
     * Links slot 10 with bootstrapInit, which takes only lookup, name and type, so no
     * implementation handle or trailing int is passed.
     */
    private static Object linkInitializing(
        SpannedString self
    ) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
        try {
        linked = Linkage.keep(10, Linkage.site(
        linkBootstrapInitialize(),
        java.lang.invoke.MethodHandles.lookup(),
        "initializing",
        linkInitializingType()), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
        }
        }
        try {
        return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle linkBootstrapInitialize() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
    java.lang.invoke.MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrapInit",
        linkBootstrapInitializeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(11, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkBootstrapInitializeType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class);
    }
    private static java.lang.invoke.MethodType linkInitializingType() {
    return java.lang.invoke.MethodType.methodType(Object.class,
                SpannedString.class);
    }

    @Override
    protected void $$robo$init() {
            // Returns early once data exists, so repeated calls keep the first value.
            if (__robo_data__ != null) {
              return;
            }
            __robo_data__ = linkInitializing(this);
        }

    /**
     * Set by $$robo$init on the first call that finds it null and returned by $$robo$getData.
     */
    public transient Object __robo_data__;
    @Override
    public Object $$robo$getData() {
          return __robo_data__;
      }
}
