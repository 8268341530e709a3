/*
 * Handles the tracking service's permission broadcasts. For each batch of user subjects, all track
 * permissions are enabled on each subject and the batch is stored. The last batch also starts the
 * pre-detection setup in TrackingPreDetection. A newly added user gets a subject with all
 * permissions. A permissions request from the service triggers a fresh fetch of every user's
 * permissions.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.ArrayList;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Receiver for the permissions we request via the UserPermission.getAllUsersPermissions call
 */
public class TrackingPermissionsReceiver extends BaseMainProcessReceiver {

    private final static Logger logger = LoggerFactory.getLogger(TrackingPermissionsReceiver.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) return;

        logger.debug("User Permission Action: {}", action);

        switch (action) {
            case "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.USER_PERMISSIONS": {
                // LAST_LIST defaults to false and SUBJECT_COUNT to -1 when absent; the count is
                // only logged.
                boolean lastList = intent.getBooleanExtra("LAST_LIST", false);
                int subjectCount = intent.getIntExtra("SUBJECT_COUNT", -1);
                logger.debug("Batch of {} user permissions received.{}", subjectCount, lastList ? "This is the last batch." : "");

                ArrayList<Subject> subjectList = (ArrayList<Subject>) intent.getSerializableExtra("SUBJECT_LIST");
                for (Subject subj : subjectList) {
                    // Enable track permissions when subjects in subject list.
                    SubjectPermission.enableAllPermissionsOnSubject(subj);
                }
                // The pre-detection handshake starts on the last batch, before that batch is
                // stored below.
                if (lastList) {
                    // This is the last batch of permissions.
                    TrackingPreDetection.getInstance().execute(context);
                }

                UserPermission.putAllUsersPermissions(subjectList, context, lastList);
                break;
            }
            case "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.CHANGE_USER_ID_EVENT": {
                // Only KIND 0 is acted on; any other value, or a missing extra (-1), does nothing.
                int kind = intent.getIntExtra("KIND", -1);
                if (kind == 0) {
                    String targetUserId = intent.getStringExtra("TARGET_USER_ID");
                    logger.debug("New user {} is added! give user all permissions.", targetUserId);
                    Subject subj = SubjectPermission.getSubjectWithAllPermissions(targetUserId);
                    ArrayList<Subject> subjectList = new ArrayList<>();
                    subjectList.add(subj);
                    // The single-subject list is passed with the last-list flag false, just like a
                    // batch that is not final.
                    UserPermission.putAllUsersPermissions(subjectList, context, false);
                }
                break;
            }
            case "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_PERMISSIONS_REQUEST": {
                // This fetch is what leads to the USER_PERMISSIONS batches handled above.
                UserPermission.getAllUsersPermissions(context);
                break;
            }
            default:
                break;
        }
    }
}
