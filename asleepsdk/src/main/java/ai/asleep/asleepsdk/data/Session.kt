/*
 * Holds one sleep session record that Gson fills from JSON through the snake_case keys and that
 * Android can pass between components as a Parcelable. The Parcel constructor reads fields back in
 * the same order writeToParcel writes them, so the two must change together.
 */
package ai.asleep.asleepsdk.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Session(
    @SerializedName("breath_stages") val breathStages: List<Int>?,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("id") val id: String,
    @SerializedName("sleep_stages") val sleepStages: List<Int>?,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("state") val state: String,
    @SerializedName("created_timezone") val createdTimezone: String,
    @SerializedName("unexpected_end_time") val unexpectedEndTime: String?,
    @SerializedName("snoring_stages") val snoringStages: List<Int>?
) : Parcelable {
    /**
     * Reads in writeToParcel's order. A stage list written as null comes back as null, while the
     * !! reads of id, startTime, state and createdTimezone throw if those strings were written as
     * null.
     */
    constructor(parcel: Parcel) : this(
        parcel.createIntArray()?.toList(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.createIntArray()?.toList(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.createIntArray()?.toList()
    )

    /**
     * Null stage lists are written as null arrays, so createIntArray restores null rather than an
     * empty list.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(breathStages?.toIntArray())
        parcel.writeString(endTime)
        parcel.writeString(id)
        parcel.writeIntArray(sleepStages?.toIntArray())
        parcel.writeString(startTime)
        parcel.writeString(state)
        parcel.writeString(createdTimezone)
        parcel.writeString(unexpectedEndTime)
        parcel.writeIntArray(snoringStages?.toIntArray())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Session> {
        override fun createFromParcel(parcel: Parcel): Session {
            return Session(parcel)
        }

        override fun newArray(size: Int): Array<Session?> {
            return arrayOfNulls(size)
        }
    }
}
