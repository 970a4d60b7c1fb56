/*
 * Exposes the requiresNetwork property of SpeechVoice as a property reference object that reads
 * the flag from a receiver.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.SpeechVoice
import kotlin.jvm.internal.PropertyReference1Impl

private object SettingsScreenKtSpeechVoiceOptionsSortedVoices1 : PropertyReference1Impl(SpeechVoice::class.java, "requiresNetwork", "getRequiresNetwork()Z", 0) {
  /**
   * The cast is unchecked, so any receiver other than a SpeechVoice throws ClassCastException.
   */
  override fun `get`(receiver: Any?): Any? = (receiver as SpeechVoice).requiresNetwork
}
