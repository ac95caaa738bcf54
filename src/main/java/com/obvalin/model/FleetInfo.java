package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.userdata.RuleDefinition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in agent and the settings of the fleet they work for.
 */
public class FleetInfo implements Parcelable {
    private String fleet_id;
    private String user_id;
    private String access_token;
    private int registration_status;
    private Object is_available;
    private List<RuleDefinition> fleet_actions;
    private int locationModeType;
    private int routingStatus;
    private int invoicingModuleStatus;
    private int app_caching;
    private boolean isUdpEnable;
    private MapKeys map;
    private com.obvalin.model.jungleworks.MapConfig mapConfig;
    private boolean isTNCEnabled;
    private String tnc_url;
    private int termsAndCondition;
    private boolean isCheckrEnable;
    private boolean isCheckerAuthorizationPending;
    private ArrayList<CustomField> signup_template_data;
    private String signup_template_name;
    private boolean isTeamEnabled;
    private String selected_team;
    private String fleet_signup_info;
    private String admin_action_message;
    private boolean isTaxiTask;
    private Task taxiTask;
    private ArrayList<Task> taxiTaskList;
    private boolean isStripeConnect;
    private boolean isBankInfoRequired;
    private boolean isBlockOverlay;
    private String call_fleet_as;
    private String call_task_as;
    private AppTaskTileColor appTaskTileColor;
    private boolean isSequentialTask;
    private boolean isTaskView;
    private String distance_in;
    private double distancefactor = 1;
    private ArrayList<SideMenu> side_menu;
    private String date_format;
    private String time_format;
    private boolean automatic_barcode;
    private boolean isHippoChatEnable;
    private boolean isPeerToPeerChatEnabled;
    private ArrayList<String> cancel_reasons;
    private int verify_otp_before_job_status;
    private boolean isCustomerOtpEnabled;
    private boolean isOnDemand;
    private boolean isActiveTask;
    private String name;
    private String email;
    private String phone;
    private String fleet_image;
    private int is_face_profile_image;
    private boolean isFaceAuthenticationEnabled;
    private PayoutDetails payout_details;

