/*
 * Opens a named resource as an InputStream, from the given class loader or from the system class
 * loader when that loader is null, as a PrivilegedAction. The constructor and run() do not run
 * their bodies inline: each goes through a call site linked on first use by Robolectric's
 * InvokeDynamicSupport, which is handed a handle to the matching private $$robo$$ method. Linkage$
 * keeps each resolved handle or call site, or the LinkageError it raised, in a slot of one shared
 * atomic array, so linking happens once per slot and a failure is rethrown on every later call.
 * $$robo$init fills the per-instance data once through a separate bootstrapInit call site.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject, exposing the per-instance data slot through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ResourceBundleWrapper$1 implements PrivilegedAction<InputStream>, ShadowedObject {
    /**
     * Set once by $$robo$init and never overwritten afterwards, because of the null check there.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_icu_impl_ResourceBundleWrapper_1$__constructor__(ClassLoader loader, String name) {
    }

    /**
     * A non-null cl reads the resource through that loader; a null cl falls back to the system
     * class loader. Either way the result is null when no resource has the name.
     */
    private final InputStream $$robo$$android_icu_impl_ResourceBundleWrapper_1$run() {
        return this.cl != null?this.cl.getResourceAsStream(this.resName):ClassLoader.getSystemResourceAsStream(this.resName);
    }

    private void __constructor__(ClassLoader loader, String name) {
        $$robo$$android_icu_impl_ResourceBundleWrapper_1$__constructor__(loader, name);
    }

    /**
     * Both fields are stored before $$robo$init and the call site run, so anything reached through
     * them sees a filled object.
     */
    ResourceBundleWrapper$1(ClassLoader loader, String name) {
        cl = loader;
        resName = name;
        $$robo$init();
        site$0(this, loader, name);
    }

    public InputStream run() {
        return site$1(this);
    }

    /**
     * Leaves cl and resName null, so run would take the system-loader branch with a null name.
     */
    public ResourceBundleWrapper$1() {
        $$robo$init();
    }

	/**
	 * Both constructors call this; the null check makes a second call do nothing.
	 */
	protected void $$robo$init() {
		if(this.__robo_data__ == null) {
			this.__robo_data__ = site$2(this);
		}

	}

	public Object $$robo$getData() {
		return this.__robo_data__;
	}

    ClassLoader cl;
    String resName;

    /**
     * On first call, slot 0 is filled with the call site, or with the LinkageError that linking
     * raised; later calls reuse whatever was stored.
     */
    private static void site$0(ResourceBundleWrapper$1 instance, ClassLoader loader, String name) {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(0)) == null)
        try {
          linked =
              Linkage$.keep(
                  0,
                  Linkage$.site(
                      handle$0(),
                      MethodHandles.lookup(),
                      "__constructor__",
                      type$1(),
                      handle$1(),
                      0),
                  null);
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(0, null, linkageError);
        }
      try {
        CallSite site = (CallSite) linked.get();

        // invokeExact needs the static argument and return types to match type$1 exactly:
        // (ResourceBundleWrapper$1, ClassLoader, String) returning void.
        site.getTarget().invokeExact(instance, loader, name);

      } catch (Throwable throwable) {
        // Rethrows any throwable from the target unchanged, checked ones included, without
        // wrapping.
        throw Linkage$.<RuntimeException>pass(throwable);
      }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1, which both constructor
     * and run sites share.
     */
    private static MethodHandle handle$0() {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(1)) == null)
        try {
          linked = Linkage$.keep(1, MethodHandles.lookup()
                  .findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linked = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(1, null, linkageError);
        }
      return (MethodHandle) linked.get();
    }

    /**
     * Must match the five values Linkage$.site passes in order: lookup, name, call-site type,
     * target handle and the int 0.
     */
    private static MethodType type$0() {
      Class<?>[] arr = new Class[5];
      arr[0] = MethodHandles.Lookup.class;
      arr[1] = String.class;
      arr[2] = MethodType.class;
      arr[3] = MethodHandle.class;
      arr[4] = int.class;
      return MethodType.methodType(CallSite.class, arr);
    }

    /**
     * The receiver is the first parameter, so the call site type is type$2 with
     * ResourceBundleWrapper$1 prepended.
     */
    private static MethodType type$1() {
      Class<?>[] arr = new Class[3];
      arr[0] = ResourceBundleWrapper$1.class;
      arr[1] = ClassLoader.class;
      arr[2] = String.class;
      return MethodType.methodType(void.class, arr);
    }

    /**
     * findSpecial with this class as caller binds the private method directly; the handle gains
     * the receiver as first parameter, giving exactly type$1.
     */
    private static MethodHandle handle$1() {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(2)) == null)
        try {
          linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ResourceBundleWrapper$1.class, "$$robo$$android_icu_impl_ResourceBundleWrapper_1$__constructor__",
              type$2(), ResourceBundleWrapper$1.class), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linked = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(2, null, linkageError);
        }
      return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
      Class<?>[] arr = new Class[2];
      arr[0] = ClassLoader.class;
      arr[1] = String.class;
      return MethodType.methodType(void.class, arr);
    }

    /**
     * Same pattern as site$0, for run: slot 3 holds the call site and slot 4 holds the target
     * handle.
     */
    private static InputStream site$1(ResourceBundleWrapper$1 instance) {
      Linkage$ linked;

      if ((linked = Linkage$.cells.get(3)) == null)
        try {
          linked = Linkage$.keep(
              3,
              Linkage$.site(
                  handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0),
              null);
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(3, null, linkageError);
        }
      try {
        return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable throwable) {
        throw Linkage$.<RuntimeException>pass(throwable);
      }
    }

    private static MethodType type$3() {
      Class<?>[] arr = new Class[1];
      arr[0] = ResourceBundleWrapper$1.class;
      return MethodType.methodType(InputStream.class, arr);
    }

    private static MethodHandle handle$2() {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(4)) == null)
        try {
          linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ResourceBundleWrapper$1.class, "$$robo$$android_icu_impl_ResourceBundleWrapper_1$run", type$4(),
              ResourceBundleWrapper$1.class), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linked = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(4, null, linkageError);
        }
      return (MethodHandle) linked.get();
    }

    /**
     * No parameters; findSpecial prepends the receiver, which yields type$3.
     */
    private static MethodType type$4() {
      Class<?>[] arr = new Class[0];
      return MethodType.methodType(InputStream.class, arr);
    }

    /**
     * Unlike the other two sites, this bootstrap gets only lookup, name and type, with no target
     * handle and no int.
     */
    private static Object site$2(ResourceBundleWrapper$1 instance) {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(5)) == null)
        try {
          linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(),
              "initializing", type$6()), null);
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(5, null, linkageError);
        }
      try {
        return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable throwable) {
        throw Linkage$.<RuntimeException>pass(throwable);
      }
    }

    private static MethodHandle handle$3() {
      Linkage$ linked;
      if ((linked = Linkage$.cells.get(6)) == null)
        try {
          linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
          linked = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
          linked = Linkage$.keep(6, null, linkageError);
        }
      return (MethodHandle) linked.get();
    }

    /**
     * Signature of bootstrapInit: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType type$5() {
      Class<?>[] arr = new Class[3];
      arr[0] = MethodHandles.Lookup.class;
      arr[1] = String.class;
      arr[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType type$6() {
      Class<?>[] arr = new Class[1];
      arr[0] = ResourceBundleWrapper$1.class;
      return MethodType.methodType(Object.class, arr);
    }

    /**
     * Each of the seven cells, indices 0 to 6, is used by exactly one site or handle method above.
     */
    private static final class Linkage$ {
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);

      final Object value;

      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      /**
       * compareAndSet installs an entry only into an empty slot. If two threads race, the loser's
       * entry is dropped and both return the winner's, so every caller of a slot sees the same
       * outcome.
       */
      static Linkage$ keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage$(value, error));
        return cells.get(index);
      }

      /**
       * A stored error is thrown again on each call, so a failed link is never retried.
       */
      Object get() {
        if (this.error != null) throw this.error;
        return this.value;
      }

      /**
       * Checks the bootstrap result against arguments[2], the requested type. For site$0 the
       * arguments are (lookup, "__constructor__", type$1, handle$1, 0), so the target must have
       * type$1. Errors pass through unchanged; other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object value = bootstrap.invokeWithArguments(arguments);
          if (!(value instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite) value).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return value;
        } catch (Error error) {
          throw error;
        } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is a Lookup. The result goes
       * through an identity handle for the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
          return MethodHandles.identity((Class<?>) arguments[2])
              .invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable throwable) {
          throw new BootstrapMethodError(throwable);
        }
      }

      /**
       * Maps reflective failures to their linkage counterparts: for example, a
       * NoSuchMethodException from findSpecial becomes NoSuchMethodError. Anything unmatched
       * becomes IncompatibleClassChangeError. A cause that is already a LinkageError is returned
       * as is.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
        if (cause.getCause() instanceof LinkageError)
          return ((LinkageError) cause.getCause());
        LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException)
          error = new IllegalAccessError(cause.getMessage());
        if (cause instanceof NoSuchMethodException)
          error = new NoSuchMethodError(cause.getMessage());
        if (cause instanceof NoSuchFieldException)
          error = new NoSuchFieldError(cause.getMessage());
        error.initCause((cause.getCause() == null) ? cause : cause.getCause());
        return error;
      }

      /**
       * T is inferred as RuntimeException, so checked throwables escape without a throws clause.
       * The return type lets callers write throw pass(...), so the compiler sees that branch end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
        throw (T) cause;
      }
    }
  }
