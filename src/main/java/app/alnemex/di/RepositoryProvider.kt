/*
 * Supplies one shared GifRepository, built on first use from the lazy API service and a new
 * GifMapper; later calls return that same instance.
 */
package app.alnemex.di

import app.alnemex.mapper.GifMapper
import app.alnemex.repository.GifRepository
import app.alnemex.repository.TenorRepository

object RepositoryProvider {

    /**
     * Lazily creates and return repository
     */
    private val repository by lazy {
        TenorRepository(TenorClient.tenorService, GifMapper())
    }

    /**
     * Get repository
     */
    fun getRepository(): GifRepository {
        return repository
    }
}
