/*
 * Route progress snapshot; turn defaults to "straight" and turnDistance to null.
 */
package fr.quatania.sos.navigation

data class NavProgress(
  val remaining: Double,
  val offRoute: Double,
  val bearing: Double,
  val turnDistance: Double? = null,
  val turn: String = "straight",
)
