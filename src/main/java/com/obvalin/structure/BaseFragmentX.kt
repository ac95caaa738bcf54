package com.obvalin.structure

import androidx.fragment.app.Fragment

/**
 * Base of the fragments that build their own views in onCreateView.
 */
abstract class BaseFragmentX : Fragment()
