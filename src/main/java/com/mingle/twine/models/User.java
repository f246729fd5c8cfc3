/*
 * Holds one user's account and profile data, with JSON keys taken from the snake_case field names
 * or from @SerializedName for Gson, behind plain getters and setters plus a set of derived checks.
 * Time-limited rights (power account, fans and viewed-me unlocks, renewal time) are kept as
 * timestamp strings and compared with the current clock on every call, so their results can change
 * with no setter being called. The primary photo and video are found by matching primary_photo_id
 * and primary_video_id against the photo and video lists, where zero means none. The say-hi map
 * and the flag, match and discount lists start out null and are created when first written, so
 * readers must handle null.
 */
package com.mingle.twine.models;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;
import com.mingle.global.utils.date.DateUtils;
import com.mingle.twine.models.response.VerificationResult;
import com.mingle.twine.utils.DateUtils2;
import com.mingle.twine.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements Serializable, so for Java serialization to succeed, any field type added here must
 * itself be serializable or be marked transient.
 */
public class User implements Serializable {
    /**
     * Gender values that isFemaleSeekingMales compares case-insensitively against gender and
     * looking_for.
     */
    public static final String BOTH = "both";
    public static final String FEMALE = "female";
    public static final String MALE = "male";

    /**
     * Status values that isBanned and isScammed match case-insensitively against user_status.
     */
    public static final String USER_BANNED_STATUS = "banned";
    public static final String USER_NEW_USER_STATUS = "new_user";
    public static final String USER_SCAMMED_STATUS = "scammed";

    public static final int MAX_AGE = 99;
    public static final int MIN_AGE = 13;

    public static final int MAX_USERNAME_LENGTH = 30;
    public static final int MIN_USERNAME_LENGTH = 3;


    public String google_user_id;
    private String device_id;
    private String main_device_id;
    private int id;
    private String name;
    private String fbuser_id;
    private Integer looking_for_min_age;
    private Integer looking_for_max_age;
    private Boolean looking_globally;
    private int year_of_birth;
    private int unread_viewed_me_count;
    private int unread_fans_count;
    private int unread_charms_count;
    private int lucky_point;
    @SerializedName("is_verified")
    private boolean verified;

    @SerializedName("test_mode_enabled")
    private boolean testModeEnabled;

    private Boolean invite_friend_bonus_claimed;
    private boolean fans_feature_enabled;

    private boolean feed_search_hidden;
    private Boolean viewed_me_feature_enabled;
    private ArrayList<String> looking_for_countries;
    private ArrayList<Label> labels;
    private int[] label_ids;
    private String location;
    private String gender;
    private int[] blocked_user_ids;
    private int[] remined_user_ids;
    private int credits;
    private String country_code;
    private String religion_seriousness;
    private Integer looking_for_distance;
    private String user_status;
    private String main_auth_token;
    private String next_lucky_spin_time_utc;
    private ArrayList<Integer> matchIds;
    private ArrayList<Integer> flagIds;
    private String branchio_url;
    private Boolean upload_video_bonus_claimed;
    private Boolean review_bonus_claimed;
    @SerializedName("sample_photo_url")
    private String samplePhotoUrl;
    @SerializedName("verification_result")
    private VerificationResult verificationResult;
    private ArrayList<UserPhoto> photos;
    // cached say-hi count per user id
    private ArrayMap<Integer, Integer> sayHiCountMap;
    @SerializedName("screen_view_tracking")
    private ScreenViewTracking screenViewTracking;
    @SerializedName("language_preference")
    private String languagePreference;
    private CreditProduct default_rich_package;
    private UserSetting user_setting;
    private ChannelSettings channel_setting;
    private ArrayList<UserVideo> videos;
    /**
     * Zero means no primary photo; hasPrimaryPhoto and getPrimaryMediaUrl treat it that way.
     */
    private int primary_photo_id;
    private String about_you;

