/*
 * Fills each row of a torrent's file list. EpisodeInfo parses the file name into a season and
 * episode number, and the episode number looks up optional metadata. The row's badge, title,
 * subtitle and size are built from those. Frame images load in the given scope, and the ImageView
 * tag links each load to the row's current URL.
 */
package com.lorridor.app.player

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorridor.app.R
import com.lorridor.app.torrserver.TorrFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Адаптер списка файлов раздачи.
 */
class EpisodeAdapter(
    context: Context,
    private val files: List<TorrFile>,
    private val meta: Map<Int, EpisodeMeta>,
    private val scope: CoroutineScope,
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount() = files.size
    override fun getItem(position: Int) = files[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(R.layout.item_episode, parent, false)
        val file = files[position]
        val info = EpisodeInfo.parse(file.name)
        // info holds the season (first) and episode number (second); meta is keyed by the episode
        // number alone, so the season plays no part in the lookup.
        val epMeta = info?.second?.let { meta[it] }

        val still: ImageView = v.findViewById(R.id.epStill)
        val numBadge: TextView = v.findViewById(R.id.epNumBadge)
        val title: TextView = v.findViewById(R.id.epTitle)
        val sub: TextView = v.findViewById(R.id.epSub)
        val size: TextView = v.findViewById(R.id.epSize)

        size.text = EpisodeInfo.sizeLabel(file.length)

        numBadge.text = info?.second?.toString() ?: ""
        numBadge.visibility = if (info != null) View.VISIBLE else View.GONE
        // The title falls back from the metadata title, to the bare episode number, to the raw
        // file name; a blank metadata title counts as missing.
        title.text = when {
            epMeta != null && epMeta.title.isNotBlank() -> "Эпизод ${epMeta.number}. ${epMeta.title}"
            info != null -> "Эпизод ${info.second}"
            else -> file.name
        }

        val subtitle = StringBuilder()
        if (info != null) subtitle.append("Сезон ${info.first}")
        val date = epMeta?.let { EpisodeInfo.humanDate(it.airDate) } ?: ""
        if (date.isNotEmpty()) {
            if (subtitle.isNotEmpty()) subtitle.append("  •  ")
            subtitle.append("вышла $date")
        }
        // For example, "movie.mkv" gives "MKV", while a name with no dot gives an empty subtitle.
        if (subtitle.isEmpty()) {
            // файл не распознан как эпизод (фильм) — хотя бы покажем расширение
            subtitle.append(file.name.substringAfterLast('.', "").uppercase())
        }
        sub.text = subtitle.toString()

        // подгрузка кадра; tag защищает от «прыгающих» картинок
        // при переиспользовании строк
        still.setImageDrawable(null)
        still.tag = epMeta?.stillUrl
        if (epMeta != null && epMeta.stillUrl.isNotBlank()) {
            scope.launch {
                val bmp = EpisodeInfo.still(epMeta.stillUrl)
                // The tag check drops the bitmap if the row was rebound to another URL before
                // loading finished.
                if (bmp != null && still.tag == epMeta.stillUrl) still.setImageBitmap(bmp)
            }
        }
        return v
    }
}
