// Stand-in for Google Play's integrity service, with only what the SDK calls. Not served here.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager();
    }
}
