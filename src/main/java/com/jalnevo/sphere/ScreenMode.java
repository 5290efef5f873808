package com.jalnevo.sphere;

/**
 * The mode a viewer screen was opened in; passed between screens as a Serializable extra
 * (EXTRA_NAME_OPEN_FROM_ALBUM).
 */
public enum ScreenMode {
    /** A photo or movie of the app's album. */
    AppSphere,
    /** The movie viewer. */
    MovieSphere,
    /** A photo or movie picked from the gallery. */
    GallerySphere,
}
