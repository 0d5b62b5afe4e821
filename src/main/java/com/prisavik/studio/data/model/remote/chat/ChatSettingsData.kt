/*
 * Holds one role's chat settings parsed from JSON, with bubble accessors that turn blank URLs into
 * null. It also has a hand-written Parcelable pair: writeToParcel and createFromParcel must list
 * all ten fields in the same order, because a Parcel carries no field names.
 */
package com.prisavik.studio.data.model.remote.chat

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One role's chat settings. Every field may be missing, so each is nullable and the screens
 * apply only what is present. Parcelable so a settings result can travel in an Intent.
 */
data class ChatSettingsData(
    @SerializedName("voiceType") val voiceType: String? = null,
    @SerializedName("voiceTypeName") val voiceTypeName: String? = null,
    @SerializedName("voiceReplyMode") val voiceReplyMode: String? = null,
    @SerializedName("chatModeName") val chatModeName: String? = null,
    @SerializedName("backgroundMusicEnabled") val backgroundMusicEnabled: Boolean? = null,
    @SerializedName("backgroundMusicUrl") val backgroundMusicUrl: String? = null,
    @SerializedName("longMemoryEnabled") val longMemoryEnabled: Boolean? = null,
    @SerializedName("personaMask") val personaMask: ChatPersonaMaskData? = null,
    @SerializedName("aiBubbleUrl") val aiBubbleUrl: String? = null,
    @SerializedName("userBubbleUrl") val userBubbleUrl: String? = null
) : Parcelable {

    /** The equipped AI bubble image, or null for the default bubble. */
    fun aiBubbleStyle(): String? = aiBubbleUrl?.takeIf { it.isNotBlank() }

    /** The equipped user bubble image, or null for the default bubble. */
    fun userBubbleStyle(): String? = userBubbleUrl?.takeIf { it.isNotBlank() }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(voiceType)
        dest.writeString(voiceTypeName)
        dest.writeString(voiceReplyMode)
        dest.writeString(chatModeName)
        // writeValue keeps null apart from false for the nullable Booleans, where a plain boolean
        // write could not.
        dest.writeValue(backgroundMusicEnabled)
        dest.writeString(backgroundMusicUrl)
        dest.writeValue(longMemoryEnabled)
        // writeParcelable also writes the class name, so the read needs a class loader that can
        // find ChatPersonaMaskData; a null mask reads back as null.
        dest.writeParcelable(personaMask, flags)
        dest.writeString(aiBubbleUrl)
        dest.writeString(userBubbleUrl)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ChatSettingsData> {
            override fun createFromParcel(source: Parcel): ChatSettingsData {
                // readValue needs a loader to resolve the type of the stored value; Boolean
                // resolves through this app class loader.
                val loader = ChatSettingsData::class.java.classLoader
                // The named arguments show the read order, which must match the write order above.
                // For example, swapping backgroundMusicUrl and longMemoryEnabled here would
                // misread the stream.
                return ChatSettingsData(
                    voiceType = source.readString(),
                    voiceTypeName = source.readString(),
                    voiceReplyMode = source.readString(),
                    chatModeName = source.readString(),
                    backgroundMusicEnabled = source.readValue(loader) as Boolean?,
                    backgroundMusicUrl = source.readString(),
                    longMemoryEnabled = source.readValue(loader) as Boolean?,
                    personaMask = source.readParcelable(ChatPersonaMaskData::class.java.classLoader),
                    aiBubbleUrl = source.readString(),
                    userBubbleUrl = source.readString()
                )
            }

            override fun newArray(size: Int): Array<ChatSettingsData?> = arrayOfNulls(size)
        }
    }
}
