package net.zalneza.android.chess_problems.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import net.zalneza.android.chess_problems.MyApp
import net.zalneza.android.chess_problems.R
import net.zalneza.android.chess_problems.events.PurchaseRequestEvent
import net.zalneza.android.chess_problems.fragments.StoreFragment
import net.zalneza.commonlib.CommonLib
import net.zalneza.commonlib.billing.GooglePlayPurchaseManager
import net.zalneza.commonlib.events.PurchaseCompletedEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StoreActivity : BaseActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    Toast.makeText(this, "Release by sample_user", Toast.LENGTH_LONG).show()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_store)

    // Add the fragment only on first creation. On recreation the fragment manager restores it, and
    // adding it again would stack a second copy in the container.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().add(R.id.fragment_container, StoreFragment.newInstance()).commit()
    }
  }

  override fun onStart() {
    super.onStart()
    // Registered in onStart and unregistered in onStop, so purchase events are handled only while
    // the activity is visible. MAIN mode delivers them on the UI thread.
    CommonLib.eventBus().register(this)
  }

  override fun onStop() {
    super.onStop()
    CommonLib.eventBus().unregister(this)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.activity_store, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId


    if (id == R.id.menu_restore_purchases) {
      CommonLib.purchaseManager().restorePurchases()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: PurchaseRequestEvent) {
    // Request code 601 must match the value checked in onActivityResult.
    CommonLib.purchaseManager().purchase(this, event.productId, 601)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: PurchaseCompletedEvent) {
    // Refresh so newly owned products show their purchased state.
    val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as StoreFragment
    fragment?.refreshProducts()

    AlertDialog.Builder(this)
        .setTitle(R.string.dialog_purchase_done_title)
        .setMessage(R.string.dialog_purchase_done_message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    // Only Google Play billing consumes this result. The cast relies on usesGooglePlayBilling()
    // being true.
    if (requestCode == 601 && MyApp.storeConfig().usesGooglePlayBilling()) {
      (CommonLib.purchaseManager() as GooglePlayPurchaseManager).billingHelper().handleActivityResult(requestCode, resultCode, data)
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  companion object {
    private val TAG = StoreActivity::class.java.simpleName
  }
}
