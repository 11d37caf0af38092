/*
 * Gives view models a background executor and a loading flag exposed as LiveData. setLoading posts
 * the change to the main thread, where applyLoading stores it.
 */
package com.brabevel.core.map.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.brabevel.BackgroundExecutor

open class BaseViewModel : ViewModel() {

    /**
     * @suppress
     */
    internal val executor = BackgroundExecutor(this::class.java.toString())

    /**
     * @suppress
     */
    private val _isLoading: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * isLoading status of view
     */
    val isLoading: MutableLiveData<Boolean>
        get() = _isLoading

    open fun setLoading(isLoading: Boolean) {
        executor.postToMainThread {
            applyLoading(isLoading)
        }
    }

    private fun applyLoading(isLoading: Boolean) {
        // An equal value is skipped so that observers are not notified again. The initial null
        // differs from both true and false, so the first call always stores its value.
        if (_isLoading.value != isLoading) {
            _isLoading.value = isLoading
        }
    }
}
