/*
 * Shows the account's device sessions as rows, one per DeviceSessionInfo, using the
 * item_device_session layout. Each row gets a name line and a detail line with the platform and
 * last-active time. Callers replace items and currentSessionId directly, and neither setter
 * refreshes the list, so the caller must notify the adapter after changing them.
 */
package com.fenritia.cloudsleep.session.device

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Rows of device sessions: name, platform and last activity; a tap on a row hands it to [onClick]. */
internal class DeviceSessionAdapter(
    private val onClick: (DeviceSessionInfo) -> Unit,
) : RecyclerView.Adapter<DeviceSessionAdapter.Holder>() {

    var items: List<DeviceSessionInfo> = emptyList()

    /** The session of this device, marked in its row ("" when unknown). */
    var currentSessionId: String = ""

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.deviceName)
        val detail: TextView = view.findViewById(R.id.deviceDetail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_device_session, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = items[position]
        // A row counts as this device's when the server flagged it or its id equals
        // currentSessionId; either one alone is enough.
        val current = device.isCurrent || device.sessionId == currentSessionId
        val context = holder.itemView.context
        holder.name.text = if (current) context.getString(R.string.device_current_format, device.displayName) else device.displayName
        // lastActiveAt is read as epoch milliseconds and shown in the device's default time zone
        // and locale.
        holder.detail.text = context.getString(
            R.string.device_detail_format,
            device.platform,
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(device.lastActiveAt)),
        )
        // The listener is set again on every bind because holders are recycled, so a tap reports
        // the device now bound to the row.
        holder.itemView.setOnClickListener { onClick(device) }
    }
}
