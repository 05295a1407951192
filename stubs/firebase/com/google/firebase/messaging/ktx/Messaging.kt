// Stand-in for firebase-messaging-ktx, which is not on the class path: provides only the
// Firebase.messaging extension the app uses, backed by the real FirebaseMessaging.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

/** The default [FirebaseMessaging] instance. */
val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
