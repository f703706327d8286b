/*
 * Relative endpoint paths that are resolved against the Retrofit base URL from ApiClient. They are
 * grouped by prefix: subscriber, category, story, video, identity and contact. Because none of
 * them starts with a slash, each is appended to the base path instead of replacing it. For
 * example, with a base ending in api/v1/, REGISTER resolves to api/v1/subscriber/Register.
 */
package com.pridalio.storyrbt.network;

public class ApiEndPoints {

    public static final String REGISTER = "subscriber/Register";
    public static final String IS_REGISTERED = "subscriber/isRegistered";
    public static final String UPDATE_USER = "subscriber/UpdateUser";

    public static final String CONTACT_US = "subscriber/ContactUs";
    public static final String CATEGORIES = "category/categories";
    public static final String CHECK_WAITING_PIN = "subscriber/checkWaitingPin";
    public static final String SUBSCRIPTION_STATUS = "subscriber/subscriptionStatus";
    public static final String DELETE_STORY = "story/deleteStory";
    public static final String COPY_STORY = "story/copyStory";
    public static final String REASSIGN_STORY = "story/reassignStoryContacts";
    public static final String MY_STORIES = "story/myStories";
    public static final String MY_COPIED_STORIES = "story/copiedStories";
    public static final String STORIES_ASSIGNED_BY_ME = "story/storiesAssignedByMe";
    public static final String STORIES_ASSIGNED_BY_USER = "story/storiesAssignedByUser";
    public static final String STORIES_ASSIGNED_TO_ME = "story/storiesAssignedToMe";

    public static final String UPLOAD_STORY = "video/UploadVideo";
    /**
     * This path uses a capital S, unlike the other story paths. Keep the exact casing, because
     * path matching depends on the server.
     */
    public static final String UPLOAD_CATEGORY_STORY = "Story/CreateCategoryStory";

    /**
     * Separate from BHUTAN_VERIFY and BHUTAN_RESEND below, which use different paths for the
     * verify and resend actions.
     */
    public static final String VERIFY = "subscriber/verifyotp";
    public static final String RESEND_OTP = "subscriber/resendOtp";
    public static final String CHANGE_PAYMENT_TYPE = "subscriber/changepaymentType";
    public static final String CURRENT_PAYMENT_TYPE = "subscriber/paymentType";
    public static final String PAYMENT_TYPES = "subscriber/paymentTypes";

    public static final String FAQS = "subscriber/faq";
    public static final String SET_DEFAULT = "story/setDefaultStory";
    public static final String TERMS_CONDITIONS = "subscriber/termsConditions";
    public static final String SUBSCRIBED_USERS = "subscriber/SubscribedUsers";
    public static final String SUBSCRIPTION_PLANS = "subscriber/Plans";

    public static final String SUBSCRIPTION = "subscriber/subscription";
    /**
     * The identity prefix marks the paths here and REFRESH_TOKEN as separate from the subscriber
     * routes.
     */
    public static final String VERIFY_TAC = "identity/tac/charge";
    public static final String OTP_EXPIRY_TIME = "subscriber/otpExpiry";
    public static final String IS_IN_REVIEW = "subscriber/appreview";
    public static final String FCM_TOKEN = "subscriber/fcmToken";

    public static final String REFRESH_TOKEN = "identity/refreshToken";

    public static final String VIDEO_CDR = "video/cdr";
    public static final String CALL_ANSWERED = "subscriber/callAnswered";
    public static final String ADD_CONTACTS = "contact/addContacts";
    public static final String DELETE_PROFILE_PIC = "subscriber/deleteProfile";
    public static final String BHUTAN_RESEND = "subscriber/resend";
    public static final String BHUTAN_VERIFY = "subscriber/verify";
    public static final String BHUTAN_UNSUBSCRIBE = "subscriber/unsubscribe";

}
