/*
 * Recognizes UTF-8 text: match scans the detector's raw bytes, counts complete and broken
 * multi-byte sequences, notes a leading byte order mark, and turns those counts into a confidence
 * of 15, 25, 80 or 100, or returns null. The constructor, getName and match do not run their
 * bodies directly. Each goes through a static invoke helper that builds a CallSite with
 * InvokeDynamicSupport.bootstrap, passing a findSpecial handle on the matching private $$robo$$
 * method, and then invokes the site's target. The nested Linkage caches each site, handle or
 * linking error in its own slot, and the first stored entry is reused afterwards.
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

public class CharsetRecog_UTF8 extends CharsetRecognizer implements ShadowedObject {
  private void $$robo$$android_icu_text_CharsetRecog_UTF8$__constructor__() {
  }

  /** Get the IANA name of this charset. 
     * @return the charset name. 
     */
  private final String $$robo$$android_icu_text_CharsetRecog_UTF8$getName() {
    return "UTF-8";
  }

  /**
     *  
     *  Test the match of this charset with the input text data
     *    which is obtained via the CharsetDetector object.
     *  
     *  @param det  The CharsetDetector, which contains the input text
     *              to be checked for being in this charset.
     *  @return     A CharsetMatch object containing details of the match,
     *              or null if there is no match.
     */
  private final CharsetMatch $$robo$$android_icu_text_CharsetRecog_UTF8$match(CharsetDetector det) {
    boolean hasBOM = false;
    int numValid = 0;
    int numInvalid = 0;
    // Only indexes below det.fRawLength are read, both in the BOM check and in the scan.
    byte[] input = det.fRawInput;
    int trailBytes = 0;

    // The bytes EF BB BF at the start are the UTF-8 byte order mark. The length test stops inputs
    // shorter than three bytes from being indexed past their data. The BOM bytes are scanned again
    // below and count as one valid three-byte sequence.
    if (det.fRawLength>=3 && (input[0]&0xFF) == 0xEF &&
        (input[1]&0xFF) == 0xBB && (input[2]&0xFF) == 0xBF) {
      hasBOM = true;
    }
    aLoop: 
    for (int i=0; i< det.fRawLength; i++) {
      // b is a signed byte widened to int, so bytes 0x80 and above become negative; the masks
      // still test only the low eight bits, which keep their values.
      int b = input[i];
      if ((b & 0x80) == 0) {
        continue;   // ascii
      }
      // The lead byte's high bits give the number of continuation bytes that must follow: 110xxxxx
      // needs one, 1110xxxx needs two and 11110xxx needs three. Any other byte with the top bit
      // set, such as a lone 10xxxxxx or 0xF8 to 0xFF, counts as invalid by itself.
      if ((b & 0xe0) == 0xc0) {
        trailBytes=1;
      } else if ((b & 0xf0) == 0xe0) {
        trailBytes=2;
      } else if ((b & 0xf8) == 0xf0) {
        trailBytes=3;
      } else {
        numInvalid++;
        continue;
      }
      while (true) {
        i++;
        // A sequence cut off by the end of input ends the scan without being counted either way.
        // For example, input C3 alone leaves numValid 0 and numInvalid 0.
        if (i>=det.fRawLength) {
          continue aLoop;
        }
        b = input[i];
        // Each following byte must be a continuation byte 10xxxxxx; the first one that is not
        // marks the sequence invalid and resumes the outer loop.
        if ((b & 0xc0) != 0x80) {
          numInvalid++;
          continue aLoop;
        }
        // A sequence counts as valid only when all of its continuation bytes arrive. For example,
        // E2 82 AC takes trailBytes from 2 to 0 and adds one to numValid.
        if (--trailBytes == 0) {
          numValid++;
          break;
        }
      }
    }

    // The first rule that holds sets the confidence, and 0 means none held. With a BOM, 25 valid
    // and 2 invalid gives 25 > 20, so 80. The same counts without a BOM pass over the 100 and 80
    // rules and get 25. Without a BOM, 3 valid and 0 invalid fails numValid > 3 and gets 80.
    int confidence = 0;
    if (hasBOM && (numInvalid==0)) {
      confidence = 100;
    } else if (hasBOM && (numValid > numInvalid*10)) {
      confidence = 80;
    } else if (numValid > 3 && numInvalid == 0) {
      confidence = 100;
    } else if (numValid > 0 && numInvalid == 0) {
      confidence = 80;
    } else if (numValid == 0 && numInvalid == 0) {
      // Plain ASCII file. Report it as UTF-8, but with low confidence.
      confidence = 15;
    } else if (numValid > numInvalid*10) {
      // Probably corrupt utf-8 data. Valid sequences aren't likely by chance.
      confidence = 25;
    }

    // A zero confidence yields null. For example, 5 valid against 1 invalid without a BOM gets 0
    // because 5 is not above 10.
    return confidence==0? null : new CharsetMatch(det, this, confidence);
  }

  private void __constructor__() {
    $$robo$$android_icu_text_CharsetRecog_UTF8$__constructor__();
  }

  /**
   * $$robo$init runs before the call-site constructor body so that __robo_data__ is set first.
   * CharsetRecognizer's constructor already calls this same overridden $$robo$init, so this second
   * call finds the field set and does nothing.
   */
  CharsetRecog_UTF8() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Resolves and invokes the getName call site in slot 3, whose handle points at the private
   * getName body.
   */
  @Override
  String getName() {
    return invokeGetName(this);
  }

  /**
   * Resolves and invokes the match call site in slot 5, whose handle points at the private match
   * body.
   */
  @Override
  CharsetMatch match(CharsetDetector det) {
    return invokeMatch(this, det);
  }

  @Override
  protected void $$robo$init() {
    // The null check lets initialization run once per object even though both this class's
    // constructor and the superclass constructor call this method.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * Holds the per-object value from the initializing call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site. On first use it is built from the bootstrap handle,
   * this class's lookup, the name __constructor__, a (CharsetRecog_UTF8)void type and the private
   * body's handle, with 0 as the final int argument. A LinkageError is cached in its place, so
   * later calls rethrow it.
   */
  private static void invokeConstructor(CharsetRecog_UTF8 instance) {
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
    // invokeExact needs exact static types, so the instance stays typed as CharsetRecog_UTF8 and
    // no result is taken, matching constructorType. Any Throwable, checked or not, is rethrown
    // unchanged by Linkage.pass.
    try {
      ((CallSite) cached.get()).getTarget().invokeExact(instance);
    } catch (Throwable fault2) {
      throw Linkage.pass(fault2);
    }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle that the constructor, getName
   * and match sites share. A reflective failure is turned into the matching LinkageError by
   * Linkage.failure before it is cached.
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

  private static MethodType bootstrapType() {
    // Must equal bootstrap's signature: lookup, name, call type, target handle and an int,
    // returning a CallSite. The int receives the boxed 0 passed as data.
    Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    MethodType result = MethodType.methodType(CallSite.class, types);
    return result;
  }

  private static MethodType constructorType() {
    Class<?>[] types = new Class<?>[] {CharsetRecog_UTF8.class};
    MethodType result = MethodType.methodType(void.class, types);
    return result;
  }

  /**
   * findSpecial with this class as caller binds exactly this class's private method without
   * virtual dispatch and prepends the receiver. That turns the ()void type below into
   * (CharsetRecog_UTF8)void, the type the constructor site expects.
   */
  private static MethodHandle constructorHandle() {
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<CharsetRecog_UTF8> owner = CharsetRecog_UTF8.class;
        String name = "$$robo$$android_icu_text_CharsetRecog_UTF8$__constructor__";
        MethodType type = constructorHandleType();
        Class<CharsetRecog_UTF8> special = CharsetRecog_UTF8.class;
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
   * Follows the same scheme as invokeConstructor using slots 3 and 4. The String cast must appear
   * so that invokeExact sees a String return.
   */
  private static String invokeGetName(CharsetRecog_UTF8 instance) {
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "getName";
        MethodType type = getNameType();
        MethodHandle handle = getNameHandle();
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

  private static MethodType getNameType() {
    Class<?>[] types = new Class<?>[] {CharsetRecog_UTF8.class};
    MethodType result = MethodType.methodType(String.class, types);
    return result;
  }

  /**
   * Slot 4 holds the handle on the private getName body; its ()String type with the receiver
   * prepended equals getNameType.
   */
  private static MethodHandle getNameHandle() {
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<CharsetRecog_UTF8> owner = CharsetRecog_UTF8.class;
        String name = "$$robo$$android_icu_text_CharsetRecog_UTF8$getName";
        MethodType type = getNameHandleType();
        Class<CharsetRecog_UTF8> special = CharsetRecog_UTF8.class;
        cached = Linkage.keep(4, lookup.findSpecial(owner, name, type, special), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(4, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(4, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType getNameHandleType() {
    MethodType result = MethodType.methodType(String.class, new Class<?>[0]);
    return result;
  }

  /**
   * Slots 5 and 6 hold the match site and its handle. The site type (CharsetRecog_UTF8,
   * CharsetDetector)CharsetMatch equals the handle type (CharsetDetector)CharsetMatch with the
   * receiver prepended.
   */
  private static CharsetMatch invokeMatch(CharsetRecog_UTF8 instance, CharsetDetector det) {
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "match";
        MethodType type = matchType();
        MethodHandle handle = matchHandle();
        Object data = 0;
        cached = Linkage.keep(5, Linkage.site(bootstrap, lookup, name, type, handle, data), null);
      } catch (LinkageError fault) {
        cached = Linkage.keep(5, null, fault);
      }
    }
    try {
      CharsetMatch result = (CharsetMatch) ((CallSite) cached.get()).getTarget().invokeExact(instance, det);
      return result;
    } catch (Throwable fault2) {
      throw Linkage.pass(fault2);
    }
  }

  private static MethodType matchType() {
    Class<?>[] types = new Class<?>[] {CharsetRecog_UTF8.class, CharsetDetector.class};
    MethodType result = MethodType.methodType(CharsetMatch.class, types);
    return result;
  }

  private static MethodHandle matchHandle() {
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<CharsetRecog_UTF8> owner = CharsetRecog_UTF8.class;
        String name = "$$robo$$android_icu_text_CharsetRecog_UTF8$match";
        MethodType type = matchHandleType();
        Class<CharsetRecog_UTF8> special = CharsetRecog_UTF8.class;
        cached = Linkage.keep(6, lookup.findSpecial(owner, name, type, special), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(6, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(6, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType matchHandleType() {
    MethodType result = MethodType.methodType(CharsetMatch.class, new Class<?>[] {CharsetDetector.class});
    return result;
  }

  /**
   * Slot 7 is built with the bootstrapInit handle from slot 8 and only a lookup, name and type,
   * with no target handle or int, matching bootstrapInitType's three parameters.
   */
  private static Object invokeInitializing(CharsetRecog_UTF8 instance) {
    Linkage cached = Linkage.cells.get(7);
    if (cached == null) {
      try {
        MethodHandle bootstrap = initializingHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "initializing";
        MethodType type = initializingType();
        cached = Linkage.keep(7, Linkage.site(bootstrap, lookup, name, type), null);
      } catch (LinkageError fault) {
        cached = Linkage.keep(7, null, fault);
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
    Linkage cached = Linkage.cells.get(8);
    if (cached == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        Class<InvokeDynamicSupport> owner = InvokeDynamicSupport.class;
        String name = "bootstrapInit";
        MethodType type = bootstrapInitType();
        cached = Linkage.keep(8, lookup.findStatic(owner, name, type), null);
      } catch (ReflectiveOperationException fault) {
        cached = Linkage.keep(8, null, Linkage.failure(fault));
      } catch (LinkageError fault2) {
        cached = Linkage.keep(8, null, fault2);
      }
    }
    return (MethodHandle) cached.get();
  }

  private static MethodType bootstrapInitType() {
    MethodType result = MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    return result;
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class<?>[] {CharsetRecog_UTF8.class};
    MethodType result = MethodType.methodType(Object.class, types);
    return result;
  }

  /** Caches, per slot, a linked call site or method handle, or the error that linking raised. */
  private static final class Linkage {
    /**
     * Has nine slots, indexes 0 to 8, and each index is used by exactly one method of this class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final LinkageError error;

    final Object value;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first entry stored. A thread that loses the race drops its own
     * result and returns the winner's, so all callers see one value per slot.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every call, so a slot that failed to link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the given arguments, whose index 2 is the expected MethodType,
     * and accepts only a CallSite whose target has exactly that type. Errors propagate as they
     * are; any other throwable is wrapped in BootstrapMethodError, which the callers then cache.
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
     * Returns an existing LinkageError cause directly. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by the exception's type, defaulting to
     * IncompatibleClassChangeError, and attaches the cause or the exception itself.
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
     * Rethrows any Throwable unchanged, including checked ones, because the cast to T is erased.
     * The RuntimeException return type only lets callers write throw Linkage.pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
