/*
 * Stand-in for the native SIP/media engine's stack library (libtp2). The app only loads it; the
 * stand-in engine lives in tp2_integration.c, so this library holds nothing.
 */
