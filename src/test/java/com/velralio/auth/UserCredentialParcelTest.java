/*
 * Writes User and Credential to an Android Parcel under Robolectric and reads them back through
 * their CREATORs. The round trip must keep their hashtables equal when keys and values hold '=',
 * backslashes, line breaks or an empty string, and when there are no entries at all. It also
 * checks that a Credential's toString shows the user id but not the password.
 */
package com.velralio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * User and Credential as they cross the Binder: written to a Parcel by the service, read by the
 * client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserCredentialParcelTest {

    /**
     * Writes the value, then rewinds to position 0 so the creator reads from the start rather than
     * from the end of what was written. The parcel is recycled in finally, even when reading
     * throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void everyFieldComesBackAsWritten() {
        User user = new User();
        user.put(User.IDENTIFIER, "j=doe");
        // The display name holds a literal backslash followed by n, a real \n and a trailing \r\n;
        // each must come back unchanged, not turned into one another.
        user.put(User.DISPLAY_NAME, "Jo \\n Doe\nsecond line\r\n");
        // The key itself carries '=', a backslash and a newline, and its value is empty, so keys
        // are held to the same rule as values.
        user.put("key=with\\odd\nchars", "");
        user.put(User.EMAIL, "jo@example.org");
        // Hashtable equality needs the same keys mapped to equal values; the order of entries does
        // not matter.
        assertEquals(user.asHashtable(), roundTrip(user, User.CREATOR).asHashtable());

        Credential credential = new Credential();
        credential.put("UserId", "jdoe");
        credential.put("Password", "p=ss\\word\n");
        Hashtable<String, Object> back = roundTrip(credential, Credential.CREATOR).asHashtable();
        assertEquals(credential.asHashtable(), back);

        // An object with no entries must also read back with no entries.
        assertTrue(roundTrip(new User(), User.CREATOR).asHashtable().isEmpty());
        assertTrue(roundTrip(new Credential(), Credential.CREATOR).asHashtable().isEmpty());
    }

    @Test
    public void aCredentialPrintsNoPassword() {
        Credential credential = new Credential();
        credential.put("UserId", "jdoe");
        credential.put("Password", "s3cret");
        // toString must leave out the password's value while still naming the user id.
        assertFalse(credential.toString().contains("s3cret"));
        assertTrue(credential.toString().contains("jdoe"));
    }
}
