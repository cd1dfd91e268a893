/*
 * Parses a YAML document's text into a Kubernetes object, first reading the text under a read
 * action, and starts a refresh of that document's inlays.
 */
package com.intellij.kubernetes.inlays

import com.intellij.kubernetes.view.mappers.yamlToKubernetesObject
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import io.kubernetes.client.common.KubernetesObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.yaml.psi.YAMLDocument

internal suspend fun CoroutineScope.loadCachedKubernetesObject(document: YAMLDocument, project: Project): KubernetesObject? {
    val content = readAction { document.text }
    val obj = content.yamlToKubernetesObject()
    // Launched as a child, so the parsed object is returned without waiting for the inlay update.
    launch {
        project.updateDocumentInlays(document)
    }
    return obj
}
