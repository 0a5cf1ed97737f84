/*
 * Sends notifications, with their actions and remote inputs, standalone actions, remote inputs and
 * jobs through Parcels.roundTrip with each type's CREATOR. The fields read back from each copy
 * must match what was set, and each CREATOR's newArray must return an array of the requested
 * length.
 */
package android.app;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.os.PersistableBundle;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Notifications, their actions and remote inputs, and jobs come back whole through their creators. */
@RunWith(HostRunner.class)
public class ParcelledAppObjectsTest {
    @Test
    public void notificationsWithActionsAndRemoteInputs() {
        RemoteInput reply = new RemoteInput.Builder("reply").setLabel("Reply")
                .setChoices(new CharSequence[] {"Yes", "No"}).build();
        // Uses the icon, ticker text and when time of 1000 that the copy is checked against.
        Notification notification = new Notification(android.R.drawable.stat_notify_chat, "New mail", 1_000);
        notification.number = 3;
        notification.extras.putString(Notification.EXTRA_TITLE, "Inbox");
        // Only the first action carries a remote input, so the copy's second action must report
        // none.
        notification.actions = new Notification.Action[] {
                new Notification.Action.Builder(1, "Reply", null).addRemoteInput(reply).build(),
                new Notification.Action.Builder(2, "Archive", null).build()};

        Notification copy = roundTrip(notification, Notification.CREATOR);

        assertEquals("New mail", copy.tickerText.toString());
        assertEquals(1_000, copy.when);
        assertEquals(3, copy.number);
        assertEquals("Inbox", copy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, copy.actions.length);
        assertEquals("Archive", copy.actions[1].title.toString());
        // An action without remote inputs reads back as null rather than as an empty array.
        assertNull(copy.actions[1].getRemoteInputs());
        RemoteInput input = copy.actions[0].getRemoteInputs()[0];
        assertEquals("reply", input.getResultKey());
        assertEquals("Reply", input.getLabel().toString());
        // The choices survive in order, as CharSequences.
        assertArrayEquals(new CharSequence[] {"Yes", "No"}, input.getChoices());
        assertEquals(2, Notification.CREATOR.newArray(2).length);
    }

    @Test
    public void actionsAndRemoteInputsOnTheirOwn() {
        Notification.Action action = new Notification.Action.Builder(5, "Open", null).build();
        assertEquals("Open", roundTrip(action, Notification.Action.CREATOR).title.toString());
        // Each roundTrip call makes a separate copy from the same action.
        assertEquals(5, roundTrip(action, Notification.Action.CREATOR).icon);

        RemoteInput free = new RemoteInput.Builder("note").setAllowFreeFormInput(true).build();
        RemoteInput copy = roundTrip(free, RemoteInput.CREATOR);
        assertEquals("note", copy.getResultKey());
        // An input built without choices reads back with null choices.
        assertNull(copy.getChoices());
        assertEquals(true, copy.getAllowFreeFormInput());
        assertEquals(0, RemoteInput.CREATOR.newArray(0).length);
    }

    @Test
    public void jobs() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("account", "me@example.com");
        // The interval is one hour in milliseconds, 3,600,000, and the extras are a
        // PersistableBundle with one string.
        JobInfo job = new JobInfo.Builder(42, new ComponentName("com.example", "com.example.SyncService"))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).setRequiresCharging(true)
                .setPeriodic(3_600_000).setExtras(extras).build();

        JobInfo copy = roundTrip(job, JobInfo.CREATOR);

        assertEquals(42, copy.getId());
        // The service component is compared by value with a freshly built ComponentName.
        assertEquals(new ComponentName("com.example", "com.example.SyncService"), copy.getService());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, copy.getNetworkType());
        assertEquals(true, copy.isRequireCharging());
        assertEquals(true, copy.isPeriodic());
        assertEquals(3_600_000, copy.getIntervalMillis());
        assertEquals("me@example.com", copy.getExtras().getString("account"));
        assertEquals(3, JobInfo.CREATOR.newArray(3).length);
    }
}
