/*
 * Keeps one shared icon instance per name for UI code to reference through the JvmField constants.
 * Each instance paints nothing, so only its size and printed name tell the icons apart.
 */
package com.intellij.kubernetes

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * The plug-in's icons: blank 16x16 placeholders that name themselves.
 */
object KubernetesIcons {
  /**
   * Because paintIcon is empty, drawing one of these leaves the area unchanged. toString returns
   * the name given at construction, so the constants can be told apart when printed.
   */
  private class Blank(private val name: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = name
  }

  @JvmField val PpWeb: Icon = Blank("PpWeb")
  @JvmField val PpWebInvisible: Icon = Blank("PpWebInvisible")
  @JvmField val Dbms: Icon = Blank("Dbms")
  @JvmField val DbmsInvisible: Icon = Blank("DbmsInvisible")
  @JvmField val ForwardPorts: Icon = Blank("ForwardPorts")
  @JvmField val ForwardPortsInvisible: Icon = Blank("ForwardPortsInvisible")
  @JvmField val Succeeded: Icon = Blank("Succeeded")
  @JvmField val ToolWindowTimer: Icon = Blank("ToolWindowTimer")
  @JvmField val Close: Icon = Blank("Close")
  @JvmField val Failed: Icon = Blank("Failed")
}
