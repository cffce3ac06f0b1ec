// Stand-in for Alibaba's feedback SDK, which no registry serves. The feedback service is outside
// code that is not rebuilt here: opening it tells the user that feedback is not available.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.widget.Toast;

public class FeedbackAPI {
    public static final String NOT_AVAILABLE = "反馈服务不可用";
    static Application application;
    static int backIcon;

    public static void init(Application app, String appKey) {
        application = app;
    }

    public static void setBackIcon(int resId) {
        backIcon = resId;
    }

    public static void openFeedbackActivity() {
        Toast.makeText(application, NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
    }
}
