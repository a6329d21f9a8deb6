/*
 * Delivers an asynchronous result, or null with the Throwable that caused the failure.
 */
package org.quavedex.touch2race.repository;

import androidx.annotation.Nullable;

public interface ResultCallback<T> {
    void onResult(@Nullable T result, Throwable throwable);
}
