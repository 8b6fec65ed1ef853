/*
 * Reports a model download: progress counts while it runs, then the model and its sizes, or a
 * failure code.
 */
package ai.asleep.asleepsdk

import ai.asleep.asleepsdk.data.OndeviceModel

/**
 * Progress and result of ModelDownloadTask.
 */
interface DownloadListener {
    fun onSuccess(preSignedURL: OndeviceModel, fileSize: Array<Int>)

    fun onFail(code: Int, detail: String)

    fun onDownloading(downloaded: Int, total: Int)
}
