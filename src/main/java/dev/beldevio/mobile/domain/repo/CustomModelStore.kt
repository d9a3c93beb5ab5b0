/*
 * Stores user-defined model definitions by id, streams the full list through watch, and tracks
 * which id is active along with each model's last probe result.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.agent.CustomModelDef
import kotlinx.coroutines.flow.Flow

/**
 * Kullanıcı tanımlı modellerin kalıcılığı.
 */
interface CustomModelStore {
    /** Tüm kullanıcı modelleri — değişimlerde yayar. */
    fun watch(): Flow<List<CustomModelDef>>

    /** Tek modeli anahtarıyla birlikte döndürür; yoksa null. */
    suspend fun withKey(id: String): CustomModelDef?

    /** Ekle/güncelle (id'ye göre). */
    suspend fun upsert(def: CustomModelDef)

    /**
     * Deletes the definition stored under this id.
     */
    suspend fun remove(id: String)

    /**
     * Marks this id as the one that activeId later returns.
     */
    suspend fun setActive(id: String?)

    /** Etkin sağlayıcı id'si. */
    suspend fun activeId(): String?

    /** Probe sonucunu kalıcılaştırır. */
    suspend fun patchProbe(id: String, supported: Boolean?, note: String?)
}
