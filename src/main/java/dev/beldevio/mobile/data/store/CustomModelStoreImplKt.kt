package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// 本地模型的独立持久化（独立文件）。
internal val Context.localModelStore by preferencesDataStore(name = "rd_local_model")
