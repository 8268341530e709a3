/*
 * Keeps a user's credential fields as string pairs in one Properties object and carries them
 * between processes as a Parcelable. Writing and reading the parcel both go through PropertyUtils,
 * so the whole set crosses as a single string, and CREATOR rebuilds it through the private
 * constructor. Callers fill it with put, read it back with get or asHashtable, and only the UserId
 * field ever shows in toString.
 */
package com.velralio.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Encapsulates the credential of the authenticated user (for example user id and password).
 */
public final class Credential implements Parcelable {

    /**
     * The only field toString prints; the others (the password among them) never appear in logs.
     */
    private static final String IDENTIFIER = "UserId";

    /**
     * Parcelable requires this; unparceling goes through the private constructor.
     */
    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }

    };

    /**
     * Every field is a string key and a string value; Properties refuses null keys and values, so
     * put with a null throws NullPointerException.
     */
    private Properties credentialProperties;

    public Credential() {
        credentialProperties = new Properties();
    }

    /**
     * All properties travel as a single string, in the format of PropertyUtils, as for User.
     */
    private Credential(Parcel in) {
        // A null string read from the parcel gives an empty credential, because stringToProperties
        // returns empty properties for null.
        credentialProperties = PropertyUtils.stringToProperties(in.readString());
    }

    public String get(String key) {
        // Returns null for a key that was never set.
        return credentialProperties.getProperty(key);
    }

    public void put(String key, String value) {
        credentialProperties.setProperty(key, value);
    }

    public Hashtable<String,Object> asHashtable() {
        // A shallow copy; changing it does not affect this credential.
        return (Hashtable<String,Object>)credentialProperties.clone();
    }

    @Override
    public String toString() {
        // A credential without UserId prints as {UserId: null}, because get returns null for an
        // unset key.
        return "{UserId: " + get(IDENTIFIER) + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes exactly one string, which must match the single readString in the private
        // constructor.
        out.writeString(PropertyUtils.propertiesToString(credentialProperties));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
