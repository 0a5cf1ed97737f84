/*
 * Implements a Runnable that holds a TextView and, when run, has that view refresh its
 * text-services locale. The constructor, run and per-instance data setup never call their bodies
 * directly; each goes through a static link helper and a lazily built CallSite. On first use, each
 * link helper checks the shared Linkage.cells table and asks a bootstrap method from
 * InvokeDynamicSupport for a CallSite, passing it the private $$robo$$ body as a MethodHandle. The
 * site, or the LinkageError met while building it, is stored once and reused. The constructor runs
 * $$robo$init before linkConstructor, so __robo_data__ is already set when the constructor site is
 * invoked.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextView$3 implements Runnable, ShadowedObject {
	/**
	 * Per-instance value returned by the init call site; filled by $$robo$init and exposed through
	 * $$robo$getData, and transient so Java serialization skips it.
	 */
	@SuppressWarnings("unused") public transient Object __robo_data__;
    /**
     * Target view for run; set directly by the one-argument constructor and left null by the
     * public no-argument constructor.
     */
    TextView textView;
    /**
     * Constructor body handed to the bootstrap via constructorSpecialHandle; it is empty, so the
     * field assignment lives in the real constructor rather than here.
     */
    private void $$robo$$android_widget_TextView_3$__constructor__(TextView textView) {
    }

    /**
     * Run body, reached only through the call site built from runSpecialHandle; it dereferences
     * textView, so it needs a non-null view when the site forwards here.
     */
    private final void $$robo$$android_widget_TextView_3$run() {
    	textView.updateTextServicesLocaleLocked();
    }
    private void __constructor__(TextView textView) {
        $$robo$$android_widget_TextView_3$__constructor__(textView);
    }

    /**
     * Assigns textView first, then fills the data slot, then invokes the constructor call site
     * with the same argument; the first construction in the class links cells 0, 1 and 2, and
     * later instances reuse them.
     */
    TextView$3(TextView textView) {
        this.textView = textView;
        $$robo$init();
        linkConstructor(this, textView);
    }

    @Override
    public void run() {
        // linkRun invokes whatever target the bootstrap chose for cell 3, with this as the only
        // argument.
        linkRun(this);
    }
    /**
     * Only the data slot is set up here: textView stays null and the constructor call site is not
     * invoked.
     */
    public TextView$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first non-null value linkInit produced; if the site returns
        // null, the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Links cell 0 on first use by giving the bootstrap the lookup, the name "__constructor__",
     * the exact type void(TextView$3, TextView), the private body handle and a trailing 0.
     */
    private static void linkConstructor(TextView$3 instance, TextView textView) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorSpecialHandle(),
                0), null);
          } catch (LinkageError error) {
          	// A LinkageError from site, bootstrapHandle or constructorSpecialHandle is cached in
          	// cell 0, so every later construction rethrows the same error without retrying.
          	linkage = Linkage.keep(0, null, error);
          }
        }

        // invokeExact needs the static argument types to match the target type exactly;
        // (TextView$3, TextView) matches constructorType, which site already compared against the
        // target.
        try {
          ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance, textView);
        } catch (Throwable throwable) {
          // pass rethrows the throwable unchanged, checked or not, instead of wrapping it; the
          // throw keyword only satisfies the compiler, since pass never returns.
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches it in cell 1; linkConstructor and
     * linkRun share that one handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            // failure turns the reflective exception into the matching LinkageError, so a missing
            // or inaccessible bootstrap is cached and rethrown like any other link error.
            linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(1, null, error);
          }
        }
        
        // After a failed lookup this throws the cached error on every call, and the caller's
        // LinkageError handler then caches it in its own cell too.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class};
        // Five parameters, matching what site passes after the bootstrap handle: lookup, name,
        // call type, body handle and the int 0.
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        Class<?>[] types = {
            TextView$3.class,
            TextView.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial with TextView$3 as caller binds the private body without virtual dispatch and
     * prepends the receiver, so the handle's type is void(TextView$3, TextView), the same as
     * constructorType.
     */
    private static MethodHandle constructorSpecialHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
            linkage = Linkage.keep(2, MethodHandles.lookup()
                .findSpecial(
                    TextView$3.class,
                    "$$robo$$android_widget_TextView_3$__constructor__",
                    specialConstructorType(),
                    TextView$3.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(2, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType specialConstructorType() {
        Class<?>[] types = {
            TextView.class};
        // The receiver is left out here because findSpecial adds it.
        return MethodType.methodType(void.class, types);
    }

    private final static class Linkage {
      /**
       * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run
       * body, 5 init site, 6 init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
        // compareAndSet stores only into an empty cell, so when two threads link at once the first
        // result wins, and the loser gets back the winner's Linkage rather than its own.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

      Object get() {
        // A stored error is thrown again on every get, so a failed link stays failed for the life
        // of the class.
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bsm, Object... args) {
        Object made;
        try {
          // args[0..2] are lookup, name and expected MethodType; args[2] is compared with the
          // target type below, which invokeExact in the callers relies on.
          made = bsm.invokeWithArguments(args);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite) made).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
        return made;
      }

      static Object constant(MethodHandle bsm, Object... args) {
        try {
          if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception, while one whose cause is already a LinkageError yields that cause itself;
       * other kinds fall back to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException roe) {
          if (roe.getCause() instanceof LinkageError) {
              return (LinkageError) roe.getCause();
          }
          LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
          if (roe instanceof IllegalAccessException) {
              result = new IllegalAccessError(roe.getMessage());
          }
          if (roe instanceof NoSuchMethodException) {
              result = new NoSuchMethodError(roe.getMessage());
          }
          if (roe instanceof NoSuchFieldException) {
              result = new NoSuchFieldError(roe.getMessage());
          }
          result.initCause(roe.getCause() == null ? roe : roe.getCause());
          return result;
      }

      /**
       * T is inferred as RuntimeException at each call, so the compiler accepts rethrowing any
       * throwable from methods that declare none.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
      }
    }

    /**
     * Same scheme as linkConstructor on cells 3 and 4, with the name "run" and type
     * void(TextView$3).
     */
    private static void linkRun(TextView$3 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "run",
                runType(),
                runSpecialHandle(),
                0), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(3, null, error);
          }
        }

        try {
          ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance
                );
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    private static MethodType runType() {
        Class<?>[] types = {
            TextView$3.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * specialRunType is empty, and the receiver added by findSpecial gives void(TextView$3),
     * matching runType.
     */
    private static MethodHandle runSpecialHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
            linkage = Linkage.keep(4, MethodHandles.lookup()
                .findSpecial(
                    TextView$3.class,
                    "$$robo$$android_widget_TextView_3$run",
                    specialRunType(),
                    TextView$3.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(4, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType specialRunType() {
        Class<?>[] types = {
            };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Uses the separate bootstrapInit method, which gets only the lookup, the name "initializing"
     * and type Object(TextView$3), with no body handle; the site's result becomes __robo_data__.
     */
    private static Object linkInit(TextView$3 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(5, null, error);
          }
        }

        try {
          // The cast to Object matches the declared return of initType, which invokeExact
          // requires.
          return (Object) ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance
                );
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Kept in cell 6 apart from the cell 1 bootstrap because init links through a different,
     * three-parameter bootstrap method.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(6, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(6, null, error);
          }
        }
        
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initType() {
        Class<?>[] types = {
            TextView$3.class};
        return MethodType.methodType(Object.class, types);
    }
}
