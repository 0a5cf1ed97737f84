/*
 * Holds a packet-level socket address as five public fields and routes its constructors through
 * Robolectric call sites. Each constructor first calls $$robo$init, which fetches per-instance
 * data once through an "initializing" call site. Each constructor that takes arguments then
 * invokes a call site linked for its own argument list. That site is bootstrapped by
 * InvokeDynamicSupport and handed a handle to the matching private body. The two-argument
 * constructors delegate to the five-argument one with zero or null defaults, so the full path runs
 * before their own. Linked sites, handles and linking errors are cached in the static Linkage
 * slots and shared by all instances.
 */
package android.system;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for"
      + " it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class PacketSocketAddress extends SocketAddress implements ShadowedObject
{
    /**
     * Protocol, interface index, hardware type, packet type and hardware address; the
     * five-argument body assigns all of them, and the no-argument constructor leaves them at 0 and
     * null.
     */
    public short sll_protocol;
    public int sll_ifindex;
    public short sll_hatype;
    public byte sll_pkttype;
    /**
     * The five-argument body stores the caller's array reference without copying, so later writes
     * to that array show through here; the (short, int) constructor passes null.
     */
    public byte[] sll_addr;

    /**
     * Per-instance data from the initializing call site; transient so Java serialization, which
     * SocketAddress supports, skips it.
     */
    public transient Object __robo_data__;

    /**
     * Fills __robo_data__ only while it is null, so the repeated call in the two-argument
     * constructors after this(...) does nothing once the first call stored a non-null value.
     */
    protected void $$robo$init()
    {
        if (this.__robo_data__ == null)
            this.__robo_data__ = linkInitializing(this);
    }

    /**
     * Returns the data for ShadowedObject; null if $$robo$init has not stored a value.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Body whose handle the full-constructor site receives; it assigns each argument to its field.
     */
    private void $$robo$$android_system_PacketSocketAddress$__constructor__(final short sll_protocol, final int sll_ifindex, final short sll_hatype, final byte sll_pkttype, final byte[] sll_addr) {
        this.sll_protocol = sll_protocol;
        this.sll_ifindex = sll_ifindex;
        this.sll_hatype = sll_hatype;
        this.sll_pkttype = sll_pkttype;
        this.sll_addr = sll_addr;
    }

    private void __constructor__(final short sll_protocol, final int sll_ifindex, final short sll_hatype, final byte sll_pkttype, final byte[] sll_addr)
    {
        $$robo$$android_system_PacketSocketAddress$__constructor__(sll_protocol, sll_ifindex, sll_hatype, sll_pkttype, sll_addr);
    }

    /**
     * Runs $$robo$init before dispatch so per-instance data exists before the target linked to the
     * full-constructor site sees the object.
     */
    public PacketSocketAddress(final short sll_protocol, final int sll_ifindex, final short sll_hatype, final byte sll_pkttype, final byte[] sll_addr)
    {
        $$robo$init();
        linkFullConstructor(this, sll_protocol, sll_ifindex, sll_hatype, sll_pkttype, sll_addr);
    }

    /**
     * Empty body, because the delegated full constructor has already assigned the fields.
     */
    private void $$robo$$android_system_PacketSocketAddress$__constructor__(final short sll_protocol, final int sll_ifindex)
    {
    }

    private void __constructor__(final short sll_protocol, final int sll_ifindex)
    {
        $$robo$$android_system_PacketSocketAddress$__constructor__(sll_protocol, sll_ifindex);
    }

    public PacketSocketAddress(final short sll_protocol, final int sll_ifindex)
    {
        // Delegating first runs the whole five-argument path; for example (short)3, 5 becomes (3,
        // 5, 0, 0, null).
        this(sll_protocol, sll_ifindex, (short)0, (byte)0, null);
        $$robo$init();
        // Then dispatches through its own (short, int) site, whose body handle points to the empty
        // body above.
        linkShortConstructor(this, sll_protocol, sll_ifindex);
    }

    private void $$robo$$android_system_PacketSocketAddress$__constructor__(final int sll_ifindex, final byte[] sll_addr)
    {
    }

    private void __constructor__(final int sll_ifindex, final byte[] sll_addr)
    {
        $$robo$$android_system_PacketSocketAddress$__constructor__(sll_ifindex, sll_addr);
    }

    public PacketSocketAddress(final int sll_ifindex, final byte[] sll_addr)
    {
        // Protocol, hardware type and packet type default to zero; for example (7, addr) becomes
        // (0, 7, 0, 0, addr).
        this((short)0, sll_ifindex, (short)0, (byte)0, sll_addr);
        $$robo$init();
        linkIntConstructor(this, sll_ifindex, sll_addr);
    }

    /**
     * Only sets up per-instance data; no constructor site is invoked, so all fields keep their
     * defaults of 0 and null.
     */
    public PacketSocketAddress()
    {
        $$robo$init();
    }

    /**
     * Links slot 0 on first use and caches the result, including a LinkageError, so later
     * constructions reuse the site or rethrow the same error without retrying.
     */
    private static void linkFullConstructor(PacketSocketAddress target, short sll_protocol, int sll_ifindex, short sll_hatype, byte sll_pkttype, byte[] sll_addr)
    {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name __constructor__, the exact call type
                // with the receiver first, the private body handle and 0, in the order
                // bootstrapType declares.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", fullConstructorSiteType(), fullConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the argument types to equal fullConstructorSiteType exactly, which
        // Linkage.site checked against the target when linking.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, sll_protocol, sll_ifindex, sll_hatype, sll_pkttype, sll_addr);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, including checked exceptions,
            // instead of wrapping them.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by all three constructor
     * sites; failure turns a ReflectiveOperationException into a LinkageError so it can be cached.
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
        // Lookup, name, call type, body handle and an int, returning a CallSite; the order must
        // match the arguments passed to Linkage.site.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType fullConstructorSiteType()
    {
        // Receiver first, then the five constructor arguments; this equals the type of the
        // findSpecial handle, which prepends the receiver to fullConstructorType.
        Class<?>[] parameters = {PacketSocketAddress.class, short.class, int.class, short.class, byte.class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle fullConstructorHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch; lookup() here has private access to it.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(PacketSocketAddress.class,
                        "$$robo$$android_system_PacketSocketAddress$__constructor__", fullConstructorType(),
                        PacketSocketAddress.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType fullConstructorType()
    {
        Class<?>[] parameters = {short.class, int.class, short.class, byte.class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as linkFullConstructor, using slots 3 and 4 and the (short, int) body.
     */
    private static void linkShortConstructor(PacketSocketAddress target, short sll_protocol, int sll_ifindex)
    {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", shortConstructorSiteType(), shortConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, sll_protocol, sll_ifindex);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType shortConstructorSiteType()
    {
        Class<?>[] parameters = {PacketSocketAddress.class, short.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle shortConstructorHandle()
    {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(PacketSocketAddress.class,
                        "$$robo$$android_system_PacketSocketAddress$__constructor__", shortConstructorType(),
                        PacketSocketAddress.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType shortConstructorType()
    {
        Class<?>[] parameters = {short.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern again, using slots 5 and 6 and the (int, byte[]) body.
     */
    private static void linkIntConstructor(PacketSocketAddress target, int sll_ifindex, byte[] sll_addr)
    {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", intConstructorSiteType(), intConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, sll_ifindex, sll_addr);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intConstructorSiteType()
    {
        Class<?>[] parameters = {PacketSocketAddress.class, int.class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle intConstructorHandle()
    {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(PacketSocketAddress.class,
                        "$$robo$$android_system_PacketSocketAddress$__constructor__", intConstructorType(),
                        PacketSocketAddress.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intConstructorType()
    {
        Class<?>[] parameters = {int.class, byte[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 7 holds the initializing site, bootstrapped by bootstrapInit with only lookup, name and
     * type, so no body handle is passed.
     */
    private static Object linkInitializing(PacketSocketAddress target)
    {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves bootstrapInit into slot 8; only linkInitializing uses it.
     */
    private static MethodHandle initBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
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
        Class<?>[] parameters = {PacketSocketAddress.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches, per slot, either a linked call site or handle, or the error raised while linking it. */
    private static final class Linkage
    {
        /**
         * Nine slots: 0 to 2 for the full-constructor site, the shared bootstrap and the full
         * body; 3 and 4 for the short site and body; 5 and 6 for the int site and body; 7 and 8
         * for the initializing site and its bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // Only the first Linkage stored wins; a thread that loses the race reads back the
            // winner, so all callers see one site or one error per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every use, so a slot that failed once fails the same way
         * without retrying the link.
         */
        Object get()
        {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested call type, since arguments start with lookup and name. A
         * result that is not a CallSite, or whose target type differs, fails here, and because
         * those exceptions are not Errors they reach the caller as BootstrapMethodError.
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, invokes it
         * and passes the result through an identity handle of the class in arguments[2]; non-Error
         * failures become BootstrapMethodError.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException from findSpecial with
         * no cause becomes a NoSuchMethodError whose cause is that exception.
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
            // The cast to T is erased at run time, so the throwable leaves unchanged; the
            // RuntimeException return type only lets callers write throw.
            throw (T) thrown;
        }
    }
}
