/*
 * Builds the core services in dependency order and exposes them as globally readable properties
 * that only init can assign. Every property is lateinit, so reading one before init has run throws
 * UninitializedPropertyAccessException.
 */
package com.fenvino.app.core

import android.content.Context
import com.fenvino.app.core.security.SecureStore
import com.fenvino.app.core.session.SessionManager
import com.fenvino.app.core.session.TokenStore
import com.fenvino.app.feature.capture.UploadManager
import com.fenvino.app.network.AccountService
import com.fenvino.app.network.ApiClient
import com.fenvino.app.network.AuthService
import com.fenvino.app.network.BaseUrlStore
import com.fenvino.app.network.DocumentService

/**
 * The dependency container: one place owning construction of the core services (singleton,
 * hand-wired, populated by [init]).
 */
object AppGraph {
    lateinit var secureStore: SecureStore
        private set
    lateinit var tokenStore: TokenStore
        private set
    lateinit var baseUrlStore: BaseUrlStore
        private set
    lateinit var apiClient: ApiClient
        private set
    lateinit var authService: AuthService
        private set
    lateinit var accountService: AccountService
        private set
    lateinit var documentService: DocumentService
        private set
    lateinit var session: SessionManager
        private set
    lateinit var uploads: UploadManager
        private set

    fun init(context: Context) {
        secureStore = SecureStore(context)
        tokenStore = TokenStore(secureStore)
        baseUrlStore = BaseUrlStore(context)
        // The client gets lambdas, not values, so each read sees the current token and base URL
        // without rebuilding the client.
        apiClient = ApiClient({ tokenStore.token }, { baseUrlStore.current })
        authService = AuthService(apiClient)
        accountService = AccountService(apiClient)
        documentService = DocumentService(apiClient)
        // This must follow the stores and services above, since SessionManager takes them as
        // constructor arguments.
        session = SessionManager(tokenStore, secureStore, apiClient, authService, accountService)
        val appContext = context.applicationContext
        // The trailing lambda lets UploadManager call session.reloadMe without being handed
        // SessionManager itself.
        uploads = UploadManager(appContext, documentService) {
            session.reloadMe()
        }
    }
}
