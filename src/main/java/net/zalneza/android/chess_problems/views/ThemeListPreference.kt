/*
 * Offers a theme choice as a list preference whose widget and dialog rows show two-color square
 * thumbnails. The init block turns each entries/entryValues pair with a known theme name into a
 * ListItem with resolved light and dark colors. These items are kept in entry order in items and
 * by value in itemsByValue. onBindView looks up the current value to paint the widget thumbnail,
 * while the dialog's ThemeAdapter renders each item as a row. Tapping a row stores its value,
 * refreshes the preference and closes the dialog.
 */
package net.zalneza.android.chess_problems.views

import android.app.AlertDialog
import android.content.Context
import android.content.res.TypedArray
import android.preference.ListPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.zalneza.android.chess_problems.R

class ThemeListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ListPreference(context, attrs) {

    /**
     * Both collections are filled only in init; items keeps entry order for adapter positions, and
     * itemsByValue serves lookups by stored value.
     */
    private val items = ArrayList<ThemeListPreference.ListItem>()
    private val itemsByValue = HashMap<String, ListItem?>()
    private var adapter: ThemeListPreference.ThemeAdapter? = null

    /**
     * Returns the label of the entry matching the current value, so the summary follows each
     * selection and is null when no entry matches.
     */
    override fun getSummary(): CharSequence? {
        return this.entry
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        val themeThumbnailView = view.findViewById(R.id.thumbnail_view) as ThemeThumbnailView
        // A value with no item, such as an unrecognised theme name or no value yet, leaves the
        // thumbnail as it was.
        val item = itemsByValue[this.value]

        if (item != null) {
            themeThumbnailView.setColors(item.getLightColor(), item.getDarkColor())
        }

    }

    override fun onGetDefaultValue(array: TypedArray, index: Int): Any? {
        return array.getString(index)
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        this.adapter = ThemeAdapter()
        // No click listener is passed because each row attaches its own, and clearing the positive
        // button leaves tapping a row as the only way to choose.
        builder.setAdapter(adapter, null)
        builder.setPositiveButton(null, null)
    }

    private fun createItem(lightRes: Int, darkRes: Int): ThemeListPreference.ListItem {
        val item = ListItem()
        // Resource ids are resolved to color ints once per item here, so binding a row only copies
        // ints.
        item.setLightColor(this.getContext().getResources().getColor(lightRes))
        item.setDarkColor(this.getContext().getResources().getColor(darkRes))
        return item
    }

    private inner class ThemeAdapter : BaseAdapter() {
        private val inflater = LayoutInflater.from(this@ThemeListPreference.context)

        override fun getCount(): Int {
            // Counts distinct values, which equals items.size when every entryValue is unique.
            return itemsByValue.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.theme_list_preference_row, parent, false)
            }

            val item = getItem(position) as ListItem
            val titleView = convertView!!.findViewById(android.R.id.text1) as TextView
            val thumbnailView = convertView.findViewById(R.id.thumbnail_view) as ThemeThumbnailView
            titleView.text = item.getTitle()
            thumbnailView.setColors(item.getLightColor(), item.getDarkColor())
            // The listener is reattached on every bind, so a recycled row commits the item it now
            // shows and not the one it was first inflated for.
            convertView.setOnClickListener {
                this@ThemeListPreference.setValue(item.getValue())
                // notifyChanged makes the preference view rebind, so onBindView and getSummary
                // pick up the new value.
                this@ThemeListPreference.notifyChanged()
                this@ThemeListPreference.dialog.dismiss()
            }
            return convertView
        }
    }

    /**
     * Plain holder for one theme row; both colors stay 0 until createItem sets them.
     */
    class ListItem {
        private var title: CharSequence? = null
        private var value: String? = null
        private var lightColor = 0
        private var darkColor = 0

        fun getTitle(): CharSequence? {
            return this.title
        }

        fun getDarkColor(): Int {
            return this.darkColor
        }

        fun getLightColor(): Int {
            return this.lightColor
        }

        fun getValue(): String? {
            return this.value
        }

        fun setDarkColor(darkColor: Int) {
            this.darkColor = darkColor
        }

        fun setLightColor(lightColor: Int) {
            this.lightColor = lightColor
        }

        fun setTitle(title: CharSequence) {
            this.title = title
        }

        fun setValue(value: String) {
            this.value = value
        }
    }

    /**
     * Runs after items and itemsByValue are initialized because Kotlin runs initializers in
     * declaration order, and the ListPreference constructor has already read entries and
     * entryValues from attrs.
     */
    init {
        super.setWidgetLayoutResource(R.layout.theme_list_preference_widget)
        // Throws IllegalStateException when either array is missing or their lengths differ,
        // before any item is built.
        check(this.entries != null && this.entryValues != null && this.entries.size == this.entryValues.size) { "Entries and entryValues must bet set and have the same length." }

        for(i in this.entries.indices) {
            val value = this.entryValues[i].toString()
            // Only these six values get an item; any other entryValue is skipped, so for example a
            // "gray" entry would appear neither in the dialog nor in the lookup map.
            val item = when (value) {
                "brown" -> createItem(R.color.theme_brown_square_light, R.color.theme_brown_square_dark)
                "red" -> createItem(R.color.theme_red_square_light, R.color.theme_red_square_dark)
                "blue" -> createItem(R.color.theme_blue_square_light, R.color.theme_blue_square_dark)
                "green" -> createItem(R.color.theme_green_square_light, R.color.theme_green_square_dark)
                "book" -> createItem(R.color.theme_book_square_light, R.color.theme_book_square_dark)
                "sky" -> createItem(R.color.theme_sky_square_light, R.color.theme_sky_square_dark)
                else -> null
            }
            if (item != null) {
                item.setTitle(this.entries[i])
                item.setValue(value)
                this.items.add(item)
                // A repeated value replaces the earlier map entry, while items keeps both.
                this.itemsByValue.put(value, item)
            }
        }

    }
}
