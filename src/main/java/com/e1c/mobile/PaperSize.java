/*
 * Lists paper sizes, each with an integer code, and passes them through Android Parcels by writing
 * the constant's ordinal and reading it back as an index into values(). toString turns the
 * constant name into readable text.
 */
package com.e1c.mobile;

import android.os.Parcel;
import android.os.Parcelable;

public enum PaperSize implements Parcelable {
	AUTO(-1),			
	CUSTOM(0),
	LETTER(1),			// 8 1/2 x 11 in
	LEGAL(5),
	EXECUTIVE(7),
	A4(9),				//  210 x 297 mm
	A5(11),
	B5(13),	
	ENV_10(20),
	ENV_DL(27),			//  110x220 mm
	ENV_C6(31),
	JAPANESE_POSTCARD(43),
	A6(70),
	DBL_JAPANESE_POSTCARD_ROTATED(82);

	public int code;
	
	PaperSize(int code){
		this.code = code;
	}

	/**
	 * Builds a new array on each call, in declaration order.
	 */
	public static PaperSize[] allSizes() {
		PaperSize[] all = { AUTO, CUSTOM, LETTER, LEGAL, EXECUTIVE, A4, A5, B5, ENV_10, ENV_DL, ENV_C6, JAPANESE_POSTCARD, A6, DBL_JAPANESE_POSTCARD_ROTATED };
		return all;
	}

	public int getCode() { return code; }
	
	@Override
	public String toString() {
		// Underscores become spaces before capitalizing, so ENV_DL shows as "Env dl".
		return capitalize(super.toString().replace('_', ' '));
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final  Creator<PaperSize> CREATOR = new Creator<PaperSize>() {
	    @Override
	    public PaperSize createFromParcel(Parcel source) {
	      // Recreate an enum from its ordinal
	      return PaperSize.values()[source.readInt()];
	    }
	    @Override
	    public PaperSize[] newArray(int size) {
	       return new PaperSize[size];
	    }
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		  // Write enum's ordinal value to the parcel
	    dest.writeInt(this.ordinal());
		
	}
	
	/**
	 * Uppercases the first character and lowercases the rest.
	 */
	public final String capitalize(String str) {
		if (str.length() == 0)
			return "";
		else if (str.length() == 1)
			return str.toUpperCase();
		else
			return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
	}	
}
