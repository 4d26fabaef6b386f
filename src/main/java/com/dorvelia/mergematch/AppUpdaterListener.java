/*
 * Callback pair reporting an outcome: a result string on success, or an error string on failure.
 */
package com.dorvelia.mergematch;

public interface AppUpdaterListener {
    void onSuccess(String update);

    void onFailed(String error);
}
