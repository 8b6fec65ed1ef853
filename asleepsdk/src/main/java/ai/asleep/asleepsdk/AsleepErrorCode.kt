package ai.asleep.asleepsdk

import androidx.annotation.Keep

@Keep
interface AsleepErrorCode {
    companion object {

        /**
         * The SDK setup is incomplete.
         */
        @Keep
        const val ERR_SETUP_INCOMPLETE = 10000

        const val ERR_UNABLE_ODA = 10001

        /**
         * An unidentified error occurred that is not covered by the specific error categories.
         */
        @Keep
        const val ERR_UNKNOWN = 11000

        /**
         * ERR_UNINITIALIZED: The SDK has not been initialized.
         */
        @Keep
        const val ERR_UNINITIALIZED = 11001

        /**
         * Thrown when microphone access is required but the permission is not granted.
         */
        @Keep
        const val ERR_MIC_PERMISSION = 11002

        /**
         * ERR_AUDIO - Indicates an issue with audio.
         */
        @Keep
        const val ERR_AUDIO = 11003

        /**
         * This belongs to the common 110xx range, so it can come from any step that builds a
         * request URL rather than from one API operation.
         */
        @Keep
        const val ERR_INVALID_URL = 11004

        /**
         * ERR_AUDIO_SILENCED - Indicates that the audio has been silenced.
         */
        @Keep
        const val ERR_AUDIO_SILENCED = 11005

        /**
         * ERR_AUDIO_UNSILENCED - Indicates that the audio has been unsilenced.
         */
        @Keep
        const val ERR_AUDIO_UNSILENCED = 11006

        /**
         * 401 Unauthorised
         * Request header is either missing or has invalid content.
         */
        @Keep
        const val ERR_COMMON_UNAUTHORIZED = 11401

        /**
         * 403 Expired
         */
        @Keep
        const val ERR_COMMON_EXPIRED = 11403

        /**
         * 404 Not Found
         * The identifier for this object does not exist. Please use a valid identifier and retry the request.
         */
        @Keep
        const val ERR_COMMON_NOT_FOUND = 11404

        /**
         * A network connectivity issue has occurred. Please check the internet
         * connection and try again.
         */
        @Keep
        const val ERR_NETWORK = 11500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_INIT_FAILED = 21000

        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_INIT_SERVER_ERROR = 21500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_CREATE_FAILED = 22000

        /**
         * Request header is either missing or has invalid content.
         */
        @Keep
        const val ERR_CREATE_UNAUTHORIZED = 22401

        /**
         * The request conflicts with the current state of the object.
         */
        @Keep
        const val ERR_CREATE_CONFLICT = 22409

        /**
         * The request failed validation.
         */
        @Keep
        const val ERR_CREATE_VALIDATION = 22422

        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_CREATE_SERVER_ERROR = 22500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_UPLOAD_FAILED = 23000

        /**
         * The request is unauthorized.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_UNAUTHORIZED = 23401

        /**
         * The request is forbidden.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_FORBIDDEN = 23403

        /**
         * The identifier for this instance does not exist. Please verify and use a valid identifier.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_NOT_FOUND = 23404

        /**
         * The request is badly formed and cannot be fulfilled.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_BAD_REQUEST = 23400

        /**
         * Request body is too large.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_TOO_LARGE = 23413

        /**
         * The request could not be processed.
         */
        @Keep
        @Deprecated("Use ERR_UPLOAD_TRACKING_TERMINATED instead", ReplaceWith("ERR_UPLOAD_TRACKING_TERMINATED"))
        const val ERR_UPLOAD_UNPROCESSABLE = 23422


        /**
         * Tracking has been terminated by the server.
         */
        @Keep
        const val ERR_UPLOAD_TRACKING_TERMINATED = 23499


        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_UPLOAD_SERVER_ERROR = 23500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_CLOSE_FAILED = 24000

        /**
         * Request header is either missing or has invalid content.
         */
        @Keep
        const val ERR_CLOSE_UNAUTHORIZED = 24401

        /**
         * The request is forbidden.
         */
        @Keep
        const val ERR_CLOSE_FORBIDDEN = 24403

        /**
         * The request is badly formed and cannot be fulfilled.
         */
        @Keep
        const val ERR_CLOSE_BAD_REQUEST = 24400

        /**
         * The identifier for this instance does not exist. Please verify and use a valid identifier.
         */
        @Keep
        const val ERR_CLOSE_NOT_FOUND = 24404

        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_CLOSE_SERVER_ERROR = 24500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_DELETE_FAILED = 25000

        /**
         * The request is unauthorized.
         */
        @Keep
        const val ERR_DELETE_UNAUTHORIZED = 25401

        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_DELETE_SERVER_ERROR = 25500

        /**
         * The server is unable to process the request.
         */
        @Keep
        const val ERR_DELETE_USER_FAILED = 26000

        /**
         * Request header is either missing or has invalid content.
         */
        @Keep
        const val ERR_DELETE_USER_UNAUTHORIZED = 26401

        /**
         * The request is valid, but internal server error occurred while processing it.
         */
        @Keep
        const val ERR_DELETE_USER_SERVER_ERROR = 26500

        /** The server is unable to process the request. */
        @Keep
        const val ERR_ANALYSE_FAILED = 31000

        /** The request is badly formed and cannot be fulfilled. */
        @Keep
        const val ERR_ANALYSE_BAD_REQUEST = 31400

        /** Request header is either missing or has invalid content. */
        @Keep
        const val ERR_ANALYSE_UNAUTHORIZED = 31401

        /** The identifier for this instance does not exist. Please verify and use a valid identifier. */
        @Keep
        const val ERR_ANALYSE_NOT_FOUND = 31404

        /** the request is valid, but internal server error occurred while processing it. */
        @Keep
        const val ERR_ANALYSE_SERVER_ERROR = 31500

        /** The server is unable to process the request. */
        @Keep
        const val ERR_REPORT_FAILED = 32000

        /** The request is badly formed and cannot be fulfilled. */
        @Keep
        const val ERR_REPORT_BAD_REQUEST = 32400

        /** Request header is either missing or has invalid content. */
        @Keep
        const val ERR_REPORT_UNAUTHORIZED = 32401

        /** The identifier for this instance does not exist. Please verify and use a valid identifier. */
        @Keep
        const val ERR_REPORT_NOT_FOUND = 32404

        /** the request is valid, but internal server error occurred while processing it. */
        @Keep
        const val ERR_REPORT_SERVER_ERROR = 32500

        /** The server is unable to process the request. */
        @Keep
        const val ERR_REPORTS_FAILED = 33000

        /** The request is badly formed and cannot be fulfilled. */
        @Keep
        const val ERR_REPORTS_BAD_REQUEST = 33400

        /** Request header is either missing or has invalid content. */
        @Keep
        const val ERR_REPORTS_UNAUTHORIZED = 33401

        /** the request is valid, but internal server error occurred while processing it. */
        @Keep
        const val ERR_REPORTS_SERVER_ERROR = 33500

        /** The server is unable to process the request. */
        @Keep
        const val ERR_AVERAGE_REPORT_FAILED = 34000

        /** The request is badly formed and cannot be fulfilled. */
        @Keep
        const val ERR_AVERAGE_REPORT_BAD_REQUEST = 34400

        /** The identifier for this instance does not exist. Please verify and use a valid identifier. */
        @Keep
        const val ERR_AVERAGE_REPORT_NOT_FOUND = 34404

        /** the request is valid, but internal server error occurred while processing it. */
        @Keep
        const val ERR_AVERAGE_REPORT_SERVER_ERROR = 34500
    }
}
