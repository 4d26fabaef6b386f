/*
 * Three outcome callbacks, success, error and cancel, that Platform stores through InitCallBake.
 */
package com.dorvelia.mergematch;

public interface javaSDKCallbackListener {
    void onSuccess();
    void onError();
    void onCancel();
}
