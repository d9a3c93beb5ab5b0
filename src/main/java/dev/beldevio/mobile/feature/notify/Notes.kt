/*
 * Tracks whether the NoteTaker listener is connected, checks and opens the system screen that
 * grants notification access, and turns StatusBarNotification objects into RawNote values. Stored
 * notes come from one NotificationStore per file path, and merged combines the live notifications
 * from NoteTaker.instance with that stored book before deduping. openNote and dismissNote look up
 * a live notification by key on every call, so they report Gone when no instance is present or the
 * notification has been removed. Most platform calls are wrapped in runCatching, so failures
 * become empty lists, defaults or result objects rather than exceptions.
 */
package dev.beldevio.mobile.feature.notify

import android.app.Notification
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.StatusBarNotification
import dev.beldevio.mobile.agent.RawNote
import dev.beldevio.mobile.agent.componentSwitchOn
import dev.beldevio.mobile.agent.dedupeNotes
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.store.NotificationStore
import java.io.File

object Notes {
    private const val FILE_NAME = "notifications.json"

    private const val SETTING = "enabled_notification_listeners"

    private const val MAX_TEXT = 400

    /**
     * Keyed by absolute path so every Context of the app gets the same store instance; all access
     * synchronizes on this map.
     */
    private val stores = HashMap<String, NotificationStore>()

    fun storeOf(context: Context): NotificationStore = synchronized(stores) {
        // Uses applicationContext so the path is the same whichever Context calls.
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        stores.getOrPut(file.absolutePath) { NotificationStore(file) }
    }

    /**
     * Volatile so the listener callbacks and readers on other threads see the latest value; null
     * means not connected.
     */
    @Volatile
    var connectedSince: Long? = null
        private set

    fun isConnected(): Boolean = connectedSince != null

    fun onConnected() {
        // A second onConnected keeps the first timestamp and logs only once.
        if (connectedSince == null) {
            connectedSince = System.currentTimeMillis()
            FrameLog.note("通知监听已连上")
        }
    }

    fun onDisconnected() {
        if (connectedSince != null) {
            FrameLog.note("通知监听被系统松开（关了开关或被 ROM 杀）")
        }
        // Cleared unconditionally, so a repeated disconnect does nothing harmful.
        connectedSince = null
    }

    /**
     * Any failure reading the secure setting becomes null, which is handed to componentSwitchOn
     * with this package and NoteTaker's class name.
     */
    fun accessEnabled(context: Context): Boolean =
        componentSwitchOn(
            runCatching { Settings.Secure.getString(context.contentResolver, SETTING) }.getOrNull(),
            context.packageName,
            NoteTaker::class.java.name,
        )

    /**
     * skipped and unreadable are copied unchanged from the store's load outcome.
     */
    data class Book(
        val notes: List<RawNote>,
        val skipped: Int,
        val unreadable: Boolean,
    )

    fun readBook(context: Context): Book {
        val outcome = storeOf(context).load()
        return Book(outcome.notes, outcome.skipped, outcome.unreadable)
    }

    /**
     * Returns false when the store throws, as well as when the store itself returns false.
     */
    fun remember(context: Context, note: RawNote): Boolean = runCatching {
        storeOf(context).remember(note, System.currentTimeMillis())
    }.getOrDefault(false)

    fun activeNotes(context: Context): List<RawNote> {
        val app = NoteTaker.getInstance() ?: return emptyList()
        // If reading activeNotifications throws or yields null, an empty list is returned.
        val raw = runCatching { app.activeNotifications }.getOrNull() ?: return emptyList()
        return raw.mapNotNull { parse(it, context, live = true) }
    }

    fun merged(context: Context): Pair<List<RawNote>, Book> {
        val book = readBook(context)
        // Live notes come before stored ones in the list passed to dedupeNotes.
        return dedupeNotes(activeNotes(context) + book.notes) to book
    }

