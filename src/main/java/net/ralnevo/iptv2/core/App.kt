/*
 * Sets up process-wide state when the application starts. It exposes the Application instance
 * through the companion object and installs a Timber tree that prefixes each tag with the thread
 * id. It then configures Realm and opens a default instance to create the auto-increment entity.
 */
package net.ralnevo.iptv2.core

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import net.ralnevo.iptv2.data.helper.createAutoIncrementEntityIfNotExist
import timber.log.Timber

class App : Application() {

    companion object {
        lateinit var instance : App
        fun get(): App { return instance }
    }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so App.get() throws until this assignment has run.
        App.instance = this
        Timber.plant(ThreadedDebugTree())

        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
        val realm = Realm.getDefaultInstance()
        realm.createAutoIncrementEntityIfNotExist()
    }

    // Prefixes each log tag with the id of the logging thread
    class ThreadedDebugTree : Timber.DebugTree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            val thread = Thread.currentThread()
            super.log(priority, "[${thread.id}] == $tag", message, t)
        }

    }
}
