package com.valdario.nextlimit.core.data.road

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.time.Instant

/**
 * Shared Gson for road data files: Instants go through InstantTypeAdapter, and HTML characters are
 * written unescaped.
 */
internal val dynamicRoadDataGson: Gson = GsonBuilder()
    .registerTypeAdapter(Instant::class.java, InstantTypeAdapter())
    .disableHtmlEscaping()
    .create()
