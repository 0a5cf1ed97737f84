/*
 * Implements the client side of IBulkCursor over a Binder. Each remote call writes the interface
 * token and its arguments into a pooled Parcel, transacts on mRemote with a fixed transaction
 * code, rethrows any exception the reply reports, and then reads the result. Public methods do not
 * run that logic directly: each passes to a static helper that links a CallSite through
 * Robolectric's InvokeDynamicSupport once, caches it in a shared atomic cell, and invokes its
 * target, which is built from a handle to the matching private $$robo$$ body. Both constructors
 * call $$robo$init first, so __robo_data__ is set before anything else is dispatched. mExtras is
 * shared state: requery refreshes it, and getExtras fetches it only while it is null.
 */
package android.database;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject as well as the cursor interface; $$robo$getData exposes the
 * per-instance data that $$robo$init sets up.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
/**
 * The Proxy class for a BulkCursor.
 */
public class BulkCursorProxy implements IBulkCursor, ShadowedObject {
  /**
   * Holds whatever invokeInitializing returned for this instance and is null until then; transient
   * keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Binder that every transaction is sent through; it is set by the constructor body and returned
   * as-is by asBinder.
   */
  private IBinder mRemote;
  /**
   * Cached extras: filled by a successful requery or a first getExtras, and reused by getExtras
   * while it is non-null.
   */
  private Bundle mExtras;

  /**
   * Sets up the shadow data before dispatching, so that data exists by the time the constructor
   * site's target stores remote.
   */
  public BulkCursorProxy(IBinder remote) {
    $$robo$init();
    invokeConstructor(this, remote);
  }

  /**
   * Sets up only the shadow data; mRemote and mExtras stay null.
   */
  public BulkCursorProxy() {
    $$robo$init();
  }

  /**
   * Public methods pass this and their arguments to a static invoke helper; the result, or any
   * thrown exception, checked or not, comes back through that helper unchanged.
   */
  public IBinder asBinder() {
    return invokeAsBinder(this);
  }

  public CursorWindow getWindow(int startPos) throws RemoteException {
    return invokeGetWindow(this, startPos);
  }

  public void onMove(int position) throws RemoteException {
    invokeOnMove(this, position);
  }

  public void deactivate() throws RemoteException {
    invokeDeactivate(this);
  }

  public void close() throws RemoteException {
    invokeClose(this);
  }

  public int requery(IContentObserver observer) throws RemoteException {
    return invokeRequery(this, observer);
  }

  public Bundle getExtras() throws RemoteException {
    return invokeGetExtras(this);
  }

  public Bundle respond(Bundle extras) throws RemoteException {
    return invokeRespond(this, extras);
  }

  protected void $$robo$init() {
    // The initializing site runs again only while __robo_data__ is still null, which includes the
    // case where the site itself returned null.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void __constructor__(IBinder remote) {
    $$robo$$android_database_BulkCursorProxy$__constructor__(remote);
  }

  /**
   * Constructor body reached through the constructor call site; it clears mExtras so that the
   * first getExtras must transact.
   */
  private void $$robo$$android_database_BulkCursorProxy$__constructor__(IBinder remote) {
    mRemote = remote;
    mExtras = null;
  }

  private final IBinder $$robo$$android_database_BulkCursorProxy$asBinder() {
    return mRemote;
  }

