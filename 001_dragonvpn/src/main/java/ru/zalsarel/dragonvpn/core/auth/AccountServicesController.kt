/*
 * Performs three account operations through DragonApi: password protection, account merge and
 * deletion. One shared mutex serializes them, and each returns a Result holding any validation or
 * network failure. Protection and merge store the returned token via saveSession.
 */
package ru.zalsarel.dragonvpn.core.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.zalsarel.dragonvpn.core.network.DragonApi
import ru.zalsarel.dragonvpn.core.network.KeyPasswordProtectionRequest

class AccountServicesController(
    private val api: DragonApi,
    private val saveSession: suspend (String) -> Unit,
) {
    /**
     * Each operation holds this lock until it finishes, including saveSession, so operations never
     * overlap.
     */
    private val mutation = Mutex()

    suspend fun protectWithPassword(payload: KeyPasswordProtectionRequest): Result<Unit> = mutation.withLock {
        runCatching {
            require(payload.login.isNotBlank()) { "Введите логин." }
            require(payload.email.contains('@') && payload.email.substringAfter('@').contains('.')) { "Введите корректный email." }
            require(payload.password.length >= 6) { "Пароль должен быть не короче 6 символов." }
            require(payload.password == payload.passwordConfirm) { "Пароли не совпадают." }
            val response = api.protectKeyWithPassword(payload)
            // A null or blank token fails the Result even though the server call already
            // succeeded.
            saveSession(checkNotNull(response.token?.takeIf { it.isNotBlank() }) { "Сервис не вернул новую сессию. Войдите в аккаунт повторно." })
        }
    }

    suspend fun merge(keepAccountId: Long): Result<Unit> = mutation.withLock {
        runCatching {
            val grant = api.accountMergeStatus()
            val allowed = listOfNotNull(grant.currentAccount, grant.otherAccount, grant.telegramAccount).map { it.accountId }
            // The kept id must match an account the server lists now, under an active grant.
            require(grant.grantActive && keepAccountId in allowed) { "Предложение объединения устарело. Обновите профиль." }
            val response = api.executeAccountMerge(keepAccountId)
            saveSession(checkNotNull(response.token?.takeIf { it.isNotBlank() }) { "Сервис не вернул новую сессию. Войдите в аккаунт повторно." })
        }
    }

    suspend fun delete(confirmation: String): Result<Unit> = mutation.withLock {
        runCatching {
            require(confirmation == "УДАЛИТЬ") { "Для подтверждения введите УДАЛИТЬ." }
            val response = api.deleteAccount()
            check(response.ok) { "Сервис не подтвердил удаление аккаунта. Повторите позже." }
            Unit
        }
    }
}
