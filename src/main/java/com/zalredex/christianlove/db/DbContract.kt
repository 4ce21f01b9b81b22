/*
 * Names the one local table and its phone column, which DbHelper's SQL is built from.
 */
package com.zalredex.christianlove.db

import android.provider.BaseColumns

object DbContract {

    // Table contents
    object Entry : BaseColumns {
        const val TABLE_NAME = "ChristianLove"
        const val COLUMN_NAME_PHONE = "phone"
    }
}
