/*
 * Holds a user's attributes as string key/value pairs in a Properties object and carries them
 * between processes as a Parcelable. The public constants name the keys callers are expected to
 * use. writeToParcel turns the whole map into one string through PropertyUtils, and the private
 * Parcel constructor, reached through CREATOR, rebuilds the map from that string, so the two must
 * stay in step.
 */
package com.velralio.auth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Encapsulates the users information.
 */
public final class User implements Parcelable {

    // List of supported fields in a user model
    public static final String IDENTIFIER = "UserId";                 // String
    public static final String AUTHENTICATOR_TYPE = "AuthType";       // String
    public static final String AUTHENTICATOR = "Authenticator";       // String
    public static final String AUTHENTICATOR_PROVIDER = "Provider";   // String
    public static final String FIRST_NAME = "FirstName";              // String
    public static final String MIDDLE_NAME = "MiddleName";            // String
    public static final String LAST_NAME = "LastName";                // String
    public static final String DISPLAY_NAME = "DisplayName";          // String
    public static final String EMAIL = "Email";                       // String
    public static final String GROUP = "Group";                       // String
    public static final String HOME_FOLDER = "HomeFolder";            // String
    public static final String STATUS = "Status";                     // String

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

    };

    private Properties userProperties;

    public User() {
        userProperties = new Properties();
    }

    /**
     * Reads exactly the one string that writeToParcel wrote. Any field added to the parcel must be
     * written and read in the same order.
     */
    private User(Parcel in) {
        userProperties = PropertyUtils.stringToProperties(in.readString());
    }

    /**
     * Returns null for a key that was never put.
     */
    public String get(String key) {
        return userProperties.getProperty(key);
    }

    public void put(String key, String value) {
        userProperties.setProperty(key, value);
    }

    public Hashtable<String,Object> asHashtable() {
        // The clone copies the table, so changes to the returned table do not affect this user,
        // but the keys and values themselves are shared.
        return (Hashtable<String,Object>)userProperties.clone();
    }

    @Override
    public String toString() {
        return "{UserId: " + get(IDENTIFIER) + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(PropertyUtils.propertiesToString(userProperties));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
