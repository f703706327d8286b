/*
 * Adds headers to each outgoing request based on its path relative to the client's base URL, sends
 * it, then acts on the status code before handing the response back. Header values are read from
 * AppPreferences on every call. A 401 can trigger a synchronous token refresh through SOService,
 * after which the request is resent once if a token is stored. The fields retriesCount and
 * isRefreshing live on the interceptor instance, so they carry over between calls. A 400, a 403 or
 * any other code leads to an error dialog or a redirect to the register screen on the current
 * activity.
 */
package com.pridalio.storyrbt.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.pojo.ErrorResponseObject;
import com.pridalio.storyrbt.pojo.RefreshToken;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.ui.App;
import com.pridalio.storyrbt.ui.activities.CallActivity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

class RetrofitInterceptor implements Interceptor {

  /**
   * Counts refresh attempts that did not return 200. It is reset to 0 by a successful refresh or
   * when the redirect at exactly 3 is taken, and once it reaches 3 no further refresh is tried.
   */
  int retriesCount = 0;
  /**
   * Set while a 401 is being handled. A 401 that arrives while it is true skips refresh and retry,
   * and its response is returned unchanged.
   */
  boolean isRefreshing = false;
  private Gson gson;

  @Override
  public Response intercept(Chain chain) throws IOException {

    AppPreferences appPreferences = new AppPreferences(App.getContext());

    Request request = chain.request();

    Request.Builder modifiedRequest = request.newBuilder();

    String token = appPreferences.getString("token");

    String deviceId = appPreferences.getString("deviceId");

    // Falls back to "1.09" when no version name is stored. The app-version header is added to
    // every request, whichever branch below runs.
    String appVersion = appPreferences.getString("versionName") == null ? "1.09" : appPreferences.getString("versionName");

    boolean showErrorDialog = true;

    // The path is the full URL with the base URL text removed, so any query string stays on it. A
    // GET with @Query parameters, such as subscriber/isRegistered?phoneNumber=..., is compared as
    // that whole string.
    String requestPath = request.url().toString().replace(ApiClient.getClient().baseUrl().toString(), "");

    modifiedRequest.addHeader("app-version", appVersion);

    // These three exact paths get only a language header and no Authorization. The
    // literal.contains(path) tests further down are true when the path equals the literal or is
    // any substring of it; for example, "subscriber" would also match "subscriber/appreview".
    if (requestPath.equals("subscriber/Register") || requestPath.equals("subscriber/verifyotp") || requestPath.equals("subscriber/termsConditions")) {
      modifiedRequest.addHeader("Accept-Language", appPreferences.getLanguageAbbrv());
    } else if ("subscriber/appreview".contains(requestPath)) {
      //Only the app version header is sent
    } else if ("identity/refreshToken".contains(requestPath)) {
      // The refresh call carries the stored refresh token together with the current access token
      // as a bearer value. A missing access token is sent as "Bearer ".
      modifiedRequest.addHeader("refresh-token", appPreferences.getString("refreshToken"))
        .addHeader("Authorization", "Bearer " + (token != null ? token : ""));
    } else {
      // Every other path gets bearer auth, the app instance id and the language. A missing token
      // or id is sent as an empty string.
      modifiedRequest.addHeader("Authorization", "Bearer " + (token != null ? token : ""))
        .addHeader("appInstanceId", deviceId != null ? deviceId : "")
        .addHeader("Accept-Language", appPreferences.getLanguageAbbrv());
    }

    //API to which the error dialog should not be shown in case of 400 or other errors
    if ("story/storiesAssignedByUser".contains(requestPath) || "subscriber/appreview".contains(requestPath) || "contact/addContacts".contains(requestPath) || "video/cdr".contains(requestPath) || requestPath.equals("subscriber/paymentTypes")) {
      // For these paths the 400 body dialog and the generic server dialog are skipped. The 401 and
      // 403 handling does not read this flag.
      showErrorDialog = false;
    }

    Response response = chain.proceed(modifiedRequest.build());

    switch (response.code()) {
      case 200:
        break;

      case 400:
        // A 400 from the refresh endpoint itself is handled as a failed session. The user is sent
        // to registration unless a call screen is in front.
        if ("identity/refreshToken".contains(requestPath)) {
          if (!(App.getInstance().getCurrentActivity() instanceof CallActivity)) {
            Utils.redirectToRegisterScreen(App.getInstance().getCurrentActivity(), true);
          }
        } else if (showErrorDialog) {
          gson = new Gson();
          // getErrorObject reads a copy of the buffered body, so the caller can still consume the
          // body afterwards. The dialog appears only if the body parsed into an object with data.
          ErrorResponseObject errorResponseObject = getErrorObject(response.body());
          if (errorResponseObject != null && errorResponseObject.getData() != null) {
            Utils.showErrorDialog(
                App.getInstance().getCurrentActivity(),
                errorResponseObject.getData().getTitle() != null ? errorResponseObject.getData().getTitle() : "Error",
                errorResponseObject.getData().getMessage() != null ? errorResponseObject.getData().getMessage() : "Unknown"
            );
          }
        }
        break;

      case 401:
        if (!isRefreshing) {
          // Loops until a retry is returned, no token is stored or three refresh attempts have been used.
          while (true) {
            // Each path through the loop body ends in a return or a break, so it runs at most once
            // per intercepted call. The retry limit therefore works across calls through
            // retriesCount. For example, with retriesCount at 2 and a refresh returning 500, the
            // count becomes 3 and the request is still retried with the stored token. The next 401
            // finds 3, skips the refresh and leads to the redirect below.
            if (retriesCount < 3) {
              // Holding the lock on the object returned by ApiClient.getClient() makes threads
              // that receive that same object refresh one at a time. A later thread then sees the
              // new token and skips its own refresh.
              synchronized (ApiClient.getClient()) {
                String latestToken = appPreferences.getString("token");

                isRefreshing = true;

                // If another call already stored a new token, latestToken differs from the token
                // sent, no refresh is made and the request is simply resent with the newer token.
                if (latestToken != null && latestToken.equals(token)) {
                  //Refresh only if the token has not been replaced since this request was sent
                  retriesCount++;

                  SOService service = ApiClient.getClient().create(SOService.class);

                  // execute() blocks this thread until the refresh call completes. A non-200 reply
                  // leaves the stored tokens unchanged and the attempt counted.
                  retrofit2.Response<ResponseObject<RefreshToken>> refreshTokenResponse = service.refreshTokenRequest().execute();

                  if (refreshTokenResponse.code() == 200) {
                    //Store the new tokens
                    retriesCount = 0;

                    ResponseObject<RefreshToken> refreshTokenResponseObject = refreshTokenResponse.body();

                    // Each token is stored only when present, so a reply carrying only one of them
                    // keeps the other stored value.
                    if (refreshTokenResponseObject.getData().getAccessToken() != null) {
                      appPreferences.putString("token", refreshTokenResponseObject.getData().getAccessToken());
                    }

                    if (refreshTokenResponseObject.getData().getRefreshToken() != null) {
                      appPreferences.putString("refreshToken", refreshTokenResponseObject.getData().getRefreshToken());
                    }

                  }

                  isRefreshing = false;

                }

                // The retry runs whenever a token is stored, whether or not a refresh was made or
                // succeeded. The old response is closed first to release its connection.
                if (appPreferences.getString("token") != null) {
                  response.close();

                  // header() replaces each header added earlier, so none appears twice on the
                  // retried request.
                  Request updatedRequest = modifiedRequest
                      .removeHeader("Authorization")
                      .header("app-version", appVersion)
                      .header("Authorization", "Bearer " + (appPreferences.getString("token") != null ? appPreferences.getString("token") : ""))
                      .header("appInstanceId", deviceId == null ? "" : deviceId).header("Accept-Language", appPreferences.getLanguageAbbrv())
                      .build();

                  isRefreshing = false;

                  // chain.proceed sends the request on to the rest of the chain, not back into
                  // this interceptor. A second 401 on the retry is therefore returned to the
                  // caller without further handling.
                  return chain.proceed(updatedRequest);

                } else {
                  // With no token stored there is nothing to refresh or retry with.
                  isRefreshing = false;
                  break;
                }
              }

            } else {
              break;
            }
          }

          // The redirect happens only after the attempt count is used up. At exactly 3 the count
          // is reset, so a later session can refresh again.
          if (!(App.getInstance().getCurrentActivity() instanceof CallActivity)) {
            if (retriesCount == 3) {
              retriesCount = 0;
              Utils.redirectToRegisterScreen(App.getInstance().getCurrentActivity(), true);
            } else if (retriesCount > 3) {
              Utils.redirectToRegisterScreen(App.getInstance().getCurrentActivity(), true);
            }
          }
        }
        break;

      case 403:
        // A 403 sends the user to registration unless a call screen is in front, regardless of
        // path.
        if (!(App.getInstance().getCurrentActivity() instanceof CallActivity)) {
          Utils.redirectToRegisterScreen(App.getInstance().getCurrentActivity(), true);
        }
        break;

      default:
        // Any code not listed above reaches this branch, including other 2xx codes such as 201.
        if (showErrorDialog) {
          Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
        }
        break;
    }


    // Outside the retry path, the response from the first proceed is returned, and its body has
    // not been consumed.
    return response;
  }

  /**
   * Parses a 400 body into ErrorResponseObject. It returns null for a missing or empty body, and
   * also when a read or JSON error is caught and its stack trace printed.
   */
  private ErrorResponseObject getErrorObject(ResponseBody responseBody) {
    ErrorResponseObject errorResponseObject = null;
    if (responseBody != null) {
      try {
        BufferedSource source = responseBody.source();
        if (source != null) {
          source.request(Long.MAX_VALUE); // Buffer the entire body.
          Buffer buffer = source.buffer();

          Charset charset = StandardCharsets.UTF_8;
          MediaType contentType = responseBody.contentType();
          if (contentType != null) {
            // The charset named in Content-Type is used, with UTF-8 when none is given.
            charset = contentType.charset(StandardCharsets.UTF_8);
          }

          // Reading from a clone leaves the buffered bytes in place, so the response body can
          // still be read in full afterwards.
          String responseString = buffer.clone().readString(charset);

          if (!TextUtils.isEmpty(responseString))
            errorResponseObject = new GsonBuilder().create().fromJson(responseString, ErrorResponseObject.class);
        }
      } catch (IOException | IllegalStateException | JsonSyntaxException e) {
        e.printStackTrace();
      }
    }

    return errorResponseObject;
  }

}
