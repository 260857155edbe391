/*
 * Callback interface whose onCallAllowed takes no arguments and returns nothing.
 */
package kz.welrelin.ordering.utils

interface IOCallAllowed {
    fun onCallAllowed()
}
