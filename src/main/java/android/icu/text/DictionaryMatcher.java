/*
 * Abstract dictionary matcher whose construction, five-argument matches and per-instance data slot
 * are each routed through a call site bootstrapped by Robolectric's InvokeDynamicSupport. The
 * constructor first fills __robo_data__ via $$robo$init and then runs constructorSite, and the
 * five-argument matches delegates to matchesSite. The constructor and matches sites are linked by
 * bootstrap, given a handle to a private $$robo$$ method that holds the default body, plus the int
 * 0. The data-slot site is linked by bootstrapInit instead. Seven static Linkage cells, shared by
 * all instances, cache each site, handle or linking error, so a failure is rethrown on every later
 * use.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.CharacterIterator;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

abstract public class DictionaryMatcher implements ShadowedObject{
	public transient java.lang.Object __robo_data__;

/**
 * Subclasses implement only this six-argument form; the five-argument form reaches it with values
 * set to null.
 */
public abstract int matches(CharacterIterator text_, int rangeEnd, int[] lengths, int[] count, int limit, int[] values);
/**
 * Default body of the five-argument matches, reached only through the handle in cell 4. It
 * forwards every argument and adds null for values.
 */
private final int $$robo$$android_icu_text_DictionaryMatcher$matches(CharacterIterator text_, int rangeEnd, int[] lengths, int[] count_, int rangeLimit) {
      return matches(text_, rangeEnd, lengths, count_, rangeLimit, null);
}

/**
	 * returns the type of this DictionaryMatcher
	 */
public abstract int getType();
/**
 * Empty default body for the constructor site; cell 2 holds the handle to it.
 */
private void $$robo$$android_icu_text_DictionaryMatcher$__constructor__() {
}

private void __constructor__() {
  $$robo$$android_icu_text_DictionaryMatcher$__constructor__();
}

/**
 * The data slot is filled first, then the constructor site runs.
 */
DictionaryMatcher () {
 $$robo$init();
 constructorSite(this);

}

/**
 * Never calls the $$robo$$ body directly; the target of the site linked in cell 3 decides what
 * runs.
 */
public int matches(CharacterIterator text_, int rangeEnd, int[] lengths, int[] count_, int rangeLimit) {
  return matchesSite(this, text_, rangeEnd, lengths, count_, rangeLimit);
}

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}


private static void constructorSite(android.icu.text.DictionaryMatcher $instance) {

    android.icu.text.DictionaryMatcher.Linkage linked;

    { linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
        // The bootstrap receives the name "__constructor__", the type void(DictionaryMatcher), the
        // handle to the empty body and 0; site rejects a target whose type differs from
        // constructorSiteType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), superConstructorHandle(), 0), null);
      } catch (LinkageError e) {
          linked = Linkage.keep(0, null, e);
      }
    }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact($instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }


  }


    /**
     * Cell 1 caches InvokeDynamicSupport.bootstrap for the constructor and matches sites. Cell 6
     * separately caches bootstrapInit for the init site, because the two bootstraps take different
     * parameters.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
              try {
                  linked = Linkage.keep(
                      1,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                      null);
              } catch (ReflectiveOperationException e) {
                  linked = Linkage.keep(1, null, Linkage.failure(e));
              } catch (LinkageError e) {
                  linked = Linkage.keep(1, null, e);
              }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The usual Lookup, name and type, followed by the MethodHandle to the default body and an
     * int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }
  
    private static MethodType constructorSiteType() {
        return MethodType.methodType(
            Void.TYPE,
            new Class<?>[] { android.icu.text.DictionaryMatcher.class });
    }

    /**
     * findSpecial with DictionaryMatcher as the caller gives a non-virtual handle, so it always
     * runs this class's private method and never a subclass override. It is cached in cell 2.
     */
    private static MethodHandle superConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
              try {
                  linked = Linkage.keep(
                      2,
                      MethodHandles.lookup().findSpecial(android.icu.text.DictionaryMatcher.class, "$$robo$$android_icu_text_DictionaryMatcher$__constructor__", superConstructorType(), android.icu.text.DictionaryMatcher.class),
                      null);
              } catch (ReflectiveOperationException e) {
                  linked = Linkage.keep(2, null, Linkage.failure(e));
              } catch (LinkageError e) {
                  linked = Linkage.keep(2, null, e);
              }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { });
    }


