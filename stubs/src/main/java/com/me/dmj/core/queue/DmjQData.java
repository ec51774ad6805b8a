// Stand-in for the host's queue registry and queues: in-memory, one worker thread per queue handing tasks to its processor.
package com.me.dmj.core.queue;

import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.dmj.core.queue.model.DmjQTaskModelTypes;
import com.me.dmj.core.queue.model.DmjQTaskType;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DmjQData implements DmSingletonIndicator {

    private static final Logger LOGGER = Logger.getLogger(DmjQData.class.getName());

    private final Map<Byte, DmjQTaskType> taskTypes = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> queues = new ConcurrentHashMap<>();

    private DmjQData() {
    }

    public static DmjQData getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmjQData.class);
    }

    // Queued tasks stay objects in memory, so no model class is needed to rebuild one.
    public void registerQTaskModelTypes(DmjQTaskModelTypes modelType, Class<? extends DmjQueueTaskModel> modelClass) {
    }

    public void registerQTaskTypes(DmjQTaskType taskType) {
        taskTypes.put(taskType.getQTaskType(), taskType);
    }

    public DmjQTaskType getQTaskType(byte code) {
        return taskTypes.get(code);
    }

    public void registerQueueProcessor(String queueName, Consumer<DmjQueueTaskModel> processor) {
        queue(queueName).start(processor);
    }

    public void addToQueue(DmjQueueTaskModel task) {
        queue(task.getQueueName()).tasks.add(task);
    }

    public List<DmjQueueTaskModel> getQueuedTasks(String queueName) {
        return new ArrayList<>(queue(queueName).tasks);
    }

    private TaskQueue queue(String queueName) {
        return queues.computeIfAbsent(queueName, TaskQueue::new);
    }

    // Tasks wait here until the queue's processor is registered, then run one at a time.
    private static final class TaskQueue {
        private final String name;
        private final BlockingQueue<DmjQueueTaskModel> tasks = new LinkedBlockingQueue<>();
        private volatile Consumer<DmjQueueTaskModel> processor;

        private TaskQueue(String name) {
            this.name = name;
        }

        private synchronized void start(Consumer<DmjQueueTaskModel> newProcessor) {
            boolean first = processor == null;
            processor = newProcessor;
            if (first) {
                Thread worker = new Thread(this::work, "queue-" + name);
                worker.setDaemon(true);
                worker.start();
            }
        }

        private void work() {
            while (true) {
                DmjQueueTaskModel task;
                try {
                    task = tasks.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    processor.accept(task);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "queue " + name + " failed on a task", e);
                }
            }
        }
    }
}
