/*
 * Gives Gson the generic type ApiResponse<Void?> for responses that carry no data.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse

import com.google.gson.reflect.TypeToken

class CompleteOndeviceSleepSessionTypeToken : TypeToken<ApiResponse<Void?>>()
