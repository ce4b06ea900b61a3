/*
 * Describes one app release (name, platform, numeric version code, label, change log, download
 * url, force flag and creation time) and passes it between Android components as a Parcelable. Its
 * eight fields are written and read in one fixed order.
 */
package com.zalrito.joujou.models

import android.os.Parcel
import android.os.Parcelable

data class AppVersion (
    var appName : String = "",
    var platform : String = "",
    var versionCode : Int = 0,
    var versionLabel : String = "",
    var changeLog : String = "",
    var url : String = "",
    var isForce : Boolean = false,
    var createTime : String = ""

): Parcelable {
    /**
     * The reads follow writeToParcel's order. versionCode is the only Int and comes third, and
     * isForce comes back from a single byte.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appName)
        parcel.writeString(platform)
        parcel.writeInt(versionCode)
        parcel.writeString(versionLabel)
        parcel.writeString(changeLog)
        parcel.writeString(url)
        // isForce is stored as a byte, 1 for true and 0 for false. The Parcel constructor reads
        // any nonzero byte as true.
        parcel.writeByte(if (isForce) 1 else 0)
        parcel.writeString(createTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AppVersion> {
        override fun createFromParcel(parcel: Parcel): AppVersion {
            return AppVersion(parcel)
        }

        override fun newArray(size: Int): Array<AppVersion?> {
            return arrayOfNulls(size)
        }
    }
}
