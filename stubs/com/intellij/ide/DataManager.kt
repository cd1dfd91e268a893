// Stand-in for the host IDE's data manager: a component's data context knows the settings window around it.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.options.ex.Settings
import java.awt.Component
import javax.swing.SwingUtilities

object DataManager {
  fun getInstance() = this

  fun getDataContext(component: Component): DataContext =
    SimpleDataContext.builder().add(Settings.KEY, SwingUtilities.getWindowAncestor(component) as? Settings).build()
}
