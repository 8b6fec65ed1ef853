/*
 * Lets Gson deserialize a response body into ApiResponse<AverageReport?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.AverageReport

import com.google.gson.reflect.TypeToken

class GetAverageReportTypeToken : TypeToken<ApiResponse<AverageReport?>>()
