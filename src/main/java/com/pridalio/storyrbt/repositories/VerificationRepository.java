/*
 * Drives phone-number verification against the server: verifying a code, asking how long the
 * current one-time code stays valid, resending it, a tacVerify step, and a bhutanVerify and
 * bhutanResend pair with String results. Each public action enqueues one Retrofit call and posts
 * one result to its own LiveData, which callers observe through the matching getter. All six
 * callbacks classify replies the same way. HTTP 500 or a transport failure yields an object
 * stamped 500, and a reply with a body is stamped 200. Any other reply is replaced by the server's
 * error JSON parsed with Gson, or by a 500 if that parse fails. Transport failures also open a
 * dialog on the current activity.
 */
package com.pridalio.storyrbt.repositories;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.network.ApiClient;
import com.pridalio.storyrbt.network.SOService;
import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.TimeRemaining;
import com.pridalio.storyrbt.pojo.User;
import com.pridalio.storyrbt.ui.App;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerificationRepository {

    /**
     * One LiveData per call; each is written only by its own method's callbacks via postValue, so
     * a resend result can never be mistaken for a verify result.
     */
    private MutableLiveData<ResponseObject<User>> verifyResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> resendOtpResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<TimeRemaining>> timeRemainingResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<DisplayMessage>> tacVerifyResponseLiveData = new MutableLiveData<>();
    /**
     * The two bhutan calls carry a plain String payload rather than a typed object.
     */
    private MutableLiveData<ResponseObject<String>> bhutanVerificationResponseLiveData = new MutableLiveData<>();
    private MutableLiveData<ResponseObject<String>> bhutanResendLiveData = new MutableLiveData<>();

    private SOService service = ApiClient.getClient().create(SOService.class);


    /**
     * Sends the prepared request body; observers branch on the posted status: 200 with the
     * server's User object, 500 for a server or network failure, or whatever status the parsed
     * error JSON carries.
     */
    public void verify(RequestBody verifyRequest){
        Call<ResponseObject<User>> call = service.verificationRequest(verifyRequest);
        call.enqueue(new Callback<ResponseObject<User>>() {
            @Override
            public void onResponse(Call<ResponseObject<User>> call, Response<ResponseObject<User>> response) {
                // 500 is checked first, so a 500 reply never reaches the error body parsing below.
                if(response.code() == 500)
                {
                    ResponseObject<User> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    verifyResponseLiveData.postValue(responseObject);
                }else {
                    // Retrofit fills body() only for 2xx replies, so a non-null body here means
                    // success.
                    if(response.body() != null){ // In case of success
                        response.body().setStatusCode(200);
                        verifyResponseLiveData.postValue(response.body());
                    }else{
                        // Reached for non-2xx codes other than 500, for example 400 or 401; the
                        // error body is read as text and parsed, so fields supplied by the server
                        // reach the observer.
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<User> mError = null;
                        try {
                            // string() consumes the OkHttp error body, which can be read only
                            // once.
                            String s = response.errorBody().string();
                            // Parsed against the raw ResponseObject class, so the User type
                            // argument is not applied to the payload; nothing here sets the status
                            // code, so the posted object keeps whatever the JSON holds.
                            mError = gson.fromJson(s,ResponseObject.class);
                            verifyResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<User> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            verifyResponseLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<User>> call, Throwable t) {
                // Transport failures reuse status 500; for the user, the dialog below is what
                // separates a timeout from other failures.
                ResponseObject<User> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                verifyResponseLiveData.postValue(responseObject);

                // The result is already posted before the dialog opens, so observers are not held
                // up by it.
                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<User>> verifyLiveData(){
        return verifyResponseLiveData;
    }

    /**
     * Asks the server how long the one-time code for phoneNumber remains valid, using the same
     * status classification as verify.
     */
    public void timeRemaining(String phoneNumber) {
        Call<ResponseObject<TimeRemaining>> call = service.otpExpiryTimeRequest(phoneNumber);
        call.enqueue(new Callback<ResponseObject<TimeRemaining>>() {
            @Override
            public void onResponse(Call<ResponseObject<TimeRemaining>> call, Response<ResponseObject<TimeRemaining>> response) {
                // Like verify, a 500 reply is answered with a locally built object rather than
                // anything the server sent.
                if(response.code() == 500)
                {
                    ResponseObject<TimeRemaining> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    timeRemainingResponseLiveData.postValue(responseObject);
                }else {
                    // A 2xx reply carries the TimeRemaining payload, stamped 200 for observers.
                    if(response.body() != null){ // In case of success
                        response.body().setStatusCode(200);
                        timeRemainingResponseLiveData.postValue(response.body());
                    }else{
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<TimeRemaining> mError = null;
                        try {
                            String s = response.errorBody().string();
                            // For example, a 404 carrying a JSON error object posts that object
                            // with its own status; a body that fails to parse lands in the catch
                            // and becomes a 500.
                            mError = gson.fromJson(s,ResponseObject.class);
                            timeRemainingResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<TimeRemaining> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            timeRemainingResponseLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<TimeRemaining>> call, Throwable t) {
                // A network failure while asking for the remaining time is posted as 500, the same
                // as a server error.
                ResponseObject<TimeRemaining> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                timeRemainingResponseLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<TimeRemaining>> timeRemainingLiveData(){
        return timeRemainingResponseLiveData;
    }

    /**
     * Requests a new one-time code for phoneNumber; same outcome rules as verify, with a
     * DisplayMessage payload posted to resendOtpResponseLiveData.
     */
    public void resendOtp(String phoneNumber) {
        Call<ResponseObject<DisplayMessage>> call = service.resendOTPRequest(phoneNumber);
        call.enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                // The resend is treated as failed on 500 without reading the reply.
                if(response.code() == 500)
                {
                    ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    resendOtpResponseLiveData.postValue(responseObject);
                }else {
                    if(response.body() != null){ // In case of success
                        // The server's DisplayMessage reply is forwarded as is, only with status
                        // 200 added.
                        response.body().setStatusCode(200);
                        resendOtpResponseLiveData.postValue(response.body());
                    }else{
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<DisplayMessage> mError = null;
                        try {
                            String s = response.errorBody().string();
                            // As in verify, the parsed error is posted unchanged, with the status
                            // code the JSON carries.
                            mError = gson.fromJson(s,ResponseObject.class);
                            resendOtpResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            resendOtpResponseLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // Transport failures post 500 here too, then show the matching dialog.
                ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                resendOtpResponseLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> resendOtpLiveData(){
        return resendOtpResponseLiveData;
    }

    /**
     * Sends the prepared request body and posts a DisplayMessage result under the same outcome
     * rules as verify.
     */
    public void tacVerify(RequestBody otpRequest) {
        Call<ResponseObject<DisplayMessage>> call = service.tacVerificationRequest(otpRequest);
        call.enqueue(new Callback<ResponseObject<DisplayMessage>>() {
            @Override
            public void onResponse(Call<ResponseObject<DisplayMessage>> call, Response<ResponseObject<DisplayMessage>> response) {
                // A server 500 is turned into a local 500 object before any body handling.
                if(response.code() == 500)
                {
                    ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    tacVerifyResponseLiveData.postValue(responseObject);
                }else {
                    if(response.body() != null){ // In case of success
                        // A 2xx reply is the success case and is stamped 200 before posting.
                        response.body().setStatusCode(200);
                        tacVerifyResponseLiveData.postValue(response.body());
                    }else{
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<DisplayMessage> mError = null;
                        try {
                            String s = response.errorBody().string();
                            // The parsed error replaces the typed result; if parsing throws,
                            // a 500 is posted for this call.
                            mError = gson.fromJson(s,ResponseObject.class);
                            tacVerifyResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            tacVerifyResponseLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<DisplayMessage>> call, Throwable t) {
                // A timeout or other transport failure posts 500 before the dialog is shown.
                ResponseObject<DisplayMessage> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                tacVerifyResponseLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<DisplayMessage>> tacVerifyLiveData(){
        return tacVerifyResponseLiveData;
    }

    /**
     * Same flow as verify, but the success payload is a plain String; results go to
     * bhutanVerificationResponseLiveData.
     */
    public void bhutanVerify(RequestBody verifyRequest) {
        Call<ResponseObject<String>> call = service.bhutanVerificationRequest(verifyRequest);
        call.enqueue(new Callback<ResponseObject<String>>() {
            @Override
            public void onResponse(Call<ResponseObject<String>> call, Response<ResponseObject<String>> response) {
                // 500 is checked before the body, matching the other verification calls.
                if(response.code() == 500)
                {
                    ResponseObject<String> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    bhutanVerificationResponseLiveData.postValue(responseObject);
                }else {
                    if(response.body() != null){ // In case of success
                        // Status 200 is set on the server object itself before it is posted.
                        response.body().setStatusCode(200);
                        bhutanVerificationResponseLiveData.postValue(response.body());
                    }else{
                        // Error replies other than 500 are parsed from JSON into a raw
                        // ResponseObject, as in verify.
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<String> mError = null;
                        try {
                            String s = response.errorBody().string();
                            mError = gson.fromJson(s,ResponseObject.class);
                            bhutanVerificationResponseLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<String> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            bhutanVerificationResponseLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<String>> call, Throwable t) {
                // A failure before any reply arrives posts 500, then chooses the dialog by
                // throwable type.
                ResponseObject<String> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                bhutanVerificationResponseLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    public LiveData<ResponseObject<String>> bhutanVerifyLiveData(){
        return bhutanVerificationResponseLiveData;
    }


    /**
     * The parameter is named verifyRequest but is passed straight to the resend endpoint; results
     * go to bhutanResendLiveData.
     */
    public void bhutanResend(RequestBody verifyRequest) {
        Call<ResponseObject<String>> call = service.bhutanResendRequest(verifyRequest);
        call.enqueue(new Callback<ResponseObject<String>>() {
            @Override
            public void onResponse(Call<ResponseObject<String>> call, Response<ResponseObject<String>> response) {
                // Handled exactly like bhutanVerify's 500 case, but posted to the resend holder.
                if(response.code() == 500)
                {
                    ResponseObject<String> responseObject = new ResponseObject<>();
                    responseObject.setStatusCode(500);
                    bhutanResendLiveData.postValue(responseObject);
                }else {
                    if(response.body() != null){ // In case of success
                        // A 2xx reply carries the String payload and is stamped 200.
                        response.body().setStatusCode(200);
                        bhutanResendLiveData.postValue(response.body());
                    }else{
                        Gson gson = new GsonBuilder().create();
                        ResponseObject<String> mError = null;
                        try {
                            String s = response.errorBody().string();
                            mError = gson.fromJson(s,ResponseObject.class);
                            // A parse failure here posts a 500, so callers waiting on this
                            // resend still get a value.
                            bhutanResendLiveData.postValue(mError);
                        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
                            e.printStackTrace();
                            ResponseObject<String> responseObject = new ResponseObject<>();
                            responseObject.setStatusCode(500);
                            bhutanResendLiveData.postValue(responseObject);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseObject<String>> call, Throwable t) {
                // A transport failure on resend is reported as 500 to the resend observers only.
                ResponseObject<String> responseObject = new ResponseObject<>();
                responseObject.setStatusCode(500);
                bhutanResendLiveData.postValue(responseObject);

                if(t instanceof SocketTimeoutException)
                    Utils.showConnectionTimeOutDialog(App.getInstance().getCurrentActivity());
                else
                    Utils.showServerErrorDialog(App.getInstance().getCurrentActivity());
            }
        });
    }

    /**
     * Returns the field of the same name; Java keeps fields and methods in separate namespaces, so
     * the shared name compiles.
     */
    public LiveData<ResponseObject<String>> bhutanResendLiveData(){
        return bhutanResendLiveData;
    }
}
