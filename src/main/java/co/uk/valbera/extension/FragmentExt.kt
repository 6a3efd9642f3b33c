/*
 * Wraps FragmentManager transactions for an activity's fragment container, using the container id
 * from the navigation library's R class by default. Every replace helper leads into the full
 * replaceFragment. It chooses between a plain replace, a return to an existing back stack entry
 * tagged with the fragment's class name, and a new untagged entry. Commits allow state loss, so a
 * transaction after state is saved is not rejected but may not survive a restore.
 */
package co.uk.valbera.extension

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.ui.R

@JvmOverloads
fun FragmentActivity.getCurrentFragment(id: Int = R.id.container): Fragment? {
    return supportFragmentManager.findFragmentById(id)
}

fun FragmentActivity.replaceFragmentWithoutAddingToStack(fragment: Fragment) {
    // Zero animation ids mean no custom animation.
    replaceFragment(fragment, 0, 0, 0, 0, false, R.id.container)
}

fun FragmentActivity.replaceFragmentWithNullStack(fragment: Fragment) {
    replaceFragment(fragment, 0, 0, 0, 0, null, R.id.container)
}

fun FragmentActivity.replaceFragment(fragment: Fragment, containerId: Int = R.id.container) {
    replaceFragment(fragment, 0, 0, 0, 0, true, containerId)
}

/**
 * addToStack: false replaces without a back stack entry, true reuses an existing entry
 * tagged with the fragment's class name if present, null adds an untagged entry.
 */
@JvmOverloads
fun FragmentActivity.replaceFragment(
    fragment: Fragment,
    enter: Int,
    exit: Int,
    popEnter: Int,
    popExit: Int,
    addToStack: Boolean? = true,
    containerId: Int = R.id.container
) {
    if (addToStack == false) {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(enter, exit, popEnter, popExit)
            replace(containerId, fragment)
        }.commitAllowingStateLoss()
        return
    }
    // The tag is the class name only when addToStack is true; when addToStack is null, the tag
    // stays null.
    val tag: String? = addToStack?.let { fragment.javaClass.name }
    // With a null tag, this pops the top entry, so the null mode replaces the current top entry
    // instead of stacking on it.
    val fragmentPopped: Boolean = supportFragmentManager.popBackStackImmediate(tag, 0)
    // When an entry tagged with this class exists, popping returns to it and the passed fragment
    // instance is never used.
    if (addToStack != null && fragmentPopped) return
    supportFragmentManager.beginTransaction().apply {
        setCustomAnimations(enter, exit, popEnter, popExit)
        replace(containerId, fragment)
        addToBackStack(tag)
    }.commitAllowingStateLoss()
}

fun FragmentActivity.clearBackStack(name: String? = null) {
    // A null name with INCLUSIVE clears the whole back stack, and the pop runs asynchronously.
    supportFragmentManager.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}

fun FragmentActivity.popBackStackImmediate() {
    supportFragmentManager.popBackStackImmediate()
}

fun instanceOf(activity: AppCompatActivity, fragment: Class<out Fragment>): Boolean =
    fragment.isInstance(activity.getCurrentFragment())
