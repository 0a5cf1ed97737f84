/*
 * Subclass of LocaleDisplayNamesImpl.ICUDataTables whose constructor passes a fixed resource path
 * to the superclass, then hands per-instance setup to Robolectric's InvokeDynamicSupport.
 * Construction first fills __robo_data__ through siteInit, which links an "initializing" call site
 * via bootstrapInit. It then runs siteConstructor, which links a "__constructor__" call site via
 * bootstrap and gives it a special handle to the empty private body method. Every bootstrap
 * handle, call site and body handle is linked lazily and cached in one of five Linkage cells
 * shared by all instances, and a linking error is cached and rethrown on each later use.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ICULangDataTables extends LocaleDisplayNamesImpl.ICUDataTables implements ShadowedObject {
  @Override
  protected void $$robo$init() {
    // Only fills the field when empty, so repeated calls keep the first value.
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }


  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }


  private static void siteConstructor(ICULangDataTables self) {
    // Cell 0 holds the call site. On first use it is built by calling the bootstrap handle from
    // cell 1 with the lookup, the name, the type (ICULangDataTables)void, the body handle from
    // cell 2 and the int 0, in the order bootstrapType declares.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // The LinkageError is cached, so later constructions rethrow the same error instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      // Rethrows any Throwable unchanged, checked ones included, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }


  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Turns the reflective exception into the matching LinkageError subclass before caching
        // it.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }


  private static MethodType bootstrapType() {
    Class<?> aMethodHandlesLookup = MethodHandles.Lookup.class;
    Class<?> aString = String.class;
    Class<?> aMethodType = MethodType.class;
    Class<?> aMethodHandle = MethodHandle.class;
    Class<?> anInt = int.class;
    // The parameter order must match the arguments Linkage.site passes: lookup, name, type, then
    // the trailing handle and int.
    return MethodType.methodType(			CallSite.class, aMethodHandlesLookup, aString, aMethodType,			aMethodHandle, anInt);
  }


  private static MethodType constructorType() {
    Class<?> aICULangDataTables = ICULangDataTables.class;
    return MethodType.methodType(void.class, aICULangDataTables);
  }


  /**
   * findSpecial with this class as caller binds exactly this class's private method. The receiver
   * is prepended, so the handle's type becomes (ICULangDataTables)void, which matches
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    ICULangDataTables.class,
                    "$$robo$$android_icu_impl_ICULangDataTables$__constructor__",
                    noArgsType(),
                    ICULangDataTables.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }


  private static MethodType noArgsType() {
    return MethodType.methodType(void.class);
  }


  private static Object siteInit(ICULangDataTables self) {
    // Cell 3 holds the init call site. Its bootstrap takes only a lookup, a name and a type, with
    // no extra arguments.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }


  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }


  private static MethodType bootstrapInitType() {
    Class<?> aMethodHandlesLookup = MethodHandles.Lookup.class;
    Class<?> aString = String.class;
    Class<?> aMethodType = MethodType.class;
    return MethodType.methodType(CallSite.class, aMethodHandlesLookup, aString, aMethodType);
  }


  private static MethodType initType() {
    Class<?> aICULangDataTables = ICULangDataTables.class;
    return MethodType.methodType(java.lang.Object.class, aICULangDataTables);
  }



  public transient Object __robo_data__;

  @SuppressWarnings({"UnusedDeclaration"})
  private void __constructor__() {
    $$robo$$android_icu_impl_ICULangDataTables$__constructor__();
  }

  /**
   * The superclass runs first, then $$robo$init sets __robo_data__ before the constructor call
   * site is invoked.
   */
  public ICULangDataTables() {
    super("android/icu/impl/data/icudt55b/lang");
    $$robo$init();
    siteConstructor(this);
  }

  private void $$robo$$android_icu_impl_ICULangDataTables$__constructor__() {
  }

  // Caches each linked call site or handle, or the error from linking it, once per slot.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 body handle, 3 init site, 4 bootstrapInit
     * handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(5);

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs an entry only into an empty slot. A thread that loses the race
      // reads back the winner's entry, so all callers share one value or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }
    static Object site(MethodHandle bootstrap, Object ... data) {
      try {
        Object value = bootstrap.invokeWithArguments(data);
        if (!(value instanceof CallSite)) {
          ClassCastException error = new ClassCastException();
          throw error;
        }
        // data[2] is the requested MethodType, because data is lookup, name, type and so on. For
        // siteInit the target must therefore be exactly (ICULangDataTables)Object.
        if (!((CallSite) value).getTarget().type().equals(data[2])) {
          WrongMethodTypeException error = new WrongMethodTypeException();
          throw error;
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static Object constant(MethodHandle bootstrap, Object ... data) {
      try {
        // The bootstrap must take at least two parameters, with a Lookup first. Its result is then
        // cast through an identity handle for the class held in data[2].
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          BootstrapMethodError error = new BootstrapMethodError();
          throw error;
        }
        return MethodHandles.identity((Class<?>) data[2]).invoke(bootstrap.invokeWithArguments(data));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static LinkageError failure(ReflectiveOperationException cause) {
      // A wrapped LinkageError is returned directly. Otherwise each later check replaces the
      // default, so a NoSuchMethodException becomes a NoSuchMethodError, and unmatched types stay
      // IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }
        error.initCause(cause.getCause() == null ? cause : cause.getCause());
        return error;
      }
    }
    static <T extends Throwable> RuntimeException pass(Throwable trouble) throws T {
      // At call sites T is inferred as RuntimeException, which lets checked throwables escape
      // undeclared. The return type lets callers write throw so that their method still compiles.
      throw (T) trouble;
    }
  }
}
