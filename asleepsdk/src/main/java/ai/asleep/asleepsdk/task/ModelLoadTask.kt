/*
 * Downloads two on-device models, the feature extractor and the classifier, obtains a key for each
 * through an attestation exchange, and loads bytes and keys into the OndeviceHighball. run drives
 * the whole path: presigned URLs, then both file sizes, then loadKeys (challenge, Play Integrity
 * token, verification), then in-memory downloads, then initModel. If that first init returns
 * false, both models are fetched again chunk by chunk into files and init is retried. The outcome
 * goes to attestationListener as onSuccess or onFail with code 10003, and most failures also set
 * highball.isModelLoadFailed. run blocks on network calls and on a latch, so it must run off the
 * main thread.
 */
package ai.asleep.asleepsdk.task

import ai.asleep.asleepsdk.Asleep
import ai.asleep.asleepsdk.AttestationListener
import ai.asleep.asleepsdk.data.AttestationData
import ai.asleep.asleepsdk.data.ChallengeData
import ai.asleep.asleepsdk.data.OndeviceModel
import ai.asleep.asleepsdk.recorder.OndeviceHighball
import ai.asleep.asleepsdk.util.errorLog
import ai.asleep.asleepsdk.util.DatadogLogger
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityManager
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

class ModelLoadTask(
    private val userId: String,
    private val highball: OndeviceHighball?,
    private val attestationListener: AttestationListener
) : Runnable {

    companion object {
        // Google Cloud project number used for Play Integrity requests
        private const val CLOUD_PROJECT_NUMBER = 0L
    }

    /**
     * Requests only the byte range from the start of the last chunk to totalSize - 1. For example,
     * totalSize 1000 and chunkCount 4 give chunkSize 250 and range 750..999, and integer division
     * leaves any remainder in this range. Any status other than 206, or a null apiManager, gives
     * an empty array, which run treats as failure.
     */
    private fun downloadModelMemory(urlStr: String, totalSize: Int, chunkCount: Int, fileName: String): ByteArray {
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "model", "download: $totalSize, $chunkCount, $fileName")
        val chunkSize = totalSize / chunkCount
        val response = Asleep.apiManager?.downloadModelFile(urlStr, chunkSize * (chunkCount - 1), totalSize - 1)

        return if (response?.statusCode == 206) {
            response.result as ByteArray
        } else {
            ByteArray(0)
        }
    }

    /**
     * Writes chunks 0 through chunkCount - 2 to filesDir as fileName plus index plus .bin,
     * replacing older files. It returns the index of the first chunk not answered with 206, or
     * chunkCount - 1 once all are written. With totalSize 1000 and chunkCount 4 it writes ranges
     * 0..249, 250..499 and 500..749, then returns 3.
     */
    private fun downloadModelFile(urlStr: String, totalSize: Int, chunkCount: Int, fileName: String): Int {
        DatadogLogger.addLog(DatadogLogger.LogLevel.I, "model", "retry download: $totalSize, $chunkCount, $fileName")
        val chunkSize = totalSize / chunkCount
        for (i in 0 until chunkCount - 1) {
            val response = Asleep.apiManager?.downloadModelFile(urlStr, chunkSize * i, chunkSize * (i + 1) - 1)
            if (response?.statusCode == 206) {
                val byteArray = response.result as ByteArray
                val file = File(Asleep.context.filesDir, "$fileName$i.bin")
                if (file.exists()) {
                    file.delete()
                }

                FileOutputStream(file).use { fos -> fos.write(byteArray) }
            } else {
                return i
            }
        }

        return chunkCount - 1
    }

    /**
     * Null when apiManager is null; otherwise the status code and the result cast to
     * OndeviceModel, from which run reads both presigned URLs.
     */
    private fun fetchPreSignedURLs(): Pair<Int, OndeviceModel?>? {
        val response = Asleep.apiManager?.getModelPreSignedURLs("highball")

        return if (response != null) {
            Pair(response.statusCode, response.result as OndeviceModel?)
        } else {
            null
        }
    }

    /**
     * Returns -1 when the request fails; run() then stops before downloading anything.
     */
    private fun fetchFileSize(url: String): Int {
        val response = Asleep.apiManager?.getModelSize(url)

        return if (response?.statusCode == 206) {
            // Uses the second '/'-separated field of detail as the total size. A detail without
            // '/' or with a non-numeric field throws here, and the exception reaches run's general
            // catch.
            val fieldSize = (response.detail as String).split("/")
            fieldSize[1].toInt()
        } else {
            DatadogLogger.addLog(DatadogLogger.LogLevel.W, "download", "getModelSize failed: ${response?.statusCode} ${response?.detail} + url ")
            -1
        }
    }

    /**
     * Fetches a challenge for userId, turns it into a Play Integrity token and sends that for
     * verification, then returns both keys as UTF-8 bytes. Every failure, including a null result
     * hitting a cast or an interrupted wait in generateToken, returns two empty arrays.
     */
    private fun loadKeys(): Pair<ByteArray, ByteArray> {
        val fKey = ByteArray(0)
        val cKey = ByteArray(0)
        try {
            val challengeResult = Asleep.apiManager?.getChallenge(userId)?.result as ChallengeData
            val token = generateToken(challengeResult.challenge)
            if (token == "") {
                return Pair(fKey, cKey)
            }
            val attestationData =
                Asleep.apiManager?.verifyAttestation(userId, token, false)?.result as AttestationData


            return Pair(
                attestationData.featureExtractorKey.toByteArray(Charsets.UTF_8),
                attestationData.classifierKey.toByteArray(Charsets.UTF_8)
            )
        } catch (e: Exception) {
            return Pair(fKey, cKey)
        }
    }

    /**
     * Prepares a Play Integrity token provider, then requests a token with str as the request
     * hash, and blocks until one of three listeners counts the latch down. These listeners are
     * added without an executor, so they run on the main thread; calling this from the main thread
     * would wait forever. Each listener writes responseContent before countDown, so await makes
     * the value visible here; any failure returns an empty string, which loadKeys checks.
     */
    private fun generateToken(str: String): String {
        var token: StandardIntegrityManager.StandardIntegrityTokenProvider? = null
        val standardIntegrityManager = IntegrityManagerFactory.createStandard(Asleep.context)
        var responseContent = ""
        val latch = CountDownLatch(1)

        val requestTask = standardIntegrityManager.prepareIntegrityToken(
            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                .build()
        )

        requestTask.addOnSuccessListener { tokenProvider ->
            token = tokenProvider
            val integrityTokenResponse = tokenProvider.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                    .setRequestHash(str)
                    .build()
            )
            DatadogLogger.addLog(DatadogLogger.LogLevel.I, "attestation", "generateToken success")
            integrityTokenResponse
                .addOnSuccessListener { response ->
                    responseContent = response.token()
                    latch.countDown()
                }
                .addOnFailureListener { exception ->
                    responseContent = ""
                    latch.countDown()
                }
        }.addOnFailureListener { e ->
            errorLog(" Failed to generate token: $e")
            DatadogLogger.addLog(DatadogLogger.LogLevel.E, "attestation", "generateToken fail: $e")
            responseContent = ""
            latch.countDown()
        }

        latch.await()
        return responseContent
    }

    override fun run() {
        val failedDownloadRetry = "Failed downloading model retry("
        try {
            val fetchedPreSignedURLs = fetchPreSignedURLs()
            val fURL = fetchedPreSignedURLs?.second?.featureExtractor?.presignedUrl
            val cURL = fetchedPreSignedURLs?.second?.classifier?.presignedUrl
            // Both presigned URLs are required; if either is missing, control goes to the else
            // branch at the end.
            if (fetchedPreSignedURLs != null && fURL != null && cURL != null) {
                val fileSizeF = fetchFileSize(fURL)
                val fileSizeC = fetchFileSize(cURL)
                if (fileSizeF < 0 || fileSizeC < 0) {
                    highball?.isModelLoadFailed = true
                    attestationListener.onFail(10003, "Failed getting model size($fileSizeF, $fileSizeC).")
                    return
                }

                val keys = loadKeys()
                // Every loadKeys failure produces empty keys, so this one message covers all of
                // them.
                if (keys.first.isEmpty() || keys.second.isEmpty()) {
                    highball?.isModelLoadFailed = true
                    attestationListener.onFail(10003, "too many requests")
                    return
                }
                // These chunk counts must match those in the retry below, or the 3 and 19 check
                // would no longer mean that every chunk was written.
                val mFMemory = downloadModelMemory(fURL, fileSizeF, 4, "f_file")
                val mCMemory = downloadModelMemory(cURL, fileSizeC, 20, "c_file")

                // An empty chunk means its download failed.
                if (mFMemory.isEmpty() || mCMemory.isEmpty()) {
                    highball?.isModelLoadFailed = true
                    attestationListener.onFail(10003, "Failed downloading model(${mFMemory.size}, ${mCMemory.size}).")
                    return
                }

                // If highball is null, resultInit is null rather than false, so the retry branch
                // is skipped.
                val resultInit = highball?.initModel(mFMemory, mCMemory, keys.first, keys.second, fileSizeF, fileSizeC)
                if (resultInit == false) {
                    // On a failed init, both models are fetched again chunk by chunk into files
                    // under filesDir.
                    val retrySectionF = downloadModelFile(fURL, fileSizeF, 4, "f_file")
                    val retrySectionC = downloadModelFile(cURL, fileSizeC, 20, "c_file")
                    // 3 and 19 equal chunkCount - 1 for the 4-chunk and 20-chunk models, meaning
                    // every chunk of that model was written; both models must be complete.
                    if (!(retrySectionF==3 && retrySectionC==19)) {
                        highball?.isModelLoadFailed = true
                        attestationListener.onFail(10003, "$failedDownloadRetry$retrySectionF, $retrySectionC).")
                        return
                    }

                    val resultRetryInit = highball?.initModel(mFMemory, mCMemory, keys.first, keys.second, fileSizeF, fileSizeC)
                    if (resultRetryInit == false) {
                        attestationListener.onFail(10003, "Failed init model retry")
                        return
                    }
                }
                // Reached after the first init or the retried init succeeds.
                attestationListener.onSuccess()
            } else {
                highball?.isModelLoadFailed = true
                attestationListener.onFail(10003, "preSignedURL is null.")
            }
        } catch (e: InterruptedException) {
            // Interruptions of generateToken's wait are caught inside loadKeys and do not reach
            // this catch.
            attestationListener.onFail(10003, "InterruptedException ${e.cause} ${e.localizedMessage}")
        } catch (e: Exception) {
            // Covers other failures inside the try, such as a failed cast of an API result or an
            // unparsable size.
            highball?.isModelLoadFailed = true
            attestationListener.onFail(10003, "Exception ${e.cause} ${e.localizedMessage}")
        }
    }
}
