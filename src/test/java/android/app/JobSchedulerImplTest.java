/*
 * Puts JobSchedulerImpl over a dynamic proxy standing in for IJobScheduler. The proxy logs each
 * call as its method name plus its arguments, then throws RemoteException when serviceDown is set.
 * Otherwise it returns RESULT_SUCCESS for schedule and the pending list for getAllPendingJobs. The
 * tests compare what the scheduler returns, and the logged calls, in the working case and in the
 * failing one.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.RemoteException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** JobSchedulerImpl hands the caller's requests to its IJobScheduler binder and its answers back. */
@RunWith(HostRunner.class)
public class JobSchedulerImplTest {
    private final List<List<Object>> calls = new ArrayList<>();
    private final List<JobInfo> pending = new ArrayList<>();
    /**
     * Must be set before the calls are made. The proxy still logs each call before throwing.
     */
    private boolean serviceDown;

    private JobScheduler scheduler() {
        IJobScheduler service = (IJobScheduler) Proxy.newProxyInstance(
                IJobScheduler.class.getClassLoader(), new Class<?>[] {IJobScheduler.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
                    if (args != null) call.addAll(Arrays.asList(args));
                    calls.add(call);
                    if (serviceDown) throw new RemoteException();
                    if (method.getName().equals("schedule")) return JobScheduler.RESULT_SUCCESS;
                    // cancel and cancelAll get null, which their void signatures ignore.
                    return method.getName().equals("getAllPendingJobs") ? pending : null;
                });
        return new JobSchedulerImpl(service);
    }

    private static JobInfo job(int id) {
        return new JobInfo.Builder(id, new ComponentName("com.example", "com.example.SyncService"))
                .setOverrideDeadline(60_000).build();
    }

    @Test
    public void requestsReachTheServiceAndItsAnswersComeBack() {
        JobScheduler scheduler = scheduler();
        JobInfo first = job(7);
        JobInfo second = job(8);
        // The pending list is filled before the calls, and the proxy returns this same list.
        pending.add(second);

        assertEquals(JobScheduler.RESULT_SUCCESS, scheduler.schedule(first));
        assertEquals(JobScheduler.RESULT_SUCCESS, scheduler.schedule(second));
        scheduler.cancel(7);
        // Checks identity: the service's list is handed back as it is.
        assertSame(pending, scheduler.getAllPendingJobs());
        scheduler.cancelAll();

        // The int id is logged as a boxed 7, and a call with no arguments logs only its name.
        assertEquals(Arrays.asList(Arrays.asList("schedule", first), Arrays.asList("schedule", second),
                Arrays.asList("cancel", 7), Arrays.asList("getAllPendingJobs"),
                Arrays.asList("cancelAll")), calls);
    }

    @Test
    public void aServiceFailureGivesTheFailureResults() {
        serviceDown = true;
        JobScheduler scheduler = scheduler();

        // A RemoteException turns into RESULT_FAILURE for schedule and null for getAllPendingJobs.
        // cancel and cancelAll complete without throwing.
        assertEquals(JobScheduler.RESULT_FAILURE, scheduler.schedule(job(1)));
        assertNull(scheduler.getAllPendingJobs());
        scheduler.cancel(1);
        scheduler.cancelAll();
        // Each of the four requests reached the service once before failing.
        assertEquals(4, calls.size());
    }
}
