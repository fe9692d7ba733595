package com.elmelia.client.android;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Logs how a background run ended. The task argument is not kept.
 */
final class TaskFuture<Result> extends FutureTask<Result> {
	
	//Instantiated in the constructor of BackgroundTask
	TaskFuture(BackgroundTask task, Callable callable) {
		super(callable);
		
	}

	/**
	 * After each task is done, logs any error raised by the background
	 * computation.
	 * 
	 */
	@Override
	protected final void done() {
		try {
			// Does not block, because done runs only after completion. It rethrows the call's
			// exception wrapped in ExecutionException, or CancellationException if the run was
			// cancelled.
			this.get();
		} catch (InterruptedException e) {
			Logger.warn(this, e.toString());
		} catch (ExecutionException e) {
			Logger.info(this,"An error occured while executing doInBackground(). "
					+ e.getCause());
		} catch (CancellationException e) {
			Logger.info(this,"Action was cancelled while executing doInBackground(). "
					+ e);
		} catch(Throwable e) {
			Logger.info(this,"An error occured while executing doInBackground(). "
				+ e);
		}
		

	}

}
