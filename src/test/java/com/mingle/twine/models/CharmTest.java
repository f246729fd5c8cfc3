/*
 * Checks Charm against FeedUser JSON parsed by FeedUserTest.json. updateFromUser copies the name
 * and takes the large photo URL when its flag is true and the medium one when false, and falls
 * back to the primary video's thumbnail when the photo has no URLs. equals compares ids,
 * isContentEqual compares name and summary but not message, and isSummaryEqual is false for null.
 */
package com.mingle.twine.models;

import static com.mingle.twine.models.FeedUserTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharmTest {

    private static final String USER = "{'name':'Ana','primary_photo':{'large_profile_url':'L','medium_profile_url':'M'},"
            + "'primary_video':{'thumbnail_url':'T'}}";

    @Test
    public void updateFromUserTakesNameAndPrimaryPhoto() {
        Charm charm = json("{'id':4,'name':'old','profile_photo_url':'x','user_verified':true}", Charm.class);
        FeedUser user = json(USER, FeedUser.class);

        charm.updateFromUser(user, true);
        assertEquals("Ana", charm.getName());
        assertEquals("L", charm.getProfilePhotoUrl());
        // user_verified from the charm's own JSON is kept through the update.
        assertTrue(charm.isUserVerified());

        // Resetting to "x" makes the next assertion show that the medium URL was written.
        charm.setProfilePhotoUrl("x");
        charm.updateFromUser(user, false);
        assertEquals("M", charm.getProfilePhotoUrl());
    }

    @Test
    public void updateFromUserAgainKeepsTheUrlAndSkipsAnEmptyPhoto() {
        Charm charm = json("{'profile_photo_url':'L'}", Charm.class);
        charm.updateFromUser(json(USER, FeedUser.class), true);
        assertEquals("L", charm.getProfilePhotoUrl());

        // A primary photo with no URLs, so only the video thumbnail is left to use.
        charm.updateFromUser(json("{'primary_photo':{},'primary_video':{'thumbnail_url':'T'}}", FeedUser.class), true);
        assertEquals("T", charm.getProfilePhotoUrl());
    }

    @Test
    public void contentSummaryAndIdEquality() {
        Charm first = json("{'id':1,'name':'Ana','summary_message':'hi','message':'a'}", Charm.class);
        Charm second = json("{'id':2,'name':'Ana','summary_message':'hi','message':'b'}", Charm.class);
        // Different ids and messages but the same name and summary: content equal, yet not equal.
        assertTrue(first.isContentEqual(second));
        assertFalse(first.equals(second));
        // With the same id and a changed summary, equals now holds while the summary and content
        // comparisons fail.
        second.setId(1);
        second.setSummaryMessage("bye");
        assertTrue(first.equals(second));
        assertFalse(first.isSummaryEqual(second));
        assertFalse(first.isContentEqual(second));
        assertFalse(first.isSummaryEqual(null));
    }
}
