/*
 * Builds and fills tracking Subject objects with copy, print and scan permission flags for a user
 * ID. The flags are either all set to one boolean or derived from a User's permissions. Newly
 * created subjects have every flag logged at debug level, with the user ID passed through
 * Redact.redactEmail.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.authentication.Users.User;
import com.brarorex.util.Redact;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectPermission {

    private static final Logger logger = LoggerFactory.getLogger(SubjectPermission.class);

    private static void setSubjectPermissions(final Subject subject, final boolean allow) {
        subject.setCopyBlackLarge(allow);
        subject.setCopyBlackSmall(allow);
        subject.setCopyFullColorLarge(allow);
        subject.setCopyFullColorSmall(allow);
        subject.setPrtBlackLarge(allow);
        subject.setPrtBlackSmall(allow);
        subject.setPrtFullColorLarge(allow);
        subject.setPrtFullColorSmall(allow);
        subject.setScan(allow);
    }

    private static void setSubjectPermissions(final Subject subject, final User user) {
        // The Large and Small variants always get the same value. Copying permission drives both
        // black copy flags and colour copying drives both full-colour copy flags. Printing maps
        // the same way, and scan maps directly.
        subject.setCopyBlackLarge(user.isCopyingPermitted());
        subject.setCopyBlackSmall(user.isCopyingPermitted());
        subject.setCopyFullColorLarge(user.isColorCopyingPermitted());
        subject.setCopyFullColorSmall(user.isColorCopyingPermitted());
        subject.setPrtBlackLarge(user.isPrintingPermitted());
        subject.setPrtBlackSmall(user.isPrintingPermitted());
        subject.setPrtFullColorLarge(user.isColorPrintingPermitted());
        subject.setPrtFullColorSmall(user.isColorPrintingPermitted());
        subject.setScan(user.isScanningPermitted());
    }

    private static Subject createSubject(final String userId, final boolean allow) {
        Subject sub = new Subject();
        sub.setUserId(userId);
        // Every flag gets the same value, regardless of any user settings.
        setSubjectPermissions(sub, allow);
        logUserPermissions(sub);
        return sub;
    }

    private static Subject createSubject(final User user) {
        Subject sub = new Subject();
        sub.setUserId(user.getUserId());
        setSubjectPermissions(sub, user);
        logger.debug("Current user permission");
        logUserPermissions(sub);
        return sub;
    }

    public static void enableAllPermissionsOnSubject(Subject subject) {
        // Changes the given subject in place, leaving its user ID untouched, and logs nothing.
        setSubjectPermissions(subject, true);
    }

    public static Subject getSubjectWithAllPermissions(String userId) {
        return createSubject(userId, true);
    }

    public static Subject getSubjectWithNoPermissions(String userId) {
        return createSubject(userId, false);
    }

    public static Subject getSubjectWithUserPermissions(User user) {
        return createSubject(user);
    }

    private static void logUserPermissions(Subject subject) {
        logger.debug("userId: {}", Redact.redactEmail(subject.getUserId()));
        logger.debug("copyBlackLarge: {}", subject.getCopyBlackLarge());
        logger.debug("copyBlackSmall: {}", subject.getCopyBlackSmall());
        logger.debug("copyFullColorLarge: {}", subject.getCopyFullColorLarge());
        logger.debug("copyFullColorSmall: {}", subject.getCopyFullColorSmall());
        logger.debug("prtBlackLarge: {}", subject.getPrtBlackLarge());
        logger.debug("prtBlackSmall: {}", subject.getPrtBlackSmall());
        logger.debug("prtFullColorLarge: {}", subject.getPrtFullColorLarge());
        logger.debug("prtFullColorSmall: {}", subject.getPrtFullColorSmall());
        logger.debug("scanPermission: {}", subject.getScan());
    }
}
