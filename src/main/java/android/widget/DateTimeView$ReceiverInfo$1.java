/*
 * A BroadcastReceiver bound to a DateTimeView.ReceiverInfo that refreshes its views. On TIME_TICK
 * it calls updateAll only once the current time reaches getSoonestUpdateTime; on any other action
 * it calls updateAll at once. Construction and onReceive do not run their bodies directly: each
 * goes through a call site linked by an InvokeDynamicSupport bootstrap, whose target is a
 * findSpecial handle to the matching private $$robo$$ method. The clock read is likewise a call
 * site for System.currentTimeMillis. All sites and bootstrap handles are linked lazily into the
 * nine CallSiteLinkage cells, failures included, so a link error is rethrown on each later use.
 */
package android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DateTimeView$ReceiverInfo$1 extends BroadcastReceiver implements ShadowedObject {
  /**
   * Per-instance value set once by $$robo$init; it stays null until callInit has produced one.
   */
  public transient Object __robo_data__;
  // Enclosing ReceiverInfo instance.
  DateTimeView.ReceiverInfo receiverInfo;

  /**
   * Empty body: the constructor has already stored receiverInfo before callConstructor routes
   * here.
   */
  private void $$robo$$android_widget_DateTimeView_ReceiverInfo_1$__constructor__(DateTimeView.ReceiverInfo info) {
  }

  /**
   * Reached only through the call site in callOnReceive, and it relies on receiverInfo having been
   * set. A null action is not the tick action, so it triggers an immediate updateAll.
   */
  private final void $$robo$$android_widget_DateTimeView_ReceiverInfo_1$onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"android.intent.action.TIME_TICK".equals(action)) {
      this.receiverInfo.updateAll();
    } else {
      // A time tick only updates once the soonest scheduled update is due.
      long now = currentTime();
      long soonestUpdateTime = this.receiverInfo.getSoonestUpdateTime();
      // Example: with the soonest update at 60000, a tick at 59000 does nothing, while a tick at
      // 60000 or later updates; equal times count as due.
      if (now >= soonestUpdateTime) {
        this.receiverInfo.updateAll();
      }
    }
  }

  private void __constructor__(DateTimeView.ReceiverInfo info) {
    $$robo$$android_widget_DateTimeView_ReceiverInfo_1$__constructor__(info);
  }

  /**
   * The field is assigned before $$robo$init and callConstructor, so both see the enclosing
   * ReceiverInfo. __robo_data__ is also set before the constructor site runs.
   */
  DateTimeView$ReceiverInfo$1(DateTimeView.ReceiverInfo info) {
    this.receiverInfo = info;
    this.$$robo$init();
    callConstructor(this, info);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The body runs through the call site, whose bootstrap receives a handle to the private
    // onReceive method.
    callOnReceive(this, context, intent);
  }

  /**
   * Sets only __robo_data__; receiverInfo stays null and the constructor call site is not run.
   */
  public DateTimeView$ReceiverInfo$1() {
    this.$$robo$init();
  }

  @Override
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Cell 0 holds the site for currentTimeMillis; the extra "java.lang.System" argument names the
   * owner for bootstrapIntrinsic. The site's target must have exactly the type ()long, which site
   * verifies.
   */
  private static long currentTime() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        MethodHandle bootstrap = currentTimeBootstrapHandle();
        MethodType siteType = currentTimeType();
        Lookup lookup = MethodHandles.lookup();
        Object[] arguments = new Object[]{lookup, "currentTimeMillis", siteType, "java.lang.System"};
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap, arguments), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // The (long) cast fixes the return type used by invokeExact to long, matching
      // currentTimeType; with any other cast the exact invoke fails with WrongMethodTypeException.
      return (long) ((CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle currentTimeBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      Lookup lookup;
      MethodType bootstrapType;
      try {
        lookup = MethodHandles.lookup();
        bootstrapType = currentTimeBootstrapType();
        // bootstrapIntrinsic takes four parameters, the last a String, and is cached in cell 1,
        // apart from the general bootstrap in cell 3.
        MethodHandle found = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapIntrinsic", bootstrapType);
        linked = CallSiteLinkage.keep(1, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType currentTimeBootstrapType() {
    Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, String.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType currentTimeType() {
    Class[] parameters = new Class[0];
    return MethodType.methodType(Long.TYPE, parameters);
  }

  /**
   * The cell 2 site gets the name "__constructor__", the type (DateTimeView$ReceiverInfo$1,
   * ReceiverInfo)void, the target handle and the int 0. The site type has the receiver as an extra
   * first parameter beyond constructorArgType, because the findSpecial handle takes the instance
   * first.
   */
  private static void callConstructor(DateTimeView$ReceiverInfo$1 instance, DateTimeView.ReceiverInfo info) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodType siteType = constructorType();
        Lookup lookup = MethodHandles.lookup();
        MethodHandle target = constructorHandle();
        Object[] arguments = new Object[]{lookup, "__constructor__", siteType, target, 0};
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap, arguments), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, info);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by the constructor and onReceive sites, so a lookup failure cached here stops either of
   * them from linking.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      Lookup lookup;
      MethodType bootstrapType;
      try {
        lookup = MethodHandles.lookup();
        bootstrapType = bootstrapType();
        MethodHandle found = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType);
        linked = CallSiteLinkage.keep(3, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The five parameters match the argument arrays built in callConstructor and callOnReceive,
    // ending with the int 0.
    Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{DateTimeView$ReceiverInfo$1.class, DateTimeView.ReceiverInfo.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      Lookup lookup;
      Class owner;
      String name;
      MethodType type;
      try {
        lookup = MethodHandles.lookup();
        owner = DateTimeView$ReceiverInfo$1.class;
        name = "$$robo$$android_widget_DateTimeView_ReceiverInfo_1$__constructor__";
        type = constructorArgType();
        Class caller = DateTimeView$ReceiverInfo$1.class;
        // findSpecial, with this class as the caller, yields a non-virtual handle to the private
        // method. Its type gains the instance as the first parameter, giving
        // (DateTimeView$ReceiverInfo$1, ReceiverInfo)void.
        MethodHandle found = lookup.findSpecial(owner, name, type, caller);
        linked = CallSiteLinkage.keep(4, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorArgType() {
    Class[] parameters = new Class[]{DateTimeView.ReceiverInfo.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 5 links the onReceive site the same way cell 2 links the constructor site. It reuses the
   * bootstrap handle from cell 3 and takes its target from cell 6.
   */
  private static void callOnReceive(DateTimeView$ReceiverInfo$1 instance, Context context, Intent intent) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        MethodHandle bootstrap = bootstrapHandle();
        MethodType siteType = onReceiveType();
        Lookup lookup = MethodHandles.lookup();
        MethodHandle target = onReceiveHandle();
        Object[] arguments = new Object[]{lookup, "onReceive", siteType, target, 0};
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrap, arguments), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, context, intent);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType onReceiveType() {
    Class[] parameters = new Class[]{DateTimeView$ReceiverInfo$1.class, Context.class, Intent.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle onReceiveHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      Lookup lookup;
      Class owner;
      String name;
      MethodType type;
      try {
        lookup = MethodHandles.lookup();
        owner = DateTimeView$ReceiverInfo$1.class;
        name = "$$robo$$android_widget_DateTimeView_ReceiverInfo_1$onReceive";
        type = onReceiveArgType();
        Class caller = DateTimeView$ReceiverInfo$1.class;
        // The resulting handle has the type (DateTimeView$ReceiverInfo$1, Context, Intent)void,
        // which is the type onReceiveType gives the site.
        MethodHandle found = lookup.findSpecial(owner, name, type, caller);
        linked = CallSiteLinkage.keep(6, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onReceiveArgType() {
    Class[] parameters = new Class[]{Context.class, Intent.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cells 7 and 8 hold the init linkage: a site named "initializing" of type
   * (DateTimeView$ReceiverInfo$1)Object, built from bootstrapInit.
   */
  private static Object callInit(DateTimeView$ReceiverInfo$1 instance) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        MethodHandle bootstrap = initBootstrapHandle();
        MethodType siteType = initSiteType();
        Lookup lookup = MethodHandles.lookup();
        Object[] arguments = new Object[]{lookup, "initializing", siteType};
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrap, arguments), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      Lookup lookup;
      MethodType bootstrapType;
      try {
        lookup = MethodHandles.lookup();
        bootstrapType = initBootstrapType();
        MethodHandle found = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType);
        linked = CallSiteLinkage.keep(8, found, null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class[] parameters = new Class[]{DateTimeView$ReceiverInfo$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per entry; a linkage failure is kept and rethrown.
  private static final class CallSiteLinkage {
    /**
     * Cell use: 0 clock site, 1 intrinsic bootstrap, 2 constructor site, 3 shared bootstrap, 4
     * constructor target, 5 onReceive site, 6 onReceive target, 7 init site, 8 init bootstrap.
     * Only keep writes a cell, and only while it is empty, so a filled cell is never replaced.
     */
    static final AtomicReferenceArray<DateTimeView$ReceiverInfo$1.CallSiteLinkage> cells = new AtomicReferenceArray(9);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Concurrent first calls may each build an entry, but compareAndSet keeps only the first one,
     * and both callers return that entry.
     */
    static DateTimeView$ReceiverInfo$1.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new DateTimeView$ReceiverInfo$1.CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Checks the bootstrap result against arguments[2], so every site here must pass its site type
     * as the third argument. A wrong result is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          CallSite callSite = (CallSite) made;
          MethodType targetType = callSite.getTarget().type();
          MethodType expectedType = (MethodType) arguments[2];
          boolean matches = targetType.equals(expectedType);
          if (!matches) {
            throw new WrongMethodTypeException();
          } else {
            return made;
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        MethodType bootstrapType = bootstrap.type();
        int parameterCount = bootstrapType.parameterCount();
        short minimumCount = 2;
        if (parameterCount >= minimumCount) {
          MethodType type = bootstrap.type();
          Class firstParameter = type.parameterType(0);
          if (firstParameter == Lookup.class) {
            Class constantType = (Class) arguments[2];
            Object result = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity(constantType).invoke(result);
          }
        }

        throw new BootstrapMethodError();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns reflective lookup failures into the matching LinkageError subclass so they can be
     * stored in a cell; an existing LinkageError cause is returned unwrapped. Example: an
     * IllegalAccessException from findSpecial becomes an IllegalAccessError with the same message.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      Throwable cause = thrown.getCause();
      boolean isLinkageError = cause instanceof LinkageError;
      if (isLinkageError) {
        Throwable linkageCause = thrown.getCause();
        return (LinkageError) linkageCause;
      } else {
        IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
        boolean matches = thrown instanceof IllegalAccessException;
        if (matches) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        matches = thrown instanceof NoSuchMethodException;
        if (matches) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        matches = thrown instanceof NoSuchFieldException;
        if (matches) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        Throwable initialCause = thrown.getCause();
        if (initialCause == null) {
          initialCause = thrown;
        }

        error.initCause(initialCause);
        return error;
      }
    }

    /**
     * Lets checked Throwables from invokeExact escape unchanged. Callers write throw pass(...)
     * only to satisfy flow analysis, since the method never returns.
     */
    static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
      throw (X) thrown;
    }
  }
}
