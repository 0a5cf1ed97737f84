/*
 * A character buffer whose public fields hold a char array and a copied-size count, wired through
 * Robolectric so each constructor first runs $$robo$init and then hands its argument to a static
 * helper. That helper, on first use, asks InvokeDynamicSupport for a java.lang.invoke CallSite and
 * invokes its target with the new object and the argument. The nested Linkage table caches each
 * linked site, method handle or linking error in a fixed slot, so later constructions reuse the
 * first result. The private $$robo$$ methods hold the plain constructor bodies and are handed to
 * the bootstrap as findSpecial method handles.
 */
package android.database;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a "
    + "Robolectric Shadow for it")
public class CharArrayBuffer implements ShadowedObject {

    /**
     * Filled by $$robo$init with whatever callInitializing returns, and only while it is still
     * null; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * The char[] constructor assigns the caller's array reference here, so buffer and caller share
     * the same storage.
     */
    public char[] data;
    public int sizeCopied;

    private void $$robo$$android_database_CharArrayBuffer$__constructor__(int size) {
        // A negative size makes new char[] throw NegativeArraySizeException; zero gives an empty
        // array.
        this.data = new char[size];
    }

    private void __constructor__(int size) {
        $$robo$$android_database_CharArrayBuffer$__constructor__(size);
    }

    public CharArrayBuffer(int size) {
        // Initialization runs before the constructor call site, so __robo_data__ is already set
        // when the linked target receives this object.
        $$robo$init();
        // Goes through slot 0's call site instead of calling the body directly, so the target the
        // bootstrap produced is what runs.
        callConstructor(this, size);
    }

    private void $$robo$$android_database_CharArrayBuffer$__constructor__(char[] buf) {
        // A null buf leaves data null.
        this.data = buf;
    }

    private void __constructor__(char[] buf) {
        $$robo$$android_database_CharArrayBuffer$__constructor__(buf);
    }

    public CharArrayBuffer(char[] buf) {
        $$robo$init();
        callConstructorArray(this, buf);
    }

    protected void $$robo$init() {
        // A second call keeps an existing value; if callInitializing returned null, the field
        // stays null and the next call tries again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

  /**
   * Runs only initialization: no constructor call site is used, so data stays null and sizeCopied
   * stays 0.
   */
  public CharArrayBuffer() {
    $$robo$init();
  }

  private static void callConstructor(CharArrayBuffer target, int size) {
    // Slot 0 is empty only until the first int construction links it; after that every call skips
    // straight to invoking the cached site.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstrap arguments in order are lookup, name, the expected (CharArrayBuffer,int)void
        // type, the handle to the int body and 0; site checks the returned target against the
        // third.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorIntType(),
                constructorIntHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A linking failure is cached like a success, so each later construction rethrows the same
        // error instead of linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, size);
    } catch (Throwable thrown) {
      // pass rethrows the target's Throwable unchanged, checked or not, with no wrapping.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1; both constructor helpers share this
   * handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A ReflectiveOperationException is mapped to the matching LinkageError before caching, so
        // callers of get() only ever see errors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must match the bootstrap's declared parameters exactly, or findStatic fails with
    // NoSuchMethodException.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorIntType() {
    Class<?>[] parameters = {CharArrayBuffer.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorIntHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial on the private int body prepends the receiver to intParamType, giving
        // (CharArrayBuffer,int)void, which equals constructorIntType as site requires.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(CharArrayBuffer.class, "$$robo$$android_database_CharArrayBuffer$__constructor__",
                    intParamType(), CharArrayBuffer.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intParamType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callConstructorArray(CharArrayBuffer target, char[] buf) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorArrayType(),
                constructorArrayHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, buf);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType constructorArrayType() {
    Class<?>[] parameters = {CharArrayBuffer.class, char[].class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorArrayHandle() {
    // Same as slot 2 but for the char[] body; findSpecial picks that overload by its (char[])void
    // type.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(CharArrayBuffer.class, "$$robo$$android_database_CharArrayBuffer$__constructor__",
                    arrayParamType(), CharArrayBuffer.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType arrayParamType() {
    Class<?>[] parameters = {char[].class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object callInitializing(CharArrayBuffer target) {
    // Slot 5 links "initializing" through bootstrapInit, which takes only lookup, name and type,
    // with no body handle or trailing int.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast to Object gives invokeExact the call type (CharArrayBuffer)Object, matching
      // initType; without it the exact invocation would throw WrongMethodTypeException.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initializingBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {CharArrayBuffer.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or method handle, or the error from linking it, in its own slot.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    static {
      // Seven slots, 0 to 6, one per cached item; the helpers above fix which index holds what.
      cells = new AtomicReferenceArray<>(7);
    }

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only fills an empty slot, so when two threads link at once the first stored
      // entry wins and both get it back.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
         throw this.error;
      } else {
         return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
         Object made = bootstrap.invokeWithArguments(arguments);
         if (!(made instanceof CallSite)) {
            // Rejects a non-CallSite result, or a site whose target type differs from the
            // requested one, for example (CharArrayBuffer)void where (CharArrayBuffer,int)void was
            // asked for.
            throw new ClassCastException();
         } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
         } else {
            return made;
         }
      } catch (Error error) {
         // Errors pass through unwrapped; any other Throwable becomes a BootstrapMethodError, a
         // LinkageError that the callers' catch blocks then cache.
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
         if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } else {
            throw new BootstrapMethodError();
         }
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
      // message and that exception as its cause; a LinkageError cause is returned as it is.
      if (thrown.getCause() instanceof LinkageError) {
         return (LinkageError)thrown.getCause();
      } else {
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
