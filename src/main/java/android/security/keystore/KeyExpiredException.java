/*
 * Builds an InvalidKeyException for an expired key whose constructors each pass the new instance
 * to Robolectric call sites once the superclass has stored the message and cause. Each constructor
 * first fills the per-instance data field through an "initializing" call site. It then runs a
 * "__constructor__" call site whose bootstrap receives a handle to the matching private overload.
 * Call sites and bootstrap handles are linked on first use and cached in the nine shared slots of
 * the nested Linkage table, so later constructions skip linking. A failed link is cached as well
 * and rethrown on every later construction of that kind.
 */
package android.security.keystore;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"all", "deprecation"})
public class KeyExpiredException extends InvalidKeyException implements ShadowedObject {

    // Set by the init call site; being transient, it is left out by Java serialization, so a
    // deserialized copy holds null.
    public transient Object __robo_data__;
    private void $$robo$$android_security_keystore_KeyExpiredException$__constructor__() {
    
    }

    private void __constructor__() {
        $$robo$$android_security_keystore_KeyExpiredException$__constructor__();
    }

    // Init runs before the constructor call site, so the linked target receives an instance whose
    // data is already set.
    public KeyExpiredException(){
super("Key expired");
$$robo$init();
invokeConstructor(this);
}
    private void $$robo$$android_security_keystore_KeyExpiredException$__constructor__(String message) {
    
    }

    private void __constructor__(String message) {
        $$robo$$android_security_keystore_KeyExpiredException$__constructor__(message);
    }

    // Same order as the no-argument form; the message, which Throwable allows to be null, is
    // forwarded to the call site cached in slot 3.
    public KeyExpiredException(String message){
super(message);
$$robo$init();
invokeConstructorWithMessage(this,message);
}
    private void $$robo$$android_security_keystore_KeyExpiredException$__constructor__(String message, Throwable cause) {
    
    }

    private void __constructor__(String message, Throwable cause) {
        $$robo$$android_security_keystore_KeyExpiredException$__constructor__(message,cause);
    }

    // The cause form uses slots 5 and 6.
    public KeyExpiredException(String message,Throwable cause){
super(message,cause);
$$robo$init();
invokeConstructorWithCause(this,message,cause);
}
    // Data is fetched only while the field is null, so repeat calls keep an existing value; a null
    // result from the init target is requested again on the next call.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

// Links on first use, then reuses slot 0. The bootstrap receives a lookup, the name
// "__constructor__", the type (KeyExpiredException)void, the handle to the no-argument private
// method and the int 0. Two threads may both link, and keep makes both use whichever entry was
// stored first.
private static void invokeConstructor(KeyExpiredException instance) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            callSite = (CallSite) Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__",
                selfType(),
                noArgsConstructorHandle(),
                0);
            linkage = Linkage.keep(0, callSite, null);
        } catch (LinkageError e) {
            // Any LinkageError raised while building the arguments is cached here, including one
            // rethrown by a failed bootstrapHandle. Every later no-argument construction then
            // throws that same error.
            linkage = Linkage.keep(0, null, e);
        }
    }
    try {
        callSite = (CallSite) linkage.get();
        MethodHandle target = callSite.getTarget();
        // invokeExact needs an exact type match; site has already checked that the target type
        // equals selfType.
        target.invokeExact(instance);
    } catch (Throwable t) {
        // pass rethrows the original throwable unwrapped, checked ones included; the throw keyword
        // marks this path as ending.
        throw Linkage.pass(t);
    }
}

// Resolves InvokeDynamicSupport.bootstrap once into slot 1, shared by all three constructor call
// sites; a reflective failure is first turned into a LinkageError by failure.
private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            linkage = Linkage.keep(1, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle) linkage.get();
}

// findStatic succeeds only if bootstrap has exactly this signature: lookup, name, call-site type,
// target handle and int, returning CallSite.
private static MethodType bootstrapType() {
    Class<?>[] types =
        {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
        };
    return MethodType.methodType(CallSite.class, types);
}

private static MethodType selfType() {
    Class<?>[] types =
        {
        KeyExpiredException.class
        };
    return MethodType.methodType(void.class, types);
}

