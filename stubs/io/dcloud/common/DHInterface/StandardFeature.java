package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the base class of DCloud's runtime plug-ins: the runtime calls onStart once before
 * it hands the page's calls to the plug-in's methods.
 */
public class StandardFeature {
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }
}
