// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
// The registry is this device's SharedPreferences file "briridor_registry"; nothing is fetched.
package com.briridor.common.repository.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import com.briridor.common.data.ServerSettings;

final class LocalSettingsRepository implements ISettingsRepository {
    private static LocalSettingsRepository instance;

    private final ServerSettings serverSettings = new ServerSettings();
    /** The context of the latest getInstance call (a test may bring a new application). */
    private volatile Context context;

    static synchronized LocalSettingsRepository getInstance(Context context) {
        if (instance == null) {
            instance = new LocalSettingsRepository();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    @Override
    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    @Override
    public String getRegistryValue(String key) {
        SharedPreferences registry = context.getSharedPreferences("briridor_registry", Context.MODE_PRIVATE);
        return registry.getString(key, null);
    }
}
