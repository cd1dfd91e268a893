// Stand-in for the host IDE API: the JSON file type.
package com.intellij.json

import com.intellij.openapi.fileTypes.FileType

object JsonFileType : FileType {
  override fun getName() = "JSON"
}
