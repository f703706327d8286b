// Stand-in for tamir7 Contacts Query (not served here): reads contacts (name, photo uri) and their phone
// numbers from ContactsContract through the ContentResolver.
package com.github.tamir7.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers only the hasPhoneNumber filter and fills only name, photo uri and numbers, unlike
 * tamir7's Query, which also takes include and where clauses.
 */
public class Query {

    private final Context context;
    private boolean hasPhoneNumber;

    Query(Context context) {
        this.context = context;
    }

    public Query hasPhoneNumber() {
        hasPhoneNumber = true;
        return this;
    }

    public List<Contact> find() {
        ContentResolver resolver = context.getContentResolver();
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI};
        try (Cursor cursor = hasPhoneNumber
                ? resolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[]{"1"}, null)
                : resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                contacts.put(cursor.getLong(0), new Contact(cursor.getString(1), cursor.getString(2)));
            }
        }
        String[] phoneProjection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection,
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getLong(0));
                if (contact != null && cursor.getString(1) != null) {
                    contact.getPhoneNumbers().add(new PhoneNumber(cursor.getString(1)));
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
