/*
 * Builds one shared Ktor client on OkHttp that sends JSON with snake_case field names, fixed
 * timeouts and client metadata headers on each request. Because expectSuccess is on, a failing
 * status becomes a ResponseException. The validator catches it, reads the error body, pulls a
 * detail string from it with parseDetail and throws ApiException. That exception carries the
 * status, the detail and a Russian user message chosen by mapStatusToHuman.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.zalsarel.dragonvpn.client.ClientMetadata
import ru.zalsarel.dragonvpn.core.Config

object NetworkClient {

    /**
     * This parser is separate from the content negotiation config and is lenient and ignores
     * unknown keys, so loosely formed error bodies can still yield a detail.
     */
    private val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The lazy value is first built when the defaultRequest block runs for the first request, and
     * later requests reuse it.
     */
    private val clientMetadata: ClientMetadata by lazy {
        DesktopClientMetadata.create(versionName = Config.APP_VERSION)
    }

    val client: HttpClient = HttpClient(OkHttp) {
        // Without this flag, failing statuses would not throw, and the validator below would never
        // see them.
        expectSuccess = true

        install(ContentNegotiation) {
            json(Json {
                prettyPrint = false
                isLenient = true
                ignoreUnknownKeys = true
                encodeDefaults = true
                explicitNulls = false
                // SnakeCase maps a Kotlin property such as userId to user_id in both directions.
                // coerceInputValues replaces a null or unknown enum value with the property
                // default when the property is not nullable.
                namingStrategy = JsonNamingStrategy.SnakeCase
                coerceInputValues = true
            })
        }

        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }

        defaultRequest {
            contentType(ContentType.Application.Json)
            clientMetadata.asHeaders().forEach { (name, value) ->
                headers.append(name, value)
            }
        }

        // Turns non-2xx responses into ApiException with a readable message
        HttpResponseValidator {
            handleResponseExceptionWithRequest { cause, _ ->
                val response = (cause as? ResponseException)?.response ?: return@handleResponseExceptionWithRequest
                val status = response.status.value
                // If the body cannot be read, the empty string makes parseDetail return null, so
                // the HTTP status description is used instead.
                val body = runCatching { response.bodyAsText() }.getOrDefault("")
                val detail = parseDetail(body) ?: response.status.description
                throw ApiException(status, detail, mapStatusToHuman(status, detail))
            }
        }
    }

    private fun parseDetail(body: String): String? = runCatching {
        if (body.isBlank()) return@runCatching null
        // A body that is valid JSON but not an object, such as an array, gives null.
        val root = errorJson.parseToJsonElement(body) as? JsonObject ?: return@runCatching null
        // "detail" is tried before "message", and a JSON null counts as absent.
        val detail = root["detail"]?.takeUnless { it is JsonNull }
            ?: root["message"]?.takeUnless { it is JsonNull }
        val primitive = detail as? JsonPrimitive
        // A primitive detail gives its raw content, while an object or array detail becomes its
        // JSON text. Otherwise {"error":"invalid_grant","error_description":"Bad code"} gives
        // "invalid_grant: Bad code", with blank parts dropped and null if nothing remains.
        primitive?.content ?: detail?.toString()
            ?: listOfNotNull(
                (root["error"] as? JsonPrimitive)?.content,
                (root["error_description"] as? JsonPrimitive)?.content,
            ).filter { it.isNotBlank() }.joinToString(": ").ifBlank { null }
    }.getOrNull()

    /**
     * The method matches substrings of the lowercased detail, and the first match wins. Error
     * codes are checked before status codes, so a 409 with detail "EMAIL_ALREADY_EXISTS" gets the
     * email message rather than the conflict one.
     */
    private fun mapStatusToHuman(status: Int, detail: String): String {
        val lower = detail.lowercase()
        return when {
            "login_already_exists" in lower -> "Этот логин уже занят, выберите другой."
            "email_already_exists" in lower -> "Этот email уже зарегистрирован. Войдите вместо регистрации."
            "account_email_identity_already_exists" in lower -> "Этот email уже привязан к другому аккаунту."
            "email_taken" in lower || "login_taken" in lower || "duplicate_account" in lower ->
                "Этот email или логин уже зарегистрирован."
            "weak_password" in lower || "password_too_short" in lower ->
                "Пароль слишком короткий. Минимум 6 символов."
            "invalid_email" in lower -> "Некорректный email."
            "invalid_credentials" in lower -> "Неверный логин или пароль."
            "not_authenticated" in lower || "invalid_session" in lower ->
                "Сессия истекла. Повторите вход."
            "active_subscription_required" in lower ->
                "Для подключения нужна активная подписка."
            "vless_link_not_found" in lower ->
                "Сервер не выдал VPN-конфигурацию. Попробуйте выбрать другой сервер."
            "no_valid_outbounds" in lower ->
                "Сервер выдал пустую VPN-конфигурацию. Попробуйте выбрать другой сервер."
            "google_sub_missing" in lower ->
                "Google не вернул идентификатор аккаунта."
            "google_token_invalid" in lower || "google_audience" in lower ->
                "Google ID-токен не принят сервером. Для desktop-входа нужен отдельный Google Client ID на сервере."
            "google_bad_issuer" in lower ->
                "Подозрительный Google-токен. Попробуйте другой способ входа."
            "google_not_configured" in lower || "google_desktop_not_configured" in lower ->
                "Google-вход не настроен на сервере."
            "google_desktop_client_secret_missing" in lower ->
                "На сервере не настроен GOOGLE_DESKTOP_CLIENT_SECRET для desktop-входа через Google."
            "google_code_exchange_failed:invalid_request" in lower ->
                "Google отклонил обмен кода авторизации. Скорее всего, на сервере не хватает GOOGLE_DESKTOP_CLIENT_SECRET."
            "telegram_login_not_found" in lower ->
                "Код Telegram-входа просрочен или не найден."
            // These status branches are reached only when no known code appears in the detail. 404
            // and 5xx leave the detail out of the message.
            status == 400 -> "Некорректный запрос ($detail)."
            status == 401 -> "Не авторизован ($detail)."
            status == 403 -> "Доступ запрещен ($detail)."
            status == 404 -> "Ресурс не найден."
            status == 409 -> "Конфликт: $detail"
            status == 422 -> "Не пройдена валидация: $detail"
            status in 500..599 -> "Сервер недоступен (HTTP $status). Попробуйте позже."
            else -> "Ошибка $status: $detail"
        }
    }
}
