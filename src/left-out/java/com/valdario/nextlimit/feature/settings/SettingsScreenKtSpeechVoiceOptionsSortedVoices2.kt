/*
 * Exposes the id property of SpeechVoice as a property reference object that reads the string from
 * a receiver.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.SpeechVoice
import kotlin.jvm.internal.PropertyReference1Impl

private object SettingsScreenKtSpeechVoiceOptionsSortedVoices2 : PropertyReference1Impl(SpeechVoice::class.java, "id", "getId()Ljava/lang/String;", 0) {
  /**
   * A receiver that is not a SpeechVoice fails the cast with ClassCastException.
   */
  override fun `get`(receiver: Any?): Any? = (receiver as SpeechVoice).id
}
