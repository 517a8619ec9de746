package net.zalneza.chesslib.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.preference.ListPreference

import app.chess.core.R
import app.chess.preference.ThemeEntry
import app.chess.preference.ThemeList

import b.q.l

class ThemeListPreference @JvmOverloads constructor(
		 context: Context,
		 attrs: AttributeSet? = null
) : ListPreference(context, attrs) {
	override fun a0(holder: l) {
		super.a0(holder)
		val v = holder.b_4.findViewById<View>(R.id.theme_thumbnail) as ThemeThumbnailView
		// When no theme name matches, entry stays null and the thumbnail keeps the colors it
		// already had.
		var entry: ThemeEntry? = null
		for (themeEntry in ThemeList.getThemes()) {
			if (Y0() == themeEntry.name) {
				entry = themeEntry
				break
			}
		}
		if (entry != null) {
			v.setColors(
					t().getResources().getColor(entry.getPrimaryColor()),
					t().getResources().getColor(entry.getAccentColor())
			)
		}
	}

	override fun K(): CharSequence {
		return W0()
	}

	init {
		I0(R.layout.preference_theme)
		// Labels and values come from the same list in the same order, so index i of each refers
		// to the same theme.
		a1(ThemeList.getThemes().map { t -> context.getString(t.id) }.toTypedArray())
		b1(ThemeList.getThemes().map { t -> t.name }.toTypedArray())
	}
}
