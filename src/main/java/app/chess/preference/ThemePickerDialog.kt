package app.chess.preference

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceDialogFragmentCompat
import app.prefs.list.withArguments
import app.resid.ArrayResIds
import app.resid.TextResIds
import net.zalneza.chesslib.views.ThemeThumbnailView

/** Preference dialog for picking a theme from the theme list. */
class ThemePickerDialog : PreferenceDialogFragmentCompat() {

    /**
     * This is set only by a row click and stays null if the dialog closes otherwise, so onDialogClosed then
     * does nothing.
     */
    private var selectedTheme:ThemeEntry? = null
    private var adapter:ThemeAdapter? = null

    companion object {
        /** Create new instance for the dialog, with a compulsory preference key argument. */
        fun newInstance(prefKey:String):ThemePickerDialog =
            ThemePickerDialog().withArguments {
                // The preference key travels as the "key" argument.
                it.putString("key", prefKey)
            }
    }

    inner class ThemeAdapter() : BaseAdapter() {
        private val inflater = LayoutInflater.from(getContext())

        private fun onThemeClicked(dialog: ThemePickerDialog, item:ThemeEntry, view: View) {
            // On click, directly close the dialog
            dialog.selectedTheme = item;
            // A row click stands in for a positive-button press, then closes the dialog by itself.
            dialog.onClick(dialog.requireDialog(), DialogInterface.BUTTON_POSITIVE)
            dialog.requireDialog().dismiss()
        }

        /**
         * Item ids are simply list positions.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): ThemeEntry {
            return ThemeList.themes[position]
        }

        override fun getCount(): Int {
            return ThemeList.themes.size
        }

        override fun getView(position: Int, convertView:View?, parent: ViewGroup?): View {
            var imv = convertView;
            // A recycled row is reused as is, and a new one is inflated only when none is given.
            if(imv==null)
                imv = inflater.inflate(ArrayResIds.themeListRow, parent, false)

            val item = getItem(position)
            val text:TextView = imv!!.findViewById(android.R.id.text1)
            val main:ThemeThumbnailView = imv.findViewById(TextResIds.thumbnailView)
            text.text = resources.getString(item.id)
            main.setColors(
                resources.getColor(item.primaryColor),
                resources.getColor(item.accentColor)
            )
            // The listener is set on every bind, so a recycled row always refers to its current
            // item.
            imv.setOnClickListener {
                onThemeClicked(this@ThemePickerDialog, item, it)
            }
            return imv
        }
    }

    override fun onDialogClosed(positiveResult:Boolean) {
        // Both a positive result and a clicked theme are needed; the theme's name becomes the
        // value.
        if(positiveResult && selectedTheme!=null) {
            // Store the clicked theme as the preference value
            val value = selectedTheme!!.name
            val preference = preference as ListPreference
            // setValue runs only when callChangeListener accepts the value.
            if(preference.callChangeListener(value))
                preference.setValue(value)
        }
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        adapter = ThemeAdapter()
        // Provide the adapter that lists the themes
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(null, null)
    }
}
