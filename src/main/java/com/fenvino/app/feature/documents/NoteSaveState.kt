package com.fenvino.app.feature.documents

import androidx.compose.runtime.MutableState

/** True while the note is being saved. */
internal fun isNoteSaving(noteSaving: MutableState<Boolean>): Boolean = noteSaving.value

/** True once the current note text has been saved. */
internal fun isNoteSaved(noteSaved: MutableState<Boolean>): Boolean = noteSaved.value
