/*
 * A one-argument Kotlin function object that maps a MenuItem to its item id. MainActivity maps it
 * over a menu's items to build the id list. super(1) sets its arity. invoke casts its argument, so
 * anything other than a MenuItem throws ClassCastException.
 */
package net.zalneza.problemappslib.ui;

import android.view.MenuItem;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MenuItemIdMapper extends Lambda implements Function1 {

    public static final MenuItemIdMapper INSTANCE = new MenuItemIdMapper();

    public final int toItemId(MenuItem item) {
        return item.getItemId();
    }

    public MenuItemIdMapper() {
        super(1);
    }

    @Override
    public Object invoke(Object item) {
        return this.toItemId((MenuItem) item);
    }
}
