/*
 * Builds MessagePdu objects from a Parcel and allocates MessagePdu arrays, as a Parcelable.Creator
 * whose public entry points never run their logic directly. The constructor, createFromParcel and
 * newArray each go through a static site method. On first use, that method asks
 * InvokeDynamicSupport.bootstrap for a CallSite, passing it a handle to the matching private
 * $$robo$$ method, and then invokes the site's target. Each resolved site, handle or linkage
 * failure is stored in one of nine shared Linkage$ cells, so later calls from any instance reuse
 * the first stored result. $$robo$init must run before the constructor site so that __robo_data__
 * is set first.
 */
package android.service.carrier;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Per-instance state lives only in __robo_data__, which is exposed through ShadowedObject. All
 * call-site linkage is static and shared by every instance.
 */
@DoNotMock(
  value =
      "This class is final. Consider either:\n"
          + "1. Using the real class.\n"
          + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
          + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MessagePdu$1 implements Parcelable.Creator<MessagePdu>, ShadowedObject {
  /**
   * The real constructor body is empty. It is reached only through the cell 2 handle that the
   * constructor site passes to the bootstrap.
   */
  private void $$robo$$android_service_carrier_MessagePdu_1$__constructor__() {
  }

  /**
   * Reads an int count, then that many byte arrays, each with createByteArray. For example, a
   * parcel holding 2 followed by two byte arrays yields a two-element list in parcel order. A
   * count of 0 gives an empty, non-null list.
   */
  private final MessagePdu $$robo$$android_service_carrier_MessagePdu_1$createFromParcel(Parcel in) {
    int pduCount = in.readInt();
    List<byte[]> pdus;
    // A count of -1 marks a null list.
    if (pduCount == MessagePdu.NULL_LENGTH) {
      pdus = null;
    } else {
      // The count is used as the initial capacity. Any negative count other than NULL_LENGTH makes
      // the ArrayList constructor throw IllegalArgumentException before any array is read.
      pdus = new ArrayList<byte[]>(pduCount);
      for (int i = 0; i < pduCount; i++) {
        pdus.add(in.createByteArray());
      }
    }
    return new MessagePdu(pdus);
  }

  /**
   * Returns an array of nulls of the requested length. A negative size throws
   * NegativeArraySizeException.
   */
  private final MessagePdu[] $$robo$$android_service_carrier_MessagePdu_1$newArray(int size) {
    return new MessagePdu[size];
  }

  private void __constructor__() {
    $$robo$$android_service_carrier_MessagePdu_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init fills __robo_data__ before the constructor site fires, and the
   * empty real body runs only as that site's target.
   */
  MessagePdu$1() {
    $$robo$init();
    siteConstructor(this);
  }

  @Override()
  public MessagePdu createFromParcel(Parcel in) {
    // Goes through the cell 3 call site instead of calling the private decoder, so the target
    // installed by the bootstrap decides the result.
    return siteCreateFromParcel(this, in);
  }

  @Override()
  public MessagePdu[] newArray(int size) {
    return siteNewArray(this, size);
  }

  /**
   * On first call this resolves cell 0. The bootstrap receives the lookup, the name, the site type
   * (MessagePdu$1)void, the real constructor handle and 0. A LinkageError raised while doing this
   * is stored in the cell, so every later construction rethrows that same error instead of
   * retrying.
   */
  private static void siteConstructor(MessagePdu$1 creator) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(0);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructorSite(), handleConstructor(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static types to match the site type exactly. That holds because
    // creator is typed MessagePdu$1 and no result is used. pass rethrows whatever the target
    // throws, unwrapped.
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(creator);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
   * createFromParcel and newArray sites. A failed lookup is converted by failure and cached, so
   * get rethrows it on every call.
   */
  private static MethodHandle handleBootstrap() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(1);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * Must match the static bootstrap's parameter list exactly, or findStatic fails with
   * NoSuchMethodException. That list is: lookup, name, site type, target handle, then an int.
   */
  private static MethodType typeBootstrap() {
    Class<?>[] parameterArray$ = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  /**
   * Site types carry the receiver as an explicit first parameter because the site target is
   * invoked with creator as a plain argument.
   */
  private static MethodType typeConstructorSite() {
    Class<?>[] parameterArray$ = {MessagePdu$1.class};
    return MethodType.methodType(void.class, parameterArray$);
  }

  /**
   * findSpecial, with this class as the caller, binds straight to the private method with no
   * virtual dispatch. It prepends the receiver to typeConstructor's empty list, giving
   * (MessagePdu$1)void, which matches the site type.
   */
  private static MethodHandle handleConstructor() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(2);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MessagePdu$1.class, "$$robo$$android_service_carrier_MessagePdu_1$__constructor__", typeConstructor(), MessagePdu$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeConstructor() {
    Class<?>[] parameterArray$ = {};
    return MethodType.methodType(void.class, parameterArray$);
  }

  private static MessagePdu siteCreateFromParcel(MessagePdu$1 creator, Parcel parcel) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "createFromParcel", typeCreateSite(), handleCreateFromParcel(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The cast gives invokeExact the return type MessagePdu, which matches typeCreateSite.
      // Without it the exact call would fail with WrongMethodTypeException.
      return (MessagePdu) ((CallSite) linkage$.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodType typeCreateSite() {
    Class<?>[] parameterArray$ = {
        MessagePdu$1.class,
        Parcel.class
    };
    return MethodType.methodType(MessagePdu.class, parameterArray$);
  }

  private static MethodHandle handleCreateFromParcel() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(4);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MessagePdu$1.class, "$$robo$$android_service_carrier_MessagePdu_1$createFromParcel", typeCreate(), MessagePdu$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeCreate() {
    Class<?>[] parameterArray$ = {Parcel.class};
    return MethodType.methodType(MessagePdu.class, parameterArray$);
  }

  /**
   * This is the same lazy pattern on cell 5. The resolved handle in cell 6 is passed to the
   * bootstrap together with the (MessagePdu$1, int)MessagePdu[] site type.
   */
  private static MessagePdu[] siteNewArray(MessagePdu$1 creator, int size) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(5);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(handleBootstrap(), MethodHandles.lookup(), "newArray", typeNewArraySite(), handleNewArray(), 0), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (MessagePdu[]) ((CallSite) linkage$.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodType typeNewArraySite() {
    Class<?>[] parameterArray$ = {
        MessagePdu$1.class,
        int.class
    };
    return MethodType.methodType(MessagePdu[].class, parameterArray$);
  }

  private static MethodHandle handleNewArray() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(6);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(6, MethodHandles.lookup().findSpecial(MessagePdu$1.class, "$$robo$$android_service_carrier_MessagePdu_1$newArray", typeNewArray(), MessagePdu$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeNewArray() {
    Class<?>[] parameterArray$ = {int.class};
    return MethodType.methodType(MessagePdu[].class, parameterArray$);
  }

  /**
   * Assigns only while the field is still null, so a repeated call keeps the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  /**
   * Uses a separate bootstrap from cell 8 that takes only lookup, name and type. site is therefore
   * called with three arguments, and arguments$[2] is still the type it checks.
   */
  private static Object siteInit(MessagePdu$1 creator) {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(7);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(7, Linkage$.site(handleInitBootstrap(), MethodHandles.lookup(), "initializing", typeInitSite()), null);
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(creator);
    } catch (Throwable throwable$) {
      throw Linkage$.<RuntimeException> pass(throwable$);
    }
  }

  private static MethodHandle handleInitBootstrap() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(8);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError error) {
        linkage$ = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType typeBootstrapInit() {
    Class<?>[] parameterArray$ = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameterArray$);
  }

  private static MethodType typeInitSite() {
    Class<?>[] parameterArray$ = {MessagePdu$1.class};
    return MethodType.methodType(Object.class, parameterArray$);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Transient, so it is skipped by Java serialization. It stays null until $$robo$init runs.
   */
  public transient Object __robo_data__;

  /**
   * One immutable cell entry holding either a resolved value or the LinkageError that stopped
   * resolution.
   */
  private static final class Linkage$ {
    final Object value;

    final LinkageError error;

    /**
     * Nine slots indexed 0 to 8: sites at 0, 3, 5 and 7, private-method handles at 2, 4 and 6,
     * bootstrap handles at 1 and 8.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(9);

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot. Threads that race on the same cell all read
     * back the first stored entry, even if their own lookup produced something else.
     */
    static Linkage$ keep(final int cellId, final Object value, final LinkageError error) {
      cells.compareAndSet(cellId, null, new Linkage$(value, error));
      return cells.get(cellId);
    }

    /**
     * A cached failure is thrown again on every access, so a broken link fails the same way each
     * time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return this.value;
    }

    /**
     * arguments$[2] is the site MethodType. A bootstrap that returns a non-CallSite, or a target
     * of another type, is rejected. Errors pass through unchanged, while any other Throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments$) {
      try {
        final Object callSite = bootstrap.invokeWithArguments(arguments$);
        if (callSite instanceof CallSite) {
          if (!((CallSite) callSite).getTarget().type().equals(arguments$[2])) {
            throw new WrongMethodTypeException();
          }
          return callSite;
        } else {
          throw new ClassCastException();
        }
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. It then runs the
     * bootstrap and converts the result through an identity handle for the class at arguments$[2].
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments$) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments$[2]).invoke(bootstrap.invokeWithArguments(arguments$));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. For example, NoSuchMethodException
     * becomes NoSuchMethodError with the same message. An existing LinkageError cause is returned
     * as is, and other exception types become IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it as checked.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Erasure turns the cast into a no-op, so checked exceptions escape too. The
      // RuntimeException return type lets callers write throw pass(...), although the method never
      // returns.
      throw (T) throwable;
    }
  }
}
