package io.draveza.service.main.event;

/**
 * The transfer QueueEvent under the name the event queue uses.
 */
public class QueueEvent extends io.draveza.service.main.transfer.QueueEvent {
    public QueueEvent(int type, Object data) {
        super(type, data);
    }
}
