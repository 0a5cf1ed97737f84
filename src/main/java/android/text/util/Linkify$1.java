/*
 * Accepts or rejects a link match by looking at the character just before it: a match preceded by
 * '@' is rejected. The check and object setup both run through lazily linked call sites rather
 * than direct calls. The public acceptMatch passes its arguments to acceptMatchSite, which on
 * first use asks InvokeDynamicSupport.bootstrap for a CallSite aimed at the private implementation
 * and then invokes that site's target. The constructor first stores per-instance data from a
 * separate bootstrapInit site, then runs the empty constructor body through its own site. Every
 * handle and site is cached in the shared static Linkage.cells array, and only the first stored
 * result for each slot is used, including a stored failure.
 */
package android.text.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A {@link Linkify.MatchFilter} that rejects any match that is preceded by an '@' sign.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Linkify$1 implements Linkify.MatchFilter, ShadowedObject {

  private final boolean $$robo$$android_text_util_Linkify_1$acceptMatch(CharSequence s, int start, int end) {
    // A match at the very start has no preceding character, and returning here keeps charAt(-1)
    // from being read.
    if (start == 0) {
      return true;
    }

    if (s.charAt(start - 1) == '@') {
      return false;
    }

    return true;
  }

  @Override
  public boolean acceptMatch(CharSequence s, int start, int end) {
    return acceptMatchSite(s, start, end);
  }

  /**
   * Holds the per-instance data returned by the init site; it is transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;

  /**
   * Instance data must be set before the constructor body runs through its call site.
   */
  Linkify$1() {
      $$robo$init();
      // The original constructor body is dispatched through a linked call site.
      constructorSite(this);
  }

  /**
   * Fills __robo_data__ only while it is still null, so a repeat call keeps the first value.
   */
  protected void $$robo$init() {
      if (__robo_data__ == null) {
          __robo_data__ = initSite(this);
      }
  }

  public Object $$robo$getData() {
      return __robo_data__;
  }

  /**
   * The call site below targets the empty body directly through its own handle, not this
   * forwarding method.
   */
  private void __constructor__() {
      $$robo$$android_text_util_Linkify_1$__constructor__();
  }

  private void $$robo$$android_text_util_Linkify_1$__constructor__() { }

  /**
   * Slot 0 caches the constructor site; the bootstrap gets the lookup, the name "__constructor__",
   * the type (Linkify$1)void, the handle to the empty body and 0.
   */
  private static void constructorSite(Linkify$1 receiver) {
    Linkage linked = Linkage.cells.get(0);

    // A null slot means nothing is stored yet; keep may still hand back another thread's result if
    // that thread stored first.
    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        linked = Linkage.keep(0, site, null);
      } catch (LinkageError error) {
        // The linking failure is cached as well, so every later construction rethrows the same
        // error instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite) linked.get();
      MethodHandle target = callSite.getTarget();

      // invokeExact needs exactly the type (Linkify$1)void, which Linkage.site already checked
      // against the target when linking.
      target.invokeExact(receiver);
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, checked or not, so errors from the body reach the
      // caller as they are.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the constructor site
   * and the acceptMatch site use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linked = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException exception) {
        // A failed reflective lookup becomes the matching LinkageError so that it can be cached in
        // the same way as a direct linkage error.
        LinkageError error = Linkage.failure(exception);

        linked = Linkage.keep(1, null, error);
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * findStatic fails unless bootstrap has exactly this type: (Lookup, String, MethodType,
   * MethodHandle, int) returning CallSite.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};

    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{Linkify$1.class};

    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 2 caches a findSpecial handle to the empty constructor body; with this class as caller it
   * binds to the private method itself, without virtual dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(Linkify$1.class, "$$robo$$android_text_util_Linkify_1$__constructor__", constructorImplType(), Linkify$1.class);
        linked = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException exception) {
        LinkageError error = Linkage.failure(exception);

        linked = Linkage.keep(2, null, error);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    Class[] parameters = new Class[0];

    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Slot 3 caches the acceptMatch site, whose target takes the receiver first, giving the type
   * (Linkify$1, CharSequence, int, int)boolean.
   */
  private final boolean acceptMatchSite(CharSequence s, int start, int end) {
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "acceptMatch", acceptMatchType(), acceptMatchHandle(), 0);
        linked = Linkage.keep(3, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite) linked.get();
      MethodHandle target = callSite.getTarget();

      // The boolean cast fixes the return type that invokeExact requires; a mismatch would throw
      // WrongMethodTypeException.
      return (boolean) target.invokeExact(this, s, start, end);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType acceptMatchType() {
    Class[] parameters = new Class[]{Linkify$1.class, CharSequence.class, Integer.TYPE, Integer.TYPE};

    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Slot 4 caches the handle to the private implementation; the handle gains the receiver as a
   * leading parameter, which is why acceptMatchType lists Linkify$1 first.
   */
  private static MethodHandle acceptMatchHandle() {
    Linkage linked = Linkage.cells.get(4);

    if (linked == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(Linkify$1.class, "$$robo$$android_text_util_Linkify_1$acceptMatch", acceptMatchImplType(), Linkify$1.class);
        linked = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException exception) {
        LinkageError error = Linkage.failure(exception);

        linked = Linkage.keep(4, null, error);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType acceptMatchImplType() {
    Class[] parameters = new Class[]{CharSequence.class, Integer.TYPE, Integer.TYPE};

    return MethodType.methodType(Boolean.TYPE, parameters);
  }

  /**
   * Slot 5 caches the init site, which bootstrapInit links from only a lookup, the name
   * "initializing" and the type (Linkify$1)Object, with no implementation handle.
   */
  private static Object initSite(Linkify$1 receiver) {
    Linkage linked = Linkage.cells.get(5);

    if (linked == null) {
      try {
        Object site = Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
        linked = Linkage.keep(5, site, null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      CallSite callSite = (CallSite) linked.get();
      MethodHandle target = callSite.getTarget();

      // The returned object becomes __robo_data__ through $$robo$init.
      return (Object) target.invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit, whose type has no MethodHandle
   * or int parameter.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);

    if (linked == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linked = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException exception) {
        LinkageError error = Linkage.failure(exception);

        linked = Linkage.keep(6, null, error);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};

    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class[] parameters = new Class[]{Linkify$1.class};

    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Lazily linked call sites and method handles, one cell each; a failed link is kept and rethrown on every use.
   */
  private static final class Linkage {

    /**
     * Holds either a linked value or the error from linking, and get chooses between them by
     * checking error.
     */
    Linkage(Object value, LinkageError failure) {
        this.value = value;
        this.error = failure;
    }

    static Linkage keep(int i, Object value, LinkageError failure) {
        // compareAndSet writes only into an empty slot, so when threads race the first cell stored
        // wins, and each caller gets that cell back from the following get.
        Linkage.cells.compareAndSet(i, null, new Linkage(value, failure));

        return Linkage.cells.get(i);
    }

    /**
     * Throws the cached error on every call, so a slot that failed once never links again.
     */
    Object get() {
        if (error != null) {
            throw error;
        } else {
            return value;
        }
    }

    /**
     * args is (lookup, name, type, extra...), so args[2] is the MethodType that the callers later
     * use with invokeExact.
     */
    static Object site(MethodHandle bspHandle, Object... args) {
        try {
            Object made = bspHandle.invokeWithArguments(args);

            // A bootstrap result that is not a CallSite is rejected before it can be cached.
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            } else {
                // The target's type must equal the requested type exactly, or each invokeExact in
                // the callers would fail.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * Calls a bootstrap that takes at least two parameters with a Lookup first, then converts the
     * result through an identity handle for the class in args[2]. A result of the wrong class
     * therefore fails with ClassCastException, which is wrapped as BootstrapMethodError.
     */
    static Object constant(MethodHandle bspHandle, Object... args) {
        try {
            MethodType type = bspHandle.type();

            if (type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                Object result = bspHandle.invokeWithArguments(args);

                return MethodHandles.identity((Class) args[2]).invoke(result);
            } else {
                throw new BootstrapMethodError();
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
     * falling back to IncompatibleClassChangeError; for example, NoSuchMethodException becomes
     * NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
        if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
        } else {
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

            // The error's cause is the exception's own cause when it has one, and the exception
            // itself otherwise.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());

            return error;
        }
    }

    /**
     * The unchecked cast to T lets any throwable escape without a throws clause; nothing is ever
     * returned, and the RuntimeException return type only lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }

    final LinkageError error;
    final Object value;

    /**
     * Seven slots, indexed 0 to 6 by the static methods above, shared by all instances and all
     * threads.
     */
    static final AtomicReferenceArray <Linkage> cells = new AtomicReferenceArray <> (7);

  }

}
