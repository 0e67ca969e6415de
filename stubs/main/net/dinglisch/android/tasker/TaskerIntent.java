/*
 * Stand-in for Tasker's TaskerIntent. Tasker is another app, which this build can't have; this
 * class gives DebugActivity the intents it sends to it, written from that caller alone.
 */
package net.dinglisch.android.tasker;

import android.content.Intent;

/**
 * Builds only the action and the task-name extra; the constructor sets nothing else on the intent.
 */
public class TaskerIntent extends Intent {
	public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	public static final String ACTION_TASK_SELECT = "net.dinglisch.android.tasker.ACTION_TASK_SELECT";
	public static final String EXTRA_TASK_NAME = "task_name";

	/** The broadcast that asks Tasker to run the named task. */
	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_TASK_NAME, taskName);
	}

	/** The intent that asks Tasker to let the user pick one of its tasks; the pick comes back as the result's data. */
	public static Intent getTaskSelectIntent() {
		return new Intent(ACTION_TASK_SELECT);
	}
}
