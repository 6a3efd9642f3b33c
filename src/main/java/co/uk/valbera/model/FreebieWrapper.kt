/*
 * Stores one freebie as a Realm row tagged with the list it came from (the negative category
 * constants stand for the all, today and search lists) and one of three sort modes.
 */
package co.uk.valbera.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FreebieWrapper() : RealmObject() {

    companion object {
        const val CATEGORY_ID_ALL = -1
        const val CATEGORY_ID_TODAY = -2
        const val CATEGORY_SEARCH = -3

        const val SORT_DEFAULT = 0
        const val SORT_RECENT = 1
        const val SORT_POPULAR = 2
    }

    @PrimaryKey
    var id: String = ""
    var categoryId = CATEGORY_ID_ALL
    var sort = SORT_DEFAULT
    var freebie: Freebie? = null

    constructor(categoryId: Int,
                sort: Int,
                freebie: Freebie) : this() {
        this.categoryId = categoryId
        this.sort = sort
        this.freebie = freebie
        // The key joins all three values, so category -2, sort 1 and freebie id "abc" give
        // "-2-1-abc", and one freebie gets one row per category and sort pair.
        id = "$categoryId-$sort-${freebie.id}"
    }

}
