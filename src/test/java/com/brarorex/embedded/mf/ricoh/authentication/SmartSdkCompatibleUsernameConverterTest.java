/*
 * Checks that SmartSdkCompatibleUsernameConverter.convert gives fixed numeric ids that tell apart
 * names of one length. It also checks that NetworkJobUserMatcher recognises only the converted
 * network job user names, not other names with the same number of characters.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkJobUserMatcher;

import org.junit.Test;

public class SmartSdkCompatibleUsernameConverterTest {

    @Test
    public void namesOfOneLengthGetDifferentDeviceIds() {
        // MurmurHash3 x86 32-bit of the UTF-8 bytes, seed 0, as an unsigned number.
        assertEquals("613153351", SmartSdkCompatibleUsernameConverter.convert("hello"));
        // Two different five-letter names must not share a device id.
        assertNotEquals(SmartSdkCompatibleUsernameConverter.convert("alice"),
                SmartSdkCompatibleUsernameConverter.convert("bobby"));
    }

    @Test
    public void onlyTheNetworkJobUsersMatchThemselves() {
        String printUser = "PAPERCUT_RICOH_PRINT_USER_####";
        // The converted network print user name is the id that the matcher takes for the network
        // print job user.
        assertTrue(NetworkJobUserMatcher.isNetworkPrintJobUser(SmartSdkCompatibleUsernameConverter.convert(printUser)));
        // A user name with as many bytes as the network print user is not that user.
        String sameLength = "a.user.with.thirty.characters!";
        assertEquals(printUser.length(), sameLength.length());
        assertFalse(NetworkJobUserMatcher.isNetworkPrintJobUser(SmartSdkCompatibleUsernameConverter.convert(sameLength)));
        // Another made-up name that the matcher must not take for the network fax job user.
        assertFalse(NetworkJobUserMatcher.isNetworkFaxJobUser(SmartSdkCompatibleUsernameConverter.convert("a.user.w.28.characters!!!!!!")));
    }
}
