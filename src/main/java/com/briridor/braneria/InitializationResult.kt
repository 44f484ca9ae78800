/*
 * Initialization outcome: SUCCESS, or a file-system, root directory, localhost or server failure.
 */
package com.briridor.braneria

enum class InitializationResult {
    SUCCESS,
    FILE_SYSTEM_UNAVAILABLE,
    ROOT_DIRECTORY_UNAVAILABLE,
    ROOT_CREATION_FAILED,
    LOCALHOST_UNAVAILABLE,
    UNABLE_TO_START_SERVER
}