    public String getFleet_id() {
        return fleet_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public Object getIs_available() {
        return is_available;
    }

    public List<RuleDefinition> getFleet_actions() {
        return fleet_actions;
    }

    public int getLocationModeType() {
        return locationModeType;
    }

    public int getRoutingStatus() {
        return routingStatus;
    }

    public int getInvoicingModuleStatus() {
        return invoicingModuleStatus;
    }

    public int getApp_caching() {
        return app_caching;
    }

    public boolean isUdpEnable() {
        return isUdpEnable;
    }

    public boolean isTNCEnabled() {
        return isTNCEnabled;
    }

    public String getTNCUrl() {
        return tnc_url;
    }

    /**
     * The terms are shown until the agent has agreed to them.
     */
    public boolean showTermsAndConditions() {
        return termsAndCondition != 1;
    }

    public int getTermsAndCondition() {
        return termsAndCondition;
    }

    public void setTermsAndCondition(int termsAndCondition) {
        this.termsAndCondition = termsAndCondition;
    }

    public boolean isCheckrEnable() {
        return isCheckrEnable;
    }

    public boolean isCheckerAuthorizationPending() {
        return isCheckerAuthorizationPending;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        this.signup_template_data = signup_template_data;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public boolean isTeamEnabled() {
        return isTeamEnabled;
    }

    /**
     * The team the agent chose at sign-up, or the prompt to choose one.
     */
    public String getSelectedTeam(Context context) {
        return Utils.assign(selected_team, Restring.getString(context, R.string.select_text));
    }

    public void setSelectedTeam(String selected_team) {
        this.selected_team = selected_team;
    }

    /**
     * What the fleet tells an agent whose sign-up waits for review.
     */
    public String getFleet_signup_info() {
        return fleet_signup_info;
    }

    /**
     * Why the fleet refused the sign-up or asks for it again.
     */
    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    public boolean isTaxiTask() {
        return isTaxiTask;
    }

    public Task getTaxiTask() {
        return taxiTask;
    }

    public ArrayList<Task> getTaxiTaskList() {
        return taxiTaskList;
    }

    public boolean isStripeConnect() {
        return isStripeConnect;
    }

    public boolean isBankInfoRequired() {
        return isBankInfoRequired;
    }

    public boolean isBlockOverlay() {
        return isBlockOverlay;
    }

    /**
     * The fleet's own word for an agent, or the default one.
     */
    public String getCallFleetAs(Context context) {
        return Utils.assign(call_fleet_as, Restring.getString(context, R.string.agent_en));
    }

    /**
     * The fleet's own word for a task, or the default one.
     */
    public String getTaskName(Context context) {
        return Utils.assign(call_task_as, Restring.getString(context, R.string.task_en));
    }

    public AppTaskTileColor getAppTaskTileColor() {
        return appTaskTileColor;
    }

    public boolean isSequentialTask() {
        return isSequentialTask;
    }

    public boolean isTaskView() {
        return isTaskView;
    }

    /**
     * "KM" or "MILE".
     */
    public String isDistanceIn() {
        return Utils.assign(distance_in, "KM");
    }

    public double getDistancefactor() {
        return distancefactor;
    }

    public ArrayList<SideMenu> getSide_menu() {
        return side_menu;
    }

    public String getDate_format() {
        return date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    /**
     * True when a task with a barcode shows the scan-at-delivery section.
     */
    public boolean getAutomatic_barcode() {
        return automatic_barcode;
    }

    /**
     * True when store orders have an in-app chat channel with the customer.
     */
    public boolean isHippoChatEnable() {
        return isHippoChatEnable;
    }

    /**
     * True when the agent may message the customer.
     */
    public boolean isPeerToPeerChatEnabled() {
        return isPeerToPeerChatEnabled;
    }

    /**
     * The preset reasons an agent picks from to cancel or fail a task; empty or null for free text.
     */
    public ArrayList<String> getCancel_reasons() {
        return cancel_reasons;
    }

    /**
     * The status (Constants.TaskStatus value) a task can reach only after the customer's OTP was
     * checked; 0 when no status waits for one (a task never moves to ASSIGNED).
     */
    public int getVerify_otp_before_job_status() {
        return verify_otp_before_job_status;
    }

    public boolean isCustomerOtpEnabled() {
        return isCustomerOtpEnabled;
    }

    /**
     * True for a fleet whose agents take tasks as they come: the next task starts as soon as the
     * last one is done.
     */
    public boolean isOnDemand() {
        return isOnDemand;
    }

    /**
     * True when the agent works on one task at a time: the task screen closes once its task is
     * done.
     */
    public boolean isActiveTask() {
        return isActiveTask;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public int getIs_face_profile_image() {
        return is_face_profile_image;
    }

    public void setIs_face_profile_image(int is_face_profile_image) {
        this.is_face_profile_image = is_face_profile_image;
    }

    public boolean isFaceAuthenticationEnabled() {
        return isFaceAuthenticationEnabled;
    }

    /**
     * Where the agent's payouts go, as last saved.
     */
    public PayoutDetails getPayout_details() {
        return payout_details;
    }

    public void setPayout_details(PayoutDetails payout_details) {
        this.payout_details = payout_details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    /**
     * The fleet's keys for the maps API, if it has any.
     */
    public MapKeys getMap() {
        return map;
    }

    public com.obvalin.model.jungleworks.MapConfig getMapConfig() {
        return mapConfig;
    }

    public static class MapKeys {
        private String googleKey;

        public String getGoogleKey() {
            return googleKey;
        }
    }

    public static final Creator<FleetInfo> CREATOR = new Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), FleetInfo.class);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            return new FleetInfo[size];
        }
    };
}
