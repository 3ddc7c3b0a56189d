/*
 * Callbacks a cancellable task gives once it finishes or is cancelled.
 */
package com.alrotix.discocakmad;

public interface CancellableTaskListener {
    void onComplete();

    void onCancelled();
}
