/*
 * Holds one navigation stack entry (a fragment class name, its arguments bundle and its tag) and
 * carries it through a Parcel. writeToParcel and readFromParcel must keep the same order of tag,
 * class name, then bundle.
 */
package com.solbetec.fragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FragmentEntry implements Parcelable {

	public String className;
	public Bundle arguments;
	public String tag;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public void readFromParcel(Parcel source) {

		tag = source.readString();
		className = source.readString();
		arguments = source.readBundle();
	}

	public static final Creator<FragmentEntry> CREATOR = new Creator<FragmentEntry>() {

		@Override
		public FragmentEntry createFromParcel(Parcel source) {
			return createEntry(source);
		}
		
		@Override
		public FragmentEntry[] newArray(int size) {
			return newEntryArray(size);
		}

		// Builds an empty entry and fills it from the parcel.
		public FragmentEntry createEntry(Parcel source) {
			FragmentEntry entry = new FragmentEntry();
			entry.readFromParcel(source);
			return entry;
		}
		public FragmentEntry[] newEntryArray(int size) {
			return new FragmentEntry[size];
		}
	};
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tag);
		dest.writeString(className);
		dest.writeBundle(arguments);
	}
	
}
