package at.norratix.messenger.api

/**
 * The version name of the newest app release, as version.php reports it.
 */
data class VersionResponse(val version: String?)
