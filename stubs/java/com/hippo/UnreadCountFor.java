/*
 * Stand-in for the chat SDK's unread-count callback (see HippoConfig).
 */
package com.hippo;

import com.hippo.model.HippoError;

public interface UnreadCountFor {
    void unreadCountFor(HippoError error, int count);
}
