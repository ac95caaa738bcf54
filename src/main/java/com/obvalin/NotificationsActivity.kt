package com.obvalin

import com.obvalin.structure.BaseActivity

class NotificationsActivity : BaseActivity()
