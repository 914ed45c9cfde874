/*
 * Runs tasks through BaseExecutor and, while each task runs, marks this executor as the thread's
 * current executor and the running thread as its owner. The previous values are saved first and
 * put back afterwards, so nested runs on one thread unwind in order. postToMainThread posts a
 * runnable to the main looper.
 */
package app.analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;

/**
 * Executor that records itself as the current executor of the calling thread while a task runs.
 */
public class ReentrantMainExecutor extends BaseExecutor {
  private static final ThreadLocal<ReentrantMainExecutor> currentExecutor = new ThreadLocal<>();
  private Thread ownerThread;

  public ReentrantMainExecutor(String executorName, ExecutorSettings settings) {
    super(executorName, settings, false);
  }

  @Override
  public Future<Void> submit(Runnable command) {
    return super.submit(command);
  }

  @Override
  protected boolean executeNow(Runnable command) {
    ReentrantMainExecutor prevExecutor;
    Thread prevThread;
    synchronized (this) {
      prevExecutor = currentExecutor.get();
      currentExecutor.set(this);
      prevThread = ownerThread;
      ownerThread = Thread.currentThread();
    }
    // The finally block restores the saved values even when runTask throws, so a failed task never
    // leaves this executor marked as current.
    try {
      runTask(command);
    } finally {
      synchronized (this) {
        ownerThread = prevThread;
        currentExecutor.set(prevExecutor);
      }
    }
    return true;
  }

  protected void postToMainThread(Runnable command) {
    new Handler(Looper.getMainLooper()).post(command);
  }
}
