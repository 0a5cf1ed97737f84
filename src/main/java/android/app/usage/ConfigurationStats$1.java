/*
 * Builds ConfigurationStats objects from a Parcel and allocates arrays of them, as a
 * Parcelable.Creator. Each public entry point calls a private static invoke helper. That helper
 * lazily links a CallSite through InvokeDynamicSupport and then calls its target, which reaches
 * the matching private $$robo$$ implementation method. Linked handles, call sites and linking
 * errors are cached in the shared nine-slot Linkage.cells array, so each slot is resolved at most
 * once. The constructor must run $$robo$init before invokeConstructor so that __robo_data__ is set
 * before the constructor call site runs.
 */
package android.app.usage;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock check rejects mocking this type and reports this message with the
 * suggested alternatives.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ConfigurationStats$1 implements Parcelable.Creator<ConfigurationStats>,
        ShadowedObject {

    private void $$robo$$android_app_usage_ConfigurationStats_1$__constructor__() {
    }

    /**
     * Reads fields in a fixed order that must mirror the order they were written to the parcel,
     * since a Parcel has no field names.
     */
    private final ConfigurationStats $$robo$$android_app_usage_ConfigurationStats_1$createFromParcel(Parcel source) {
        ConfigurationStats
          stats    = new ConfigurationStats();
        int
          notNull  = 0;
        // A leading int acts as a presence flag: any nonzero value means a Configuration follows,
        // and 0 means none was written.
        notNull = source.readInt();
        if (notNull != 0) {
            stats.mConfiguration
              = Configuration.CREATOR.createFromParcel(source);
        }
        // Four longs and then one int follow, so a parcel holding a Configuration consumes it
        // before these reads begin.
        stats.mBeginTimeStamp = source.readLong();
        stats.mEndTimeStamp = source.readLong();
        stats.mLastTimeActive = source.readLong();
        stats.mTotalTimeActive = source.readLong();
        stats.mActivationCount = source.readInt();
        return stats;
    }

    private final ConfigurationStats[] $$robo$$android_app_usage_ConfigurationStats_1$newArray(int size) {
        // Java itself throws NegativeArraySizeException here when size is below zero.
        return new ConfigurationStats[size];
    }

    private void __constructor__() {
        $$robo$$android_app_usage_ConfigurationStats_1$__constructor__();
    }

    /**
     * $$robo$init runs first so the initializing call site sees this instance before the
     * constructor call site does.
     */
    ConfigurationStats$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public ConfigurationStats createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public ConfigurationStats[] newArray(int i) {
        return invokeNewArray(this, i);
    }

    /**
     * Runs the initializing call site only while __robo_data__ is still null, so a second call
     * keeps the existing value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Marked transient, so Java serialization leaves this value out.
     */
    public transient Object __robo_data__;

    private static void invokeConstructor(ConfigurationStats$1 self) {
        // Slot 0 caches the constructor call site. The invokeExact call needs an exact
        // (ConfigurationStats$1)void type, which typeConstructor supplies.
        Linkage site; try{ site=Linkage.cells.get(0); if (site==null) try{ site= Linkage.keep(0, Linkage.site(handleBootstrap(),MethodHandles.lookup(),"__constructor__",typeConstructor(),handleConstructor(),0),null); }catch(LinkageError error){ site=Linkage.keep(0,null,error); } ((CallSite) site.get()).getTarget().invokeExact(self); }catch(Throwable t){ throw Linkage.pass(t); } 
    }

    private static MethodHandle handleBootstrap() {
        // Slot 1 holds the bootstrap handle shared by the constructor, createFromParcel and
        // newArray sites. A lookup failure is turned into a LinkageError and cached, so later
        // calls rethrow it and do not retry.
        Linkage linked=Linkage.cells.get(1); if (linked==null) try{ linked= Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()),null); }catch(ReflectiveOperationException error){ linked= Linkage.keep(1,null,Linkage.failure(error)); }catch(LinkageError error){ linked= Linkage.keep(1,null,error); }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeBootstrap() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType typeConstructor() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] {ConfigurationStats$1.class});
    }

    private static MethodHandle handleConstructor() {
        // findSpecial on an instance method adds the receiver as a first parameter. The empty
        // typeConstructorImpl therefore becomes (ConfigurationStats$1)void, which matches
        // typeConstructor and passes the type check in Linkage.site.
        Linkage linked=Linkage.cells.get(2); if (linked==null) try{ linked= Linkage.keep(2, MethodHandles.lookup().findSpecial(ConfigurationStats$1.class,"$$robo$$android_app_usage_ConfigurationStats_1$__constructor__",typeConstructorImpl(),ConfigurationStats$1.class),null); }catch(ReflectiveOperationException error){ linked= Linkage.keep(2,null,Linkage.failure(error)); }catch(LinkageError error){ linked= Linkage.keep(2,null,error); }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeConstructorImpl() {
        return MethodType.methodType(
            void.class,
            new Class<?>[] {});
    }

    private static ConfigurationStats invokeCreateFromParcel(ConfigurationStats$1 self, Parcel parcel) {
        // The cast to ConfigurationStats sets the return type that invokeExact matches. Without it
        // the call would be typed as returning Object and would fail with
        // WrongMethodTypeException.
        Linkage site; try{ site=Linkage.cells.get(3); if (site==null) try{ site= Linkage.keep(3, Linkage.site(handleBootstrap(),MethodHandles.lookup(),"createFromParcel",typeCreateFromParcel(),handleCreateFromParcel(),0),null); }catch(LinkageError error){ site=Linkage.keep(3,null,error); } return (ConfigurationStats) ((CallSite) site.get()).getTarget().invokeExact(self, parcel); }catch(Throwable t){ throw Linkage.pass(t); } 
    }

    private static MethodType typeCreateFromParcel() {
        return MethodType.methodType(
            ConfigurationStats.class,
            new Class<?>[] {ConfigurationStats$1.class, Parcel.class});
    }

    private static MethodHandle handleCreateFromParcel() {
        // Slot 4 holds the direct handle to the private createFromParcel implementation. Its type
        // (Parcel)ConfigurationStats becomes (ConfigurationStats$1, Parcel)ConfigurationStats once
        // the receiver is added.
        Linkage linked=Linkage.cells.get(4); if (linked==null) try{ linked= Linkage.keep(4, MethodHandles.lookup().findSpecial(ConfigurationStats$1.class,"$$robo$$android_app_usage_ConfigurationStats_1$createFromParcel",typeCreateFromParcelImpl(),ConfigurationStats$1.class),null); }catch(ReflectiveOperationException error){ linked= Linkage.keep(4,null,Linkage.failure(error)); }catch(LinkageError error){ linked= Linkage.keep(4,null,error); }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeCreateFromParcelImpl() {
        return MethodType.methodType(
            ConfigurationStats.class,
            new Class<?>[] {Parcel.class});
    }

    private static ConfigurationStats[] invokeNewArray(ConfigurationStats$1 self, int size) {
        // Slot 5 caches the newArray site. The int argument and the array cast must match
        // typeNewArray exactly for invokeExact.
        Linkage site; try{ site=Linkage.cells.get(5); if (site==null) try{ site= Linkage.keep(5, Linkage.site(handleBootstrap(),MethodHandles.lookup(),"newArray",typeNewArray(),handleNewArray(),0),null); }catch(LinkageError error){ site=Linkage.keep(5,null,error); } return (ConfigurationStats[]) ((CallSite) site.get()).getTarget().invokeExact(self, size); }catch(Throwable t){ throw Linkage.pass(t); } 
    }

    private static MethodType typeNewArray() {
        return MethodType.methodType(
            ConfigurationStats[].class,
            new Class<?>[] {ConfigurationStats$1.class, int.class});
    }

    private static MethodHandle handleNewArray() {
        // Slot 6 links the private newArray implementation in the same way as slots 2 and 4.
        Linkage linked=Linkage.cells.get(6); if (linked==null) try{ linked= Linkage.keep(6, MethodHandles.lookup().findSpecial(ConfigurationStats$1.class,"$$robo$$android_app_usage_ConfigurationStats_1$newArray",typeNewArrayImpl(),ConfigurationStats$1.class),null); }catch(ReflectiveOperationException error){ linked= Linkage.keep(6,null,Linkage.failure(error)); }catch(LinkageError error){ linked= Linkage.keep(6,null,error); }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeNewArrayImpl() {
        return MethodType.methodType(
            ConfigurationStats[].class,
            new Class<?>[] {int.class});
    }

    private static Object invokeInitializing(ConfigurationStats$1 self) {
        // This site uses bootstrapInit, which takes only the lookup, name and type, and does not
        // pass an implementation handle or the trailing 0.
        Linkage site; try{ site=Linkage.cells.get(7); if (site==null) try{ site= Linkage.keep(7, Linkage.site(handleInit(),MethodHandles.lookup(),"initializing",typeInitializing()),null); }catch(LinkageError error){ site=Linkage.keep(7,null,error); } return (Object) ((CallSite) site.get()).getTarget().invokeExact(self); }catch(Throwable t){ throw Linkage.pass(t); } 
    }

    private static MethodHandle handleInit() {
        // Slot 8 holds bootstrapInit, whose three-parameter type comes from typeBootstrapInit.
        Linkage linked=Linkage.cells.get(8); if (linked==null) try{ linked= Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()),null); }catch(ReflectiveOperationException error){ linked= Linkage.keep(8,null,Linkage.failure(error)); }catch(LinkageError error){ linked= Linkage.keep(8,null,error); }
        return (MethodHandle) linked.get();
    }

    private static MethodType typeBootstrapInit() {
        return MethodType.methodType(
            CallSite.class,
            new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType typeInitializing() {
        return MethodType.methodType(
            Object.class,
            new Class<?>[] {ConfigurationStats$1.class});
    }

    // Caches, per slot, either a linked value or the error that linking it raised.
    private static final class Linkage {
        /**
         * There are nine slots, numbered 0 to 8: sites sit in 0, 3, 5 and 7, and handles in 1, 2,
         * 4, 6 and 8.
         */
        static final AtomicReferenceArray<Linkage> cells                                 = new AtomicReferenceArray<>(9);
        final Object                               value;
        final LinkageError                         error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs a value only into an empty slot. When threads race, the first
         * value stored wins, and every caller returns that cached entry rather than its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached error is rethrown on every access, so a slot that failed to link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments[2] is the expected MethodType. For createFromParcel that type is
         * (ConfigurationStats$1, Parcel)ConfigurationStats, and the bootstrap result must be a
         * CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object found = bootstrap.invokeWithArguments(arguments);
                if (!(found instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) found).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return found;
            
} catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = arguments[2];
                return MethodHandles.identity((Class<?>) value).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error: IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }
        /**
         * The unchecked cast rethrows any throwable, checked ones included, without declaring it,
         * and the method never returns normally. Its RuntimeException return type lets callers
         * write throw pass(t) so the compiler accepts the throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
