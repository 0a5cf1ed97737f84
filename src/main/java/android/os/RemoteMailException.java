/*
 * Defines a checked exception whose two constructors first fill per-instance data through an init
 * call site. Each constructor then hands the new object to its own call site, and the target of
 * that site is the matching private $$robo$$ constructor method. Each site is linked on first use
 * by calling a bootstrap method found on Robolectric's InvokeDynamicSupport. Linkage keeps every
 * linked site, method handle or linking error in a shared atomic array with one slot each, so a
 * slot is written once and all later calls reuse it.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Extends Exception, so it is a checked exception; both constructors call $$robo$init before their
 * call site, so __robo_data__ is already set when the site target runs.
 */
public class RemoteMailException extends java.lang.Exception implements org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Holds the value returned by initSite; being transient, Java serialization does not write it.
	 */
	public transient java.lang.Object __robo_data__;
private void __constructor__ ( ) {
$$robo$$android_os_RemoteMailException$__constructor__();
}

private void $$robo$$android_os_RemoteMailException$__constructor__ ( ) {

    }

public RemoteMailException()
     {
// Init must run before the site call so the object handed to the constructor target already
// carries its data.
this.$$robo$init();
constructorSite(this);}

private void __constructor__ ( java.lang.String detailMessage ) {
$$robo$$android_os_RemoteMailException$__constructor__(detailMessage);
}

private void $$robo$$android_os_RemoteMailException$__constructor__ ( java.lang.String detailMessage ) {

    }

/**
     * Constructs a new {@code RemoteMailException} that includes the current
     * stack trace and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
public RemoteMailException(java.lang.String detailMessage)
     {super(detailMessage);
// super(detailMessage) has already stored the message; init and the message site follow in the
// same order as the no-arg constructor.
this.$$robo$init();
constructorWithMessageSite(this, detailMessage);}

protected void $$robo$init() {
// The null check keeps the first value on repeated calls; if initSite returns null, the field
// stays null and a later call tries again.
if (this.__robo_data__ == null) {this.__robo_data__ = initSite(this);}
}
public java.lang.Object $$robo$getData() {
return this.__robo_data__;}


    // Caches lazily linked call sites and method handles, or the error that linking raised.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * Seven slots: 0 and 3 hold the constructor sites, 1 the bootstrap handle, 2 and 4 the
         * constructor handles, 5 the init site and 6 the init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        static Linkage keep(int cell, Object value, LinkageError error) {
          // Only the first write to a slot wins; if two threads race, both read back the same
          // stored Linkage, so every caller sees one shared value or error.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
        }
        Object get() {
           // A cached failure is rethrown on each call, so a failed link is never retried.
           if (error != null) {
             throw error;
           }
           return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
              // Call the bootstrap, validate the result is a CallSite
              try {
                // The arguments are the lookup, the name, the site type and any extra bootstrap
                // arguments, so index 2 is the MethodType that the site must expose.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                  throw new ClassCastException();
                }
                MethodType boundType = ((CallSite) site).getTarget().type();
                // The target type must equal the site type exactly, because callers invoke it with
                // invokeExact against that type.
                if (!boundType.equals(((Object[]) arguments)[2])) {
                  throw new WrongMethodTypeException();
                }
                return site;
              } catch (Error error) {
                throw error;
              } catch (Throwable t) {
                // Errors pass through unchanged; anything else, including the ClassCastException
                // and WrongMethodTypeException thrown above, becomes a BootstrapMethodError, which
                // is a LinkageError that callers catch and cache.
                throw new BootstrapMethodError(t);
              }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                  // make sure the bootstrap is a constant one
                  if (
                      bootstrap.type().parameterCount() < 2
                      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                     ) {
                    throw new BootstrapMethodError();
                  }
                  Class<?> type = (Class<?>) ((Object[]) arguments)[2];
                  // make sure the bootstrap is correct on its type
		          return (MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments)));
                } catch (Error error) {
                  throw error;
                } catch (Throwable t) {
                  throw new BootstrapMethodError(t);
                }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError; for example, a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError whose cause is that exception, and unlisted
         * kinds fall back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            // A LinkageError already present as the cause is returned as is, without wrapping.
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            if (roe instanceof IllegalAccessException) { error = new IllegalAccessError(roe.getMessage()); }
            if (roe instanceof NoSuchMethodException) { error = new NoSuchMethodError(roe.getMessage()); }
            if (roe instanceof NoSuchFieldException) {error = new NoSuchFieldError(roe.getMessage()); }
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }
        /**
         * Rethrows any Throwable unchanged, checked or not, because the cast to T is erased at run
         * time; the RuntimeException return type only lets callers write throw pass(error).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }


	/**
	 * Links slot 0 on first use by passing the no-arg constructor handle to the bootstrap, then
	 * invokes the site target with self.
	 */
	private static void constructorSite(RemoteMailException self) {
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					// bootstrapHandle() and constructorHandle() run inside this try, so their
					// lookup errors are cached in slot 0 as well.
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
					 "__constructor__", constructorType(), constructorHandle(), 0), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle consumer = fn.getTarget();
				// invokeExact needs the call type to be exactly (RemoteMailException)void, which
				// site() has already checked against the target.
				consumer.invokeExact(self);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	


