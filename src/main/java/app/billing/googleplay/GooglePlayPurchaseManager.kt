/*
 * Connects to Google Play Billing, loads product prices and keeps a local record of owned
 * products. restore() builds the BillingClient and connects. A successful setup refreshes SKU
 * details and purchases, and a disconnect retries with backoff. Queries and purchase flows go
 * through runWhenConnected, which runs them on a background coroutine, waiting for a reconnect
 * first when needed. Results arrive through onSkuDetailsResponse, onPurchasesUpdated or the
 * queryPurchases result. processPurchases verifies each purchased item, records it in
 * OwnedSkuStore, acknowledges it and fires an inventory change. Store SKUs are app SKUs prefixed
 * with the catalog title, and restore() must run before anything that touches billingClient.
 */
package app.billing.googleplay

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import app.main.AppLogger
import app.main.CrashReporter
import billing.security.PurchaseVerifier
import app.util.Stopwatch
import app.billing.googleplay.BillingLogTags.tag
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class GooglePlayPurchaseManager(
        context: Context,
        preferences: SharedPreferences,
        private val productCatalog: InventorySource
) : BillingHelper(context), PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Assigned only in restore(); every method that reads it needs restore() to have run first, or
     * the lateinit access throws.
     */
    lateinit var billingClient: BillingClient
    /**
     * Keyed by store SKU (title plus app SKU) and filled by onSkuDetailsResponse; launchPurchase
     * reads it, and refreshSkuDetailsIfMissing treats an empty map as missing details.
     */
    val skuDetailsMap = HashMap<String, SkuDetails>()

    /**
     * Replaced wholesale by the last list passed to processPurchases, including entries that
     * processPurchases skipped.
     */
    var purchases: List<Purchase> = ArrayList()
    /**
     * Takes effect only on the queryPurchases path, where replaceExisting is true; there the
     * stored set is cleared before the current purchases are re-added.
     */
    var clearOnUpdate = false

    private val store = OwnedSkuStore(preferences)

    /**
     * Each Stopwatch gates one operation through hasElapsed, is started when the operation begins
     * and is reset when it ends; resumeThrottle is only read, in dispose.
     */
    private val resumeThrottle = Stopwatch()
    private val purchasesThrottle = Stopwatch()
    private val purchasesRefreshThrottle = Stopwatch()
    private val skuRefreshThrottle = Stopwatch()
    private val connectThrottle = Stopwatch()
    /**
     * Backoff exponent for reconnects, reset to 1 after a successful setup; values 1 to 4 give
     * waits of 1000, 2000, 4000 and 8000 ms, and from 5 on no retry is scheduled.
     */
    private val reconnectAttempts = AtomicInteger(1)

    /**
     * Counts the store's in-memory set, whereas isOwned reads preferences directly.
     */
    override fun getCount(): Int = store.ownedCount


    override fun isOwned(sku: String): Boolean = store.isOwned(sku)

    override fun restore() {
        // The library requires enablePendingPurchases before build, and setListener(this) routes
        // purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases().setListener(this)
                .build()

        connectClient()
    }

    override fun launchPurchase(activity: Activity, sku: String) {
        try {
            // The lookup uses the store SKU: with title "pro_", sku "theme" looks up "pro_theme".
            val details = skuDetailsMap[toStoreSku(sku)]
            if (details == null) {
                AppLogger.instance.logStatusArgs(tag, "Can't find SkuDetails of SKU: ", sku)
                // No flow starts on this call; the refresh fills the map so that a later call can
                // succeed.
                refreshSkuDetails()
                return
            }

            val skuDetailsParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build()

            // Runs on a Default-dispatcher coroutine, possibly after the 2000 ms reconnect wait,
            // and the outcome reaches onPurchasesUpdated.
            runWhenConnected({
                billingClient.launchBillingFlow(activity, skuDetailsParams)
            })
        } catch (t: Exception) {
            t.printStackTrace()
        }

    }

    override fun dispose() {
        // Purchases are refreshed only when resumeThrottle.hasElapsed(2000) reports true.
        if (resumeThrottle.hasElapsed(2000)) {
            refreshPurchases()
        }
    }

    private fun toStoreSku(sku: String): String {
        return productCatalog.title + sku
    }

    /**
     * Strips as many leading characters as the title has, without checking that they match it;
     * with title "pro_", "pro_theme" gives "theme", while "pro_" or anything shorter gives null.
     */
    private fun toAppSku(storeSku: String): String? {
        // Remove title from sku string
        return if (storeSku.length > productCatalog.title.length)
            storeSku.substring(productCatalog.title.length)
        else null
    }

    override fun onPurchasesUpdated(result: BillingResult, list: List<Purchase>?) {
        AppLogger.instance.logNotice(tag, "onPurchasesUpdated: response=", result.responseCode, result.debugMessage, ", purchasesCount=", list?.size)
        // These are BillingResponseCode values: 0 OK, 1 USER_CANCELED, 7 ITEM_ALREADY_OWNED, 5
        // DEVELOPER_ERROR.
        when (result.responseCode) {
            0 -> if (list != null) {
                // replaceExisting is false, so a new purchase is added to the stored set without
                // clearing it, even when clearOnUpdate is set.
                processPurchases(list, false)
            } else {
                AppLogger.instance.logStatus(tag, "Received null purchases list")
            }
            1 -> {
                // Handle an error caused by a user cancelling the purchase flow.
                AppLogger.instance.logStatus(tag, "Operation cancelled by user")
            }
            7 -> {
                AppLogger.instance.logDebug(tag, "Found items already owned, refresh purchases")
                // The owned item is not in this callback, so the full purchase list is queried to
                // record it.
                refreshPurchases()
            }
            5 -> AppLogger.instance.logInfo(tag, "DEVELOPER_ERROR: " +
                    "Possible causes of this error include: APK is not signed with release key; SKU productId mismatch.")
            else -> // Handle any other error codes.
                AppLogger.instance.logStatusArgs(tag, "onPurchasesUpdated() ERROR: responseCode ", result.responseCode)
        }
    }

    override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?) {
        // Reset on every response, success or failure, so this request no longer holds back the
        // next refreshSkuDetails call.
        skuRefreshThrottle.reset()

        AppLogger.instance.logNotice(tag, "onSkuDetailsResponse: response=", result.responseCode, " (", result.debugMessage, ") , skuDetailsListCount=", list?.size)

        if (result.responseCode == 0 && list != null) {
            for (details in list) {
                val storeSku = details.sku
                if (storeSku.isEmpty()) {
                    AppLogger.instance.logTrace(tag, "Received empty SKU")
                    continue
                }
                // Existing entries are overwritten and entries absent from the response are kept,
                // so the map only grows.
                skuDetailsMap[storeSku] = details
                // The price is passed to putValue under the store SKU, not the app SKU.
                putValue(storeSku, details.price)
            }
        } else {
            AppLogger.instance.logStatusArgs(tag, "Failed to query SKU details: ", result.responseCode)
        }
    }

    private fun refreshSkuDetails() {
        // Returns early whenever skuRefreshThrottle.hasElapsed(20000) reports true; start() below,
        // and reset() in onDone and onSkuDetailsResponse, bracket each request.
        if (skuRefreshThrottle.hasElapsed(20000)) {
            AppLogger.instance.logTrace(tag, "Already refreshing SKU details")
            return
        }

        val requestSkus = productCatalog.items
                .map({ toStoreSku(it.sku) })
        val query = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(requestSkus)
                .build()

        AppLogger.instance.logNotice(tag, "Refresh sku details (", requestSkus.size, " skus requested)")

        skuRefreshThrottle.start()

        runWhenConnected(
                {
                    billingClient.querySkuDetailsAsync(query, this)
                },
                { skuRefreshThrottle.reset() }
        )
    }

    fun refreshSkuDetailsIfMissing() {
        // An empty catalog never triggers a request, since there would be no SKUs to query.
        if (skuDetailsMap.size == 0 && productCatalog.items.isNotEmpty()) {
            AppLogger.instance.logTrace(tag, "SKU details are missing, request refresh")
            refreshSkuDetails()
        }
    }

    private fun runWhenConnected(action: () -> Unit, onDone: () -> Unit = {}) {
        // A new scope is created on each call and never cancelled, so each coroutine runs to
        // completion.
        val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        bgScope.launch {
            try {
                // When the client is not ready, this asks to connect, waits a fixed 2000 ms and
                // then runs the action whether or not the connection came up.
                if (!billingClient.isReady) {
                    AppLogger.instance.logNotice(tag, "runAfterDelayIfNotConnected: billing not ready, delay by ", DELAY_IF_NOT_CONNECTED, " ms")
                    connectClient()
                    delay(DELAY_IF_NOT_CONNECTED)
                }
            } catch (e: Exception) {
                CrashReporter.instance.reportException(e)
            }

            try {
                action.invoke()
            } catch (t: Exception) {
                t.printStackTrace()
            }

            // Runs after the action even if the action threw an Exception, so throttles the caller
            // started get reset.
            onDone.invoke()
        }
    }

    private fun processPurchases(purchaseList: List<Purchase>, replaceExisting: Boolean) {
        AppLogger.instance.logNotice(tag, "Process purchases (", purchaseList.size, ")")

        purchases = purchaseList

        val editor = store.newEditor()
        // clearAll is queued before any addSku, and SharedPreferences applies clear before puts
        // anyway, so the cleared set is refilled in the same commit.
        if (replaceExisting && clearOnUpdate) {
            editor.clearAll()
        }

        for (p in purchaseList) {
            // 1 is the PURCHASED state
            if (p.purchaseState != 1) {
                AppLogger.instance.logNotice(tag, "Ignoring purchase ", p.sku, " not in PURCHASED state")
                continue
            }

            // Checked against the catalog's inventoryId; a purchase that fails is neither stored
            // nor acknowledged.
            if (!PurchaseVerifier.verifyPurchase(productCatalog.inventoryId, p.originalJson, p.signature)) {
                AppLogger.instance.logInfoArgs(tag, "Purchase signature is invalid. Sku: ", p.sku)
                continue
            }

            val productSku = toAppSku(p.sku)
            if (productSku == null) {
                AppLogger.instance.logInfoArgs(tag, "Can't convert store to app sku: ", p.sku)
                continue
            }

            AppLogger.instance.logNotice(tag, "Add purchased product: ", productSku, " (", p.sku, ")")
            editor.addSku(productSku)

            // Acknowledged asynchronously and the result is only logged; the SKU is stored whether
            // or not the acknowledgement succeeds.
            if (!p.isAcknowledged) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()

                        .setPurchaseToken(p.purchaseToken)
                        .build()
                ) { result ->
                    AppLogger.instance.logNotice(tag, productSku,
                            ": Purchase acknowledged response = ", result.responseCode,
                            " (", result.debugMessage, ")")
                }
            }
        }

        // Queued actions run here in order, so the in-memory set and preferences change only at
        // this point.
        editor.commit()

        // Fired even when no SKU was added.
        fireInventoryChanged()
    }

    fun refreshPurchases() {
        // There are two gates: a 15000 ms in-flight guard reset in onDone, and a 1000 ms spacing
        // guard that nothing resets. The refresh proceeds only when both hasElapsed calls return
        // false.
        if (purchasesRefreshThrottle.hasElapsed(15000)) {
            AppLogger.instance.logTrace(tag, "Already refreshing purchases")
            return
        }

        if (purchasesThrottle.hasElapsed(1000)) {
            AppLogger.instance.logTrace(tag, "Not enough time elapsed since last purchases refresh")
            return
        }

        AppLogger.instance.logTrace(tag, "Refresh purchases")

        purchasesRefreshThrottle.start()
        purchasesThrottle.start()

        runWhenConnected(
                {
                    // queryPurchases is synchronous and runs on the background coroutine; a null
                    // list leaves the stored set untouched instead of clearing it.
                    val purchasesResult = billingClient.queryPurchases("inapp")
                    if (purchasesResult.purchasesList != null) {
                        processPurchases(purchasesResult.purchasesList ?: emptyList(), true)
                    }
                },
                { purchasesRefreshThrottle.reset() }
        )
    }

    private fun connectClient() {
        // Also keeps startConnection from being called on a client that is already connected.
        if (billingClient.isReady) {
            return
        }

        // connectThrottle is reset in onBillingSetupFinished; if setup never reports back, only
        // this hasElapsed check decides when another attempt may start.
        if (connectThrottle.hasElapsed(8000)) {
            AppLogger.instance.logTrace(tag, "Already trying to connect")
            return
        }

        AppLogger.instance.logTrace(tag, "Start connection")

        connectThrottle.start()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                connectThrottle.reset()

                when (billingResult.responseCode) {
                    0 -> {
                        // The billing client is ready. You can query purchases here.
                        AppLogger.instance.logTrace(tag, "BillingClient connected successfully")
                        // Restarts the backoff, so a later disconnect waits 1000 ms again.
                        reconnectAttempts.set(1)
                        refreshSkuDetails()
                        refreshPurchases()
                    }
                    3 ->
                        AppLogger.instance.logWarning(tag, "Billing is not available on this device")

                    else ->
                        AppLogger.instance.logStatusArgs(tag, "Error setting up BillingClient: ", billingResult.responseCode, billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                AppLogger.instance.logWarning(tag, "BillingClient Disconnected, try reconnecting")

                CrashReporter.instance.runInTry {
                    val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

                    bgScope.launch {
                        try {
                            // getAndIncrement also counts attempts that give up, so once the
                            // counter reaches 5, further disconnects schedule nothing until a
                            // setup succeeds.
                            val attempt = reconnectAttempts.getAndIncrement()
                            if (attempt >= 5) {
                                return@launch
                            }

                            // Exponential backoff between reconnection attempts
                            val delay = (500 * (2f).pow(attempt.toFloat())).toLong()
                            AppLogger.instance.logNotice(tag, "Reconnecting: try ", attempt, ", wait for ", delay, " ms")

                            delay(delay)

                            // connectClient may skip the attempt if the client is already ready or
                            // connectThrottle blocks it.
                            connectClient()
                        } catch (t: Exception) {
                            CrashReporter.instance.reportException(t)
                        }
                    }
                }
            }
        })
    }
}

/**
 * The wait in runWhenConnected after it asks for a connection.
 */
private const val DELAY_IF_NOT_CONNECTED = 2000L
