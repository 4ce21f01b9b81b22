package com.zalredex.christianlove.screen.chatlist.adapter

import com.zalredex.christianlove.screen.store.adapter.PayItemDecoration

/** The chat grid spaces its slots as the store spaces its products. */
typealias ChatListItemDecoration = PayItemDecoration
