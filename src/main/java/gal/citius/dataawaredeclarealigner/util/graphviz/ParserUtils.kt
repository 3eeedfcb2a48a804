/*
 * Builds GraphvizGen graphs with HTML labels from better-parse syntax trees and parser structures.
 * In the tree graph, each node pairs a tree with its depth, so edges can report how many levels
 * were collapsed. In the parser graph, children are found by reflecting over each parser's
 * members. A name map filled while children are listed is then read when edges are labelled.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

import com.github.h0tk3y.betterParse.grammar.Grammar
import com.github.h0tk3y.betterParse.lexer.Token
import com.github.h0tk3y.betterParse.parser.Parser
import com.github.h0tk3y.betterParse.st.SyntaxTree

import gal.citius.dataawaredeclarealigner.util.collections.Color
import gal.citius.dataawaredeclarealigner.util.collections.colorizeKExprHtml
import gal.citius.dataawaredeclarealigner.util.collections.generateColorPalette
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.escapeHtml
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv.safeLabel
import gal.citius.dataawaredeclarealigner.util.misc.maxLineLengthHTML

import io.ksmt.expr.KExpr

import kotlin.reflect.KCallable
import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

/**
 * KSMT expressions get colorized markup, and collections recurse per element inside bold brackets.
 * Anything else is escaped and wrapped at 80 characters with left-aligned breaks.
 */
fun defaultItemToHtmlString(item: Any?): String = when (item) {
  is KExpr<*> -> item.colorizeKExprHtml()
  is Collection<*> -> item.joinToString("<b>, </b>", "<b>[</b>", "<b>&#93;</b>", transform = ::defaultItemToHtmlString)
  else ->
    item.toString()
      .escapeHtml()
      .maxLineLengthHTML(80, lineBreak = "<br align=\"left\"/>")
      .first
}

/**
 * The root starts at depth 0; each child's depth is its parent's plus one.
 */
fun SyntaxTree<*>.toGraphvizGen(
  filterDuplicateItemStrings: Boolean = true,
  itemToHtmlString: (Any?) -> String = ::defaultItemToHtmlString
) =
  GraphvizGen<Pair<SyntaxTree<*>, Int>, Unit>(
    roots = {
      listOf(this@toGraphvizGen to 0)
    },
    children = { parentAndLevel, _ ->
      val (parent) = parentAndLevel
      val relations = if (!filterDuplicateItemStrings) {
        parent.children.map { it to (parentAndLevel.second + 1) }
      } else {
        // The search is breadth-first from the parent. A descendant whose rendered string was
        // already seen is replaced by its own children, so runs of equal labels collapse into one
        // edge.
        val maybeDuplicates = mutableListOf(parentAndLevel)
        // Seeding with the parent makes the first pop descend into its children. The map keeps
        // insertion order, so drop(1) below removes exactly the parent.
        val knownStrings = mutableMapOf<String, Pair<SyntaxTree<*>, Int>>(
          itemToHtmlString(parent.item) to parentAndLevel
        )
        while (maybeDuplicates.isNotEmpty()) {
          val (current, level) = maybeDuplicates.removeAt(0)
          // Example: parent "x" at depth 2 has a child "x" whose child is "y". The middle node is
          // skipped, "y" is kept at depth 4, and the edge reads "(skipped 1)".
          if (knownStrings.containsKey(itemToHtmlString(current.item))) {
            maybeDuplicates.addAll(current.children.map { it to level + 1 })
            continue
          }
          knownStrings[itemToHtmlString(current.item)] = current to level
        }
        knownStrings.values.drop(1)
      }
      relations.map { it to Unit }
    },
    decorateNode = { state, _ ->
      val stmt = this as DotNodeAttrStmt
      val tree = state.first

      val labelHtml = "<u>[${tree.parser.javaClass.simpleName.escapeHtml()}] ${tree.range}</u><br/>" +
        itemToHtmlString(tree.item)
      stmt.label = labelHtml.safeLabel(true)
      stmt.shape = DotNodeShape.BOX
    },
    decorateEdge = { state, _, toState, _ ->
      val labelText = toState.second.let { to ->
        state.second.let { from ->
          if (to > from + 1) "(skipped ${to - from - 1})" else ""
        }
      }

      label = labelText.safeLabel()
    }
  )

fun Parser<*>.toGraphvizGen(): GraphvizGen<Parser<*>, Unit> {
  // Colors are assigned per parser class on first sight, so instances of one class share a color.
  val colors = generateColorPalette().iterator()
  // TODO what about multiple definitions of a parser?
  val definedColors = mutableMapOf<KClass<*>, Color>()
  // Edges use this name first; otherwise they use the name of the single parent member returning
  // the child, or an empty label.
  val betterNames = mutableMapOf<Parser<*>, String>()

  return GraphvizGen(
    roots = { listOf(this@toGraphvizGen) },
    children = { parent, _ ->
      parentToChildrenWithMeta(betterNames, parent)
        .map { (_, child) -> child to Unit }
    },
    decorateEdge = { parent, _, child, _ ->
      label =
        (betterNames[child] ?: parentToChildrenWithMeta(betterNames, parent)
          .singleOrNull { it.second == child }
          ?.first?.name ?: "")
          .safeLabel()
    },
    decorateNode = { parser, _ ->
      val stmt = this as DotNodeAttrStmt
      val color = definedColors.getOrPut(parser::class) { colors.next() }.toHex()
      with(Gv) {
        // Token labels add the token's text split into 30-character lines; everything is escaped
        // before the font tag wraps it.
        stmt.label =
          """<<font color="$color">${
            ((parser.javaClass.simpleName ?: " (null)") + if (parser is Token) "\n" + ".{30}".toRegex(RegexOption.DOT_MATCHES_ALL).replace(
              parser.toString(),
              "$0\n"
            ) else "").escapeHtml()
          }</font>>"""
        stmt.peripheries = if (parser is Grammar<*>) 3 else 1
        stmt.shape = DotNodeShape.BOX
        stmt.color = if (parser is Token) "blue" else "black"
      }
    },
    decorateGraph = { _ ->
      if (this is DotRootGraph) {
        rankdir = DotRankDir.TB
        ranksep = .1
      }
      this
    }
  )
}

/**
 * Every member that takes only its receiver and returns a Parser or Collection type is called on
 * the parent. Collections are reduced to their Parser elements, and each parser is kept once.
 */
private fun parentToChildrenWithMeta(
  betterNames: MutableMap<Parser<*>, String>,
  parent: Parser<*>
) =
  parent::class.members.filter {
    (it.returnType.classifier is KClass<*> && (it.returnType.classifier as KClass<*>).isSubclassOf(Parser::class)) ||
      (it.returnType.classifier is KClass<*> && (it.returnType.classifier as KClass<*>).isSubclassOf(Collection::class))
  }.filter { it.parameters.size == 1 }.map { it to it.call(parent) }
    .flatMapTo(mutableSetOf<Pair<KCallable<*>, Parser<*>>>()) { (p, res) ->
      (res as? Collection<*>)?.mapNotNull { it as? Parser<*> }?.map { p to it } ?: listOf(p to res as Parser<*>)
    }.map { (p, parser) ->
      if (p.name !in listOf("declaredParsers", "tokens")) {
        // This runs before the grammar filter, so a grammar's named properties still name parsers
        // reached later through its root parser.
        betterNames.getOrPut(parser) { p.name }
      }
      p to parser
    }
    // a grammar is only followed through its root parser
    .filterNot { (p) ->
      parent is Grammar<*> && p.name != "rootParser"
    }
    .distinctBy { (_, parser) -> parser }
