/*
 * Stand-in for the chat SDK's chat request (see HippoConfig): the values the app sets.
 */
package com.hippo;

import java.util.ArrayList;

/**
 * Builder setters ignore their values; build returns an empty request.
 */
public class ChatByUniqueIdAttributes {

    public static class Builder {

        public Builder setTransactionId(String transactionId) {
            return this;
        }

        public Builder setUserUniqueKey(String userUniqueKey) {
            return this;
        }

        public Builder setOtherUserUniqueKeys(ArrayList<String> otherUserUniqueKeys) {
            return this;
        }

        public Builder setChannelName(String channelName) {
            return this;
        }

        public Builder setTags(ArrayList<String> tags) {
            return this;
        }

        public ChatByUniqueIdAttributes build() {
            return new ChatByUniqueIdAttributes();
        }
    }
}
