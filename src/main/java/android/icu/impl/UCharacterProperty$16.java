/*
 * Supplies the BiDi-backed integer property whose value for a code point is
 * UBiDiProps.INSTANCE.getJoiningGroup, with the constructor and getValue sent through
 * Robolectric's invokedynamic bootstrap so a shadow may intercept them. Each routed call lazily
 * builds a CallSite whose default target is a private $$robo$$ method, found by findSpecial, and
 * caches it in a Linkage slot together with any LinkageError. Racing threads settle on the first
 * cached slot value through compareAndSet. The per-instance __robo_data__ is filled by the
 * initializing call site before the routed constructor runs.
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

public class UCharacterProperty$16 extends UCharacterProperty.BiDiIntProperty implements ShadowedObject {

  /**
   * The BiDiIntProperty superclass is tied to the given outer instance by the qualified super
   * call. outer and __robo_data__ are set before the routed constructor, whose default body is
   * empty.
   */
  UCharacterProperty$16(UCharacterProperty property) {
      property.super();
      this.outer = property;
      $$robo$init();
      invokeConstructor(this, property);
  }

  @Override
  int getValue(int c) {
      // Slot 3 caches this call site; without a shadow the result comes from UBiDiProps.INSTANCE
      // and not from outer.
      return invokeGetValue(this, c);
  }

  /**
   * Transient, so serialization skips it; it stays null until the initializing call site returns a
   * value.
   */
  public transient Object __robo_data__;
  public UCharacterProperty$16() { UCharacterProperty.INSTANCE.super(); $$robo$init(); }
  @Override
  protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); } }
  @Override
  public Object $$robo$getData() { return __robo_data__; }
  UCharacterProperty outer;

  private void $$robo$$android_icu_impl_UCharacterProperty_16$__constructor__(UCharacterProperty property) {}

  private final int $$robo$$android_icu_impl_UCharacterProperty_16$getValue(int c) {
      // Reads the shared UBiDiProps instance; the code point c is passed through unchanged.
      return UBiDiProps.INSTANCE.getJoiningGroup(c);
  }

  private void __constructor__(UCharacterProperty property) {
      $$robo$$android_icu_impl_UCharacterProperty_16$__constructor__(property);
  }

  // Calls below are routed through Robolectric's invokedynamic bootstrap so shadows can intercept them.
  private static void invokeConstructor(UCharacterProperty$16 self, UCharacterProperty property) {
      // An empty slot means neither a call site nor an error has been cached yet.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              // arguments[2] is constructorSiteType, which Linkage.site compares against the
              // returned target's type before caching.
              linked = Linkage.keep(0,
                      Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                              constructorSiteType(), constructorHandle(), 0),
                      null);
          } catch (LinkageError error) {
              // The error is cached, so later constructions fail the same way without relinking.
              linked = Linkage.keep(0, null, error);
          }
      }
      try {
          ((CallSite) linked.get()).getTarget().invokeExact(self, property);
      } catch (Throwable thrown) {
          // Any throwable from the target, checked or not, propagates unwrapped.
          throw Linkage.pass(thrown);
      }
  }

  private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle shared by the constructor and getValue sites.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.keep(1,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                      null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(1, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
      // Parameter types must equal InvokeDynamicSupport.bootstrap's declaration for findStatic to
      // succeed.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
              int.class};
      return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
      Class<?>[] parameters = {UCharacterProperty$16.class, UCharacterProperty.class};
      return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
      // findSpecial yields a handle that skips virtual dispatch to the private body and takes the
      // receiver as its first parameter.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
          try {
              linked = Linkage.keep(2,
                      MethodHandles.lookup()
                      .findSpecial(UCharacterProperty$16.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_16$__constructor__", constructorType(),
                      UCharacterProperty$16.class), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(2, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(2, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
      // The receiver is not listed, because findSpecial prepends it to this type.
      Class<?>[] parameters = {UCharacterProperty.class};
      return MethodType.methodType(void.class, parameters);
  }

  private static int invokeGetValue(UCharacterProperty$16 self, int c) {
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
      // Must equal the getValue body handle's type after the receiver is prepended, or
      // Linkage.site throws WrongMethodTypeException.
      Class<?>[] parameters = {UCharacterProperty$16.class, int.class};
      return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle getValueHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
          try {
              linked = Linkage.keep(4,
                      MethodHandles.lookup()
                      .findSpecial(UCharacterProperty$16.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_16$getValue", valueType(),
                      UCharacterProperty$16.class), null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(4, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(4, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType valueType() {
      Class<?>[] parameters = {int.class};
      return MethodType.methodType(int.class, parameters);
  }

  private static Object invokeInitializing(UCharacterProperty$16 self) {
      // Slot 5 caches the initializing site; its bootstrap handle lives in slot 6.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
          try {
              linked = Linkage.keep(5,
                      Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                      null);
          } catch (LinkageError error) {
              linked = Linkage.keep(5, null, error);
          }
      }
      try {
          // Casting to Object keeps the call's symbolic type equal to initializingType, as
          // invokeExact requires.
          return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  private static MethodHandle bootstrapInitHandle() {
      // bootstrapInit takes three arguments and, unlike bootstrap, receives no target handle.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
          try {
              linked = Linkage.keep(6,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                              bootstrapInitType()),
                      null);
          } catch (ReflectiveOperationException error) {
              linked = Linkage.keep(6, null, Linkage.failure(error));
          } catch (LinkageError error) {
              linked = Linkage.keep(6, null, error);
          }
      }
      return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
      Class<?>[] parameters = {UCharacterProperty$16.class};
      return MethodType.methodType(Object.class, parameters);
  }

  // Caches each lazily linked call site or handle, or the error met while linking it.
  private static final class Linkage {
      /**
       * Seven slots: constructor site, bootstrap, constructor handle, getValue site and handle,
       * initializing site and bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
          // A Linkage is stored only into an empty slot; the read that follows returns the stored
          // one, which may come from another thread.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
      }

      Object get() {
          // A stored error is thrown on each access rather than only the first.
          if (error != null) {
              throw error;
          }
          return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              // Throws ClassCastException when the result is not a CallSite, and
              // WrongMethodTypeException when its target type differs from arguments[2]; non-Error
              // throwables end up wrapped in BootstrapMethodError.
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
          // An existing LinkageError cause is reused without wrapping.
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
          }
          // Defaults to IncompatibleClassChangeError; later instanceof checks override it, so an
          // IllegalAccessException becomes IllegalAccessError.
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
          // The new error's cause is the original cause when one exists, otherwise the reflective
          // exception itself.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }

      // Rethrows any throwable unchecked.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // The cast is erased and T is inferred as RuntimeException, so no checked exception has
          // to be declared by callers.
          throw (T) thrown;
      }
  }
}
