/*
 * Inflates layout_transaction_item for each Transaction. The reference id and creation time are
 * joined by two spaces, and a signed amount follows. Only transaction type 1 counts as a debit;
 * any other type is shown as a credit. The amount text goes through Utils.convertToTwoDecimal with
 * the app locale from Dependencies.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.model.Transaction
import com.obvalin.utility.Utils

/**
 * A day's wallet transactions: what each was for, its reference, and its amount, a debit in red
 * with a minus and a credit in green with a plus.
 */
class TransactionAdapter(private val activity: Activity, private val transactionList: ArrayList<Transaction>) :
    RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.layout_transaction_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transaction = transactionList[position]
        val isDebit = transaction.transactionType == 1
        holder.tvDescription.text = transaction.description
        holder.tvReference.text = transaction.referenceId + "  " + transaction.creationDatetime
        // The sign and a space come before the formatted amount, so the sign stays at the front
        // whatever the locale's formatting.
        holder.tvAmount.text = (if (isDebit) "- " else "+ ") + Utils.convertToTwoDecimal(transaction.amount, Dependencies.getLocale(activity))
        // The color is set on every bind, so a recycled row never keeps the previous transaction's
        // color.
        holder.tvAmount.setTextColor(ContextCompat.getColor(activity, if (isDebit) R.color.status_failed else R.color.status_successful))
    }

    override fun getItemCount(): Int = transactionList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder, not on each bind.
         */
        val tvDescription: TextView = itemView.findViewById(R.id.tvTransactionDescription)
        val tvReference: TextView = itemView.findViewById(R.id.tvTransactionReference)
        val tvAmount: TextView = itemView.findViewById(R.id.tvTransactionAmount)
    }
}
