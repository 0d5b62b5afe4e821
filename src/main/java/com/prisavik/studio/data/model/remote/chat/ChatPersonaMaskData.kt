/*
 * Carries the user's persona for one role, both from JSON and through a Parcel. writeToParcel and
 * CREATOR must handle the fields in the same order, so a new field has to be added to both in
 * step.
 */
package com.prisavik.studio.data.model.remote.chat

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The user's persona for one role. applied is 1 or 0 on the wire; isApplied reads it as a
 * Boolean. Parcelable because it travels inside ChatSettingsData.
 */
data class ChatPersonaMaskData(
    @SerializedName("aiRoleId") val roleId: Int = 0,
    @SerializedName("description") val description: String? = null,
    @SerializedName("preference") val preference: String? = null,
    @SerializedName("applied") val applied: Int = 0
) : Parcelable {

    /**
     * Any value other than 1, such as 0 or 2, reads as false.
     */
    val isApplied: Boolean
        get() = applied == 1

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(roleId)
        dest.writeString(description)
        dest.writeString(preference)
        dest.writeInt(applied)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChatPersonaMaskData> {
            // Reads roleId, description, preference and applied in the order they were written; a
            // mismatch would shift values into the wrong fields.
            override fun createFromParcel(source: Parcel): ChatPersonaMaskData = ChatPersonaMaskData(
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readInt()
            )

            override fun newArray(size: Int): Array<ChatPersonaMaskData?> = arrayOfNulls(size)
        }
    }
}
