// Stand-in for the host's queue task base: the task type, stored as its byte code so the task round-trips.
package com.me.dmj.core.queue.model;

import com.me.dmj.core.queue.DmjQData;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public abstract class DmjQueueTaskModel implements ByteAble {

    @ByteSerial(id = 1)
    private final byte taskType;

    // Not serialized: a rebuilt task finds its type again from the byte code.
    private final transient DmjQTaskType qTaskType;

    protected DmjQueueTaskModel(Builder builder) {
        qTaskType = builder == null ? null : builder.taskType;
        taskType = qTaskType == null ? 0 : qTaskType.getQTaskType();
    }

    public static Builder newBuilder() {
        return new Builder((DmjQueueTaskModel) null);
    }

    public DmjQTaskType getTaskType() {
        return qTaskType != null ? qTaskType : DmjQData.getInstance().getQTaskType(taskType);
    }

    public String getQueueName() {
        DmjQTaskType type = getTaskType();
        return type == null ? null : type.getQueueName();
    }

    public static class Builder {
        private DmjQTaskType taskType;

        protected Builder(Builder builder) {
            taskType = builder == null ? null : builder.taskType;
        }

        protected Builder(DmjQueueTaskModel model) {
            taskType = model == null ? null : model.getTaskType();
        }

        public Builder setTaskType(DmjQTaskType taskType) {
            this.taskType = taskType;
            return this;
        }

        // The base model is abstract: a task is built by its model's own Builder.
        public DmjQueueTaskModel build() {
            throw new UnsupportedOperationException("build through the task model's Builder");
        }
    }
}
