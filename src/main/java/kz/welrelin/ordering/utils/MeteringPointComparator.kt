/*
 * Comparator over MeteringPoint whose compare returns zero for every pair.
 */
package kz.welrelin.ordering.utils

import kz.welrelin.ordering.model.MeteringPoint

class MeteringPointComparator : Comparator<MeteringPoint> {
    override fun compare(lhs: MeteringPoint, rhs: MeteringPoint): Int {
       return 0
    }


}
