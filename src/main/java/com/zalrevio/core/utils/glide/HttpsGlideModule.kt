package com.zalrevio.core.utils.glide

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream
import okhttp3.OkHttpClient

/**
 * Sets verbose Glide logging only for debuggable builds, and replaces every
 * GlideUrl-to-InputStream loader so network image loads go through OkHttp.
 */
@GlideModule
class HttpsGlideModule : AppGlideModule() {
  /**
   * Tri-state cache: -1 not yet computed, 0 not debuggable, 1 debuggable.
   */
  private var debugModeCache = -1

  /**
   * 设置 Glide 的日志级别与磁盘缓存.
   *
   * @param context The application's context.
   * @param builder GlideBuilder.
   */
  override fun applyOptions(context: Context, builder: GlideBuilder) {
    // 是否报告更多日志信息
    builder.setLogLevel(if (isDebugMode(context)) Log.VERBOSE else Log.ERROR)

    // app 内部磁盘缓存设置, 默认的缓存文件夹为 <Context.getCacheDir>/image_manager_disk_cache/...
    builder.setDiskCache(InternalCacheDiskCacheFactory(context, "image_disk_cache", 250L * 1024 * 1024))
  }

  /**
   * 注册一个或多个组件.
   *
   * @param context The application's context.
   * @param glide The [Glide] instance whose Registry will be used.
   * @param registry The Registry.
   */
  override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    // 通过 OkHttpClient 加载 GlideUrl
    registry.replace(
        GlideUrl::class.java, InputStream::class.java,
        OkHttpUrlLoader.Factory(OkHttpClient.Builder().build())
    )
  }

  /**
   * 是否是 debug 模式.
   *
   * * 缓存至 [debugModeCache] 中
   *
   * @param context Context.
   * @return 是否是 debug 模式.
   */
  fun isDebugMode(context: Context): Boolean {
    if (debugModeCache == -1) { // No cache.
      // Infix `and` binds tighter than `!=`, so the flag is masked before the comparison. A null
      // applicationInfo counts as not debuggable.
      debugModeCache = if (context.applicationInfo != null &&
          context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
      ) 1 else 0
    }

    return debugModeCache == 1
  }
}
