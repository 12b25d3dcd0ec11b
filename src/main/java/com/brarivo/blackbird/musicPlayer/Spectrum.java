/*
 * Carries one FFT result as raw bytes together with the sampling rate it was taken at, so it can
 * pass between components as a Parcelable. The private Parcel constructor reads the rate first and
 * then the byte array, matching the order writeToParcel uses.
 */
package com.brarivo.blackbird.musicPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Spectrum implements Parcelable {

	// sampling rate
	int sampleRate;
	
	// signal bins
	byte[] bins = null;
	
	public Spectrum(byte[] fft, int samplingRate) {
		bins = fft;
		sampleRate = samplingRate;
	}
	
	private Spectrum(Parcel p) {
		sampleRate = p.readInt();
		bins = p.createByteArray();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sampleRate);
		dest.writeByteArray(bins);
	}

	public static final Parcelable.Creator<Spectrum> CREATOR = new Parcelable.Creator<Spectrum>() {
		
		public Spectrum createFromParcel(Parcel in) {
			return new Spectrum(in);
		}

		public Spectrum[] newArray(int size) {
			return new Spectrum[size];
		}
	};

}