  /**
   * Reply layout after the exception header is an int flag, followed by the window only when the
   * flag is 1; any other flag value yields null. Flags 0 make the call synchronous, so reply is
   * filled when transact returns.
   */
  private final CursorWindow $$robo$$android_database_BulkCursorProxy$getWindow(int startPos)
      throws RemoteException {
    // Both Parcels come from the shared pool; the finally block recycles them even when transact
    // or a read throws, and neither may be touched after that.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The token names the interface descriptor, which the receiving side checks before it reads
      // the arguments.
      data.writeInterfaceToken("android.content.IBulkCursor");
      data.writeInt(startPos);
      mRemote.transact(IBulkCursor.GET_CURSOR_WINDOW_TRANSACTION, data, reply, 0);

      // This must come before any read from reply: it consumes the exception header and throws if
      // the remote side reported an exception, so the flag read below starts at the payload.
      DatabaseUtils.readExceptionFromParcel(reply);
      CursorWindow window = null;
      if (reply.readInt() == 1) {
        window = CursorWindow.newFromParcel(reply);
      }
      return window;
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  /**
   * Sends the new position and waits for the reply only to surface a remote exception; nothing
   * else is read.
   */
  private final void $$robo$$android_database_BulkCursorProxy$onMove(int position)
      throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("android.content.IBulkCursor");
      data.writeInt(position);
      mRemote.transact(IBulkCursor.ON_MOVE_TRANSACTION, data, reply, 0);
      DatabaseUtils.readExceptionFromParcel(reply);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  /**
   * Same request shape as close, carrying only the token; the two differ just in transaction code.
   */
  private final void $$robo$$android_database_BulkCursorProxy$deactivate() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("android.content.IBulkCursor");
      mRemote.transact(IBulkCursor.DEACTIVATE_TRANSACTION, data, reply, 0);
      DatabaseUtils.readExceptionFromParcel(reply);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  private final void $$robo$$android_database_BulkCursorProxy$close() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("android.content.IBulkCursor");
      mRemote.transact(IBulkCursor.CLOSE_TRANSACTION, data, reply, 0);
      DatabaseUtils.readExceptionFromParcel(reply);
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  /**
   * Writes the observer as a strong Binder interface so the remote side can call it back. Returns
   * -1 when transact reports failure, and otherwise the count from the reply; the bundle that
   * follows the count replaces mExtras, so a later getExtras returns it without a round trip.
   */
  private final int $$robo$$android_database_BulkCursorProxy$requery(IContentObserver observer)
      throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("android.content.IBulkCursor");
      data.writeStrongInterface(observer);
      boolean result = mRemote.transact(IBulkCursor.REQUERY_TRANSACTION, data, reply, 0);
      // Runs before result is checked, so an exception present in the reply is thrown ahead of the
      // -1 path.
      DatabaseUtils.readExceptionFromParcel(reply);

      // if the transaction failed we don't proceed any further.
      if (!result) {
        return -1;
      }

      int count = reply.readInt();
      // Overwrites any earlier cached extras, including with null when the reply carries no
      // bundle.
      mExtras = reply.readBundle();

      return count;
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  /**
   * Lazy fetch that transacts only while mExtras is null. If the reply's bundle reads as null,
   * nothing is cached and the next call transacts again.
   */
  private final Bundle $$robo$$android_database_BulkCursorProxy$getExtras() throws RemoteException {
    if (mExtras == null) {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      try {
        data.writeInterfaceToken("android.content.IBulkCursor");
        mRemote.transact(IBulkCursor.GET_EXTRAS_TRANSACTION, data, reply, 0);

        DatabaseUtils.readExceptionFromParcel(reply);

        mExtras = reply.readBundle();
      } finally {
        data.recycle();
        reply.recycle();
      }
    }
    return mExtras;
  }

  /**
   * Round-trips a bundle: the reply's bundle is returned directly and is never stored in mExtras.
   */
  private final Bundle $$robo$$android_database_BulkCursorProxy$respond(Bundle extras)
      throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("android.content.IBulkCursor");
      data.writeBundle(extras);
      mRemote.transact(IBulkCursor.RESPOND_TRANSACTION, data, reply, 0);
      DatabaseUtils.readExceptionFromParcel(reply);
      Bundle returnExtras = reply.readBundle();
      return returnExtras;
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  // Each invoke* helper links a call site through Robolectric's bootstrap once, then
  // dispatches through it so shadows can intercept the call.

  private static void invokeConstructor(BulkCursorProxy proxy, IBinder remote) {
    // Cell 0 holds the constructor call site, built on first use from the bootstrap handle in cell
    // 1 and the target handle in cell 2. A LinkageError from any of these, including a cached one
    // rethrown by get(), is stored here, so later calls rethrow it without relinking. Errors of
    // other kinds propagate and leave the cell empty for a retry.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact type (BulkCursorProxy, IBinder)void, which site() checked
    // against the target; pass rethrows whatever the target throws without wrapping it.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(proxy, remote);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which all sites but the
    // initializing one share. A failed lookup is stored as the matching LinkageError via failure,
    // so every later caller gets that same error.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, name and site type are the three standard bootstrap arguments; a target handle and
    // an int follow, and the bootstrap must return a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
        MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    // Site types take the receiver as an explicit first parameter because the helpers are static.
    // The handle types leave it out, since findSpecial prepends it.
    Class<?>[] parameters = {BulkCursorProxy.class, IBinder.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // findSpecial with BulkCursorProxy as the special caller binds directly to this class's
    // private body without virtual dispatch. This works because MethodHandles.lookup() here has
    // private access. The handle's type becomes (BulkCursorProxy, IBinder)void, matching
    // constructorSiteType.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class,
                    "$$robo$$android_database_BulkCursorProxy$__constructor__",
                    constructorType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {IBinder.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static IBinder invokeAsBinder(BulkCursorProxy proxy) {
    // Cells 3 and 4 hold the site and the handle. The IBinder cast on invokeExact is part of the
    // call's exact type and must equal asBinderSiteType's return, or a WrongMethodTypeException is
    // thrown.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "asBinder",
                asBinderSiteType(), asBinderHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (IBinder) ((CallSite) linked.get()).getTarget().invokeExact(proxy);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType asBinderSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class};
    return MethodType.methodType(IBinder.class, parameters);
  }

  private static MethodHandle asBinderHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$asBinder",
                    asBinderType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType asBinderType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(IBinder.class, parameters);
  }

  private static CursorWindow invokeGetWindow(BulkCursorProxy proxy, int startPos) {
    // Cells 5 and 6; startPos travels as a primitive int, matching int.class in both the site type
    // and the handle type.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getWindow",
                getWindowSiteType(), getWindowHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (CursorWindow) ((CallSite) linked.get()).getTarget().invokeExact(proxy, startPos);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getWindowSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class, int.class};
    return MethodType.methodType(CursorWindow.class, parameters);
  }

  private static MethodHandle getWindowHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$getWindow",
                    getWindowType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getWindowType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(CursorWindow.class, parameters);
  }

