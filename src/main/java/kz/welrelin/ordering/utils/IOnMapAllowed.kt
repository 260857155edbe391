/*
 * Callback interface whose onMapAllowed takes no arguments and returns nothing.
 */
package kz.welrelin.ordering.utils

interface IOnMapAllowed {
    fun onMapAllowed()
}
