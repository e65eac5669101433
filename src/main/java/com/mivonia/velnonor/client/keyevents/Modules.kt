package com.mivonia.velnonor.client.keyevents

/**
 * Name of the supported modules.
 */
enum class Modules(val value: String) {

    /**
     * The value is the lookup name, and renaming a constant leaves its string unchanged.
     */
    MODULE_IR("ir"),

    MODULE_JOYSTICK("joystick"),

    MODULE_KEYBOARD_EMULATOR("keyboardEmulator"),
}