// findSpecial with this class as caller binds this class's own private method without virtual
// dispatch. The handle gains a leading receiver, so noArgsType ()void becomes
// (KeyExpiredException)void, which equals selfType.
private static MethodHandle noArgsConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(
                    KeyExpiredException.class, "$$robo$$android_security_keystore_KeyExpiredException$__constructor__", noArgsType(), KeyExpiredException.class);
            linkage = Linkage.keep(2, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType noArgsType() {
    Class<?>[] types =
        {};
    return MethodType.methodType(void.class, types);
}

// Same scheme with slots 3 and 4; the receiver-prefixed handle type
// (KeyExpiredException,String)void matches selfMessageType.
private static void invokeConstructorWithMessage(KeyExpiredException instance, String message) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            callSite = (CallSite) Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__",
                selfMessageType(),
                messageConstructorHandle(),
                0);
            linkage = Linkage.keep(3, callSite, null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(3, null, e);
        }
    }
    try {
        callSite = (CallSite) linkage.get();
        MethodHandle target = callSite.getTarget();
        target.invokeExact(instance, message);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

private static MethodType selfMessageType() {
    Class<?>[] types =
        {
        KeyExpiredException.class, String.class
        };
    return MethodType.methodType(void.class, types);
}

// The three private overloads share one name, so messageType is what selects the String one.
private static MethodHandle messageConstructorHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(
                    KeyExpiredException.class, "$$robo$$android_security_keystore_KeyExpiredException$__constructor__", messageType(), KeyExpiredException.class);
            linkage = Linkage.keep(4, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(4, null, e);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType messageType() {
    Class<?>[] types =
        {
        String.class
        };
    return MethodType.methodType(void.class, types);
}

// The added Throwable parameter makes the call-site type
// (KeyExpiredException,String,Throwable)void.
private static void invokeConstructorWithCause(KeyExpiredException instance, String message, Throwable cause) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            callSite = (CallSite) Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__",
                selfMessageCauseType(),
                causeConstructorHandle(),
                0);
            linkage = Linkage.keep(5, callSite, null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
        }
    }
    try {
        callSite = (CallSite) linkage.get();
        MethodHandle target = callSite.getTarget();
        target.invokeExact(instance, message, cause);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

private static MethodType selfMessageCauseType() {
    Class<?>[] types =
        {
        KeyExpiredException.class, String.class, Throwable.class
        };
    return MethodType.methodType(void.class, types);
}

private static MethodHandle causeConstructorHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findSpecial(
                    KeyExpiredException.class, "$$robo$$android_security_keystore_KeyExpiredException$__constructor__", messageCauseType(), KeyExpiredException.class);
            linkage = Linkage.keep(6, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(6, null, e);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType messageCauseType() {
    Class<?>[] types =
        {
        String.class, Throwable.class
        };
    return MethodType.methodType(void.class, types);
}

// Slot 7 holds the "initializing" site, linked through bootstrapInit with only lookup, name and
// type, with no target handle and no int.
private static Object initializeData(KeyExpiredException instance) {
    CallSite callSite;
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
        try {
            callSite = (CallSite) Linkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(), "initializing",
                objectSelfType());
            linkage = Linkage.keep(7, callSite, null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(7, null, e);
        }
    }
    try {
        callSite = (CallSite) linkage.get();
        MethodHandle target = callSite.getTarget();
        // The cast fixes the symbolic return type at Object, so the call type
        // (KeyExpiredException)Object equals objectSelfType.
        return (Object) target.invokeExact(instance);
    } catch (Throwable t) {
        throw Linkage.pass(t);
    }
}

// Slot 8 caches the bootstrapInit handle; a lookup failure is cached as a LinkageError.
private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
        try {
            MethodHandle handle = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
            linkage = Linkage.keep(8, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(8, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(8, null, e);
        }
    }
    return (MethodHandle) linkage.get();
}

private static MethodType bootstrapInitType() {
    Class<?>[] types =
        {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
        };
    return MethodType.methodType(CallSite.class, types);
}

private static MethodType objectSelfType() {
    Class<?>[] types =
        {
        KeyExpiredException.class
        };
    return MethodType.methodType(Object.class, types);
}

// Per-class link cache; each slot holds a result or the LinkageError met while producing it, and
// is never replaced once set.
private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    /**
     * compareAndSet fills only an empty slot. The loser of a race drops its own result and returns
     * the winner's entry.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
    }
    /**
     * Throws the cached error on each call, so a failed link fails every later use the same way.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }
    /**
     * The result must be a CallSite whose target type equals args[2], the requested MethodType.
     * Errors pass through unchanged. Anything else, including the ClassCastException and
     * WrongMethodTypeException thrown here, becomes a BootstrapMethodError, which callers catch as
     * a LinkageError.
     */
    static Object site(MethodHandle handle, Object... args) {
        try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    static Object constant(MethodHandle handle, Object... args) {
        try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }

            Class<?> type = (Class<?>) args[2];
            MethodHandle identity = MethodHandles.identity(type);
            Object result = handle.invokeWithArguments(args);
            return identity.invoke(result);
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }
    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
        if (reflective.getCause() instanceof LinkageError) {
            return (LinkageError) reflective.getCause();
        }
        LinkageError mapped = new IncompatibleClassChangeError(reflective.getMessage());
        if (reflective instanceof IllegalAccessException) {
            mapped = new IllegalAccessError(reflective.getMessage());
        }
        if (reflective instanceof NoSuchMethodException) {
            mapped = new NoSuchMethodError(reflective.getMessage());
        }
        if (reflective instanceof NoSuchFieldException) {
            mapped = new NoSuchFieldError(reflective.getMessage());
        }
        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception.
        mapped.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
        return mapped;
    }
    /**
     * The cast to T is erased, so any throwable, checked ones included, leaves unchanged without a
     * throws clause. The method never returns; its RuntimeException return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

}
