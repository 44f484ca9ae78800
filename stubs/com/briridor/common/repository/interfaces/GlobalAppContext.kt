// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.repository.interfaces

import android.content.Context

/** Holds the application context for the common components. */
class GlobalAppContext private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: GlobalAppContext? = null

        @JvmStatic
        fun getInstance(context: Context): GlobalAppContext =
            instance ?: synchronized(this) {
                instance ?: GlobalAppContext(context.applicationContext ?: context).also { instance = it }
            }
    }
}
