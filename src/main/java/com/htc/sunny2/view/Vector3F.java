/*
 * A mutable three-float vector that can be sent in an Android Parcel or serialized; all three
 * components start at zero unless given.
 */
package com.htc.sunny2.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Vector3F implements Parcelable,Serializable{
	public float mX;
	public float mY;
	public float mZ;
	
	public Vector3F(){
		reset();
	}
	
	public Vector3F(float x,float y,float z) {
		mX = x;
		mY = y;
		mZ = z;
	}
	
	/**
	 * Reset 3D position to 0.0f,0.0f and 0.0f
	 */
	public void reset() {
		mX = 0.0f;
		mY = 0.0f;
		mZ = 0.0f;
	}
	
	/**
	 * Set Vector3F.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setVector3F(float x, float y, float z) {
		mX = x;
		mY = y;
		mZ = z;
	}
	
	/**
	 * Set Vector3F.
	 * 
	 * @param sv3F
	 */
	public void setVector3F( Vector3F sv3F ) {
		mX = sv3F.mX;
		mY = sv3F.mY;
		mZ = sv3F.mZ;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof Vector3F){
			Vector3F sv3F = (Vector3F)o;
			// Compares floats exactly: 0.0f equals -0.0f, while a NaN component makes the vector
			// unequal even to itself.
			return (mX == sv3F.mX) && (mY == sv3F.mY) && (mZ == sv3F.mZ);
		}else{
			return false;
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(32);
		sb.append("x:" + mX);
		sb.append(" y:" + mY);
		sb.append(" z:" + mZ);
		// The text ends with a line break, e.g. "x:1.0 y:2.0 z:0.0" followed by a newline.
		sb.append("\n");
		return sb.toString();
	}
	
	//parcel part
	public static final Parcelable.Creator<Vector3F> CREATOR = new Parcelable.Creator<Vector3F>() {
		@Override
		public Vector3F createFromParcel(Parcel in) {
			return new Vector3F(in);
		}
		
		@Override
		public Vector3F[] newArray(int size) {
			return new Vector3F[size];
		}
	};
	
	protected Vector3F(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes x, y, z in that order. readFromParcel and the Parcel constructor read in the same
		// order, so the two must change together.
		out.writeFloat(mX);
		out.writeFloat(mY);
		out.writeFloat(mZ);
	}
	
	public void readFromParcel(Parcel in) {
		mX = in.readFloat();
		mY = in.readFloat();
		mZ = in.readFloat();
	}
}
