/*
 * Gives the billing layer the store's item list and title. Both are read from the configuration
 * that AppHolder holds, so that configuration must be set before either method is called.
 */
package app.ads;

import app.billing.googleplay.InventorySource;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app sells: each pack that is not a sample, each pack extension, the all-packs bundle and
 * ad removal. The store knows them as the SKU prefix plus the key. There is no licence key, so no
 * purchase can be verified and none is ever stored as owned.
 */
public final class PackInventory extends InventorySource {

    @Override
    public List<Item> loadItems() {
        // Items come in this order: non-sample packs in catalog order, every option, the bundle
        // key, then the ad-removal item.
        AppConfig config = AppHolder.getInstance();
        List<Item> items = new ArrayList<>();
        for (Product product : config.getCatalog().getProductList()) {
            if (!product.isSample()) {
                items.add(new Item(product.getKey()));
            }
        }
        for (Product.ProductOption option : config.getCatalog().getAllOptions()) {
            items.add(new Item(option.getName()));
        }
        items.add(new Item(config.getBundleKey()));
        items.add(new Item("remove_all_ads"));
        return items;
    }

    @Override
    public String getTitle() {
        return AppHolder.getInstance().getStoreTitle();
    }

    @Override
    public String getInventoryId() {
        return "";
    }
}
