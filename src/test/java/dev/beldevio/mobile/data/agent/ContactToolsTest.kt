package dev.beldevio.mobile.data.agent

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Application
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.stubs.providers.ContactsStub
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContactToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val broker = PermissionBroker()
    private val kit = ToolKit(listOf(ContactAdd(app, broker), ContactFind(app, broker)))

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsStub::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
    }

    @Test
    fun addedContactIsFoundByName() {
        val add = kit.call("contact_add", """{"name":"张三","number":"+86 138 0013 8000"}""")
        assertTrue(add.content, add is ToolResult.Done)
        val find = kit.call("contact_find", """{"name":"张三"}""")
        assertTrue(find.content, find is ToolResult.Done && "+8613800138000" in find.content)
    }

    @Test
    fun twoPeopleOfOneNameAreHandedBackNotPicked() {
        kit.call("contact_add", """{"name":"李四","number":"13800138000"}""")
        kit.call("contact_add", """{"name":"李四","number":"13900139000"}""")
        val find = kit.call("contact_find", """{"name":"李四"}""")
        assertTrue(find.content, find is ToolResult.Failed && "手机 8000" in find.content && "手机 9000" in find.content)
    }

    @Test
    fun anEmptyBookIsToldApartFromAMiss() {
        val find = kit.call("contact_find", """{"name":"王五"}""")
        assertTrue(find.content, find is ToolResult.Done && "还没存任何带号码的人" in find.content)
    }

    @Test
    fun deniedPermissionsAreRejectedAsWorded() {
        shadowOf(app).denyPermissions(READ_CONTACTS, WRITE_CONTACTS)
        broker.answerNext(false)
        val find = kit.call("contact_find", """{"name":"张三"}""")
        assertTrue(find.content, find is ToolResult.Rejected && find.content.startsWith("用户没给读取通讯录的权限"))
        broker.answerNext(false)
        val add = kit.call("contact_add", """{"name":"张三","number":"13800138000"}""")
        assertTrue(add.content, add is ToolResult.Rejected && add.content.startsWith("用户没给写通讯录的权限"))
    }
}
