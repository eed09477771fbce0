/*
 * Builds one shared Ktor HttpClient on OkHttp that sends and reads JSON with snake_case keys, and
 * turns every non-2xx response into an ApiException. With expectSuccess on, the response validator
 * catches the ResponseException, reads the body text, and pulls a detail string from it with
 * parseDetail. mapStatusToHuman then turns that detail into a Russian user-facing message. Error
 * bodies go through their own lenient errorJson parser, separate from the content-negotiation
 * Json. Callers only touch client, and the ApiException they catch carries the status code, the
 * raw detail and the human text.
 */
package ru.zalsarel.dragonvpn.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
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

object NetworkClient {
    /**
     * Error bodies differ in shape between endpoints, so unknown keys are ignored instead of
     * failing the parse.
     */
    private val errorJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    val client: HttpClient = HttpClient(OkHttp) {
        // Makes Ktor throw ResponseException for non-2xx statuses so the validator below sees
        // them; without it, errors would come back as ordinary responses and never become
        // ApiException.
        expectSuccess = true

        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = false
                    isLenient = true
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                    // Null properties are left out when encoding, and missing nullable keys decode
                    // as null.
                    explicitNulls = false
                    // Kotlin camelCase property names map to snake_case JSON keys in both
                    // directions, e.g. accessToken becomes access_token.
                    namingStrategy = JsonNamingStrategy.SnakeCase
                    // A JSON null or unknown enum value falls back to the property's default where
                    // one exists.
                    coerceInputValues = true
                }
            )
        }

        install(HttpTimeout) {
            // Caps the whole call at 30 s, connecting at 15 s, and gaps between socket packets at
            // 30 s.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }

        defaultRequest {
            contentType(ContentType.Application.Json)
        }

        HttpResponseValidator {
            handleResponseExceptionWithRequest { cause, _ ->
                val e = cause as? ResponseException ?: return@handleResponseExceptionWithRequest
                val code = e.response.status.value
                // If the body cannot be read, the empty string makes parseDetail return null, so
                // the status description is used instead.
                val raw = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    ""
                }
                // Example: a 409 with body {"detail":"login_already_exists"} gives detail
                // "login_already_exists" and the taken-login message.
                val detail = parseDetail(raw) ?: e.response.status.description
                throw ApiException(
                    code,
                    detail,
                    mapStatusToHuman(code, detail)
                )
            }
        }
    }

    /**
     * Looks at detail, then message, and skips JSON nulls, so {"detail":null,"message":"x"} gives
     * "x". A non-primitive detail, such as a list of validation errors, is returned as its JSON
     * text. Any parse failure yields null.
     */
    private fun parseDetail(raw: String): String? {
        return try {
            if (raw.isBlank()) return null
            val body = errorJson.parseToJsonElement(raw) as? JsonObject ?: return null
            val detailValue = body["detail"]?.takeUnless { it is JsonNull }
                ?: body["message"]?.takeUnless { it is JsonNull }
            val detailText = when (detailValue) {
                is JsonPrimitive -> detailValue.content
                null -> null
                else -> detailValue.toString()
            }
            if (detailText != null) return detailText

            // OAuth-style fallback: {"error":"invalid_grant","error_description":"expired"}
            // becomes "invalid_grant: expired". Blank parts are dropped, and if nothing is left
            // the result is null.
            val code = (body["error"] as? JsonPrimitive)?.content
            val description = (body["error_description"] as? JsonPrimitive)?.content
            listOfNotNull(code, description)
                .filter { it.isNotBlank() }
                .joinToString(": ")
                .ifBlank { null }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Matches lowercase substrings of the detail from top to bottom, and the first hit wins. Any
     * new code placed above an existing one can take its matches.
     */
    private fun mapStatusToHuman(code: Int, detail: String): String {
        val detailLower = detail.lowercase()
        return when {
            detailLower.contains("login_already_exists") -> "Этот логин уже занят, выберите другой."
            detailLower.contains("email_already_exists") -> "Этот email уже зарегистрирован. Войдите вместо регистрации."
            detailLower.contains("account_email_identity_already_exists") -> "Этот email уже привязан к другому аккаунту."
            detailLower.contains("email_taken") || detailLower.contains("login_taken") || detailLower.contains("duplicate_account") ->
                "Этот email или логин уже зарегистрирован."
            detailLower.contains("weak_password") || detailLower.contains("password_too_short") ->
                "Пароль слишком короткий. Минимум 6 символов."
            detailLower.contains("invalid_email") -> "Некорректный email."
            detailLower.contains("invalid_credentials") -> "Неверный логин или пароль."
            detailLower.contains("not_authenticated") || detailLower.contains("invalid_session") ->
                "Сессия истекла. Повторите вход."
            detailLower.contains("active_subscription_required") ->
                "Для подключения нужна активная подписка."
            detailLower.contains("vless_link_not_found") ->
                "Сервер не выдал VPN-конфигурацию. Попробуйте выбрать другой сервер."
            detailLower.contains("no_valid_outbounds") ->
                "Сервер выдал пустую VPN-конфигурацию. Попробуйте выбрать другой сервер."
            detailLower.contains("google_sub_missing") ->
                "Google не вернул идентификатор аккаунта."
            detailLower.contains("google_token_invalid") || detailLower.contains("google_audience") ->
                "Google ID-токен не принят сервером. Для desktop-входа нужен отдельный Google Client ID на сервере."
            detailLower.contains("google_bad_issuer") ->
                "Подозрительный Google-токен. Попробуйте другой способ входа."
            detailLower.contains("google_not_configured") ||
                detailLower.contains("google_desktop_not_configured") ->
                "Google-вход не настроен на сервере."
            detailLower.contains("google_desktop_client_secret_missing") ->
                "На сервере не настроен GOOGLE_DESKTOP_CLIENT_SECRET для desktop-входа через Google."
            detailLower.contains("google_code_exchange_failed:invalid_request") ->
                "Google отклонил обмен кода авторизации. Скорее всего, на сервере не хватает GOOGLE_DESKTOP_CLIENT_SECRET."
            detailLower.contains("telegram_login_not_found") ->
                "Код Telegram-входа просрочен или не найден."
            else -> when (code) {
                400 -> "Некорректный запрос ($detail)."
                401 -> "Не авторизован ($detail)."
                403 -> "Доступ запрещен ($detail)."
                404 -> "Ресурс не найден."
                409 -> "Конфликт: $detail"
                422 -> "Не пройдена валидация: $detail"
                in 500..599 -> "Сервер недоступен (HTTP $code). Попробуйте позже."
                else -> "Ошибка $code: $detail"
            }
        }
    }
}
