/*
 * Keeps the install id, the signed-in app session and the enrolled gateway identity in one private
 * SharedPreferences file, encrypting both tokens with an AES/GCM key held in the Android Keystore.
 * Writers canonicalize the server URL before storing it. Readers decrypt the token and return null
 * whenever a required field is blank or decryption fails. The session and the identity share the
 * single "server_url" entry, so saving either one replaces the other's URL. connectionState builds
 * one snapshot from both readers.
 */
package cn.telroren.gateway.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import cn.telroren.gateway.domain.AppSession
import cn.telroren.gateway.domain.GatewayConnectionState
import cn.telroren.gateway.domain.GatewayIdentity
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureGatewayStore(
    private val context: Context,
) {
    private val preferences: SharedPreferences = context.getSharedPreferences("gateway_secure_state", Context.MODE_PRIVATE)
    /**
     * The alias depends only on the package name, so every instance of this class uses the same
     * Keystore key.
     */
    private val keyAlias = "${context.packageName}.gateway.token"

    /**
     * The first call generates a random UUID and stores it; clearAll does not remove it, so the id
     * survives sign-out.
     */
    fun installId(): String {
        val existing = preferences.getString("install_id", null)
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val next = java.util.UUID.randomUUID().toString()
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate second call returns the same id.
        preferences.edit().putString("install_id", next).apply()
        return next
    }

    fun saveAppSession(session: AppSession) {
        // A tunnel or hostless URL is canonicalized to an empty string, and after that both
        // appSession and identity return null.
        preferences.edit()
            .putString("server_url", canonicalServerUrl(session.serverUrl))
            .putString("app_username", session.username)
            .putString("app_session_token", encrypt(session.sessionToken))
            .apply()
    }

    fun appSession(): AppSession? {
        val serverUrl = preferences.getString("server_url", null).orEmpty()
        val username = preferences.getString("app_username", null).orEmpty()
        val encrypted = preferences.getString("app_session_token", null).orEmpty()
        // All three fields are required, so a session whose URL was stored empty by
        // canonicalization is rejected here.
        if (serverUrl.isBlank() || username.isBlank() || encrypted.isBlank()) {
            return null
        }
        // runCatching turns a malformed value or a key that can no longer decrypt it into null;
        // blank plaintext is rejected the same way.
        val token = runCatching { decrypt(encrypted) }.getOrNull().orEmpty()
        if (token.isBlank()) {
            return null
        }
        val canonicalServerUrl = canonicalServerUrl(serverUrl)
        // For example, a stored URL ending in a slash is written back without it, so the rewrite
        // happens once.
        persistCanonicalServerUrl(serverUrl = serverUrl, canonicalServerUrl = canonicalServerUrl)
        return AppSession(serverUrl = canonicalServerUrl, username = username, sessionToken = token)
    }

    fun save(identity: GatewayIdentity) {
        preferences.edit()
            .putString("server_url", canonicalServerUrl(identity.serverUrl))
            .putString("device_id", identity.deviceId)
            .putString("device_name", identity.deviceName)
            .putString("token", encrypt(identity.token))
            .apply()
    }

    fun identity(): GatewayIdentity? {
        val serverUrl = preferences.getString("server_url", null).orEmpty()
        val deviceId = preferences.getString("device_id", null).orEmpty()
        val deviceName = preferences.getString("device_name", null).orEmpty()
        val encrypted = preferences.getString("token", null).orEmpty()
        // Unlike appSession, a blank device id or name is allowed and comes back as an empty
        // string.
        if (serverUrl.isBlank() || encrypted.isBlank()) {
            return null
        }
        val token = runCatching { decrypt(encrypted) }.getOrNull().orEmpty()
        if (token.isBlank()) {
            return null
        }
        val canonicalServerUrl = canonicalServerUrl(serverUrl)
        persistCanonicalServerUrl(serverUrl = serverUrl, canonicalServerUrl = canonicalServerUrl)
        return GatewayIdentity(serverUrl = canonicalServerUrl, token = token, deviceId = deviceId, deviceName = deviceName)
    }

    /**
     * Each call decrypts both tokens; the URL comes from the session first, then the identity,
     * else it is empty.
     */
    fun connectionState(): GatewayConnectionState {
        val session = appSession()
        val identity = identity()
        return GatewayConnectionState(
            authenticated = session != null,
            configured = identity != null,
            serverUrl = session?.serverUrl ?: identity?.serverUrl.orEmpty(),
            username = session?.username.orEmpty(),
            deviceId = identity?.deviceId.orEmpty(),
            deviceName = identity?.deviceName.orEmpty(),
        )
    }

    /**
     * server_url and the app session stay, so authenticated can remain true while configured
     * becomes false.
     */
    fun clearGateway() {
        preferences.edit()
            .remove("device_id")
            .remove("device_name")
            .remove("token")
            .apply()
    }

    /**
     * Neither install_id nor the Keystore key is removed, so a later save reuses the same key.
     */
    fun clearAll() {
        preferences.edit()
            .remove("server_url")
            .remove("app_username")
            .remove("app_session_token")
            .remove("device_id")
            .remove("device_name")
            .remove("token")
            .apply()
    }

    private fun secretKey(): SecretKey {
        // load(null) is required before the Keystore can be queried; a stored key is reused so
        // that existing ciphertext stays readable.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    // Stored as "<iv>.<ciphertext>", both URL-safe Base64 without padding.
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher creates a fresh one for each value, and it is read back
        // from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val iv = Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.iv)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(ciphertext)
        return "$iv.$payload"
    }

    private fun decrypt(value: String): String {
        // limit = 2 splits only at the first dot; a value with no dot makes parts[1] throw, and
        // the callers' runCatching catches that.
        val parts = value.split(".", limit = 2)
        val iv = parts[0]
        val payload = parts[1]
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, Base64.getUrlDecoder().decode(iv)),
        )
        return cipher.doFinal(Base64.getUrlDecoder().decode(payload)).toString(Charsets.UTF_8)
    }

    // Temporary tunnel hosts and URLs without a host are not kept.
    private fun canonicalServerUrl(raw: String): String {
        // Surrounding whitespace and every trailing slash are removed, so values that differ only
        // in these compare equal.
        val base = raw.trim().trimEnd('/')
        // A value without a scheme parses as a relative URI with a null host, so it ends up empty
        // as well.
        val host = runCatching { java.net.URI(base).host.orEmpty() }.getOrDefault("")
        return if (host.endsWith(".trycloudflare.com") || host == "") "" else base
    }

    private fun persistCanonicalServerUrl(serverUrl: String, canonicalServerUrl: String) {
        // A blank canonical URL is never written back, so a stored value that canonicalizes to
        // empty is left as it is.
        if (serverUrl != canonicalServerUrl && canonicalServerUrl.isNotBlank()) {
            preferences.edit().putString("server_url", canonicalServerUrl).apply()
        }
    }
}
