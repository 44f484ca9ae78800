// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.repository.interfaces;

import android.content.Context;
import com.briridor.common.data.ServerSettings;

/** The SDK's settings: the server settings (local defaults here) and a local key/value registry. */
public interface ISettingsRepository {

    ServerSettings getServerSettings();

    /** The registry value of {@code key}, or null when it is not set. */
    String getRegistryValue(String key);

    static ISettingsRepository getInstance(Context context) {
        return LocalSettingsRepository.getInstance(context);
    }
}
