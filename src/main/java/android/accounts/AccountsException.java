/*
 * Defines a checked exception for account operations, with four constructors: none, message,
 * message plus cause, and cause. Throwable's superclass constructors set the message and cause
 * first. Then each constructor fills __robo_data__ through $$robo$init and invokes a call site
 * whose target is the matching empty private $$robo$$ body. Each call site is linked on first use
 * by InvokeDynamicSupport.bootstrap with a findSpecial handle to that body. Linkage keeps every
 * handle, site or linking error in eleven shared cells, so linking happens once per cell and a
 * failure is thrown again each time the cell is used.
 */
package android.accounts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementing ShadowedObject is what requires $$robo$getData, which exposes the per-instance
 * __robo_data__ value.
 */
public class AccountsException extends Exception implements ShadowedObject {
/**
 * The no-argument form runs $$robo$init, then invokes the site in cell 0 with only this, matching
 * noArgSiteType. The other constructors follow the same steps with cells 3, 5 and 7 after super
 * sets the message or cause. Any throwable from a target is rethrown unchanged by Linkage.pass.
 */
public transient java.lang.Object __robo_data__; public AccountsException() { $$robo$init(); { Linkage linked = Linkage.cells.get(0); if (linked==null) try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", noArgSiteType(), noArgHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(0, null, ERROR); } try { java.lang.Object callSite = linked.get(); ((CallSite)callSite).getTarget().invokeExact(this); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }

  /** Constructs an instance with the given string as a message */
  public AccountsException(String message) { super(message); $$robo$init(); { Linkage linked = Linkage.cells.get(3); if (linked==null) try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageSiteType(), messageHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(3, null, ERROR); } try { java.lang.Object callSite = linked.get(); ((CallSite)callSite).getTarget().invokeExact(this, message); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }

  /** Constructs an instance with the given message and cause. */
  public AccountsException(String message, Throwable cause) { super(message, cause); $$robo$init(); { Linkage linked = Linkage.cells.get(5); if (linked==null) try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageCauseSiteType(), messageCauseHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(5, null, ERROR); } try { java.lang.Object callSite = linked.get(); ((CallSite)callSite).getTarget().invokeExact(this, message, cause); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }

  /** Constructs an instance with the given cause. */
  public AccountsException(Throwable cause) { super(cause); $$robo$init(); { Linkage linked = Linkage.cells.get(7); if (linked==null) try { linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", causeSiteType(), causeHandle(), 0), null); } catch (LinkageError ERROR) { linked = Linkage.keep(7, null, ERROR); } try { java.lang.Object callSite = linked.get(); ((CallSite)callSite).getTarget().invokeExact(this, cause); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }

    /**
     * The body is empty, so a no-argument exception keeps Throwable's null message and null cause.
     */
    private void
        $$robo$$android_accounts_AccountsException$__constructor__(
        ) {
    }

    /**
     * The message is already stored by super(message) before this body can be reached, so nothing
     * is left to do here.
     */
    private void
        $$robo$$android_accounts_AccountsException$__constructor__(
          String message
        ) {
    }

    /**
     * Message and cause are set by super(message, cause), and this body only completes the
     * call-site path.
     */
    private void
        $$robo$$android_accounts_AccountsException$__constructor__(
          String message,
          Throwable cause
        ) {
    }

    /**
     * super(cause) has already set the cause, and Throwable also derives the message from it, so
     * this body has nothing to record.
     */
    private void
        $$robo$$android_accounts_AccountsException$__constructor__(
          Throwable cause
        ) {
    }

    private void __constructor__() {
      // Each __constructor__ overload forwards to the private body with the same parameter list.
      // Java picks the overload by argument types.
      $$robo$$android_accounts_AccountsException$__constructor__();
    }

    private void __constructor__(String message) {
      // Forwards the message to the single-String body.
      $$robo$$android_accounts_AccountsException$__constructor__(message);
    }

    private void __constructor__(String message, Throwable cause) {
      // The argument order (message, cause) must stay the same as in the target's signature.
      $$robo$$android_accounts_AccountsException$__constructor__(message, cause);
    }

    private void __constructor__(Throwable cause) {
      // Forwards the cause to the single-Throwable body.
      $$robo$$android_accounts_AccountsException$__constructor__(cause);
    }

    /**
     * Runs only while __robo_data__ is null. It links the site through bootstrapInit (handle in
     * cell 10), keeps the site in cell 9, and stores the Object that its target returns for this
     * instance.
     */
    protected  void $$robo$init() {if (__robo_data__ == null) { { Linkage linked = Linkage.cells.get(9); if (linked==null) try { linked = Linkage.keep(9, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null); } catch (LinkageError ERROR) { linked = Linkage.keep(9, null, ERROR); } try { java.lang.Object callSite = linked.get(); __robo_data__ = (java.lang.Object) ((CallSite)callSite).getTarget().invokeExact(this); } catch (Throwable THROWABLE) { throw Linkage.pass(THROWABLE); } } }
        }
    /**
     * Returns null if $$robo$init never completed, for example when linking failed.
     */
    public java.lang.Object $$robo$getData() {return __robo_data__;}

    /**
     * Caches InvokeDynamicSupport.bootstrap in cell 1. A failed lookup is stored as a LinkageError
     * through Linkage.failure and thrown by get on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The order Lookup, String, MethodType, MethodHandle, int matches the values each constructor
     * passes to Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the only parameter, because the no-argument constructor passes just this to
     * invokeExact.
     */
    private static MethodType noArgSiteType() {
        Class<?>[] parameters = {AccountsException.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * All four private bodies share one name, so the MethodType given to findSpecial is what picks
     * the no-argument one. Its handle is kept in cell 2.
     */
    private static MethodHandle noArgHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AccountsException.class,
                        "$$robo$$android_accounts_AccountsException$__constructor__", noArgType(), AccountsException.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This type has no receiver; findSpecial prepends AccountsException.
     */
    private static MethodType noArgType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * This must equal the target type of the site in cell 3, or Linkage.site throws
     * WrongMethodTypeException.
     */
    private static MethodType messageSiteType() {
        Class<?>[] parameters = {AccountsException.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Selects the String-only body by its (String)void type and caches the handle, or the lookup
     * error, in cell 4.
     */
    private static MethodHandle messageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(AccountsException.class,
                        "$$robo$$android_accounts_AccountsException$__constructor__", messageType(), AccountsException.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the private body that takes a single String.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The order receiver, String, Throwable matches invokeExact(this, message, cause) in the
     * two-argument constructor.
     */
    private static MethodType messageCauseSiteType() {
        Class<?>[] parameters = {AccountsException.class, String.class, Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Picks the (String, Throwable) body and keeps the result in cell 6.
     */
    private static MethodHandle messageCauseHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(AccountsException.class,
                        "$$robo$$android_accounts_AccountsException$__constructor__", messageCauseType(),
                        AccountsException.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The order String then Throwable must match the private body's parameter list.
     */
    private static MethodType messageCauseType() {
        Class<?>[] parameters = {String.class, Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * This type is distinct from messageSiteType only by Throwable in place of String, so each
     * constructor's site type stays unique.
     */
    private static MethodType causeSiteType() {
        Class<?>[] parameters = {AccountsException.class, Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Picks the Throwable-only body and keeps its handle in cell 8.
     */
    private static MethodHandle causeHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(AccountsException.class,
                        "$$robo$$android_accounts_AccountsException$__constructor__", causeType(), AccountsException.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the private body that takes a single Throwable.
     */
    private static MethodType causeType() {
        Class<?>[] parameters = {Throwable.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Caches bootstrapInit in cell 10, the last index, separate from the five-parameter bootstrap
     * in cell 1.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The three values here (lookup, name, site type) are exactly what $$robo$init passes to
     * Linkage.site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site's target returns the Object stored per instance in __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {AccountsException.class};
        return MethodType.methodType(Object.class, parameters);
    }

// Links call sites and method handles lazily; each cell keeps either the linked value or the linkage error.
private static final class Linkage {
    /**
     * The size is eleven, covering indices 0 through 10. Adding a constructor would need new
     * indices and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells
          = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value=value; this.error=error; }
    /**
     * Only the first entry stored in a cell is kept, and every caller gets that entry back, so
     * concurrent first uses agree on one result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell); }
    /**
     * Throws the stored error on each use rather than retrying the link.
     */
    Object get() {
      if (error != null) { throw error; }
      return value; }
static Object
        site(MethodHandle bootstrap, Object... arguments) {
          try {
          // arguments[2] is the site type that the returned target must have. A non-CallSite
          // result throws ClassCastException, which is then wrapped in BootstrapMethodError, so
          // callers can store it as a LinkageError.
          Object site=bootstrap.invokeWithArguments(arguments);
          if (!(site instanceof CallSite)) { throw new ClassCastException(); }
          if (!((CallSite) site).getTarget().type().equals(arguments[2]))
            { throw new WrongMethodTypeException(); }
          return site; } catch (Error e) {
            throw e;
           }
          catch (Throwable t) { throw new BootstrapMethodError(t); } }
static Object
      constant(MethodHandle bootstrap, Object... arguments) {
        try {
        // Rejects a bootstrap that has fewer than two parameters or does not take Lookup first,
        // then converts the bootstrap's result to the class in arguments[2] through an identity
        // handle.
        if ((bootstrap.type().parameterCount()<2) || (
        bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class))
          { throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class<?>)arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments)); }
        catch (Error e) { throw e; }
        catch (Throwable t) { throw new BootstrapMethodError(t); } }
static LinkageError failure(ReflectiveOperationException cause) {
          // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
          // IllegalAccessError and NoSuchFieldException maps to NoSuchFieldError, while other
          // types stay IncompatibleClassChangeError.
          if (cause.getCause() instanceof LinkageError) {
            return (LinkageError) cause.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
              error = new IllegalAccessError(cause.getMessage()); }
            if (cause instanceof NoSuchMethodException) {
                  error = new NoSuchMethodError(cause.getMessage()); }
            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage()); }
              // The new error's cause is the inner cause if there is one, and otherwise the
              // reflective exception itself.
              error.initCause((cause.getCause()==null) ? cause : cause.getCause());
              return error; }
// Rethrows any throwable without wrapping it.
static <T extends Throwable> RuntimeException
      pass(Throwable thrown) throws T { throw (T)thrown; }
   }
}
