package io.draveza.service.main;

import io.draveza.service.main.service.DravezaService;

/**
 * The SDK's side of its service: connected while the service runs; commands go to the event bus.
 */
public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    public static boolean isConnected() {
        DravezaService service = EventBus.getService();
        return service != null && service.isService();
    }

    public void sendCommand(int command) {
        EventBus.getInstance().post(command);
    }
}
