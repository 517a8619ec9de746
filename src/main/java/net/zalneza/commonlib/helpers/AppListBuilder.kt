/*
 * Collects recommended apps from a fixed table of known package names and turns them into UI. The
 * host app and any excluded package are left out. The list can be inflated as one clickable card
 * per app into a container, or passed as a Parcelable array extra to AboutActivity. A click opens
 * the store page for that app with utm_source and utm_campaign query parameters and logs an event
 * with the same values. Test mode (AppBase.isTestMode) suppresses the cards and the array extra,
 * and changes one store package id.
 */
package net.zalneza.commonlib.helpers

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.main.AppBase
import app.common.main.AppTexts
import app.common.main.LastMove
import app.main.ResourceIds
import app.main.ViewIds
import app.gdpr.AboutDialogs
import app.gdpr.EventLogger
import app.util.AppStoreHelper

@Suppress("MemberVisibilityCanBePrivate", "unused")
class AppListBuilder(private val context: Context) {
    /**
     * When null, each click derives the source from the host package through resolveUtmSource.
     */
    private var utmSource: String? = null
    /**
     * Set through setUtmCampaign; while null, clicks use "LRAppList" as the campaign.
     */
    private var utmCampaign: String? = null

    /**
     * The host app's own package: addApp uses it to keep the running app out of its own list, and
     * resolveUtmSource builds the source from it.
     */
    private val packageName: String = context.packageName
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Insertion order is kept, so cards and the about-screen array follow the order of the add
     * calls; duplicates are not filtered.
     */
    private val apps = ArrayList<App>()
    private val excludedPackages = HashSet<String>()

    fun addAppByPackage(packageName: String): AppListBuilder {
        // An unknown package gives null, which addApp ignores, so a chain of calls goes on without
        // error.
        return addApp(createAppForPackage(packageName))
    }

    /**
     * Returns this for chaining whether or not the app was accepted.
     */
    fun addApp(app: App?): AppListBuilder {
        if (app != null && app.packageName != packageName && !excludedPackages.contains(app.packageName)) {
            apps.add(app)
        }
        return this
    }

    /**
     * Maps each known package name to its title, description and icon resources, and any other
     * name to null. In test mode one entry is built with a different store package id.
     */
    fun createAppForPackage(packageName: String): App? {
        val useAltId = AppBase.Companion.isTestMode()
        return when (packageName) {
            "net.zalneza.codewords" -> App(packageName, AppTexts.codewordsTitle, AppTexts.codewordsDescription, LastMove.codewordsIcon)
            "net.zalneza.cube_connect" -> App(if (useAltId) "net.zalneza.flow3D" else packageName, AppTexts.cubeConnectTitle, AppTexts.cubeConnectDescription, LastMove.cubeConnectIcon)
            "net.zalneza.wordfit" -> App(packageName, AppTexts.wordfitTitle, AppTexts.wordfitDescription, LastMove.wordfitIcon)
            "zalneza.games.ego" -> App(if (useAltId) "zalneza.games.ego" else packageName, AppTexts.egoTitle, AppTexts.egoDescription, LastMove.egoIcon)
            "net.zalneza.chess_openings" -> App(packageName, AppTexts.chessOpeningsTitle, AppTexts.chessOpeningsDescription, LastMove.chessOpeningsIcon)
            "net.zalneza.word_search" -> App(packageName, AppTexts.wordSearchTitle, AppTexts.wordSearchDescription, LastMove.wordSearchIcon)
            "net.zalneza.android.chess_problems" -> App(packageName, AppTexts.chessProblemsTitle, AppTexts.chessProblemsDescription, LastMove.chessProblemsIcon)
            else -> null
        }
    }

    /**
     * Returns how many cards were added: 0 in test mode, otherwise one per collected app.
     */
    fun addViewsTo(container: ViewGroup): Int {
        if (AppBase.Companion.isTestMode())
            return 0
        apps.forEach { app -> addAppView(container, app) }
        return apps.size
    }

