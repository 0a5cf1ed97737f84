/*
 * Holds one address-lookup result as public fields, with ai_next referring to another
 * StructAddrinfo, and routes its constructor and toString through Robolectric call sites. The
 * constructor calls $$robo$init, which fills per-instance data once through an "initializing"
 * site. It then invokes a constructor site bootstrapped by InvokeDynamicSupport with a handle to
 * an empty private body. toString goes the same way to a private body returning
 * Objects.toString(this). Sites, handles and linking errors are cached per slot in a static
 * Linkage array shared by all instances.
 */
package android.system;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.util.Objects;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for"
      + " it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class StructAddrinfo implements ShadowedObject
{
    /**
     * The constructor body is empty, so these start at 0 and null until set directly.
     */
    public int ai_flags;
    public int ai_family;

    public int ai_socktype;
    public int ai_protocol;
    public InetAddress ai_addr;

    /**
     * Reference to another StructAddrinfo, so results can be chained.
     */
    public StructAddrinfo ai_next;

    /**
     * Transient per-instance data from the initializing site.
     */
    public transient Object __robo_data__;

    /**
     * Stores linked data only while the field is null, so a later call after a non-null result
     * does nothing.
     */
    protected void $$robo$init()
    {
        if (this.__robo_data__ == null)
            this.__robo_data__ = linkInitializing(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Empty body handed to the constructor site, so running it leaves every field at its default.
     */
    private void $$robo$$android_system_StructAddrinfo$__constructor__() {
    }

    private void __constructor__()
    {
        $$robo$$android_system_StructAddrinfo$__constructor__();
    }

    /**
     * Init runs first so the data exists before the constructor site's target receives the object.
     */
    public StructAddrinfo()
    {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Body handed to the toString site; private, so findSpecial binds it directly.
     */
    private final String $$robo$$android_system_StructAddrinfo$toString() {
        return Objects.toString(this);
    }

    @Override
    public String toString ()
    {
        // Dispatches through slot 3 rather than calling the body, so the linked target produces
        // the text.
        return linkToString(this);
    }

    /**
     * Links slot 0 once from the shared bootstrap and the empty body handle; a LinkageError is
     * cached so later constructions rethrow it without relinking.
     */
    private static void linkConstructor(StructAddrinfo target)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap for both the constructor and toString sites.
     */
    private static MethodHandle bootstrapHandle()
    {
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

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver only: findSpecial prepends the receiver to the empty constructorType, giving this
     * same type.
     */
    private static MethodType constructorSiteType()
    {
        Class<?>[] parameters = {StructAddrinfo.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(StructAddrinfo.class, "$$robo$$android_system_StructAddrinfo$__constructor__",
                        constructorType(), StructAddrinfo.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The bootstrap receives the name toString, the type (StructAddrinfo)String, the body handle
     * and 0.
     */
    private static String linkToString(StructAddrinfo target)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), toStringHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The String cast fixes the return type invokeExact checks; it must match
            // toStringSiteType or the call throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType toStringSiteType()
    {
        Class<?>[] parameters = {StructAddrinfo.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle toStringHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(StructAddrinfo.class, "$$robo$$android_system_StructAddrinfo$toString", toStringType(),
                        StructAddrinfo.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType toStringType()
    {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 5 holds the initializing site; its bootstrap takes only lookup, name and type.
     */
    private static Object linkInitializing(StructAddrinfo target)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType()
    {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType()
    {
        Class<?>[] parameters = {StructAddrinfo.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches, per slot, either a linked call site or handle, or the error raised while linking it. */
    private static final class Linkage
    {
        /**
         * Seven slots: 0 for the constructor site, 1 for the shared bootstrap, 2 for the
         * constructor body, 3 for the toString site, 4 for the toString body, 5 for the
         * initializing site and 6 for its bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet keeps the first Linkage stored, so racing threads all end up with the
            // same site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on each use instead of returning a value.
         */
        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested call type; any non-Error failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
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

        /**
         * Requires a Lookup first parameter and at least two parameters, then passes the bootstrap
         * result through an identity handle of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause wins; otherwise the exception type picks the error, with
         * IncompatibleClassChangeError as the fallback, and the new error's cause is the original
         * cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // Because T is erased, checked exceptions escape without wrapping and without a throws
            // clause at the caller.
            throw (T) thrown;
        }
    }
}
