// Stand-in for the host IDE's Swing components: a check box and a link-styled button.
package com.intellij.ui.components

import java.awt.Color
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JCheckBox

class JBCheckBox(text: String) : JCheckBox(text)

class ActionLink(text: String, action: (ActionEvent) -> Unit) : JButton(text) {
  init {
    isBorderPainted = false
    isContentAreaFilled = false
    foreground = Color(0x2470B3)
    addActionListener(action)
  }
}
