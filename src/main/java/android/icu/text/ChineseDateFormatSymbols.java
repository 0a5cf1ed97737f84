/*
 * Supplies Chinese-calendar date format symbols, adding to the inherited symbols a two-entry table
 * of leap-month markers that getLeapMonth reads. Each constructor and method passes this and its
 * arguments to a static invoke helper, which links a call site through
 * InvokeDynamicSupport.bootstrap on first use and then calls its target with invokeExact. The
 * target reaches the matching private $$robo$$ body. Call sites, bootstrap handles and direct
 * handles to the bodies are cached in the shared static Linkage.cells array, one slot per item,
 * and a link failure is stored and rethrown on every later call. Each constructor runs the
 * superclass constructor, then $$robo$init to create __robo_data__, and only then dispatches its
 * own body.
 */
package android.icu.text;

import android.icu.impl.CalendarData;
import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Symbols for Chinese date format.
 */
@Deprecated
public class ChineseDateFormatSymbols extends DateFormatSymbols implements ShadowedObject {

    /**
     * Per-instance object returned by the bootstrapInit call site; $$robo$init sets it and
     * $$robo$getData exposes it. It is transient, so serialization leaves it out.
     */
    public transient Object __robo_data__;

    static long serialVersionUID = 6827816119783952890L;

    /**
     * Array of strings used to denote a leap month.
     * The first element is empty; the second is taken from the first leap month pattern.
     */
    String[] isLeapMonth;

    // Original bodies; the public members dispatch to them through Robolectric's invokedynamic bootstrap.

    @Deprecated
    private void $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__() {}

    @Deprecated
    private void $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(Locale locale) {}

    @Deprecated
    private void $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(ULocale locale) {}

    @Deprecated
    private void $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(Calendar cal, Locale locale) {}

    @Deprecated
    private void $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(Calendar cal, ULocale locale) {}

    @Deprecated
    private final String $$robo$$android_icu_text_ChineseDateFormatSymbols$getLeapMonth(int leap) {
        // Index 0 gives the empty marker and index 1 the leap marker; any other index throws
        // ArrayIndexOutOfBoundsException, and if the table was never built this throws
        // NullPointerException.
        return isLeapMonth[leap];
    }

    @Deprecated
    private final void $$robo$$android_icu_text_ChineseDateFormatSymbols$initializeData(ULocale loc,
            CalendarData calData) {
        // The superclass fills the inherited patterns first; initializeIsLeapMonth reads
        // leapMonthPatterns, so swapping these two calls would build the table before the patterns
        // are set.
        super.initializeData(loc, calData);
        initializeIsLeapMonth();
    }

    private final void $$robo$$android_icu_text_ChineseDateFormatSymbols$initializeData(DateFormatSymbols dfs) {
        super.initializeData(dfs);
        if (dfs instanceof ChineseDateFormatSymbols) {
            // Shares the source's array rather than copying it, so both objects see the same two
            // entries; the code here only ever replaces the field and never writes into an
            // existing table.
            isLeapMonth = ((ChineseDateFormatSymbols) dfs).isLeapMonth;
        } else {
            // A plain DateFormatSymbols has no leap table, so one is built from whatever
            // leapMonthPatterns holds after the super call.
            initializeIsLeapMonth();
        }
    }

    private final void $$robo$$android_icu_text_ChineseDateFormatSymbols$initializeIsLeapMonth() {
        isLeapMonth = new String[2];
        isLeapMonth[0] = "";
        // Removes every "{0}" placeholder from the first leap-month pattern, so a pattern "a{0}b"
        // yields "ab". With no patterns the marker is empty, and both entries are then equal.
        isLeapMonth[1] = leapMonthPatterns != null ? leapMonthPatterns[0].replace("{0}", "") : "";
    }

    /**
     * Forwards to the private body with the same parameters; the other __constructor__ overloads
     * follow the same pattern.
     */
    private void __constructor__() {
        $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__();
    }

