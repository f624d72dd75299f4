package io.draveza.service.main.event;

/**
 * The transfer Tracker under the name the session state uses.
 */
public class Tracker extends io.draveza.service.main.transfer.Tracker {
}
