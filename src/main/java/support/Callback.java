package support;

import agent.task.ProvisioningError;

/**
 * What a setup step reports back: success, or the error that stopped it.
 */
public interface Callback {
    void onSuccess();

    void onFailure(ProvisioningError error);
}
