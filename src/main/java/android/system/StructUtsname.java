/*
 * Holds five public string fields (sysname, nodename, release, version, machine) and sends its
 * constructor, toString and per-instance setup through lazily linked java.lang.invoke call sites
 * instead of running the bodies directly. Each public entry point calls a static link helper. On
 * first use, that helper asks InvokeDynamicSupport.bootstrap (bootstrapInit for setup) for a
 * CallSite, passing the handle of the matching private body method, and then invokes whatever
 * target the site holds. Resolved sites, handles and linkage errors are cached by fixed slot in
 * the static Linkage.cells array, so all instances share them. Both constructors call $$robo$init,
 * and the five-argument one does so before its linked body.
 */
package android.system;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import libcore.util.Objects;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class StructUtsname implements ShadowedObject {
    /**
     * All five fields are public and non-final. The no-argument constructor leaves them null; the
     * five-argument constructor fills them only when its linked target runs the private body
     * below.
     */
    public String sysname;

    public String nodename;

    public String release;

    public String version;

    public String machine;
    /**
     * Body behind the five-argument constructor, reached through the call site built in
     * linkConstructor. constructorHandle looks it up by this exact name, so renaming it makes that
     * lookup fail and Linkage.failure turns the failure into a NoSuchMethodError.
     */
    private void
             $$robo$$android_system_StructUtsname$__constructor__(String sysname, String nodename, String release, String version, String machine) {
            // Stores each argument as given, with no null checks or copying.
            this.sysname = sysname;
            this.nodename = nodename;
            this.release = release;
            this.version = version;
            this.machine = machine;
        }
    
    /**
     * Body behind toString, looked up by this name in toStringHandle; it hands the whole instance
     * to libcore.util.Objects.toString.
     */
    private final String
             $$robo$$android_system_StructUtsname$toString() {
            return Objects.toString(this);
        }
    private void
             __constructor__(String sysname, String nodename, String release, String version, String machine) {
            $$robo$$android_system_StructUtsname$__constructor__(sysname, nodename, release, version, machine);
        }
    /**
     * Order matters: super, then $$robo$init so __robo_data__ is set, then the linked body. If
     * linking fails, linkConstructor throws the cached LinkageError, construction aborts, and
     * every later construction fails the same way.
     */
    public
             StructUtsname(String sysname, String nodename, String release, String version, String machine) {
            super();
            $$robo$init();
            linkConstructor(this, sysname, nodename, release, version, machine);
        }
    
    /**
     * The result is whatever the target of the slot-3 call site returns; an exception thrown by
     * that target propagates unchanged through Linkage.pass.
     */
    public String
             toString() {
            return linkToString(this);
        }
    /**
     * Only sets up __robo_data__; the five fields stay null and the constructor call site is
     * neither linked nor invoked.
     */
    public
             StructUtsname() {
            super();
            $$robo$init();
        }

        /**
         * Per-instance value produced by linkInit; transient keeps it out of Java serialization.
         */
        public transient Object __robo_data__;

        /**
         * The null check keeps the first value across repeated calls; if linkInit ever returns
         * null, the next call links and invokes again.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = linkInit(this);
            }
        }

        /**
         * Satisfies ShadowedObject by exposing the value set in $$robo$init; it is null until init
         * has stored a non-null result.
         */
        @Override
        public Object $$robo$getData() {
            return __robo_data__;
        }

        /**
         * Slot 0 caches the constructor CallSite. On first use it passes the lookup, the name, the
         * exact type (StructUtsname, String x5)void, the private body handle and a literal 0 to
         * the bootstrap. A LinkageError raised while linking is stored here, including one
         * rethrown from slot 1 or 2 by bootstrapHandle or constructorHandle, so later calls fail
         * the same way without retrying.
         */
        private static void linkConstructor(android.system.StructUtsname self, java.lang.String sysname, java.lang.String nodename, java.lang.String release, java.lang.String version, java.lang.String machine) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            // invokeExact needs the call's symbolic type to equal the target's type; self plus
            // five Strings with no result matches constructorType, which Linkage.site has already
            // checked.
            try {
                ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self, sysname, nodename, release, version, machine);
            } catch (Throwable thrown) {
                // pass rethrows the target's exception as it is, checked or not. The throw keyword
                // is there only for the compiler, since pass never returns.
                throw Linkage.<RuntimeException>pass(thrown);
            }
        }

        /**
         * Slot 1 caches the static bootstrap handle that the constructor and toString sites share.
         * A missing or inaccessible method arrives as a ReflectiveOperationException and is
         * converted by Linkage.failure before it is cached.
         */
        private static java.lang.invoke.MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(1, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(1, null, error);
                }
            }
            // get rethrows the cached LinkageError when the lookup failed, so the error reaches
            // the calling link helper.
            return (java.lang.invoke.MethodHandle)linked.get();
        }

        /**
         * The parameter order must match the arguments that the link helpers give Linkage.site,
         * because invokeWithArguments binds them by position: lookup, name, type, handle, then the
         * int.
         */
        private static java.lang.invoke.MethodType bootstrapType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
                java.lang.Integer.TYPE
            };

            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);

        }

        /**
         * The receiver comes first, then the five strings, with a void result; Linkage.site
         * compares the site's target type against this exact value.
         */
        private static java.lang.invoke.MethodType constructorType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                android.system.StructUtsname.class,
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameterTypes);

        }

        /**
         * Slot 2. findSpecial, with this class as both owner and caller, binds the private body
         * without virtual dispatch, and a lookup created inside this class has private access. The
         * handle's type is privateConstructorType with the receiver prepended: (String x5)void
         * becomes (StructUtsname, String x5)void, matching constructorType.
         */
        private static java.lang.invoke.MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.system.StructUtsname.class, "$$robo$$android_system_StructUtsname$__constructor__", privateConstructorType(), android.system.StructUtsname.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(2, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(2, null, error);
                }
            }
            return (java.lang.invoke.MethodHandle)linked.get();
        }

        /**
         * No receiver here, because findSpecial adds it to the front of the handle's type.
         */
        private static java.lang.invoke.MethodType privateConstructorType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class,
                java.lang.String.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameterTypes);

        }

        /**
         * Slot 3 caches the toString CallSite and uses the same scheme as linkConstructor, with
         * the expected type (StructUtsname)String.
         */
        private static java.lang.String linkToString(android.system.StructUtsname self) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringType(), toStringHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            try {
                // The String cast fixes the symbolic return type, so invokeExact matches
                // (StructUtsname)String; a call typed as returning Object would fail with
                // WrongMethodTypeException.
                return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                throw Linkage.<RuntimeException>pass(thrown);
            }
        }

        private static java.lang.invoke.MethodType toStringType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                android.system.StructUtsname.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);

        }

        /**
         * Slot 4. Like constructorHandle, findSpecial turns the body's ()String type into
         * (StructUtsname)String.
         */
        private static java.lang.invoke.MethodHandle toStringHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.system.StructUtsname.class, "$$robo$$android_system_StructUtsname$toString", privateToStringType(), android.system.StructUtsname.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(4, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(4, null, error);
                }
            }
            return (java.lang.invoke.MethodHandle)linked.get();
        }

        private static java.lang.invoke.MethodType privateToStringType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {};

            return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);

        }

        /**
         * Slot 5 uses the bootstrapInit handle with only three arguments, so no body handle or int
         * is passed. The Object cast below gives the exact type (StructUtsname)Object.
         */
        private static java.lang.Object linkInit(android.system.StructUtsname self) {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            try {
                return (Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(self);
            } catch (Throwable thrown) {
                throw Linkage.<RuntimeException>pass(thrown);
            }
        }

        /**
         * Slot 6 caches the handle for InvokeDynamicSupport.bootstrapInit, with failures converted
         * and cached as in bootstrapHandle.
         */
        private static java.lang.invoke.MethodHandle initBootstrapHandle() {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage.keep(6, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage.keep(6, null, error);
                }
            }
            return (java.lang.invoke.MethodHandle)linked.get();
        }

        /**
         * Three parameters, matching the lookup, name and type that linkInit passes to
         * Linkage.site.
         */
        private static java.lang.invoke.MethodType initBootstrapType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);

        }

        private static java.lang.invoke.MethodType initType() {

            java.lang.Class<?>[] parameterTypes = new java.lang.Class<?>[] {
                android.system.StructUtsname.class
            };

            return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);

        }

        // Lazily resolved call sites and handles, cached once per slot; a linkage failure is cached and rethrown.
        private static final class Linkage {
            /**
             * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 toString site, 4
             * toString body, 5 init site, 6 init bootstrap. Being static, the array is shared by
             * every instance.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
            /**
             * The callers here store either a value with a null error, or a null value with the
             * error that stopped linking.
             */
            final Object value;
            final LinkageError error;
            Linkage(final Object value, final LinkageError error) {
                this.value = value;
                this.error = error;
            }
            /**
             * compareAndSet installs an entry only into an empty slot, and the slot is then
             * re-read. When two threads link at once, both use whichever entry landed first, and a
             * cached failure is never replaced by a later success.
             */
            static Linkage keep(final int cell, final Object value, final LinkageError error) {
                cells.compareAndSet(cell, null, new Linkage(value, error));
                return cells.get(cell);
            }
            /**
             * Throws the same LinkageError object on every call once a slot holds a failure.
             */
            Object get() {
                if (error != null) throw error;
                return value;
            }
            /**
             * arguments[0..2] are the lookup, name and type, so arguments[2] is the expected
             * MethodType. An Error passes through unchanged. Any other throwable, including the
             * ClassCastException or WrongMethodTypeException raised here, is wrapped in
             * BootstrapMethodError, which callers catch as a LinkageError.
             */
            static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
                try {
                    final Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                    if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                    return result;
                } catch (Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new BootstrapMethodError(e);
                }
            }
            static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } catch (Error e) {
                    throw e;
                } catch (Throwable e) {
                    throw new BootstrapMethodError(e);
                }
            }
            /**
             * A cause that is already a LinkageError is returned as is; otherwise the exception
             * type picks the error. For example, a NoSuchMethodException with no cause becomes a
             * NoSuchMethodError whose cause is that exception. Unmatched types give an
             * IncompatibleClassChangeError.
             */
            static LinkageError failure(final ReflectiveOperationException cause) {
                if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
                LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
                e.initCause(cause.getCause() == null ? cause : cause.getCause());
                return e;
            }
            // Rethrows any throwable without declaring it.
            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                // T is inferred as RuntimeException at each call, and the unchecked cast erases,
                // so a checked exception is thrown unchanged without being declared.
                throw (T)thrown;
            }
        }
}
