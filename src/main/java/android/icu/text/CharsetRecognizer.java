/*
 * Serves as the base for single-charset recognizers: subclasses supply getName and match, and
 * getLanguage answers null. The constructor and getLanguage run through call sites built by
 * InvokeDynamicSupport bootstrap methods, which target the private $$robo$$ bodies through
 * findSpecial handles. The nested Linkage caches each site, handle or linking error in its own
 * slot. The constructor calls the overridable $$robo$init before its body, so for a subclass
 * object the subclass override fills the per-object data.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** 
 * Base class for recognizers of a single charset, which test the input
 * text held by a CharsetDetector against that charset.
 */
public abstract class CharsetRecognizer implements ShadowedObject {

  private void $$robo$$android_icu_text_CharsetRecognizer$__constructor__() {
  }

  /** Get the IANA name of this charset.
   * @return the charset name. 
   */
  abstract String getName();

  /** Get the ISO language code for this charset.
   * @return the ISO language code for this charset, here always null
   */
  private final String $$robo$$android_icu_text_CharsetRecognizer$getLanguage() {
      return null;
  }

  /**
  *  
  *  Test the match of this charset with the input text data
  *    which is obtained via the CharsetDetector object.
  *  
  *  @param det  The CharsetDetector, which contains the input text
  *              to be checked for being in this charset.
  *  @return     A CharsetMatch object containing details of the match.
  */
  abstract CharsetMatch match(CharsetDetector det);

  private void __constructor__() {
    $$robo$$android_icu_text_CharsetRecognizer$__constructor__();
  }

  /**
   * $$robo$init is called virtually, so a subclass override runs here, before any subclass
   * constructor body; that override's null check keeps a later call from doing the work again.
   */
  CharsetRecognizer() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Public entry point that invokes the call site in slot 3, which targets the private body
   * returning null.
   */
  public String getLanguage() {
    return invokeGetLanguage(this);
  }

