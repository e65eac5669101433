/*
 * Applies each given RotationAction in argument order; a call with no arguments does nothing.
 */
package com.mivonia.velnonor.client.modules.rotate

import unnamed.RotationAction

enum class Rotation {
    WEB_VIEW,
    DEVICE;

    companion object {
        @JvmStatic
        fun rotate(vararg rotateData: RotationAction) {
            for(action in rotateData) {
                action.apply()
            }
        }
    }
}
