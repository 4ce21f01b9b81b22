/*
 * Declares the HTTP endpoints Retrofit turns into calls, each returning an RxJava Single that
 * emits the Gson-decoded body or an error. Form-encoded methods put @Field and @FieldMap values in
 * the request body, multipart methods send a file part, and @Query and @QueryMap values go into
 * the URL. Results typed Any are left as whatever Gson builds for untyped JSON rather than a model
 * class. Nothing is sent until the returned Single is subscribed.
 */
package com.zalredex.christianlove.network

import com.zalredex.christianlove.network.data.OldLounge
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Contact
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.network.data.base.PaymentLog
import com.zalredex.christianlove.network.data.base.Photos
import com.zalredex.christianlove.network.data.base.Question
import com.zalredex.christianlove.network.data.base.TextBody
import com.zalredex.christianlove.network.data.base.User

import io.reactivex.Single

import okhttp3.MultipartBody

import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Paths begin with a slash, so Retrofit resolves them from the host root and drops any path in the
 * base URL. settingProfile, setProfileSlot and updatePush all PATCH /user/ and differ only in the
 * fields sent. With its defaults, getPersonalChattingList asks for order=createdAt, sort=DESC,
 * limit=10 and skip=0, the newest ten chats, and the next page is skip=10. logout sends its token
 * in a token header on top of the Authorization header every request gets.
 */
interface Api {

    /** USER */
    // 회원가입
    @FormUrlEncoded
    @POST("/session/register")
    fun register(@FieldMap params: HashMap<String, String>): Single<User>

    // 이메일 중복 여부
    @FormUrlEncoded
    @POST("/session/email")
    fun checkEmailDuplicate(@Field("email") email: String): Single<Any>

    // 로그인
    @FormUrlEncoded
    @POST("/session/")
    fun login(@FieldMap params: HashMap<String, String>): Single<User>

    // 로그아웃
    @DELETE("/session")
    fun logout(@Header("token") token: String): Single<Any>

    // 프로필 사진 삭제
    @DELETE("/user/photos/{photoId}")
    fun deleteProfilePhoto(@Path("photoId") index: Int): Single<Photos>

    // 계정 삭제
    @DELETE("/user/")
    fun deleteUser(): Single<Any>

    // 계정 찾기
    @FormUrlEncoded
    @POST("/session/find/email")
    fun findUseremail(
        @Field("phone") phone: String,
    ): Single<Any>

    // 비밀번호 찾기
    @FormUrlEncoded
    @POST("/session/find/password")
    fun findPassword(
        @Field("phone") phone: String,
        @Field("email") email: String
    ): Single<Any>

    // 비밀번호 변경
    @FormUrlEncoded
    @PATCH("/session/password")
    fun changePassword(
        @Field("password") password: String,
        @Field("newPassword") newPassword: String
    ): Single<Any>

    // 핸드폰 번호 인증번호 전송
    @FormUrlEncoded
    @POST("/session/phone")
    fun accountValidate(
        @Field("phone") phone: String
    ): Single<Any>

    // 인증번호 확인
    @FormUrlEncoded
    @POST("/session/phoneCode")
    fun phoneCode(
        @Field("phone") phone: String,
        @Field("phoneCode") phoneCode: String
    ): Single<Any>

    // Get My profile
    @GET("/user/")
    fun getMyProfile() : Single<User>

    // Get User profile
    @GET("/users/{id}/")
    fun getUserProfile(@Path("id") id: Long): Single<User>

    // 프로필 수정
    @FormUrlEncoded
    @PATCH("/user/")
    fun settingProfile(@FieldMap params: HashMap<String, String>): Single<User>

    // 프로필 사진 설정
    @FormUrlEncoded
    @PATCH("/user/")
    fun setProfileSlot(@Field("photoPrimary") slot: Int): Single<Photos>

    // 프로필 사진 업로드
    @Multipart
    @POST("/user/photos")
    fun uploadProfilePhoto(@Part file: MultipartBody.Part): Single<Photos>

    /**
     * Sends the new file as a multipart part and puts the slot number in the path. PUT therefore
     * targets an existing photo, while uploadProfilePhoto POSTs a new one without a slot.
     */
    @Multipart
    @PUT("/user/photos/{photoId}")
    fun modifyProfile(@Part file: MultipartBody.Part, @Path("photoId") slot: Int): Single<Photos>

    // 문의사항
    @FormUrlEncoded
    @POST("/questions/")
    fun postQuestions(@FieldMap params: HashMap<String, String>): Single<Question>

    // 질문 가져오기
    @GET("/user/questions/")
    fun getQuestions(): Single<List<Question>>

