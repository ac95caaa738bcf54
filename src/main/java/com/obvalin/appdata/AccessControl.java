package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.model.userdata.RuleDefinationLocal;

/**
 * What the fleet's rules, saved at sign-in, let the agent do: an action is allowed when the fleet
 * lists a rule for its action type.
 */
public class AccessControl {
    private static final int UPDATE_TASK = 1;
    private static final int CHANGE_JOB_STATUS = 2;
    private static final int UPDATE_SCHEDULE = 3;

    public static boolean isUpdateTask(Context context) {
        return isAllowed(context, UPDATE_TASK);
    }

    public static boolean isChangeJobStatus(Context context) {
        return isAllowed(context, CHANGE_JOB_STATUS);
    }

    /**
     * The schedule can be edited when the server allows it for the agent (isEdit) and the fleet's
     * rules do.
     */
    public static boolean isUpdateSchedule(Context context, boolean isEdit) {
        return isEdit && isAllowed(context, UPDATE_SCHEDULE);
    }

    private static boolean isAllowed(Context context, int actionType) {
        RuleDefinationLocal rules = Dependencies.getActionType(context);
        return rules != null && rules.getMapActionType() != null && rules.getMapActionType().containsKey(actionType);
    }
}
