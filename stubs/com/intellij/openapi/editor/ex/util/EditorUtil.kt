// Stand-in for the host IDE's editor utilities.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

object EditorUtil {
  fun disposeWithEditor(editor: Editor, disposable: Disposable) {
    editor.disposables += disposable
  }
}
