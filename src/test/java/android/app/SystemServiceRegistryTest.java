/*
 * Checks that SystemServiceRegistry's fetchers build the expected manager for each service name,
 * and that getSystemServiceName maps each manager class back to that name. Before every test, a
 * dynamic proxy is installed as ServiceManager.sServiceManager. It answers getService with a fresh
 * local Binder and records each requested name in lookedUp, so tests can check which binder a
 * fetcher asked for. Setting noBinders makes every lookup return null instead. Static fetchers are
 * reached through getSystemService with a null context. Cached fetchers are reached by calling
 * createService on a new ContextImpl directly.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.hardware.SerialManager;
import android.hardware.usb.UsbManager;
import android.location.CountryDetector;
import android.location.LocationManager;
import android.media.midi.MidiManager;
import android.media.tv.TvInputManager;
import android.net.NetworkPolicyManager;
import android.os.Binder;
import android.os.DropBoxManager;
import android.os.IServiceManager;
import android.os.ServiceManager;
import android.os.UserManager;
import android.service.persistentdata.PersistentDataBlockManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The registry's fetchers make each manager from the binder registered under its service name,
 * and the registry gives each manager class that name.
 */
@RunWith(HostRunner.class)
public class SystemServiceRegistryTest {
    /**
     * Names passed to getService, in call order. JUnit makes a new test object for each test
     * method, so each test starts with an empty list.
     */
    private final List<String> lookedUp = new ArrayList<>();
    /**
     * When true, the double answers getService with null, as if no service were registered. It is
     * false by default, so binders are returned.
     */
    private boolean noBinders;

    @Before
    public void serviceManagerDouble() {
        // Installs the double in ServiceManager's static field, so service lookups made later in
        // the test go through the handler below.
        ServiceManager.sServiceManager = (IServiceManager) Proxy.newProxyInstance(
                IServiceManager.class.getClassLoader(), new Class<?>[] {IServiceManager.class},
                (proxy, method, args) -> {
                    // Every other IServiceManager method returns null without being recorded.
                    if (!method.getName().equals("getService")) return null;
                    lookedUp.add((String) args[0]);
                    if (noBinders) return null;
                    Binder binder = new Binder();
                    // A null owner means queryLocalInterface finds no local object for this
                    // binder, so a manager built on it gets the binder as a remote one.
                    binder.attachInterface(null, "remote");
                    return binder;
                });
    }

    @Test
    public void staticFetchersGiveTheirManagers() {
        // Each row pairs a service name with the class its static fetcher must return.
        Object[][] services = {
                {"jobscheduler", JobScheduler.class},
                {"persistent_data_block", PersistentDataBlockManager.class},
                {"country_detector", CountryDetector.class},
                {"dropbox", DropBoxManager.class},
                {"tv_input", TvInputManager.class}};
        for (Object[] service : services) {
            String name = (String) service[0];
            Class<?> type = (Class<?>) service[1];
            // A null context is passed, so these fetchers must build their manager without one.
            // The name doubles as the assertion message, to identify the failing row.
            assertTrue(name, type.isInstance(SystemServiceRegistry.getSystemService(null, name)));
            assertEquals(name, SystemServiceRegistry.getSystemServiceName(type));
        }
        // An unregistered name yields null rather than an exception.
        assertNull(SystemServiceRegistry.getSystemService(null, "no_such_service"));
    }

    @Test
    public void cachedFetchersWrapTheBinderOfTheirName() {
        Object[][] services = {
                {"location", LocationManager.class},
                {"netpolicy", NetworkPolicyManager.class},
                {"serial", SerialManager.class},
                {"usagestats", UsageStatsManager.class},
                {"usb", UsbManager.class},
                {"user", UserManager.class},
                {"appops", AppOpsManager.class},
                {"midi", MidiManager.class}};
        for (Object[] service : services) {
            String name = (String) service[0];
            Class<?> type = (Class<?>) service[1];
            // Cleared per row, so the check below sees only this fetcher's lookups.
            lookedUp.clear();
            // createService is called directly rather than through getSystemService, so each
            // fetcher builds its manager, and does its lookup, within this row.
            Object manager = ((SystemServiceRegistry.CachedServiceFetcher<?>)
                    SystemServiceRegistry.SYSTEM_SERVICE_FETCHERS.get(name)).createService(new ContextImpl());
            assertTrue(name, type.isInstance(manager));
            // Exactly one getService call, for the fetcher's own name. For example, the "usb" row
            // must ask only for "usb".
            assertEquals(Arrays.asList(name), lookedUp);
            assertEquals(name, SystemServiceRegistry.getSystemServiceName(type));
        }
    }

    @Test
    public void noPersistentDataBlockManagerWithoutItsService() {
        // From here on the double returns null for every lookup, while still recording the name.
        noBinders = true;
        // With no binder behind the name, the static fetcher's createService returns null instead
        // of a manager.
        assertNull(((SystemServiceRegistry.StaticServiceFetcher<?>)
                SystemServiceRegistry.SYSTEM_SERVICE_FETCHERS.get("persistent_data_block")).createService());
        // The single recorded name shows the fetcher did ask for its service before returning
        // null.
        assertEquals(Arrays.asList("persistent_data_block"), lookedUp);
    }
}