    // Uses the default FORMAT locale.
    @Deprecated
    public ChineseDateFormatSymbols() {
        // Delegates to the ULocale constructor, which has already run $$robo$init and the ULocale
        // body dispatch before the next two lines run.
        this(ULocale.getDefault(ULocale.Category.FORMAT));
        // __robo_data__ was set during the delegated constructor, so this call creates data only
        // if that left it null.
        $$robo$init();
        invokeDefaultConstructor(this);
    }

    private static void invokeDefaultConstructor(ChineseDateFormatSymbols self) {
        // Slot 0 holds the call site for the no-argument body. The null check is unsynchronized,
        // so two threads may both link, but keep stores only the first result and both threads use
        // it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name, the call-site type with only the
                // receiver, the direct handle to the body and a trailing int 0, in the order
                // bootstrapType declares.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", selfType(),
                        defaultConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Link failures are cached too, so every later construction rethrows the same
                // error without retrying. This also catches a LinkageError that bootstrapMethod or
                // defaultConstructorHandle rethrow from their own slots.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to equal the call-site type exactly; self is
        // declared as ChineseDateFormatSymbols, so the call matches selfType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Rethrows whatever the body or target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapMethod() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which every call site in
        // this class shares except the initializing one.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the cached error, so a bootstrap that failed to resolve fails every caller in
        // the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters: lookup, method name, call-site type, target handle and a trailing int;
        // the bootstrap returns a CallSite.
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType selfType() {
        // Shared by the no-argument constructor site and the initializeIsLeapMonth site, since
        // both return void and take only the receiver.
        Class<?>[] parameters = { ChineseDateFormatSymbols.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle defaultConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds directly to the private body and
                // prepends the receiver, giving (ChineseDateFormatSymbols)void, the same as
                // selfType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__", noArgsType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        // Reused for the no-argument constructor body and for initializeIsLeapMonth.
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(void.class, parameters);
    }

    private void __constructor__(Locale locale) {
        $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(locale);
    }

    // Creates a ChineseDateFormatSymbols object for the given locale.
    @Deprecated
    public ChineseDateFormatSymbols(Locale locale) {
        // The superclass loads symbols for ChineseCalendar; the java.util.Locale is first
        // converted to a ULocale.
        super(ChineseCalendar.class, ULocale.forLocale(locale));
        $$robo$init();
        invokeLocaleConstructor(this, locale);
    }

    private static void invokeLocaleConstructor(ChineseDateFormatSymbols self, Locale locale) {
        // Slots 3 and 4 mirror slots 0 and 2 for the Locale overload; each member has its own
        // call-site slot and handle slot.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", selfLocaleType(),
                        localeConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, locale);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfLocaleType() {
        Class<?>[] parameters = { ChineseDateFormatSymbols.class, Locale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle localeConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__", localeType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType localeType() {
        Class<?>[] parameters = { Locale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private void __constructor__(ULocale locale) {
        $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(locale);
    }

    // Creates a ChineseDateFormatSymbols object for the given locale.
    @Deprecated
    public ChineseDateFormatSymbols(ULocale locale) {
        super(ChineseCalendar.class, locale);
        $$robo$init();
        invokeULocaleConstructor(this, locale);
    }

    private static void invokeULocaleConstructor(ChineseDateFormatSymbols self, ULocale locale) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", selfULocaleType(),
                        uLocaleConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, locale);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfULocaleType() {
        Class<?>[] parameters = { ChineseDateFormatSymbols.class, ULocale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle uLocaleConstructorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__", uLocaleType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType uLocaleType() {
        Class<?>[] parameters = { ULocale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private void __constructor__(Calendar cal, Locale locale) {
        $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(cal, locale);
    }

    // Creates a ChineseDateFormatSymbols object with the given
    // calendar and locale.
    @Deprecated
    public ChineseDateFormatSymbols(Calendar cal, Locale locale) {
        // Symbols are loaded for the runtime class of cal, so another calendar type yields that
        // calendar's symbols; a null cal throws NullPointerException before any dispatch.
        super(cal.getClass(), locale);
        $$robo$init();
        invokeCalendarLocaleConstructor(this, cal, locale);
    }

    private static void invokeCalendarLocaleConstructor(ChineseDateFormatSymbols self, Calendar calendar, Locale locale) {
        // Slots 7 and 8 serve this overload; the site type carries Calendar and Locale after the
        // receiver.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__",
                        selfCalendarLocaleType(), calendarLocaleConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, calendar, locale);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfCalendarLocaleType() {
        Class<?>[] parameters = { ChineseDateFormatSymbols.class, Calendar.class, Locale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle calendarLocaleConstructorHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__", calendarLocaleType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType calendarLocaleType() {
        Class<?>[] parameters = { Calendar.class, Locale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private void __constructor__(Calendar cal, ULocale loc) {
        $$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__(cal, loc);
    }

    // Creates a ChineseDateFormatSymbols object with the given
    // calendar and locale.
    @Deprecated
    public ChineseDateFormatSymbols(Calendar cal, ULocale loc) {
        // As in the Locale overload, the runtime class of cal selects the symbols, and slots 9 and
        // 10 handle dispatch.
        super(cal.getClass(), loc);
        $$robo$init();
        invokeCalendarULocaleConstructor(this, cal, loc);
    }

    private static void invokeCalendarULocaleConstructor(ChineseDateFormatSymbols self, Calendar calendar, ULocale locale) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__",
                        selfCalendarULocaleType(), calendarULocaleConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, calendar, locale);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfCalendarULocaleType() {
        Class<?>[] parameters = { ChineseDateFormatSymbols.class, Calendar.class, ULocale.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle calendarULocaleConstructorHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$__constructor__", calendarULocaleType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType calendarULocaleType() {
        Class<?>[] parameters = { Calendar.class, ULocale.class };
        return MethodType.methodType(void.class, parameters);
    }

    @Deprecated
    public String getLeapMonth(int monthIndex) {
        return invokeGetLeapMonth(this, monthIndex);
    }

    private static String invokeGetLeapMonth(ChineseDateFormatSymbols self, int monthIndex) {
        // Slot 11 holds the getLeapMonth call site and slot 12 the handle to its body.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "getLeapMonth", selfIntType(),
                        getLeapMonthHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // The String cast fixes the symbolic return type that invokeExact must match, making
            // the call type (ChineseDateFormatSymbols,int)String, equal to selfIntType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(self, monthIndex);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfIntType() {
        Class<?>[] parameters = new Class<?>[] { ChineseDateFormatSymbols.class, int.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle getLeapMonthHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$getLeapMonth", intType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intType() {
        // intType, with the receiver that findSpecial prepends, equals selfIntType, which site
        // checks against the linked target's type.
        Class<?>[] parameters = new Class<?>[] { int.class };
        return MethodType.methodType(String.class, parameters);
    }

    @Override
    @Deprecated
    protected void initializeData(ULocale desiredLocale, CalendarData calData) {
        // Overrides the superclass hook; the body runs the superclass version and then rebuilds
        // the leap table.
        invokeInitializeData(this, desiredLocale, calData);
    }

    private static void invokeInitializeData(ChineseDateFormatSymbols self, ULocale desiredLocale, CalendarData calData) {
        // Slots 13 and 14 serve this overload; the site is named after the public method, while
        // the handle names the private body.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "initializeData",
                        selfULocaleDataType(), initializeDataHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, desiredLocale, calData);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfULocaleDataType() {
        Class<?>[] parameters = new Class<?>[] { ChineseDateFormatSymbols.class, ULocale.class, CalendarData.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle initializeDataHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$initializeData", uLocaleDataType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType uLocaleDataType() {
        Class<?>[] parameters = new Class<?>[] { ULocale.class, CalendarData.class };
        return MethodType.methodType(void.class, parameters);
    }

    @Override
    void initializeData(DateFormatSymbols dfs) {
        // Package-private override; the call site in slot 15 reaches the body through the handle
        // in slot 16.
        invokeInitializeDataFromSymbols(this, dfs);
    }

    private static void invokeInitializeDataFromSymbols(ChineseDateFormatSymbols self, DateFormatSymbols symbols) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "initializeData", selfDfsType(),
                        initializeDataFromSymbolsHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, symbols);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType selfDfsType() {
        Class<?>[] parameters = new Class<?>[] { ChineseDateFormatSymbols.class, DateFormatSymbols.class };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle initializeDataFromSymbolsHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$initializeData", dfsType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dfsType() {
        Class<?>[] parameters = new Class<?>[] { DateFormatSymbols.class };
        return MethodType.methodType(void.class, parameters);
    }

    private void initializeIsLeapMonth() {
        // Even this private helper goes through a call site, in slots 17 and 18, rather than
        // calling its body directly.
        invokeInitializeIsLeapMonth(this);
    }

    private static void invokeInitializeIsLeapMonth(ChineseDateFormatSymbols self) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "initializeIsLeapMonth", selfType(),
                        initializeIsLeapMonthHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initializeIsLeapMonthHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        MethodHandles.lookup().findSpecial(ChineseDateFormatSymbols.class,
                        "$$robo$$android_icu_text_ChineseDateFormatSymbols$initializeIsLeapMonth", noArgsType(),
                        ChineseDateFormatSymbols.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(18, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    @Override
    protected void $$robo$init() {
        // The guard makes repeat calls harmless: the no-argument constructor reaches this method
        // twice, and only the first call creates data.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object invokeInitializing(ChineseDateFormatSymbols self) {
        // Slot 19 uses a different bootstrap, bootstrapInit, given only the lookup, name and type;
        // the site type is (ChineseDateFormatSymbols)Object and no target handle is passed.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(bootstrapInitMethod(), MethodHandles.lookup(), "initializing", selfObjectType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            // The Object cast keeps the exact call type equal to selfObjectType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitMethod() {
        // Slot 20 caches the handle to InvokeDynamicSupport.bootstrapInit; failures are converted
        // and cached as for slot 1.
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(20, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        // Three-argument bootstrap shape, with no target handle and no trailing int.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType selfObjectType() {
        Class<?>[] parameters = { ChineseDateFormatSymbols.class };
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell per call site or handle.
    private static final class Linkage {
        /**
         * Twenty-one slots, 0 to 20, each used by exactly one helper above; a slot stays null
         * until it is first linked and is never replaced afterward.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        /**
         * Callers store either a value with a null error or a null value with an error; get
         * returns value only when error is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first thread to finish win; a losing thread
            // discards its own result and returns the stored one, so all callers share one entry
            // per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same error instance is thrown on every call for this slot.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0] is the lookup, [1] the name and [2] the expected call-site type;
                // any further entries are passed to the bootstrap unchanged.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type; a site requested as
                // (ChineseDateFormatSymbols,int)String fails here if the bootstrap returned a
                // target typed (ChineseDateFormatSymbols,int)Object.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. ClassCastException and WrongMethodTypeException
                // are not Errors, so they fall to the next clause and become a
                // BootstrapMethodError, which is a LinkageError the callers cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, and its first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke adapts the bootstrap result to the identity handle for the class in
                // arguments[2], so a result of the wrong type fails with ClassCastException, which
                // is then wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // This is the default for other reflective failures. The checks below run in order and
            // the last match wins; for example, a NoSuchMethodException from findSpecial becomes a
            // NoSuchMethodError.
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
            // Keeps the underlying cause when there is one, and otherwise the exception itself, so
            // the stack trace leads back to the reflective failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable is thrown as it is. The RuntimeException
            // return type only lets callers write throw Linkage.pass(...); the method never
            // returns normally.
            throw (T) thrown;
        }
    }
}
