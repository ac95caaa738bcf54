package com.obvalin.model.verifybarcode

/**
 * One barcode that a verify-barcode field expects (data); once scanned, isVerified is 1 and
 * fleetData holds the code read.
 */
class Datum(val data: String?, var isVerified: Int, var fleetData: String?)
