package com.obvalin.activities

import com.obvalin.structure.BaseActivity

class TableItemsActivity : BaseActivity() {

    fun performBackAction() {
        finish()
    }
}