  private static void invokeOnMove(BulkCursorProxy proxy, int position) {
    // Cells 7 and 8; a void site is invoked as a bare statement, with no cast, because its exact
    // return type is void.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onMove",
                onMoveSiteType(), onMoveHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(proxy, position);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onMoveSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle onMoveHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$onMove",
                    onMoveType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onMoveType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeDeactivate(BulkCursorProxy proxy) {
    // Cells 9 and 10. The site type is shared with close, but deactivate and close keep separate
    // sites and handles.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deactivate",
                noArgVoidSiteType(), deactivateHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(proxy);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType noArgVoidSiteType() {
    // Serves both the deactivate and close sites: the receiver goes in and nothing comes out.
    Class<?>[] parameters = {BulkCursorProxy.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle deactivateHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$deactivate",
                    noArgVoidType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeClose(BulkCursorProxy proxy) {
    // Cells 11 and 12, linked the same way as deactivate but bound to the close body.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "close",
                noArgVoidSiteType(), closeHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(proxy);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle closeHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$close",
                    noArgVoidType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static int invokeRequery(BulkCursorProxy proxy, IContentObserver observer) {
    // Cells 13 and 14; the (int) cast keeps the exact return type int, so the body's -1 failure
    // value passes through as is.
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "requery",
                requerySiteType(), requeryHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(proxy, observer);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType requerySiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class, IContentObserver.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle requeryHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$requery",
                    requeryType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType requeryType() {
    Class<?>[] parameters = {IContentObserver.class};
    return MethodType.methodType(int.class, parameters);
  }

  private static Bundle invokeGetExtras(BulkCursorProxy proxy) {
    // Cells 15 and 16; the caching of mExtras happens entirely inside the body, not in this
    // helper.
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getExtras",
                getExtrasSiteType(), getExtrasHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (Bundle) ((CallSite) linked.get()).getTarget().invokeExact(proxy);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getExtrasSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class};
    return MethodType.methodType(Bundle.class, parameters);
  }

  private static MethodHandle getExtrasHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$getExtras",
                    getExtrasType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getExtrasType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(Bundle.class, parameters);
  }

  private static Bundle invokeRespond(BulkCursorProxy proxy, Bundle extras) {
    // Cells 17 and 18; the argument and the result are both typed Bundle, matching
    // respondSiteType.
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "respond",
                respondSiteType(), respondHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      return (Bundle) ((CallSite) linked.get()).getTarget().invokeExact(proxy, extras);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType respondSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class, Bundle.class};
    return MethodType.methodType(Bundle.class, parameters);
  }

  private static MethodHandle respondHandle() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18,
            MethodHandles.lookup()
                .findSpecial(BulkCursorProxy.class, "$$robo$$android_database_BulkCursorProxy$respond",
                    respondType(), BulkCursorProxy.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(18, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType respondType() {
    Class<?>[] parameters = {Bundle.class};
    return MethodType.methodType(Bundle.class, parameters);
  }

  private static Object invokeInitializing(BulkCursorProxy proxy) {
    // Cell 19 holds a site from the init bootstrap, which takes neither a target handle nor an
    // int. Its target returns the per-instance Object that $$robo$init stores in __robo_data__.
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                initializingSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(proxy);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Cell 20 caches the handle to InvokeDynamicSupport.bootstrapInit, with the same failure
    // mapping as bootstrapHandle.
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(20, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {BulkCursorProxy.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Caches linked call sites and method handles, or the linkage error raised while
   * creating them, one cell per link.
   */
  private static final class Linkage {
    /**
     * 21 cells, indexes 0 to 20, one per link made by the helpers above. A slot is null until it
     * is first linked and is never replaced afterwards, because keep writes only into null slots.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
    /**
     * Holds a CallSite or MethodHandle. The callers here set exactly one of value and error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a cell wins.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets racing threads link in parallel. The loser's result is
      // dropped, and reading the cell back hands every caller the winner, so all callers share one
      // entry per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown again on every call, as the same instance each time.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      // arguments are the bootstrap's own arguments, so arguments[2] is the site MethodType; the
      // target must have exactly that type, for example (BulkCursorProxy)IBinder for asBinder.
      // Errors pass through unchanged. Any other throwable, including the ClassCastException or
      // WrongMethodTypeException raised here, becomes a BootstrapMethodError, which the helpers
      // catch as a LinkageError and cache.
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Maps a reflective lookup failure to the linkage error the JVM would raise.
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as it is. Otherwise the default is
      // IncompatibleClassChangeError, replaced for three specific exception types. For example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception, while a ClassNotFoundException keeps the default.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The error was just created with only a message, so initCause runs on an error that has no
      // cause yet.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so nothing is checked at runtime and the throwable leaves as
      // itself. The RuntimeException return type lets callers write throw pass(...) so the
      // compiler sees that path end.
      throw (T) thrown;
    }
  }
}
