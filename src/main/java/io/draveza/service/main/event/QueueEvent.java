package io.draveza.service.main.event;

/**
 * One event or command with its data, as the SDK's queues carry it.
 */
public class QueueEvent {
    private final int type;
    private final Object data;

    public QueueEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
