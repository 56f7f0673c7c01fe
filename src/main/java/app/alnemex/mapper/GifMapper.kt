/*
 * Converts response DTOs into GIF models, copying id, title and url plus the url, size and dims of
 * the nano and full-size gif entries.
 */
package app.alnemex.mapper

import com.misaza.lib.alnemex.data.model.GIF
import com.misaza.lib.alnemex.data.repository.remote.response.GIFDto

class GifMapper {
    fun toGif(model: GIFDto): GIF {
        // Reads only the first media entry; an empty media list throws IndexOutOfBoundsException.
        return GIF(
            model.id,
            model.title,
            model.url,
            model.media[0].nanogif.url,
            model.media[0].nanogif.size,
            model.media[0].nanogif.dims,
            model.media[0].gif.url,
            model.media[0].gif.size,
            model.media[0].gif.dims,
        )
    }

    fun toGifList(dtos: List<GIFDto>): List<GIF> {
        return dtos.map(this::toGif)
    }
}
