/*
 * Drives the cloud account screen through one immutable AccountUiState held in a StateFlow: the
 * user loads an image captcha, requests an email code with its answer, then logs in with the code,
 * after which subscription quota and usage balance are fetched. Every action copies the current
 * state, and busy flags (captchaBusy, sending, loggingIn, profileLoading) drop repeat calls while
 * a request is running. A collector on CloudAccount's session flow keeps loggedIn and the email in
 * sync and wipes per-account data when the session turns null. The send cooldown is recomputed
 * every second from an absolute timestamp by one cancellable job.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.beldevio.mobile.data.cloud.CloudAccount
import dev.beldevio.mobile.data.cloud.cooldownLeftMs
import dev.beldevio.mobile.data.cloud.codeLooksOk
import dev.beldevio.mobile.data.cloud.emailLooksOk
import dev.beldevio.mobile.domain.model.AuthCall

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 云账户页 ViewModel：邮箱→验证码→登录；登录后拉剩余配额 / 对话余额。
 * 不持有任何密码——邮箱登录走验证码链路。
 */
class AccountViewModel(
    private val cloud: CloudAccount,
    private val deviceName: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AccountUiState(deviceName = deviceName))
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    /**
     * Holds the single running countdown loop, so a new cooldown can cancel the old one before it
     * starts.
     */
    private var cooldownJob: Job? = null
    /**
     * Wall-clock time the cooldown counts from; a server retry hint can also set it.
     */
    private var lastSentMs: Long = 0L

    init {
        viewModelScope.launch {
            // 先恢复会话；恢复出了会话再拉一次配额，最后把 restoring 清掉
            cloud.restore()
            if (cloud.state.value != null) refreshProfile()
            // Runs whether or not restore produced a session, so the screen never stays in its
            // restoring state.
            _state.value = _state.value.copy(restoring = false)
        }
        // 跟着 CloudAccount 的登录态走；会话为 null 时清掉上个账号留下的配额、验证码和草稿
        viewModelScope.launch {
            cloud.state.collect { s ->
                _state.value = _state.value.copy(
                    loggedIn = s != null,
                    email = s?.email.orEmpty(),
                    // 登出时清掉本机缓存的剩余量
                    subscription = if (s == null) null else _state.value.subscription,
                    usage = if (s == null) null else _state.value.usage,
                    logoutArmed = s != null && _state.value.logoutArmed,   // 登出后回到"未确认"态
                    codeSent = s != null && _state.value.codeSent,   // 未登录时清掉"已发出验证码"
                    codeDraft = if (s == null) "" else _state.value.codeDraft,   // 登出时清掉验证码草稿
                    captcha = if (s == null) null else _state.value.captcha,   // 登出时清掉图形验证码
                    captchaAnswer = if (s == null) "" else _state.value.captchaAnswer,
                )
            }
        }
    }

    fun onEmailChange(v: String) {
        _state.value = _state.value.copy(emailDraft = v)
    }
    // 验证码只收数字，6 位封顶
    fun onCodeChange(v: String) {
        // For example, "12a3-45678" becomes "123456".
        _state.value = _state.value.copy(codeDraft = v.filter(Char::isDigit).take(6))
    }
    // 图形验证码答案；换图时会清空
    fun onCaptchaAnswerChange(v: String) {
        _state.value = _state.value.copy(captchaAnswer = v)
    }

    fun loadCaptcha() {
        // Drops the call while a captcha fetch is already in flight, so two responses never race
        // to overwrite each other.
        if (_state.value.captchaBusy) return
        _state.value = _state.value.copy(captchaBusy = true)
        viewModelScope.launch {
            when (val r = cloud.captcha()) {
                is AuthCall.Ok -> _state.value =
                    _state.value.copy(captchaBusy = false, captcha = r.value, captchaAnswer = "")
                is AuthCall.Failed -> _state.value =
                    _state.value.copy(captchaBusy = false, note = r.error.message)
            }
        }
    }

    /** 发验证码：没有图形验证码时不发；先查邮箱格式和图形验证码答案，发出后开始冷却，失败时按服务端返回处理。 */
    fun requestCode() {
        val s = _state.value
        // Without a loaded captcha there is no id to send, so the call does nothing.
        val cap = s.captcha ?: return
        if (s.sending || s.cooldownLeftSec > 0) return
        // 格式不对在本机拦下
        if (!emailLooksOk(s.emailDraft)) {
            _state.value = s.copy(note = "邮箱看着没写对，检查一下再发")
            return
        }
        // 图形验证码没填——同样本机拦下，省一次请求
        if (s.captchaAnswer.isBlank()) {
            _state.value = s.copy(note = "先把图里那 4 位字符填上")
            return
        }
        _state.value = s.copy(sending = true, note = null)
        viewModelScope.launch {
            // Uses the snapshot taken at entry, so edits typed while the request runs are not
            // sent.
            when (val r = cloud.requestCode(s.emailDraft, cap.id, s.captchaAnswer)) {
                is AuthCall.Ok -> {
                    lastSentMs = System.currentTimeMillis()
                    _state.value = _state.value.copy(sending = false, codeSent = true)
                    startCooldown()
                }
                is AuthCall.Failed -> {
                    _state.value = _state.value.copy(sending = false, note = r.error.message)
                    // AUTH_INVALID 时换一张新图
                    if (r.error.code == "AUTH_INVALID") loadCaptcha()
                    // 服务端给了重试等待秒数时，按它重设冷却基线
                    r.error.retryAfterSec?.let {
                        // Places the baseline retryAfterSec seconds after a send made 60 seconds
                        // ago. For example, retryAfterSec = 20 gives now − 40 000 ms.
                        lastSentMs = System.currentTimeMillis() - 60_000L + it * 1000L
                        startCooldown()
                    }
                }
            }
        }
    }

    /** 验证码错了 / 想改邮箱：退回邮箱页，邮箱草稿保留 */
    fun backToEmail() {
        _state.value = _state.value.copy(
            captcha = null, captchaAnswer = "", codeSent = false, codeDraft = "", note = null,
        )
        // requestCode needs a captcha, and it was just cleared, so a new one is fetched at once.
        loadCaptcha()   // 回邮箱页总换张新图
    }

    fun login() {
        val s = _state.value
        if (s.loggingIn) return
        // 验证码格式不对本机拦下
        if (!codeLooksOk(s.codeDraft)) {
            _state.value = s.copy(note = "验证码是邮件里那 6 位数字")
            return
        }
        _state.value = s.copy(loggingIn = true, note = null)
        viewModelScope.launch {
            when (val r = cloud.login(s.emailDraft, s.codeDraft, deviceName)) {
                is AuthCall.Ok -> {
                    // 登录成功后拉一次配额
                    _state.value = _state.value.copy(loggingIn = false, codeDraft = "")
                    refreshProfile()
                }
                is AuthCall.Failed -> _state.value =
                    _state.value.copy(loggingIn = false, note = r.error.message)
            }
        }
    }

    /** 拉剩余配额 + 对话余额（已登录时才发）。拉不到的一半各回落到上次缓存。 */
    fun refreshProfile() {
        // Blocks overlapping refreshes and skips the calls when there is no session, such as when
        // init and login both ask for a refresh.
        if (_state.value.profileLoading || cloud.state.value == null) return
        _state.value = _state.value.copy(profileLoading = true)
        viewModelScope.launch {
            // The two calls run one after the other, and usage is fetched even if the subscription
            // call failed.
            val sub = cloud.subscription()
            val usage = cloud.usage()
            // 订阅接口的错误优先，其次才是余额接口的
            val err = (sub as? AuthCall.Failed)?.error?.message
                ?: (usage as? AuthCall.Failed)?.error?.message
            // A failed half keeps its last cached value, and a note is only replaced when there is
            // an error.
            _state.value = _state.value.copy(
                profileLoading = false,
                subscription = (sub as? AuthCall.Ok)?.value ?: _state.value.subscription,
                usage = (usage as? AuthCall.Ok)?.value ?: _state.value.usage,
                note = err ?: _state.value.note,
            )
        }
    }

    /** 两步确认：第一次只置为待确认；第二次真的退出 */
    fun askLogout() {
        if (!_state.value.logoutArmed) {
            _state.value = _state.value.copy(logoutArmed = true)
            return
        }
        _state.value = _state.value.copy(logoutArmed = false)
        // Only starts the logout; the session collector in init then clears the cached quota and
        // drafts.
        viewModelScope.launch { cloud.logout() }
    }

    /** 取消待确认的登出 */
    fun cancelLogout() {
        _state.value = _state.value.copy(logoutArmed = false)
    }

    /** 关掉提示条 */
    fun dismissNote() {
        _state.value = _state.value.copy(note = null)
    }

    /** 发码冷却倒计时——按绝对时间基线算：锁屏/切后台回来不缩水 */
    private fun startCooldown() {
        // Without this, a retry hint arriving while a countdown runs would leave two loops writing
        // cooldownLeftSec.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            while (isActive) {
                val left = cooldownLeftMs(lastSentMs, System.currentTimeMillis())
                // Rounds up to whole seconds: 1 500 ms left shows 2, and 0 or less shows 0, which
                // lets requestCode send again.
                _state.value = _state.value.copy(cooldownLeftSec = ((left + 999) / 1000).toInt())
                // The zero value is written before the loop ends, so the UI never stays on a stale
                // 1.
                if (left <= 0) break
                delay(1_000)
            }
        }
    }
}
