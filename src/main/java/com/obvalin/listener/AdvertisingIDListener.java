/*
 * Hands a CommonParams.Builder back to the caller through onSuccess, its only callback.
 */
package com.obvalin.listener;

import com.obvalin.retrofit2.CommonParams;

public interface AdvertisingIDListener {
    void onSuccess(CommonParams.Builder builder);
}
