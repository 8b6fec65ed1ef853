/*
 * Holds the SDK configuration and makes it Parcelable so it can pass between Android components;
 * the parcel constructor and writeToParcel read and write the five fields in the same order.
 */
package ai.asleep.asleepsdk.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class AsleepConfig(
    val apiKey: String,
    val userId: String?,
    val baseUrl: String?,
    val callbackUrl: String?,
    val service: String?
) : Parcelable {
    /**
     * A null apiKey read from the parcel becomes an empty string, because the field is non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The field order here must match the parcel constructor exactly, or the values shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(apiKey)
        parcel.writeString(userId)
        parcel.writeString(baseUrl)
        parcel.writeString(callbackUrl)
        parcel.writeString(service)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = AsleepConfigCreator()
    }

    class AsleepConfigCreator : Parcelable.Creator<AsleepConfig> {
        override fun createFromParcel(parcel: Parcel): AsleepConfig {
            return AsleepConfig(parcel)
        }

        override fun newArray(size: Int): Array<AsleepConfig?> {
            return arrayOfNulls(size)
        }
    }
}
