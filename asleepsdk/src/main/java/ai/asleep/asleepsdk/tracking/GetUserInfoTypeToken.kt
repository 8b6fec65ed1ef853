/*
 * Lets Gson deserialize a response body into ApiResponse<UserInfo?>, which the generic type erases
 * at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.UserInfo

import com.google.gson.reflect.TypeToken

class GetUserInfoTypeToken : TypeToken<ApiResponse<UserInfo?>>()
