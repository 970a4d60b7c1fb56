/*
 * Converts Instant values to and from ISO-8601 JSON strings for Gson. A null Instant is written as
 * JSON null.
 */
package com.valdario.nextlimit.core.data.road

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.time.Instant

internal class InstantTypeAdapter : TypeAdapter<Instant>() {
    override fun write(output: JsonWriter, value: Instant?) {
        output.value(value?.toString())
    }

    override fun read(input: JsonReader): Instant = Instant.parse(input.nextString())
}
