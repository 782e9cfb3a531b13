package com.veltevia.console;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;

/** Watches one task's agent turn in the foreground: a notification and an edge strip over other apps. */
public final class TaskMonitorService extends Service {
    static final String EXTRA_TASK_ID = "task_id";
    static final String EXTRA_RUNNING = "running";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_REVISION = "revision";
    private static final String CHANNEL_ID = "task_monitor";
    private static final int NOTIFICATION_ID = 1;

    private String taskId = "";
    private String seenRevision = "";
    private boolean foreground;
    private TaskStatusEdgeView edgeView;

    /** The intent that starts or updates the watch of a task with its current turn. */
    static Intent intent(Context context, String taskId, TaskMonitorTurnState.Value value) {
        return new Intent(context, TaskMonitorService.class)
                .putExtra(EXTRA_TASK_ID, taskId)
                .putExtra(EXTRA_RUNNING, value.running)
                .putExtra(EXTRA_STATE, value.state)
                .putExtra(EXTRA_REVISION, value.revision);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(ForegroundServiceHelper.newChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_TASK_ID) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        TaskMonitorTurnState.Value value = new TaskMonitorTurnState.Value(
                intent.getBooleanExtra(EXTRA_RUNNING, false),
                String.valueOf(intent.getStringExtra(EXTRA_STATE)),
                String.valueOf(intent.getStringExtra(EXTRA_REVISION)));
        boolean finished = "completed".equals(value.state) || "failed".equals(value.state);
        String task = intent.getStringExtra(EXTRA_TASK_ID);
        // A new watch takes the task's current revision as seen; only a later finished turn is announced.
        boolean announce = task.equals(taskId) && finished && !value.revision.isEmpty()
                && !value.revision.equals(seenRevision);
        if (!task.equals(taskId) || announce) {
            seenRevision = value.revision;
        }
        taskId = task;
        show(value, announce);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 24) {
            ForegroundServiceHelper.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        if (edgeView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(edgeView);
            edgeView = null;
        }
        super.onDestroy();
    }

    private void show(TaskMonitorTurnState.Value value, boolean announce) {
        String text = "任务 " + taskId + "：" + describe(value);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? ForegroundServiceHelper.newBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(R.drawable.ic_status_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setTicker(announce ? text : null)
                .setOnlyAlertOnce(!announce)
                .setOngoing(true)
                .build();
        if (!foreground) {
            foreground = true;
            if (Build.VERSION.SDK_INT >= 29) {
                ForegroundServiceHelper.startForeground(this, NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
        showEdge(value.running ? value.state : "idle");
    }

    private static String describe(TaskMonitorTurnState.Value value) {
        if (!value.running) {
            return "已结束";
        }
        switch (value.state) {
            case "working":
                return "正在处理";
            case "completed":
                return "本轮已完成";
            case "failed":
                return "本轮失败";
            default:
                return "空闲";
        }
    }

    private void showEdge(String state) {
        if (edgeView == null) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
            edgeView = new TaskStatusEdgeView(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    (int) (6 * getResources().getDisplayMetrics().density),
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.END | Gravity.TOP;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(edgeView, params);
        }
        edgeView.setState(state);
    }

    /** A thin strip at the screen's edge in one colour per turn state. */
    public static final class TaskStatusEdgeView extends View {
        public TaskStatusEdgeView(Context context) {
            super(context);
        }

        void setState(String state) {
            switch (state) {
                case "working":
                    setBackgroundColor(0xFF1E88E5);
                    break;
                case "completed":
                    setBackgroundColor(0xFF43A047);
                    break;
                case "failed":
                    setBackgroundColor(0xFFE53935);
                    break;
                default:
                    setBackgroundColor(0xFF9E9E9E);
                    break;
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (Build.VERSION.SDK_INT >= 29) {
                ViewBackportHelper.setGestureExclusionRects(this,
                        Collections.singletonList(new Rect(0, 0, right - left, bottom - top)));
            }
        }
    }
}
