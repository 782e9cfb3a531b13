package com.veltevia.console;

import android.graphics.Rect;
import java.util.List;

public final class ViewBackportHelper {
    private ViewBackportHelper() {}

    /**
     * System gesture exclusion rects exist only from API 29 onward.
     */
    public static void setGestureExclusionRects(TaskMonitorService.TaskStatusEdgeView view, List<Rect> rects) {
        view.setSystemGestureExclusionRects(rects);
    }
}
