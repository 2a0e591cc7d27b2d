// Stand-in for Firebase's app registry (com.google.firebase.FirebaseApp): named apps, each with its
// options and its FirebaseMessaging.
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    private val messaging by lazy { FirebaseMessaging(this) }

    /** Only FirebaseMessaging is held. */
    fun <T> get(cls: Class<T>): T = cls.cast(messaging)

    fun delete() {
        apps.remove(this)
    }

    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        /** Rejects a [name] already in use, as Firebase does. */
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp {
            check(apps.none { it.name == name }) { "FirebaseApp name $name already exists!" }
            return FirebaseApp(name, options).also { apps += it }
        }
    }
}
