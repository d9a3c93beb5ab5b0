/*
 * Turns cloud-auth response bodies into domain values and supplies the small decisions the UI and
 * session code make around them. Every parser goes through obj, which gives null for anything that
 * is not a JSON object. Fields are then read with str and num, so a missing, null or blank field
 * reads as absent rather than throwing. parseError builds a CloudError from an HTTP response, and
 * transportError builds one with http 0 when no response arrived. refreshFailureEndsSession reads
 * that http value to decide whether the tokens survive. None of the helpers hold state, so they
 * can be called in any order.
 */
package dev.beldevio.mobile.data.cloud

import dev.beldevio.mobile.domain.model.Captcha
import dev.beldevio.mobile.domain.model.CloudError
import dev.beldevio.mobile.domain.model.CloudSubscription
import dev.beldevio.mobile.domain.model.CloudTokens
import dev.beldevio.mobile.domain.model.CloudUsage
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The cloud auth as a pure-Kotlin wire layer. The JSON-shape parsing is split into
 * top-level functions so a test calls them with a literal body instead of
 * hand-writing JSON. Parsing is lenient: every field optional, bad input → null /
 * a safe default, never a throw.
 */

const val CLOUD_BASE = "https://cloud.example/api/v1"

// ── JSON parsing ─────────────────────────────────────────────────────────

private val json = Json { ignoreUnknownKeys = true; isLenient = true }

/**
 * A body that fails to parse, or that parses to an array or a bare value, gives null, so each
 * parser's single early return covers both malformed and non-object JSON.
 */
private fun obj(body: String): JsonObject? =
    runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()

/**
 * A nested object or array under the key is not a JsonPrimitive and reads as null. A number or
 * boolean comes back as its text, so 5 gives "5".
 */
