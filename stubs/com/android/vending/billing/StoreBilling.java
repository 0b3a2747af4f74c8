// Stand-in for the store's billing service, which is not rebuilt here: nothing is ever bought
// through it, so it always answers that the full version is not owned. Only a test's own call
// to setOwnedForTest may change that answer.
package com.android.vending.billing;

public class StoreBilling {

    private static boolean s_ownedForTest = false;

    public static void setOwnedForTest(boolean owned) {
        s_ownedForTest = owned;
    }

    /** Whether the full version is owned. */
    public static boolean isFullVersionOwned() {
        return s_ownedForTest;
    }

    /** Asks the store to buy the full version; returns whether it is owned afterwards. */
    public static boolean purchaseFullVersion() {
        return s_ownedForTest;
    }

    /** Asks the store for earlier purchases; returns whether the full version is owned. */
    public static boolean restorePurchases() {
        return s_ownedForTest;
    }
}
