package com.obvalin.activities

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The camera screen that scans a barcode.
 */
class CustomScannerActivity : CaptureActivity()
