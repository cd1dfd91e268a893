// Stand-in for the host IDE's YAML PSI, built from SnakeYAML's nodes and marks.
package org.jetbrains.yaml.psi

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.*
import org.yaml.snakeyaml.DumperOptions.FlowStyle
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.Mark
import org.yaml.snakeyaml.nodes.*
import java.util.*

open class YAMLPsiElement : PsiElement()

open class YAMLValue : YAMLPsiElement()

private val PsiElement.firstValue get() = kids.firstOrNull { it is YAMLValue } as YAMLValue?
private val PsiElement.start get() = textRange.startOffset
private val PsiElement.end get() = textRange.endOffset

/**
 * One class covers every scalar style, with SnakeYAML's parsed value as textValue, whereas the
 * IDE's YAMLScalar is an interface with an implementation per style.
 */
class YAMLScalar internal constructor(val textValue: String) : YAMLValue()

class YAMLMapping : YAMLValue() {
  val keyValues get() = kids.filterIsInstance<YAMLKeyValue>()
}

class YAMLSequence : YAMLValue() {
  val items get() = kids.filterIsInstance<YAMLSequenceItem>()
}

class YAMLSequenceItem : YAMLPsiElement() {
  val value get() = firstValue
}

class YAMLKeyValue internal constructor(val keyText: String) : YAMLPsiElement() {
  val value get() = firstValue
}

class YAMLDocument : YAMLPsiElement() {
  val topLevelValue get() = firstValue
}

/** Up to a syntax error; comments and document markers are leaves too, all in document order. */
class YAMLFile internal constructor(file: VirtualFile, manager: PsiManager, text: String) :
  PsiFile(file, manager, YAMLLanguage.INSTANCE, text) {
  val documents get() = kids.filterIsInstance<YAMLDocument>()

  init {
    val t = text
    val bmp = t.none { it.isSurrogate() }
    // SnakeYAML counts code points
    fun Mark.at() = if (bmp) index else t.offsetByCodePoints(0, index)
    fun PsiElement.adopt(child: PsiElement, start: Int, end: Int, at: Int = kids.size) {
      var e = end
      while (e > start && t[e - 1].isWhitespace()) e--
      child.textRange = TextRange(start, e)
      child.parent = this
      kids.add(at, child)
    }
    // an alias (its anchor's node again) is left out, as an empty value
    val seen = Collections.newSetFromMap(IdentityHashMap<Node, Boolean>())
    fun PsiElement.value(node: Node) {
      val s = node.startMark.at()
      val e = node.endMark.at()
      if (!seen.add(node) || s == e) return
      val v = when (node) {
        is ScalarNode -> YAMLScalar(node.value).apply { adopt(LeafPsiElement(YAMLTokenTypes.TEXT), s, e) }
        is MappingNode -> YAMLMapping().apply {
          for (tuple in node.value) {
            val k = tuple.keyNode
            val kv = YAMLKeyValue((k as? ScalarNode)?.value.orEmpty())
            kv.adopt(LeafPsiElement(YAMLTokenTypes.SCALAR_KEY), k.startMark.at(), k.endMark.at())
            kv.value(tuple.valueNode)
            adopt(kv, k.startMark.at(), kv.kids.last().end)
          }
        }
        is SequenceNode -> YAMLSequence().apply {
          for (n in node.value) {
            val item = YAMLSequenceItem()
            item.value(n)
            var dash = n.startMark.at() - 1
            while (dash > s && t[dash].isWhitespace()) dash--
            if (t[dash] != '-') dash = n.startMark.at()
            adopt(item, dash, item.kids.lastOrNull()?.end ?: (dash + 1))
          }
        }
        else -> return
      }
      // a block collection ends with its last child
      adopt(v, s, if (node is CollectionNode<*> && node.flowStyle != FlowStyle.FLOW) v.kids.last().end else e)
    }
    runCatching {
      for (node in Yaml().composeAll(t.reader())) {
        val doc = YAMLDocument()
        doc.value(node)
        val s = node.startMark.at()
        adopt(doc, s, doc.kids.lastOrNull()?.end ?: s)
      }
    }
    // into the innermost element around it
    fun PsiElement.place(leaf: LeafPsiElement, start: Int, end: Int) {
      kids.firstOrNull { it !is LeafPsiElement && start in it.start until it.end }?.let { return it.place(leaf, start, end) }
      adopt(leaf, start, end, kids.indexOfFirst { it.start > start }.takeIf { it >= 0 } ?: kids.size)
    }
    val inScalar = BitSet()
    PsiTreeUtil.processElements(this, LeafPsiElement::class.java) { inScalar.set(it.start, it.end); true }
    Regex("(?m)^---(?=\\s|$)").findAll(t).forEach { place(LeafPsiElement(YAMLTokenTypes.DOCUMENT_MARKER), it.range.first, it.range.first + 3) }
    var i = 0
    while (i < t.length) {
      if (t[i] == '#' && !inScalar[i] && (i == 0 || t[i - 1].isWhitespace())) {
        val e = t.indexOf('\n', i).takeIf { it >= 0 } ?: t.length
        place(PsiComment(YAMLTokenTypes.COMMENT), i, e)
        i = e
      }
      else i++
    }
  }
}
