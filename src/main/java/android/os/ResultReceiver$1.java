/*
 * Implements Parcelable.Creator for ResultReceiver: createFromParcel builds a ResultReceiver from
 * a Parcel, and newArray allocates a typed array. Each public method, like the constructor,
 * reaches its private $$robo$$ body only through a call site linked on first use by Robolectric's
 * InvokeDynamicSupport. Linkage keeps each site, handle or linking error in one of nine atomic
 * slots, written once and reused afterwards. The constructor fills __robo_data__ through the init
 * site before its own site runs. Each handle from findSpecial carries the receiver as its first
 * parameter, so its type equals the site type that Linkage.site checks.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Holds no state apart from __robo_data__, so both creator methods depend only on their arguments.
 */
@com.google.errorprone.annotations.DoNotMock(value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ResultReceiver$1 implements android.os.Parcelable.Creator<android.os.ResultReceiver>, org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Holds the value returned by initSite; being transient, Java serialization does not write it.
	 */
	public transient java.lang.Object __robo_data__;
private void __constructor__ ( ) {
$$robo$$android_os_ResultReceiver_1$__constructor__();
}

private void $$robo$$android_os_ResultReceiver_1$__constructor__ ( ) {
}

ResultReceiver$1()
     {
// Init must come first so the object reaching the constructor target already carries its data.
this.$$robo$init();
constructorSite(this);}

private final android.os.ResultReceiver $$robo$$android_os_ResultReceiver_1$createFromParcel ( android.os.Parcel in ) {
// Each call returns a new ResultReceiver built by its Parcel constructor.
return new android.os.ResultReceiver(in);
}

@Override
public android.os.ResultReceiver createFromParcel(android.os.Parcel in )
     {
// Routes through call site slot 3 instead of calling the $$robo$$ body directly; the first call
// links the site.
return createFromParcelSite(this, in);
}

private final android.os.ResultReceiver[] $$robo$$android_os_ResultReceiver_1$newArray ( int size ) {
// A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and every
// element starts out null.
return new android.os.ResultReceiver[size];
}

@Override
public android.os.ResultReceiver[] newArray(int size )
     {
// Routes through call site slot 5; for example, a size of 3 reaches the body and returns a
// ResultReceiver array of length 3.
return newArraySite(this, size);
}

protected void $$robo$init() {
// The null check keeps the first value on repeated calls; a null returned by initSite lets a later
// call try again.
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
         * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4 the
         * createFromParcel site and handle, 5 and 6 the newArray site and handle, 7 init site, 8
         * init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        static Linkage keep(int cell, Object value, LinkageError error) {
          // Only the first write to a slot wins; threads that race all read back the same stored
          // Linkage.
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
                // Index 2 of the arguments is the site MethodType, which follows the lookup and
                // the name.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                  throw new ClassCastException();
                }
                MethodType boundType = ((CallSite) site).getTarget().type();
                // Callers use invokeExact, so the target type must equal the site type exactly.
                if (!boundType.equals(((Object[]) arguments)[2])) {
                  throw new WrongMethodTypeException();
                }
                return site;
              } catch (Error error) {
                throw error;
              } catch (Throwable t) {
                // Any non-Error, including the two exceptions thrown above, becomes a
                // BootstrapMethodError, a LinkageError that callers catch and cache.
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
         * Maps a reflective lookup failure to a LinkageError; for example, an
         * IllegalAccessException without a cause becomes an IllegalAccessError caused by that
         * exception, and unlisted kinds become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            // A LinkageError already present as the cause is returned unwrapped.
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();
            if (roe instanceof IllegalAccessException) { error = new IllegalAccessError(roe.getMessage()); }
            if (roe instanceof NoSuchMethodException) { error = new NoSuchMethodError(roe.getMessage()); }
            if (roe instanceof NoSuchFieldException) {error = new NoSuchFieldError(roe.getMessage()); }
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }



	/**
	 * Links slot 0 on first use with the no-arg constructor handle, then invokes the site target
	 * with self.
	 */
	private static void constructorSite(ResultReceiver$1 self) {
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					// The handle getters run inside this try, so their lookup errors end up cached
					// in slot 0 too.
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
					 "__constructor__", constructorType(), constructorHandle(), 0), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle consumer = fn.getTarget();
				consumer.invokeExact(self);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	


private static MethodHandle bootstrapHandle() {
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
                     // The bootstrap type ends in MethodHandle and int, filled by the target
                     // handle and the trailing 0 that callers pass.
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
			return MethodType.methodType(void.class, ResultReceiver$1.class);
		
	}

	private static MethodHandle constructorHandle() {
			Linkage linked = Linkage.cells.get(2);
			if (linked == null) {
				try {
					// With the receiver prepended by findSpecial, this handle has type
					// (ResultReceiver$1)void and matches constructorType().
					MethodHandle found = MethodHandles.lookup().findSpecial(ResultReceiver$1.class,
					"$$robo$$android_os_ResultReceiver_1$__constructor__", noArgType(), ResultReceiver$1.class);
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
	 * Links slot 3 on first use with the createFromParcel handle, then calls the target with self
	 * and the parcel.
	 */
	private static android.os.ResultReceiver createFromParcelSite(ResultReceiver$1 self, android.os.Parcel in) {
			Linkage linked = Linkage.cells.get(3);
			if (linked == null) {
				try {
					linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
					 "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(3, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle function = fn.getTarget();
				// The cast keeps the call type at (ResultReceiver$1, Parcel)ResultReceiver, which
				// invokeExact needs in order to match the target.
				return (android.os.ResultReceiver) function.invokeExact(self, in);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	private static MethodType createFromParcelSiteType() {
			return MethodType.methodType(android.os.ResultReceiver.class, ResultReceiver$1.class, android.os.Parcel.class);
		}
	
	private static MethodType createFromParcelType() {
			return MethodType.methodType(android.os.ResultReceiver.class, android.os.Parcel.class);
		
	}

	private static MethodHandle createFromParcelHandle() {
			Linkage linked = Linkage.cells.get(4);
			if (linked == null) {
				try {
					// findSpecial turns createFromParcelType() into (ResultReceiver$1,
					// Parcel)ResultReceiver, matching createFromParcelSiteType().
					MethodHandle found = MethodHandles.lookup().findSpecial(ResultReceiver$1.class,
					"$$robo$$android_os_ResultReceiver_1$createFromParcel", createFromParcelType(), ResultReceiver$1.class);
					linked = Linkage.keep(4, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(4, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(4, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	

	/**
	 * Links slot 5 on first use with the newArray handle, then calls the target with self and the
	 * size.
	 */
	private static android.os.ResultReceiver[] newArraySite(ResultReceiver$1 self, int size) {
			Linkage linked = Linkage.cells.get(5);
			if (linked == null) {
				try {
					linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
					 "newArray", newArraySiteType(), newArrayHandle(), 0), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(5, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle function = fn.getTarget();
				// The array cast keeps the call type at (ResultReceiver$1, int)ResultReceiver[]
				// for invokeExact.
				return (android.os.ResultReceiver[]) function.invokeExact(self, size);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	private static MethodType newArraySiteType() {
			return MethodType.methodType(android.os.ResultReceiver[].class, ResultReceiver$1.class, int.class);
		}
	
	private static MethodType newArrayType() {
			return MethodType.methodType(android.os.ResultReceiver[].class, int.class);
		
	}

	private static MethodHandle newArrayHandle() {
			Linkage linked = Linkage.cells.get(6);
			if (linked == null) {
				try {
					// With the receiver prepended, this handle has type (ResultReceiver$1,
					// int)ResultReceiver[] and matches newArraySiteType().
					MethodHandle found = MethodHandles.lookup().findSpecial(ResultReceiver$1.class,
					"$$robo$$android_os_ResultReceiver_1$newArray", newArrayType(), ResultReceiver$1.class);
					linked = Linkage.keep(6, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(6, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(6, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	
	
	
	private static Object initSite(ResultReceiver$1 self) {
			Linkage linked = Linkage.cells.get(7);
			if (linked == null) {
				try {
				// The init bootstrap takes only the lookup, the name and the type, so no target
				// handle or int is passed.
				linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
					"initializing", initType()), null);
				} catch (LinkageError error) {
					linked = Linkage.keep(7, null, error);
				}
			}
			try {
				CallSite fn = (CallSite) linked.get();
				MethodHandle producer = fn.getTarget();
				// The (Object) cast keeps the call type at (ResultReceiver$1)Object, as
				// invokeExact requires.
				return (Object) producer.invokeExact(self);
			} catch (Throwable error) {
				throw Linkage.<RuntimeException>pass(error);
			}
		}
	private static MethodHandle initBootstrapHandle() {
			Linkage linked = Linkage.cells.get(8);
			if (linked == null) {
				try {
					MethodHandle found = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
					linked = Linkage.keep(8, found, null);
				} catch (ReflectiveOperationException e) {
					linked = Linkage.keep(8, null, Linkage.failure(e));
				} catch (LinkageError e) {
					linked = Linkage.keep(8, null, e);
				}
			}
			return (MethodHandle) linked.get();
		}
	private static MethodType initBootstrapType() {
			return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
		}
	private static MethodType initType() {
			return MethodType.methodType(Object.class, ResultReceiver$1.class);
		
	}
}
