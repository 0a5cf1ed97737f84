/*
 * Checks that a notification ranking map written to a Parcel and read back through
 * RankingMap.CREATOR keeps the key order of its ranking update.
 */
package android.service.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Ranking maps come back through the project's creator with their ranking update. */
@RunWith(HostRunner.class)
public class RankingMapTest {
    @Test
    public void rankingMapsThroughTheProjectsCreator() {
        // Confirms that CREATOR is the expected creator class before it is used below.
        assertTrue(NotificationListenerService.RankingMap.CREATOR instanceof NotificationListenerService$RankingMap$1);
        NotificationListenerService.RankingMap map = new NotificationListenerService.RankingMap(
                new NotificationRankingUpdate(new String[] {"b", "a"}, new String[0], new Bundle(), 0));
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so that the creator reads from the first byte written.
        parcel.setDataPosition(0);

        NotificationListenerService.RankingMap copy = NotificationListenerService.RankingMap.CREATOR.createFromParcel(parcel);

        assertArrayEquals(new String[] {"b", "a"}, copy.getOrderedKeys());
        parcel.recycle();
    }
}
