package com.torsatro.core.ext

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes liveData for as long as this owner lives, handing observer each value that is not null.
 */
fun <T : Any> LifecycleOwner.observe(liveData: LiveData<out T?>, observer: (T) -> Unit) {
    // Null values are dropped, so an unset or reset LiveData never reaches observer.
    liveData.observe(this, Observer<T?> { value -> value?.let(observer) })
}
