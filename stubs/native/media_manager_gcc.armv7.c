/*
 * Stand-in for the native SIP/media engine's media library (libmedia_manager_gcc.armv7). The app
 * only loads it; the stand-in engine carries no media, so this library holds nothing.
 */
