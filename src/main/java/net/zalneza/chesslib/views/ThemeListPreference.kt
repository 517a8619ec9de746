/*
 * Shows a list preference of themes whose row carries a thumbnail in the colors of the chosen
 * theme. The init block fills the entries with theme labels and the values with theme names in the
 * same order, so both lists line up by index.
 */
package net.zalneza.chesslib.views

import android.content.Context
import android.util.AttributeSet

import androidx.preference.ListPreference

import app.chess.core.R
import app.chess.preference.ThemeEntry
import app.chess.preference.ThemeList

import androidx.preference.PreferenceViewHolder

class ThemeListPreference @JvmOverloads constructor(
		 context: Context,
		 attrs: AttributeSet? = null
) : ListPreference(context, attrs) {
	/**
	 * Finds the theme whose name equals the stored value and paints the thumbnail with its primary
	 * and accent colors; with no match the thumbnail is left as it is.
	 */
	override fun onBindViewHolder(holder: PreferenceViewHolder) {
		super.onBindViewHolder(holder)
		val v = holder.itemView.findViewById<ThemeThumbnailView>(R.id.theme_thumbnail)
		var entry: ThemeEntry? = null
		for (themeEntry in ThemeList.getThemes()) {
			if (value == themeEntry.name) {
				entry = themeEntry
				break
			}
		}
		if (entry != null) {
			v.setColors(
					context.getResources().getColor(entry.getPrimaryColor()),
					context.getResources().getColor(entry.getAccentColor())
			)
		}
	}

	/**
	 * The summary is the label of the selected entry, so it follows the current value.
	 */
	override fun getSummary(): CharSequence? {
		return entry
	}

	init {
		setWidgetLayoutResource(R.layout.preference_theme)
		setEntries(ThemeList.getThemes().map { t -> context.getString(t.id) }.toTypedArray())
		setEntryValues(ThemeList.getThemes().map { t -> t.name }.toTypedArray())
	}
}
