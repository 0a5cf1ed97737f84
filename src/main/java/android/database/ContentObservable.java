/*
 * Keeps ContentObserver registrations inherited from Observable and notifies them of changes, with
 * every public method routed through a lazily linked Robolectric call site. Each public entry
 * calls a static helper that, on first use, asks InvokeDynamicSupport.bootstrap for a CallSite
 * given the method name, its expected type and a findSpecial handle to the private $$robo$$ body,
 * caches it in a fixed Linkage slot and invokes its target. Dispatch walks mObservers while
 * holding its lock. The constructor runs $$robo$init before linking so per-object data exists when
 * the first target runs.
 */
package android.database;

import android.net.Uri;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A specialization of Observable for ContentObservers that defines dispatching messages
 * to the various types of observers.
 */
public class ContentObservable extends Observable<ContentObserver>
        implements ShadowedObject {

    /**
     * Set by $$robo$init from callInitializing only while null; transient, so Java serialization
     * leaves it out.
     */
    public transient java.lang.Object __robo_data__;

    private void $$robo$$android_database_ContentObservable$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_database_ContentObservable$__constructor__();
    }

    public ContentObservable() {
        // Initialization has to come first so the constructor's linked target receives an object
        // whose data is already set.
        $$robo$init();
        callConstructor(this);
    }

    private final void $$robo$$android_database_ContentObservable$registerObserver(ContentObserver observer) {
        // Calls Observable's method directly, bypassing this class's override, so registration
        // does not loop back into slot 3's call site.
        super.registerObserver(observer);
    }

    @Override
    public void registerObserver(ContentObserver observer) {
        // Registration goes through slot 3's call site, so what runs is the target the bootstrap
        // linked.
        callRegisterObserver(this, observer);
    }

    @Deprecated
    private final void $$robo$$android_database_ContentObservable$dispatchChange(boolean selfChange) {
        // Calls the public two-argument dispatchChange with a null uri, so this path passes
        // through a second call site, slot 7, before reaching the loop.
        dispatchChange(selfChange, null);
    }

    @Deprecated
    public void dispatchChange(boolean selfChange) {
        callDispatchChangeFlag(this, selfChange);
    }

    private final void $$robo$$android_database_ContentObservable$dispatchChange(boolean selfChange, Uri uri) {
        // The whole loop, observer callbacks included, runs with mObservers locked, so other code
        // synchronizing on that list waits until every observer has been reached.
        synchronized (mObservers) {
            for (ContentObserver observer : mObservers) {
                // Example: with selfChange true, an observer whose deliverSelfNotifications()
                // returns false is skipped; with selfChange false, every registered observer is
                // called.
                if (selfChange && !observer.deliverSelfNotifications()) {
                    continue;
                }
                observer.dispatchChange(selfChange, uri);
            }
        }
    }

    public void dispatchChange(boolean selfChange, Uri uri) {
        callDispatchChangeUri(this, selfChange, uri);
    }

    @Deprecated
    private final void $$robo$$android_database_ContentObservable$notifyChange(boolean selfChange) {
        // Unlike dispatchChange, applies no deliverSelfNotifications filter and calls onChange
        // directly, always with a null uri.
        synchronized (mObservers) {
            for (ContentObserver observer : mObservers) {
                observer.onChange(selfChange, null);
            }
        }
    }

    @Deprecated
    public void notifyChange(boolean selfChange) {
        callNotifyChange(this, selfChange);
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless; a null result from callInitializing leaves
        // the field null, so a later call links nothing new but asks again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInitializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

  private static void callConstructor(ContentObservable target) {
    // Slots 0 to 12 belong to this class's own Linkage table, so their numbering is independent of
    // any other class's table.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap gets lookup, name, the (ContentObservable)void type, the handle to the
        // empty body and 0; site compares the returned target with that third argument.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A failed link is stored, so every later construction rethrows that same error rather
        // than retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked exceptions included, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Slot 1 holds InvokeDynamicSupport.bootstrap, shared by every method helper in this class
        // except initialization.
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception is converted to the corresponding LinkageError, keeping cached
        // failures uniform.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must equal the bootstrap's own parameter list or findStatic fails.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    // The receiver is the only parameter; findSpecial on the no-argument body prepends it,
    // producing the same (ContentObservable)void.
    Class<?>[] parameters = {ContentObservable.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller is what permits a handle to the private body.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ContentObservable.class,
                    "$$robo$$android_database_ContentObservable$__constructor__", noArgType(),
                    ContentObservable.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callRegisterObserver(ContentObservable target, ContentObserver observer) {
    // Slot 3 caches the registerObserver site; linking happens on the first registration.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "registerObserver", registerObserverType(),
                registerObserverHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, observer);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType registerObserverType() {
    // Receiver plus observer, matching the handle from observerParamType once findSpecial prepends
    // the receiver.
    Class<?>[] parameters = {ContentObservable.class, ContentObserver.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle registerObserverHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ContentObservable.class,
                    "$$robo$$android_database_ContentObservable$registerObserver", observerParamType(),
                    ContentObservable.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType observerParamType() {
    Class<?>[] parameters = {ContentObserver.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callDispatchChangeFlag(ContentObservable target, boolean selfChange) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // flagType is shared with notifyChange because both are (ContentObservable,boolean)void;
        // the name argument and the body handle distinguish the two sites.
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchChange", flagType(),
                dispatchChangeFlagHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, selfChange);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType flagType() {
    Class<?>[] parameters = {ContentObservable.class, boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle dispatchChangeFlagHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // findSpecial selects the one-argument overload by (boolean)void; slot 8 gets the
        // two-argument overload by (boolean,Uri)void under the same name.
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(ContentObservable.class,
                    "$$robo$$android_database_ContentObservable$dispatchChange", flagParamType(),
                    ContentObservable.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType flagParamType() {
    Class<?>[] parameters = {boolean.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callDispatchChangeUri(ContentObservable target, boolean selfChange, Uri uri) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Linked separately from the one-argument form because the expected type
        // (ContentObservable,boolean,Uri)void differs.
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchChange", flagUriType(),
                dispatchChangeUriHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    // A null uri passes straight through to the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, selfChange, uri);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType flagUriType() {
    Class<?>[] parameters = {ContentObservable.class, boolean.class, Uri.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle dispatchChangeUriHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findSpecial(ContentObservable.class,
                    "$$robo$$android_database_ContentObservable$dispatchChange", flagUriParamType(),
                    ContentObservable.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType flagUriParamType() {
    Class<?>[] parameters = {boolean.class, Uri.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callNotifyChange(ContentObservable target, boolean selfChange) {
    // Slot 9 links notifyChange with the same type as the one-argument dispatchChange but its own
    // body handle from slot 10.
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "notifyChange", flagType(),
                notifyChangeHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, selfChange);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle notifyChangeHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        // The lookup name selects notifyChange's body, even though its parameter type matches the
        // one-argument dispatchChange body.
        linked = Linkage.keep(10,
            MethodHandles.lookup()
                .findSpecial(ContentObservable.class, "$$robo$$android_database_ContentObservable$notifyChange",
                    flagParamType(), ContentObservable.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object callInitializing(ContentObservable target) {
    // Slot 11 uses bootstrapInit from slot 12, which receives only lookup, name and type.
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      // The Object cast fixes invokeExact's call type to (ContentObservable)Object, the same as
      // initType; without it the exact call would throw WrongMethodTypeException.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initializingBootstrapHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {ContentObservable.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or method handle, or the error from linking it, in its own slot.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;

    static {
      // Thirteen slots, one for each call site, handle or bootstrap cached by the helpers above.
      cells = new AtomicReferenceArray<>(13);
    }

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first entry stored in an empty slot is kept; a thread that loses the race gets the
      // winner's entry back.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
         // A cached failure is thrown again on every use, so one bad link fails each later call
         // the same way.
         throw this.error;
      } else {
         return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
         // invokeWithArguments spreads the array, so its length must match the bootstrap's
         // parameter count.
         Object made = bootstrap.invokeWithArguments(arguments);
         if (!(made instanceof CallSite)) {
            throw new ClassCastException();
         } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
         } else {
            return made;
         }
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         // Errors are rethrown as they are, while other Throwables are wrapped in
         // BootstrapMethodError so the callers' LinkageError handlers store them.
         throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
         // Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         // arguments, then converts its result to the class in arguments[2] through an identity
         // handle.
         if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } else {
            throw new BootstrapMethodError();
         }
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // Keeps an existing LinkageError cause; otherwise picks the error that matches the exception
      // kind, with IncompatibleClassChangeError when none matches.
      if (thrown.getCause() instanceof LinkageError) {
         return (LinkageError)thrown.getCause();
      } else {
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

         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none, and the
     * RuntimeException return type lets callers write throw before the call.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
