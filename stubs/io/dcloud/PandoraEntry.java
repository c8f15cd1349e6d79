package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for DCloud's runtime entry activity, which no registry serves: a plain Activity, so
 * that SDK_Runtime starts as the launcher activity.
 */
public class PandoraEntry extends Activity {
}
