package ai.asleep.asleepsdk

import com.google.gson.reflect.TypeToken

// Gson type token used when parsing JSON.
internal class JsonTypeToken : TypeToken<Any?>()
