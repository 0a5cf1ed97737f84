/*
 * Receives fingerprint service callbacks (enroll progress, acquisition, authentication success or
 * failure, errors and removals) and turns each into a message posted to the owning
 * FingerprintManager's handler, so the handling runs on that handler's thread. Each public
 * callback calls a static site method. That method links, once, a call site from Robolectric's
 * InvokeDynamicSupport bootstrap to the matching private body, then invokes it exactly. Linked
 * handles and any linkage errors live in the shared Linkage cell array, one slot per site or
 * handle, so every instance reuses them. Construction sets manager and the per-instance data
 * before the constructor site runs.
 */
package android.hardware.fingerprint;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Stub subclass that also exposes per-instance data through ShadowedObject; the manager reference
 * is the only state the message-posting bodies read.
 */
public class FingerprintManager$2 extends IFingerprintServiceReceiver.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; it stays null until $$robo$init
     * runs and is not replaced once set.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Owner whose mHandler receives every posted message; only the one-argument constructor sets
     * it, so the no-argument constructor leaves it null.
     */
    FingerprintManager manager;

    // Original bodies; the public methods reach them through the linked call sites below.
    private void $$robo$$android_hardware_fingerprint_FingerprintManager_2$__constructor__(FingerprintManager manager) {
    }

    /**
     * Calls the empty body directly rather than through the constructor call site.
     */
    private void __constructor__(FingerprintManager manager) {
        $$robo$$android_hardware_fingerprint_FingerprintManager_2$__constructor__(manager);
    }

    /**
     * Order matters: manager is assigned before the data is initialized and before the constructor
     * site runs, so anything reached from those calls already sees the owner.
     */
    FingerprintManager$2(FingerprintManager manager) {
        super();
        this.manager = manager;
        $$robo$init();
        siteConstructor(this, manager);
    }

    /**
     * Like every public callback here, passes all arguments unchanged to a static site method; the
     * work itself is in the matching private body.
     */
    @Override
    public void onEnrollResult(long deviceId, int fingerId, int groupId, int remaining) {
        siteOnEnrollResult(this, deviceId, fingerId, groupId, remaining);
    }

    /**
     * Builds a Fingerprint with a null first argument and groupId passed before fingerId, then
     * posts MSG_ENROLL_RESULT with arg1 = remaining, arg2 = 0 and the Fingerprint as obj; e.g.
     * remaining 3 gives a message whose arg1 is 3.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onEnrollResult(long deviceId, int fingerId, int groupId, int remaining) {
        Fingerprint fp = new Fingerprint(null, groupId, fingerId, deviceId);
        manager.mHandler.obtainMessage(FingerprintManager.MSG_ENROLL_RESULT, remaining, 0,
                fp).sendToTarget();
    }

    @Override
    public void onAcquired(long deviceId, int acquireInfo) {
        siteOnAcquired(this, deviceId, acquireInfo);
    }

    /**
     * deviceId is autoboxed to a Long to fit the message's Object slot, so the handler must unbox
     * it; acquireInfo travels in arg1.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onAcquired(long deviceId, int acquireInfo) {
        manager.mHandler.obtainMessage(FingerprintManager.MSG_ACQUIRED,
                acquireInfo, 0, deviceId).sendToTarget();
    }

    @Override
    public void onAuthenticationSucceeded(long deviceId, Fingerprint fingerprint) {
        siteOnAuthenticationSucceeded(this, deviceId, fingerprint);
    }

    /**
     * Uses the two-argument obtainMessage, so only the Fingerprint reaches the handler and
     * deviceId is not carried.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onAuthenticationSucceeded(long deviceId, Fingerprint fp) {
        manager.mHandler.obtainMessage(FingerprintManager.MSG_AUTHENTICATION_SUCCEEDED,
                fp).sendToTarget();
    }

    @Override // binder call
    public void onAuthenticationFailed(long deviceId) {
        siteOnAuthenticationFailed(this, deviceId);
    }

    /**
     * Posts a bare message carrying only the what code; deviceId is dropped.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onAuthenticationFailed(long deviceId) {
        manager.mHandler.obtainMessage(FingerprintManager.MSG_AUTHENTICATION_FAILED).sendToTarget();
    }

    @Override
    public void onError(long deviceId, int error) {
        siteOnError(this, deviceId, error);
    }

    /**
     * Same layout as onAcquired: error in arg1, 0 in arg2 and the boxed deviceId as obj.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onError(long deviceId, int error) {
        manager.mHandler.obtainMessage(FingerprintManager.MSG_ERROR,
                error, 0, deviceId).sendToTarget();
    }

    @Override
    public void onRemoved(long deviceId, int fingerId, int groupId) {
        siteOnRemoved(this, deviceId, fingerId, groupId);
    }

    /**
     * Uses both int slots: fingerId in arg1, groupId in arg2 and the boxed deviceId as obj; e.g.
     * fingerId 5 and groupId 0 become arg1 5 and arg2 0.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_2$onRemoved(long deviceId, int fingerId, int groupId) {
        manager.mHandler.obtainMessage(FingerprintManager.MSG_REMOVED,
                fingerId, groupId, deviceId).sendToTarget();
    }

    /**
     * Both constructors call this; the null check keeps a value already set by an earlier call, so
     * the initializing site is consulted only while the field is still null.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0. The first caller links a call site by running the bootstrap with the lookup, the
     * name, the site type, the target handle and a trailing 0. A LinkageError from linking is
     * cached in the slot instead, so later calls rethrow it rather than retrying. The invokeExact
     * casts must match the site type (receiver, FingerprintManager) returning void exactly, or the
     * call fails with WrongMethodTypeException. Any throwable from the target is rethrown
     * unchanged through pass.
     */
    private static void siteConstructor(android.hardware.fingerprint.FingerprintManager$2 self, android.hardware.fingerprint.FingerprintManager manager) {
        { Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(0, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (FingerprintManager) manager); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    /**
     * Slot 1, shared by every site except the initializing one; a lookup failure is converted to a
     * LinkageError and cached just like a successful handle.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        { Linkage linked = Linkage.cells.get(1);if(linked == null){try{linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",bootstrapType()), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(1,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(1,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches InvokeDynamicSupport.bootstrap as looked up: lookup, name, site type, target
        // handle and int, returning CallSite.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,(Class<?>[])new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, (Class<?>) String.class, (Class<?>) java.lang.invoke.MethodType.class, (Class<?>) java.lang.invoke.MethodHandle.class, (Class<?>) int.class});
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        // Site types include the receiver as their first parameter. Target types below omit it
        // because findSpecial prepends the receiver class to the handle's type, which then equals
        // this type.
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, FingerprintManager.class});
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch; the handle is cached in slot 2.
     */
    private static java.lang.invoke.MethodHandle constructorTarget() {
        { Linkage linked = Linkage.cells.get(2);if(linked == null){try{linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$__constructor__",constructorTargetType(), FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(2,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(2,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType constructorTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager.class});
    }

    /**
     * Slots 3 and 4; same link-once, invoke-exactly pattern as the constructor site, with the four
     * callback arguments cast to their exact primitive types.
     */
    private static void siteOnEnrollResult(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId, int fingerId, int groupId, int remaining) {
        { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onEnrollResult", onEnrollResultSiteType(), onEnrollResultTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(3, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId, (int) fingerId, (int) groupId, (int) remaining); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodType onEnrollResultSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, long.class, int.class, int.class, int.class});
    }

    /**
     * Yields a handle of type (FingerprintManager$2, long, int, int, int)void, equal to
     * onEnrollResultSiteType, which Linkage.site checks.
     */
    private static java.lang.invoke.MethodHandle onEnrollResultTarget() {
        { Linkage linked = Linkage.cells.get(4);if(linked == null){try{linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onEnrollResult",onEnrollResultTargetType(), FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(4,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(4,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType onEnrollResultTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{long.class, int.class, int.class, int.class});
    }

    /**
     * Slots 5 and 6; shares its site type with onError, since both take a long and an int.
     */
    private static void siteOnAcquired(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId, int acquireInfo) {
        { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAcquired", receiverLongIntSiteType(), onAcquiredTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(5, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId, (int) acquireInfo); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodType receiverLongIntSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, long.class, int.class});
    }

    private static java.lang.invoke.MethodHandle onAcquiredTarget() {
        { Linkage linked = Linkage.cells.get(6);if(linked == null){try{linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onAcquired", longIntTargetType(),FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(6,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(6,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    /**
     * Shared by the onAcquired and onError targets.
     */
    private static java.lang.invoke.MethodType longIntTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{long.class, int.class});
    }

    /**
     * Slots 7 and 8; fp is cast to Fingerprint so the call type matches the site type exactly.
     */
    private static void siteOnAuthenticationSucceeded(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId, android.hardware.fingerprint.Fingerprint fp) {
        { Linkage linked = Linkage.cells.get(7); if (linked == null) { try { linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAuthenticationSucceeded", receiverLongFingerprintSiteType(), onAuthenticationSucceededTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(7, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId, (Fingerprint) fp); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodType receiverLongFingerprintSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, long.class, Fingerprint.class});
    }

    private static java.lang.invoke.MethodHandle onAuthenticationSucceededTarget() {
        { Linkage linked = Linkage.cells.get(8);if(linked == null){try{linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onAuthenticationSucceeded",longFingerprintTargetType(), FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(8,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(8,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType longFingerprintTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{long.class, Fingerprint.class});
    }

    /**
     * Slots 9 and 10.
     */
    private static void siteOnAuthenticationFailed(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId) {
        { Linkage linked = Linkage.cells.get(9); if (linked == null) { try { linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAuthenticationFailed", receiverLongSiteType(), onAuthenticationFailedTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(9, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodType receiverLongSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, long.class});
    }

    private static java.lang.invoke.MethodHandle onAuthenticationFailedTarget() {
        { Linkage linked = Linkage.cells.get(10);if(linked == null){try{linked = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onAuthenticationFailed", longTargetType(),FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(10,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(10,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType longTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{long.class});
    }

    /**
     * Slots 11 and 12; reuses the onAcquired types but links its own site and handle.
     */
    private static void siteOnError(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId, int error) {
        { Linkage linked = Linkage.cells.get(11); if (linked == null) { try { linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onError", receiverLongIntSiteType(), onErrorTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(11, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId, (int) error); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodHandle onErrorTarget() {
        { Linkage linked = Linkage.cells.get(12);if(linked == null){try{linked = Linkage.keep(12, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onError", longIntTargetType(),FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(12,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(12,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    /**
     * Slots 13 and 14.
     */
    private static void siteOnRemoved(android.hardware.fingerprint.FingerprintManager$2 self, long deviceId, int fingerId, int groupId) {
        { Linkage linked = Linkage.cells.get(13); if (linked == null) { try { linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onRemoved", siteOnRemovedType(), onRemovedTarget(), 0), null); } catch (LinkageError e) { linked = Linkage.keep(13, null, e); } } try { ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self, (long) deviceId, (int) fingerId, (int) groupId); return; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    private static java.lang.invoke.MethodType siteOnRemovedType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class, long.class, int.class, int.class});
    }

    private static java.lang.invoke.MethodHandle onRemovedTarget() {
        { Linkage linked = Linkage.cells.get(14);if(linked == null){try{linked = Linkage.keep(14, java.lang.invoke.MethodHandles.lookup().findSpecial(FingerprintManager$2.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_2$onRemoved", onRemovedTargetType(),FingerprintManager$2.class), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(14,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(14,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType onRemovedTargetType() {
        return java.lang.invoke.MethodType.methodType(void.class,(Class<?>[])new Class<?>[]{long.class, int.class, int.class});
    }

    /**
     * Slot 15. Unlike the other sites, it uses bootstrapInit with only lookup, name and type, and
     * it returns the Object that becomes __robo_data__. The cast to Object is required for
     * invokeExact to match the (FingerprintManager$2)Object site type.
     */
    private static java.lang.Object siteInitializing(android.hardware.fingerprint.FingerprintManager$2 self) {
        { Linkage linked = Linkage.cells.get(15); if (linked == null) { try { linked = Linkage.keep(15, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType()), null); } catch (LinkageError e) { linked = Linkage.keep(15, null, e); } } try { return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((FingerprintManager$2) self) ; } catch (Throwable t) { throw Linkage.pass(t); } }
    }

    /**
     * Slot 16, the last of the seventeen cells.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        { Linkage linked = Linkage.cells.get(16);if(linked == null){try{linked = Linkage.keep(16, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",bootstrapInitType()), null);} catch (ReflectiveOperationException e) {linked = Linkage.keep(16,null,Linkage.failure(e)); } catch(LinkageError e) {linked = Linkage.keep(16,null,e); } } return(java.lang.invoke.MethodHandle)linked.get(); }
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,(Class<?>[])new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, (Class<?>) String.class, (Class<?>) java.lang.invoke.MethodType.class});
    }

    private static java.lang.invoke.MethodType initializingSiteType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class,(Class<?>[])new Class<?>[]{FingerprintManager$2.class});
    }

    /**
     * Cell store: each slot publishes its linked call site or handle, or the
     * linkage failure, at most once.
     */
    private static final class Linkage {
        /**
         * Seventeen slots, indexes 0 to 16, each used by exactly one site or handle method above;
         * entries are never cleared, so links and failures last as long as the class.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        /**
         * Callers pass a null error on success and a null value on failure, so only one field is
         * meaningful per cell.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot and the result is read back, so threads that link
         * at the same time all use whichever entry landed first and discard their own.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the same cached error object on every call, so a failed link fails identically
         * each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the site MethodType, since the arguments are lookup, name, type and then any
         * extras.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // A non-CallSite result or a target of a different type raises an exception that
                // the Throwable branch wraps in BootstrapMethodError, a LinkageError that callers
                // cache; Errors from the bootstrap pass through unwrapped.
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapThrowable) {
                throw new java.lang.BootstrapMethodError(bootstrapThrowable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, otherwise it
         * throws BootstrapMethodError. The result is passed through an identity handle for the
         * class in args[2], whose generic invoke converts it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                                != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable bootstrapThrowable) {
                throw new java.lang.BootstrapMethodError(bootstrapThrowable);
            }
        }

        /**
         * Maps reflective failures to linkage errors. A LinkageError cause is returned as is.
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to the errors
         * of matching names, and anything else becomes IncompatibleClassChangeError. E.g. a
         * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException){
                le = new IllegalAccessError(e.getMessage());
            }
            if(e instanceof NoSuchMethodException){
                le = new NoSuchMethodError(e.getMessage());
            }
            if(e instanceof NoSuchFieldException){
                le = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause when present, otherwise the reflective exception itself.
            le.initCause(e.getCause()==null? e : e.getCause());
            return le;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping: T is erased, so the cast is
         * unchecked and the same object is thrown. The declared RuntimeException return lets
         * callers write throw pass(t), so Java treats that path as ending.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Sets up only the per-instance data; manager stays null and the constructor site is not run.
     */
    public FingerprintManager$2() {
        $$robo$init();
    }
}
