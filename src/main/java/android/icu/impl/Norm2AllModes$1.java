/*
 * Subclasses SoftCache<String, Norm2AllModes, ByteBuffer> and supplies createInstance, which
 * builds a Norm2AllModes from a Normalizer2Impl loaded either from the given ByteBuffer or, when
 * that is null, from a resource named after the key plus ".nrm". The constructor, createInstance
 * and $$robo$init each delegate to a static site$ helper that links a CallSite on first use
 * through InvokeDynamicSupport and invokes its target. For the constructor and createInstance, the
 * bootstrap also receives a findSpecial handle to the private $$robo$$ method holding the real
 * body. Linkage$ keeps each linked site, handle or linking failure in a seven-slot array shared by
 * all instances; the first value stored in a slot wins and is reused from then on.
 */
package android.icu.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports code that mocks a type carrying this annotation and shows the given string
 * as the message.
 */
@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Norm2AllModes$1 extends SoftCache<String, Norm2AllModes, ByteBuffer> implements ShadowedObject {
    /**
     * Set by $$robo$init from the "initializing" call site, and only while it is null; transient
     * keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    
    /**
     * Empty: construction adds nothing beyond the SoftCache superclass constructor, which has
     * already run by the time this body is reached.
     */
    private void $$robo$$android_icu_impl_Norm2AllModes_1$__constructor__() {
    }
    
    /**
     * Example: name "x" with null bytes loads resource "x.nrm"; with non-null bytes the name plays
     * no part in loading. Each call builds a fresh Normalizer2Impl, and the value returned by
     * load, not the constructed object, is what gets wrapped.
     */
    private final Norm2AllModes $$robo$$android_icu_impl_Norm2AllModes_1$createInstance(String name, ByteBuffer bytes) {
        Normalizer2Impl impl;
        if (bytes == null) {
            impl = new Normalizer2Impl().load(name + ".nrm");
        } else {
            impl = new Normalizer2Impl().load(bytes);
        }
        return new Norm2AllModes(impl, null);
    }
    
    private void __constructor__() {
        $$robo$$android_icu_impl_Norm2AllModes_1$__constructor__();
    }
    
    /**
     * Order: implicit SoftCache constructor, then $$robo$init, then the linked constructor site,
     * so __robo_data__ is set before the body runs.
     */
    Norm2AllModes$1() {
        $$robo$init();
        site$0(this);
    }
    
    @Override
    protected Norm2AllModes createInstance(String name, ByteBuffer bytes) {
        // Forwards name and bytes unchanged to the call site in cell 3, whose target was checked
        // against type$3 when it was linked.
        return site$1(this, name, bytes);
    }
    
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    
    private static void site$0(Norm2AllModes$1 instance) {
        // Reuses cell 0 once filled, whether it holds the linked site or the error from a failed
        // link.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow type$0: lookup, name, call type type$1, handle$1 and 0; a site
                // whose target type is not type$1 is rejected inside Linkage$.site.
                linked = Linkage$.keep(0,
                                     Linkage$.site(Norm2AllModes$1.handle$0(),
                                                   MethodHandles.lookup(),
                                                   "__constructor__",
                                                   Norm2AllModes$1.type$1(),
                                                   Norm2AllModes$1.handle$1(),
                                                   0),
                                     null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so the failure is stored and get
                // rethrows it on every later construction.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // Only the invocation sits in this try, so anything thrown by the constructor body is
        // rethrown unchanged through pass.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    
    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle shared by site$0 and site$1.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                                     MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", Norm2AllModes$1.type$0()),
                                     null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions become the corresponding LinkageError through
                // failure, so cached failures share one type.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$0() {
        // Matches the five arguments passed in site$0 and site$1.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType type$1() {
        // Only the receiver, since the private constructor body takes no arguments.
        Class[] parameters = new Class[]{Norm2AllModes$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }
    
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller reaches the private body without
                // virtual dispatch and prepends the receiver, so the empty type$2 becomes
                // (Norm2AllModes$1)void, equal to type$1.
                linked = Linkage$.keep(2,
                                     MethodHandles.lookup()
                                                  .findSpecial(Norm2AllModes$1.class,
                                                               "$$robo$$android_icu_impl_Norm2AllModes_1$__constructor__",
                                                               Norm2AllModes$1.type$2(),
                                                               Norm2AllModes$1.class),
                                     null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$2() {
        // An empty parameter list; findSpecial supplies the receiver.
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }
    
    private static Norm2AllModes site$1(Norm2AllModes$1 instance, String name, ByteBuffer bytes) {
        // Cell 3 holds the createInstance call site; it is linked the first time the cache needs
        // an instance.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                                     Linkage$.site(Norm2AllModes$1.handle$0(),
                                                   MethodHandles.lookup(),
                                                   "createInstance",
                                                   Norm2AllModes$1.type$3(),
                                                   Norm2AllModes$1.handle$2(),
                                                   0),
                                     null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast gives invokeExact the exact Norm2AllModes return type of type$3; the
            // argument types Norm2AllModes$1, String and ByteBuffer must match it as well.
            return (Norm2AllModes)((CallSite)linked.get()).getTarget().invokeExact(instance, name, bytes);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    
    private static MethodType type$3() {
        Class[] parameters = new Class[]{Norm2AllModes$1.class, String.class, ByteBuffer.class};
        return MethodType.methodType(Norm2AllModes.class, parameters);
    }
    
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // Cell 4 caches the handle to the private createInstance; (String,
                // ByteBuffer)Norm2AllModes becomes (Norm2AllModes$1, String,
                // ByteBuffer)Norm2AllModes once findSpecial adds the receiver.
                linked = Linkage$.keep(4,
                                     MethodHandles.lookup()
                                                  .findSpecial(Norm2AllModes$1.class,
                                                               "$$robo$$android_icu_impl_Norm2AllModes_1$createInstance",
                                                               Norm2AllModes$1.type$4(),
                                                               Norm2AllModes$1.class),
                                     null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$4() {
        Class[] parameters = new Class[]{String.class, ByteBuffer.class};
        return MethodType.methodType(Norm2AllModes.class, parameters);
    }
    
    private static Object site$2(Norm2AllModes$1 instance) {
        // Cell 5 holds the init site; bootstrapInit gets only lookup, name and type, with no
        // implementation handle.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                                     Linkage$.site(Norm2AllModes$1.handle$3(),
                                                   MethodHandles.lookup(),
                                                   "initializing",
                                                   Norm2AllModes$1.type$6()),
                                     null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // Returns whatever the init target produces; $$robo$init stores it in __robo_data__.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }
    
    private static MethodHandle handle$3() {
        // Cell 6 caches the bootstrapInit handle, used only by site$2.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                                     MethodHandles.lookup()
                                                  .findStatic(InvokeDynamicSupport.class,
                                                              "bootstrapInit",
                                                              Norm2AllModes$1.type$5()),
                                     null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType type$5() {
        // Three parameters, matching the three arguments that site$2 passes to Linkage$.site.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType type$6() {
        Class[] parameters = new Class[]{Norm2AllModes$1.class};
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Caches each lazily linked call site or method handle, or the LinkageError hit while linking
     * it, one per slot of cells.
     */
    private static final class Linkage$ {
        final Object obj;
        final LinkageError err;
        static final AtomicReferenceArray<Linkage$> cells;
        
        Linkage$(Object object, LinkageError error) {
            obj = object;
            err = error;
        }
        
        static Linkage$ keep(int index, Object object, LinkageError error) {
            // Stores only into an empty slot and returns the slot's content, so when two threads
            // link at once both continue with the winner's entry.
            cells.compareAndSet(index, null, new Linkage$(object, error));
            return cells.get(index);
        }
        
        Object get() {
            // A stored error is thrown on every call rather than cleared, so a slot that failed
            // never retries linking.
            if (err == null) {
                return obj;
            } else {
                throw err;
            }
        }
        
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the expected MethodType, because the list starts with lookup and
                // name.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    // These RuntimeExceptions are caught by the Throwable branch below and wrapped
                    // in BootstrapMethodError, so callers only ever see a LinkageError from
                    // linking.
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors raised by the bootstrap, LinkageErrors included, pass through unwrapped.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap that takes at least two parameters with Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // invoke on an identity handle for the class in args[2] converts the
                    // bootstrap's result to that type.
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                // A LinkageError found as the cause is returned directly instead of being wrapped
                // again.
                return (LinkageError)error.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    err = new IllegalAccessError(error.getMessage());
                }
                
                if (error instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(error.getMessage());
                }
                
                if (error instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(error.getMessage());
                }
                
                // The new error's cause is the underlying cause if there is one, otherwise the
                // reflective exception itself, so the original failure stays visible in the trace.
                err.initCause(error.getCause() == null ? error : error.getCause());
                return err;
            }
        }
        
        /** Rethrows any throwable without declaring it. */
        static <E extends Throwable> RuntimeException pass(Throwable error) throws E {
            // The cast is erased, so checked Throwables pass through without being declared or
            // wrapped; callers throw its result so the compiler sees control end there.
            throw (E) error;
        }
        
        static {
            // Seven slots, indexed 0 to 6 by the site$ and handle$ methods above.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
