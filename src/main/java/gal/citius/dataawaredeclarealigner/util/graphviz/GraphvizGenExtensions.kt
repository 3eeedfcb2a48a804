@file:JvmName("GraphvizGenKt")

package gal.citius.dataawaredeclarealigner.util.graphviz

import gal.citius.dataawaredeclarealigner.util.collections.Either

/**
 * [GraphvizGen] that combines two generators over the disjoint union of their nodes and edges: nodes and edges of this
 * generator become [Either.Left] values and those of [b] become [Either.Right] values. Each part is handled by the
 * generator it comes from, with its metadata seen through [GraphvizGenMetaLeft] or [GraphvizGenMetaRight].
 */
infix operator fun <T1 : Any, E1 : Any, T2 : Any, E2 : Any> GraphvizGen<T1, E1>.plus(
    b: GraphvizGen<T2, E2>
): GraphvizGen<Either<T1, T2>, Either<E1, E2>> = GraphvizGen(
    roots = {
        this.roots().map { Either.Left(it) } + b.roots().map { Either.Right(it) }
    },
    children = { node, meta ->
        when (node) {
            is Either.Left -> this.children(node.value, GraphvizGenMetaLeft(meta))
                .map { (t, e) -> Either.Left(t) to Either.Left(e) }
            is Either.Right -> b.children(node.value, GraphvizGenMetaRight(meta))
                .map { (t, e) -> Either.Right(t) to Either.Right(e) }
        }
    },
    getNodeKind = { node, meta ->
        when (node) {
            is Either.Left -> this.getNodeKind(node.value, GraphvizGenMetaLeft(meta))
            is Either.Right -> b.getNodeKind(node.value, GraphvizGenMetaRight(meta))
        }
    },
    decorateNode = { node, meta ->
        when (node) {
            is Either.Left -> this@plus.decorateNode(this, node.value, GraphvizGenMetaLeft(meta))
            is Either.Right -> b.decorateNode(this, node.value, GraphvizGenMetaRight(meta))
        }
    },
    decorateEdge = { from, edge, to, meta ->
        when (from) {
            is Either.Left -> {
                // Edges mixing both sides are not decorated
                if (edge !is Either.Right && to !is Either.Right)
                    // The check above ensures edge and to are Left here, so leftValue reads them.
                    // Edges with any Right part get no decoration.
                    this@plus.decorateEdge(this, from.value, edge.leftValue, to.leftValue, GraphvizGenMetaLeft(meta))
            }
            is Either.Right -> {
                // Mirror of the left case. Only edges whose parts are all Right are decorated, by
                // b.
                if (edge !is Either.Left && to !is Either.Left)
                    b.decorateEdge(this, from.value, edge.rightValue, to.rightValue, GraphvizGenMetaRight(meta))
            }
        }
    },
    decorateGraph = { meta ->
        b.decorateGraph(this@plus.decorateGraph(this, GraphvizGenMetaLeft(meta)), GraphvizGenMetaRight(meta))
    }
)

/**
 * Renders through toGraphviz. singleLine is passed on unchanged.
 */
fun <T : Any, E : Any> GraphvizGen<T, E>.dot(singleLine: Boolean = false): String =
    this.toGraphviz().dot(singleLine)

/**
 * Converts to a GraphvizGen first, then renders it the same way.
 */
fun <T : Any, E : Any> ToGraphvizGen<T, E>.dot(singleLine: Boolean = false): String =
    this.toGraphvizGen().dot(singleLine)
