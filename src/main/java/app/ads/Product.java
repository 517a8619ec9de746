/*
 * Describes a purchasable product: its key, id, base price, order, rank and optional priced
 * options. The total price is computed once in the constructor. The title and description are
 * looked up lazily from string resources named after the key and cached on the instance. A key
 * starting with "sample_" or "daily_" marks the product as a sample.
 */
package app.ads;

import android.content.Context;
import android.content.res.Resources;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class Product {

    public final String key;
    public final int id;
    public final int basePrice;
    public final int order;
    public final int rank;
    public final ProductOption[] options;
    public final int optionsPrice;
    /**
     * Fixed at construction as basePrice plus the sum of option prices. For example, base 100 and
     * options 20 and 30 give 150.
     */
    public final int totalPrice;
    public final boolean sample;
    public final boolean optionsPresent;
    public String cachedTitle;
    public String cachedDescription;

    public Product(String key, int id, int basePrice, int order, int rank, ProductOption[] options) {
        int optionsPrice;
        this.key = key;
        this.id = id;
        this.basePrice = basePrice;
        this.order = order;
        this.rank = rank;
        this.options = options;
        // A null options array adds nothing to the price and leaves optionsPresent false.
        if (options == null) {
            optionsPrice = 0;
        } else {
            optionsPrice = 0;
            for (ProductOption option : options) {
                optionsPrice += option.getPrice();
            }
        }
        this.optionsPrice = optionsPrice;
        this.totalPrice = basePrice + optionsPrice;
        boolean startsWithSample = StringsKt.startsWith(key, "sample_", false);
        // A key with either prefix counts as a sample. For example, "daily_3" is a sample and
        // "pack_3" is not.
        this.sample = startsWithSample ? true : StringsKt.startsWith(key, "daily_", false);
        ProductOption[] currentOptions = this.options;
        // An empty array counts the same as null, so hasOptions is true only for at least one
        // option.
        this.optionsPresent = (currentOptions == null || currentOptions.length == 0) ? false : true;
    }

    /**
     * Bit 32 of the mask replaces options with null. ProductCatalog.addProduct always sets it.
     */
    public Product(String key, int id, int basePrice, int order, int rank, ProductOption[] options, int mask, DefaultConstructorMarker marker) {
        this(key, id, basePrice, order, rank, (mask & 32) != 0 ? null : options);
    }

    public final int getBasePrice() {
        return this.basePrice;
    }

    public final String getDescription(Context context) {
        String string;
        // The first call's Context fixes the cached text, so later calls return the same string
        // even with another Context.
        if (this.cachedDescription == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("product_desc_");
            sb.append(this.key);
            int identifier = context.getResources().getIdentifier(sb.toString(), "string", context.getPackageName());
            String description = "";
            // A missing string resource gives identifier 0, and the description stays empty.
            if (identifier > 0 && (string = context.getString(identifier)) != null) {
                description = string;
            }
            this.cachedDescription = description;
        }
        return this.cachedDescription;
    }

    public final ProductOption[] getOptions() {
        return this.options;
    }

    public final boolean hasOptions() {
        return this.optionsPresent;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getOrder() {
        return this.order;
    }

    public final String getKey() {
        return this.key;
    }

    public final int getId() {
        return this.id;
    }

    public final String getTitle(Context context) {
        // Looked up once from the resource "product_" + key and cached, with a missing resource
        // leaving an empty title.
        if (this.cachedTitle == null) {
            Resources resources = context.getResources();
            StringBuilder sb = new StringBuilder();
            sb.append("product_");
            sb.append(this.key);
            int identifier = resources.getIdentifier(sb.toString(), "string", context.getPackageName());
            // Identifier 0 means there is no string named product_<key>, and the title stays empty.
            String string = identifier == 0 ? null : context.getString(identifier);
            this.cachedTitle = string == null ? "" : string;
        }
        return this.cachedTitle;
    }

    public final int getTotalPrice() {
        return this.totalPrice;
    }

    public final boolean isSample() {
        return this.sample;
    }

    public static final class ProductOption {
        public int price;
        public String name;
        public int number;

        public final int getNumber() {
            return this.number;
        }

        public final int getPrice() {
            return this.price;
        }

        public final String getName() {
            return this.name;
        }
    }
}
