/*
 * Resolves the app's external files directory, ensures a braneria subfolder exists in it, and
 * registers that folder as the FileStore root. The outcome is reported as an InitResult.
 */
package config

import android.content.Context
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.DiskUtils.InitResult
import java.io.File

internal abstract class DiskInitializer {

    companion object {
        fun initRootDirectory(context: Context): InitResult {
           var rootDir: File? = null

           try {
               // Any Throwable thrown here maps to FILE_SYSTEM_UNAVAILABLE, while a null result
               // means the storage is not currently available and maps to
               // ROOT_DIRECTORY_UNAVAILABLE.
               rootDir = context.getExternalFilesDir(null)
           } catch (ignored: Throwable) {
               return InitResult.FILE_SYSTEM_UNAVAILABLE
           }

           if (rootDir != null) {
               val folders = File(rootDir.absolutePath + "/braneria")
               // The root is registered only once the braneria subfolder exists or has been
               // created. If mkdirs fails, setRootDirectory is not called.
               if (!folders.exists()) {
                   if(!DiskUtils.mkdirs(folders)) {
                       return InitResult.ROOT_CREATION_FAILED
                   }
               }
               FileStore.setRootDirectory(folders.absolutePath)
           } else
               return InitResult.ROOT_DIRECTORY_UNAVAILABLE
           return InitResult.SUCCESS
        }
    }

}
