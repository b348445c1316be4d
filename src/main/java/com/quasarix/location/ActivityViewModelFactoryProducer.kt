package com.quasarix.location

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Small helper that lets us get an activity-scoped ViewModel factory from a Fragment.
 */
class ActivityViewModelFactoryProducer(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
