/*
 * A Serializable feed profile filled from JSON by Gson, mixing server fields with client-side
 * flags for loading rows, footer rows, temporary objects and cache or load times. Most members are
 * plain accessors; the logic sits in interleaveFeed, which reorders a page of users so video
 * profiles are spread among the others, and in helpers that derive an image URL, caption, location
 * label and age. The primary media exists in two forms, the primary_photo and primary_video
 * objects and the id fields matched against the photos and videos lists, and different methods
 * read different forms.
 */
package com.mingle.twine.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.mingle.twine.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.Stack;

public class FeedUser implements Serializable {

	public static final int SAY_HI_COUNT_MAX = 10;
	public static final String STATUS_DELETED = "deleted";

	/**
	 * 1800000 ms equals 30 minutes.
	 */
	public static final long VALID_CACHE_TIME_IN_MILLISECONDS = 1800000L;

	private boolean isLoading;

	private boolean isFooter;

	private boolean isTempObject;

	private long cacheTime;

	private long loadedTime;

	private int id;

	private int inbox_user_id;

	private boolean isFlagged = false;

	private boolean isWatched;

	private String location;

	private String name;

	private ArrayList<UserPhoto> photos;

	/**
	 * 0 means no primary photo id: getPrimaryImageUrl skips the photo lookup when it is 0, and
	 * getDisplayName requires it to be above 0.
	 */
	private int primary_photo_id = 0;

	private int primary_video_id = 0;

	private boolean is_matched;

	private ArrayList<UserVideo> videos;

	private String religion;

	private String religion_seriousness;

	@SerializedName("test_mode_info")
	private TestModeInfo testModeInfo;

	private UserPhoto primary_photo;

	private UserVideo primary_video;

	private ArrayList<Label> labels;

	private String gender;

	private String user_status;

	private String about_you;

	private String education;

	private ArrayList<String> ispeak_languages;

	private int year_of_birth;

	private String occupation;

	@SerializedName("ethnicities")
	private ArrayList<String> ethnicities;

	private String ethnicity;

	private UserSetting user_setting;

	@SerializedName("is_verified")
	private boolean verified;

	private boolean unview_feed;

	@SerializedName("interaction_info")
	private InteractionInfo interactionInfo;
	private boolean reminded;

	public FeedUser() {
	}

	public FeedUser(int id, int inbox_user_id, boolean isFlagged,
			boolean isWatched, String location, String name,
			ArrayList<UserPhoto> photos, int primary_photo_id,
			int primary_video_id, boolean is_matched,
			ArrayList<UserVideo> videos, String religion,
			UserVideo primary_video, UserPhoto primary_photo,
			ArrayList<Label> labels, String user_status, String about_you,
			String education, String occupation, int year_of_birth,
			long cacheTime, UserSetting user_setting,
			InteractionInfo interactionInfo) {
		// Fields absent from the parameter list, such as gender, ethnicities, testModeInfo and the
		// client-side flags, keep their defaults.
		super();
		this.id = id;
		this.inbox_user_id = inbox_user_id;
		this.isFlagged = isFlagged;
		this.isWatched = isWatched;
		this.location = location;
		this.name = name;
		this.photos = photos;
		this.primary_photo_id = primary_photo_id;
		this.primary_video_id = primary_video_id;
		this.is_matched = is_matched;
		this.videos = videos;
		this.religion = religion;
		this.primary_photo = primary_photo;
		this.primary_video = primary_video;
		this.labels = labels;
		this.user_status = user_status;
		this.about_you = about_you;
		this.education = education;
		this.occupation = occupation;
		this.year_of_birth = year_of_birth;
		this.cacheTime = cacheTime;
		this.user_setting = user_setting;
		this.interactionInfo = interactionInfo;
	}

