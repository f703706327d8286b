/*
 * Declares the app's REST endpoints as Retrofit calls. Each path is relative to the base URL of
 * the client that creates the service, and each reply is parsed into a ResponseObject around a
 * payload type. RetrofitInterceptor compares request paths against several of these strings, so
 * changing a path here also changes which headers a call gets, whether a 401 refreshes tokens and
 * whether error dialogs appear. JSON calls set Content-Type by header. The two multipart calls
 * leave it to Retrofit, which adds the multipart boundary. Calls are returned unexecuted, and
 * callers run them with execute() or enqueue().
 */
package com.pridalio.storyrbt.network;

import com.pridalio.storyrbt.pojo.AssignedStories;
import com.pridalio.storyrbt.pojo.AssignedStory;
import com.pridalio.storyrbt.pojo.Categories;
import com.pridalio.storyrbt.pojo.CategoryStoryRequest;
import com.pridalio.storyrbt.pojo.Contacts;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.Faqs;
import com.pridalio.storyrbt.pojo.InReview;
import com.pridalio.storyrbt.pojo.LocalContact;
import com.pridalio.storyrbt.pojo.Payment;
import com.pridalio.storyrbt.pojo.Payments;
import com.pridalio.storyrbt.pojo.ReassignStoryRequest;
import com.pridalio.storyrbt.pojo.RefreshToken;
import com.pridalio.storyrbt.pojo.Registered;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.Stories;
import com.pridalio.storyrbt.pojo.Subscribers;
import com.pridalio.storyrbt.pojo.SubscriptionPlans;
import com.pridalio.storyrbt.pojo.SubscriptionStatus;
import com.pridalio.storyrbt.pojo.TermsConditions;
import com.pridalio.storyrbt.pojo.TimeRemaining;
import com.pridalio.storyrbt.pojo.User;
import com.pridalio.storyrbt.pojo.WaitingPin;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface SOService {

  /**
   * Registration, OTP verification and terms use these exact paths, so the interceptor sends them
   * with a language header and no Authorization. Renaming any of them would move it to the
   * bearer-header branch.
   */
  @POST("subscriber/Register")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<User>> registerRequest(@Body RequestBody request);

  @POST("subscriber/verifyotp")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<User>> verificationRequest(@Body RequestBody request);

  /**
   * phoneNumber is appended as a query string, so the path the interceptor sees includes it and
   * takes the default bearer-header branch.
   */
  @GET("subscriber/resendOtp")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> resendOTPRequest(@Query("phoneNumber") String phoneNumber);

  @GET("subscriber/otpExpiry")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<TimeRemaining>> otpExpiryTimeRequest(@Query("phoneNumber") String phoneNumber);

  @GET("subscriber/isRegistered")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Registered>> userIsRegisteredRequest(@Query("phoneNumber") String phoneNumber);

  /**
   * The interceptor sends this call with only the app-version header and suppresses its error
   * dialogs.
   */
  @GET("subscriber/appreview")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<InReview>> isInReviewRequest();

  @GET("subscriber/subscriptionStatus")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<SubscriptionStatus>> subscriptionStatusRequest();

  @GET("subscriber/faq")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Faqs>> faqsRequest();

  @GET("subscriber/termsConditions")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<TermsConditions>> termsConditionsRequest();

  @POST("subscriber/ContactUs")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> contactUsRequest(@Body RequestBody request);

  @POST("subscriber/deleteProfile")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> deleteProfilePictureRequest();

  @Multipart
  @POST("subscriber/UpdateUser")
  Call<ResponseObject<Subscribers>> updateUserRequest(
      @Part MultipartBody.Part profilePicture,
      @Part("phoneNumber") String phoneNumber,
      @Part("firstName") String firstName,
      @Part("lastName") String lastName
  );

  @POST("subscriber/callAnswered")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> callAnsweredRequest(@Body RequestBody request);

  /**
   * The interceptor suppresses the 400 and generic error dialogs for this path.
   */
  @POST("video/cdr")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> videoCDRRequest(@Body RequestBody request);

  @POST("subscriber/subscription")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> changeSubscriptionRequest(@Body RequestBody request);

  @GET("subscriber/Plans")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<SubscriptionPlans>> subscriptionPlansRequest();

  /**
   * The interceptor matches this path exactly to suppress error dialogs. The similar
   * subscriber/paymentType below keeps normal dialog handling.
   */
  @GET("subscriber/paymentTypes")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Payments>> paymentTypesRequest();

  @GET("subscriber/paymentType")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Payment>> getCurrentPaymentTypeRequest();

  @POST("subscriber/changepaymentType")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<String>> changePaymentTypeRequest(@Body RequestBody request);

  /**
   * The body object is serialised by the client's converter rather than passed as a prepared
   * RequestBody.
   */
  @POST("Story/CreateCategoryStory")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> uploadCategoryStoryRequest(@Body CategoryStoryRequest request);

  @GET("category/categories")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Categories>> categoriesRequest();

  @GET("story/myStories")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Stories>> myStoriesRequest();

  @GET("story/copiedStories")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Stories>> myCopiedStoriesRequest();

  /**
   * Neither this path nor storiesAssignedToMe is a substring of story/storiesAssignedByUser, so
   * both keep normal dialog handling.
   */
  @GET("story/storiesAssignedByMe")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<AssignedStories>> storiesAssignedByMeRequest();

  @GET("story/storiesAssignedToMe")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<AssignedStories>> storiesAssignedToMeRequest();

  @POST("subscriber/verify")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<String>> bhutanVerificationRequest(@Body RequestBody request);

  @POST("subscriber/resend")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<String>> bhutanResendRequest(@Body RequestBody request);

  @POST("identity/tac/charge")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> tacVerificationRequest(@Body RequestBody request);

  @POST("subscriber/unsubscribe")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<String>> bhutanUnsubscribeRequest();

  @POST("subscriber/subscribe")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<String>> subscribeRequest(@Body RequestBody request);

  @GET("subscriber/SubscribedUsers")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<Contacts>> subscribedUsersRequest();

  /**
   * The list is serialised as a JSON array in the body. The interceptor suppresses error dialogs
   * for this path.
   */
  @Headers("Content-Type:application/json")
  @POST("contact/addContacts")
  Call<ResponseObject<Contacts>> addContactsRequest(@Body List<LocalContact> request);

  /**
   * The interceptor suppresses the 400 and generic error dialogs for this path.
   */
  @POST("story/storiesAssignedByUser")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<AssignedStory>> storyAssignedByUserRequest(@Body RequestBody request);

  /**
   * files carries any number of prepared parts. Retrofit sends each element of assignees as its
   * own part under the one name, and the remaining fields go as single form parts converted by the
   * client's converter.
   */
  @Multipart
  @POST("video/UploadVideo")
  Call<ResponseObject<DisplayMessage>> uploadStoryRequest(
      @Part List<MultipartBody.Part> files,
      @Part("categoryId") int categoryId,
      @Part("isDefault") boolean isDefaultStory,
      @Part("storyTitle") String storyTitle,
      @Part("assignees") List<String> phoneNumbers
  );

  @POST("story/copyStory")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> copyStoryRequest(@Body RequestBody request);

  @POST("story/reassignStoryContacts")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> reassignStoryRequest(@Body ReassignStoryRequest request);

  @POST("story/setDefaultStory")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> setDefaultStoryRequest(@Body RequestBody request);

  @POST("story/deleteStory")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> deleteStoryRequest(@Body RequestBody request);

  @GET("subscriber/checkWaitingPin")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<WaitingPin>> checkWaitingPinRequest();

  /**
   * The interceptor calls this with execute() when it handles a 401. The request has no body: the
   * refresh token travels in the refresh-token header that the interceptor adds for this path. A
   * 400 reply sends the user to registration.
   */
  @POST("identity/refreshToken")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<RefreshToken>> refreshTokenRequest();


  /**
   * This path takes the interceptor's default branch, so it carries the bearer token, the app
   * instance id and the language header.
   */
  @POST("subscriber/fcmToken")
  @Headers("Content-Type:application/json")
  Call<ResponseObject<DisplayMessage>> sendFCMRequest(@Body RequestBody request);

}
