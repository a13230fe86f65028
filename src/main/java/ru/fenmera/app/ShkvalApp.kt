/*
 * Publishes the Application object through a static field assigned when onCreate runs.
 */
package ru.fenmera.app

import android.app.Application

class ShkvalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ShkvalApp
            private set
    }
}
