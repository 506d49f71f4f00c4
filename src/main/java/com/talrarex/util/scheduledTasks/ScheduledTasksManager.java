package com.talrarex.util.scheduledTasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Getter;

/**
 * The tasks the application runs in the background.
 */
@Getter
public class ScheduledTasksManager {

    private static final ScheduledTasksManager INSTANCE = new ScheduledTasksManager();

    private final TaskExecutor executor = new TaskExecutor();

    public static ScheduledTasksManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs tasks on threads of its own. The last task given under a key stays to be asked for, ended
     * or not; a new task under the same key takes its place.
     */
    public static class TaskExecutor {

        private final Map<String, AbstractTask> tasks = new ConcurrentHashMap<>();
        private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "task");
            thread.setDaemon(true);
            return thread;
        });

        public void executeTask(AbstractTask task) {
            tasks.put(task.getKey(), task);
            threads.execute(task::run);
        }

        public AbstractTask getTask(String key) {
            return tasks.get(key);
        }
    }
}
