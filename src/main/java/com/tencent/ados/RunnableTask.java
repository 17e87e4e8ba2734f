/*
 * Named one-shot task that runs its runner at most once, sends any throwable to an error handler
 * (by default, printing its stack trace), marks itself finished and then calls an optional finish
 * hook. It records a stack frame from its creation and a set of tasks it waits for, and
 * allDependenciesFinished reports whether all of those have finished.
 */
package com.tencent.ados;

import core.meta.metaapp.common.utils.MiscUtils;

import java.util.HashSet;
import java.util.Set;

public class RunnableTask implements Schedulable {
    private static final BranchVisitor<Throwable> DEFAULT_ERROR_HANDLER = new BranchVisitor<Throwable>() {
        @Override
        public void on(Throwable item) {
            item.printStackTrace();
        }
    };

    private final String name;
    private final Task runner;

    private volatile boolean running;
    private volatile boolean finished;
    private volatile Task onFinish;

    final StackTraceElement creator;
    final Set<RunnableTask> waitingFor;
    private volatile BranchVisitor<Throwable> errorHandler;

    /**
     * 初始化 `Task` 任务
     *
     * @param name   任务的名称
     * @param runner 任务运行函数
     * @throws NullPointerException 如果 `runner` 或 `name` 为 null 引发
     */
    public RunnableTask(String name, Task runner) throws NullPointerException {
        if (name == null)
            throw new NullPointerException("name can not be null");

        if (runner == null)
            throw new NullPointerException("runner can not be null");

        this.name = name;
        this.runner = runner;


        this.finished = false;
        this.running = false;
        this.creator = MiscUtils.getStackTraceElement(4);
        this.waitingFor = new HashSet<>();
        this.errorHandler = DEFAULT_ERROR_HANDLER;
    }

    private void log(String message, Object... params) {
    }

    @Override
    public void run() {
        // The check and the set happen under one lock, so when run is called concurrently or
        // repeatedly only the first call executes the runner.
        synchronized (this) {
            if (running || finished) {
                return;
            } else {
                running = true;
            }
        }

        try {
            runner.execute();
            log("%s running success", name);
        } catch (Throwable ignore) {
            log("%s running with error %s", name, ignore);
            // The handler is null only after onError(null). Throwables from the handler are
            // printed, not rethrown.
            if (errorHandler != null) {
                try {
                    errorHandler.on(ignore);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Set even when the runner threw, so a failed task still counts as finished for tasks
            // waiting on it.
            finished = true;
            running = false;
            log("%s running over", name);
            // The hook runs after the flags are updated, so isFinished is already true inside it.
            // Its throwables are printed and dropped.
            if (onFinish != null) {
                try {
                    onFinish.execute();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    public RunnableTask onError(BranchVisitor<Throwable> handler) {
        this.errorHandler = handler;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Only direct self-waiting is rejected, and adding the same task twice keeps one entry.
     */
    public void waitFor(RunnableTask task) throws Throwable {
        if (task == this) {
            throw new Throwable("can not wait for task its self");
        }
        waitingFor.add(task);
    }

    void setOnFinish(Task task) {
        this.onFinish = task;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * An empty waiting set counts as all finished.
     */
    boolean allDependenciesFinished() {
        for (RunnableTask task : waitingFor) {
            if (!task.isFinished()) {
                return false;
            }
        }
        return true;
    }

}
