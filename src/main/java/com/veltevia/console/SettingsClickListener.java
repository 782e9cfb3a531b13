/*
 * Click handler that holds the activity and four settings views captured at construction and
 * forwards each click, along with the clicked view, to MainActivity.handleSettingsClick.
 */
package com.veltevia.console;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * All fields are public final and set once, so every click hands the activity the same views.
     */
    public final MainActivity activity;
    public final EditText input;
    public final Button saveButton;
    public final TextView statusView;
    public final TextView detailView;

    public SettingsClickListener(MainActivity activity, EditText input, Button saveButton, TextView statusView,
                            TextView detailView) {
        this.activity = activity;
        this.input = input;
        this.saveButton = saveButton;
        this.statusView = statusView;
        this.detailView = detailView;
    }

    @Override
    public void onClick(View view) {
        // The clicked view travels with the stored ones, so one listener instance can serve more
        // than one button.
        activity.handleSettingsClick(input, saveButton, statusView, detailView, view);
    }
}
