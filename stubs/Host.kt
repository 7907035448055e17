/*
 * The host's part for tests and the start command, standing in for the device and its network:
 * starts the account API stand-in (once per class loader), registers the keystore stand-in, and
 * points the app at the stand-in through the `bellezo.api.baseUrl` property, before AppState is
 * first used.
 */
package stubs

import java.io.File

object Host {
    val api: AccountApiStub by lazy { AccountApiStub(File("stubs/accounts.json")) }

    fun start(): AccountApiStub {
        AndroidKeyStoreStub.install()
        System.setProperty("bellezo.api.baseUrl", api.baseUrl)
        return api
    }
}
