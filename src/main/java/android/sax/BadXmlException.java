/*
 * Gives SAX parse errors a message that starts with the line number, but routes the constructor
 * body, getMessage and per-instance setup through call sites built by InvokeDynamicSupport rather
 * than running them directly. Each route has the same shape: look up a slot in Linkage.cells, and
 * on first use build a CallSite from a bootstrap handle plus a private body handle, then invoke
 * its current target with invokeExact. Slots 1 and 6 hold the bootstrap handles, 2 and 4 the body
 * handles, and 0, 3 and 5 the call sites built from them. Whatever is cached first in a slot, a
 * value or a linkage error, is what every later call sees.
 */
package android.sax;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Thrown when invalid XML is encountered.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class BadXmlException extends SAXParseException implements ShadowedObject {

    // After the SAXParseException fields are set, the instance data is initialised, and only then
    // is the constructor call site invoked. So whatever that site targets already finds
    // __robo_data__ filled in.
    public BadXmlException(String message, Locator locator) {
        super(message, locator);
        $$robo$init();
        invokeConstructor(this, message, locator);
    }

    @Override
    public String getMessage() {
        // The result comes from the call site's target. It may be the prefixing body below or
        // whatever target the bootstrap returned.
        return invokeGetMessage(this);
    }

    // Holds the object returned by the init call site, at most one per instance; transient keeps
    // it out of serialized exceptions.
    public transient java.lang.Object __robo_data__;

    // Sets up the instance data but never goes through the constructor call site, so no dispatched
    // constructor body runs here.
    public BadXmlException() {
        super(null, (Locator) null);
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check lets repeated calls keep the first value rather than invoking the init
        // site again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private void __constructor__(String message, Locator locator) {
        $$robo$$android_sax_BadXmlException$__constructor__(message, locator);
    }

    // Original constructor body, reached through the dynamically linked call site.
    private void $$robo$$android_sax_BadXmlException$__constructor__(String message, Locator locator)  {
    }

    private final String $$robo$$android_sax_BadXmlException$getMessage() {
        return "Line " + getLineNumber() + ": " + super.getMessage();
    }

    private static void invokeConstructor(final BadXmlException instance, final String message, final org.xml.sax.Locator locator)  {
        // Slot 0 caches the constructor call site; it is linked by the first caller on any thread.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, the site type (receiver, String,
                // Locator) and the body handle, whose type after findSpecial prepends the receiver
                // and therefore matches.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            }
            catch (LinkageError error) {
                // A failed link is cached too, so every later construction rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, message, locator);
        }
        catch (Throwable thrown) {
            // pass rethrows the throwable unchanged even if it is checked; the throw statement
            // only satisfies the compiler.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class,android.sax.BadXmlException.class, String.class,org.xml.sax.Locator.class);
    }

    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With BadXmlException as the special caller, findSpecial binds the private body
                // directly, with no virtual dispatch.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.sax.BadXmlException.class,"$$robo$$android_sax_BadXmlException$__constructor__",constructorImplType(),android.sax.BadXmlException.class), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like any other link failure.
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class,String.class,org.xml.sax.Locator.class);
    }

    private static String invokeGetMessage(final BadXmlException instance)  {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getMessage", getMessageType(), getMessageImplHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The String cast makes the call descriptor exactly (BadXmlException)String, which
            // invokeExact requires to match the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType getMessageType() {
        return MethodType.methodType(String.class,android.sax.BadXmlException.class);
    }

    private static MethodHandle getMessageImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.sax.BadXmlException.class,"$$robo$$android_sax_BadXmlException$getMessage",getMessageImplType(),android.sax.BadXmlException.class), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getMessageImplType() {
        return MethodType.methodType(String.class);
    }

    private static Object invokeInit(final BadXmlException instance)  {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // This site uses the three-argument init bootstrap, so no body handle or int is
                // passed.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The Object cast keeps the descriptor at (BadXmlException)Object, matching
            // initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class, String.class,MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class,android.sax.BadXmlException.class);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class, String.class,MethodType.class,MethodHandle.class,int.class);
    }

    // Lazily linked call sites and handles, cached once per slot together with any linkage failure.
    private static final class Linkage {

        /**
         * There are seven slots, indexed 0 to 6, one per call site or handle used above.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

        /**
         * At most one of value and error is meaningful; get prefers the error.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet lets only the first writer's entry stand, and re-reading returns that
            // winner, so racing threads all end up using one link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            else {
                return value;
            }
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The arguments are laid out as lookup, name, type, then any extras, which is why
                // the type is read from index 2.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested site type would make the later
                // invokeExact fail, so the mismatch is rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and have at least two parameters,
                // otherwise no call is attempted.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class at index 2 converts
                // or casts it to that type.
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks the error, with IncompatibleClassChangeError as the default.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause((thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
        }

        /**
         * T is erased, so the cast never checks anything and the throwable propagates as it is;
         * the RuntimeException return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
