/*
 * Implements a PrivilegedAction whose run() yields a new ClassLoaderUtil.BootstrapClassLoader, but
 * neither the constructor nor run() executes its body directly: each invokes the target of a
 * CallSite built by InvokeDynamicSupport's bootstrap methods. Construction first fills
 * __robo_data__ through the "initializing" site and only then invokes the "__constructor__" site,
 * so the data exists before any body runs. The nested Linkage$ class keeps one static cell per
 * site or handle, shared by all instances. Each cell is linked at most once, and a linking failure
 * is remembered and rethrown on every later use.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
      "1. Using the real class.\n" +
      "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ClassLoaderUtil$1 implements PrivilegedAction<ClassLoader>, ShadowedObject {

  /**
   * Holds whatever the "initializing" call site returned for this instance; it is set only while
   * null, and being transient it is left out of Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_icu_impl_ClassLoaderUtil_1$__constructor__() {
    
  }
  private final ClassLoaderUtil.BootstrapClassLoader $$robo$$android_icu_impl_ClassLoaderUtil_1$run() {
    return new ClassLoaderUtil.BootstrapClassLoader(); 
  }

  private void __constructor__() {
    $$robo$$android_icu_impl_ClassLoaderUtil_1$__constructor__();
  }

  /**
   * Order matters: $$robo$init runs before linkConstructor, so the per-instance data is already in
   * place when the constructor site's target is invoked with this.
   */
  ClassLoaderUtil$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public ClassLoaderUtil.BootstrapClassLoader run() {
    return linkRun(this);
  }

  /**
   * The null check keeps the first value, so a repeated call does not link or store a second one.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor call site. The bootstrap receives the lookup, the name
   * "__constructor__", the expected type void(ClassLoaderUtil$1), the handle to the empty body and
   * 0.
   */
  private static void linkConstructor(ClassLoaderUtil$1 self) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        Object site = Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        linked = Linkage$.keep(0, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(0, null, ex);
      }
    }
    // invokeExact needs the call's type to match exactly. This statement form, with one
    // ClassLoaderUtil$1 argument and no result, matches void(ClassLoaderUtil$1), which site()
    // already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, checked or not, without wrapping, so callers see the
      // body's own exception.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is first turned
   * into the matching LinkageError by failure() and then cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linked = Linkage$.keep(1, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(1, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(1, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The parameter order matches the arguments passed to site(): lookup, name, site type, target
    // handle, then an int.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, ClassLoaderUtil$1.class);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with ClassLoaderUtil$1 as the special caller binds straight to the private
        // body without virtual dispatch. It prepends the receiver, so the no-argument void type
        // becomes void(ClassLoaderUtil$1), equal to constructorType().
        MethodHandle value = MethodHandles.lookup().findSpecial(ClassLoaderUtil$1.class, "$$robo$$android_icu_impl_ClassLoaderUtil_1$__constructor__", noArgVoidType(), ClassLoaderUtil$1.class);
        linked = Linkage$.keep(2, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(2, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(2, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Follows the same pattern as linkConstructor, using cells 3 and 4. The cast to
   * BootstrapClassLoader makes the invokeExact call type BootstrapClassLoader(ClassLoaderUtil$1),
   * matching runSiteType().
   */
  private static ClassLoaderUtil.BootstrapClassLoader linkRun(ClassLoaderUtil$1 self) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        Object site = Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0);
        linked = Linkage$.keep(3, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(3, null, ex);
      }
    }
    try {
      return (ClassLoaderUtil.BootstrapClassLoader) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType runSiteType() {
    return MethodType.methodType(ClassLoaderUtil.BootstrapClassLoader.class, ClassLoaderUtil$1.class);
  }

  private static MethodHandle runHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // With the receiver prepended, runType()'s BootstrapClassLoader() becomes
        // BootstrapClassLoader(ClassLoaderUtil$1), the type that site() compares the target
        // against.
        MethodHandle value = MethodHandles.lookup().findSpecial(ClassLoaderUtil$1.class, "$$robo$$android_icu_impl_ClassLoaderUtil_1$run", runType(), ClassLoaderUtil$1.class);
        linked = Linkage$.keep(4, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(4, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(4, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType runType() {
    return MethodType.methodType(ClassLoaderUtil.BootstrapClassLoader.class);
  }

  /**
   * Links the "initializing" site through bootstrapInit, which takes only lookup, name and type,
   * so no target handle or int is passed. Its target maps the instance to an Object.
   */
  private static Object linkInitializing(ClassLoaderUtil$1 self) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        Object site = Linkage$.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType());
        linked = Linkage$.keep(5, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(5, null, ex);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linked = Linkage$.keep(6, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(6, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(6, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, ClassLoaderUtil$1.class);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage$ {
    /**
     * Seven cells, indexed 0 to 6 by the link methods above; a null cell means not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int i, Object value, LinkageError error) {
      // compareAndSet lets only the first result into an empty cell. If two threads link at once,
      // both return whichever was stored first, so every caller sees the same site or the same
      // error.
      cells.compareAndSet(i, null, new Linkage$(value, error));
      return cells.get(i);
    }

    Object get() {
      // A cached error is thrown again on every call, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[0] is the lookup, args[1] the name and args[2] the expected MethodType. A result
        // that is not a CallSite, or whose target type differs from args[2], is rejected.
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError. For example, a
     * NoSuchMethodException with message m becomes a NoSuchMethodError with message m, whose cause
     * is the exception itself, or its own cause if it has one. A cause that is already a
     * LinkageError is returned as is, and any other kind becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so t is thrown as is, checked or not. The RuntimeException return
      // type only lets callers write throw pass(t); this method never returns.
      throw (T) t;
    }
  }
}
