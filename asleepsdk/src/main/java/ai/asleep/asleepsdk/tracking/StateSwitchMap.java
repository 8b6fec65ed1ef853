/*
 * At class load, builds an array indexed by OdaStatus ordinal that gives each status its switch
 * case number, 1 to 4.
 */
package ai.asleep.asleepsdk.tracking;

import ai.asleep.asleepsdk.AsleepSdk;

/* Maps ODA status constants to the case indices used by switch statements. */
public abstract class StateSwitchMap {
    public static final int[] $SwitchMap$ai$asleep$asleepsdk$AsleepSdk$OdaStatus;

    static {
        int[] cases = new int[AsleepSdk.OdaStatus.values().length];
        // Each assignment is guarded alone: a constant missing at run time is skipped, leaving its
        // slot 0, which matches no case.
        try {
            cases[AsleepSdk.OdaStatus.UNAVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[AsleepSdk.OdaStatus.VALIDATING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[AsleepSdk.OdaStatus.IDLE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            cases[AsleepSdk.OdaStatus.AVAILABLE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$ai$asleep$asleepsdk$AsleepSdk$OdaStatus = cases;
    }
}
