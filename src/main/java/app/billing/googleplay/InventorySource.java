/*
 * Abstract description of a purchasable inventory with a title, an ID and SKU items. getItems
 * reads a Kotlin lazy that calls the subclass's loadItems only on first access, so later calls
 * return that same list.
 */
package app.billing.googleplay;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.util.List;

public abstract class InventorySource {
	public static final class Item {
		public String sku;

		public Item(String sku)  {
			this.sku = sku;
		}

		public final String getSku() {
			return sku;
		}
	}

	public final Lazy lazyItems = LazyKt.lazy(new Function0<List<? extends Item>>() {
		@Override
		public final List<Item> invoke() {
			return loadItems();
		}
	});

	public abstract List<Item> loadItems();

	public final List<Item> getItems() {
		return (List)lazyItems.getValue();
	}

	public abstract String getTitle();

	public abstract String getInventoryId();
}
