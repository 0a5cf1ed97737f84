/*
 * Reads and appends numeric IDs on android.net.Uri paths. parseId turns the last path segment into
 * a long, appendId adds an ID as an encoded path segment, and withAppendedId builds a new Uri from
 * an existing one plus an ID. Each public static method forwards to a call site created by
 * InvokeDynamicSupport.bootstrapStatic, which is given a handle to the private $$robo$$ body. The
 * constructor links through InvokeDynamicSupport.bootstrap, and instance data comes from a
 * bootstrapInit call site. All call sites and handles are cached in Linkage's twelve-slot array,
 * where the first stored result or error per slot is kept.
 */
package android.content;

public class ContentUris implements org.robolectric.internal.bytecode.ShadowedObject {
    private void $$robo$$android_content_ContentUris$__constructor__() {
    }

    private static final long $$robo$$android_content_ContentUris$parseId(android.net.Uri contentUri) {
        String last = contentUri.getLastPathSegment();
        return last == null ? -1 : Long.parseLong(last);
    }

    /**
     * Appends the given ID to the end of the path.
     *
     * @param builder to manipulate
     * @param id to append
     * @return the given builder
     */
    private static final android.net.Uri.Builder $$robo$$android_content_ContentUris$appendId(android.net.Uri.Builder builder, long id) {
        // An unescaped segment is acceptable here because String.valueOf of a long contains only
        // digits and an optional leading minus. For example, -5 appends the segment -5.
        return builder.appendEncodedPath(String.valueOf(id));
    }

    private static final android.net.Uri $$robo$$android_content_ContentUris$withAppendedId(android.net.Uri contentUri, long id) {
        return ContentUris.appendId(contentUri.buildUpon(), id).build();
    }

    private void __constructor__() {
        $$robo$$android_content_ContentUris$__constructor__();
    }