	/**
	 * Interleaves users with a primary video among the other users: while more
	 * than two others remain, two of them are placed before each video user.
	 * The list starts with a non-video user if the previous list shows that
	 * such a user is due next.
	 */
	public static ArrayList<FeedUser> interleaveFeed(
			ArrayList<FeedUser> currentFeedList,
			ArrayList<FeedUser> previousList) {
		int totalFeedSize = currentFeedList.size();
		Queue<FeedUser> photoQueue = new LinkedList<>();
		Queue<FeedUser> videoQueue = new LinkedList<>();
		boolean firstElementPhoto = false;
		// Users with a primary video go to videoQueue and all others, including those with neither
		// photos nor video, to photoQueue; a user with both counts as video. Input order is kept
		// within each queue.
		for (int i = 0; i < currentFeedList.size(); i++) {
			if (currentFeedList.get(i).hasPrimaryVideo()) {
				videoQueue.add(currentFeedList.get(i));
			} else {
				photoQueue.add(currentFeedList.get(i));
			}
		}
		// With only one kind present there is nothing to interleave, and the same list instance is
		// returned rather than a copy.
		if (photoQueue.isEmpty() || videoQueue.isEmpty()) {
			return currentFeedList;
		}
		// The previous page is inspected only if it has more than two users and its last user has
		// a primary photo; if the second-to-last user has a video, the new page starts with a
		// photo user.
		if (previousList != null
				&& previousList.size() > 2
				&& previousList.get(previousList.size() - 1).hasPhotos()) {
			if (previousList.get(previousList.size() - 2).hasPrimaryVideo()) {
				firstElementPhoto = true;
			} else if (previousList.size() >= currentFeedList.size()) {
				// Otherwise the last N users of the previous page, N being the current page size,
				// are scanned from the end two at a time: the later user of each pair stops the
				// scan if it has a video, and sets firstElementPhoto if it has a photo while the
				// earlier one has a video. The earlier user of a pair is never checked as the
				// later user of the next pair.
				Stack<FeedUser> previousRelevantItems = new Stack<>();
				previousRelevantItems.addAll(previousList.subList(
						previousList.size() - currentFeedList.size(),
						previousList.size()));
				while (!previousRelevantItems.isEmpty()) {
					FeedUser tempPreviousPoppedCurrent = previousRelevantItems
							.pop();
					FeedUser tempPreviousPoppedAfter = null;
					if (!previousRelevantItems.isEmpty()) {
						tempPreviousPoppedAfter = previousRelevantItems.pop();
					}
					if (tempPreviousPoppedCurrent.hasPrimaryVideo())
						break;
					else if (tempPreviousPoppedCurrent.hasPhotos()) {
						if (tempPreviousPoppedAfter != null
								&& tempPreviousPoppedAfter.hasPrimaryVideo()) {
							firstElementPhoto = true;
							break;
						}
					}
				}
			}
		}
		ArrayList<FeedUser> outputList = new ArrayList<>(totalFeedSize);
		if (firstElementPhoto) {
			outputList.add(photoQueue.poll());
		}
		// Example: photo users P1..P5 and video users V1, V2 with firstElementPhoto false give P1
		// P2 V1 P3 P4 V2 P5. Once two or fewer photo users remain, videos are appended back to
		// back, so 2 photo and 2 video users give V1 V2 P1 P2.
		while (!videoQueue.isEmpty()) {
			if (photoQueue.size() > 2) {
				outputList.add(photoQueue.poll());
				outputList.add(photoQueue.poll());
			}
			outputList.add(videoQueue.poll());
		}
		// Leftover photo users go at the end in their original order.
		outputList.addAll(photoQueue);
		return outputList;
	}

	/**
	 * Linear search of photos for the first non-null entry whose id equals primary_photo_id; null
	 * when the list is null or has no match. The primary_photo field plays no part.
	 */
	private UserPhoto findPrimaryPhotoById() {
		UserPhoto primaryPhoto = null;
		ArrayList<UserPhoto> userPhotos = photos;
		if (userPhotos == null)
			return null;
		for (UserPhoto userPhoto : userPhotos) {
			if (userPhoto == null || userPhoto.getId() != primary_photo_id) {
				continue;
			}
			primaryPhoto = userPhoto;
			break;
		}
		return primaryPhoto;
	}

	/**
	 * Same search over videos, matched against primary_video_id.
	 */
	private UserVideo findPrimaryVideoById() {
		UserVideo primaryVideo = null;
		ArrayList<UserVideo> userVideos = videos;
		if (userVideos == null)
			return null;
		for (UserVideo userVideo : userVideos) {
			if (userVideo == null || userVideo.getId() != primary_video_id) {
				continue;
			}
			primaryVideo = userVideo;
			break;
		}
		return primaryVideo;
	}

	public String getReligion() {
		return religion;
	}

	public void setUnviewFeed(boolean unview_feed) {
		this.unview_feed = unview_feed;
	}

	public String getReligionSeriousness() {
		return religion_seriousness;
	}

	public void setUserSetting(UserSetting userSetting) {
		this.user_setting = userSetting;
	}

