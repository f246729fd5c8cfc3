/*
 * An immutable location value built through Builder, which requires a country code and lets the
 * other fields be set by chained calls, and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor write and read the six fields in the same order, which
 * CREATOR relies on to rebuild an instance.
 */
package com.mingle.twine.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ManualLocation implements Parcelable {

	private String location;
	private String country_code;
	private double longitude;
	private double latitude;
	private String zip_code;
	private String city;

	public String getCity() {
		return city;
	}

	public String getCountryCode() {
		return country_code;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getLocation() {
		return location;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getZipCode() {
		return zip_code;
	}

	private ManualLocation(Builder builder) {
		this.location = builder.location;
		this.country_code = builder.country_code;
		this.longitude = builder.longitude;
		this.latitude = builder.latitude;
		this.zip_code = builder.zip_code;
		this.city = builder.city;
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel; it delegates to the protected
	 * Parcel constructor.
	 */
	public static final Creator<ManualLocation> CREATOR = new Creator<ManualLocation>() {

		@Override
		public ManualLocation createFromParcel(Parcel source) {
			return new ManualLocation(source);
		}

		@Override
		public ManualLocation[] newArray(int size) {
			return new ManualLocation[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order of location, country code, longitude, latitude, zip code and city must
		// match the reads in the Parcel constructor; swapping the two doubles would silently
		// exchange latitude and longitude.
		parcel.writeString(location);
		parcel.writeString(country_code);
		parcel.writeDouble(longitude);
		parcel.writeDouble(latitude);
		parcel.writeString(zip_code);
		parcel.writeString(city);
	}

	protected ManualLocation(Parcel parcel) {
		location = parcel.readString();
		country_code = parcel.readString();
		longitude = parcel.readDouble();
		latitude = parcel.readDouble();
		zip_code = parcel.readString();
		city = parcel.readString();
	}

	public static final class Builder {

		private String location;

		private String country_code;

		private double longitude;

		private double latitude;

		private String zip_code;

		private String city;

		/**
		 * Unset fields stay null for strings and 0.0 for coordinates in the built object.
		 */
		public Builder(String country_code) {
			this.country_code = country_code;
		}

		public ManualLocation build() {
			return new ManualLocation(this);
		}

		public Builder setCity(String val) {
			city = val;
			return this;
		}

		public Builder setLatitude(double val) {
			latitude = val;
			return this;
		}

		public Builder setLocation(String val) {
			location = val;
			return this;
		}

		public Builder setLongitude(double val) {
			longitude = val;
			return this;
		}

		public Builder setZipCode(String val) {
			zip_code = val;
			return this;
		}
	}
}
