/*
 * Each row shows the Datum's data. tvVerified gets the localized verified text when isVerified is
 * 1 and is cleared otherwise, so a recycled row drops an earlier mark.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.verifybarcode.Datum

/**
 * The barcodes a verify-barcode field expects, each marked once it has been scanned.
 */
class VerifyBarcodeAdapter(private val activity: Activity?, private val barcodes: ArrayList<Datum?>?) :
    RecyclerView.Adapter<VerifyBarcodeAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBarcode: TextView = itemView.findViewById(R.id.tvBarcode)
        val tvVerified: TextView = itemView.findViewById(R.id.tvVerified)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_verify_barcode_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null entry throws here. A null list never reaches this point, because the count is
        // then 0.
        val barcode = barcodes!![position]!!
        holder.tvBarcode.text = barcode.data
        holder.tvVerified.text = if (barcode.isVerified == 1) Restring.getString(activity, R.string.barcode_verified_text) else ""
    }

    override fun getItemCount(): Int = barcodes?.size ?: 0
}
