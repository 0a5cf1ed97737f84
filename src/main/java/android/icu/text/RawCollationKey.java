/*
 * Holds a collation key as a byte array with a valid length, taking storage and byte comparison
 * from ByteArrayWrapper, and runs under Robolectric so that each constructor and compareTo can be
 * redirected. Every public constructor first sets up per-instance shadow data through $$robo$init,
 * then hands the call to a call site that is built on first use. Robolectric's
 * InvokeDynamicSupport bootstrap receives the site name, its exact type and a handle to the
 * matching private $$robo$$ body, and that body holds the real logic. Linked sites, handles and
 * linkage failures are stored once in the shared Linkage$ cells array, indices 0 to 12, and later
 * calls reuse them.
 */
package android.icu.text;

import android.icu.util.ByteArrayWrapper;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.WrongMethodTypeException;

/**
 * Wrapper class for a collation key in a byte array format.
 */
@DoNotMock(
          value =
              "This class is final. Consider either:\n"
                  + "1. Using the real class.\n"
                  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric"
                  + " Shadow for it"
      )
public class RawCollationKey extends ByteArrayWrapper implements org.robolectric.internal.bytecode.ShadowedObject {

    /**
     * Fills the shadow data lazily through initializeData; the null check means a repeated call
     * does not replace data already set.
     */
    @Override
protected void $$robo$init() {
        {
            if (this.__robo_data__ == null) {
                this.__robo_data__ = initializeData(this);
            }
        }
    }

    /**
     * Returns the shadow data as last set by $$robo$init, which is null until that method has
     * stored something.
     */
    @Override
public Object $$robo$getData() {
        {
            return this.__robo_data__;
        }
    }

    /**
     * Transient object used to store shadow data associated with this shadowed instance.
     */
    public transient Object __robo_data__;

private void __constructor__() {
        {
            $$robo$$android_icu_text_RawCollationKey$__constructor__();
        }
    }

    /**
     * Creates an empty RawCollationKey object instance.
     */
    public RawCollationKey() {
        // Shadow data is set up before the constructor body is dispatched, so whatever the call
        // site routes to can already see it.
        $$robo$init();
        // Routes to the no-argument body through the site in cell 0; that body does nothing, so
        // the key keeps the superclass defaults.
        invokeDefaultConstructor(this);
    }

private void __constructor__(int size) {
        {
            $$robo$$android_icu_text_RawCollationKey$__constructor__(size);
        }
    }

    /**
     * Creates a RawCollationKey object instance with a certain size of the
     * key.
     * @param size capacity of the key's byte array
     */
    public RawCollationKey(int size) {
        $$robo$init();
        // Dispatches to the int body, which allocates an array of size bytes; a negative size
        // fails there with NegativeArraySizeException, which is passed up unwrapped.
        invokeIntConstructor(this, size);
    }

private void __constructor__(byte[] bytes) {
        {
            $$robo$$android_icu_text_RawCollationKey$__constructor__(bytes);
        }
    }

    /**
     * Create an object instance using the data in the bytes array
     * @param bytes data to use
     */
    public RawCollationKey(byte[] bytes) {
        $$robo$init();
        // Dispatches to the byte[] body, which adopts the array; a null array fails there with
        // NullPointerException when its length is read.
        invokeBytesConstructor(this, bytes);
    }

private void __constructor__(byte[] bytes, int size) {
        {
            $$robo$$android_icu_text_RawCollationKey$__constructor__(bytes, size);
        }
    }

    /**
     * Create an object instance using a part of the data the bytes array.
     * @param bytes data to adopt for this object
     * @param size valid size of the data
     */
    public RawCollationKey(byte[] bytes, int size) {
        // The superclass constructor stores the array and size here; the body dispatched below is
        // empty, so the fields come from this call alone.
        super(bytes, size);
        $$robo$init();
        // Goes through the site in cell 7 like the other constructors, but the body it reaches
        // leaves the fields as super set them.
        invokeBytesIntConstructor(this, bytes, size);
    }

    /**
     * Compare two objects
     * @param other other object to compare this object to
     * @return -1 if this is lesser than other, 0 if they match, 1 otherwise
     */
    public int compareTo(RawCollationKey other) {
        // Delegates to the call site in cell 9, whose target is the private comparison body below;
        // any exception it throws reaches the caller unwrapped.
        return invokeCompareTo(this, other);
    }

    private void $$robo$$android_icu_text_RawCollationKey$__constructor__() {
    }

    private void $$robo$$android_icu_text_RawCollationKey$__constructor__(int size) {
        // Sets capacity only: for example, size 8 gives eight zero bytes, while the valid-length
        // field is left as it was.
        this.bytes = new byte[size];
    }

