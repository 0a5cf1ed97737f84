/*
 * A BinaryProperty whose contains test reports whether a code point starts a canonical segment,
 * using the NFC normalizer's canonical-iterator data. Neither the owner constructor nor contains
 * runs its logic directly: each calls a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap, and that site's handle targets a private $$robo$$ method reached through findSpecial.
 * Each site and handle is resolved on first use and kept in a static seven-slot Linkage array, so
 * later calls reuse it. A linkage failure is kept in the same slot and thrown again on every later
 * call. $$robo$init fills __robo_data__ from the "initializing" site before constructSite runs.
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

public class UCharacterProperty$5 extends UCharacterProperty.BinaryProperty implements ShadowedObject {
    /**
     * Set only by $$robo$init, and only while still null, to whatever the initializing call site
     * returns; transient, so serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Forwards to the $$robo$$ constructor body, whose body is empty.
     */
    private void __constructor__(UCharacterProperty owner, int column) {
        $$robo$$android_icu_impl_UCharacterProperty_5$__constructor__(owner, column);
    }


    UCharacterProperty owner;
    /**
     * Order matters here: the inner super call binds to owner with the given column, and
     * __robo_data__ is filled before the constructor call site is linked and invoked.
     */
    UCharacterProperty$5(UCharacterProperty owner, int column) {
      owner.super(column);
      this.owner = owner;
      $$robo$init();
      constructSite(this, owner, column);
    }

    /**
     * Dispatches through the call site in cell 3 with this and c; the answer comes from the site's
     * current target, whose type Linkage.site has checked to be (UCharacterProperty$5, int)
     * boolean.
     */
    @Override // android.icu.impl.UCharacterProperty.BinaryProperty
    boolean contains(int c) { return containsSite(this, c);
    }

    /**
     * Binds to UCharacterProperty.INSTANCE with SRC_NONE and never calls constructSite, so the
     * owner field stays null on instances made this way.
     */
    public UCharacterProperty$5() {
      UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
      $$robo$init();
    }

    /**
     * Returns null until $$robo$init has stored the initializing site's result.
     */
    @Override
    public Object $$robo$getData() {return __robo_data__;}


    /**
     * Target of constructorHandle; it has no statements, so forwarding the constructor here adds
     * nothing beyond the field stores already done.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_5$__constructor__(UCharacterProperty owner, int column) {
    }

    /**
     * Gets the NFC instance's impl, calls ensureCanonIterData on it, and asks the result whether c
     * is a canonical segment starter.
     */
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_5$contains(int c) {
      return Norm2AllModes.getNFCInstance().impl.ensureCanonIterData().
          isCanonSegmentStarter(c);
    }

    @Override
    protected void $$robo$init() {
      // The null check means a second call keeps the first data instead of invoking the site
      // again.
      if (__robo_data__ == null) {__robo_data__ = initSite(this);}
    }

    /**
     * On first use, links a site by passing the bootstrap handle the lookup, the name "contains",
     * the expected site type, the implementation handle and 0; with racing threads, keep stores
     * only the first result.
     */
    private static boolean containsSite(final UCharacterProperty$5 user, final int c) {
      Linkage lnk = Linkage.cells.get(3);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "contains", containsSiteType(), containsHandle(), 0),
                  null
              );
          } catch (LinkageError ex) {
              // Keeping the error instead of leaving the cell empty makes every later call throw
              // this same LinkageError without trying to link again.
              lnk = Linkage.keep(3, null, ex);
          }
      }
      try {
          final CallSite callSite = (CallSite) lnk.get();
          // invokeExact needs the call's static type to match exactly, which is why both arguments
          // are typed as declared and the result is cast to boolean.
          return (boolean) callSite.getTarget().invokeExact(user, c);
      } catch (Throwable ex) {
          // pass throws any Throwable unchecked and never returns; the throw keyword only
          // satisfies Java's rule that the method must not complete without a result.
          throw Linkage.<RuntimeException> pass(ex);
      }
    }
    private static MethodType containsSiteType() {
      Class<?>[] params = new Class<?>[] { UCharacterProperty$5.class, int.class };
      return MethodType.methodType(boolean.class, params);
    }

  /**
   * findSpecial with this class as caller adds the receiver as first parameter, so the handle's
   * type (UCharacterProperty$5, int) boolean matches containsSiteType.
   */
  private static MethodHandle containsHandle() {
    Linkage lnk = Linkage.cells.get(4);
    if (lnk == null) {
        try {
            lnk = Linkage.keep(4,
                MethodHandles.lookup().findSpecial(UCharacterProperty$5.class,
                    "$$robo$$android_icu_impl_UCharacterProperty_5$contains", containsImplType(), UCharacterProperty$5.class),
                null
            );
        } catch (ReflectiveOperationException ex) {
            // failure turns the reflective exception into the matching LinkageError, so get can
            // throw it later like any other linkage error.
            lnk = Linkage.keep(4, null, Linkage.failure(ex));
        } catch (LinkageError ex) {
            lnk = Linkage.keep(4, null, ex);
        }
    }
    return (MethodHandle) lnk.get();
  }

    /**
     * The receiver is left out here because findSpecial prepends it.
     */
    private static MethodType containsImplType() {
      Class<?>[] params = new Class<?>[] { int.class };
      return MethodType.methodType(boolean.class, params);
    }

    /**
     * Uses cell 5 and the three-argument bootstrapInit, so no implementation handle or int is
     * passed; the site must have type (UCharacterProperty$5) Object.
     */
    private static Object initSite(final UCharacterProperty$5 user) {
      Linkage lnk = Linkage.cells.get(5);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(5,
                  Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                  null
              );
          } catch (LinkageError ex) {
              lnk = Linkage.keep(5, null, ex);
          }
      }
      try {
          final CallSite callSite = (CallSite) lnk.get();
          return (Object) callSite.getTarget().invokeExact(user);
      } catch (Throwable ex) {
          throw Linkage.<RuntimeException> pass(ex);
      }
    }
    /**
     * Cell 6 holds the static handle for InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
      Linkage lnk = Linkage.cells.get(6);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(6,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                  null
              );
          } catch (ReflectiveOperationException ex) {
              lnk = Linkage.keep(6, null, Linkage.failure(ex));
          } catch (LinkageError ex) {
              lnk = Linkage.keep(6, null, ex);
          }
      }
      return (MethodHandle) lnk.get();
    }
    private static MethodType bootstrapInitType() {
      Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, params);
    }
    private static MethodType initSiteType() {
      Class<?>[] params = new Class<?>[] { UCharacterProperty$5.class };
      return MethodType.methodType(Object.class, params);
    }
    /**
     * Cell 0 holds the constructor site; its target is checked against constructorType, which
     * matches the three values passed to invokeExact below.
     */
    private static void constructSite(final UCharacterProperty$5 user, final UCharacterProperty owner, final int column) {
      Linkage lnk = Linkage.cells.get(0);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                  null
              );
          } catch (LinkageError ex) {
              lnk = Linkage.keep(0, null, ex);
          }
      }
      try {
          final CallSite callSite = (CallSite) lnk.get();
          callSite.getTarget().invokeExact(user, owner, column);
      } catch (Throwable ex) {
          throw Linkage.<RuntimeException> pass(ex);
      }
    }
    /**
     * Cell 1 holds a single bootstrap handle that both constructSite and containsSite use.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage lnk = Linkage.cells.get(1);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                  null
              );
          } catch (ReflectiveOperationException ex) {
              lnk = Linkage.keep(1, null, Linkage.failure(ex));
          } catch (LinkageError ex) {
              lnk = Linkage.keep(1, null, ex);
          }
      }
      return (MethodHandle) lnk.get();
    }
    /**
     * These five parameter types line up with the arguments Linkage.site passes after the handle:
     * lookup, name, site type, implementation handle and 0.
     */
    private static MethodType bootstrapType() {
      Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
      return MethodType.methodType(CallSite.class, params);
    }
    private static MethodType constructorType() {
      Class<?>[] params = new Class<?>[] { UCharacterProperty$5.class, UCharacterProperty.class, int.class };
      return MethodType.methodType(void.class, params);
    }
    /**
     * Cell 2 holds the handle to the empty $$robo$$ constructor body, typed (UCharacterProperty$5,
     * UCharacterProperty, int) void after findSpecial adds the receiver.
     */
    private static MethodHandle constructorHandle() {
      Linkage lnk = Linkage.cells.get(2);
      if (lnk == null) {
          try {
              lnk = Linkage.keep(2,
                  MethodHandles.lookup().findSpecial(UCharacterProperty$5.class,
                      "$$robo$$android_icu_impl_UCharacterProperty_5$__constructor__", constructorImplType(), UCharacterProperty$5.class),
                  null
              );
          } catch (ReflectiveOperationException ex) {
              lnk = Linkage.keep(2, null, Linkage.failure(ex));
          } catch (LinkageError ex) {
              lnk = Linkage.keep(2, null, ex);
          }
      }
      return (MethodHandle) lnk.get();
    }
    private static MethodType constructorImplType() {
      Class<?>[] params = new Class<?>[] { UCharacterProperty.class, int.class };
      return MethodType.methodType(void.class, params);
    }

    // Caches each resolved call site or method handle, or the linkage error, by cell index.
    private static final class Linkage {

        /**
         * Slots 0 to 6 are the constructor site, bootstrap handle, constructor handle, contains
         * site, contains handle, init site and init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet stores only into an empty slot, and the slot's current value is then read
         * back, so every racing caller gets the first stored Linkage even if its own was
         * discarded.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A failed linkage throws its stored error here on every call; otherwise the stored site
         * or handle is returned.
         */
        Object get() {
            if (error != null) { throw error; }
            return value;
        }

        /**
         * args[2] is the requested MethodType; the result must be a CallSite whose target has
         * exactly that type, Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError with the same message and the exception as its
         * cause, and types not named here become IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) { return (LinkageError) ex.getCause(); }
            LinkageError res = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) { res = new IllegalAccessError(ex.getMessage()); }
            if (ex instanceof NoSuchMethodException) { res = new NoSuchMethodError(ex.getMessage()); }
            if (ex instanceof NoSuchFieldException) {  res = new NoSuchFieldError(ex.getMessage());  }
            res.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return res;
        }

        /**
         * The unchecked cast to T, inferred as RuntimeException, lets checked throwables escape
         * methods that do not declare them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T { throw (T) error; }

    }
}