private fun JsonObject.str(key: String): String? =
    ((this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content)?.ifBlank { null }

/** A captcha body → a captcha, or null if the shape is off. */
fun parseCaptcha(body: String): Captcha? {
    val o = obj(body) ?: return null
    // A blank id or image counts as missing, so a captcha is only built when both carry text.
    val id = o.str("id") ?: return null
    val image = o.str("image") ?: return null
    return Captcha(id, image)
}

/** A token body → a fresh token block, or null if off-shape. */
fun parseTokens(body: String, nowMs: Long): CloudTokens? {
    val o = obj(body) ?: return null
    val accessToken = o.str("accessToken") ?: return null
    val refreshToken = o.str("refreshToken") ?: return null
    // A missing, fractional or non-numeric expiresIn, such as 900.5, falls back to 900 seconds.
    val expiresIn = (o["expiresIn"] as? JsonPrimitive)?.intOrNull ?: 900
    return CloudTokens(accessToken, refreshToken, expiresIn, nowMs)
}

/** Whether the body reports success (`{ok:true}`). */
fun parseOk(body: String): Boolean = (obj(body)?.get("ok") as? JsonPrimitive)?.content == "true"

/**
 * A non-2xx body → the error to surface: `code`, `message` and `requestId` from the
 * body; without a message, fall back to one keyed off the HTTP status.
 * [retryAfterHeader] is kept only when it is a positive whole number of seconds.
 */
fun parseError(http: Int, body: String, retryAfterHeader: String? = null): CloudError {
    val o = obj(body)
    // The code defaults to an empty string, so even a non-JSON body still yields a full
    // CloudError.
    val code = o?.str("code") ?: ""
    val message = o?.str("message")
        ?: when {
            http == 429 -> "请求太频繁了，稍等一会儿再试"
            http in 500..599 -> "服务端这会儿不对劲，稍后再试"
            else -> "这一次没办成（HTTP $http）"
        }
    // Retry-After " 30 " trims to 30, while "0", "-5" or a date-form header all become null.
    return CloudError(http, code, message, o?.str("requestId"), retryAfterHeader?.trim()?.toIntOrNull()?.takeIf { it > 0 })
}

/**
 * A subscription body → the plan, or null if off-shape. `plan` is required;
 * `status` falls back to empty and `periodEnd` is null when absent.
 */
fun parseSubscription(body: String): CloudSubscription? {
    val o = obj(body) ?: return null
    // Only a missing or blank plan rejects the body; the other fields have fallbacks.
    val plan = o.str("plan") ?: return null
    return CloudSubscription(
        plan,
        o.str("status") ?: "",
        o.str("periodEnd"),
    )
}

/** A usage body → plan + credit meter, or null if off-shape. */
fun parseUsage(body: String): CloudUsage? {
    // Any JSON object parses, so "{}" gives plan free with 0.0 used of 0.0, which usagePercent
    // turns into null so the bar is skipped.
    val o = obj(body) ?: return null
    return CloudUsage(
        o.str("plan") ?: "free",
        o.num("creditsUsed") ?: 0.0,
        o.num("creditsLimit") ?: 0.0,
    )
}

/**
 * doubleOrNull reads the primitive's text, so both 2.5 and "2.5" parse, while true or a nested
 * object gives null.
 */
private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

// ── display helpers ──────────────────────────────────────────────────────

/** Short credit number: two decimals with trailing zeros and dot dropped (`2.50` → `2.5`, `3.00` → `3`). */
fun creditsLabel(v: Double): String {
    // Non-finite values print as "0" rather than as "Infinity" or "NaN".
    if (v.isInfinite() || v.isNaN()) return "0"
    // The format always yields two decimals, so trimming zeros stops at the dot; for example,
    // 100.0 gives "100.00", then "100.", then "100", and integer zeros are kept.
    return String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.')
}

/** Usage bar percent, clamped 0..100, or null when the limit is unpopulated (skip the bar). */
fun usagePercent(used: Double, limit: Double): Int? {
    // A limit of zero or below has no meaningful share, so the bar is skipped rather than dividing
    // by it.
    if (used.isInfinite() || used.isNaN() || limit.isInfinite() || limit.isNaN() || limit <= 0.0) return null
    // For used 3 and limit 8, the share is 37.5, which rounds to 38; for used 12 and limit 10, the
    // share is 120, which clamps to 100.
    return (used / limit * 100).let { Math.round(it).toInt() }.coerceIn(0, 100)
}

/** The two plan tiers; any plan other than `pro` reads as free. */
fun planTier(plan: String): PlanTier = if (plan.equals("pro", ignoreCase = true)) PlanTier.PRO else PlanTier.FREE

/**
 * The profile drawer's plan badge — null when the subscription isn't active (to show
 * nothing), else ACTIVE for `pro` and IN_USE for any other live plan.
 */
fun planBadge(plan: String, status: String): PlanBadge? {
    // Status is checked first, so a pro plan whose status is not active shows no badge at all.
    if (!status.equals("active", ignoreCase = true)) return null
    return if (plan.equals("pro", ignoreCase = true)) PlanBadge.ACTIVE else PlanBadge.IN_USE
}

// ── refresh policy (refresh ~90s before the access token lapses) ──

const val REFRESH_LEAD_MS = 90_000L

/**
 * Is the access token due for proactive refresh? True once [nowMs] is within
 * [REFRESH_LEAD_MS] of `issuedAt + expiresIn`. The lead shrinks for a very short
 * token so a refresh still fires before it's spent (min of 90s and half the life).
 */
fun shouldRefresh(issuedAtMs: Long, expiresInSec: Int, nowMs: Long): Boolean {
    // For 900 s the life is 900000 ms and the lead is 90000 ms, so a refresh is due from 810000 ms
    // after issue. For 60 s the lead is 30000 ms, so it is due at the 30 s mark. An expiresIn of 0
    // is due at once.
    val life = expiresInSec * 1000L
    val lead = minOf(REFRESH_LEAD_MS, life / 2)
    return nowMs >= issuedAtMs + life - lead
}

// ── email-code form helpers ──────────────────────────────────────────────

/** Cooldown after a code send, in ms (60s). */
const val CODE_COOLDOWN_MS = 60_000L

/**
 * Time left on the send cooldown, in whole ms.
 * Clamped into [0, [CODE_COOLDOWN_MS]] so a wild `nowMs − lastSentMs` (future send
 * from clock skew, or a huge lapse) can never read as negative or over-long.
 */
fun cooldownLeftMs(lastSentMs: Long, nowMs: Long): Long =
    (CODE_COOLDOWN_MS - (nowMs - lastSentMs)).coerceIn(0L, CODE_COOLDOWN_MS)

/**
 * Early-reject a malformed verification code before hitting the server — a
 * 6-digit gate. Trims first (paste often picks up whitespace, which would
 * otherwise fail the length check and be needlessly refused).
 */
fun codeLooksOk(code: String): Boolean {
    val t = code.trim()
    return t.length == 6 && t.all { it.isDigit() }
}

/**
 * Early-reject a malformed email before hitting the server — a `local@domain.tld`
 * shape (one `@`, non-empty local and domain, a dot inside the domain, no
 * whitespace). The server's validation stays authoritative; this just saves a
 * round-trip on an obvious typo.
 */
fun emailLooksOk(email: String): Boolean {
    val e = email.trim()
    if (e.any { it.isWhitespace() }) return false
    val at = e.indexOf('@')
    if (at <= 0 || at != e.lastIndexOf('@') || at == e.length - 1) return false // need exactly one @, local+domain non-empty
    val domain = e.substring(at + 1)
    return domain.contains('.') && !domain.startsWith(".") && !domain.endsWith(".") // a real tld past an interior dot
}

/**
 * Should a failed refresh end the session (drop the tokens)? Only an auth
 * rejection (401–403) does — the refresh token is genuinely dead. Anything else
 * (a 429 / 5xx / transport error) is pressure or a blip, not a dead session, so
 * the caller keeps the refresh token.
 */
fun refreshFailureEndsSession(error: CloudError): Boolean = error.http in 401..403

/**
 * Map a transport failure to a typed [CloudError]. Offline-shaped exceptions
 * (unknown host / connect / SSL — i.e. "this device has no working path out") read
 * as *offline*; anything else (a reset, a truncated body, a timeout) as a transient
 * error. `http = 0` marks it transport-level (no HTTP response existed).
 */
fun transportError(e: Throwable): CloudError {
    val n = e.javaClass.simpleName
    // The match is on a substring of the simple class name, so a wrapped exception or an unrelated
    // name falls to the transient message.
    val offline = n.contains("UnknownHost") || n.contains("Connect") || n.contains("SSL")
    return CloudError(
        0,
        "NETWORK",
        if (offline) "现在连不出去，检查一下网络再试" else "网络抖了一下，稍后再试",
        null,
        null,
    )
}

/**
 * Decode a `data:...;base64,` data-URL's bytes; null if not one or not valid
 * base64. Uses `java.util.Base64` so it stays pure Kotlin with no `Context`.
 */
fun dataUrlBytes(dataUrl: String): ByteArray? {
    val marker = ";base64,"
    val i = dataUrl.indexOf(marker)
    // Both the prefix and the marker are required; the marker may sit anywhere after the prefix,
    // and everything after it is the payload.
    if (!dataUrl.startsWith("data:") || i < 0) return null
    // The basic decoder rejects line breaks and URL-safe characters by throwing, which becomes
    // null; an empty payload decodes to an empty array, not null.
    return runCatching { Base64.getDecoder().decode(dataUrl.substring(i + marker.length)) }.getOrNull()
}

// ── display fallbacks ────────────────────────────────────────────────────

/**
 * The device name to show — the user's own non-blank name wins, else the phone
 * [model], else a generic label, so the name is never hollow. The caller passes
 * [model] in to keep this pure.
 */
fun deviceNameOf(settingsName: String?, model: String): String =
    settingsName?.trim()?.takeIf { it.isNotBlank() } ?: model.ifBlank { "Android 手机" }

// ── the profile-drawer plan decision ─────────────────────────────────────

/**
 * The profile drawer's plan state: LOGIN when signed out, PENDING until the
 * subscription is known, then PRO or FREE by plan.
 */
fun drawerPlan(loggedIn: Boolean, subscription: CloudSubscription?): DrawerPlan = when {
    // Sign-in is checked first, so a leftover subscription while signed out still shows LOGIN.
    !loggedIn -> DrawerPlan.LOGIN
    subscription == null -> DrawerPlan.PENDING
    subscription.plan.equals("pro", ignoreCase = true) -> DrawerPlan.PRO
    else -> DrawerPlan.FREE
}

/**
 * The date out of an ISO-8601 `periodEnd` instant (`2026-06-26T02:32:43.723490Z`);
 * null when the value isn't that shape (or there is no period).
 */
fun periodEndLabel(periodEnd: String?): String? {
    if (periodEnd == null) return null
    // The length check keeps indexes 4 and 7 in range. Only the dash positions are checked, not
    // the digits, and the first ten characters are returned as they stand.
    if (periodEnd.length < 10 || periodEnd[4] != '-' || periodEnd[7] != '-') return null
    return periodEnd.take(10)
}
