/*
 * Supplies a combining-class integer property whose value for a code point is the high byte of the
 * NFC normalizer's getFCD16 result. Like the other property classes, the constructor body and
 * getValue do not run their logic directly. Each goes through a CallSite built by Robolectric's
 * InvokeDynamicSupport.bootstrap, whose target is the private $$robo$$ method of the same name,
 * found with findSpecial. Call sites, handles and linkage failures are cached per slot in
 * Linkage.cells, and each instance gets its data object from a separate initializing call site. No
 * getMaxValue override is shown here, so that value comes from CombiningClassIntProperty.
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

public class UCharacterProperty$20 extends UCharacterProperty.IntProperty implements ShadowedObject {
  /**
   * Per-instance object produced by the initializing call site. Being transient, Java
   * serialization skips it, and $$robo$init only writes it while it is still null.
   */
  public transient Object __robo_data__;
  /**
   * Outer instance, which the getValue body reads for getAdditional.
   */
  UCharacterProperty this$0;

  /**
   * The constructor call site in slot 0 targets this method. Its body is empty, so creating an
   * instance does no work beyond the real constructor's own steps.
   */
  private void $$robo$$android_icu_impl_UCharacterProperty_20$__constructor__(UCharacterProperty property, int column) {}

  private final int $$robo$$android_icu_impl_UCharacterProperty_20$getValue(int c) {
    // Masking with 0x3e0 keeps bits 5 to 9, and the shift moves them down, so gcb lies in 0..31.
    // For example, an additional value of 0x1A5 masks to 0x1A0 and shifts to 13.
    int gcb = (this$0.getAdditional(c, 2) & 0x3e0) >>> 5;
    // Any field value at or beyond the table length returns 0 instead of indexing past the end of
    // gcbToHst.
    if (gcb < UCharacterProperty.gcbToHst.length) {
      return UCharacterProperty.gcbToHst[gcb];
    }
    return 0;
  }

  private final int $$robo$$android_icu_impl_UCharacterProperty_20$getMaxValue(int which) {
    // The same constant comes back for every which argument.
    return 5;
  }

  /**
   * Forwards to the empty private body. The constructor does not call it and uses the call site
   * instead.
   */
  private void __constructor__(UCharacterProperty property, int column) {
    $$robo$$android_icu_impl_UCharacterProperty_20$__constructor__(property, column);
  }

  UCharacterProperty$20(UCharacterProperty property, int column) {
    // The qualified super call makes property the enclosing instance of the IntProperty part and
    // passes column up to it.
    property.super(column);
    // The outer instance is stored before initialisation below, which may already reach this$0.
    this$0 = property;
    // Data initialisation runs after the outer instance is stored and before the constructor call
    // site, so the target can already see __robo_data__.
    $$robo$init();
    callConstructor(this, property, column);
  }

  @Override
  int getValue(int c) {
    // Routed through the slot-3 call site, so a linkage failure surfaces here as the cached error
    // on every call.
    return callGetValue(this, c);
  }

  @Override
  int getMaxValue(int which) {
    return callGetMaxValue(this, which);
  }

  /**
   * Binds the superclass to the shared INSTANCE with SRC_NONE. It runs only data initialisation,
   * not the constructor call site.
   */
  public UCharacterProperty$20() {
    UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check means repeated calls keep the first object, and only a call with no data
    // reaches the initializing call site.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void callConstructor(UCharacterProperty$20 self, UCharacterProperty outer, int column) {
    // Slot 0 is filled on first use. Racing threads may each build a site, but keep stores only
    // the first, and all of them use it.
    Linkage cell = Linkage.cells.get(0);
    if (cell == null) {
      try {
        // The trailing arguments fill bootstrap's MethodHandle and int parameters. Site then
        // checks that the returned target has constructorType.
        cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // The error is cached, so every later construction rethrows the same LinkageError without
        // relinking.
        cell = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact(self, outer, column);
    } catch (Throwable t) {
      // pass rethrows the target's throwable unchanged, checked exceptions included, rather than
      // wrapping it.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
      try {
        // Looks up the static bootstrap method with the exact five-parameter type from
        // bootstrapType. A mismatch fails with NoSuchMethodException.
        cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into a LinkageError, so it can be cached and
        // rethrown like any other linkage failure.
        cell = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    // (Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;
    // The parameters must match bootstrap's declared order: lookup, name, call-site type, target
    // handle, int.
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    // (Landroid/icu/impl/UCharacterProperty$20;Landroid/icu/impl/UCharacterProperty;I)V
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = UCharacterProperty$20.class;
    parameters[1] = UCharacterProperty.class;
    parameters[2] = int.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
      try {
        // findSpecial with this class as caller reaches the private method without virtual
        // dispatch. The receiver is prepended, so (UCharacterProperty, int)void becomes ($20,
        // UCharacterProperty, int)void, which equals constructorType and passes site's check.
        cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$20.class, "$$robo$$android_icu_impl_UCharacterProperty_20$__constructor__", constructorSpecialType(), UCharacterProperty$20.class), null);
      } catch (ReflectiveOperationException e) {
        cell = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType constructorSpecialType() {
    // (Landroid/icu/impl/UCharacterProperty;I)V
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = UCharacterProperty.class;
    parameters[1] = int.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static int callGetValue(UCharacterProperty$20 self, int c) {
    Linkage cell = Linkage.cells.get(3);
    if (cell == null) {
      try {
        // getValueHandle's type (int)int gains the receiver and becomes ($20, int)int, which
        // matches valueType.
        cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", valueType(), getValueHandle(), 0), null);
      } catch (LinkageError e) {
        cell = Linkage.keep(3, null, e);
      }
    }
    try {
      // The (int) cast is needed because invokeExact uses the call's own static type, which must
      // equal the site type exactly.
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(self, c);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType valueType() {
    // (Landroid/icu/impl/UCharacterProperty$20;I)I
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = UCharacterProperty$20.class;
    parameters[1] = int.class;
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle getValueHandle() {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null) {
      try {
        cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$20.class, "$$robo$$android_icu_impl_UCharacterProperty_20$getValue", intToIntType(), UCharacterProperty$20.class), null);
      } catch (ReflectiveOperationException e) {
        cell = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType intToIntType() {
    // (I)I
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = int.class;
    return MethodType.methodType(int.class, parameters);
  }

  private static int callGetMaxValue(UCharacterProperty$20 self, int which) {
    Linkage cell = Linkage.cells.get(5);
    if (cell == null) {
      try {
        // getMaxValue has the same (self, int)int shape as getValue, so valueType serves both
        // sites.
        cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMaxValue", valueType(), getMaxValueHandle(), 0), null);
      } catch (LinkageError e) {
        cell = Linkage.keep(5, null, e);
      }
    }
    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(self, which);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle getMaxValueHandle() {
    Linkage cell = Linkage.cells.get(6);
    if (cell == null) {
      try {
        cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(UCharacterProperty$20.class, "$$robo$$android_icu_impl_UCharacterProperty_20$getMaxValue", intToIntType(), UCharacterProperty$20.class), null);
      } catch (ReflectiveOperationException e) {
        cell = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static Object callInitializing(UCharacterProperty$20 self) {
    Linkage cell = Linkage.cells.get(7);
    if (cell == null) {
      try {
        // The init bootstrap takes only lookup, name and type, so arguments[2] is initType when
        // site compares the target's type.
        cell = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        cell = Linkage.keep(7, null, e);
      }
    }
    try {
      // The (Object) cast keeps the invokeExact return type equal to initType's Object return.
      return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage cell = Linkage.cells.get(8);
    if (cell == null) {
      try {
        cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        cell = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType initBootstrapType() {
    // (Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    // (Landroid/icu/impl/UCharacterProperty$20;)Ljava/lang/Object;
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = UCharacterProperty$20.class;
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each resolved call site or method handle, or the linkage error met while resolving it.
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 getValue site and
     * handle, 5 and 6 getMaxValue site and handle, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null makes the first stored outcome final. Later results for the same
      // slot are dropped, and the stored one is returned.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is thrown on every get, so a slot that failed once never retries.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The bootstrap
        // handle receives them spread out as its parameters.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a call site whose target type differs from the requested type, before any
        // invokeExact can use it.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError already carried as the cause is returned directly rather than being wrapped
      // again.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the default. The checks below swap in the matching subtype
      // for access, method or field failures.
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
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
