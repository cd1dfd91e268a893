// Stand-in for the host IDE API: JSON schema mappings; the host has none.
package com.jetbrains.jsonSchema

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class JsonSchemaMappingsProjectConfiguration {
  fun findMappingForFile(file: VirtualFile?): Any? = null

  companion object {
    fun getInstance(project: Project) = JsonSchemaMappingsProjectConfiguration()
  }
}
