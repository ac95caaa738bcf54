package com.obvalin.activities

import com.obvalin.structure.BaseActivity

class CheckListActivity : BaseActivity() {

    fun performBackAction() {
        finish()
    }
}
