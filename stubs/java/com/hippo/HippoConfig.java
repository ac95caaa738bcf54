/*
 * Stand-in for the chat SDK (com.hippo), the maker's own library, which is not served: it lets
 * the app's calls run; no chat server is reached, so no chat opens and no message is unread.
 */
package com.hippo;

import android.app.Activity;

import org.json.JSONObject;

public class HippoConfig {
    private static HippoConfig hippoConfig;

    public static HippoConfig getInstance() {
        if (hippoConfig == null)
            hippoConfig = new HippoConfig();
        return hippoConfig;
    }

    public void fetchUnreadCountForRequest(ChatByUniqueIdAttributes attributes, UnreadCountFor listener) {
        listener.unreadCountFor(null, 0);
    }

    public void setUpdatedChannelForCount(JSONObject message) {
    }

    public void openChatByUniqueId(Activity activity, ChatByUniqueIdAttributes attributes) {
    }
}