private static int matchesSite(android.icu.text.DictionaryMatcher $instance, java.text.CharacterIterator text_, int rangeEnd, int[] lengths, int[] count_, int rangeLimit) {

    android.icu.text.DictionaryMatcher.Linkage linked;

    { linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "matches", matchesSiteType(), matchesHandle(), 0), null);
      } catch (LinkageError e) {
          linked = Linkage.keep(3, null, e);
      }
    }
    }
    try {
      // The arguments follow matchesSiteType exactly, receiver first. invokeExact fails if any
      // static type differs, which is why the result is cast to int.
      return (int)((CallSite) linked.get()).getTarget().invokeExact($instance, text_, rangeEnd, lengths, count_, rangeLimit);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }


  }


    /**
     * Equals matchesHandleType with DictionaryMatcher put first, because a handle to an instance
     * method takes its receiver as the first parameter.
     */
    private static MethodType matchesSiteType() {
        return MethodType.methodType(
            Integer.TYPE,
            new Class<?>[] { android.icu.text.DictionaryMatcher.class, java.text.CharacterIterator.class, Integer.TYPE, int[].class, int[].class, Integer.TYPE });
    }

    /**
     * Cell 4 caches the handle to the five-argument default body; a lookup failure is stored as a
     * LinkageError.
     */
    private static MethodHandle matchesHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
              try {
                  linked = Linkage.keep(
                      4,
                      MethodHandles.lookup().findSpecial(android.icu.text.DictionaryMatcher.class, "$$robo$$android_icu_text_DictionaryMatcher$matches", matchesHandleType(), android.icu.text.DictionaryMatcher.class),
                      null);
              } catch (ReflectiveOperationException e) {
                  linked = Linkage.keep(4, null, Linkage.failure(e));
              } catch (LinkageError e) {
                  linked = Linkage.keep(4, null, e);
              }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType matchesHandleType() {
        return MethodType.methodType(
            Integer.TYPE,
            new Class<?>[] { java.text.CharacterIterator.class, Integer.TYPE, int[].class, int[].class, Integer.TYPE });
    }
    

private static java.lang.Object initSite(android.icu.text.DictionaryMatcher $instance) {

    android.icu.text.DictionaryMatcher.Linkage linked;

    { linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
        // Cell 5 uses initBootstrapHandle, not bootstrapHandle, because the init site takes no
        // body handle or int.
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
          linked = Linkage.keep(5, null, e);
      }
    }
    }
    try {
      return (java.lang.Object)((CallSite) linked.get()).getTarget().invokeExact($instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }


  }


    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
              try {
                  linked = Linkage.keep(
                      6,
                      MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                      null);
              } catch (ReflectiveOperationException e) {
                  linked = Linkage.keep(6, null, Linkage.failure(e));
              } catch (LinkageError e) {
                  linked = Linkage.keep(6, null, e);
              }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
  
    private static MethodType initSiteType() {
        return MethodType.methodType(
            java.lang.Object.class,
            new Class<?>[] { android.icu.text.DictionaryMatcher.class });
    }


  /**
   * Index map: 0 constructor site, 1 bootstrap, 2 constructor body handle, 3 matches site, 4
   * matches body handle, 5 init site, 6 init bootstrap. A new site needs its own index and a
   * larger array.
   */
  private static final class Linkage {
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);

    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored in slot i is kept; the value returned is whatever the slot holds
     * afterward.
     */
    static Linkage keep(int i, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A cached error is rethrown each time, so a broken link keeps failing the same way.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        Object cs = bootstrap.invokeWithArguments(bootstrapArgs);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        // bootstrapArgs[2] is always the MethodType passed by the callers above, after the Lookup
        // and the name.
        if (!((CallSite) cs).getTarget().type().equals(bootstrapArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * identity(...).invoke casts the bootstrap's result to the class in bootstrapArgs[2]. A
     * bootstrap taking fewer than two parameters, or not taking Lookup first, is rejected.
     */
    static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * The new error keeps the reflective exception, or its cause, as its cause; a LinkageError
     * cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError es = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException) {
        es = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        es = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        es = new NoSuchFieldError(e.getMessage());
      }

      es.initCause(e.getCause() == null ? e : e.getCause());
      return es;
    }

    /**
     * Lets the site methods rethrow checked throwables from invokeExact without declaring them.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
