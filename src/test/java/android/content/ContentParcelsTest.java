/*
 * Checks the CREATOR objects of Intent, ShortcutIconResource and PackageStats are instances of
 * Intent$1, Intent$ShortcutIconResource$1 and PackageStats$1, and that content and package values
 * survive a Parcel round trip through their creators. Most checks build a value, pass it through
 * Parcels.roundTrip, and compare it with equals or field by field. ComponentName's static null
 * write and read is exercised on a raw Parcel, which must be rewound before reading.
 */
package android.content;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.pm.FeatureGroupInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The renamed creators are the platform's, and content objects come back equal from a Parcel. */
@RunWith(HostRunner.class)
public class ContentParcelsTest {
    @Test
    public void renamedCreatorsAreWhatThePlatformCreates() {
        assertTrue(Intent.CREATOR instanceof Intent$1);
        assertTrue(Intent.ShortcutIconResource.CREATOR instanceof Intent$ShortcutIconResource$1);
        assertTrue(PackageStats.CREATOR instanceof android.content.pm.PackageStats$1);
        // newArray must return an array of the requested length, here 3.
        assertEquals(3, Intent.CREATOR.newArray(3).length);
    }

    @Test
    public void intentComesBackEqual() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1"));
        intent.setComponent(new ComponentName("com.example", "com.example.Main"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("count", 3);
        intent.putExtra("name", "three");
        Intent back = roundTrip(intent, Intent.CREATOR);
        // filterEquals compares only the fields used to match intents, not extras or flags, so
        // those are checked separately below.
        assertTrue(intent.filterEquals(back));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
        assertEquals(3, back.getIntExtra("count", 0));
        assertEquals("three", back.getStringExtra("name"));
        // toUri(0) puts action, data, component, categories, flags and extras into one string, so
        // equal strings show that nothing those fields carry was lost.
        assertEquals(intent.toUri(0), back.toUri(0));

        // The fields are set directly after the no-argument constructor, and each is checked after
        // the trip.
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "com.example";
        icon.resourceName = "com.example:drawable/icon";
        Intent.ShortcutIconResource iconBack = roundTrip(icon, Intent.ShortcutIconResource.CREATOR);
        assertEquals("com.example", iconBack.packageName);
        assertEquals("com.example:drawable/icon", iconBack.resourceName);

        // Only three of the size fields are set; the others keep their defaults on both sides.
        PackageStats stats = new PackageStats("com.example");
        stats.codeSize = 100;
        stats.dataSize = 200;
        stats.externalCacheSize = 300;
        PackageStats statsBack = roundTrip(stats, PackageStats.CREATOR);
        assertEquals("com.example", statsBack.packageName);
        assertEquals(100, statsBack.codeSize);
        assertEquals(200, statsBack.dataSize);
        assertEquals(300, statsBack.externalCacheSize);
    }

    @Test
    public void componentAndValuesComeBackEqual() {
        // A class name starting with a dot is kept as given, not expanded with the package, as the
        // check on the next line shows.
        ComponentName name = new ComponentName("com.example", ".Main");
        assertEquals(name, roundTrip(name, ComponentName.CREATOR));
        assertEquals(".Main", roundTrip(name, ComponentName.CREATOR).getClassName());
        // A null ComponentName written through the static helper reads back as null, so a missing
        // component survives the parcel.
        Parcel parcel = Parcel.obtain();
        ComponentName.writeToParcel(null, parcel);
        // Rewinds to the start, because writing leaves the position at the end of the data.
        parcel.setDataPosition(0);
        assertNull(ComponentName.readFromParcel(parcel));
        parcel.recycle();

        ContentValues values = new ContentValues();
        values.put("name", "ann");
        values.put("age", 31);
        // putNull keeps the key with a null value, so containsKey is still true after the trip.
        values.putNull("none");
        ContentValues back = roundTrip(values, ContentValues.CREATOR);
        assertEquals(values, back);
        // The blob is added after the first trip, so back has no blob; the byte array is checked
        // through a second trip.
        values.put("blob", new byte[] {1, 2});
        org.junit.Assert.assertArrayEquals(new byte[] {1, 2},
                roundTrip(values, ContentValues.CREATOR).getAsByteArray("blob"));
        assertEquals(Integer.valueOf(31), back.getAsInteger("age"));
        assertTrue(back.containsKey("none"));
    }

    @Test
    public void resultsSyncsFeaturesAndKeySetsComeBack() {
        Uri uri = Uri.parse("content://contacts/people/1");
        assertEquals(uri, roundTrip(new ContentProviderResult(uri), ContentProviderResult.CREATOR).uri);
        // A result built from a count has no uri. count is an Integer object, hence the comparison
        // with Integer.valueOf(4).
        ContentProviderResult counted = roundTrip(new ContentProviderResult(4), ContentProviderResult.CREATOR);
        assertEquals(Integer.valueOf(4), counted.count);
        assertNull(counted.uri);

        Account account = new Account("ann", "com.example");
        SyncInfo sync = roundTrip(new SyncInfo(7, account, "contacts", 1234L), SyncInfo.CREATOR);
        assertEquals(7, sync.authorityId);
        assertEquals(account, sync.account);
        assertEquals("contacts", sync.authority);
        assertEquals(1234L, sync.startTime);

        FeatureGroupInfo group = new FeatureGroupInfo();
        // The two features set different fields, so the checks show that both array entries, and
        // their order, come back.
        group.features = new FeatureInfo[] {new FeatureInfo(), new FeatureInfo()};
        group.features[0].name = "android.hardware.camera";
        group.features[1].reqGlEsVersion = 0x20000;
        FeatureInfo[] features = roundTrip(group, FeatureGroupInfo.CREATOR).features;
        assertEquals(2, features.length);
        assertEquals("android.hardware.camera", features[0].name);
        assertEquals(0x20000, features[1].reqGlEsVersion);

        // A KeySet built on a fresh Binder must still be equal to itself after the trip.
        KeySet keys = new KeySet(new Binder());
        assertEquals(keys, roundTrip(keys, KeySet.CREATOR));
    }
}