    private void $$robo$$android_icu_text_RawCollationKey$__constructor__(byte[] bytes) {
        // Adopts the caller's array without copying, so later writes to it change this key; size
        // becomes the full length, so a 5-byte array gives size 5.
        this.bytes = bytes;
        this.size = bytes.length;
    }

    private void $$robo$$android_icu_text_RawCollationKey$__constructor__(byte[] bytes, int size) {
    }

    private final int $$robo$$android_icu_text_RawCollationKey$compareTo(RawCollationKey rhs) {
        // Normalizes the inherited comparison to exactly -1, 0 or 1; a raw result of -7 becomes -1
        // and 12 becomes 1, so callers may test for those values with equality.
        int val = super.compareTo(rhs);
        if (val < 0) {
            return -1;
        } else if (val == 0) {
            return 0;
        }
        return 1;
    }

    private static void invokeDefaultConstructor(RawCollationKey instance) {
        // Reads cell 0 first and builds the site only when the cell is empty; keep() then returns
        // whichever result won any race, so all threads share one site or one stored error.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", defaultConstructorSiteType(), noArgImplHandle(), 0);
                cell = Linkage$.keep(0, site, null);
            } catch (LinkageError e) {
                // A failed link is stored as well, so every later construction rethrows the same
                // LinkageError from cell.get() instead of linking again.
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            // invokeExact needs the target type to be exactly (RawCollationKey)void; site()
            // already checked this when linking.
            target.invokeExact(instance);
        } catch (Throwable t) {
            // pass rethrows any Throwable, checked or not, without wrapping it.
            Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Looks up InvokeDynamicSupport.bootstrap once and stores it in cell 1; all four
        // constructor sites and the compareTo site share this handle.
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                cell = Linkage$.keep(1, handle, null);
            } catch (ReflectiveOperationException reflective) {
                // A reflective lookup failure is converted to the matching LinkageError and
                // stored, so later calls fail the same way.
                cell = Linkage$.keep(1, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        // get() throws the stored error, if there is one, instead of returning a handle.
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the bootstrap signature: a lookup, the site name, the site type, the
        // implementation handle and an int, with a CallSite as the result.
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType defaultConstructorSiteType() {
        // The receiver comes first because the site is invoked as a static call that carries the
        // instance explicitly.
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle noArgImplHandle() {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                Class<?> owner = RawCollationKey.class;
                // findSpecial with the class as its own caller gives a non-virtual handle to the
                // private body and prepends the receiver, so ()void becomes (RawCollationKey)void,
                // the same as defaultConstructorSiteType, which site() requires.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_icu_text_RawCollationKey$__constructor__", noArgImplType(), owner);
                cell = Linkage$.keep(2, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(2, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(2, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType noArgImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{});
    }

    private static void invokeIntConstructor(RawCollationKey instance, int size) {
        // Same pattern as invokeDefaultConstructor, with cell 3 for the site and cell 4 for the
        // body handle.
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                // bootstrapHandle() and intImplHandle() run first; if either holds a stored
                // failure, its LinkageError is caught just below and stored in cell 3 too.
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", intConstructorSiteType(), intImplHandle(), 0);
                cell = Linkage$.keep(3, site, null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(3, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            target.invokeExact(instance, size);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType intConstructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle intImplHandle() {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                Class<?> owner = RawCollationKey.class;
                // With the receiver prepended, (int)void becomes (RawCollationKey,int)void,
                // matching intConstructorSiteType.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_icu_text_RawCollationKey$__constructor__", intImplType(), owner);
                cell = Linkage$.keep(4, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(4, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(4, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType intImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{int.class});
    }

    private static void invokeBytesConstructor(RawCollationKey instance, byte[] bytes) {
        // Cells 5 and 6 hold the site and the body handle for the byte[] constructor.
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", bytesConstructorSiteType(), bytesImplHandle(), 0);
                cell = Linkage$.keep(5, site, null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(5, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            target.invokeExact(instance, bytes);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType bytesConstructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class, byte[].class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle bytesImplHandle() {
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null) {
            try {
                Class<?> owner = RawCollationKey.class;
                // (byte[])void plus the receiver gives (RawCollationKey,byte[])void.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_icu_text_RawCollationKey$__constructor__", bytesImplType(), owner);
                cell = Linkage$.keep(6, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(6, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(6, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType bytesImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{byte[].class});
    }

    private static void invokeBytesIntConstructor(RawCollationKey instance, byte[] bytes, int size) {
        // Cells 7 and 8 hold the site and the body handle for the two-argument constructor.
        Linkage$ cell = Linkage$.cells.get(7);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", bytesIntConstructorSiteType(), bytesIntImplHandle(), 0);
                cell = Linkage$.keep(7, site, null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(7, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            target.invokeExact(instance, bytes, size);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType bytesIntConstructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class, byte[].class, int.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle bytesIntImplHandle() {
        Linkage$ cell = Linkage$.cells.get(8);
        if (cell == null) {
            try {
                Class<?> owner = RawCollationKey.class;
                // (byte[],int)void plus the receiver gives (RawCollationKey,byte[],int)void.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_icu_text_RawCollationKey$__constructor__", bytesIntImplType(), owner);
                cell = Linkage$.keep(8, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(8, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(8, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType bytesIntImplType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{byte[].class, int.class});
    }

    private static int invokeCompareTo(RawCollationKey instance, RawCollationKey other) {
        // Cells 9 and 10 serve compareTo; unlike the constructor sites, this one returns the int
        // that the target produces.
        Linkage$ cell = Linkage$.cells.get(9);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "compareTo", compareToSiteType(), compareToImplHandle(), 0);
                cell = Linkage$.keep(9, site, null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(9, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            // The cast makes the exact call type end in int, as the site type
            // (RawCollationKey,RawCollationKey)int does; a call typed to return Object would not
            // match.
            return (int) target.invokeExact(instance, other);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
            // Never reached, since pass always throws; it only gives the method a return value.
            return 0;
        }
    }

    private static java.lang.invoke.MethodType compareToSiteType() {
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class, RawCollationKey.class};
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    private static java.lang.invoke.MethodHandle compareToImplHandle() {
        Linkage$ cell = Linkage$.cells.get(10);
        if (cell == null) {
            try {
                Class<?> owner = RawCollationKey.class;
                // Handle to the private final comparison body; its (RawCollationKey)int type gains
                // the receiver and becomes (RawCollationKey,RawCollationKey)int.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findSpecial(owner, "$$robo$$android_icu_text_RawCollationKey$compareTo", compareToImplType(), owner);
                cell = Linkage$.keep(10, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(10, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(10, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType compareToImplType() {
        Class<?>[] parameters = new Class<?>[]{RawCollationKey.class};
        return java.lang.invoke.MethodType.methodType(int.class, parameters);
    }

    private static Object initializeData(RawCollationKey instance) {
        // Builds the initializing site in cell 11 with the separate bootstrapInit method, which
        // takes no implementation handle, then calls it with the instance to get the shadow data.
        Linkage$ cell = Linkage$.cells.get(11);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType());
                cell = Linkage$.keep(11, site, null);
            } catch (LinkageError e) {
                cell = Linkage$.keep(11, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target = site.getTarget();
            return target.invokeExact(instance);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
            // Never reached after pass; it only satisfies the return requirement.
            return null;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        // Stored in cell 12, apart from cell 1, because this bootstrap has the shorter
        // (Lookup,String,MethodType) signature.
        Linkage$ cell = Linkage$.cells.get(12);
        if (cell == null) {
            try {
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                cell = Linkage$.keep(12, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(12, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(12, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initializingSiteType() {
        // Starts from ()Object and appends the class, giving (RawCollationKey)Object, since the
        // instance is the only argument of the initializing call.
        java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[0]);
        Class<?>[] parameters = type.parameterArray();
        parameters = java.util.Arrays.copyOf(parameters, parameters.length + 1);
        parameters[parameters.length - 1] = RawCollationKey.class;
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each cell holds one immutable result: either a linked value or the LinkageError that stopped
     * linking.
     */
    private static final class Linkage$ {
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored result
            // wins, and every thread reads that same cell back below.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // Rethrows the stored error on every call, so one failed link makes every use of that
            // cell fail alike.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle t = java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]);
                return t.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the bootstrap with the lookup, name, type and any extra arguments; at
                // every call in this class arguments[2] is the expected site type, which the
                // checks below compare against.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, so a later
                // invokeExact on it cannot fail on type.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors, LinkageError included, pass through unchanged so callers can store them;
                // other throwables, including the two thrown above, become BootstrapMethodError,
                // which is itself a LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned
            // as is; otherwise IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause if there is one, and otherwise the
            // exception itself, so the lookup detail is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so the Throwable is thrown as is; callers choose
            // RuntimeException for T, so checked exceptions need no declaration.
            throw (T) t;
        }

        /**
         * Thirteen slots, indices 0 to 12, one for each site, handle or bootstrap used above.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
    }
}
