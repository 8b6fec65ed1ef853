/*
 * Lets Gson deserialize a response body into ApiResponse<Report?>, which the generic type erases
 * at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.Report

import com.google.gson.reflect.TypeToken

class GetReportTypeToken : TypeToken<ApiResponse<Report?>>()
