/*
 * Holds the values that describe one stream item; construction throws IllegalArgumentException
 * when uuid is empty.
 */
package braneria.manifest

data class StreamItemParameters(
    val uuid: String,
    val index: Int,
    val encryption: Boolean,
    val video: Boolean,
    val mediaInitializationSection: Boolean
) {
    init {
        require(uuid.isNotEmpty()) {"Uuid is required not empty"}
    }
}
