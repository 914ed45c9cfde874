package app.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks in order on its own named thread, unless {@link #executeNow} runs them at once.
 */
public abstract class BaseExecutor {
  private final ExecutorService worker;

  protected BaseExecutor(String name, ExecutorSettings settings, boolean daemon) {
    this.worker = Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(daemon);
      return thread;
    });
  }

  public Future<Void> submit(Runnable command) {
    FutureTask<Void> task = new FutureTask<>(command, null);
    if (!executeNow(task)) {
      worker.execute(() -> runTask(task));
    }
    return task;
  }

  /**
   * Runs the command on the calling thread and returns true, or returns false to queue it.
   */
  protected boolean executeNow(Runnable command) {
    return false;
  }

  protected void runTask(Runnable command) {
    command.run();
  }
}
