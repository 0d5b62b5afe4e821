// Stand-in for the Android-OAID library's com.github.gzuliyujiang.oaid.IGetter (no registry serves
// it): the answer of DeviceID.getOAID.
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(id: String?)

    fun onOAIDGetError(error: Exception?)
}
