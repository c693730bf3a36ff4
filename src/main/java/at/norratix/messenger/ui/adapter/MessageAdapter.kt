/*
 * Shows decrypted messages. Each row is an image, a voice note or text, colored and aligned by
 * sender. Selection lives in selectedIds, outside the items, so DiffUtil never sees it. toggle and
 * clearSelection therefore notify the changes themselves and report the count through
 * onSelectionChanged. For audio, the decrypted bytes go into a cache file once per message id, and
 * durations caches the length label. One shared MediaPlayer plays every row, so starting a note
 * ends the one playing before.
 */
package at.norratix.messenger.ui.adapter

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import at.norratix.messenger.R
import at.norratix.messenger.model.Message
import at.norratix.messenger.util.TimeFmt
import java.io.File

/**
 * The messages of one chat, own ones on the right. A long press starts selecting; while anything
 * is selected a tap toggles a message.
 */
class MessageAdapter(private val myUserId: Int) : ListAdapter<Message, MessageAdapter.ViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(a: Message, b: Message) = a.id == b.id
            override fun areContentsTheSame(a: Message, b: Message) = a == b
        }
        /**
         * Drawn behind selected rows; unselected rows get 0, which is transparent.
         */
        private const val SELECTED_TINT = 0x401E88E5
    }

    /** Called with the number of selected messages after each change. */
    var onSelectionChanged: ((Int) -> Unit)? = null
    /**
     * Holds message ids, not positions, so a selection stays with its message when the list
     * shifts.
     */
    val selectedIds = mutableSetOf<Int>()

    private var player: MediaPlayer? = null
    /** Read once per message: binding runs again on every scroll. */
    private val durations = mutableMapOf<Int, String>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardMessage: CardView = view.findViewById(R.id.cardMessage)
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        val ivMessage: ImageView = view.findViewById(R.id.ivMessage)
        val llAudio: View = view.findViewById(R.id.llAudio)
        val btnPlayAudio: View = view.findViewById(R.id.btnPlayAudio)
        val tvAudioDuration: TextView = view.findViewById(R.id.tvAudioDuration)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val msg = getItem(position)
        val context = holder.itemView.context
        val mine = msg.senderId == myUserId
        holder.cardMessage.setCardBackgroundColor(
            ContextCompat.getColor(context, if (mine) R.color.message_sent else R.color.message_received)
        )
        (holder.cardMessage.layoutParams as FrameLayout.LayoutParams).gravity = if (mine) Gravity.END else Gravity.START
        // Set on every bind, because a recycled view still carries the tint of the row it showed
        // before.
        holder.itemView.setBackgroundColor(if (msg.id in selectedIds) SELECTED_TINT else 0)

        val bytes = msg.decryptedBytes
        // decodeByteArray returns null for bytes that are not an image, and the row then falls
        // back to text.
        val image = if (msg.messageType == "image" && bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        val audio = msg.messageType == "audio" && bytes != null
        holder.ivMessage.setImageBitmap(image)
        holder.ivMessage.visibility = if (image != null) View.VISIBLE else View.GONE
        holder.llAudio.visibility = if (audio) View.VISIBLE else View.GONE
        // Own media is not decrypted again, so it is named instead of shown.
        holder.tvMessage.text = msg.decryptedText ?: when (msg.messageType) {
            "image" -> "[Bild]"
            "audio" -> "[Sprachnachricht]"
            else -> ""
        }
        // Text shows only when there is neither an image nor audio, including the placeholder for
        // undecoded media.
        holder.tvMessage.visibility = if (image != null || audio) View.GONE else View.VISIBLE
        if (audio) {
            val file = audioFile(context.cacheDir, msg)
            // Example: the first bind of message 42 reads the file's metadata, and every later
            // bind reuses that string. An empty result is cached too.
            holder.tvAudioDuration.text = durations.getOrPut(msg.id) { duration(file) }
            holder.btnPlayAudio.setOnClickListener { play(file) }
        }
        holder.tvTime.text = TimeFmt.localHM(msg.createdAt)

        holder.itemView.setOnLongClickListener {
            // The position is read at click time, not at bind time, so it is current even after
            // the list has shifted.
            toggle(msg.id, holder.bindingAdapterPosition)
            true
        }
        holder.itemView.setOnClickListener {
            // A plain tap does nothing while nothing is selected.
            if (selectedIds.isNotEmpty()) toggle(msg.id, holder.bindingAdapterPosition)
        }
    }

    fun clearSelection() {
        if (selectedIds.isEmpty()) return
        selectedIds.clear()
        // Redraws everything, because the selected rows may be anywhere in the list.
        notifyDataSetChanged()
    }

    private fun toggle(id: Int, position: Int) {
        // remove returns false when the id is absent, so one call either deselects or selects.
        if (!selectedIds.remove(id)) selectedIds.add(id)
        notifyItemChanged(position)
        onSelectionChanged?.invoke(selectedIds.size)
    }

    /** The decrypted audio is written once to the cache, where MediaPlayer can read it. */
    private fun audioFile(cacheDir: File, msg: Message): File {
        val file = File(cacheDir, "audio_${msg.id}.m4a")
        // The name depends only on the id, e.g. audio_42.m4a, so an existing file is reused. The
        // bytes are non-null here, because only audio rows with bytes call this.
        if (!file.exists()) file.writeBytes(msg.decryptedBytes!!)
        return file
    }

    private fun duration(file: File): String {
        val ms = runCatching {
            MediaMetadataRetriever().run {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).also { release() }
            }
        }.getOrNull()?.toLongOrNull() ?: return ""
        val seconds = ms / 1000
        // Example: 75500 ms becomes 75 s and shows as "1:15"; integer division drops the part
        // second.
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun play(file: File) {
        // Releasing the old player first means only one note plays at a time.
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(file.absolutePath)
            // The player releases itself when done. It clears the field only while it is still the
            // current player, because a newer play may have replaced it.
            setOnCompletionListener { it.release(); if (player === it) player = null }
            // Prepares synchronously on the calling thread before starting.
            prepare()
            start()
        }
    }
}
