/*
 * Converts a coin package record into a row of strings: id and coin amount go through toString,
 * and price is passed as it is.
 */
package com.prisavik.studio.ui.adapter

import com.prisavik.studio.data.model.remote.coin.V5CoinPackageData

/**
 * 充值包列表的一项：id、售价（元）与心动币数，均按接口原样转成文字
 */
data class CurrencyPackageBean(
    val id: String?,
    val price: String?,
    val coin: String?
) {
    companion object {
        fun from(data: V5CoinPackageData): CurrencyPackageBean =
            CurrencyPackageBean(data.id.toString(), data.price, data.coinAmount.toString())
    }
}
