/*
 * Implements a TimeZoneNames.Factory whose real work is building a new TimeZoneNamesImpl for a
 * locale. The public getTimeZoneNames and the constructor do not run their bodies directly. Each
 * goes through a call site that InvokeDynamicSupport.bootstrap builds from a handle to the private
 * body, and each call invokes whatever target that site holds. Construction first runs
 * $$robo$init, which fills __robo_data__ through a site linked by bootstrapInit, and then runs the
 * constructor site. The nested Linkage class stores seven results, each written once: sites,
 * bootstrap handles and body handles, or the LinkageError that resolving them raised.
 */
package android.icu.impl;

import android.icu.text.TimeZoneNames;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimeZoneNamesFactoryImpl extends TimeZoneNames.Factory implements ShadowedObject {
    /**
     * Per-instance data from initSite. It is written only while it is null.
     */
    public transient Object __robo_data__;
    /**
     * Empty constructor body. It is reached through the handle in cell 2 that constructorSite
     * passes to the bootstrap, or through __constructor__.
     */
    private void $$robo$$android_icu_impl_TimeZoneNamesFactoryImpl$__constructor__() {
    }
    
    /**
     * Real body of getTimeZoneNames. Each call builds a new TimeZoneNamesImpl, and this method
     * keeps no cache.
     */
    private final TimeZoneNames $$robo$$android_icu_impl_TimeZoneNamesFactoryImpl$getTimeZoneNames(ULocale locale) {
        
        return new TimeZoneNamesImpl(locale);
    }
    
    /**
     * Links cell 0 once, passing the bootstrap the name "__constructor__", the type
     * (TimeZoneNamesFactoryImpl)void, the handle to the empty body and the int 0. It then invokes
     * the site's target with self.
     */
    private static void constructorSite(TimeZoneNamesFactoryImpl self) {
        
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError) null);
            } catch (LinkageError linking) {
                linked = Linkage.keep(0, null, linking);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Resolves InvokeDynamicSupport.bootstrap, the five-parameter form used by the constructor and
     * getTimeZoneNames sites, into cell 1. This is separate from bootstrapInit in cell 6.
     */
    private static MethodHandle bootstrapHandle() {
        
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType bootstrap = bootstrapType();
                MethodHandle handle = caller.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrap);
                linked = Linkage.keep(1, handle, (LinkageError) null);
            } catch (ReflectiveOperationException linking) {
                linked = Linkage.keep(1, null, Linkage.failure(linking));
            } catch (LinkageError linking) {
                linked = Linkage.keep(1, null, linking);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        
        // The last two parameters receive the body MethodHandle and the int 0 that the sites
        // append after the name and type.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType constructorType() {
        
        Class<?>[] parameters = { TimeZoneNamesFactoryImpl.class };
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * findSpecial with this class as the special caller binds exactly the private body, without
     * virtual dispatch. It adds the receiver as a first parameter, so the handle's type is
     * (TimeZoneNamesFactoryImpl)void. The result, or the failure mapped to a LinkageError, is
     * stored in cell 2.
     */
    private static MethodHandle constructorHandle() {
        
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType constructor = noArgsType();
                MethodHandle handle = caller.findSpecial(TimeZoneNamesFactoryImpl.class, "$$robo$$android_icu_impl_TimeZoneNamesFactoryImpl$__constructor__", constructor, TimeZoneNamesFactoryImpl.class);
                linked = Linkage.keep(2, handle, (LinkageError) null);
            } catch (ReflectiveOperationException linking) {
                linked = Linkage.keep(2, null, Linkage.failure(linking));
            } catch (LinkageError linking) {
                linked = Linkage.keep(2, null, linking);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType noArgsType() {
        
        Class<?>[] parameters = {  };
        return MethodType.methodType(void.class, parameters);
    }
    
    /**
     * Links cell 3 once with the name "getTimeZoneNames", the type (TimeZoneNamesFactoryImpl,
     * ULocale)TimeZoneNames and the handle to the private body.
     */
    private static TimeZoneNames getTimeZoneNamesSite(TimeZoneNamesFactoryImpl self, ULocale locale) {
        
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getTimeZoneNames", getTimeZoneNamesType(), getTimeZoneNamesImplHandle(), 0), (LinkageError) null);
            } catch (LinkageError linking) {
                linked = Linkage.keep(3, null, linking);
            }
        }
        try {
            // The TimeZoneNames cast is what gives invokeExact the exact return type the site was
            // checked for. The locale is passed through unchanged, so how null is handled depends
            // on the site's target.
            return (TimeZoneNames) ((CallSite) linked.get()).getTarget().invokeExact(self, locale);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    private static MethodType getTimeZoneNamesType() {
        
        Class<?>[] parameters = { TimeZoneNamesFactoryImpl.class, ULocale.class };
        return MethodType.methodType(TimeZoneNames.class, parameters);
    }
    
    /**
     * The local named constructor holds the body's (ULocale)TimeZoneNames type. findSpecial adds
     * the receiver, giving (TimeZoneNamesFactoryImpl, ULocale)TimeZoneNames, which is stored in
     * cell 4.
     */
    private static MethodHandle getTimeZoneNamesImplHandle() {
        
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType constructor = getTimeZoneNamesImplType();
                MethodHandle handle = caller.findSpecial(TimeZoneNamesFactoryImpl.class, "$$robo$$android_icu_impl_TimeZoneNamesFactoryImpl$getTimeZoneNames", constructor, TimeZoneNamesFactoryImpl.class);
                linked = Linkage.keep(4, handle, (LinkageError) null);
            } catch (ReflectiveOperationException linking) {
                linked = Linkage.keep(4, null, Linkage.failure(linking));
            } catch (LinkageError linking) {
                linked = Linkage.keep(4, null, linking);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType getTimeZoneNamesImplType() {
        
        Class<?>[] parameters = { ULocale.class };
        return MethodType.methodType(TimeZoneNames.class, parameters);
    }
    
    /**
     * Links cell 5 with bootstrapInit, the name "initializing" and the type
     * (TimeZoneNamesFactoryImpl)Object, then returns the target's result for self.
     */
    private static Object initSite(TimeZoneNamesFactoryImpl self) {
        
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError) null);
            } catch (LinkageError linking) {
                linked = Linkage.keep(5, null, linking);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Resolves InvokeDynamicSupport.bootstrapInit, which takes no body handle or int, into cell 6.
     */
    private static MethodHandle bootstrapInitHandle() {
        
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType bootstrap = bootstrapInitType();
                MethodHandle handle = caller.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrap);
                linked = Linkage.keep(6, handle, (LinkageError) null);
            } catch (ReflectiveOperationException linking) {
                linked = Linkage.keep(6, null, Linkage.failure(linking));
            } catch (LinkageError linking) {
                linked = Linkage.keep(6, null, linking);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapInitType() {
        
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initType() {
        
        Class<?>[] parameters = { TimeZoneNamesFactoryImpl.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * getTimeZoneNames site, 4 its body handle, 5 init site, 6 bootstrapInit handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int id, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives. Reading the slot back makes racing
            // callers agree on it.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }
        
        Object get() {
            if (this.error != null) {
                // A failed link is stored as its error, so each use rethrows it instead of trying
                // again.
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * arguments[2] must be the expected MethodType. A non-CallSite result, or a target of any
         * other type, is rejected. Throwables that are not Errors become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error bootstrapping) {
                throw bootstrapping;
            } catch (Throwable bootstrapping) {
                throw new BootstrapMethodError(bootstrapping);
            }
        }
        
        /**
         * Accepts a bootstrap only if it takes a Lookup first and at least two parameters. It
         * casts the result to the Class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error bootstrapping) {
                throw bootstrapping;
            } catch (Throwable bootstrapping) {
                throw new BootstrapMethodError(bootstrapping);
            }
        }
        
        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * Error counterparts, and anything else to IncompatibleClassChangeError. If the cause is
         * already a LinkageError, it is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException linking) {
            if (linking.getCause() instanceof LinkageError) {
                return (LinkageError) linking.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(linking.getMessage());
            if (linking instanceof IllegalAccessException) {
                error = new IllegalAccessError(linking.getMessage());
            }
            if (linking instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(linking.getMessage());
            }
            if (linking instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(linking.getMessage());
            }
            error.initCause(linking.getCause() == null ? linking : linking.getCause());
            return error;
        }
        
        /**
         * Rethrows any throwable unchanged, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    
    /**
     * Runs the empty body directly, without going through the call site.
     */
    private void __constructor__() {
        this.$$robo$$android_icu_impl_TimeZoneNamesFactoryImpl$__constructor__();
    }
    
    @Override
    public TimeZoneNames getTimeZoneNames(ULocale locale) {
        // Every call goes through the cached site, so the bootstrap runs once no matter how often
        // this is called.
        return getTimeZoneNamesSite(this, locale);
    }
    
    @Override
    protected void $$robo$init() {
        // The null check keeps this idempotent, because the constructor also calls it.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    public TimeZoneNamesFactoryImpl() {
        
        // Initialization comes first, so __robo_data__ is already set when the constructor's call
        // site runs the body.
        this.$$robo$init();
        constructorSite(this);
    }
}
