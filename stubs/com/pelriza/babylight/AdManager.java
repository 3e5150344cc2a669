/*
 * Stand-in for the app's ad service, which is not rebuilt here: it has only the members that
 * MainActivity calls, shows no ad and reaches no network.
 */
package com.pelriza.babylight;

import android.app.Activity;
import android.content.Context;

public class AdManager {

    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void initMobileAds(Context context) {
    }

    public void init(Activity activity) {
    }

    public void onResume() {
    }

    public void onLightOn() {
    }

    public void onLightOff(Activity activity) {
    }

    public void onChangeColor(Activity activity) {
    }
}
