package com.fenvino.app.feature.capture

import com.fenvino.app.core.AppGraph

/** Grants location consent once the OS permission is granted; failures are ignored. */
internal suspend fun grantLocationConsentOnPermission() {
    // Any exception is swallowed, so callers cannot tell whether consent was stored.
    runCatching { AppGraph.accountService.setLocationConsent(true) }
}
