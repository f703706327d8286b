// Stand-in for tamir7 Contacts (not served here): entry point; remembers the context whose
// ContentResolver the queries read ContactsContract through.
package com.github.tamir7.contacts;

import android.content.Context;

public class Contacts {

    private static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Query getQuery() {
        return new Query(context);
    }
}
