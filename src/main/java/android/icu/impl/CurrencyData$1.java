/*
 * Implements CurrencyData.CurrencyDisplayInfoProvider with no data of its own: the getInstance
 * body returns CurrencyData.DefaultInfo.getWithFallback(withFallback), and the hasData body
 * returns false. Neither public method runs its body directly. Like the constructor, each invokes
 * the target of a CallSite that InvokeDynamicSupport's bootstrap builds from a direct handle to
 * the private body. The constructor first stores per-instance data from the "initializing" site
 * and then runs the constructor site. Static Linkage$ cells, shared by all instances, hold each
 * linked site or handle, or the error from linking it, so each is linked at most once.
 */
package android.icu.impl;

import android.icu.util.ULocale;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
      "1. Using the real class.\n" +
      "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CurrencyData$1 implements android.icu.impl.CurrencyData.CurrencyDisplayInfoProvider, ShadowedObject {

  /**
   * Holds the per-instance object from the "initializing" call site. It is written only while null
   * and, being transient, is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_icu_impl_CurrencyData_1$__constructor__() {
    
  }
  /**
   * Only withFallback reaches DefaultInfo.getWithFallback; the locale argument is not read by this
   * body.
   */
  private final android.icu.impl.CurrencyData.CurrencyDisplayInfo $$robo$$android_icu_impl_CurrencyData_1$getInstance(android.icu.util.ULocale locale, boolean withFallback) {
    return android.icu.impl.CurrencyData.DefaultInfo.getWithFallback(withFallback); 
  }
  private final boolean $$robo$$android_icu_impl_CurrencyData_1$hasData() {
    return false; 
  }

  private void __constructor__() {
    $$robo$$android_icu_impl_CurrencyData_1$__constructor__();
  }

  /**
   * $$robo$init must run before linkConstructor, so __robo_data__ is set before the constructor
   * site's target sees this instance.
   */
  CurrencyData$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.icu.impl.CurrencyData.CurrencyDisplayInfo getInstance(android.icu.util.ULocale locale, boolean withFallback) {
    // Passes locale and withFallback unchanged to the call site, whose target decides the result.
    return linkGetInstance(this, locale, withFallback);
  }

  @Override
  public boolean hasData() {
    return linkHasData(this);
  }

  /**
   * The null check means a second call keeps the stored value and does not link again.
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
   * Cell 0 caches the constructor site, bootstrapped with the name "__constructor__", the type
   * void(CurrencyData$1), the handle to the empty body and 0.
   */
  private static void linkConstructor(CurrencyData$1 self) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        Object site = Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        linked = Linkage$.keep(0, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(0, null, ex);
      }
    }
    // As a statement with one CurrencyData$1 argument, this invokeExact call has type
    // void(CurrencyData$1), the exact type that site() verified on the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // The target's exception, checked or not, reaches the caller unwrapped.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which the three link methods that
   * pass a target handle share. A lookup failure is converted by failure() and cached.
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
    // Matches the argument list given to site(): lookup, name, call-site type, target handle, int.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, CurrencyData$1.class);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial, with this class as special caller, reaches the private body without virtual
        // dispatch and adds the receiver, turning void() into void(CurrencyData$1), which equals
        // constructorType().
        MethodHandle value = MethodHandles.lookup().findSpecial(CurrencyData$1.class, "$$robo$$android_icu_impl_CurrencyData_1$__constructor__", noArgVoidType(), CurrencyData$1.class);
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
   * Uses cell 3 for the site and cell 4 for the body handle. The site's name is "getInstance" and
   * its type is CurrencyDisplayInfo(CurrencyData$1, ULocale, boolean).
   */
  private static android.icu.impl.CurrencyData.CurrencyDisplayInfo linkGetInstance(CurrencyData$1 self, android.icu.util.ULocale locale, boolean withFallback) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        Object site = Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "getInstance", getInstanceSiteType(), getInstanceHandle(), 0);
        linked = Linkage$.keep(3, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(3, null, ex);
      }
    }
    try {
      // The cast and the unboxed boolean argument keep the call type exactly
      // CurrencyDisplayInfo(CurrencyData$1, ULocale, boolean). Any other static type would make
      // invokeExact throw WrongMethodTypeException.
      return (android.icu.impl.CurrencyData.CurrencyDisplayInfo) ((CallSite) linked.get()).getTarget().invokeExact(self, locale, withFallback);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType getInstanceSiteType() {
    return MethodType.methodType(android.icu.impl.CurrencyData.CurrencyDisplayInfo.class, CurrencyData$1.class, ULocale.class, boolean.class);
  }

  private static MethodHandle getInstanceHandle() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // getInstanceType() is CurrencyDisplayInfo(ULocale, boolean). With the receiver prepended
        // it becomes CurrencyDisplayInfo(CurrencyData$1, ULocale, boolean), equal to
        // getInstanceSiteType().
        MethodHandle value = MethodHandles.lookup().findSpecial(CurrencyData$1.class, "$$robo$$android_icu_impl_CurrencyData_1$getInstance", getInstanceType(), CurrencyData$1.class);
        linked = Linkage$.keep(4, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(4, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(4, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getInstanceType() {
    return MethodType.methodType(android.icu.impl.CurrencyData.CurrencyDisplayInfo.class, ULocale.class, boolean.class);
  }

  /**
   * Uses cell 5 for the "hasData" site and cell 6 for the body handle.
   */
  private static boolean linkHasData(CurrencyData$1 self) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        Object site = Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "hasData", hasDataSiteType(), hasDataHandle(), 0);
        linked = Linkage$.keep(5, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(5, null, ex);
      }
    }
    try {
      // The (boolean) cast keeps the primitive return, so the call type is
      // boolean(CurrencyData$1). Casting to Boolean instead would not match exactly.
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodType hasDataSiteType() {
    return MethodType.methodType(boolean.class, CurrencyData$1.class);
  }

  private static MethodHandle hasDataHandle() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        // Prepending the receiver turns boolean() into boolean(CurrencyData$1), the type site()
        // checks against hasDataSiteType().
        MethodHandle value = MethodHandles.lookup().findSpecial(CurrencyData$1.class, "$$robo$$android_icu_impl_CurrencyData_1$hasData", hasDataType(), CurrencyData$1.class);
        linked = Linkage$.keep(6, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(6, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(6, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType hasDataType() {
    return MethodType.methodType(boolean.class);
  }

  /**
   * Cell 7 holds the "initializing" site, linked through bootstrapInit (cell 8) with only lookup,
   * name and the type Object(CurrencyData$1).
   */
  private static Object linkInitializing(CurrencyData$1 self) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        Object site = Linkage$.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType());
        linked = Linkage$.keep(7, site, null);
      } catch (LinkageError ex) {
        linked = Linkage$.keep(7, null, ex);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        MethodHandle value = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linked = Linkage$.keep(8, value, null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage$.keep(8, null, Linkage$.failure(ex));
      } catch (LinkageError ex) {
        linked = Linkage$.keep(8, null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, CurrencyData$1.class);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage$ {
    /**
     * Nine cells, indexed 0 to 8 by the link methods above; null means not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int i, Object value, LinkageError error) {
      // Only the first value stored into an empty cell survives. Threads that link at the same
      // time all return that stored entry, so they share one site, one handle or one error.
      cells.compareAndSet(i, null, new Linkage$(value, error));
      return cells.get(i);
    }

    Object get() {
      // A cached error is rethrown on each use, so a failed link is never attempted again.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap gets lookup, name and expected type as args[0] to args[2]. The result must
        // be a CallSite whose target type equals args[2].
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
     * If the cause is already a LinkageError it is returned directly. Otherwise the exception's
     * type picks the error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
     * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
     * gives IncompatibleClassChangeError, each keeping the message and chaining the cause, or the
     * exception itself if it has none.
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
      // Erasure makes the cast a no-op, so t is thrown unchanged even if checked. The declared
      // RuntimeException return exists only so callers can write throw pass(t).
      throw (T) t;
    }
  }
}
