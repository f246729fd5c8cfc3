/*
 * Checks User objects parsed from server-style JSON: plain fields, account state read from status
 * strings and timestamps, counters and id sets, the bucket labels for analytics, the rule of one
 * random-reward discount, and the fallback from primary photo to primary video. Timestamps come
 * from the at helper, relative to the current time, so expiry checks hold whenever the test runs.
 * The json helper is shared with FeedUserTest.
 */
package com.mingle.twine.models;

import static com.mingle.twine.models.FeedUserTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * Formats the current time plus offsetMillis in the default time zone, so a negative offset
     * gives a past time.
     */
    private static String at(long offsetMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /**
     * Pattern for power-account and created_at values in these tests.
     */
    private static final String POWER = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /** The server's form: the offset with a colon, which Android's ZZZZZ reads. */
    private static final String SERVER = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * Pattern with milliseconds and a Z offset, used for the unlock-until fields.
     */
    private static final String UNLOCK = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * One day in milliseconds. This margin keeps future and past times well clear of the moment
     * the check reads the clock.
     */
    private static final long DAY = 86_400_000L;

    @Test
    public void parsesServerJson() {
        User user = json("{'id':7,'name':'Ana','gender':'female','looking_for':'both','credits':12,"
                + "'is_verified':true,'looking_for_countries':['CL'],'inbox_user_id':70,"
                + "'photos':[{'id':1,'small_profile_url':'s1','large_profile_url':'l1','photo_status':'approved'}],"
                + "'primary_photo_id':1}", User.class);
        assertEquals(7, user.getId());
        assertEquals("Ana", user.getName());
        assertTrue(user.isVerified());
        assertEquals(12, user.getCredits());
        assertEquals("approved", user.getPhotos().get(0).getPhotoStatus());
        // photo_status and the large profile URL are both read from the first photo entry.
        assertEquals("l1", UserPhoto.getLargeProfileUrlOrEmpty(user.getPhotos().get(0)));
        // Expected true for gender female with looking_for both.
        assertTrue(user.isFemaleSeekingMales());
    }

    @Test
    public void accountState() {
        // The user starts BANNED, with channel visibility power_account_only and no power-account
        // date. So the power account reads as expired and the channel as hidden.
        User user = json("{'user_status':'BANNED','channel_setting':{'visibility':'power_account_only'}}", User.class);
        assertTrue(user.isBanned());
        assertFalse(user.isScammed());
        assertTrue(user.isPowerAccountExpired());
        assertFalse(user.isChannelVisible());

        // A power account active one more day, written in the server's colon form, is not expired
        // and makes the power_account_only channel visible. A time one second past, or text that
        // does not parse, counts as expired.
        user.setPowerAccountActiveUntil(at(DAY, SERVER));
        assertFalse(user.isPowerAccountExpired());
        assertTrue(user.isChannelVisible());
        user.setPowerAccountActiveUntil(at(-1000, POWER));
        assertTrue(user.isPowerAccountExpired());
        user.setPowerAccountActiveUntil("not a date");
        assertTrue(user.isPowerAccountExpired());

        user.setNextPowerAccountRenewableTimeUtc(at(DAY, POWER));
        assertTrue(user.isNextPowerAccountRenewableInFuture());
        user.setNextPowerAccountRenewableTimeUtc(at(-1000, POWER));
        assertFalse(user.isNextPowerAccountRenewableInFuture());

        user.setUnlockedFansUntil(at(DAY, UNLOCK));
        assertTrue(user.isFansUnlocked());
        user.setUnlockedFansUntil(at(-1000, UNLOCK));
        assertFalse(user.isFansUnlocked());
        assertFalse(user.isViewedMeUnlocked());
        // Viewed-me unlocking reads its own field, unlocked_viewed_me_until, which the fans setter
        // above never touched. Visibility ALL_USERS shows the channel with no power account at
        // all.
        assertTrue(json("{'unlocked_viewed_me_until':'" + at(DAY, UNLOCK) + "'}", User.class).isViewedMeUnlocked());
        assertTrue(json("{'channel_setting':{'visibility':'ALL_USERS'}}", User.class).isChannelVisible());
    }

    @Test
    public void counters() {
        User user = new User();
        // Say-hi counts are kept per id and summed: 2 plus 3 gives 5, and an id never added reads
        // 0.
        assertEquals(0, user.getSayHiCount(5));
        user.addSayHiCount(5, 2);
        user.addSayHiCount(5, 3);
        assertEquals(5, user.getSayHiCount(5));
        // Flag ids and match ids behave as sets, so adding the same id twice keeps one entry.
        user.addFlagId(8);
        user.addFlagId(8);
        assertTrue(user.hasFlagId(8));
        assertEquals(1, user.getFlagIds().size());
        assertFalse(user.hasMatchId(9));
        user.addMatchId(9);
        user.addMatchId(9);
        assertEquals(1, user.getMatchIds().size());
        // Negative credits read back as 0 whether set through setCredits or parsed by Gson. Gson
        // fills fields directly without calling setters.
        user.setCredits(-4);
        assertEquals(0, user.getCredits());
        assertEquals(0, json("{'credits':-3}", User.class).getCredits());
    }

    @Test
    public void analyticsBucketEdges() {
        User user = new User();
        // Values at each bucket edge. 0 has its own bucket; 20 is the top of 1-20 and 21 starts
        // 21-50; 2000 is the top of 1001-2000 and 2001 falls into >2000.
        int[] credits = {0, 1, 20, 21, 2000, 2001};
        String[] ranges = {"0", "1-20", "1-20", "21-50", "1001-2000", ">2000"};
        for (int i = 0; i < credits.length; i++) {
            user.setCredits(credits[i]);
            assertEquals(ranges[i], user.getCreditsRange());
        }
        // Ages in days at bucket edges, each moved one more minute into the past. For example, 4
        // days and a minute ago gives 4-7, and 8 days and a minute ago gives 8-14. Partial days
        // are therefore not rounded up, and no value lands exactly on a boundary.
        int[] days = {3, 4, 7, 8, 90, 91};
        String[] ages = {"0-3", "4-7", "4-7", "8-14", "60-90", ">90"};
        for (int i = 0; i < days.length; i++) {
            user.setCreatedAt(at(-days[i] * DAY - 60_000, POWER));
            assertEquals(ages[i], user.getAccountAgeRange());
        }
    }

    @Test
    public void discountsKeepOneRandomReward() {
        User user = new User();
        // Only a reward whose reward_type is random_reward is kept. Another type and null are
        // ignored. A second random reward neither replaces nor joins the first, as assertSame
        // shows.
        DiscountReward first = json("{'reward_type':'random_reward','type':'credits'}", DiscountReward.class);
        user.addRandomRewardDiscount(json("{'reward_type':'other','type':'credits'}", DiscountReward.class));
        user.addRandomRewardDiscount(null);
        assertNull(user.getRandomRewardDiscount());
        assertFalse(user.hasDiscount());
        user.addRandomRewardDiscount(first);
        assertTrue(user.hasDiscount());
        user.addRandomRewardDiscount(json("{'reward_type':'random_reward','type':'credits'}", DiscountReward.class));
        assertSame(first, user.getRandomRewardDiscount());
        assertEquals(1, user.getDiscounts().size());
        assertEquals(1, user.getDiscountsByType("credits").size());
        // A null type matches no discount and gives an empty list rather than failing.
        assertEquals(0, user.getDiscountsByType(null).size());
    }

    @Test
    public void primaryMediaFallsFromPhotoToVideo() {
        // Primary photo 1 has an empty small_profile_url, so getPrimaryMediaUrl is expected to
        // give the primary video's url, v2. With the video id cleared, it gives an empty string
        // rather than null.
        User user = json("{'photos':[{'id':1,'small_profile_url':''},{'id':3}],'primary_photo_id':1,"
                + "'videos':[{'id':2,'url':'v2'}],'primary_video_id':2}", User.class);
        assertTrue(user.hasPrimaryMedia());
        assertEquals("v2", user.getPrimaryMediaUrl());
        assertEquals(2, user.getPhotoCount());
        assertEquals(1, user.getVideoCount());
        user.setPrimaryVideoId(0);
        assertEquals("", user.getPrimaryMediaUrl());
        assertEquals("", UserPhoto.getMediumProfileUrlOrEmpty(null));
        // Photo 3 has no URLs at all. The OrEmpty helpers turn a missing URL, or a null photo,
        // into an empty string.
        assertEquals("", UserPhoto.getSmallProfileUrlOrEmpty(user.getPhotos().get(1)));
        // A fresh User has neither a primary photo nor a primary video.
        assertFalse(new User().hasPrimaryMedia());
    }
}
