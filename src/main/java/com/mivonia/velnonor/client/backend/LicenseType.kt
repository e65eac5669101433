package com.mivonia.velnonor.client.backend

import java.util.ArrayList
import java.util.Collections

enum class LicenseType {
    BASIC,
    PROFESSIONAL,
    ENTERPRISE;

    interface LicenseTypeChangedListener {
        fun onLicenseTypeChanged()
    }

    companion object {
        private val lock = Object()

        /**
         * The list of observers that need to be notified any time the license type changes.
         */
        private val listeners: MutableList<LicenseType.LicenseTypeChangedListener> =
                Collections.synchronizedList(ArrayList<LicenseType.LicenseTypeChangedListener>())

        /**
         * Current license type.
         */
        private var current = BASIC

        /**
         * Only ENTERPRISE counts; BASIC and PROFESSIONAL both read false.
         */
        @JvmStatic
        val isEnterprise: Boolean
            get() = current == LicenseType.ENTERPRISE

        /**
         * Change the current license type.
         */
        @JvmStatic
        fun setLicenseType(licenseType: LicenseType) {
            // Listeners are told only on a real change, so setting the current type again notifies
            // nobody.
            if (current != licenseType) {
                current = licenseType
                notifyListeners()
            }
        }

        /**
         * Add an observer of the license type.
         * @param licenseTypeChangedListener observer that needs to be notified about license type changes.
         */
        @JvmStatic
        fun addListener(licenseTypeChangedListener: LicenseType.LicenseTypeChangedListener) {
            // The check and the add share one lock, so two threads cannot register the same
            // listener twice. Adding one that is already registered does nothing.
            synchronized(lock) {
                if (!listeners.contains(licenseTypeChangedListener)) {
                    listeners.add(licenseTypeChangedListener)
                }
            }
        }

        /**
         * Remove an observer of the license type.
         * @param licenseTypeChangedListener observer that no longer needs to be notified about license type changes.
         */
        @JvmStatic
        fun removeListener(licenseTypeChangedListener: LicenseType.LicenseTypeChangedListener) {
            synchronized(lock) {
                listeners.remove(licenseTypeChangedListener)
            }
        }

        /**
         * Notify all registered observers about changes in the license type.
         */
        private fun notifyListeners() {
            // Listeners run on the thread that called setLicenseType, in the order they were
            // added.
            listeners.forEach {
                it.onLicenseTypeChanged()
            }
        }
    }
}
