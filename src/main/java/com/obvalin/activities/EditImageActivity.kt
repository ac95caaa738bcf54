package com.obvalin.activities

import com.obvalin.structure.BaseActivity

class EditImageActivity : BaseActivity()
