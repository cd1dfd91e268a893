// Stand-in for the host IDE's icon set: blank icons whose text is their name.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

fun namedIcon(name: String): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name)

object AllIcons {
  object Actions {
    val BuildLoadChanges = namedIcon("BuildLoadChanges")
  }

  object General {
    val InspectionsOK = namedIcon("InspectionsOK")
    val BalloonError = namedIcon("BalloonError")
  }
}
