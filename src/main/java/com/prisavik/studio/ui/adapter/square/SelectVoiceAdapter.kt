/*
 * Lists TTS speakers for picking a voice. It highlights the speaker whose speakerName equals
 * selectedName and gives each row a demo button that has one of three states. The speakers and the
 * selection are fixed when the adapter is built. Row clicks and demo clicks go to the onVoiceClick
 * and onDemoClick callbacks. The caller reports demo progress back through updateDemoState, which
 * redraws only the rows whose state changed.
 */
package com.prisavik.studio.ui.adapter.square

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prisavik.studio.R
import com.prisavik.studio.data.model.remote.square.TtsSpeakerData

class SelectVoiceAdapter(
    private val speakers: List<TtsSpeakerData>,
    private val selectedName: String? = null
) : RecyclerView.Adapter<SelectVoiceAdapter.VoiceHolder>() {

    var onVoiceClick: ((TtsSpeakerData) -> Unit)? = null
    var onDemoClick: ((TtsSpeakerData) -> Unit)? = null
    /**
     * These hold the codes of the speakers whose demo is loading or playing. Null means no row is
     * in that state. Only updateDemoState writes them.
     */
    private var loadingCode: String? = null
    private var playingCode: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_select_voice, parent, false)
        return VoiceHolder(view)
    }

    override fun onBindViewHolder(holder: VoiceHolder, position: Int) {
        val data = speakers[position]
        // Selection matches on name, not code, so every speaker with the selected name is
        // highlighted. A null selectedName highlights none.
        val isSelected = selectedName != null && data.speakerName == selectedName

        holder.name.text = data.speakerName ?: ""
        holder.name.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (isSelected) R.color.color_796 else R.color.color_eb
            )
        )

        holder.itemView.setBackgroundResource(
            if (isSelected) R.drawable.radius_10_796_line else R.drawable.radius_10_c3
        )

        val desc = data.subDesc
        holder.desc.text = desc ?: ""
        // A null or blank description hides the view instead of leaving an empty line.
        holder.desc.visibility =
            if (desc.isNullOrBlank()) View.GONE else View.VISIBLE

        // The branches are checked in order, so a code that is both playing and loading shows the
        // stop label.
        when (data.code) {
            playingCode -> {
                holder.demo.text = "停止"
                holder.demo.setTextColor(
                    ContextCompat.getColor(holder.itemView.context, R.color.color_796)
                )
                holder.demo.setBackgroundResource(R.drawable.radius_100_796_line)
            }

            loadingCode -> {
                holder.demo.text = "加载中"
                holder.demo.setTextColor(
                    ContextCompat.getColor(holder.itemView.context, R.color.color_ae)
                )
                holder.demo.setBackgroundResource(R.drawable.radius_100_343_line)
            }

            else -> {
                holder.demo.text = "试听"
                holder.demo.setTextColor(
                    ContextCompat.getColor(holder.itemView.context, R.color.color_eb)
                )
                holder.demo.setBackgroundResource(R.drawable.radius_100_343_line)
            }
        }

        // Listeners are set again on every bind because holders are recycled. Each listener
        // captures the speaker at this position.
        holder.itemView.setOnClickListener { onVoiceClick?.invoke(data) }
        holder.demo.setOnClickListener { onDemoClick?.invoke(data) }
    }

    override fun getItemCount(): Int = speakers.size

    fun updateDemoState(loading: String?, playing: String?) {
        // Old and new codes are collected before the fields are overwritten, so the row losing a
        // state and the row gaining it are both redrawn. For example, going from loading A to
        // playing A gives {A}, which refreshes one row. The set drops duplicates, so each row is
        // notified once.
        val changed = listOfNotNull(loadingCode, playingCode, loading, playing).toSet()
        loadingCode = loading
        playingCode = playing
        changed.forEach { code ->
            val index = speakers.indexOfFirst { it.code == code }
            if (index >= 0) notifyItemChanged(index)
        }
    }

    class VoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_speaker_name)
        val desc: TextView = itemView.findViewById(R.id.tv_speaker_desc)
        val demo: TextView = itemView.findViewById(R.id.tv_demo)
    }
}
