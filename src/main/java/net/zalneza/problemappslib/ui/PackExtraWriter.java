/*
 * Writes the pack's key under "pack" into a Bundle, acting as the one-argument function that
 * StoreFragment passes to the event logger when a pack row is clicked.
 */
package net.zalneza.problemappslib.ui;

import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import app.ads.Product;

public final class PackExtraWriter extends Lambda<Unit> implements Function1<Bundle, Unit> {
   public final Product pack;

   @Override
   public Unit invoke(Bundle bundle) {
      this.putPackExtra(bundle);
      return Unit.INSTANCE;
   }

   public final void putPackExtra(Bundle bundle) {
      bundle.putString("pack", this.pack.getKey());
   }

   public PackExtraWriter(Product pack) {
      super(1);
      this.pack = pack;
   }
}
