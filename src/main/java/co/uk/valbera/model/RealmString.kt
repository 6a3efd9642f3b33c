/*
 * Wraps a single nullable string as a Realm object for storage.
 */
package co.uk.valbera.model

import io.realm.RealmObject

open class RealmString() : RealmObject() {

    var value: String? = null

    constructor(value: String) : this() {
        this.value = value
    }

}
