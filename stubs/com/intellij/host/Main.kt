// Stand-in for the host IDE: shows the plug-in's inlays and problems for a YAML file and serves commands from stdin.
package com.intellij.host

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ex.SettingsWindow
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.awt.Point
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** The text of a label or string on one line, without markup. */
internal fun oneLine(o: Any): String = (if (o is JLabel) o.text else o.toString())
  .replace(Regex("<[^>]*>"), "").trim().replace(Regex("\\s*\n\\s*"), "; ")

class Inlay(val offset: Int, val presentation: InlayPresentation)

private fun onEdt(block: () -> Unit) = runCatching { SwingUtilities.invokeAndWait(block) }
  .onFailure { HostConsole.print("[error] ${it.cause ?: it}") }

/** One file opened in an editor of its folder's project, as the IDE shows it: inlays, problems and mouse input. */
class EditorSession(path: Path) {
  val project = Host.openProject(path.parent)
  val file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path) ?: error("no file $path"))!!
  val editor = Editor(project, Document(file.text))
  private val document = editor.document
  val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
  @Suppress("UNCHECKED_CAST")
  private val providers = PluginDescriptor.extensions("com.intellij.codeInsight.inlayProvider")
    .map { PluginDescriptor.instantiate(it.getValue("implementationClass")) as InlayHintsProvider<Any> }
  var inlays = listOf<Inlay>()
    private set

  private fun pass(): List<Inlay> {
    val found = mutableListOf<Inlay>()
    val sink = object : InlayHintsSink {
      // Both flags are dropped, so every inlay is kept inline at its offset, where the IDE can
      // also place one after the end of the line.
      override fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean) {
        found += Inlay(offset, presentation)
      }
    }
    for (provider in providers) {
      if (provider.name in InlayHintsUtils.disabledProviders || !provider.isLanguageSupported(file.language)) continue
      // Fresh default settings are used on each pass, where the IDE passes the settings it has
      // stored for the provider's key.
      val collector = provider.getCollectorFor(file, editor, provider.createSettings(), sink) ?: continue
      PsiTreeUtil.processElements(file, PsiElement::class.java) { collector.collect(it, editor, sink) }
    }
    return found.sortedBy { it.offset }
  }

  /**
   * Runs the passes again while a restart is requested within 3 s of the last one, at most 15 times, each 300 ms after
   * the request as the IDE's reparse delay; returns the listing.
   */
  fun run(): List<String> {
    var passes = 0
    do {
      if (passes > 0) Thread.sleep(300)
      DaemonCodeAnalyzer.restarts.drainPermits()
      Host.refresh(PathManager.getSystemDir(), Path.of(project.basePath!!))
      inlays = pass()
    } while (++passes < 15 && DaemonCodeAnalyzer.restarts.tryAcquire(3, TimeUnit.SECONDS))
    val lines = mutableListOf("inlays: ${inlays.size}")
    inlays.forEachIndexed { i, inlay ->
      val parts = inlay.presentation.parts().joinToString { (x, p) -> "$x-${x + p.width} \"$p\"" }
      lines += "#${i + 1} line ${document.getLineNumber(inlay.offset) + 1} offset ${inlay.offset}: ${inlay.presentation} | $parts"
    }
    for (inspection in PluginDescriptor.extensions("com.intellij.localInspection")) {
      val holder = ProblemsHolder(file)
      // Each inspection runs once over the whole file with isOnTheFly false, as in a batch run,
      // where the editor's highlighting passes true.
      val visitor = (PluginDescriptor.instantiate(inspection.getValue("implementationClass")) as LocalInspectionTool).buildVisitor(holder, false)
      PsiTreeUtil.processElements(file, PsiElement::class.java) { visitor.visitElement(it); true }
      for (p in holder.results) {
        lines += "problem line ${document.getLineNumber(p.psiElement.textRange.startOffset) + 1} '${p.psiElement.text}': ${p.descriptionTemplate}"
      }
    }
    return lines
  }

  /** The mouse enters inlay [n] (1-based) at x, presses and clicks [button] unless 0, and leaves; on the Swing thread. */
  fun mouse(n: Int, x: Int?, button: Int) {
    val inlay = inlays.getOrNull(n - 1) ?: return
    val p = inlay.presentation
    val at = x ?: p.parts().first().let { (x, part) -> x + part.width / 2 }
    val line = document.getLineNumber(inlay.offset)
    // Seven pixels a column, as in the presentations, with no account of tabs or the editor font.
    val left = 7 * (inlay.offset - document.getLineStartOffset(line))
    val y = line * editor.lineHeight + 5
    fun event(id: Int, b: Int) = MouseEvent(editor.contentComponent, id, System.currentTimeMillis(), 0, left + at, y, left + at, y, 1, false, b)
    onEdt {
      p.mouseMoved(event(MouseEvent.MOUSE_MOVED, 0), Point(at, 5))
      if (button != 0) {
        p.mousePressed(event(MouseEvent.MOUSE_PRESSED, button), Point(at, 5))
        p.mouseClicked(event(MouseEvent.MOUSE_CLICKED, button), Point(at, 5))
      }
      p.mouseExited()
    }
  }

  fun close() {
    onEdt { editor.release() }
    Host.closeProject(project)
  }
}

fun main(args: Array<String>) {
  if (args.firstOrNull() == "--settings") {
    val project = Host.openProject(Path.of("").toAbsolutePath())
    SettingsWindow.show(project)
    Host.closeProject(project)
    exitProcess(0)
  }
  val session = EditorSession(Path.of(args.singleOrNull() ?: error("usage: <file.yaml> | --settings")).toAbsolutePath())
  session.run().forEach(HostConsole::print)
  while (true) {
    val words = (HostConsole.readLine() ?: break).trim().split(Regex("\\s+"))
    val n = words.getOrNull(1)?.toIntOrNull() ?: 0
    when (words[0]) {
      "" -> continue
      "quit" -> break
      "click", "rclick", "hover" -> session.mouse(n, words.getOrNull(2)?.toIntOrNull(),
                                                  when (words[0]) { "click" -> MouseEvent.BUTTON1; "rclick" -> MouseEvent.BUTTON3; else -> 0 })
      "action", "notification" -> onEdt {
        val action = if (words[0] == "action") ActionManager.getInstance().getAction(words[1]) else Notification.last!!.actions[n - 1]
        action.actionPerformed(AnActionEvent(session.context))
      }
      "settings" -> onEdt { SettingsWindow.show(session.project) }
      else -> HostConsole.print("commands: click|rclick|hover N [x], action ID, notification N, settings, quit")
    }
    session.run().forEach(HostConsole::print)
  }
  session.close()
  Disposer.dispose(Host.app)
  exitProcess(0)
}
