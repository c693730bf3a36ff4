/*
 * Shows one row per conversation through a ListAdapter. DiffUtil treats rows with the same userId
 * as the same item and redraws a row when equals reports a change. Clicks and long clicks go to
 * the callbacks the owner passes in; the adapter keeps no state of its own.
 */
package at.norratix.messenger.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import at.norratix.messenger.R
import at.norratix.messenger.model.Conversation
import at.norratix.messenger.util.TimeFmt

/**
 * One row per conversation partner. The last message stays encrypted here, so its row only says
 * who wrote it.
 */
class ConversationAdapter(
    private val onClick: (Conversation) -> Unit,
    private val onLongClick: (Conversation) -> Unit
) : ListAdapter<Conversation, ConversationAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Conversation>() {
            // Keyed by partner: a new last message for the same partner updates that row instead
            // of adding a new one.
            override fun areItemsTheSame(a: Conversation, b: Conversation) = a.userId == b.userId
            override fun areContentsTheSame(a: Conversation, b: Conversation) = a == b
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tvAvatar)
        val tvUsername: TextView = view.findViewById(R.id.tvUsername)
        val tvLastMessage: TextView = view.findViewById(R.id.tvLastMessage)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val conv = getItem(position)
        // take(1) on an empty username gives an empty avatar instead of throwing.
        holder.tvAvatar.text = conv.username.take(1).uppercase()
        holder.tvUsername.text = conv.username
        holder.tvLastMessage.text = if (conv.isSender) "Du: Verschlüsselte Nachricht" else "Verschlüsselte Nachricht"
        holder.tvTime.text = TimeFmt.localHM(conv.lastMessageAt)
        // Set again on every bind, so a recycled row reports the conversation it now shows.
        holder.itemView.setOnClickListener { onClick(conv) }
        holder.itemView.setOnLongClickListener { onLongClick(conv); true }
    }
}
