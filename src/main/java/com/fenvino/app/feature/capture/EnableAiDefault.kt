package com.fenvino.app.feature.capture

import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.session.SessionManager

/** Enables the AI default in settings, then reloads the session's user. */
internal suspend fun enableAiDefault(session: SessionManager) {
    runCatching { AppGraph.accountService.setAiDefault(true) }
    // Runs even when setAiDefault failed, because runCatching swallows that failure.
    session.reloadMe()
}
