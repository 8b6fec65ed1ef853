/*
 * Lets Gson deserialize a response body into ApiResponse<AttestationData?>, which the generic type
 * erases at runtime.
 */
package ai.asleep.asleepsdk.tracking

import ai.asleep.asleepsdk.data.ApiResponse
import ai.asleep.asleepsdk.data.AttestationData

import com.google.gson.reflect.TypeToken

class VerifyAttestationTypeToken : TypeToken<ApiResponse<AttestationData?>>()
