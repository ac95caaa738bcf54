package com.obvalin.activities

import com.obvalin.structure.BaseActivity

class PayTmDetailsActivity : BaseActivity()