	/**
	 * Prefers the medium URL of the photo found by id, then the thumbnail of the video found by
	 * id, else ""; an id of 0 skips that source. Each chosen lookup runs twice, once to test and
	 * once to read.
	 */
	public String getPrimaryImageUrl() {
		String url = "";
		if (getPrimaryPhotoId() != 0
				&& !TextUtils.isEmpty(UserPhoto
						.getMediumProfileUrlOrEmpty(findPrimaryPhotoById()))) {
			url = UserPhoto.getMediumProfileUrlOrEmpty(findPrimaryPhotoById());
		} else if (getPrimaryVideoId() != 0
				&& !TextUtils.isEmpty(UserVideo.getThumbnailUrl(findPrimaryVideoById()))) {
			url = UserVideo.getThumbnailUrl(findPrimaryVideoById());
		}
		return url;
	}

	public void setUserStatus(String status) {
		this.user_status = status;
	}

	public TestModeInfo getTestModeInfo() {
		return testModeInfo;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public UserSetting getUserSetting() {
		return user_setting;
	}

	public void setVideos(ArrayList<UserVideo> mediaList) {
		this.videos = mediaList;
	}

	public String getUserStatus() {
		return user_status;
	}

	public void setWatched(boolean isWatched) {
		this.isWatched = isWatched;
	}

	public ArrayList<UserVideo> getVideos() {
		return videos;
	}

	public void setYearOfBirth(int year_of_birth) {
		this.year_of_birth = year_of_birth;
	}

	public int getYearOfBirth() {
		return year_of_birth;
	}

	/**
	 * Unlike getPrimaryImageUrl, this reads the primary_video and primary_photo objects and
	 * prefers the video's caption, returning it without further checks.
	 */
	public String getPrimaryMediaCaption() {
		if (primary_video != null) {
			return primary_video.getCaption();
		}
		if (primary_photo != null) {
			return primary_photo.getCaption();
		}
		return "";
	}

	public boolean isFlagged() {
		return isFlagged;
	}

	public boolean isFooter() {
		return isFooter;
	}

	/**
	 * A missing interaction info counts as neither positive nor negative.
	 */
	public boolean isInteractionPositive() {
		if (interactionInfo != null) {
			return interactionInfo.isPositive();
		}
		return false;
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * True when the photos list exists, even if empty, and the primary_photo object is set;
	 * primary_photo_id is not consulted.
	 */
	public boolean hasPhotos() {
		return (getPhotos() != null && getPrimaryPhoto() != null);
	}

	public boolean isReminded() {
		return reminded;
	}

	public boolean isInteractionNegative() {
		if (interactionInfo != null) {
			return interactionInfo.isNegative();
		}
		return false;
	}

	public boolean isTempObject() {
		return isTempObject;
	}

	public boolean isUnviewFeed() {
		return unview_feed;
	}

	public boolean isVerified() {
		return verified;
	}

	/**
	 * Same rule for videos and primary_video; interleaveFeed uses this to split users into its two
	 * queues.
	 */
	public boolean hasPrimaryVideo() {
		return (getVideos() != null && getPrimaryVideo() != null);
	}

	public boolean isWatched() {
		return isWatched;
	}

	public boolean isMatched() {
		return is_matched;
	}

	public void setAboutYou(String about_you) {
		this.about_you = about_you;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public void setEthnicities(ArrayList<String> ethnicities) {
		this.ethnicities = ethnicities;
	}

	public void setEthnicity(String ethnicity) {
		this.ethnicity = ethnicity;
	}

	public void setFlagged(boolean isFlagged) {
		this.isFlagged = isFlagged;
	}

	/**
	 * Compares name, birth year, location and interaction info only, so id and media play no part;
	 * the raw name field is used rather than getName.
	 */
	public boolean isSameProfile(FeedUser compareTo) {
		return (CollectionUtils.isEqual(name, compareTo.name)
				&& year_of_birth == compareTo.year_of_birth
				&& CollectionUtils.isEqual(location, compareTo.location) && CollectionUtils
				.isEqual(interactionInfo, compareTo.interactionInfo));
	}

	public void setFooter(boolean isFooter) {
		this.isFooter = isFooter;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInboxUserId(int inboxUserId) {
		this.inbox_user_id = inboxUserId;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof FeedUser)) {
			return false;
		}
		FeedUser other = (FeedUser) object;
		// Identity uses id, inbox user id and name; the other user's name comes through getName,
		// which turns null into "", while this side uses the raw field.
		return this.getId() == other.getId()
				&& this.getInboxUserId() == other.getInboxUserId()
				&& CollectionUtils.isEqual(name, other.getName());
	}

	@Override
	public int hashCode() {
		// Hashes the same three values equals compares, using the raw name field.
		return Objects.hash(getId(), getInboxUserId(), name);
	}

	/**
	 * Age of the user computed from the current year and the year of birth.
	 *
	 * @return age in years
	 */
	public int getAge() {
		// Only years are compared, so month and day of birth play no part and the result is the
		// same on every day of the current year; with year_of_birth 0 it equals the current year.
		Calendar presentCal = Calendar.getInstance();
		int presentYear = presentCal.get(Calendar.YEAR);
		return presentYear - getYearOfBirth();
	}

	public void setInteractionInfo(InteractionInfo interactionInfo) {
		this.interactionInfo = interactionInfo;
	}

	public String getAboutYou() {
		return about_you;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setMatched(boolean is_matched) {
		this.is_matched = is_matched;
	}

	/**
	 * Picks location first; otherwise the primary video's location when the video object exists
	 * and its id is positive, otherwise the photo's on the same terms; an empty or missing value
	 * falls back to nameForEmptyProfile. A video branch with an empty location still returns
	 * nameForEmptyProfile without trying the photo.
	 */
	public String getDisplayName(String nameForEmptyProfile) {
		String valToUse = nameForEmptyProfile;
		if (!TextUtils.isEmpty(getLocation())) {
			valToUse = getLocation();
		} else if (getPrimaryVideo() != null && getPrimaryVideoId() > 0) {
			valToUse = getPrimaryVideo().getLocation() != null
					&& !"".equals(getPrimaryVideo().getLocation()) ? getPrimaryVideo()
					.getLocation() : nameForEmptyProfile;
		} else if (getPrimaryPhoto() != null && getPrimaryPhotoId() > 0) {
			valToUse = getPrimaryPhoto().getLocation() != null
					&& !"".equals(getPrimaryPhoto().getLocation()) ? getPrimaryPhoto()
					.getLocation() : nameForEmptyProfile;
		}
		return valToUse;
	}

	public void setIspeakLanguages(ArrayList<String> ispeak_languages) {
		this.ispeak_languages = ispeak_languages;
	}

	public String getEducation() {
		return education;
	}

	public void setLabels(ArrayList<Label> labels) {
		this.labels = labels;
	}

	public ArrayList<String> getEthnicities() {
		return ethnicities;
	}

	/**
	 * Creates interaction info on first use, so after this call isInteractionPositive reads the
	 * stored flag instead of falling back to false.
	 */
	public void setInteractionPositive(boolean isPositive) {
		if (interactionInfo == null) {
			interactionInfo = new InteractionInfo();
		}
		interactionInfo.setPositive(isPositive);
	}

	public String getEthnicity() {
		return ethnicity;
	}

	public void setLoadedTime(long loadedTime) {
		this.loadedTime = loadedTime;
	}

	public String getGender() {
		return gender;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public int getId() {
		return id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getInboxUserId() {
		return inbox_user_id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InteractionInfo getInteractionInfo() {
		return interactionInfo;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public ArrayList<String> getIspeakLanguages() {
		return ispeak_languages;
	}

	public void setPhotos(ArrayList<UserPhoto> photos) {
		this.photos = photos;
	}

	public ArrayList<Label> getLabels() {
		return labels;
	}

	public void setPrimaryPhoto(UserPhoto primary_photo) {
		this.primary_photo = primary_photo;
	}

	public long getLoadedTime() {
		return loadedTime;
	}

	public void setPrimaryPhotoId(int primary_photo_id) {
		this.primary_photo_id = primary_photo_id;
	}

	public String getLocation() {
		return location;
	}

	public void setPrimaryVideo(UserVideo primary_video) {
		this.primary_video = primary_video;
	}

	/**
	 * Null and empty names both come back as "", so callers never get null.
	 */
	public String getName() {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		return name;
	}

	public void setPrimaryVideoId(int primary_video_id) {
		this.primary_video_id = primary_video_id;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public ArrayList<UserPhoto> getPhotos() {
		return photos;
	}

	public void setReligionSeriousness(String religion_seriousness) {
		this.religion_seriousness = religion_seriousness;
	}

	public UserPhoto getPrimaryPhoto() {
		return primary_photo;
	}

	public void setReminded(boolean reminded) {
		this.reminded = reminded;
	}

	public int getPrimaryPhotoId() {
		return primary_photo_id;
	}

	public void setInteractionNegative(boolean isNegative) {
		// Creates the interaction info on first use, like setInteractionPositive.
		if (interactionInfo == null) {
			interactionInfo = new InteractionInfo();
		}
		interactionInfo.setNegative(isNegative);
	}

	public UserVideo getPrimaryVideo() {
		return primary_video;
	}

	public void setTempObject(boolean isTempObject) {
		this.isTempObject = isTempObject;
	}

	public int getPrimaryVideoId() {
		return primary_video_id;
	}

	public void setTestModeInfo(TestModeInfo testModeInfo) {
		this.testModeInfo = testModeInfo;
	}
}