    fun parse(
        sbn: StatusBarNotification,
        context: Context,
        live: Boolean = false,
    ): RawNote? {
        val extras = sbn.notification?.extras ?: return null
        val pkg = sbn.packageName ?: return null

        val title = extras.getString(Notification.EXTRA_TITLE).orEmpty().trim()
        val plainText = extras.getString(Notification.EXTRA_TEXT).orEmpty().trim()
        val bigText = extras.getString(Notification.EXTRA_BIG_TEXT).orEmpty().trim()
        // Prefers the expanded text when plain text is empty or shorter; for example, 40
        // characters of plain text and 300 of big text yields the big text, and the chosen text is
        // then cut to 400 characters.
        val text =
            (if (bigText.isNotEmpty() && (plainText.isEmpty() ||
                        bigText.length > plainText.length)
            ) bigText else plainText).take(MAX_TEXT)

        // Without an explicit visibility the note counts as private, so only VISIBILITY_SECRET
        // sets hidden.
        val visibility = sbn.notification?.visibility
            ?: Notification.VISIBILITY_PRIVATE
        val flags = sbn.notification?.flags ?: 0
        // ongoing is true if either FLAG_ONGOING_EVENT or FLAG_NO_CLEAR is set, because the infix
        // and binds before the comparison.
        return RawNote(
            pkg = pkg,
            app = appLabel(pkg, context),
            title = title.take(MAX_TEXT),
            text = text,
            postedAt = sbn.postTime,
            ongoing = flags and Notification.FLAG_ONGOING_EVENT != 0 ||
                    flags and Notification.FLAG_NO_CLEAR != 0,
            hidden = visibility == Notification.VISIBILITY_SECRET,
            key = runCatching { sbn.key }.getOrNull().orEmpty(),
            live = live,
        )
    }

    /**
     * Falls back to the package name if the label lookup fails, for example when the package is
     * not found.
     */
    fun appLabel(pkg: String, context: Context): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    sealed interface Opened {
        data object Went: Opened
        data object NotFound: Opened
        data class Failed(val error: String) : Opened
    }

    fun openAccessSettings(context: Context): Opened {
        val app = context.applicationContext
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // ActivityNotFoundException becomes NotFound; any other failure reports only the
        // exception's class name.
        return runCatching { app.startActivity(intent) }
            .fold(
                onSuccess = { Opened.Went },
                onFailure = {
                    if (it is ActivityNotFoundException) Opened.NotFound
                    else Opened.Failed(it::class.java.simpleName)
                }
            )
    }

    private fun liveSbn(
        context: Context,
        key: String,
    ): Pair<NoteTaker, StatusBarNotification>? {
        if (key.isEmpty()) return null
        val instance = NoteTaker.getInstance() ?: return null
        val sbn = runCatching {
            // A notification whose key cannot be read is treated as a non-match, so the search
            // goes on instead of failing.
            instance.activeNotifications?.firstOrNull { note ->
                val noteKey = runCatching { note.key }.getOrNull()
                noteKey == key
            }
        }.getOrNull() ?: return null
        return instance to sbn
    }

    /**
     * Did means the platform call returned without throwing.
     */
    sealed interface Act {
        data object Did: Act

        data object Gone: Act

        data object NoIntent: Act

        data class Blocked(val error: String) : Act
    }

    fun openNote(context: Context, key: String): Act {
        // Gone covers both a missing listener instance and a notification that is no longer
        // active.
        val sbn = liveSbn(context, key) ?: return Act.Gone
        val intent = sbn.second.notification?.contentIntent
            ?: return Act.NoIntent
        // Sends the content PendingIntent with code 0 and no fill-in intent; any exception is
        // logged and returned as Blocked.
        return runCatching { intent.send(context, 0, null) }
            .fold(
                onSuccess = { Act.Did },
                onFailure = {
                    val error = it::class.java.simpleName
                    FrameLog.note("递通知那一下没成：$error")
                    Act.Blocked(error)
                }
            )
    }

    fun dismissNote(context: Context, key: String): Act {
        val sbn = liveSbn(context, key) ?: return Act.Gone
        val app = sbn.first

        // Cancels through the same NoteTaker instance that found the notification, using the
        // requested key.
        return runCatching { app.cancelNotification(key) }
            .fold(
                onSuccess = { Act.Did },
                onFailure = {
                    val e = it::class.java.simpleName
                    FrameLog.note("划掉通知没成：$e")
                    Act.Blocked(e)
                }
            )
    }
}
