/*
 * Stores owned SKUs in SharedPreferences as one Int entry per SKU, where a value above 0 means
 * owned, and keeps an in-memory copy loaded at construction. Changes are queued on an
 * OwnedSkuEditor and reach both the set and preferences only when commit() runs.
 */
package app.billing.googleplay

import android.content.SharedPreferences
import app.main.CrashReporter

internal class OwnedSkuStore(private val preferences: SharedPreferences) {

    private val ownedSkus = HashSet<String>()

    val ownedCount: Int
        get() = ownedSkus.size

    init { loadOwnedSkus() }

    fun isOwned(sku: String): Boolean {
        // Reads preferences rather than the in-memory set, and a missing key counts as 0.
        return preferences.getInt(sku, 0) > 0
    }

    fun newEditor(): OwnedSkuEditor {
        return OwnedSkuEditor()
    }

    private fun loadOwnedSkus() {
        ownedSkus.clear()

        for ((key, value) in preferences.all) {
            CrashReporter.instance.runInTry {
                // The cast fails for non-Int values, and each entry goes through its own runInTry
                // call.
                if (value as Int > 0) {
                    ownedSkus.add(key)
                }
            }
        }
    }

    inner class OwnedSkuEditor {

        private val editor = preferences.edit()
        /**
         * Actions are deferred so that in-memory and stored changes happen together at commit.
         */
        private val pendingActions = ArrayList<() -> Unit>()

        fun addSku(sku: String): OwnedSkuEditor {
            pendingActions.add {
                ownedSkus.add(sku)
                editor.putInt(sku, 1)
            }

            return this
        }

        fun commit() {
            pendingActions.forEach { it.invoke() }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply()
            pendingActions.clear()
        }

        fun clearAll(): OwnedSkuEditor {
            pendingActions.add {
                ownedSkus.clear()
                editor.clear()
            }

            return this
        }
    }
}
