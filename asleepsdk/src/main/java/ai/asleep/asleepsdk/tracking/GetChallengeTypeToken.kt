/*
 * Lets Gson deserialize a response body into ApiResponse<ChallengeData?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.ChallengeData

import com.google.gson.reflect.TypeToken

class GetChallengeTypeToken : TypeToken<ApiResponse<ChallengeData?>>()
