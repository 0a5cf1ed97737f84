/*
 * Runs only Robolectric's per-instance data hook: construction invokes an init call site and
 * stores its result in __robo_data__. The site comes once from InvokeDynamicSupport.bootstrapInit.
 * It is cached in two shared Linkage cells together with any linkage failure, so later instances
 * and threads reuse the first outcome.
 */
package android.security.keystore;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AndroidKeyStoreAuthenticatedAESCipherSpi$1 implements ShadowedObject {
    /**
     * Set from the init call site; transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    public AndroidKeyStoreAuthenticatedAESCipherSpi$1() {
        // The constructor's only work; no member call sites exist in this class.
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Skips the init call when data is already present, so repeated calls keep the first
        // result.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }

    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object callInit( AndroidKeyStoreAuthenticatedAESCipherSpi$1 self  ) {
        // Cell 0 caches the init CallSite, or the LinkageError from building it.
        Linkage cell = Linkage.cells.get(0);
        if(cell == null) {
            try {
                // Arguments are lookup, the name "initializing" and initType; site() checks the
                // returned target against that third argument,
                // (AndroidKeyStoreAuthenticatedAESCipherSpi$1)Object.
                cell = Linkage.keep(0, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
            } catch (LinkageError error) {
                // Errors from initHandle or the bootstrap are cached, so every later instance
                // rethrows the same error.
                cell = Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // The Object cast keeps the call type equal to the site type, as invokeExact requires.
            return (Object) ((CallSite)cell.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Rethrows the target's Throwable unchanged, checked exceptions included.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage cell = Linkage.cells.get(1);
        if(cell == null) {
            try {
                // Cell 1 caches the static bootstrapInit handle; a reflective failure is turned
                // into a LinkageError before caching.
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, (Object)null, error);
            }
        }
        return ((MethodHandle)cell.get());
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{ AndroidKeyStoreAuthenticatedAESCipherSpi$1.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Two slots: 0 for the init site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // First writer wins; returning the slot's content makes racing threads agree on one
            // entry.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return (Linkage)cells.get(i);
        }

        Object get() {
            if(this.error != null) {
                // Failures are permanent: every access rethrows the stored error.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if(site instanceof CallSite) {
                    // args[2] is the requested MethodType; a mismatch here would otherwise show up
                    // only in invokeExact.
                    if(((CallSite)site).getTarget().type().equals(args[2])) {
                        return site;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Wraps non-Error failures, including the two thrown above, as
                // BootstrapMethodError, so the callers' LinkageError handlers cache them.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then casts its
         * result to the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Returns an existing LinkageError cause as is; otherwise it maps the exception type
            // to the matching error, defaulting to IncompatibleClassChangeError and keeping the
            // original cause.
            if(!(e.getCause() instanceof LinkageError)) {
                Object le = new IncompatibleClassChangeError(e.getMessage());
                if(e instanceof IllegalAccessException) {
                    le = new IllegalAccessError(e.getMessage());
                }

                if(e instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(e.getMessage());
                }

                if(e instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError)le).initCause(e.getCause() == null?e:e.getCause());
                return (LinkageError)le;
            } else {
                return (LinkageError)e.getCause();
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The erased cast lets checked exceptions pass without a throws clause; the return
            // type only allows writing throw pass(t).
            throw (T) t;
        }
    }
}
