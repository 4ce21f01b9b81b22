package com.zalredex.christianlove.network.data.base

/**
 * A member as the server sends it. The order of the first 22 fields is fixed: PhotoFragment copies
 * a member positionally and sets fields 20 to 22 (the profile and approval flags).
 */
data class User(
    val id: Int = 0,
    val nickname: String? = null,
    val photo: String? = null,
    val photoThumb: String? = null,
    val photos: List<String>? = null,
    val photoPrimary: String? = null,
    val gender: Int = 0,
    val birth: String? = null,
    val location: Int? = null,
    val personality: Int? = null,
    val bloodtype: Int? = null,
    val height: Int? = null,
    val cigarette: Int? = null,
    val alcohol: Int? = null,
    val attended: String? = null,
    val votedScore: Int? = null,
    val hasProfile: Boolean = false,
    val isApproved: Boolean = false,
    val isApproveDenied: Boolean = false,
    val isProfileUpdated: Boolean = false,
    val isLoungeApproved: Boolean = false,
    val isApprovalWaiting: Boolean = false,
    val diamonds: Int = 0,
    val againCard: Int = 0,
    val accept: Int = 0,
    val showContact: Int = 0,
    val isOld: Int = 0,
    val updatePush: Boolean = false,
    val apply: Boolean = false,
    val applyTime: Boolean = false,
    val chat: Chat? = null,
    val access_token: String? = null
)
