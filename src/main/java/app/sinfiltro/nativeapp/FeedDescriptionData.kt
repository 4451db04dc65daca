/*
 * Holds a feed description split into carousel entries, tagged users and clean text.
 * parseFeedDescription does the split: the backend writes a post's several images into its
 * description as one block, "[carrusel]url1|url2[/carrusel]", and a tagged user as "@usuario".
 */
package app.sinfiltro.nativeapp

internal data class FeedDescriptionData(
    val carousel: List<String>,
    val taggedUsers: List<String>,
    val clean: String
)

private val carouselBlock = Regex("""\[carrusel](.*?)\[/carrusel]""", RegexOption.DOT_MATCHES_ALL)

/**
 * "Mis fotos [carrusel]a.jpg|b.jpg[/carrusel] con @beto" gives the carousel [a.jpg, b.jpg], the
 * tagged user beto and the clean text "Mis fotos  con @beto" trimmed at its ends.
 */
internal fun parseFeedDescription(description: String): FeedDescriptionData {
    val carousel = carouselBlock.find(description)?.groupValues?.get(1)
        ?.split('|')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    val clean = description.replace(carouselBlock, "").trim()
    val tagged = Regex("""@([\w.]+)""").findAll(clean).map { it.groupValues[1] }.distinct().toList()
    return FeedDescriptionData(carousel, tagged, clean)
}

internal fun parseNativeFeedCarousel(description: String): List<String> = parseFeedDescription(description).carousel
