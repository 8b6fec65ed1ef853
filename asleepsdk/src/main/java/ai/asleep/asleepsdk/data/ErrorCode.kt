/*
 * Carries an error code and message across the binder. writeToParcel writes the code and then the
 * message, and CREATOR rebuilds the object through the Parcel constructor, which reads them back
 * in that order.
 */
package ai.asleep.asleepsdk.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

/**
 * An error code and its detail, as the tracking service sends them over the binder.
 */
@Keep
data class ErrorCode(
    val code: Int,
    val message: String
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, and turns a null message string into an empty
     * one.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ErrorCode> {
        override fun createFromParcel(parcel: Parcel): ErrorCode {
            return ErrorCode(parcel)
        }

        override fun newArray(size: Int): Array<ErrorCode?> {
            return arrayOfNulls(size)
        }
    }
}
