/*
 * Implements Parcelable.Creator<Message> by routing createFromParcel and newArray each through a
 * lazily linked call site from InvokeDynamicSupport.bootstrap. Each bootstrap call also receives a
 * special handle to the matching private $$robo$$ method. Those private bodies obtain a Message
 * via Message.obtain and fill it from the parcel, or allocate an array of nulls. Construction
 * first fills __robo_data__ through a separate bootstrapInit call site, then runs the empty
 * constructor body through its own call site. Every site and handle, or the LinkageError from
 * linking it, is cached in the nine-cell Linkage table, and a cached error is rethrown on each
 * later use.
 */
package android.os;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock check rejects mocks of this type and shows this message, which lists the
 * alternatives.
 */
@DoNotMock(
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Message$1 implements Parcelable.Creator<Message>, ShadowedObject {
  /**
   * Filled by $$robo$init from the init call site and returned by $$robo$getData. It is transient,
   * so Java serialization leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Empty constructor body, reached through the constructor call site, whose handle sits in cell
   * 2, and directly through __constructor__.
   */
  private void $$robo$$android_os_Message_1$__constructor__() {}

  /**
   * The returned Message is whatever obtain supplied, filled in place by its own readFromParcel.
   * Failures from reading the parcel propagate unchanged.
   */
  private final Message $$robo$$android_os_Message_1$createFromParcel(Parcel source) {
    Message msg = Message.obtain();
    msg.readFromParcel(source);
    return msg;
  }

  /**
   * Every slot starts null, and a negative size throws NegativeArraySizeException.
   */
  private final Message[] $$robo$$android_os_Message_1$newArray(int size) {
    return new Message[size];
  }

  private void __constructor__() {
    $$robo$$android_os_Message_1$__constructor__();
  }

  /**
   * $$robo$init runs first, so __robo_data__ is already set when the constructor call site is
   * invoked with this instance.
   */
  Message$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Calls the site in cell 3 rather than the private body, so the target that the bootstrap links
   * decides what runs.
   */
  @Override
  public Message createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  /**
   * Same routing as createFromParcel, through the site in cell 5.
   */
  @Override
  public Message[] newArray(int i) {
    return newArraySite(this, i);
  }

  protected void $$robo$init() {
    // Only an empty slot is filled, so a repeated call keeps the first value and skips the init
    // site.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(
      Message$1 instance) {
    // Cell 0 holds the constructor site. Its bootstrap receives the lookup, the name, the type
    // (Message$1)void, the special handle for the empty body and the int 0.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (java.lang.LinkageError error) {
        // Caching the failure means each later construction rethrows it through get instead of
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // The site type returns void, so invokeExact is called as a plain statement with no cast.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the target's throwable as is, checked or not. The throw keyword only marks
      // that this path ends.
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Cell 1 caches bootstrap, which the constructor, createFromParcel and newArray sites share.
    // The init site instead uses bootstrapInit from cell 8.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    // The three standard bootstrap parameters plus a MethodHandle and an int, matching the five
    // values each non-init site passes.
    java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameters = {Message$1.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    // findSpecial with Message$1 as caller gives a handle to the private method whose first
    // parameter is the receiver. Its type is therefore (Message$1)void, which lines up with
    // constructorType.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        Message$1.class,
                        "$$robo$$android_os_Message_1$__constructor__",
                        noArgsType(),
                        Message$1.class),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType noArgsType() {
    // The private body's own type, without the receiver parameter that findSpecial prepends.
    java.lang.Class<?>[] parameters = {};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static Message createFromParcelSite(
      Message$1 instance, Parcel parcel) {
    // Cell 3 holds the createFromParcel site, whose type (Message$1, Parcel)Message must equal the
    // target type or site rejects it.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelSiteType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The Message cast and the argument types must match the site type exactly, or invokeExact
      // throws WrongMethodTypeException.
      return (Message)
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    java.lang.Class<?>[] parameters = {Message$1.class, Parcel.class};
    return java.lang.invoke.MethodType.methodType(Message.class, parameters);
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    // Cell 4 caches the special handle to the private createFromParcel body, with type (Message$1,
    // Parcel)Message once the receiver is added.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        Message$1.class,
                        "$$robo$$android_os_Message_1$createFromParcel",
                        createFromParcelType(),
                        Message$1.class),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
    java.lang.Class<?>[] parameters = {Parcel.class};
    return java.lang.invoke.MethodType.methodType(Message.class, parameters);
  }

  private static Message[] newArraySite(
      Message$1 instance, int size) {
    // Cell 5 holds the newArray site. For example, newArray(3) reaches the private body with size
    // 3 and returns a Message[3] of nulls.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "newArray",
                    newArraySiteType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // size stays an unboxed int because the site type declares int, as invokeExact requires.
      return (Message[])
          ((java.lang.invoke.CallSite) linked.get())
              .getTarget()
              .invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    java.lang.Class<?>[] parameters = {Message$1.class, int.class};
    return java.lang.invoke.MethodType.methodType(Message[].class, parameters);
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    // Cell 6 caches the handle to the private newArray body.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                java.lang.invoke.MethodHandles.lookup()
                    .findSpecial(
                        Message$1.class,
                        "$$robo$$android_os_Message_1$newArray",
                        newArrayType(),
                        Message$1.class),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType newArrayType() {
    java.lang.Class<?>[] parameters = {int.class};
    return java.lang.invoke.MethodType.methodType(Message[].class, parameters);
  }

  private static java.lang.Object initSite(
      Message$1 instance) {
    // Cell 7 holds the init site, linked with only the lookup, the name and initSiteType, which is
    // the three-argument shape that bootstrapInit takes.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    java.lang.invoke.MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    // Cell 8 caches the handle to bootstrapInit, separate from the five-parameter bootstrap in
    // cell 1.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                java.lang.invoke.MethodHandles.lookup()
                    .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()),
                null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class<?>[] parameters = {Message$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Lazily links call sites and handles, caching each result or linkage error in its cell.
  private static final class Linkage {
    /**
     * Cells 0, 3, 5 and 7 hold call sites; cells 2, 4 and 6 hold private-method handles; cells 1
     * and 8 hold bootstrap handles.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      // Only the first Linkage stored in a cell is kept, so threads racing to link the same item
      // all read back one shared result.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every call, so a failed link never yields a value later.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        // invokeWithArguments spreads args over the bootstrap's parameters: five values for the
        // Message$1 sites, three for init.
        java.lang.Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        // Comparing args[2] with the target's type rejects a site whose later invokeExact could
        // not match.
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2)
            || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException revealed) {
      if (revealed.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) revealed.getCause();
      }
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(revealed.getMessage());
      if (revealed instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(revealed.getMessage());
      }
      if (revealed instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(revealed.getMessage());
      }
      if (revealed instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(revealed.getMessage());
      }
      // The original cause is kept when there is one; otherwise the reflective exception itself
      // becomes the cause.
      error.initCause(revealed.getCause() == null ? revealed : revealed.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable dropped) throws T {
      // Callers fix T as RuntimeException, so no throws clause is needed even when dropped is a
      // checked exception.
      throw (T) dropped;
    }
  }
}
