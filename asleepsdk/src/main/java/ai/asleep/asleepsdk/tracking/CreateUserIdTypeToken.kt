/*
 * Lets Gson deserialize a response body into ApiResponse<UserId?>, which the generic type erases
 * at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.UserId

import com.google.gson.reflect.TypeToken

internal class CreateUserIdTypeToken : TypeToken<ApiResponse<UserId?>>()
