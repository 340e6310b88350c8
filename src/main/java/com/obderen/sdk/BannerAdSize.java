/*
 * Enumerates the banner sizes the SDK supports, each with a width, a height and an ad type id, and
 * makes a size Parcelable so it can travel in an Intent. Only the ordinal is parcelled, and
 * getBannerAdSize maps an id back to a constant.
 */
package com.obderen.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.EnumSet;

public enum BannerAdSize implements Parcelable {
	/** Sizes of banner ad that this SDK can display **/
	SIZE_300x50(300,50,4), SIZE_320x50(320,50,5),SIZE_300x250(300,250,6),
	SIZE_320x480(320,480,7),SIZE_480x320(480,320,8),
	SIZE_768x1024(768,1024,9),SIZE_1024x768(1024,768,10);

	public static final String TAG = "BannerAdSize";
	public static final EnumSet<BannerAdSize> ALL_SIZES = EnumSet.of(SIZE_300x50, SIZE_320x50, SIZE_300x250,
			SIZE_320x480,SIZE_480x320,SIZE_768x1024,SIZE_1024x768);

	public 	static final Creator<BannerAdSize> CREATOR = new Creator<BannerAdSize>() {
        public BannerAdSize createFromParcel(Parcel source) {
            // Indexes values() by the ordinal that writeToParcel wrote, so this depends on the
            // declaration order of the constants.
            return BannerAdSize.values() [source.readInt()];
        }
        public BannerAdSize[] newArray(int size) {
            return new BannerAdSize[size];
        }	
	};
	
	public static BannerAdSize getBannerAdSize(int adTypeID) {
		// A linear search by ad type id; an unknown id such as 3 is logged and falls back to
		// SIZE_320x480 rather than returning null.
		BannerAdSize size = SIZE_320x480;
		boolean foundSize = false;
		for (BannerAdSize s : BannerAdSize.values()) {
			if (s.adTypeId == adTypeID) {
				size = s;
				foundSize = true;
				break;
			}
		}
		if (!foundSize) {
			Log.e(TAG, "Requested unknown ad type "+adTypeID);
		}
		return size;
	}
	
	BannerAdSize(int w, int h, int adTypeId) {
		this.width = w;
		this.height = h;
		this.adTypeId = adTypeId;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getAdTypeId() {
		return this.adTypeId;
	}

	/** Width in pixels **/
	private int width;
	/** Height in pixels **/
	private int height;
	/** Obderen used ad type id for this ad **/
	private int adTypeId;
	
	@Override
	public String toString() {
		return String.format("[BannerAdSize width=%d height=%d adTypeId=%d]", width, height, adTypeId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes only the ordinal; for example, SIZE_320x50 writes 1, which createFromParcel turns
		// back into the constant.
		out.writeInt(this.ordinal());
	}
}
