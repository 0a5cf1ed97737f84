/*
 * Runs a thread that gives MediaSync an audio Looper and Handler: it prepares a Looper, stores the
 * looper and a new Handler into the outer MediaSync while holding mAudioLock, calls notify on that
 * lock, then loops. The constructor, run and per-instance initialization are each routed through a
 * CallSite built by an InvokeDynamicSupport bootstrap method, and the CallSite target runs the
 * private $$robo$$ body. The bootstrap handles, target handles and call sites are resolved lazily
 * and cached in the shared Linkage.cells array, one slot per index.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaSync$3 extends Thread implements ShadowedObject {

    /**
     * Per-instance data returned by the init call site; it is set at most once, by $$robo$init.
     */
    public transient Object __robo_data__;

    /**
     * run dereferences this, so only instances built with the MediaSync constructor can run.
     */
    MediaSync outer;

    private void $$robo$$android_media_MediaSync_3$__constructor__(MediaSync sync) {
      }
    
    private final void $$robo$$android_media_MediaSync_3$run() {
              // This must come before new Handler(), which binds to the current thread's Looper.
              Looper.prepare();

              // The looper and handler are both assigned inside the lock, so a thread woken by the
              // notify sees both fields set.
              synchronized (outer.mAudioLock) {
                  outer.mAudioLooper = Looper.myLooper();
                  outer.mAudioHandler = new Handler();
                  // notify wakes at most one thread waiting on mAudioLock.
                  outer.mAudioLock.notify();
              }

              // Blocks and processes this thread's message queue until the looper quits.
              Looper.loop();
          }

    private void __constructor__(MediaSync sync) { $$robo$$android_media_MediaSync_3$__constructor__(sync); }
    
 MediaSync$3(MediaSync sync) {
        super();
        outer = sync;
        // This runs before invokeConstructor, so __robo_data__ is already set when the constructor
        // body is dispatched.
        $$robo$init();
        invokeConstructor(this, sync);
    }

    @Override
    public void run() {
        invokeRun(this);
    }

  public MediaSync$3() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the init call site from running more than once per instance.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }
  
// Generated
  private static void invokeConstructor(MediaSync$3 receiver, MediaSync sync) {
    // Slot 0 caches the constructor call site. Any LinkageError from building it is cached too,
    // and linkage.get() rethrows that error on this call and every later one.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      MethodHandle bootstrap;
      try {
        bootstrap = bootstrapHandle();
        linkage = Linkage.keep(0, Linkage.site(bootstrap, MethodHandles.lookup(), "__constructor__", MediaSync$3.constructorType(), MediaSync$3.constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, sync);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked exceptions included. Its RuntimeException return type
      // only lets the caller write throw.
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  // Generated
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      MethodHandle bootstrap;
      try {
        // Slot 1 holds the five-argument bootstrap, which invokeConstructor and invokeRun share.
        bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, bootstrap, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  // Generated
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }
  
  // Generated
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, MediaSync$3.class, MediaSync.class);
  }
  
  // Generated
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      MethodHandle target;
      try {
        // findSpecial binds the private method directly, without virtual dispatch. The handle has
        // type (MediaSync$3, MediaSync)void, matching constructorType.
        target = MethodHandles.lookup().findSpecial(MediaSync$3.class, "$$robo$$android_media_MediaSync_3$__constructor__", MediaSync$3.constructorImplType(), MediaSync$3.class);
        linkage = Linkage.keep(2, target, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  // Generated
  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, MediaSync.class);
  }
  
  // Generated
  private static void invokeRun(MediaSync$3 receiver) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      MethodHandle bootstrap;
      try {
        bootstrap = MediaSync$3.bootstrapHandle();
        // This is the same pattern as invokeConstructor, using slot 3 for the site and slot 4 for
        // its target.
        linkage = Linkage.keep(3, Linkage.site(bootstrap, MethodHandles.lookup(), "run", MediaSync$3.runType(), MediaSync$3.runHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  // Generated
  private static MethodType runType() {
    return MethodType.methodType(void.class, MediaSync$3.class);
  }
  
  // Generated
  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      MethodHandle target;
      try {
        // The receiver becomes the handle's leading parameter, so the type is (MediaSync$3)void,
        // matching runType.
        target = MethodHandles.lookup().findSpecial(MediaSync$3.class, "$$robo$$android_media_MediaSync_3$run", MediaSync$3.runImplType(), MediaSync$3.class);
        linkage = Linkage.keep(4, target, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  // Generated
  private static MethodType runImplType() {
    return MethodType.methodType(void.class);
  }
  
  // Generated
  private static Object invokeInit(MediaSync$3 receiver) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      MethodHandle bootstrap;
      try {
        bootstrap = MediaSync$3.initBootstrapHandle();
        // The init bootstrap takes only lookup, name and type, with no target handle or int. The
        // slot 6 bootstrap builds the site stored in slot 5.
        linkage = Linkage.keep(5, Linkage.site(bootstrap, MethodHandles.lookup(), "initializing", MediaSync$3.initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  
  // Generated
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      MethodHandle bootstrap;
      try {
        bootstrap = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linkage = Linkage.keep(6, bootstrap, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }
  
  // Generated
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }
  
  // Generated
  private static MethodType initType() {
    return MethodType.methodType(Object.class, MediaSync$3.class);
  }
  
  // Generated
  private static final class Linkage {
    /**
     * The seven slots are 0 constructor site, 1 bootstrap, 2 constructor target, 3 run site, 4 run
     * target, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int id, Object value, LinkageError error) {
      // When two threads race to link the same slot, only the first Linkage is stored. Both then
      // return that stored one, so every caller sees a single result.
      cells.compareAndSet(id, null, new Linkage(value, error));
      return cells.get(id);
    }

    Object get() {
      // A cached failure is rethrown as the same LinkageError object each time.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) throw new ClassCastException();
        // args[2] is the MethodType passed after lookup and name, for example (MediaSync$3)void
        // for run. A target of any other type is rejected.
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        throw new BootstrapMethodError();
        Object value = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(value);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // IncompatibleClassChangeError is the default when no more specific subtype matches. For
      // example, a NoSuchMethodException becomes a NoSuchMethodError carrying the same message.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The cause is the original exception's own cause if it has one, and otherwise the exception
      // itself.
      error.initCause((e.getCause() == null ? e : e.getCause()));
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