    // 서비스 이용약관 조회
    @GET("/tos/tos")
    fun getTos(): Single<TextBody>

    // 개인정보 처리방침
    @GET("/tos/privacy")
    fun getPrivacy(): Single<TextBody>

    // 결제 Token
    @FormUrlEncoded
    @POST("/payments/test")
    fun paymentItem(@FieldMap params: HashMap<String, String>): Single<Any>

    // 기도해주기
    @POST("/users/{id}/followers")
    fun requestPrayer(@Path("id") id: Int): Single<Any>

    // 그리스도의 향기
    @FormUrlEncoded
    @POST("/users/{id}/rating")
    fun requestRating(
        @Path("id") id: Int,
        @Field("score") score: Int
    ): Single<Any>

    // 1:1 대화하기
    @POST("/users/{id}/chats")
    fun requestChatting(@Path("id") id: Int): Single<Chat>

    // 1:1 대화 받기
    @GET("/user/chats/{userId}")
    fun getPersonalChatting(@Path("userId") id: Long): Single<Chat>

    // 1:1 대화 거부 & 삭제
    @DELETE("/users/{id}/chats")
    fun deleteChattingOrDeny( @Path("id") id: Long): Single<Any>

    // 내가 한 1:1 대화
    @GET("/user/chats")
    fun getPersonalChattingList(
        @Query("order") order: String = "createdAt",
        @Query("sort") sort: String = "DESC",
        @Query("limit") limit: Int = 10,
        @Query("skip") skip: Int = 0
    ): Single<List<Chat>>

    // 1:1 대화신청, 확인
    @FormUrlEncoded
    @POST("/users/{id}/chats/test")
    fun requestChattingOrConfirmF(@Path("id") id: Long, @Field("force") isForce: Boolean): Single<Chat>

    // Fcm Token 설정
    @FormUrlEncoded
    @POST("/session/fcm")
    fun updateFCMToken(@Field("fcm") token: String): Single<Any>

    // 메세지 보내기
    @FormUrlEncoded
    @POST("/users/{id}/chatPush")
    fun sendNotification(
        @Path("id") id: Long,
        @Field("message") message: String
    ): Single<Unit>

    // 공지사항 가져오기
    @GET("/notices/{id}")
    fun getNotices(@Path("id") id: Long): Single<Notice>

    // 알림 변경
    @FormUrlEncoded
    @PATCH("/user/")
    fun updatePush(
        @Field("updatePush") updatePush: Boolean
    ): Single<Any>

    // 내 강탈 기회
    @GET("/user/payments")
    fun getPaymentLogs(@Query("limit") limit: Int): Single<List<PaymentLog>>

    // 강탈 기회 구매
    @GET("/user/moreGirlList")
    fun getLoungMoreGirlList(
        @Query("product") product: String,
        @Query("mode") mode: Int
    ): Single<Any>

    // 강탈 기회 더 구매
    @GET("/payment/check")
    fun checkMoreCard(
        @Query("product") product: String,
        @Query("mode") mode: Int
    ): Single<Any>

    // 연락처
    @GET("/users/{id}/contacts/test")
    fun getContact(@Path("id") id: Long): Single<Contact>

    /**
     * Overloads the other getNotices by parameter type: a Long id fetches one notice, while this
     * form lists notices filtered by category, which is notice unless another is given.
     */
    @GET("/notices/")
    fun getNotices(@Query("category") category: String = "notice"): Single<List<Notice>>

    // 로비 모든 유저 가져오기
    @GET("/user/lounge/today")
    fun getLoungeToday(): Single<List<User>>

    // 로비 모든 유저 가져오기 (이전로비)
    @GET("/user/lounge/users")
    fun getLoungeOld(@QueryMap params: HashMap<String, String>): Single<OldLounge>


    /**
     * Shares its path with getContact, which reads it with GET. This one POSTs with an empty body
     * and returns untyped JSON.
     */
    @POST("/users/{id}/contacts/test")
    fun purchaseContact(@Path("id") id: Long): Single<Any>

    /**
     * Form-encoded, so the reason travels in the body as the reason field while the user id goes
     * in the path.
     */
    @FormUrlEncoded
    @POST("/users/{id}/reports")
    fun reportUser(@Path("id") id: Long, @Field("reason") reason: String): Single<Any>

    // 알림 가져오기
    @GET("/notifications/")
    fun getNotification() : Single<List<Notifications>>

    // 알림 삭제
    @DELETE("/notifications/{notificationId}")
    fun deleteNotifications(@Path("notificationId") notificationId: Long) : Single<Notifications>


}
