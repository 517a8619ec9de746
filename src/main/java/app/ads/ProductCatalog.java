/*
 * Keeps the products in insertion order and finds them by id or key. Both lookups scan linearly
 * and return the first match, or null. Products added through addProduct never carry options.
 */
package app.ads;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProductCatalog {

    public final ArrayList<Product> products = new ArrayList<>();
    /**
     * The same list object as products, not a copy, so later addProduct calls show up through
     * getProductList.
     */
    public final List<Product> productList = this.products;

    /**
     * Called for addProduct with its rank left out: bit 16 of the mask makes rank -1.
     */
    public static ProductCatalog addProduct$default(ProductCatalog productCatalog, String key, int id, int basePrice, int order, int rank, int mask, Object marker) {
        if ((mask & 16) != 0) {
            rank = -1;
        }
        return productCatalog.addProduct(key, id, basePrice, order, rank);
    }

    public final ProductCatalog addProduct(String key, int id, int basePrice, int order, int rank) {
        // Mask 32 makes the Product constructor drop options, so every product added here has no
        // options. Returns this so calls can be chained.
        this.products.add(new Product(key, id, basePrice, order, rank, null, 32, null));
        return this;
    }

    /**
     * If two products share an id, the one added first wins. The same holds for keys in findByKey.
     */
    public final Product findById(int id) {
        for (Product product : this.productList) {
            if (product.getId() == id) {
                return product;
            }
        }
        return null;
    }

    public final Product findByKey(String key) {
        for (Product product : this.productList) {
            if (Intrinsics.areEqual(product.getKey(), key)) {
                return product;
            }
        }
        return null;
    }

    public final List<Product> getProductList() {
        return this.productList;
    }

    /**
     * Gathers the options of every product that has any, in catalog order. Products added only
     * through addProduct contribute nothing, so the result can be empty.
     */
    public final List<Product.ProductOption> getAllOptions() {
        List<Product> productList = this.productList;
        ArrayList<Product> withOptions = new ArrayList<>();
        for (Object obj : productList) {
            if (((Product) obj).hasOptions()) {
                withOptions.add((Product) obj);
            }
        }
        ArrayList allOptions = new ArrayList();
        for (Product product : withOptions) {
            Product.ProductOption[] options = product.getOptions();
            CollectionsKt.addAll(allOptions, options);
        }
        return allOptions;
    }
}