    /**
     * Expiry timestamps read by isFansUnlocked and isViewedMeUnlocked with a pattern that includes
     * milliseconds.
     */
    private String unlocked_fans_until;
    private String unlocked_viewed_me_until;
    /**
     * Zero means no primary video, which is the same convention as primary_photo_id.
     */
    private int primary_video_id;

    /**
     * Starts true for an object built through the constructor; setLoadSaleEventCampaign is the
     * only method here that changes it.
     */
    @SerializedName("load_campaign")
    private boolean loadSaleEventCampaign = true;

    @SerializedName("campaign")
    private SaleEventCampaign saleEventCampaign;

    @SerializedName("next_survey_rewardable_time_utc")
    private String nextSurveyRewardableTimeUtc;

    @SerializedName("next_video_rewardable_time_utc")
    private String nextVideoRewardableTimeUtc;

    private String ethnicity;
    private String looking_for;
    private int inbox_user_id;
    private String occupation;
    private String education;
    private ArrayList<String> ispeak_languages;
    /**
     * Parsed on each isPowerAccountExpired call with a pattern that has no milliseconds, unlike
     * the unlock timestamps.
     */
    private String power_account_active_until;
    private String next_power_account_renewable_time_utc;
    private String religion;
    private String created_at;
    private String auth_token;
    private String email;
    /**
     * Can hold discounts of several types. addRandomRewardDiscount adds at most one random_reward
     * entry, but setDiscounts replaces the whole list without checking.
     */
    private ArrayList<DiscountReward> discounts;

    @SerializedName("feed_ignore_limited_countries")
    private boolean feedIgnoreLimitedCountries;

    @SerializedName("photo_setting")
    private PhotoSetting photoSetting;

    private ABTest ab_test;

    private boolean can_logout;

