package com.ralneria.android.account

/**
 * The app's theme choice; SYSTEM follows the device's dark-mode setting. Stored by name.
 */
enum class LocalThemeMode {
    /**
     * The choice is stored by name, so renaming a constant loses saved choices.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
