package com.elmelia.client.android;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Corresponds to one running task for background processing. Cannot run two
 * tasks of the same object simultaneously. If you want to run two tasks at the
 * same time on the object you must create two of this object.
 * 
 * Each task object can only be executed once.
 * 
 * This class is available only within this package.
 * 
 * @param <Params>
 *            parameters passed into runInBackground.
 * @param <Progress>
 *            progress type (unused).
 * @param <Result>
 *            result returned by runInBackground
 */
abstract class BackgroundTask<Params, Progress, Result> {

	/**
	 * At most 5 tasks wait here. Threads beyond the 2 core ones start only when the queue is full,
	 * and idle ones end after 10 s. With 5 running and 5 queued, the executor rejects further
	 * tasks, and execute only logs this.
	 */
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
			5);

	/**
	 * The thread factory for the shared executor.
	 */
	private static final ThreadFactory threadFactory = new BackgroundThreadFactory();

	/**
	 * The background threads of the task are shared among all tasks.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			2, 5, 10, TimeUnit.SECONDS, workQueue, threadFactory);

	private final TaskCallable<Params, Result> worker;

	/**
	 * One FutureTask per object, and a FutureTask runs at most once. A second execute never runs
	 * runInBackground again.
	 */
	private final FutureTask<Result> future;

	public BackgroundTask() {
		//Store a pointer to our reference needed by the TaskCallable since
		//it is used as a parameter for its constructor on the next line
		final BackgroundTask<Params, Progress, Result> task = this;
		worker = new TaskCallable<Params, Result>() {
			@Override
			public Result call() throws Exception {
				// Run the work at background priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// Runs on a pool thread. params were stored in execute before the hand-off to the
				// executor.
				return task.runInBackground(this.params);
			}
		};

		//Use our own FutureTask to perform certain methods after the call method has been
		//completed in a safe context
		future = new TaskFuture<Result>(this, worker);
	}

	/**
	 * Override to do background processing. Background processing does not read
	 * or write the UI elements in any manner.
	 * 
	 * @param params
	 *            parameters needed to do the background calculation. (e.g.,
	 *            inputs).
	 * @return result (e.g., outputs), abstraction for the correct type used in
	 *         the implementation.
	 */
	public abstract Result runInBackground(Params... params);

	/**
	 * Executes the background task (in separate thread).
	 * 
	 * @param params
	 *            parameters passed to runInBackground.
	 */
	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		try {
			worker.params = params;
			// Errors thrown by runInBackground do not surface here; TaskFuture.done logs them.
			executor.execute(future);
		} catch (Throwable e) {
			Logger.info(this,"Exception while executing in background - "+e);
		}
		
		return this;
	}

	private abstract static class TaskCallable<Params, Result> implements
			Callable<Result> {
		Params[] params;
	}
}
