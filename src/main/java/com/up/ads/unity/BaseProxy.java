/*
 * When the app regains focus, starts CheckinTask, but only if AnalysisController already has a
 * context and reports that a check-in is due. Losing focus does nothing.
 */
package com.up.ads.unity;

import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.global.core.CheckinTask;

/**
 * 应用前后台切换：回到前台时，到了签到时间就签到
 */
public class BaseProxy {

    public static void onApplicationFocus(boolean hasFocus) {
        if (hasFocus && AnalysisController.getInstance().getContext() != null
                && AnalysisController.getInstance().needsCheckin()) {
            CheckinTask.start();
        }
    }
}
