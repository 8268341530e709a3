/*
 * A Parcelable object with no state that implements IGSSAPIContextInfo; parceling writes nothing
 * and unparceling reads nothing, so every instance is alike.
 */
package com.velralio.auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GSSAPI context information that travels from the AAA service to its clients. Providers that
 * do not override AAAProvider.getGSSAPIContextInfo hand out null instead.
 */
public final class GSSAPIContextInfo implements IGSSAPIContextInfo, Parcelable {

    /**
     * newArray gives an array of nulls of the requested size, as Parcelable expects.
     */
    public static final Parcelable.Creator<GSSAPIContextInfo> CREATOR =
        new Parcelable.Creator<GSSAPIContextInfo>() {
            @Override
            public GSSAPIContextInfo createFromParcel(Parcel in) {
                return new GSSAPIContextInfo(in);
            }

            @Override
            public GSSAPIContextInfo[] newArray(int size) {
                return new GSSAPIContextInfo[size];
            }
        };

    /**
     * Public no-argument constructor, so instances can be made without a Parcel.
     */
    public GSSAPIContextInfo() {
    }

    /**
     * Holds no fields, so nothing is read; must stay symmetric with writeToParcel.
     */
    private GSSAPIContextInfo(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // No fields to write.
    }

    @Override
    public int describeContents() {
        // Zero, because the object carries no file descriptors.
        return 0;
    }
}
