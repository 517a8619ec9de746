/*
 * Formats one entry of the Mobile Ads adapter status map as "adapter name: initialization state";
 * logInitStatus passes the shared INSTANCE to joinToString to build one line per adapter.
 */
package app.ads.interstitial;

import com.google.android.gms.ads.initialization.AdapterStatus;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

public final class AdapterStatusFormatter
  extends Lambda<CharSequence> implements Function1<Map.Entry<String, AdapterStatus>, CharSequence>
{

    public static final AdapterStatusFormatter INSTANCE = new AdapterStatusFormatter();

    public AdapterStatusFormatter() {
        // Arity 1 matches the single map entry that invoke takes.
        super(1);
    }

    @Override public CharSequence invoke(Map.Entry<String, AdapterStatus> entry) {
        return entry.getKey() + ": " + entry.getValue().getInitializationState();
    }
}
