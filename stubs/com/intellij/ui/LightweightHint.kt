// Stand-in for the host IDE's lightweight hint: a component shown next to the editor text.
package com.intellij.ui

import javax.swing.JComponent

class LightweightHint(val component: JComponent)