  /**
   * Assigns only while the field is still null, through the initializing call site in slot 5, so
   * repeated calls keep the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * CharsetRecog_UTF8 declares its own __robo_data__, which hides this field, and overrides both
   * $$robo$init and $$robo$getData, so for its objects the data is kept in the subclass field.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 is built on first use from the bootstrap handle, the name __constructor__, a
   * (CharsetRecognizer)void type and the handle on the private constructor body, with 0 as the int
   * argument. A LinkageError is cached in place of the site and rethrown on each call.
   */
  private static void invokeConstructor(CharsetRecognizer instance) {
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "__constructor__";
        MethodType type = constructorType();
        MethodHandle handle = constructorHandle();
        Object data = 0;
        cached = Linkage.keep(0, Linkage.site(bootstrap, lookup, name, type, handle, data), null);
      } catch (LinkageError fault) {
        cached = Linkage.keep(0, null, fault);
      }
    }
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable fault2) {
      throw Linkage.pass(fault2);
    }
  }

  /**
   * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle that the constructor and
   * getLanguage sites reuse; reflective failures become LinkageErrors through Linkage.failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<InvokeDynamicSupport> owner = InvokeDynamicSupport.class;
        String name = "bootstrap";
        MethodType type = bootstrapType();
        cached = Linkage.keep(1, lookup.findStatic(owner, name, type), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(1, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(1, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  /**
   * Must equal bootstrap's parameter list; the final int receives the boxed 0 passed as data.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    MethodType result = MethodType.methodType(CallSite.class, types);
    return result;
  }

  private static MethodType constructorType() {
    Class<?>[] types = new Class<?>[] {CharsetRecognizer.class};
    MethodType result = MethodType.methodType(void.class, types);
    return result;
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and adds
   * the receiver, turning ()void into (CharsetRecognizer)void to match constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<CharsetRecognizer> owner = CharsetRecognizer.class;
        String name = "$$robo$$android_icu_text_CharsetRecognizer$__constructor__";
        MethodType type = constructorHandleType();
        Class<CharsetRecognizer> special = CharsetRecognizer.class;
        cached = Linkage.keep(2, lookup.findSpecial(owner, name, type, special), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(2, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(2, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType constructorHandleType() {
    MethodType result = MethodType.methodType(void.class, new Class<?>[0]);
    return result;
  }

  /**
   * Slots 3 and 4 hold the getLanguage site and handle; the String cast is needed so that the
   * invokeExact call type matches getLanguageType exactly.
   */
  private static String invokeGetLanguage(CharsetRecognizer instance) {
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "getLanguage";
        MethodType type = getLanguageType();
        MethodHandle handle = getLanguageHandle();
        Object data = 0;
        cached = Linkage.keep(3, Linkage.site(bootstrap, lookup, name, type, handle, data), null);
      } catch (LinkageError fault) {
        cached = Linkage.keep(3, null, fault);
      }
    }
    try {
      String result = (String) ((CallSite) cached.get()).getTarget().invokeExact(instance);
      return result;
    } catch (Throwable fault2) {
      throw Linkage.pass(fault2);
    }
  }

  private static MethodType getLanguageType() {
    Class<?>[] types = new Class<?>[] {CharsetRecognizer.class};
    MethodType result = MethodType.methodType(String.class, types);
    return result;
  }

  private static MethodHandle getLanguageHandle() {
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<CharsetRecognizer> owner = CharsetRecognizer.class;
        String name = "$$robo$$android_icu_text_CharsetRecognizer$getLanguage";
        MethodType type = getLanguageHandleType();
        Class<CharsetRecognizer> special = CharsetRecognizer.class;
        cached = Linkage.keep(4, lookup.findSpecial(owner, name, type, special), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(4, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(4, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType getLanguageHandleType() {
    MethodType result = MethodType.methodType(String.class, new Class<?>[0]);
    return result;
  }

  /**
   * Slot 5 uses the bootstrapInit handle from slot 6 with only a lookup, name and type, matching
   * bootstrapInitType.
   */
  private static Object invokeInitializing(CharsetRecognizer instance) {
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        MethodHandle bootstrap = initializingHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "initializing";
        MethodType type = initializingType();
        cached = Linkage.keep(5, Linkage.site(bootstrap, lookup, name, type), null);
      } catch (LinkageError fault) {
        cached = Linkage.keep(5, null, fault);
      }
    }
    try {
      Object result = (Object) ((CallSite) cached.get()).getTarget().invokeExact(instance);
      return result;
    } catch (Throwable fault2) {
      throw Linkage.pass(fault2);
    }
  }

  private static MethodHandle initializingHandle() {
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<InvokeDynamicSupport> owner = InvokeDynamicSupport.class;
        String name = "bootstrapInit";
        MethodType type = bootstrapInitType();
        cached = Linkage.keep(6, lookup.findStatic(owner, name, type), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(6, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(6, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType bootstrapInitType() {
    MethodType result = MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    return result;
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class<?>[] {CharsetRecognizer.class};
    MethodType result = MethodType.methodType(Object.class, types);
    return result;
  }

  /** Caches, per slot, a linked call site or method handle, or the error that linking raised. */
  private static final class Linkage {
    /**
     * Has seven slots, indexes 0 to 6, each used by one method of this class; these cells are
     * separate from the subclass's own Linkage cells.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final LinkageError error;

    final Object value;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps whichever entry arrives first, and racing threads all return that stored
     * entry, so a slot never changes once it is set.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows a cached linking failure on every call, so a failed slot is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * lookup[2] is the call type, so the bootstrap's CallSite must have a target of exactly that
     * type; anything that is not a CallSite, or has another type, fails. Errors pass through
     * unchanged, and other throwables become BootstrapMethodError, which the callers cache.
     */
    static Object site(MethodHandle method, Object... lookup) {
      try {
        Object instance = method.invokeWithArguments(lookup);
        if (instance instanceof CallSite) {
          if (((CallSite) instance).getTarget().type().equals(lookup[2])) {
            return instance;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      } catch (Error inner) {
        throw inner;
      } catch (Throwable inner2) {
        throw new BootstrapMethodError(inner2);
      }
    }

    static Object constant(MethodHandle method, Object... lookup) {
      try {
        if (method.type().parameterCount() >= 2) {
          if (method.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
            return MethodHandles.identity((Class<?>) lookup[2]).invoke(
                method.invokeWithArguments(lookup));
          }
        }
        throw new BootstrapMethodError();
      } catch (Error inner) {
        throw inner;
      } catch (Throwable inner2) {
        throw new BootstrapMethodError(inner2);
      }
    }

    /**
     * An existing LinkageError cause is returned as it is. Otherwise IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError is chosen by the exception's type, defaulting to
     * IncompatibleClassChangeError, with the cause or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError fault = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        fault = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        fault = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        fault = new NoSuchFieldError(thrown.getMessage());
      }
      fault.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return fault;
    }

    /**
     * Throws the argument unchanged, checked or not, because the cast to T is erased. Declaring a
     * RuntimeException return lets callers write throw Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
