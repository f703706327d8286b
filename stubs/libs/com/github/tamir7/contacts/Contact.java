// Stand-in for tamir7 Contacts Contact (not served here): one phone-book contact.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Only name, photo uri and numbers; tamir7's Contact holds more.
 */
public class Contact {

    private final String displayName;
    private final String photoUri;
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    Contact(String displayName, String photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
