package com.solnorel.asmaulhusna.id;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.Set;

/**
 * Base of the services that do the cache's work: each start command runs work off the main
 * thread and its answer goes out as a local broadcast. Requests still running when the service is
 * destroyed are called off and answered with the cancelled action and the request's extras.
 */
abstract class WorkerService extends Service
{
	private final int notificationId;
	private final String cancelledAction;
	/**
	 * Touched only on the main thread (start, task callbacks, destroy), so the set needs no lock.
	 */
	private final Set<AsyncTask<Intent, Void, Intent>> tasks = new ArraySet<>();

	/**
	 * notificationId is that of the foreground notification of a service that is started with
	 * startForegroundService, or 0.
	 */
	WorkerService(int notificationId, String cancelledAction)
	{
		this.notificationId = notificationId;
		this.cancelledAction = cancelledAction;
	}

	/**
	 * Does the request's work and returns the answer to broadcast, or null when the task was
	 * called off before the work was done.
	 */
	abstract Intent work(Intent request, AsyncTask<?, ?, ?> task);

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startID)
	{
		// A service started with startForegroundService must call startForeground; 0 skips this
		// for services started otherwise.
		if (notificationId != 0)
		{
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.ic_menu_save)
					.build());
		}

		AsyncTask<Intent, Void, Intent> task = new AsyncTask<Intent, Void, Intent>()
		{
			@Override
			protected Intent doInBackground(Intent... requests)
			{
				// The task passes itself so work can poll isCancelled.
				return work(requests[0], this);
			}

			@Override
			protected void onPostExecute(Intent answer)
			{
				finish(this, answer);
			}

			@Override
			protected void onCancelled(Intent answer)
			{
				// An answer means that the work was done before the call came
				finish(this, answer != null ? answer : new Intent(cancelledAction).putExtras(intent));
			}
		};
		tasks.add(task);
		// The thread pool lets requests run in parallel; plain execute would queue each one behind
		// the others.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);

		// Not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	private void finish(AsyncTask<Intent, Void, Intent> task, Intent answer)
	{
		tasks.remove(task);
		send(answer);
		if (tasks.isEmpty())
		{
			// The service stops only after the last running request has answered.
			stopSelf();
		}
	}

	void send(Intent answer)
	{
		// Receivers must list CATEGORY_DEFAULT in their filter, or these answers won't match it.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy()
	{
		for (AsyncTask<Intent, Void, Intent> task : tasks)
		{
			// Answers still go out after this: onCancelled runs later on the main thread and
			// broadcasts the cancelled action.
			task.cancel(true);
		}
		super.onDestroy();
	}
}
