/*
 * Builds the full list of on-device tools and creates new instances on every call. Every tool gets
 * the application context instead of the caller's context, so no tool holds on to an activity or
 * service. The permission broker goes only to the calendar and contact tools. The vault broker
 * goes only to the listing, reading, finding and opening file tools.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.VaultBroker

/**
 * The on-device tools, each built on the application context.
 */
fun localTools(
    context: Context,
    permissions: PermissionBroker,
    vault: VaultBroker,
): List<LocalTool> = with(context.applicationContext) {
    // Nothing here removes duplicates. Adding a tool means adding its constructor call to this
    // list, with whichever brokers that tool needs.
    listOf(
        ClipboardRead(this),
        ClipboardWrite(this),
        DeviceStatus(this),
        NotesRecent(this),
        NotificationsOpen(this),
        NotificationsDismiss(this),
        FilesList(this, vault),
        FilesRead(this, vault),
        FilesFind(this, vault),
        FilesOpen(this, vault),
        FilesWrite(this),
        ArtifactRead(this),
        FilesEdit(this),
        ShortcutPin(this),
        RemindersAdd(this),
        RemindersList(this),
        RemindersCancel(this),
        RulesList(this),
        RulesAdd(this),
        CalendarAdd(this, permissions),
        CalendarRead(this, permissions),
        CalendarUpdate(this, permissions),
        CalendarDelete(this, permissions),
        WebSearch(this),
        WebFetch(this),
        AlarmSet(this),
        TimerStart(this),
        ContactFind(this, permissions),
        ContactAdd(this, permissions),
        DialNumber(this),
        ShareOut(this),
        SmsDraft(this),
        EmailDraft(this),
        AppOpen(this),
        VolumeSet(this),
        BrightnessSet(this),
        TorchSet(this),
        DndSet(this),
        SpeakOut(this),
        ScreenRead(this),
        ScreenTap(this),
        ScreenType(this),
        ScreenAct(this),
        ScreenWait(this),
    )
}
