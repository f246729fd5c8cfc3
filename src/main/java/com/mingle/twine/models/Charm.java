/*
 * A Serializable record for one charm entry whose snake_case fields match their JSON keys under
 * Gson's default naming. updateFromUser fills the name and photo URL from a FeedUser, choosing the
 * large or medium photo picker by its flag. Identity and content are kept apart: equals and
 * hashCode use only id, while isContentEqual compares the displayed values, so two objects with
 * the same id can be equal yet differ in content.
 */
package com.mingle.twine.models;

import com.google.gson.annotations.SerializedName;
import com.mingle.twine.utils.CollectionUtils;

import java.io.Serializable;

public class Charm implements Serializable {

	private int id;
	private String name;
	private String latest_charmed_at;
	private String created_at;
	private int unviewed_charms_count;
	private String viewed_at;
	private String updated_at;
	private int receiver_id;
	/**
	 * Gson reads this field from the JSON key user_verified despite the camelCase field name.
	 */
	@SerializedName("user_verified")
	private boolean userVerified;

	private int rewardable_coins;
	private int received_rewardable_coins;

	private String summary_message;
	private String profile_photo_url;
	private String message;
	private int user_id;

	/**
	 * This function is used auto fill other values.
	 */
	public void updateFromUser(FeedUser feedUser, boolean usePrimaryPhoto) {
		// A null user leaves the charm unchanged; otherwise the name and the photo URL are both
		// overwritten, the URL possibly with "".
		if (feedUser != null) {
			this.setName(feedUser.getName());
			// true picks the large profile URL via pickPhotoUrl, false the medium one via
			// pickPhotoUrlAlt; both fall back to the primary video thumbnail.
			if (usePrimaryPhoto) {
				this.setProfilePhotoUrl(pickPhotoUrl(feedUser));
			} else {
				this.setProfilePhotoUrl(pickPhotoUrlAlt(feedUser));
			}
		}
	}

	/**
	 * Tries the primary photo first, then the primary video thumbnail. An empty candidate is
	 * skipped. If both are skipped or absent the result is "", and that becomes the new URL.
	 */
	private String pickPhotoUrl(FeedUser feedUser) {
		if (feedUser.getPrimaryPhoto() != null
				&& !UserPhoto.getLargeProfileUrlOrEmpty(feedUser.getPrimaryPhoto()).isEmpty()) {
			return UserPhoto.getLargeProfileUrlOrEmpty(feedUser.getPrimaryPhoto());
		} else if (feedUser.getPrimaryVideo() != null
				&& !UserVideo.getThumbnailUrl(feedUser.getPrimaryVideo()).isEmpty()) {
			return UserVideo.getThumbnailUrl(feedUser.getPrimaryVideo());
		}
		return "";
	}

	/**
	 * Same order and skipping rule as pickPhotoUrl, but the photo URL comes from getMediumProfileUrlOrEmpty.
	 */
	private String pickPhotoUrlAlt(FeedUser feedUser) {
		if (feedUser.getPrimaryPhoto() != null
				&& !UserPhoto.getMediumProfileUrlOrEmpty(feedUser.getPrimaryPhoto()).isEmpty()) {
			return UserPhoto.getMediumProfileUrlOrEmpty(feedUser.getPrimaryPhoto());
		} else if (feedUser.getPrimaryVideo() != null
				&& !UserVideo.getThumbnailUrl(feedUser.getPrimaryVideo()).isEmpty()) {
			return UserVideo.getThumbnailUrl(feedUser.getPrimaryVideo());
		}

		return "";
	}

	/**
	 * Compares name, viewed time, photo URL, creation time, both coin counts, latest charm time,
	 * unviewed count and summary; id, receiver id, user id, message, updated time and the verified
	 * flag are left out. compareObject must be non-null, because its fields are read directly
	 * before isSummaryEqual's null check is reached.
	 */
	public boolean isContentEqual(Charm compareObject) {
		return (CollectionUtils.isEqual(this.name, compareObject.name)
				&& CollectionUtils.isEqual(this.viewed_at, compareObject.viewed_at)
				&& CollectionUtils.isEqual(this.profile_photo_url, compareObject.profile_photo_url)
				&& CollectionUtils.isEqual(this.created_at, compareObject.created_at)
				&& this.received_rewardable_coins == compareObject.received_rewardable_coins
				&& CollectionUtils.isEqual(this.latest_charmed_at, compareObject.latest_charmed_at)
				&& this.rewardable_coins == compareObject.rewardable_coins
				&& this.unviewed_charms_count == compareObject.unviewed_charms_count
				&& this.isSummaryEqual(compareObject));
	}

	public void setReceiverId(int receiver_id) {
		this.receiver_id = receiver_id;
	}

	public void setRewardableCoins(int rewardable_coins) {
		this.rewardable_coins = rewardable_coins;
	}

	public void setSummaryMessage(String summary_message) {
		this.summary_message = summary_message;
	}

	public void setUnviewedCharmsCount(int unviewed_charms_count) {
		this.unviewed_charms_count = unviewed_charms_count;
	}

	public void setUpdatedAt(String updated_at) {
		this.updated_at = updated_at;
	}

	public void setUserVerified(boolean verified) {
		this.userVerified = verified;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}

	public void setViewedAt(String viewed_at) {
		this.viewed_at = viewed_at;
	}

	public String getCreatedAt() {
		return created_at;
	}

	public int getId() {
		return id;
	}

	public String getLatestCharmedAt() {
		return latest_charmed_at;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Charm)) {
			return false;
		}
		Charm other = (Charm) object;
		// Only id decides equality, matching hashCode, so two charms with the same id count as the
		// same element in sets and maps whatever their other values.
		return this.getId() == other.getId();
	}

	@Override
	public int hashCode() {
		// The hash is the id itself, e.g. 42 for id 42.
		return getId();
	}

	public String getMessage() {
		return message;
	}

	public String getName() {
		return name;
	}

	public String getProfilePhotoUrl() {
		return profile_photo_url;
	}

	public int getReceivedRewardableCoins() {
		return received_rewardable_coins;
	}

	public int getReceiverId() {
		return receiver_id;
	}

	public int getRewardableCoins() {
		return rewardable_coins;
	}

	public String getSummaryMessage() {
		return summary_message;
	}

	public int getUnviewedCharmsCount() {
		return unviewed_charms_count;
	}

	public String getUpdatedAt() {
		return updated_at;
	}

	public int getUserId() {
		return user_id;
	}

	public String getViewedAt() {
		return viewed_at;
	}

	/**
	 * A null argument gives false rather than throwing; otherwise the result is whatever
	 * CollectionUtils.isEqual reports for the two summaries.
	 */
	public boolean isSummaryEqual(Charm compareObject) {
		if (null != compareObject) {
			return CollectionUtils.isEqual(this.summary_message,
					compareObject.getSummaryMessage());
		}
		return false;
	}

	public boolean isUserVerified() {
		return userVerified;
	}

	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLatestCharmedAt(String latest_charmed_at) {
		this.latest_charmed_at = latest_charmed_at;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProfilePhotoUrl(String profilePhotoUrl) {
		this.profile_photo_url = profilePhotoUrl;
	}
	
	public void setReceivedRewardableCoins(int received_rewardable_coins) {
		this.received_rewardable_coins = received_rewardable_coins;
	}
}
