/*
 * Supplies the Parcelable.Creator that rebuilds NdefMessage objects from a Parcel and allocates
 * NdefMessage arrays, with each public entry point routed through a lazily linked call site to a
 * private $$robo$$ body holding the actual logic. createFromParcel goes through slot 3 to the body
 * that reads a record count and then the records; newArray goes through slot 5 to the body that
 * allocates the array. The constructor and $$robo$init go through slots 0 and 7. The nested
 * Linkage$ keeps this class's own nine cached slots and records link failures, so they are
 * rethrown rather than retried.
 */
package android.nfc;

import android.os.Parcel;

/**
 * The annotation only carries its message text; the class itself is not final, and its constructor
 * is package-private, so only code in android.nfc can create one.
 */
@com.google.errorprone.annotations.DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NdefMessage$1 implements android.os.Parcelable.Creator<NdefMessage>, org.robolectric.internal.bytecode.ShadowedObject {

  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_nfc_NdefMessage_1$__constructor__() {
    ;
  }

  private void __constructor__() {

    $$robo$$android_nfc_NdefMessage_1$__constructor__();
  }

  /**
   * Runs $$robo$init before the constructor call site, so __robo_data__ is set first; the private
   * body behind that site is empty.
   */
  NdefMessage$1() {
    $$robo$init();
    linkConstructor(this);
  }

  /**
   * Expects an int count followed by a typed array of records: e.g. a parcel holding 2 and then
   * two records yields a two-element array filled in place and an NdefMessage built from it.
   */
  private final NdefMessage $$robo$$android_nfc_NdefMessage_1$createFromParcel(Parcel in) {
    // The count must be read first because it sizes the array; a negative value makes the
    // allocation below throw NegativeArraySizeException.
    final int recordsLength = in.readInt();
    NdefRecord[] records = new NdefRecord[recordsLength];
    // readTypedArray fills this preallocated array in place rather than returning a new one, using
    // NdefRecord.CREATOR for each element.
    in.readTypedArray(records, NdefRecord.CREATOR);
    return new NdefMessage(records);
  }

  @Override//android.os.Parcelable.Creator
  public NdefMessage createFromParcel(Parcel parcel) {
    // The parcel is read by the target of the slot 3 call site, which is built from a handle to
    // the private body above.
    return linkCreateFromParcel(this, parcel);
  }

  private final NdefMessage[] $$robo$$android_nfc_NdefMessage_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException; every element starts null.
    return new NdefMessage[size];
  }

  @Override//android.os.Parcelable.Creator
  public NdefMessage[] newArray(int size) {
    // The int is passed unboxed, matching the int parameter in newArraySiteType.
    return linkNewArray(this, size);
  }

  /**
   * Only calls that find __robo_data__ null invoke the initializing site; the constructor makes
   * the first such call.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  /**
   * Builds the slot 0 call site on first use from bootstrapHandle and constructorHandle, passing
   * "__constructor__" as the name and 0 as the last bootstrap argument.
   */
  private static void linkConstructor(NdefMessage$1 instance) {
    Linkage$ linkage$ = Linkage$.cells.get(0);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linkage$ = Linkage$.keep(0, null, error);
      }
    }
    // The bare invokeExact has type (NdefMessage$1)void, which must equal constructorSiteType
    // exactly.
    try {
      ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (java.lang.Throwable err) {
      throw Linkage$.pass(err);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    try {
      final Linkage$ linkage$ = Linkage$.cells.get(1);
      // One expression covers both paths: an empty slot stores the looked-up handle, a filled slot
      // is reused, and get then returns the handle or throws the stored error.
      return (java.lang.invoke.MethodHandle) (linkage$ == null ? Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null) : linkage$).get();
    } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException))).get();
    } catch (java.lang.LinkageError linkageError) {
      // This also catches a cached error thrown by get; keep then finds the slot taken and returns
      // the existing entry, so the same error is thrown again.
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(1, null, linkageError)).get();
    }
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    // Integer.TYPE is primitive int, so the bootstrap type is lookup, name, site type, target
    // handle, int.
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, java.lang.Integer.TYPE});
  }

  private static java.lang.invoke.MethodType constructorSiteType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[] {NdefMessage$1.class});
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    try {
      final Linkage$ linkage$ = Linkage$.cells.get(2);
      // findSpecial with this class as caller reaches the private no-arg body and prepends the
      // receiver, giving (NdefMessage$1)void.
      return (java.lang.invoke.MethodHandle) (linkage$ == null ? Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(NdefMessage$1.class, "$$robo$$android_nfc_NdefMessage_1$__constructor__", constructorType(), NdefMessage$1.class), null) : linkage$).get();
    } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException))).get();
    } catch (java.lang.LinkageError linkageError) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(2, null, linkageError)).get();
    }
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, new java.lang.Class[] {});
  }
  private static NdefMessage linkCreateFromParcel(NdefMessage$1 instance, Parcel parcel) {
    Linkage$ linkage$ = Linkage$.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linkage$ = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The (NdefMessage) cast gives invokeExact the return type that createFromParcelSiteType
      // declares; without it the exact call would not match.
      return (NdefMessage) ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(instance, parcel);
    } catch (java.lang.Throwable err) {
      throw Linkage$.pass(err);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    return java.lang.invoke.MethodType.methodType(NdefMessage.class, new java.lang.Class[] {NdefMessage$1.class, android.os.Parcel.class});
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    try {
      final Linkage$ linkage$ = Linkage$.cells.get(4);
      // Example: createFromParcelType (Parcel)NdefMessage becomes
      // (NdefMessage$1,Parcel)NdefMessage once the receiver is prepended, equal to
      // createFromParcelSiteType, the type site requires of the returned target.
      return (java.lang.invoke.MethodHandle) (linkage$ == null ? Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(NdefMessage$1.class, "$$robo$$android_nfc_NdefMessage_1$createFromParcel", createFromParcelType(), NdefMessage$1.class), null) : linkage$).get();
    } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException))).get();
    } catch (java.lang.LinkageError linkageError) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(4, null, linkageError)).get();
    }
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
    return java.lang.invoke.MethodType.methodType(NdefMessage.class, new java.lang.Class[] {android.os.Parcel.class});
  }
  private static NdefMessage[] linkNewArray(NdefMessage$1 instance, int size) {
    Linkage$ linkage$ = Linkage$.cells.get(5);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linkage$ = Linkage$.keep(5, null, error);
      }
    }
    try {
      // The (NdefMessage[]) cast and the int argument together form the exact type
      // (NdefMessage$1,int)NdefMessage[] that newArraySiteType requires.
      return (NdefMessage[]) ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(instance, size);
    } catch (java.lang.Throwable err) {
      throw Linkage$.pass(err);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    return java.lang.invoke.MethodType.methodType(NdefMessage[].class, new java.lang.Class[] {NdefMessage$1.class, java.lang.Integer.TYPE});
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    try {
      final Linkage$ linkage$ = Linkage$.cells.get(6);
      // Slot 6 caches the handle to the private newArray body, whose type (int)NdefMessage[] gains
      // the receiver as its first parameter.
      return (java.lang.invoke.MethodHandle) (linkage$ == null ? Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(NdefMessage$1.class, "$$robo$$android_nfc_NdefMessage_1$newArray", newArrayType(), NdefMessage$1.class), null) : linkage$).get();
    } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException))).get();
    } catch (java.lang.LinkageError linkageError) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(6, null, linkageError)).get();
    }
  }

  private static java.lang.invoke.MethodType newArrayType() {
    return java.lang.invoke.MethodType.methodType(NdefMessage[].class, new java.lang.Class[] {java.lang.Integer.TYPE});
  }
  private static java.lang.Object linkInitializing(NdefMessage$1 instance) {
    Linkage$ linkage$ = Linkage$.cells.get(7);
    if (linkage$ == null) {
      try {
        // Uses bootstrapInit with only lookup, name and type, so unlike the other sites no target
        // handle is supplied.
        linkage$ = Linkage$.keep(7, Linkage$.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      } catch (java.lang.LinkageError error) {
        linkage$ = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (java.lang.Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    try {
      final Linkage$ linkage$ = Linkage$.cells.get(8);
      // A LinkageError thrown here is caught in linkInitializing and stored in slot 7 as well.
      return (java.lang.invoke.MethodHandle) (linkage$ == null ? Linkage$.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null) : linkage$).get();
    } catch (java.lang.ReflectiveOperationException reflectiveOperationException) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(8, null, Linkage$.failure(reflectiveOperationException))).get();
    } catch (java.lang.LinkageError linkageError) {
      return (java.lang.invoke.MethodHandle) (Linkage$.keep(8, null, linkageError)).get();
    }
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static java.lang.invoke.MethodType initializingSiteType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {NdefMessage$1.class});
  }
  private static final class Linkage$ {

    /**
     * Static, so the nine slots are shared by every NdefMessage$1 instance; each index from 0 to 8
     * is fixed by the callers above.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(9);

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      // Only a null slot is replaced; the read after compareAndSet returns the entry that actually
      // won, which may be another thread's.
      cells.compareAndSet(index, null, new Linkage$(value, error));
      return cells.get(index);
    }

    java.lang.Object get() {
      // A non-null error takes precedence over value, so a failed entry never yields its null
      // value.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static java.lang.Object site(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
      try {
        final java.lang.Object value = mh.invokeWithArguments(args);
        if (!(value instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a call site whose target type differs from the requested site type in args[2],
        // raising WrongMethodTypeException, which the catch below wraps.
        if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return value;
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable e) {
        // Non-Error throwables, including the ClassCastException and WrongMethodTypeException
        // above, become BootstrapMethodError so the link callers can cache them as LinkageError.
        throw new java.lang.BootstrapMethodError(e);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
      try {
        if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable e) {
        throw new java.lang.BootstrapMethodError(e);
      }
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
      // A LinkageError already inside the reflective exception is returned unchanged, without a
      // new cause.
      if (cause.getCause() instanceof java.lang.LinkageError) {
        final java.lang.LinkageError error = (java.lang.LinkageError) cause.getCause();
        return error;
      }
      // Each later check overwrites the earlier choice, so the last matching type decides;
      // IncompatibleClassChangeError stays for any type not listed.
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(cause.getMessage());
      }
      // Uses the reflective exception itself as the cause when it has no cause of its own.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());

      return error;
    }

    static <X extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws X {
      // Throws cause as whatever type X is inferred to be at the call; the declared
      // RuntimeException is never actually returned.
      throw (X) cause;
    }
  }
}
