/*
 * Builds ContentValues objects from a Parcel and allocates ContentValues arrays, routing every
 * public entry point through a linked CallSite instead of calling the private body directly. Each
 * public method hands its receiver and arguments to a static "site" helper, which on first use
 * asks InvokeDynamicSupport's bootstrap for a CallSite and then invokes that site's target. The
 * site's target, not this class, decides whether the private $$robo$$ body runs. Linked sites,
 * method handles and linkage failures are kept in the shared Linkage.cells array, one fixed slot
 * per link, so each is resolved once per class and reused by all instances.
 */
package android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Creator of ContentValues that also carries per-instance data for the call sites; the constructor
 * fills that data before the constructor site runs.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ContentValues$1 implements Parcelable.Creator<ContentValues>, ShadowedObject {

  /**
   * Holds the object returned by the "initializing" site; transient, so Java serialization skips
   * it.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_content_ContentValues_1$__constructor__() {
  }

  /**
   * Body reached through the createFromParcel site: reads the parcel's map and builds a
   * ContentValues around it.
   */
  private final ContentValues $$robo$$android_content_ContentValues_1$createFromParcel(Parcel source) {
    @SuppressWarnings("unchecked")
    HashMap<String,Object> values = source.readHashMap(null);
    return new ContentValues(values, null);
  }

  /**
   * Body reached through the newArray site; a negative size throws NegativeArraySizeException and
   * every slot starts null.
   */
  private final ContentValues[] $$robo$$android_content_ContentValues_1$newArray(int size) {
    return new ContentValues[size];
  }

  private void __constructor__() {
    $$robo$$android_content_ContentValues_1$__constructor__();
  }

  /**
   * Order matters: $$robo$init runs first so __robo_data__ is set before the constructor site is
   * invoked with this instance.
   */
  ContentValues$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @java.lang.Override
  public ContentValues createFromParcel(Parcel source) {
    return createFromParcelSite(this, source);
  }

  @java.lang.Override
  public ContentValues[] newArray(int size) {
    return newArraySite(this, size);
  }

  /**
   * Guarded by the null check so repeated calls keep the first data object instead of asking the
   * init site again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Slot 0 holds the constructor site, linked with the bootstrap from slot 1 and the body handle
   * from slot 2.
   */
  private static void invokeConstructor(ContentValues$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
        linkage = Linkage.keep(0, site, null);
      } catch (LinkageError e) {
        // A failed link is stored too, so every later construction throws the same error instead
        // of retrying.
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      CallSite selected = (CallSite) linkage.get();
      selected.getTarget().invokeExact(instance);
    } catch (Throwable e) {
      // pass rethrows the target's exception unchanged, checked or not; the throw keyword only
      // satisfies flow analysis.
      throw Linkage.pass(e);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1; the three method sites share this
   * one handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException e) {
        // A reflective failure is turned into the matching LinkageError so callers only ever see
        // errors from Linkage.get.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The site type takes the receiver as its only argument, matching invokeExact(instance) in
   * invokeConstructor.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {ContentValues$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch;
        // the lookup created here has private access.
        MethodHandle handle = MethodHandles.lookup().findSpecial(ContentValues$1.class, "$$robo$$android_content_ContentValues_1$__constructor__", noArgVoidType(), ContentValues$1.class);
        linkage = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same scheme as invokeConstructor using slots 3 and 4; the site type adds the receiver before
   * the Parcel, so it differs from the handle type in createFromParcelType.
   */
  private static ContentValues createFromParcelSite(ContentValues$1 instance, Parcel source) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Object[] arguments = {MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0};
        CallSite site = (CallSite) Linkage.site(bootstrap, arguments);
        linkage = Linkage.keep(3, site, null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      CallSite selected = (CallSite) linkage.get();
      // invokeExact needs the exact static types, so the cast to ContentValues and the (instance,
      // source) argument types must match createFromParcelSiteType.
      return (ContentValues) selected.getTarget().invokeExact(instance, source);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[] {ContentValues$1.class, Parcel.class};
    return MethodType.methodType(ContentValues.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(ContentValues$1.class, "$$robo$$android_content_ContentValues_1$createFromParcel", createFromParcelType(), ContentValues$1.class);
        linkage = Linkage.keep(4, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[] {Parcel.class};
    return MethodType.methodType(ContentValues.class, parameters);
  }

  /**
   * Uses slots 5 and 6; for newArray(3) the target is invoked as (instance, 3) and must return a
   * ContentValues[] of length 3 when it runs the private body.
   */
  private static ContentValues[] newArraySite(ContentValues$1 instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Object[] arguments = {MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0};
        CallSite site = (CallSite) Linkage.site(bootstrap, arguments);
        linkage = Linkage.keep(5, site, null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      CallSite selected = (CallSite) linkage.get();
      return (ContentValues[]) selected.getTarget().invokeExact(instance, size);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[] {ContentValues$1.class, int.class};
    return MethodType.methodType(ContentValues[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findSpecial(ContentValues$1.class, "$$robo$$android_content_ContentValues_1$newArray", newArrayType(), ContentValues$1.class);
        linkage = Linkage.keep(6, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[] {int.class};
    return MethodType.methodType(ContentValues[].class, parameters);
  }

  /**
   * Unlike the method sites, this one uses bootstrapInit from slot 8 and passes only a lookup, a
   * name and a type, with no body handle.
   */
  private static Object initSite(ContentValues$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        MethodHandle bootstrap = bootstrapInitHandle();
        Object[] arguments = {MethodHandles.lookup(), "initializing", initSiteType()};
        CallSite site = (CallSite) Linkage.site(bootstrap, arguments);
        linkage = Linkage.keep(7, site, null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      CallSite selected = (CallSite) linkage.get();
      return (Object) selected.getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linkage = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[] {ContentValues$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or the linkage error) in a fixed cell; the first stored result wins.
  private static final class Linkage {

    /**
     * Nine slots, indices 0 to 8, one per link made by the static helpers above; each slot is
     * written at most once.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * When two threads link the same slot, compareAndSet lets only one store land, and both return
     * whatever is in the slot, so they share one site or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Rethrows the stored error on every call, so a failed link keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap with the given arguments, where arguments[2] is the requested
     * MethodType, and accepts only a CallSite whose target has exactly that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (value instanceof CallSite) {
          if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
            // This exception and the ClassCastException below are not Errors, so the catch further
            // down wraps them in BootstrapMethodError.
            throw new WrongMethodTypeException();
          }
          return value;
        }
        throw new ClassCastException();
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
     * result through an identity handle of the class in arguments[2], which casts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is; otherwise, for example,
     * NoSuchMethodException("m") becomes NoSuchMethodError("m").
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, else the exception
      // itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * T is inferred as RuntimeException at each caller, so checked Throwables pass through without
     * being declared or wrapped; this method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
