/*
 * Pure parse of a secure-settings component list (enabled notification listeners, enabled
 * accessibility services): whether it names one component of this app.
 */
package dev.beldevio.mobile.agent

/**
 * Whether the listener component [packageName]/[className] is listed in an
 * enabled_notification_listeners string. Pure string parse.
 *
 * Entries are split on ':', ';' and ','. For an entry of our package the class part may be:
 *  - abbreviated:       `<pkg>/.Cls` (shorthand for `<pkg>` + `.Cls`)
 *  - fully qualified:   `<pkg>/<fully.qualified.Class>`
 *  - a bare class name with no package separator.
 * A null/blank value yields false.
 */
fun componentSwitchOn(raw: String?, packageName: String, className: String): Boolean {
    // An entry only counts when it names packageName, so an empty package can never match.
    if (raw.isNullOrBlank() || packageName.isEmpty()) return false
    return raw.split(':', ';', ',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .any { entry ->
            val flatPkg = entry.substringBefore('/')
            // An entry with no '/' gets an empty class part and is rejected on the next line. For
            // example, "pkg/.Svc" with packageName "pkg" compares "pkg.Svc" against className.
            val flatClass = entry.substringAfter('/', missingDelimiterValue = "")
            if (flatPkg != packageName || flatClass.isEmpty()) false
            else when {
                // Abbreviated form: ".Cls" means <pkg>.Cls.
                flatClass.startsWith(".") -> packageName + flatClass == className
                // Fully qualified: a dotted class that must match our class name.
                flatClass.contains(".") -> flatClass == className
                // Bare class with no package: ours iff it names our class.
                else -> packageName + "." + flatClass == className ||
                    flatClass == className.substringAfterLast('.')
            }
        }
}
