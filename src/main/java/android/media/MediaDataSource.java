/*
 * Declares an abstract, closeable data source whose subclasses supply readAt and getSize, both of
 * which may throw IOException. Its single constructor first fills __robo_data__ through
 * $$robo$init and initData, then calls invokeConstructor, which links a __constructor__ call site
 * on first use and invokes its target with the new instance. The static Linkage cells hold those
 * links: 0 the constructor site, 1 its bootstrap handle, 2 the handle to the empty private
 * constructor body, 3 the initializing site and 4 its bootstrap handle. A slot is written once,
 * and a cached failure is rethrown whenever that slot is used.
 */
package android.media;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * close from Closeable is left to concrete subclasses together with the two abstract methods.
 */
public abstract class MediaDataSource implements Closeable, ShadowedObject {
  /**
   * Per-instance data exposed by $$robo$getData; transient, so field-based serialization leaves it
   * out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Empty body that getConstructorHandle binds by this exact name and ()void type; changing either
   * breaks that lookup.
   */
  private void $$robo$$android_media_MediaDataSource$__constructor__() {}

  private void __constructor__() { $$robo$$android_media_MediaDataSource$__constructor__();}

  public MediaDataSource() {
    // Runs before invokeConstructor so the data is set when the constructor site's target runs; a
    // subclass constructor body runs only after both return.
    $$robo$init();
    invokeConstructor(this);
  }

  
  
  /**
   * Abstract, so every concrete subclass implements it, and the declared IOException must be
   * handled or propagated by each caller.
   */
  public abstract int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

public abstract long getSize() throws IOException;


  protected void $$robo$init() {
    // The null check means the initializing site is invoked at most once per instance through this
    // method.
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }private static void invokeConstructor(MediaDataSource source) {
    try {
      // Slot 0 holds the constructor site; concurrent first calls may each link, but keep makes
      // all of them use the first stored entry.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
        try {
          // Bootstrap arguments are (lookup, "__constructor__", constructorType(), constructor
          // handle, 0); site requires the target type to equal (MediaDataSource)void, the exact
          // type invokeExact uses below.
          linked = Linkage.keep(0, Linkage.site(getBootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), getConstructorHandle(), 0), null);
        } catch(LinkageError e) {
          // Caching the LinkageError makes every later construction fail the same way instead of
          // relinking.
          linked = Linkage.keep(0, null, e);
        }
      }
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(source);
    } catch (java.lang.Throwable e) {
      // The target's throwable, checked or not, reaches the caller unwrapped.
      throw Linkage.pass(e);
    }
  }

  private static java.lang.invoke.MethodHandle getBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
      try {
        // Slot 1 is looked up once by name and bootstrapType, then shared by later constructions.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(java.lang.ReflectiveOperationException e) {
        // Converted into a LinkageError so the reflective failure is cached in the slot.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return ((java.lang.invoke.MethodHandle)linked.get());
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class);
  }

  private static java.lang.invoke.MethodType constructorType() {
    return MethodType.methodType(void.class, MediaDataSource.class);
  }

  private static java.lang.invoke.MethodHandle getConstructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        // findSpecial with this class as the special caller reaches the private empty body
        // directly; private access works because the lookup is this class's own.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaDataSource.class, "$$robo$$android_media_MediaDataSource$__constructor__", specialConstructorType(), MediaDataSource.class), null);
      } catch(java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return ((java.lang.invoke.MethodHandle)linked.get());
  }

  private static java.lang.invoke.MethodType specialConstructorType() {
    return MethodType.methodType(void.class);
  }private static java.lang.Object initData(MediaDataSource source) {
    try {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
        try {
          // No extra bootstrap arguments; site still checks the target against initType(),
          // (MediaDataSource)Object.
          linked = Linkage.keep(3, Linkage.site(getInitBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
        } catch(LinkageError e) {
          linked = Linkage.keep(3, null, e);
        }
      }
      // invokeExact needs exact static types, hence the MediaDataSource argument and the Object
      // cast on the result.
      return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(source);
    } catch (java.lang.Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static java.lang.invoke.MethodHandle getInitBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if(linked == null) {
      try {
        linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch(java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return ((java.lang.invoke.MethodHandle)linked.get());
  }
  private static java.lang.invoke.MethodType initBootstrapType() {
    return MethodType.methodType(
        java.lang.invoke.CallSite.class,
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class);
  }

  private static java.lang.invoke.MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, MediaDataSource.class);
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is cached and rethrown.
  private static final class Linkage {
    /**
     * Five slots, 0 to 4 as used above; null marks a slot not yet linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
      // compareAndSet keeps only the first entry; re-reading the slot hands a losing thread the
      // winner's value or error.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    java.lang.Object get() {
      // A stored error is rethrown on every call, so a failed link stays failed.
      if(error != null) {
        throw error;
      }
      return value;
    }

    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if(!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the caller's MethodType; a mismatched target would make the later invokeExact
        // fail.
        if(!( ((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2]) )
        ) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch(java.lang.Error e) {
        throw e;
      } catch(java.lang.Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // Needs at least two bootstrap parameters with Lookup first; the bootstrap result is then
        // converted through an identity handle of the Class in args[2], failing if it does not
        // fit.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        java.lang.invoke.MethodHandle constantHandle = java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]);
        return constantHandle.invoke((java.lang.Object) bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(java.lang.ReflectiveOperationException e) {
      // A LinkageError cause is reused; otherwise, e.g., IllegalAccessException "f" becomes
      // IllegalAccessError "f", and unlisted types become IncompatibleClassChangeError.
      if(e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError t = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException)
        t = new IllegalAccessError(e.getMessage());
      if(e instanceof NoSuchMethodException)
        t = new NoSuchMethodError(e.getMessage());
      if(e instanceof NoSuchFieldException)
        t = new NoSuchFieldError(e.getMessage());
      // Keeps the deepest known cause: the original cause if any, else the reflective exception.
      t.initCause((e.getCause() == null) ? e : e.getCause());
      return t;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
      // The unchecked cast lets any throwable escape undeclared; returning RuntimeException lets
      // callers write it as a throw statement.
      throw (T)thrown;
    }
  }
}
