/*
 * Builds the Kubernetes schema settings page: a checkbox for taking specs from the cluster, a link
 * to the cluster settings page, an editable table of CRD and OpenAPI file paths or URLs, and a
 * button that clears the schema cache. reset loads the checkbox and table from project settings,
 * isModified compares them with the stored values, and apply writes them back and announces a
 * cluster change. Availability checks and cache clearing run their IO work on Dispatchers.IO
 * inside a panel-owned coroutine scope, then return to the UI thread to update the table or result
 * label.
 */
package com.intellij.kubernetes.settings.subpanels

import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.ide.setToolTipText
import com.intellij.kubernetes.KubernetesSpecManager
import com.intellij.kubernetes.config.KubernetesProjectSettings
import com.intellij.kubernetes.config.readEffectiveSpecSources
import com.intellij.kubernetes.config.updateSpecSources
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.kubernetes.settings.KubernetesClusterConfigurable
import com.intellij.kubernetes.ui.SpecSourceTableView
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.application.UI
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.AnActionButton
import com.intellij.ui.LayeredIcon
import com.intellij.ui.TableUtil
import com.intellij.ui.TitledSeparator
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.initOnShow
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class KubernetesSchemasSettingsPanel(
  val project: Project,
  parentDisposable: Disposable
) : KubernetesSettingsPanel(BorderLayout()) {

  private val specTable = SpecSourceTableView(project).apply { visibleRowCount = 15 }
  private lateinit var specTableDecorator: JPanel
  private val projectSettings get() = KubernetesProjectSettings.getInstance(project)
  /**
   * A child of the project-level service scope, so running checks end when the project scope ends,
   * and also when parentDisposable is disposed.
   */
  private val coroutineScope =
    project
      .service<MyCoroutineScopeProviderService>().coroutineScope
      .childScope("KubernetesSchemasSettingsPanel")
      .apply {
        parentDisposable.whenDisposed {
          cancel()
        }
      }

  /**
   * Both are assigned inside the panel DSL in init, so nothing may read them before that block has
   * run.
   */
  private lateinit var getSpecFromClusterCheckBox: Cell<JBCheckBox>
  private lateinit var configureClusterLink: Cell<ActionLink>

  init {
    specTable.showGrid = false
    specTable.openAddSpecificationPopup = { openSpecTableAddAction() }

    val settingsPanel = panel {
      row {
        getSpecFromClusterCheckBox = checkBox(message("KubernetesSettings.checkboxGetSpecFromCluster.title"))
          .gap(RightGap.SMALL)
        configureClusterLink = link(message("KubernetesSettings.linkConfigureCluster.title")) {
          // Looks up the Settings dialog from the link's own data context and switches to the
          // cluster page; outside a Settings dialog, or if that page is not found, the click does
          // nothing.
          val context = DataManager.getInstance().getDataContext(configureClusterLink.component)
          Settings.KEY.getData(context)?.let { it.find(KubernetesClusterConfigurable::class.java)?.let { c -> it.select(c) } }
        }
      }
      row {
        cell(TitledSeparator(message("KubernetesSettings.crdAndOpenApiTable.title")))
          .resizableColumn()
      }.layout(RowLayout.PARENT_GRID)
        .topGap(TopGap.MEDIUM)
      row {
        specTableDecorator = createSpecTableDecorator()
        cell(specTableDecorator)
          .align(AlignX.FILL)
      }.layout(RowLayout.PARENT_GRID)
      buildButtons(this)
    }
    // Must follow the panel block, because reset reads getSpecFromClusterCheckBox, which is only
    // assigned there.
    reset()
    add(settingsPanel, BorderLayout.CENTER)

    // On first display, calls getCrdSpecFilePaths(true) and then refreshes the availability marks,
    // so the table shows current status without user action.
    initOnShow("RefreshCRDAvailability") {
      project.service<KubernetesSpecManager>().getCrdSpecFilePaths(true)
      updateSpecStatuses()
    }
  }

  /**
   * The table calls this through openAddSpecificationPopup. It goes through the decorator's add
   * button when one exists, so the popup is anchored at that button; otherwise it opens at the
   * table's best position.
   */
  private fun openSpecTableAddAction() {
    val addButton = ToolbarDecorator.findAddButton(specTableDecorator)
    if (addButton != null) {
      addButton.actionPerformed(ActionUtil.createEmptyEvent())
    } else {
      showSpecTableAddPopup(null)
    }
  }

  private fun showSpecTableAddPopup(button: AnActionButton?) {
    val group = DefaultActionGroup()
    group.add(object : AnAction(" " + message("KubernetesSettings.crdAndOpenApiTable.actionAddFile.title") + " ") {
      override fun actionPerformed(e: AnActionEvent) {
        specTable.addLocalPaths()
        updateSpecStatuses()
      }
    })
    group.add(object : AnAction(" " + message("KubernetesSettings.crdAndOpenApiTable.actionAddUrl.title") + " ") {
      override fun actionPerformed(e: AnActionEvent) {
        specTable.addUrl()
        updateSpecStatuses()
      }
    })
    // With no button, which is the openSpecTableAddAction fallback, the popup takes its data
    // context from the table itself.
    val context = button?.dataContext ?: DataManager.getInstance().getDataContext(specTable)
    val popup = PopupFactoryImpl.ActionGroupPopup(
      null,
      null,
      group,
      context,
      ActionPlaces.getPopupPlace("KubernetesSchemasSettingsPanel"),
      PresentationFactory(),
      ActionPopupOptions.empty(),
      null
    )
    if (button != null) {
      popup.show(button.preferredPopupPoint)
    } else {
      popup.showInBestPositionFor(context)
    }
  }

  private fun createSpecTableDecorator(): JPanel =
    ToolbarDecorator.createDecorator(specTable)
      .disableUpDownActions()
      .setAddIcon(LayeredIcon.ADD_WITH_DROPDOWN)
      .setAddAction { button -> showSpecTableAddPopup(button) }
      .setRemoveAction { TableUtil.removeSelectedItems(specTable) }
      .createPanel()

  /**
   * Checks in the background which of the table's spec sources are available and shows the result in the table
   */
  internal fun updateSpecStatuses() {
    // Ends any cell edit in progress before the items are read.
    TableUtil.stopEditing(specTable)
    // Example: entries "a.yaml", "  ", null and "a.yaml" reduce to ["a.yaml"], so each source is
    // checked once.
    val pathsOrUrls =
      specTable.items
        .mapNotNull { it.specSource.pathOrUrl }
        .filter { it.isNotBlank() }
        .distinct()
    // The current modality is passed so the UI continuation can run while the modal settings
    // dialog is open. statuses holds only the sources found available, and updateAvailability
    // receives that subset.
    coroutineScope.launch(Dispatchers.UI + ModalityState.current().asContextElement()) {
      val statuses =
        withContext(Dispatchers.IO) {
          pathsOrUrls.filter { project.service<KubernetesSpecManager>().isExternalSpecAvailable(it) }
        }
      specTable.updateAvailability(statuses)
    }
  }

  private fun buildButtons(panel: Panel) {
    panel.row {
      lateinit var doneLabel: JLabel
      lateinit var clearSchemasButton: Cell<JButton>
      // Declared lateinit before assignment so the click handler can refer to its own button.
      clearSchemasButton =
        button(message("KubernetesSettings.crdAndOpenApiTable.zoneClearSchemaCache.button.title"))
        {
          doneLabel.text = message("KubernetesSettings.crdAndOpenApiTable.zoneClearSchemaCache.labelResult.reset.text")
          doneLabel.icon = AllIcons.Actions.BuildLoadChanges

          // Disabled while clearing so repeated clicks cannot start overlapping runs; finally
          // re-enables it on both success and failure.
          clearSchemasButton.enabled(false)
          coroutineScope.launch(Dispatchers.UI + ModalityState.current().asContextElement()) {
          try {
              withContext(Dispatchers.IO) {
                project.clearSchemaCache()
              }
            // The status refresh starts only after the cache clear has finished on the IO
            // dispatcher.
            updateSpecStatuses()
            doneLabel.text = message("KubernetesSettings.crdAndOpenApiTable.zoneClearSchemaCache.labelResult.success.text")
            doneLabel.icon = AllIcons.General.InspectionsOK
          } catch (e: Exception) {
            doneLabel.text = message("KubernetesSettings.crdAndOpenApiTable.zoneClearSchemaCache.labelResult.failure.text")
            doneLabel.icon = AllIcons.General.BalloonError
            // After the failure label is shown, the exception is rethrown to the coroutine scope.
            throw e
          } finally {
              clearSchemasButton.enabled(true)
            }
          }
        }
          .applyToComponent {
            setToolTipText(HtmlChunk.text(message("KubernetesSettings.crdAndOpenApiTable.zoneClearSchemaCache.button.tooltip")))
          }
      // Assigned after the button is built; the click handler reads doneLabel only on click, by
      // which time it is set.
      doneLabel = label("").component
    }
  }

  /**
   * Rows with a null or blank path and duplicate rows are dropped before comparing, so an extra
   * empty row does not mark the page as modified. The list comparison depends on order: the same
   * sources reordered count as modified.
   */
  override fun isModified(): Boolean {
    val specSources = specTable
      .items
      .asSequence()
      .filterNot { it.specSource.pathOrUrl.isNullOrBlank() }
      .distinct()
      .toList()
    return !(specSources == project.readEffectiveSpecSources()
             && getSpecFromClusterCheckBox.component.isSelected == projectSettings.state.getSpecFromCluster)
  }

  /**
   * Saves the checkbox first and then all table rows. Subscribers to
   * KubernetesProjectSettings.TOPIC receive onCurrentClusterChanged only after both are stored.
   */
  override fun apply() {
    projectSettings.state.apply {
      getSpecFromCluster = getSpecFromClusterCheckBox.component.isSelected
    }
    project.updateSpecSources(specTable.items)
    project.messageBus.syncPublisher(KubernetesProjectSettings.TOPIC).onCurrentClusterChanged()
    // Registers the same refresh again on show, so CRD paths and statuses are reloaded after the
    // new sources are saved.
    initOnShow("RefreshCRDAvailability") {
      project.service<KubernetesSpecManager>().getCrdSpecFilePaths(true)
      updateSpecStatuses()
    }
  }

  /**
   * Discards unsaved edits by reloading the table with the effective spec sources and the checkbox
   * with the stored flag.
   */
  override fun reset() {
    specTable.model.items = project.readEffectiveSpecSources()
    getSpecFromClusterCheckBox.component.isSelected = projectSettings.state.getSpecFromCluster
  }

  /**
   * A project-level service whose CoroutineScope is supplied by the platform; it exists only to
   * give the panel a parent scope.
   */
  @Service(Service.Level.PROJECT)
  private class MyCoroutineScopeProviderService(val coroutineScope: CoroutineScope)
}
