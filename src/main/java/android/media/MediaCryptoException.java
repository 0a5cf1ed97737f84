/*
 * Defines a checked exception whose constructors attach per-instance data and route the message
 * constructor through a lazily linked method-handle call site. Construction runs super, then
 * $$robo$init, which fills __robo_data__ through initData, then invokeConstructor, which links the
 * __constructor__ site on first use and invokes it with the instance and message. Both paths share
 * the static Linkage cells: slot 0 holds the constructor site, 1 its bootstrap handle, 2 the
 * handle to the empty private constructor body, 3 the initializing site and 4 its bootstrap
 * handle. Each slot is filled once, and a failure stored there is rethrown on every later use.
 */
package android.media;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MediaCryptoException extends Exception implements ShadowedObject {
  /**
   * Per-instance data returned by $$robo$getData; being transient, Java serialization of this
   * exception skips it, and a deserialized copy has it null because no constructor runs.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Empty body; getConstructorHandle binds a special handle to it by this exact name and
   * (String)void type, so renaming it or changing its parameters makes that lookup fail.
   */
  private void $$robo$$android_media_MediaCryptoException$__constructor__(java.lang.String detailMessage) {}

  private void __constructor__(java.lang.String detailMessage) { $$robo$$android_media_MediaCryptoException$__constructor__(detailMessage);}

  public MediaCryptoException(java.lang.String detailMessage) {
    super(detailMessage);
    // Runs after super so the message is set, and before invokeConstructor so __robo_data__
    // already exists when the constructor site's target is invoked.
    $$robo$init();
    invokeConstructor(this, detailMessage);
  }

  public MediaCryptoException() {
    // Sets up per-instance data only; this constructor does not invoke the __constructor__ call
    // site.
    $$robo$init();
  }

  
  
  

  protected void $$robo$init() {
    // The null check keeps the first data object, so a repeated call neither relinks nor
    // reinitializes.
    if (__robo_data__ == null) {
      __robo_data__ = initData(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }private static void invokeConstructor(MediaCryptoException exception, java.lang.String detailMessage) {
    try {
      // Slot 0 caches the linked call site; if two threads link at once, keep lets the first
      // stored entry win and both use it.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
        try {
          // The bootstrap receives (lookup, "__constructor__", constructorType(), constructor
          // handle, 0); site checks that the target's type equals args[2], here
          // (MediaCryptoException, String)void, which invokeExact below also requires.
          linked = Linkage.keep(0, Linkage.site(getBootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), getConstructorHandle(), 0), null);
        } catch(LinkageError e) {
          // A LinkageError from fetching either handle or from site is cached in slot 0, so every
          // later construction rethrows that same error without retrying.
          linked = Linkage.keep(0, null, e);
        }
      }
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(exception, detailMessage);
    } catch (java.lang.Throwable e) {
      // Whatever the target throws, checked or not, propagates unchanged instead of being wrapped.
      throw Linkage.pass(e);
    }
  }

  private static java.lang.invoke.MethodHandle getBootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if(linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(java.lang.ReflectiveOperationException e) {
        // failure turns the reflective exception into a LinkageError so it is cached like any
        // other linkage failure.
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
    return MethodType.methodType(void.class, MediaCryptoException.class, java.lang.String.class);
  }

  private static java.lang.invoke.MethodHandle getConstructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if(linked == null) {
      try {
        // findSpecial with this class as caller resolves the private empty body without virtual
        // dispatch; the lookup belongs to this class, so private access is permitted.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaCryptoException.class, "$$robo$$android_media_MediaCryptoException$__constructor__", specialConstructorType(), MediaCryptoException.class), null);
      } catch(java.lang.ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return ((java.lang.invoke.MethodHandle)linked.get());
  }

  private static java.lang.invoke.MethodType specialConstructorType() {
    return MethodType.methodType(void.class, java.lang.String.class);
  }private static java.lang.Object initData(MediaCryptoException exception) {
    try {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
        try {
          // The initializing bootstrap takes no extra arguments; site still checks its target type
          // against initType(), (MediaCryptoException)Object.
          linked = Linkage.keep(3, Linkage.site(getInitBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
        } catch(LinkageError e) {
          linked = Linkage.keep(3, null, e);
        }
      }
      // invokeExact needs static types matching initType exactly, hence the argument typed as
      // MediaCryptoException and the Object cast on the result.
      return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(exception);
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
    return MethodType.methodType(java.lang.Object.class, MediaCryptoException.class);
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is cached and rethrown.
  private static final class Linkage {
    /**
     * Five slots, indexed 0 to 4 as used above; a null slot means not yet linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
      // Only the first write into an empty slot sticks; returning the slot's current entry makes a
      // losing thread adopt the winner's value or error.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    java.lang.Object get() {
      // A cached failure is thrown again on every call, so a broken link never resolves later.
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
        // args[2] is the MethodType the caller passed; a target of any other type would make the
        // callers' invokeExact fail.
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
        // Rejects a bootstrap with fewer than two parameters or without Lookup first; otherwise
        // its result goes through an identity handle of the Class in args[2], which converts it to
        // that type or throws.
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
      // An existing LinkageError cause is returned as is; otherwise the exception type picks the
      // error, e.g. NoSuchMethodException "m" becomes NoSuchMethodError "m", and any unlisted
      // reflective exception becomes IncompatibleClassChangeError.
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
      // The new error's cause is the original cause if present, else the reflective exception
      // itself.
      t.initCause((e.getCause() == null) ? e : e.getCause());
      return t;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
      // The cast to T is unchecked, so the throwable leaves unchanged; the RuntimeException return
      // type lets callers write throw Linkage.pass(e).
      throw (T)thrown;
    }
  }
}
