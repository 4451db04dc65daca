/*
 * Holds a feed description split into carousel entries, tagged users and clean text.
 */
package app.sinfiltro.nativeapp

private data class FeedDescriptionData(
    val carousel: List<String>,
    val taggedUsers: List<String>,
    val clean: String
)
