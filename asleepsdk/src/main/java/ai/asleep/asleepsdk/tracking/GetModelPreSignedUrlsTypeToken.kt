/*
 * Lets Gson deserialize a response body into ApiResponse<OndeviceModel?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.OndeviceModel

import com.google.gson.reflect.TypeToken

class GetModelPreSignedUrlsTypeToken : TypeToken<ApiResponse<OndeviceModel?>>()
