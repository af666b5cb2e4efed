package com.alvotro.foxreminder.voice

import android.content.Intent
import android.speech.RecognizerIntent

/** The system speech recognizer, asked for free-form Chinese. */
object SystemSpeechInput {
    fun intent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出要提醒的事项")

    /**
     * The recognizer lists its results best first; a cancelled or empty result gives null.
     */
    fun bestResult(data: Intent?): String? =
        data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { it.isNotBlank() }
}
