/*
 * Shows the store screen by hosting one StoreFragment in the activity's fragment container. A menu
 * action asks the purchase manager taken from AppBase to refresh purchases. Each
 * InventoryChangedEvent, delivered on the main thread, makes the fragment reload its packs and
 * shows a purchase-done dialog.
 */
package net.zalneza.android.chess_problems.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import app.billing.googleplay.GooglePlayPurchaseManager
import app.main.AppBase
import app.ui.BaseActivity
import events.InventoryChangedEvent
import net.zalneza.android.chess_problems.R
import net.zalneza.problemappslib.ui.StoreFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoreActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    Toast.makeText(this, "Release by sample_user", Toast.LENGTH_LONG).show()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_single_fragment)

    // A recreated activity gets its fragment back from the saved state, so adding it only on first
    // creation keeps a single StoreFragment in the container.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().add(R.id.fragment_container, StoreFragment.factory.create()).commit()
    }
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.store, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId


    // The refresh item is handled here and returns true, while every other item goes to the base
    // class.
    if (id == R.id.menu_store_refresh) {
      (AppBase.Companion.getAdsHelper() as GooglePlayPurchaseManager).refreshPurchases()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  // BaseActivity registers this activity on the bus while started and launches purchase requests.
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onPurchaseCompleted(event: InventoryChangedEvent) {
    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as StoreFragment
    fragment?.refreshPacks()

    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_purchase_done_title)
        .setMessage(R.string.dialog_purchase_done_message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
  }

  companion object {
    private val TAG = StoreActivity::class.java.simpleName
  }
}
