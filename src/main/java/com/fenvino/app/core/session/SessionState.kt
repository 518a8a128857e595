package com.fenvino.app.core.session

/** Auth session state. */
enum class SessionState {
    /**
     * Undetermined state, distinct from SIGNED_OUT.
     */
    LOADING,
    SIGNED_OUT,
    AUTHENTICATED
}
