/*
 * Holds item and download counts for one subtitle language.
 */
package com.briridor.braneria

data class BraneRiaStatusInfoSubtitleStream(val itemCount: Int,
                                              val downloadCount: Int,
                                          val language: String)
