package com.fenvino.app.feature.capture

import com.fenvino.app.core.AppGraph

/** Enables the location opt-in; failures are ignored. */
internal suspend fun grantLocationConsent() {
    // Any exception is swallowed, so callers cannot tell whether consent was stored.
    runCatching { AppGraph.accountService.setLocationConsent(true) }
}
