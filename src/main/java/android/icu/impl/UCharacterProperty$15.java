/*
 * Supplies an integer property of a code point whose value is the outer UCharacterProperty's
 * getType result and whose maximum is the constant 29, with every call routed through
 * Robolectric's invokedynamic bootstrap so a shadow can replace it. The constructor and both
 * overrides hand off to static invoke helpers, which lazily link a CallSite from
 * InvokeDynamicSupport.bootstrap whose default target is a private $$robo$$ method holding the
 * real body. Linked sites, handles and linking errors are cached per slot in Linkage.cells, and
 * the first value stored in a slot wins. Construction sets outer and runs $$robo$init before the
 * constructor call site fires.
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

public class UCharacterProperty$15 extends UCharacterProperty.IntProperty implements ShadowedObject {

  /**
   * The qualified super call binds the IntProperty superclass to the given outer instance and
   * passes index on. The routed constructor call comes last and targets an empty body, so all real
   * state is set by the lines before it.
   */
  UCharacterProperty$15(UCharacterProperty property, int index) {
      property.super(index);
      this.outer = property;
      // Runs before invokeConstructor so that __robo_data__ already exists when a shadow
      // intercepts the constructor.
      $$robo$init();
      invokeConstructor(this, property, index);
  }

  @Override
  int getValue(int c) {
      // Goes through call site slot 3; when no shadow intervenes the result is outer.getType(c).
      return invokeGetValue(this, c);
  }

  @Override
  int getMaxValue(int which) {
      // Goes through call site slot 5; when no shadow intervenes, `which` is ignored and 29 is
      // returned.
      return invokeGetMaxValue(this, which);
  }

  /**
   * Holds the per-instance object returned by the initializing call site. It is transient, so Java
   * serialization skips it, and it stays null until $$robo$init runs.
   */
  public transient Object __robo_data__;
  public UCharacterProperty$15() { UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE); $$robo$init(); }
  @Override
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); } }
  @Override
  public Object $$robo$getData() { return __robo_data__; }
  UCharacterProperty outer;

  private void $$robo$$android_icu_impl_UCharacterProperty_15$__constructor__(UCharacterProperty property, int index) {}

  private final int $$robo$$android_icu_impl_UCharacterProperty_15$getValue(int c) {
      // Depends on outer, which the constructor assigns before any call site is invoked.
      return this.outer.getType(c);
  }

  private final int $$robo$$android_icu_impl_UCharacterProperty_15$getMaxValue(int which) {
      // Returns the same constant for every argument.
      return 29;
  }

  private void __constructor__(UCharacterProperty property, int index) {
      $$robo$$android_icu_impl_UCharacterProperty_15$__constructor__(property, index);
  }

  // Calls below are routed through Robolectric's invokedynamic bootstrap so shadows can intercept them.
  private static void invokeConstructor(UCharacterProperty$15 self, UCharacterProperty property, int index) {
      // A null slot means nothing has been stored yet, neither a site nor an error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              // The five arguments after the handle match bootstrapType: lookup, name, site type,
              // target handle and an int. Linkage.site uses arguments[2], the site type, to check
              // the returned target.
              linked = Linkage.keep(0,
                      Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                              constructorSiteType(), constructorHandle(), 0),
                      null);
          } catch (LinkageError error) {
              // Caching the error makes every later call rethrow this same error rather than
              // trying to link again.
              linked = Linkage.keep(0, null, error);
          }
      }
      // invokeExact needs the exact (UCharacterProperty$15, UCharacterProperty, int)void type,
      // which Linkage.site has already checked against the target.
      try {
          ((CallSite) linked.get()).getTarget().invokeExact(self, property, index);
      } catch (Throwable thrown) {
          // Rethrows the throwable unchanged and unwrapped, including checked ones; the throw
          // keyword satisfies the compiler's flow analysis.
          throw Linkage.pass(thrown);
      }
  }

  /**
   * Slot 1 holds the bootstrap handle shared by the constructor, getValue and getMaxValue sites.
   */
  private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.keep(1,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                      null);
          } catch (ReflectiveOperationException error) {
              // Reflective lookup exceptions are turned into the matching LinkageError before
              // being cached.
              linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(1, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
      // Must match InvokeDynamicSupport.bootstrap's parameter list exactly, or findStatic throws
      // NoSuchMethodException.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
              int.class};
      return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
      Class<?>[] parameters = {UCharacterProperty$15.class, UCharacterProperty.class, int.class};
      return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as special caller gives a non-virtual handle to the private body.
   * The receiver is prepended, so the handle type equals constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
          try {
              linked = Linkage.keep(2,
                      MethodHandles.lookup()
                      .findSpecial(UCharacterProperty$15.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_15$__constructor__", constructorType(),
                      UCharacterProperty$15.class), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(2, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(2, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
      // Leaves out the receiver, because findSpecial adds it as the first parameter.
      Class<?>[] parameters = {UCharacterProperty.class, int.class};
      return MethodType.methodType(void.class, parameters);
  }

  private static int invokeGetValue(UCharacterProperty$15 self, int c) {
      // Slot 3 caches the getValue call site; its target handle lives in slot 4.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
          try {
              linked = Linkage.keep(3,
                      Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", valueSiteType(),
                              getValueHandle(), 0),
                      null);
          } catch (LinkageError error) {
              linked = Linkage.keep(3, null, error);
          }
      }
      try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, c);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static MethodType valueSiteType() {
      // Shared by the getValue and getMaxValue sites, since both take (self, int) and return int.
      Class<?>[] parameters = {UCharacterProperty$15.class, int.class};
      return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle getValueHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
          try {
              linked = Linkage.keep(4,
                      MethodHandles.lookup()
                      .findSpecial(UCharacterProperty$15.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_15$getValue", valueType(),
                      UCharacterProperty$15.class), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(4, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(4, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType valueType() {
      // Also used for the getMaxValue body, since both bodies take one int and return int.
      Class<?>[] parameters = {int.class};
      return MethodType.methodType(int.class, parameters);
  }

  private static int invokeGetMaxValue(UCharacterProperty$15 self, int which) {
      // Slot 5 caches the getMaxValue call site; its target handle lives in slot 6.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
          try {
              linked = Linkage.keep(5,
                      Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMaxValue", valueSiteType(),
                              getMaxValueHandle(), 0),
                      null);
          } catch (LinkageError error) {
              linked = Linkage.keep(5, null, error);
          }
      }
      try {
          return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, which);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static MethodHandle getMaxValueHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
          try {
              linked = Linkage.keep(6,
                      MethodHandles.lookup()
                      .findSpecial(UCharacterProperty$15.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_15$getMaxValue", valueType(),
                      UCharacterProperty$15.class), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(6, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(6, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static Object invokeInitializing(UCharacterProperty$15 self) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
          try {
              linked = Linkage.keep(7,
                      Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                      null);
          } catch (LinkageError error) {
              linked = Linkage.keep(7, null, error);
          }
      }
      try {
          // The (Object) cast makes the symbolic return type Object, which invokeExact needs to
          // match initializingType.
          return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
          try {
              linked = Linkage.keep(8,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                              bootstrapInitType()),
                      null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(8, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(8, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
      Class<?>[] parameters = {UCharacterProperty$15.class};
      return MethodType.methodType(Object.class, parameters);
  }

  // Caches each lazily linked call site or handle, or the error met while linking it.
  private static final class Linkage {
      /**
       * Nine slots: constructor site, bootstrap, constructor handle, getValue site and handle,
       * getMaxValue site and handle, initializing site and bootstrapInit.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
          // Stores only into an empty slot. Reading back returns whichever Linkage won a race, so
          // every thread sees the same outcome, even when a later thread linked successfully.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
      }

      Object get() {
          if (error != null) {
              // A cached failure is rethrown on every access.
              throw error;
          }
          return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              // arguments[2] is the expected MethodType. Errors pass through as they are, and any
              // other throwable is wrapped in BootstrapMethodError.
              Object made = bootstrap.invokeWithArguments(arguments);
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              }
              if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              }
              return made;
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2
                      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
          // A cause that is already a LinkageError is returned directly.
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
          }
          // The checks run in sequence with later matches replacing earlier ones; any other kind
          // keeps IncompatibleClassChangeError. For example, a NoSuchMethodException without a
          // cause becomes a NoSuchMethodError whose cause is that exception.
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

      // Rethrows any throwable unchecked.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // T is inferred as RuntimeException at call sites, so checked throwables escape
          // undeclared; the declared return value is never produced.
          throw (T) thrown;
      }
  }
}
