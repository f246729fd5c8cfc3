/*
 * Checks FeedUser objects parsed by Gson in three areas: the order interleaveFeed gives to
 * photo-only and video users, with and without a previous page; how display fields are picked from
 * the primary photo and primary video; and how equals differs from isSameProfile. The helpers
 * build users from single-quoted JSON, which json rewrites into real JSON. The ids helper reduces
 * a result list to user ids, so an order can be compared as a plain list.
 */
package com.mingle.twine.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedUserTest {

    /**
     * Swaps every single quote for a double quote before parsing, so test JSON can sit in Java
     * strings without escapes. A value can therefore never contain an apostrophe. UserTest imports
     * this helper, so it stays static and package-visible.
     */
    static <T> T json(String text, Class<T> type) {
        return new Gson().fromJson(text.replace('\'', '"'), type);
    }

    /**
     * A user whose only media is photo 1, which is also the primary photo. These are the "other"
     * users that the interleaving tests place around video users.
     */
    private static FeedUser photoUser(int id) {
        return json("{'id':" + id + ",'photos':[{'id':1}],'primary_photo':{'id':1}}", FeedUser.class);
    }

    private static FeedUser videoUser(int id) {
        return json("{'id':" + id + ",'photos':[{'id':1}],'primary_photo':{'id':1},"
                + "'videos':[{'id':2}],'primary_video':{'id':2}}", FeedUser.class);
    }

    private static List<Integer> ids(List<FeedUser> users) {
        List<Integer> ids = new ArrayList<>();
        for (FeedUser user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

    /**
     * Copies into a real java.util.ArrayList, because interleaveFeed takes ArrayList arguments.
     * Arrays.asList alone gives a fixed-size list of a different class.
     */
    private static ArrayList<FeedUser> feed(FeedUser... users) {
        return new ArrayList<>(Arrays.asList(users));
    }

    @Test
    public void interleaveFeedPlacesTwoOthersBeforeEachVideoUser() {
        // Worked case: photo users 1, 2 and 3 mixed with video users 11 and 12. With no previous
        // list, the expected result is two photo users, then both video users, then the rest: 1,
        // 2, 11, 12, 3.
        ArrayList<FeedUser> current = feed(photoUser(1), videoUser(11), photoUser(2), videoUser(12), photoUser(3));
        assertEquals(Arrays.asList(1, 2, 11, 12, 3), ids(FeedUser.interleaveFeed(current, null)));

        ArrayList<FeedUser> onlyPhotos = feed(photoUser(1), photoUser(2));
        // assertSame means a list without video users is expected back as the very same object,
        // not a copy.
        assertSame(onlyPhotos, FeedUser.interleaveFeed(onlyPhotos, null));
    }

    @Test
    public void interleaveFeedStartsWithOtherUserWhenPreviousListSaysSo() {
        // The current list is the same as above and only the previous list varies. That decides
        // whether the result opens with one other user (1, 11, 12, 2, 3) or with two (1, 2, 11,
        // 12, 3).
        ArrayList<FeedUser> current = feed(photoUser(1), videoUser(11), photoUser(2), videoUser(12), photoUser(3));
        // previous ends with a video user then a photo user
        assertEquals(Arrays.asList(1, 11, 12, 2, 3), ids(FeedUser.interleaveFeed(current,
                feed(photoUser(5), videoUser(6), photoUser(7)))));
        // tail V, P, P, P: pairs (P, P) then (P, V) set the flag
        assertEquals(Arrays.asList(1, 11, 12, 2, 3), ids(FeedUser.interleaveFeed(current,
                feed(photoUser(4), videoUser(5), photoUser(6), photoUser(7), photoUser(8)))));
        // tail V, P, P: the second pair starts with V and the flag stays unset
        assertEquals(Arrays.asList(1, 2, 11, 12, 3), ids(FeedUser.interleaveFeed(current,
                feed(photoUser(4), photoUser(5), videoUser(6), photoUser(7), photoUser(8)))));
        // a previous list of two entries is not consulted
        assertEquals(Arrays.asList(1, 2, 11, 12, 3), ids(FeedUser.interleaveFeed(current,
                feed(videoUser(6), photoUser(7)))));
    }

    @Test
    public void profileDisplayComesFromPrimaryMedia() {
        // Photo 1 carries medium_profile_url m1 and video 2 carries thumbnail_url t2. Whichever
        // one getPrimaryImageUrl returns shows whether the photo or the video was chosen.
        FeedUser user = json("{'id':3,'inbox_user_id':30,'name':'Ana','year_of_birth':1990,"
                + "'photos':[{'id':1,'medium_profile_url':'m1','caption':'photo'}],'primary_photo_id':1,"
                + "'primary_photo':{'id':1,'caption':'photo'},"
                + "'videos':[{'id':2,'thumbnail_url':'t2','location':'Lima'}],'primary_video_id':2,"
                + "'primary_video':{'id':2,'caption':'video','location':'Lima'},"
                + "'interaction_info':{'positive':true}}", FeedUser.class);

        // The image is expected from the primary photo, but the caption from the primary video, so
        // these two getters favour different media.
        assertEquals("m1", user.getPrimaryImageUrl());
        assertEquals("video", user.getPrimaryMediaCaption());
        assertEquals("Ana", user.getName());
        // Age is expected as the current calendar year minus year_of_birth, with no birthday
        // adjustment, so this assertion holds on any date.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1990, user.getAge());
        assertTrue(user.isInteractionPositive());
        assertFalse(user.isInteractionNegative());
        user.setInteractionNegative(true);
        assertTrue(user.isInteractionNegative());

        // A primary photo id of 0 is expected to count as no primary photo, even though
        // primary_photo is still set. The image then falls back to the video's thumbnail.
        user.setPrimaryPhotoId(0);
        assertEquals("t2", user.getPrimaryImageUrl());
    }

    @Test
    public void displayNameFallsBackFromLocationToVideoToPhotoToGivenName() {
        // Each step removes one source. An empty location string counts as missing. A primary
        // video id of 0 disables the video even though primary_video stays set. A photo with an
        // empty location finally lets the argument through.
        FeedUser user = json("{'location':'Santiago','primary_video_id':2,'primary_video':{'location':'Lima'},"
                + "'primary_photo_id':1,'primary_photo':{'location':'Quito'}}", FeedUser.class);
        assertEquals("Santiago", user.getDisplayName("none"));
        user.setLocation("");
        assertEquals("Lima", user.getDisplayName("none"));
        user.setPrimaryVideoId(0);
        assertEquals("Quito", user.getDisplayName("none"));
        user.setPrimaryPhoto(json("{'location':''}", UserPhoto.class));
        assertEquals("none", user.getDisplayName("none"));
    }

    @Test
    public void equalityAndSameProfile() {
        // The two users differ only in id.
        FeedUser first = json("{'id':1,'inbox_user_id':2,'name':'Ana','location':'Lima','year_of_birth':1990}", FeedUser.class);
        FeedUser second = json("{'id':9,'inbox_user_id':2,'name':'Ana','location':'Lima','year_of_birth':1990}", FeedUser.class);
        // equals is expected to depend on id alone, while isSameProfile ignores id. The HashSet
        // lookup below shows hashCode agrees with equals once the ids match.
        assertNotEquals(first, second);
        assertTrue(first.isSameProfile(second));
        second.setId(1);
        assertEquals(first, second);
        assertTrue(new HashSet<>(Collections.singletonList(first)).contains(second));
        // isSameProfile also compares the positive-interaction flag, so it is false until both
        // users carry the same value.
        second.setInteractionPositive(true);
        assertFalse(first.isSameProfile(second));
        first.setInteractionPositive(true);
        assertTrue(first.isSameProfile(second));
    }
}
