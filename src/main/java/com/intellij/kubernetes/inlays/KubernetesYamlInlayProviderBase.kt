/*
 * Base class for YAML inlay hint providers that have no settings, each identified by a
 * subclass-supplied id and display name. getCollectorFor lets a collector be created only for
 * plain Kubernetes files and, outside monolith mode, only when a registry flag is on; otherwise it
 * hands off to the subclass's getYamlCollector. startUpdatingJob keeps at most one active
 * coroutine per editor and user-data key, launched in the project service's scope and cancelled
 * when the editor is disposed.
 */
package com.intellij.kubernetes.inlays

import com.intellij.codeInsight.hints.ChangeListener
import com.intellij.codeInsight.hints.ImmediateConfigurable
import com.intellij.codeInsight.hints.InlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.NoSettings
import com.intellij.codeInsight.hints.SettingsKey
import com.intellij.kubernetes.view.vfs.isPlainKubernetesFile
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.yaml.YAMLLanguage
import javax.swing.JComponent
import javax.swing.JPanel

private val LOG: Logger = logger<KubernetesYamlInlayProviderBase>()

internal abstract class KubernetesYamlInlayProviderBase : InlayHintsProvider<NoSettings> {

    protected abstract val providerId: String

    protected abstract val providerDisplayName: String

    // Lazy, so providerId is read on first access rather than during base-class construction, when
    // a subclass property may not be initialized yet.
    final override val key: SettingsKey<NoSettings> by lazy { SettingsKey(providerId) }

    override val isVisibleInSettings: Boolean = true

    final override fun createSettings(): NoSettings = NoSettings()

    final override val name: String
        get() = providerDisplayName

    override val previewText: String
        get() = ""

    // Only YAML files reach getCollectorFor, where the stricter Kubernetes check follows.
    override fun isLanguageSupported(language: Language): Boolean = language is YAMLLanguage

    final override fun getCollectorFor(file: PsiFile, editor: Editor, settings: NoSettings, sink: InlayHintsSink): InlayHintsCollector? {
        // Inlays are scoped to plain Kubernetes files only.
        if (!file.isPlainKubernetesFile) {
            LOG.debug("K8S_INLAY_DIAG collector skipped: provider=$providerId reason=notPlainKubernetesFile file=${file.name} virtualFile=${file.virtualFile?.path} language=${file.language.id}")
            return null
        }
        // Both flags are kept in locals so the debug line below reports the values that drove the
        // decision.
        val isMonolith = IdeProductMode.isMonolith()
        val splitInlaysEnabled = Registry.`is`("kubernetes.inlays.in.split.enabled")

        // Outside monolith mode, `kubernetes.inlays.in.split.enabled` switches the inlays off.
        if (!isMonolith && !splitInlaysEnabled) {
            LOG.debug("K8S_INLAY_DIAG collector skipped: provider=$providerId reason=splitInlaysDisabled file=${file.name} virtualFile=${file.virtualFile?.path}")
            return null
        }
        val collector = getYamlCollector(file, editor, sink)
        LOG.debug("K8S_INLAY_DIAG collector requested: provider=$providerId file=${file.name} virtualFile=${file.virtualFile?.path} collector=${collector?.javaClass?.name} isMonolith=$isMonolith splitInlaysEnabled=$splitInlaysEnabled")
        return collector
    }

    // Called only after both gates pass; returning null means no hints for this file.
    protected abstract fun getYamlCollector(file: PsiFile, editor: Editor, sink: InlayHintsSink): InlayHintsCollector?

    override fun createConfigurable(settings: NoSettings): ImmediateConfigurable = object : ImmediateConfigurable {
        override fun createComponent(listener: ChangeListener): JComponent = JPanel()
    }

    // Stores the job in the editor's user data under key, so each distinct key gets its own
    // independent updater per editor.
    protected fun startUpdatingJob(project: Project, editor: Editor, key: Key<Job>, block: suspend CoroutineScope.() -> Unit) {
        val job = editor.getUserData(key)
        // A finished or cancelled job is replaced, while an active one is kept, so repeated calls
        // do not launch duplicate updaters.
        if (job == null || !job.isActive) {
            // UNDISPATCHED runs block at once on the calling thread until its first suspension,
            // rather than waiting for a dispatcher.
            val newJob = project.service<KubernetesInlayHintsService>().coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                block()
            }
            editor.putUserData(key, newJob)
            // Each launched job registers its own disposable, so closing the editor cancels it.
            EditorUtil.disposeWithEditor(editor, object : Disposable {
                override fun dispose() {
                    newJob.cancel()
                }
            })
        }
    }
}
