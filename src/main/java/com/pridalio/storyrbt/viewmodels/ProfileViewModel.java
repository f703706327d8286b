/*
 * Handles profile edits through a repository. updateUser sends a multipart file part together with
 * first name, last name and email, and deleteProfilePic sends a request with no arguments. Each
 * result is read from its own LiveData. init creates the repository and captures both LiveData
 * objects, and it must run before any other call.
 */
package com.pridalio.storyrbt.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.pridalio.storyrbt.pojo.DisplayMessage;
import com.pridalio.storyrbt.pojo.ResponseObject;
import com.pridalio.storyrbt.pojo.Subscribers;
import com.pridalio.storyrbt.repositories.ProfileRepository;

import okhttp3.MultipartBody;

public class ProfileViewModel extends AndroidViewModel {

    private ProfileRepository profileRepository;

    private LiveData<ResponseObject<Subscribers>> updateUserResponseLiveData;

    private LiveData<ResponseObject<DisplayMessage>> deleteProfilePicResponseLiveData;

    public ProfileViewModel(@NonNull Application application) {
        super(application);
    }

    public void init() {

        profileRepository = new ProfileRepository();
        deleteProfilePicResponseLiveData = profileRepository.deleteProfilePicLiveData();
        // The update-user result is the LiveData the repository names uploadImageLiveData, which
        // carries a Subscribers response.
        updateUserResponseLiveData = profileRepository.uploadImageLiveData();

    }

    public void updateUser(MultipartBody.Part fileToUpload, String firstName, String lastName, String email) {

        profileRepository.updateUserRequest(fileToUpload, firstName, lastName, email);

    }

    public LiveData<ResponseObject<Subscribers>> getUpdateUserLiveData() {

        return updateUserResponseLiveData;

    }

    public void deleteProfilePic() {

        profileRepository.deleteProfilePicRequest();

    }

    public LiveData<ResponseObject<DisplayMessage>> deleteProfilePicLiveData() {

        return deleteProfilePicResponseLiveData;

    }

}
