/*
 * Lets Gson deserialize a response body into ApiResponse<SessionId?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.SessionId

import com.google.gson.reflect.TypeToken

internal class CreateSleepSessionTypeToken : TypeToken<ApiResponse<SessionId?>>()
