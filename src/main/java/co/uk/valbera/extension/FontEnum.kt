/*
 * Maps four font weights to a name and an integer id; byId returns null for unknown ids.
 */
package co.uk.valbera.extension

enum class FontEnum(val font: String, val id: Int) {
    LIGHT("light", 0),
    REGULAR("regular", 1),
    MEDIUM("medium", 2),
    BOLD("bold", 3);

    companion object {
        fun byId(id: Int): FontEnum? {
            for (f in values()) if (f.id == id) return f
            return null
        }
    }
}
