package com.obvalin.activities

import com.obvalin.structure.BaseActivity

/**
 * Placeholder until the taxi task screen comes with its own issue.
 */
class TaxiActivity : BaseActivity() {

    fun performChangeTaskStatus(isPositive: Boolean, reason: String?, isNetworkError: Boolean) {
    }
}