    fun addAppView(container: ViewGroup, app: App) {
        // Inflated with attachToRoot false so the card gets layout params from container, then
        // attached explicitly by addView at the end.
        val view = inflater.inflate(ResourceIds.appCard, container, false)
        val appCard = view.findViewById<View>(ViewIds.appCard)
        val appIcon = view.findViewById<ImageView>(ViewIds.appIcon)
        val appName = view.findViewById<TextView>(ViewIds.appTitle)
        val appDescription = view.findViewById<TextView>(ViewIds.appDescription)

        appIcon.setImageResource(app.iconRes)
        appName.setText(app.titleRes)
        appDescription.setText(app.descriptionRes)

        appCard.setOnClickListener { v -> onAppClicked(app, v) }
        container.addView(view)
    }

    private fun onAppClicked(app: App, view: View) {
        val source = utmSource ?: resolveUtmSource()
        val campaign = utmCampaign ?: "LRAppList"
        // The store link carries the query "utm_source=<source>&utm_campaign=<campaign>", and the
        // same two values go into the logged event.
        AppStoreHelper.INSTANCE.openStorePage(context, app.packageName, "utm_source=$source&utm_campaign=$campaign")
        EventLogger.instance.logEventWith("app_panel_clicked") {
            it.putString("app", app.packageName); it.putString("source", source); it.putString("campaign", campaign) }
    }

    /**
     * "net.zalneza.android.chess_problems" gives "AndroidApp.chess_problems". A package that
     * matches no prefix is returned whole.
     */
    fun resolveUtmSource(): String {
        // Prefixes are tried in array order and the first match wins, so the array's order decides
        // the result.
        for (prefix in PACKAGE_PREFIXES)
            if (packageName.startsWith(prefix))
                return "AndroidApp." + packageName.substring(prefix.length)
        return packageName
    }

    fun setUtmCampaign(utmCampaign: String): AppListBuilder {
        this.utmCampaign = utmCampaign
        return this
    }

    /**
     * Without showDialogIfNoApps the activity opens even for an empty list, just without the
     * "apps_arr" extra.
     */
    fun openAboutActivity(iconResId: Int, showDialogIfNoApps: Boolean = false) {
        // Without apps to recommend, a dialog can be shown instead of the activity.
        if (showDialogIfNoApps && apps.size == 0)
            AboutDialogs.instance.showDialog(context, iconResId)
        else {
            val intent = Intent(context, AboutActivity::class.java)
            intent.putExtra("icon_resid", iconResId)
            if (apps.size > 0 && !AppBase.Companion.isTestMode())
                // Relies on App being Parcelable; the array keeps the insertion order of apps.
                intent.putExtra("apps_arr", apps.toTypedArray())
            context.startActivity(intent)
        }
    }

    /**
     * Carries one recommendation: the store package id and the resource ids for its title,
     * description and icon.
     */
    class App : Parcelable {
        val iconRes: Int
        val packageName: String
        val titleRes: Int
        val descriptionRes: Int

        constructor(packageName: String, titleRes: Int, descriptionRes: Int, iconRes: Int) {
            this.packageName = packageName
            this.titleRes = titleRes
            this.descriptionRes = descriptionRes
            this.iconRes = iconRes
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order (package string, then title, description and icon ints) must match the
         * order the Parcel constructor reads them in.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(packageName)
            dest.writeInt(titleRes)
            dest.writeInt(descriptionRes)
            dest.writeInt(iconRes)
        }

        constructor(parcel: Parcel) {
            // The !! throws if the parcel holds a null string; writeToParcel always writes the
            // non-null packageName.
            packageName = parcel.readString()!!
            titleRes = parcel.readInt()
            descriptionRes = parcel.readInt()
            iconRes = parcel.readInt()
        }

        /**
         * Named CREATOR so the platform finds it as the static CREATOR field when it rebuilds App
         * objects from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<App> {
            override fun createFromParcel(parcel: Parcel): App {
                return App(parcel)
            }

            override fun newArray(size: Int): Array<App?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {

        /**
         * Longer prefixes must come first: "net.zalneza." also matches "net.zalneza.android."
         * packages and would leave "android." in the source.
         */
        private val PACKAGE_PREFIXES = arrayOf("net.zalneza.android.", "net.zalneza.", "zalneza.games.")
    }
}
