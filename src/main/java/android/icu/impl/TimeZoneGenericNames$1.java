/*
 * Gives each instance a per-instance data object and holds two static lookup tables that map enum
 * ordinals to small case numbers. Construction calls $$robo$init, which runs initSite once.
 * initSite links a call site through InvokeDynamicSupport.bootstrapInit and invokes its target
 * with the new instance. The nested Linkage class stores the call site and the bootstrap handle,
 * or the LinkageError that linking raised, in an atomic array, so every later call reuses the
 * first outcome. __staticInitializer__ fills both tables. The static block reports class
 * initialization to RobolectricInternals.
 */
package android.icu.impl;

import android.icu.text.TimeZoneNames;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimeZoneGenericNames$1 implements ShadowedObject {
    /**
     * Holds what initSite returned for this instance. It is set only while it is null, so a second
     * $$robo$init call keeps the first object. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Indexed by GenericNameType ordinal. The slots for LOCATION, LONG and SHORT hold 1, 2 and 3,
     * and any other slot stays 0.
     */
    static int[] $SwitchMap$com$ibm$icu$impl$TimeZoneGenericNames$GenericNameType;
    /**
     * Indexed by TimeZoneNames.NameType ordinal. For example, the LONG_GENERIC slot holds 2. The
     * slots for LONG_STANDARD, SHORT_STANDARD and SHORT_GENERIC hold 1, 3 and 4, and constants not
     * listed stay 0.
     */
    static int[] $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType;
    /**
     * Links cell 0 on the first call only, using the bootstrap handle, this class's lookup, the
     * name "initializing" and the type (TimeZoneGenericNames$1)Object. Every call then invokes the
     * cached site's target with self.
     */
    private static Object initSite(TimeZoneGenericNames$1 self) {
        
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, keep returns whichever Linkage reached the
                // cell first, so both use one call site.
                linked = Linkage.keep(0, Linkage.site(TimeZoneGenericNames$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", TimeZoneGenericNames$1.initType()), (LinkageError) null);
            } catch (LinkageError linking) {
                // The failure is stored in the cell, so every later call rethrows this same
                // LinkageError from get() without linking again.
                linked = Linkage.keep(0, null, linking);
            }
        }
        try {
            // invokeExact needs the exact type (TimeZoneGenericNames$1)Object. The Object cast
            // supplies that return type, and site() has already checked that the target has this
            // type.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            // pass throws the original throwable unchanged, including checked exceptions, without
            // wrapping it. The RuntimeException return type exists only so this line can be
            // written as a throw.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Resolves the static method InvokeDynamicSupport.bootstrapInit with type (Lookup, String,
     * MethodType)CallSite and stores it in cell 1. A reflective failure is converted to the
     * matching LinkageError and stored, so every call after that throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodType bootstrap = TimeZoneGenericNames$1.bootstrapType();
                MethodHandle handle = caller.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrap);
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
        
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initType() {
        
        Class<?>[] parameters = { TimeZoneGenericNames$1.class };
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Holds one write-once result per slot. Slot 0 holds the init call site and slot 1 the
     * bootstrap handle. A slot holds either a value or an error, never both.
     */
    private static final class Linkage {
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. The slot is then read back, so the
            // thread that lost the race returns the winner's Linkage instead of its own.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }
        
        Object get() {
            if (this.error != null) {
                // A cached linking failure is thrown again on every access.
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap with the given arguments. arguments[2] must be the expected
         * MethodType. The result must be a CallSite whose target has exactly that type. Errors
         * pass through as they are, and any other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters. arguments[2] must be a Class. The identity handle casts the bootstrap's
         * result to that class, so a mismatch fails here.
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
         * A LinkageError cause is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by a more specific error. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(linking.getCause() == null ? linking : linking.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    
    public TimeZoneGenericNames$1() {
        
        this.$$robo$init();
    }
    
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = TimeZoneGenericNames$1.initSite(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    static void __staticInitializer__() {
        // Sizing the table by values().length makes every ordinal a valid index.
        $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType = new int[TimeZoneNames.NameType.values().length];
        try {
            // If a constant is absent from NameType at run time, the NoSuchFieldError is
            // swallowed, its slot stays 0, and the remaining entries are still filled.
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_STANDARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.LONG_GENERIC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_STANDARD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$TimeZoneNames$NameType[TimeZoneNames.NameType.SHORT_GENERIC.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$ibm$icu$impl$TimeZoneGenericNames$GenericNameType = new int[TimeZoneGenericNames.GenericNameType.values().length];
        try {
            $SwitchMap$com$ibm$icu$impl$TimeZoneGenericNames$GenericNameType[TimeZoneGenericNames.GenericNameType.LOCATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$impl$TimeZoneGenericNames$GenericNameType[TimeZoneGenericNames.GenericNameType.LONG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$impl$TimeZoneGenericNames$GenericNameType[TimeZoneGenericNames.GenericNameType.SHORT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
    
    static {
        // Runs when the class is first initialized and tells RobolectricInternals that this class
        // is initializing.
        RobolectricInternals.classInitializing(TimeZoneGenericNames$1.class);
    }
}
