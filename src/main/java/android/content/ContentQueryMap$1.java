/*
 * Connects a ContentQueryMap to content change notifications. When a change is reported, it
 * requeries the map if anything is observing the map, and otherwise only marks the map dirty. The
 * constructor and onChange do not run that logic directly. Each goes through a call site built by
 * InvokeDynamicSupport.bootstrap, which is given a MethodHandle to the matching private $$robo$$
 * body. Linkage caches every call site and handle in a fixed-index array shared by all instances.
 * The first result or LinkageError stored in a slot is reused on every later call.
 */
package android.content;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ContentQueryMap$1 extends ContentObserver implements ShadowedObject {
    /**
     * Holds the value returned by the initializing call site. It is set once by $$robo$init and
     * read back through $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Assigned in the constructor before either linked call runs, so the onChange body can rely on
     * it.
     */
    ContentQueryMap outer;

    /**
     * Target body for the constructor call site. It is empty because the constructor sets the
     * fields itself, but a handle to it is still needed to link slot 2.
     */
    private void $$robo$$android_content_ContentQueryMap_1$__constructor__(ContentQueryMap map, Handler handler) {
    }

    /**
     * With at least one observer registered on the map, this requeries it immediately. With none,
     * it only sets mDirty and skips the query.
     */
    private final void $$robo$$android_content_ContentQueryMap_1$onChange(boolean selfChange) {
        if (outer.countObservers() != 0) {
            outer.requery();
        } else {
            outer.mDirty = true;
        }
    }

    private void __constructor__(ContentQueryMap map, Handler handler) {
        $$robo$$android_content_ContentQueryMap_1$__constructor__(map, handler);
    }

    /**
     * Order matters. The map is stored before $$robo$init and the linked constructor run, so both
     * see it. Instance data is created before the constructor call site's target executes.
     */
    ContentQueryMap$1(ContentQueryMap map, Handler handler) {
        super(handler);
        outer = map;
        $$robo$init();
        linkConstructor(this, map, handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Runs whatever target the onChange call site (slot 3) holds, instead of calling the body
        // directly.
        linkOnChange(this, selfChange);
    }

    /**
     * Only sets up instance data. The constructor call site is never run here, and outer stays
     * null.
     */
    public ContentQueryMap$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes initialization happen once per instance even if $$robo$init is
        // reached again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, this asks the bootstrap for a CallSite named __constructor__ with type
     * (ContentQueryMap$1, ContentQueryMap, Handler)void. The implementation handle and flag 0 are
     * passed along. A LinkageError raised while linking is stored in slot 0, so every later
     * construction rethrows that same error without retrying.
     */
    private static void linkConstructor(ContentQueryMap$1 self, ContentQueryMap map, Handler handler) {
        Linkage site = Linkage.cells.get(0);
        // Two threads can both find the slot empty and both link. Linkage.keep stores only the
        // first result, and both threads use it.
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs exactly the static type that Linkage.site verified against the site's
        // target. Any Throwable from the target, checked or not, is rethrown unchanged through
        // pass.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(self, map, handler);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1. A reflective failure is converted
     * by failure into a LinkageError, which get then throws on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * The bootstrap must have the signature (Lookup, String name, MethodType, MethodHandle impl,
     * int flags) returning CallSite, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                ContentQueryMap$1.class, ContentQueryMap.class, Handler.class
        });
    }

    /**
     * findSpecial with this class as special caller returns an unbound handle to the private body.
     * Its type gains the receiver: (ContentQueryMap$1, ContentQueryMap, Handler)void, which equals
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContentQueryMap$1.class, "$$robo$$android_content_ContentQueryMap_1$__constructor__", constructorImplType(), ContentQueryMap$1.class), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Lists the parameters without the receiver, because findSpecial prepends ContentQueryMap$1
     * itself.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                ContentQueryMap.class, Handler.class
        });
    }

    /**
     * Follows the same one-time linking as the constructor, using slot 3 for the call site with
     * type (ContentQueryMap$1, boolean)void.
     */
    private static void linkOnChange(ContentQueryMap$1 self, boolean selfChange) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onChange", onChangeType(), onChangeImplHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(self, selfChange);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType onChangeType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                ContentQueryMap$1.class, boolean.class
        });
    }

    /**
     * Slot 4 holds the onChange body handle. After findSpecial adds the receiver, its type becomes
     * (ContentQueryMap$1, boolean)void, matching onChangeType.
     */
    private static MethodHandle onChangeImplHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContentQueryMap$1.class, "$$robo$$android_content_ContentQueryMap_1$onChange", onChangeImplType(), ContentQueryMap$1.class), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodType onChangeImplType() {
        return MethodType.methodType(void.class, new Class<?>[] {
                boolean.class
        });
    }

    /**
     * Links through bootstrapInit, which receives only the lookup, the name and the type, with no
     * implementation handle. The target takes the instance and returns the object kept in
     * __robo_data__.
     */
    private static Object linkInit(ContentQueryMap$1 self) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) site.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                handle = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                handle = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * bootstrapInit has a shorter signature than bootstrap: no implementation handle and no flags.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                ContentQueryMap$1.class
        });
    }

    /**
     * Slot table for this class: 0 constructor site, 1 bootstrap, 2 constructor body, 3 onChange
     * site, 4 onChange body, 5 init site, 6 init bootstrap. Each entry holds a value or the error
     * that blocked it, and is never replaced once set.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null keeps the earliest entry. Reading back returns whichever
            // entry won, so racing callers agree.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access, not only the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType. The returned site's target must equal it, or
         * invokeExact would fail at each call, so a mismatch is reported once here. Errors
         * propagate as they are, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap,
                Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is then passed through an identity handle of the class in args[2], which applies
                // the cast or unboxing that invoke performs.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // Converts a reflective lookup exception into the matching LinkageError. For example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message. A cause that
            // is already a LinkageError is returned as it is. Any other
            // ReflectiveOperationException becomes IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so it performs no check and a checked exception leaves
            // undeclared. Callers write throw pass(...) so the compiler treats the path as ending.
            throw (T) throwable;
        }
    }
}
