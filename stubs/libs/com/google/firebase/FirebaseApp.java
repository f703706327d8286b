// Stand-in for Firebase core (not served here): the app only declares a FirebaseApp field.
package com.google.firebase;

public class FirebaseApp {
}
