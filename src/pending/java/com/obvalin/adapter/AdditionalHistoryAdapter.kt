/*
 * Lists additional details as key/value rows, inflating each row and binding it through data
 * binding. The key is shown unchanged, while getValue formats the value according to the entry's
 * type. A null list yields zero rows.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.databinding.LayoutAddtionalInfoBinding
import com.obvalin.utility.Utils
import java.util.ArrayList

class AdditionalHistoryAdapter(private val arrayList: ArrayList<AdditionalResponseModel.Datum?>?) : RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder>() {
    /**
     * Captured in onCreateViewHolder. Binding always follows creation, so getValue can read it
     * when formatting amounts.
     */
    private var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_addtional_info, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.additionalInfoBinding!!.tvText.text = arrayList!![position]!!.key
        holder.additionalInfoBinding!!.tvTextValue.text = getValue(position)
    }

    override fun getItemCount(): Int {
        return arrayList?.size ?: 0
    }

    /**
     * Type 2 renders the value as a currency amount; an empty or non-numeric value is shown as it
     * is. Type 1 maps a status value to its label. Null or any other type returns the raw value.
     */
    private fun getValue(position: Int): String {
        val data = arrayList!![position]
        val type = data!!.type
        var value = arrayList[position]!!.value
        if (type != null) {
            when (type) {
                // Example: value "1500" parses to 1500.0, is formatted with moneyDecimalFormat and
                // placed into the rupees format string, while "abc" parses to null and is returned
                // unchanged.
                2 -> value = value.toDoubleOrNull()?.let { context!!.getString(R.string.rupees_value_format, Utils.moneyDecimalFormat.format(it)) } ?: value
                // Replaces the stored status value with the StatusType label of the status that
                // getStatusByValue finds for it.
                1 -> value = Constants.StatusType.getStatusByValue(value).StatusType
            }
        }

        return value
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val additionalInfoBinding: LayoutAddtionalInfoBinding?

        init {
            // Binds the already-inflated row view rather than inflating it again.
            additionalInfoBinding = DataBindingUtil.bind(itemView)
        }
    }

    companion object {
        private val TAG = AdditionalHistoryAdapter::class.java.simpleName
    }
}
