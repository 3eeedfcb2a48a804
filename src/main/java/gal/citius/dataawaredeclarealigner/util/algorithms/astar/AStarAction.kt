/*
 * Declares an empty marker type for A* actions.
 */
package gal.citius.dataawaredeclarealigner.util.algorithms.astar

interface AStarAction