private static MethodHandle bootstrapHandle() {
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
                     // The bootstrap type is (Lookup, String, MethodType, MethodHandle,
                     // int)CallSite; the trailing 0 that callers pass fills the int parameter.
                     MethodHandle found = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
					linked = Linkage.keep(1, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(1, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(1, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	private static MethodType bootstrapType() {
			return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
		}
	
	private static MethodType constructorType() {
			return MethodType.methodType(void.class, RemoteMailException.class);
		
	}

	private static MethodHandle constructorHandle() {
			Linkage linked = Linkage.cells.get(2);
			if (linked == null) {
				try {
					// findSpecial prepends the receiver, so this handle has type
					// (RemoteMailException)void and matches constructorType().
					MethodHandle found = MethodHandles.lookup().findSpecial(RemoteMailException.class,
					"$$robo$$android_os_RemoteMailException$__constructor__", noArgType(), RemoteMailException.class);
					linked = Linkage.keep(2, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(2, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(2, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	private static MethodType noArgType() {
			return MethodType.methodType(void.class);
		
	}

	

	/**
	 * Same scheme as constructorSite, using slot 3 and passing detailMessage through to the
	 * target.
	 */
	private static void constructorWithMessageSite(RemoteMailException self, java.lang.String detailMessage) {
			Linkage linked = Linkage.cells.get(3);
			if (linked == null) {
				try {
					linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
					 "__constructor__", messageConstructorSiteType(), messageConstructorHandle(), 0), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(3, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle consumer = fn.getTarget();
				consumer.invokeExact(self, detailMessage);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	private static MethodType messageConstructorSiteType() {
			return MethodType.methodType(void.class, RemoteMailException.class, java.lang.String.class);
		}
	
	private static MethodType messageConstructorType() {
			return MethodType.methodType(void.class, java.lang.String.class);
		
	}

	private static MethodHandle messageConstructorHandle() {
			Linkage linked = Linkage.cells.get(4);
			if (linked == null) {
				try {
					// With the receiver prepended, this handle has type (RemoteMailException,
					// String)void and matches messageConstructorSiteType().
					MethodHandle found = MethodHandles.lookup().findSpecial(RemoteMailException.class,
					"$$robo$$android_os_RemoteMailException$__constructor__", messageConstructorType(), RemoteMailException.class);
					linked = Linkage.keep(4, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(4, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(4, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	
	
	
	private static Object initSite(RemoteMailException self) {
			Linkage linked = Linkage.cells.get(5);
			if (linked == null) {
				try {
				// The init bootstrap takes only the lookup, the name and the type, so no target
				// handle or int is passed.
				linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
					"initializing", initType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(5, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle producer = fn.getTarget();
				// The (Object) cast keeps the call type at (RemoteMailException)Object, as
				// invokeExact requires.
				return (Object) producer.invokeExact(self);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	private static MethodHandle initBootstrapHandle() {
			Linkage linked = Linkage.cells.get(6);
			if (linked == null) {
				try {
					MethodHandle found = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
					linked = Linkage.keep(6, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(6, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(6, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	private static MethodType initBootstrapType() {
			return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		}
	private static MethodType initType() {
			return MethodType.methodType(Object.class, RemoteMailException.class);
		
	}
}
