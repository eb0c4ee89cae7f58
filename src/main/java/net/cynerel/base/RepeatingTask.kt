/*
 * Starts the activity's settings fetch, waits intervalMillis, and repeats until the scope is
 * cancelled. execute does not block, so the interval runs from one launch to the next, and a null
 * coroutine is skipped on that pass.
 */
package net.cynerel.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.repeatingTask(activity: MainActivity, intervalMillis: Long) = launch {
    while (isActive) {
        activity.mGetSettingAdCoroutine?.execute()
        delay(intervalMillis)
    }
}
