/*
 * Lets Gson deserialize a response body into ApiResponse<ReportsData?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.ReportsData

import com.google.gson.reflect.TypeToken

class GetReportsTaskTypeToken : TypeToken<ApiResponse<ReportsData?>>()
