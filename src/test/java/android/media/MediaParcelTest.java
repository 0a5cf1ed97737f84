/*
 * Rebuilds a MediaDescription, three kinds of Rating and two VolumePolicy values through their
 * CREATORs and checks each field or equality. It also pins MediaDescription.CREATOR to the
 * anonymous class MediaDescription$1.
 */
package android.media;

import static local.sdk23.host.Parcels.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Media descriptions, ratings and volume policies come back whole through their creators. */
@RunWith(HostRunner.class)
public class MediaParcelTest {
    @Test
    public void mediaDescriptionsThroughTheProjectsCreator() {
        // The CREATOR field must hold an instance of the anonymous class $1, not some other
        // creator.
        assertTrue(MediaDescription.CREATOR instanceof MediaDescription$1);
        Bundle extras = new Bundle();
        extras.putInt("track", 4);
        MediaDescription description = new MediaDescription.Builder().setMediaId("song-4")
                .setTitle("Song").setSubtitle("Artist").setMediaUri(Uri.parse("http://example.com/4.mp3"))
                .setExtras(extras).build();

        // The description carries a media id, title, subtitle, URI and an extras bundle, so each
        // kind of field crosses the parcel.
        MediaDescription copy = roundTrip(description, MediaDescription.CREATOR);

        assertEquals("song-4", copy.getMediaId());
        assertEquals("Song", copy.getTitle().toString());
        assertEquals("Artist", copy.getSubtitle().toString());
        // No description was set, so the copy must return null for it.
        assertNull(copy.getDescription());
        assertEquals(Uri.parse("http://example.com/4.mp3"), copy.getMediaUri());
        // The extras bundle comes back with its int entry readable under the same key.
        assertEquals(4, copy.getExtras().getInt("track"));
        // newArray(2) must return an array of length 2.
        assertEquals(2, MediaDescription.CREATOR.newArray(2).length);
    }

    @Test
    public void ratingsKeepTheirStyleAndValue() {
        // A 5-star rating of 3.5 checks that a fractional star value and its style both survive.
        Rating stars = roundTrip(Rating.newStarRating(Rating.RATING_5_STARS, 3.5f), Rating.CREATOR);
        assertEquals(Rating.RATING_5_STARS, stars.getRatingStyle());
        assertEquals(3.5f, stars.getStarRating(), 0f);
        Rating thumb = roundTrip(Rating.newThumbRating(true), Rating.CREATOR);
        assertEquals(Rating.RATING_THUMB_UP_DOWN, thumb.getRatingStyle());
        assertTrue(thumb.isThumbUp());
        // An unrated heart rating must still report unrated after the round trip.
        assertEquals(false, roundTrip(Rating.newUnratedRating(Rating.RATING_HEART), Rating.CREATOR).isRated());
    }

    @Test
    public void volumePoliciesKeepEachFieldInItsPlace() {
        VolumePolicy policy = new VolumePolicy(true, false, true, 400);
        assertEquals(policy, roundTrip(policy, VolumePolicy.CREATOR));
        // The second policy inverts every boolean of the first and uses 0 instead of 400, so each
        // field is checked in both states.
        VolumePolicy other = new VolumePolicy(false, true, false, 0);
        assertEquals(other, roundTrip(other, VolumePolicy.CREATOR));
    }
}
