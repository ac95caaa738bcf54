package com.obvalin.activities.addNewTask

import com.obvalin.structure.BaseActivity

/**
 * Placeholder until the address picker comes with the place search: it picks nothing yet.
 */
class GetAddress : BaseActivity()