    /**
     * Instance data set once by $$robo$init from the initializing call site. Being transient, it
     * is skipped by Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    public ContentUris() {
        // Instance data is created before the constructor call site runs, so its target can
        // already read it.
        $$robo$init();
        linkConstructor(this);
    }
    /**
     * Each public entry point only forwards to its link method. What actually runs is the target
     * of that method's call site.
     */
    public static long parseId(android.net.Uri uri) { return linkParseId(uri); }
    public static android.net.Uri.Builder appendId(android.net.Uri.Builder builder, long id) { return linkAppendId(builder,id); }
    public static android.net.Uri withAppendedId(android.net.Uri uri, long id) { return linkWithAppendedId(uri,id); }
    /**
     * Guarded by a null check, so repeated calls keep the first value.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = linkInit(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
    /**
     * Links slot 0 once with InvokeDynamicSupport.bootstrap, name __constructor__ and type
     * (ContentUris)void. A LinkageError is stored in the slot and rethrown on every later
     * construction.
     */
    private static void linkConstructor(android.content.ContentUris self) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact type (ContentUris)void. Any Throwable from the target is
        // rethrown unchanged through pass.
        try {
            ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap used only for the constructor. The static methods use
     * bootstrapStatic from slot 4 instead.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(1, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Shared by bootstrap and bootstrapStatic, which are both looked up with this signature:
     * (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class
        });
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {
                android.content.ContentUris.class
        });
    }

    /**
     * findSpecial adds the receiver to the empty parameter list, so the body handle's type is
     * (ContentUris)void, matching constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                handle = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.content.ContentUris.class, "$$robo$$android_content_ContentUris$__constructor__", constructorImplType(), android.content.ContentUris.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(2, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType constructorImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] {
        });
    }

    /**
     * Links slot 3 through the static bootstrap. There is no receiver, so the call site type is
     * (Uri)long.
     */
    private static long linkParseId(android.net.Uri uri) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(staticBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "parseId", parseIdType(), parseIdImplHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        // The long cast is what tells invokeExact the expected return type. Without it, the call
        // would not match (Uri)long and would fail.
        try {
            return (long) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(uri);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Resolves bootstrapStatic once into slot 4. It is shared by parseId, appendId and
     * withAppendedId, so a failure here blocks all three.
     */
    private static java.lang.invoke.MethodHandle staticBootstrapHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(4, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Used both as the call site type and to find the static body with findStatic, so the two must
     * match for Linkage.site's type check to pass.
     */
    private static java.lang.invoke.MethodType parseIdType() {
        return java.lang.invoke.MethodType.methodType(long.class, new java.lang.Class<?>[] {
                android.net.Uri.class
        });
    }

    /**
     * Slot 5 holds a direct handle to the private static parseId body. A lookup failure is kept as
     * a LinkageError, which get rethrows.
     */
    private static java.lang.invoke.MethodHandle parseIdImplHandle() {
        Linkage handle = Linkage.cells.get(5);
        if (handle == null) {
            try {
                handle = Linkage.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(android.content.ContentUris.class, "$$robo$$android_content_ContentUris$parseId", parseIdType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(5, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(5, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Links slot 6 with type (Uri.Builder, long)Uri.Builder. The builder and id reach the target
     * unchanged.
     */
    private static android.net.Uri.Builder linkAppendId(android.net.Uri.Builder builder, long id) {
        Linkage site = Linkage.cells.get(6);
        if (site == null) {
            try {
                site = Linkage.keep(6, Linkage.site(staticBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "appendId", appendIdType(), appendIdImplHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(6, null, error);
            }
        }
        // The cast to Uri.Builder fixes the return type that invokeExact checks.
        try {
            return (android.net.Uri.Builder) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(builder, id);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Shared by the call site in slot 6 and the body lookup in slot 7.
     */
    private static java.lang.invoke.MethodType appendIdType() {
        return java.lang.invoke.MethodType.methodType(android.net.Uri.Builder.class, new java.lang.Class<?>[] {
                android.net.Uri.Builder.class, long.class
        });
    }

    /**
     * Slot 7 holds the static appendId body handle, looked up with appendIdType.
     */
    private static java.lang.invoke.MethodHandle appendIdImplHandle() {
        Linkage handle = Linkage.cells.get(7);
        if (handle == null) {
            try {
                handle = Linkage.keep(7, java.lang.invoke.MethodHandles.lookup().findStatic(android.content.ContentUris.class, "$$robo$$android_content_ContentUris$appendId", appendIdType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(7, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(7, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Links slot 8 with type (Uri, long)Uri. The body it reaches then calls the appendId call site
     * in turn.
     */
    private static android.net.Uri linkWithAppendedId(android.net.Uri contentUri, long id) {
        Linkage site = Linkage.cells.get(8);
        if (site == null) {
            try {
                site = Linkage.keep(8, Linkage.site(staticBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "withAppendedId", withAppendedIdType(), withAppendedIdImplHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(8, null, error);
            }
        }
        // The cast to Uri fixes the return type for invokeExact. Any Throwable is rethrown
        // unchanged through pass.
        try {
            return (android.net.Uri) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(contentUri, id);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Shared by the call site in slot 8 and the body lookup in slot 9.
     */
    private static java.lang.invoke.MethodType withAppendedIdType() {
        return java.lang.invoke.MethodType.methodType(android.net.Uri.class, new java.lang.Class<?>[] {
                android.net.Uri.class, long.class
        });
    }

    /**
     * Slot 9 holds the static withAppendedId body handle.
     */
    private static java.lang.invoke.MethodHandle withAppendedIdImplHandle() {
        Linkage handle = Linkage.cells.get(9);
        if (handle == null) {
            try {
                handle = Linkage.keep(9, java.lang.invoke.MethodHandles.lookup().findStatic(android.content.ContentUris.class, "$$robo$$android_content_ContentUris$withAppendedId", withAppendedIdType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(9, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(9, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Links slot 10 through bootstrapInit with type (ContentUris)Object. Its result becomes
     * __robo_data__.
     */
    private static java.lang.Object linkInit(android.content.ContentUris self) {
        Linkage site = Linkage.cells.get(10);
        if (site == null) {
            try {
                site = Linkage.keep(10, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
            } catch (java.lang.LinkageError error) {
                site = Linkage.keep(10, null, error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 11 holds bootstrapInit, whose signature has no implementation handle and no flags.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(11);
        if (handle == null) {
            try {
                handle = Linkage.keep(11, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                handle = Linkage.keep(11, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                handle = Linkage.keep(11, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] {
                java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
        });
    }

    private static java.lang.invoke.MethodType initType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] {
                android.content.ContentUris.class
        });
    }

    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 parseId site, 4 static
     * bootstrap, 5 parseId body, 6 appendId site, 7 appendId body, 8 withAppendedId site, 9
     * withAppendedId body, 10 init site, 11 init bootstrap.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(12);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            // Only the first entry written to a slot survives. Every caller returns the stored
            // entry, even if its own result lost the race.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            // A cached linking error is thrown on each access, so callers never receive a
            // half-linked value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, ...). The result must be a CallSite whose
         * target type equals args[2]. Errors propagate unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
                java.lang.Object... args) {
            try {
                // Rejects a bootstrap that does not take a Lookup first with at least two
                // parameters. The result is then adapted to the class in args[2] through an
                // identity handle.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            // The type checks run in sequence, so the most specific match sets the error kind. For
            // example, IllegalAccessException yields IllegalAccessError, NoSuchFieldException
            // yields NoSuchFieldError, and ClassNotFoundException falls back to
            // IncompatibleClassChangeError. The cause is the exception's own cause if it has one,
            // and otherwise the exception itself.
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause();
            }
            java.lang.LinkageError linkage = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof java.lang.IllegalAccessException) {
                linkage = new java.lang.IllegalAccessError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchMethodException) {
                linkage = new java.lang.NoSuchMethodError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchFieldException) {
                linkage = new java.lang.NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Throws the given throwable as it is, because the generic cast is erased. The
         * RuntimeException return type only lets callers write throw, so the compiler sees the
         * path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
