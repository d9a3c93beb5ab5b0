package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// 独立 DataStore 文件，和 rd_local_model 分开
internal val Context.cloudSessionStore by preferencesDataStore(name = "rd_cloud_session")
