/*
 * Reads a JSON field as a string whatever its shape. Null stays null and scalars become their
 * text. Arrays and objects are condensed: each object with a "msg" becomes "loc: msg", the entries
 * of an array are joined with "; ", and anything else falls back to raw JSON.
 */
package ai.asleep.asleepsdk.data

import androidx.annotation.Keep
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

@Keep
class LenientDetailAdapter : TypeAdapter<String?>() {
    private companion object {
        private const val MAX_LENGTH = 1000
    }
    
    override fun write(out: JsonWriter, value: String?) {
        out.value(value)
    }
    
    override fun read(reader: JsonReader): String? {
        val token = reader.peek()
        when (token) {
            JsonToken.NULL -> {
                reader.nextNull()
                return null
            }
            JsonToken.STRING -> return reader.nextString()
            JsonToken.BOOLEAN -> return reader.nextBoolean().toString()
            // nextString keeps the number's literal text, so 1.50 stays "1.50".
            JsonToken.NUMBER -> return reader.nextString()
            else -> {
                val element = JsonParser.parseReader(reader)
                return summarize(element)
            }
        }
    }
    
    private fun summarize(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        
        val text = when {
            element.isJsonArray -> {
                val messages = element.asJsonArray.mapNotNull { describe(it) }
                // If no entry carries a string msg, the whole array is shown as JSON rather than
                // as an empty string.
                if (messages.isEmpty()) element.toString() else messages.joinToString("; ")
            }
            element.isJsonObject -> describe(element) ?: element.toString()
            else -> element.toString()
        }
        
        // The cap applies only on this path, so the result can reach 1003 characters with the
        // ellipsis.
        return if (text.length > MAX_LENGTH) {
            text.take(MAX_LENGTH) + "..."
        } else {
            text
        }
    }
    
    private fun describe(element: JsonElement): String? {
        if (!element.isJsonObject) return null
        
        val obj = element.asJsonObject
        val msg = obj["msg"]?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        // Example: {"loc":["body",0],"msg":"bad"} yields "body.0: bad".
        val loc = obj["loc"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.joinToString(".") { if (it.isJsonPrimitive) it.asString else it.toString() } ?: ""
        
        return if (loc.isEmpty()) msg else "$loc: $msg"
    }
}