    /**
     * Linear scan that returns the first non-null photo whose id equals primary_photo_id. Returns
     * null when the list is null or nothing matches, for example id 5 with photos 3 and 4.
     */
    private UserPhoto getPrimaryPhoto() {
        if (photos != null) {
            for (UserPhoto photo : photos) {
                if (photo != null && photo.getId() == primary_photo_id) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getPrimaryPhoto, over videos and primary_video_id.
     */
    private UserVideo getPrimaryVideo() {
        if (videos != null) {
            for (UserVideo video : videos) {
                if (video != null && video.getId() == primary_video_id) {
                    return video;
                }
            }
        }
        return null;
    }

    public PhotoSetting getPhotoSetting() {
        return photoSetting;
    }

    public void setPhotoSetting(PhotoSetting photoSetting) {
        this.photoSetting = photoSetting;
    }

    public void setUnlockedViewedMeUntil(String unlockedViewedMeUntil) {
        this.unlocked_viewed_me_until = unlockedViewedMeUntil;
    }

    public String getGender() {
        return gender;
    }

    public int getYearOfBirth() {
        return year_of_birth;
    }

    public void setIspeakLanguages(ArrayList<String> mIspeakLanguages) {
        this.ispeak_languages = mIspeakLanguages;
    }

    public String getGoogleUserId() {
        return google_user_id;
    }

    /**
     * True when either primary id is non-zero, even if no matching photo or video is in the lists.
     * getPrimaryMediaUrl is the method that checks for a usable URL.
     */
    public boolean hasPrimaryMedia() {
        return hasPrimaryPhoto() || hasPrimaryVideo();
    }

    public void setLabelIds(int[] labelIds) {
        this.label_ids = labelIds;
    }

    public int getId() {
        return id;
    }

    public boolean hasPrimaryPhoto() {
        return primary_photo_id != 0;
    }

    public void setLabels(ArrayList<Label> labels) {
        this.labels = labels;
    }

    public int getInboxUserId() {
        return inbox_user_id;
    }

    /**
     * Looks only for a random_reward discount, so a list that holds only other types gives false.
     */
    public boolean hasDiscount() {
        return getRandomRewardDiscount() != null;
    }

    public void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    public ArrayList<String> getIspeakLanguages() {
        return ispeak_languages;
    }

    public boolean hasPrimaryVideo() {
        return primary_video_id != 0;
    }

    public void setLoadSaleEventCampaign(boolean loadSaleEventCampaign) {
        this.loadSaleEventCampaign = loadSaleEventCampaign;
    }

    public int[] getLabelIds() {
        return label_ids;
    }

    /**
     * A null user_status gives false, because the constant is the receiver of equalsIgnoreCase.
     */
    public boolean isBanned() {
        return USER_BANNED_STATUS.equalsIgnoreCase(user_status);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ArrayList<Label> getLabels() {
        return labels;
    }

    /**
     * Visible when visibility is all_users in any case, or when it is power_account_only and the
     * power account has not expired. A null channel setting or null visibility gives false, and
     * the short-circuit order keeps isPowerAccountOnlyChannel from being reached with a null
     * channel_setting.
     */
    public boolean isChannelVisible() {

        return this.channel_setting != null
                && channel_setting.getVisibility() != null &&
                (channel_setting.getVisibility().equalsIgnoreCase("all_users") ||
                        (!isPowerAccountExpired() && isPowerAccountOnlyChannel()));
    }

    public void setLookingFor(String lookingFor) {
        this.looking_for = lookingFor;
    }

    public String getLanguagePreference() {
        return languagePreference;
    }

    /**
     * Dereferences channel_setting directly, so callers must make sure it is set, as
     * isChannelVisible does.
     */
    public boolean isPowerAccountOnlyChannel() {
        return channel_setting.getVisibility() != null &&
                channel_setting.getVisibility().equalsIgnoreCase("power_account_only");
    }

    public void setLookingForCountries(ArrayList<String> lookingForCountries) {
        this.looking_for_countries = lookingForCountries;
    }

    public String getLocation() {
        return location;
    }

    public boolean isFansFeatureEnabled() {
        return this.fans_feature_enabled;
    }

    public void setLookingForDistance(Integer mDistance) {
        this.looking_for_distance = mDistance;
    }

    public String getLookingFor() {
        return looking_for;
    }

    public boolean isFeedIgnoreLimitedCountries() {
        return feedIgnoreLimitedCountries;
    }

    public void setLookingForMaxAge(Integer mMaxAge) {
        this.looking_for_max_age = mMaxAge;
    }

    public ArrayList<String> getLookingForCountries() {
        return looking_for_countries;
    }

    public boolean isFeedSearchHidden() {
        return feed_search_hidden;
    }

    public void setLookingForMinAge(Integer mMinAge) {
        this.looking_for_min_age = mMinAge;
    }

    public Integer getLookingForDistance() {
        return looking_for_distance;
    }

    /**
     * Requires gender female and looking_for male or both, all compared case-insensitively. For
     * example, Female with BOTH gives true, and female with female gives false.
     */
    public boolean isFemaleSeekingMales() {
        return FEMALE.equalsIgnoreCase(getGender())
                && (MALE.equalsIgnoreCase(getLookingFor()) || BOTH.equalsIgnoreCase(getLookingFor()));
    }

    public void setLookingGlobally(Boolean mGlobal) {
        this.looking_globally = mGlobal;
    }

    public Integer getLookingForMaxAge() {
        return looking_for_max_age;
    }

    /**
     * A null list gives false. The int argument is boxed, so contains compares by Integer value.
     */
    public boolean hasFlagId(int flagId) {
        if (flagIds != null) {
            return flagIds.contains(flagId);
        } else {
            return false;
        }
    }

    public void setLuckyPoint(int luckyPoint) {
        this.lucky_point = luckyPoint;
    }

    public Integer getLookingForMinAge() {
        return looking_for_min_age;
    }

    public Boolean getInviteFriendBonusClaimed() {
        return invite_friend_bonus_claimed;
    }

    public void setMainAuthToken(String mainAuthToken) {
        this.main_auth_token = mainAuthToken;
    }

    public Boolean getLookingGlobally() {
        return looking_globally;
    }

    public boolean isLoadSaleEventCampaign() {
        return loadSaleEventCampaign;
    }

    public void setMainDeviceId(String mainDeviceId) {
        this.main_device_id = mainDeviceId;
    }

    public int getLuckyPoint() {
        return lucky_point;
    }

    public boolean hasMatchId(int matchId) {
        if (matchIds != null) {
            return matchIds.contains(matchId);
        } else {
            return false;
        }
    }

    public void setMatchIds(ArrayList<Integer> matchIds) {
        this.matchIds = matchIds;
    }


    public String getMainAuthToken() {
        return main_auth_token;
    }

    /**
     * Expired unless the active-until date parses and is now or later.
     */
    public boolean isPowerAccountExpired() {
        // Starts as expired; only a date that parses and is not before now changes the result.
        boolean expired = true;
        if (power_account_active_until != null) {
            Date activeUntil = DateUtils.parseDate(power_account_active_until, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            if (activeUntil != null) {
                Date now = new Date();
                // After-or-equal, so a timestamp equal to the current millisecond still counts as
                // active.
                if (activeUntil.after(now) || activeUntil.equals(now)) {
                    expired = false;
                }
            }
        }
        return expired;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getMainDeviceId() {
        return main_device_id;
    }

    public Boolean getReviewBonusClaimed() {
        return review_bonus_claimed;
    }

    public void setNextSurveyRewardableTimeUtc(String nextSurveyRewardableTimeUtc) {
        this.nextSurveyRewardableTimeUtc = nextSurveyRewardableTimeUtc;
    }

    public ArrayList<Integer> getMatchIds() {
        return matchIds;
    }

    /**
     * Case-insensitive like isBanned; a null status gives false.
     */
    public boolean isScammed() {
        return USER_SCAMMED_STATUS.equalsIgnoreCase(user_status);
    }

    public void setNextVideoRewardableTimeUtc(String nextVideoRewardableTimeUtc) {
        this.nextVideoRewardableTimeUtc = nextVideoRewardableTimeUtc;
    }

    public String getName() {
        return name;
    }


    /**
     * Strictly after now, so a time equal to now gives false. Null, empty or unparsed strings also
     * give false.
     */
    public boolean isNextPowerAccountRenewableInFuture() {
        if (!TextUtils.isEmpty(next_power_account_renewable_time_utc)) {
            Date nextPowerAccountRenewableDate = DateUtils.parseDate(next_power_account_renewable_time_utc, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            if (nextPowerAccountRenewableDate != null) {
                Date now = new Date();
                return nextPowerAccountRenewableDate.after(now);
            }
        }

        return false;
    }

    public void setNextLuckySpinTimeUtc(String next_lucky_spin_time_utc) {
        this.next_lucky_spin_time_utc = next_lucky_spin_time_utc;
    }

    public String getNextSurveyRewardableTimeUtc() {
        return nextSurveyRewardableTimeUtc;
    }

    public boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public void setNextPowerAccountRenewableTimeUtc(String nextPowerAccountRenewableTimeUtc) {
        this.next_power_account_renewable_time_utc = nextPowerAccountRenewableTimeUtc;
    }

    public String getNextVideoRewardableTimeUtc() {
        return nextVideoRewardableTimeUtc;
    }

    /**
     * Empty, null or unparsed expiry gives false. The comparison is strict, so an expiry equal to
     * now already counts as locked.
     */
    public boolean isFansUnlocked() {
        if (TextUtils.isEmpty(unlocked_fans_until)) {
            return false;
        }
        /** check if the expiry is later than now**/
        Date expiryDate = DateUtils.parseDate(unlocked_fans_until, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date now = new Date();
        return expiryDate != null && now.before(expiryDate);
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getNextLuckySpinTimeUtc() {
        return next_lucky_spin_time_utc;
    }

    /**
     * Same logic and date pattern as isFansUnlocked, applied to unlocked_viewed_me_until.
     */
    public boolean isViewedMeUnlocked() {
        if (TextUtils.isEmpty(unlocked_viewed_me_until)) {
            return false;
        }
        /** check if the expiry is later than now**/
        Date expiryDate = DateUtils.parseDate(unlocked_viewed_me_until, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        Date now = new Date();
        return expiryDate != null && now.before(expiryDate);
    }

    public void setPhotos(ArrayList<UserPhoto> photos) {
        this.photos = photos;
    }

    public String getNextPowerAccountRenewableTimeUtc() {
        return next_power_account_renewable_time_utc;
    }

    public String getOccupation() {
        return occupation;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setPowerAccountActiveUntil(String powerAccountActiveUntil) {
        this.power_account_active_until = powerAccountActiveUntil;
    }

    /**
     * Adds to the running total for userId and creates the map on first use. For example, counts 2
     * then 3 for user 7 leave 5. A negative count lowers the total, nothing is clamped, and an int
     * sum past Integer.MAX_VALUE wraps around.
     */
    public void addSayHiCount(int userId, int count) {
        if (sayHiCountMap == null) {
            sayHiCountMap = new ArrayMap<>();
        }
        if (sayHiCountMap.containsKey(userId)) {
            int oldCount = sayHiCountMap.get(userId);
            sayHiCountMap.put(userId, oldCount + count);
        } else {
            sayHiCountMap.put(userId, count);
        }
    }

    public void setPrimaryPhotoId(int primaryPhotoId) {
        this.primary_photo_id = primaryPhotoId;
    }

    /**
     * Creates the list on first use and skips ids already present, so the list holds no
     * duplicates; the contains check is a linear scan.
     */
    public void addFlagId(int userId) {
        if (flagIds == null) {
            flagIds = new ArrayList<>();
        }
        if (!flagIds.contains(userId)) {
            flagIds.add(userId);
        }
    }

    public ArrayList<UserPhoto> getPhotos() {
        return photos;
    }

    public String getAboutYou() {
        return about_you;
    }

    public void setPrimaryVideoId(int primaryVideoId) {
        this.primary_video_id = primaryVideoId;
    }

    /**
     * Same create-and-dedupe pattern as addFlagId, applied to matchIds.
     */
    public void addMatchId(int matchId) {
        if (matchIds == null) {
            matchIds = new ArrayList<>();
        }
        if (!matchIds.contains(matchId)) {
            matchIds.add(matchId);
        }
    }

    public String getPowerAccountActiveUntil() {
        return power_account_active_until;
    }

    public void setAboutYou(String about_you) {
        this.about_you = about_you;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    /**
     * Accepts only a non-null reward whose reward type is exactly random_reward (case-sensitive),
     * and only while no random_reward is already in the list. Any other reward is ignored without
     * notice.
     */
    public void addRandomRewardDiscount(DiscountReward discountReward) {
        if (discountReward != null
                && "random_reward".equals(discountReward.getRewardType())
                && getRandomRewardDiscount() == null) {

            if (discounts == null) {
                discounts = new ArrayList<>();
            }
            discounts.add(discountReward);
        }
    }

    public int getPrimaryPhotoId() {
        return primary_photo_id;
    }

    public String getAuthToken() {
        return auth_token;
    }

    public void setAuthToken(String authToken) {
        this.auth_token = authToken;
    }

    public void setReligionSeriousness(String religionSeriousness) {
        this.religion_seriousness = religionSeriousness;
    }

    public int getPrimaryVideoId() {
        return primary_video_id;
    }

    public int[] getBlockedUserIds() {
        return blocked_user_ids;
    }

    public void setBlockedUserIds(int[] blockedUserIds) {
        this.blocked_user_ids = blockedUserIds;
    }

    /**
     * Returns the first entry whose getRewardType is random_reward, or null for a null or empty
     * list. getDiscountsByType filters on getType instead, which is a different property.
     */
    public DiscountReward getRandomRewardDiscount() {
        if (!CollectionUtils.isEmpty(discounts)) {
            for (DiscountReward discount : discounts) {
                if ("random_reward".equals(discount.getRewardType())) {
                    return discount;
                }
            }
        }
        return null;
    }

    public void setBranchioUrl(String branchioUrl) {
        this.branchio_url = branchioUrl;
    }

    public void setReviewBonusClaimed(Boolean reviewBonusClaimed) {
        this.review_bonus_claimed = reviewBonusClaimed;
    }

    public void setRemindedUserIds(int[] remindUserIds) {
        this.remined_user_ids = remindUserIds;
    }

    public int[] getRemindedUserIds() {
        return remined_user_ids;
    }

    public ABTest getAbTest() {
        return ab_test;
    }

    public void setAbTest(ABTest abTest) {
        this.ab_test = abTest;
    }

    public String getReligion() {
        return religion;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setCanLogout(Boolean canLogout) {
        this.can_logout = canLogout;
    }

    public void setSaleEventCampaign(SaleEventCampaign saleEventCampaign) {
        this.saleEventCampaign = saleEventCampaign;
    }

    public SaleEventCampaign getSaleEventCampaign() {
        return saleEventCampaign;
    }

    public String getReligionSeriousness() {
        return religion_seriousness;
    }

    public void setChannelSettings(ChannelSettings channelSetting) {
        this.channel_setting = channelSetting;
    }

    public void setSamplePhotoUrl(String samplePhotoUrl) {
        this.samplePhotoUrl = samplePhotoUrl;
    }

    public ChannelSettings getChannelSettings() {
        return channel_setting;
    }

    public void setCountryCode(String countryCode) {
        this.country_code = countryCode;
    }

    public ArrayMap<Integer, Integer> getSayHiCountMap() {
        return sayHiCountMap;
    }

    public void setSayHiCountMap(ArrayMap<Integer, Integer> sayHiCountMap) {
        this.sayHiCountMap = sayHiCountMap;
    }

    public void setCreatedAt(String createdAt) {
        this.created_at = createdAt;
    }

    public void setScreenViewTracking(ScreenViewTracking screenViewTracking) {
        this.screenViewTracking = screenViewTracking;
    }

    public String getBranchioUrl() {
        return branchio_url;
    }

    public String getSamplePhotoUrl() {
        return samplePhotoUrl;
    }

    public void setCredits(int credits) {
        /**
         * Negative credits are stored as zero
         **/
        if (credits < 0) {
            this.credits = 0;
        } else {
            this.credits = credits;
        }
    }

    public void setTestModeEnabled(boolean testModeEnabled) {
        this.testModeEnabled = testModeEnabled;
    }

    public boolean isCanLogout() {
        return can_logout;
    }

    /**
     * When no map exists yet, creates an empty one and returns 0. After that, getSayHiCountMap
     * returns an empty map instead of null. An id with no entry also gives 0.
     */
    public int getSayHiCount(int userId) {

        if (sayHiCountMap == null) {
            sayHiCountMap = new ArrayMap<>();
            return 0;
        }
        Integer count = sayHiCountMap.get(userId);
        return count == null ? 0 : count;
    }

    public void setDefaultRichPackage(CreditProduct defaultRichPackage) {
        this.default_rich_package = defaultRichPackage;
    }

    public void setUnlockedFansUntil(String unlockedFansUntil) {
        this.unlocked_fans_until = unlockedFansUntil;
    }

    public void setDeviceId(String deviceId) {
        this.device_id = deviceId;
    }

    public void setUnreadCharmsCount(int unreadCharmsCount) {
        this.unread_charms_count = unreadCharmsCount;
    }

    /**
     * Buckets are inclusive at the top: 20 maps to 1-20, 21 to 21-50, 2000 to 1001-2000 and 2001
     * to >2000. It reads the field directly, so a stored negative value falls into "0" without the
     * write-back that getCredits does.
     */
    public String getCreditsRange() {
        if (credits <= 0) {
            return "0";
        } else if (credits <= 20) {
            return "1-20";
        } else if (credits <= 50) {
            return "21-50";
        } else if (credits <= 100) {
            return "51-100";
        } else if (credits <= 200) {
            return "101-200";
        } else if (credits <= 500) {
            return "201-500";
        } else if (credits <= 1000) {
            return "501-1000";
        } else if (credits <= 2000) {
            return "1001-2000";
        } else {
            return ">2000";
        }
    }

    public ScreenViewTracking getScreenViewTracking() {
        return screenViewTracking;
    }

    public void setDiscounts(ArrayList<DiscountReward> discounts) {
        this.discounts = discounts;
    }

    public String getCountryCode() {
        return country_code;
    }

    /**
     * Prefers the small URL of the primary photo. It falls back to the primary video's URL when
     * the photo id is zero or no non-empty small URL resolves (for example, photo id 5 is not in
     * photos). Returns an empty string, never null, when neither gives a URL. Each branch scans
     * its list twice.
     */
    public String getPrimaryMediaUrl() {
        if (getPrimaryPhotoId() != 0
                && !TextUtils.isEmpty(UserPhoto.getSmallProfileUrlOrEmpty(getPrimaryPhoto()))) {
            return UserPhoto.getSmallProfileUrlOrEmpty(getPrimaryPhoto());
        } else if (getPrimaryVideoId() != 0
                && !TextUtils.isEmpty(UserVideo.getUrlOrEmpty(getPrimaryVideo()))) {
            return UserVideo.getUrlOrEmpty(getPrimaryVideo());
        } else {
            return "";
        }
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setUnreadFansCount(int unreadFansCount) {
        this.unread_fans_count = unreadFansCount;
    }

    public String getCreatedAt() {
        return created_at;
    }

    /**
     * Null-safe size that also counts any null entries in the list.
     */
    public int getPhotoCount() {
        return photos != null ? photos.size() : 0;
    }


    public void setEmail(String email) {
        this.email = email;
    }

    public void setUnreadViewedMeCount(int unreadViewedMeCount) {
        this.unread_viewed_me_count = unreadViewedMeCount;
    }

    /**
     * Clamps a negative value to zero and stores it, which covers values that reached the field
     * without going through setCredits.
     */
    public int getCredits() {
        if (credits < 0) {
            credits = 0;
        }
        return credits;
    }

    public int getVideoCount() {
        return videos != null ? videos.size() : 0;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public Boolean getUploadVideoBonusClaimed() {
        return upload_video_bonus_claimed;
    }

    public void setUploadVideoBonusClaimed(Boolean uploadVideoBonusClaimed) {
        this.upload_video_bonus_claimed = uploadVideoBonusClaimed;
    }

    /**
     * Buckets the value from DateUtils2.daysSince(created_at), inclusive at the top: 3 maps to
     * 0-3, 4 to 4-7, 31 to 30-60 and 91 to >90. Any result of 3 or below, negatives included,
     * falls into 0-3.
     */
    public String getAccountAgeRange() {

        int days = DateUtils2.daysSince(created_at);
        if (days <= 3) {
            return "0-3";
        } else if (days <= 7) {
            return "4-7";
        } else if (days <= 14) {
            return "8-14";
        } else if (days <= 30) {
            return "15-30";
        } else if (days <= 60) {
            return "30-60";
        } else if (days <= 90) {
            return "60-90";
        } else {
            return ">90";
        }

    }

    public String getUnlockedFansUntil() {
        return unlocked_fans_until;
    }

    public void setFansFeatureEnabled(boolean fansFeatureEnabled) {
        this.fans_feature_enabled = fansFeatureEnabled;
    }

    public void setUserSetting(UserSetting userSetting) {
        this.user_setting = userSetting;
    }

    public CreditProduct getDefaultRichPackage() {
        return default_rich_package;
    }

    public String getUnlockedViewedMeUntil() {
        return unlocked_viewed_me_until;
    }

    public void setFbuserId(String fbuserId) {
        this.fbuser_id = fbuserId;
    }

    public void setUserStatus(String userStatus) {
        this.user_status = userStatus;
    }

    public String getDeviceId() {
        return device_id;
    }

    public int getUnreadCharmsCount() {
        return unread_charms_count;
    }

    public void setFeedIgnoreLimitedCountries(boolean feedIgnoreLimitedCountries) {
        this.feedIgnoreLimitedCountries = feedIgnoreLimitedCountries;
    }

    public void setVerificationResult(VerificationResult verificationResult) {
        this.verificationResult = verificationResult;
    }

    /**
     * Exact, case-sensitive match on getType. A null type or a null or empty list gives a new
     * empty list, never null. The returned list is new, but its elements are the same objects as
     * in discounts.
     */
    public List<DiscountReward> getDiscountsByType(String type) {
        List<DiscountReward> rewards = new ArrayList<>();
        if (!CollectionUtils.isEmpty(discounts)) {
            for (DiscountReward discount : discounts) {
                if (type != null && type.equals(discount.getType())) {
                    rewards.add(discount);
                }
            }
        }
        return rewards;
    }

    public int getUnreadFansCount() {
        return unread_fans_count;
    }

    public void setFeedSearchHidden(boolean feedSearchHidden) {
        this.feed_search_hidden = feedSearchHidden;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public ArrayList<DiscountReward> getDiscounts() {
        return discounts;
    }

    public VerificationResult getVerificationResult() {
        return verificationResult;
    }

    public int getUnreadViewedMeCount() {
        return unread_viewed_me_count;
    }

    public void setFlagIds(ArrayList<Integer> flagIds) {
        this.flagIds = flagIds;
    }

    public void setVideos(ArrayList<UserVideo> videos) {
        this.videos = videos;
    }

    public UserSetting getUserSetting() {
        return user_setting;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setViewedMeFeatureEnabled(Boolean viewedMeFeatureEnabled) {
        this.viewed_me_feature_enabled = viewedMeFeatureEnabled;
    }

    public String getEmail() {
        return email;
    }

    public String getUserStatus() {
        return user_status;
    }

    public void setGoogleUserId(String googleUserId) {
        this.google_user_id = googleUserId;
    }

    public void setYearOfBirth(int yearOfBirth) {
        this.year_of_birth = yearOfBirth;
    }


    public void setId(int id) {
        this.id = id;
    }

    public String getFbuserId() {
        return fbuser_id;
    }

    public ArrayList<UserVideo> getVideos() {
        return videos;
    }

    public void setInboxUserId(int inbox_user_id) {
        this.inbox_user_id = inbox_user_id;
    }

    /**
     * Creates and keeps an empty list when none exists, so the result is never null. Items added
     * to the returned list change this user's flags and are seen by hasFlagId.
     */
    public ArrayList<Integer> getFlagIds() {
        if (flagIds == null) {
            flagIds = new ArrayList<>();
        }

        return flagIds;
    }

    public Boolean getViewedMeFeatureEnabled() {
        return viewed_me_feature_enabled;
    }

    public void setInviteFriendBonusClaimed(Boolean inviteFriendBonusClaimed) {
        this.invite_friend_bonus_claimed = inviteFriendBonusClaimed;
    }
}
