package app.ads;

import app.gdpr.RateManager;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;

public final class AdPlacementFilter extends Lambda<Boolean> implements Function1<RateManager.ConditionInput, Boolean> {
    public static final AdPlacementFilter INSTANCE = new AdPlacementFilter();

    public AdPlacementFilter() {
        super(1);
    }

    @Override
    public Boolean invoke(RateManager.ConditionInput conditionInput) {
        return Boolean.valueOf(isPromptDue(conditionInput));
    }

    /**
     * Returns false while the launch count is 0 or below. For example, a multiplier of 1.5 gives
     * an interval of 9, so the rate prompt is due on launches 9, 18 and 27.
     */
    public final boolean isPromptDue(RateManager.ConditionInput conditionInput) {
        boolean due;
        int launchCount = AppHolder.getInstance().getPreferences().getLaunchCount();
        if (launchCount <= 0) {
            return false;
        }
        double d = 6;
        double multiplier = conditionInput.getMultiplier();
        Double.isNaN(d);
        // due on every n-th launch, where n is 6 scaled by the multiplier
        int interval = MathKt.roundToInt(d * multiplier);
        if (launchCount % interval == 0) {
            due = true;
        } else {
            due = false;
        }
        return due;
    }
}
