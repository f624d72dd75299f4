package io.draveza.service.main.key;

/**
 * An API whose server also wants the app's project key (sent as the header TDCProjectKey).
 */
public interface TDCAPI extends IDravezaAPI {
    String getTDCProjectKey();
}
